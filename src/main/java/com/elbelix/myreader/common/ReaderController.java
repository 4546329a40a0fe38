/*
 * Contract for a reader: getters report position, font size, title and playback state, and the
 * other calls toggle scrolling and the screen, open a book or seek.
 */
package com.elbelix.myreader.common;

public interface ReaderController {
  int getProgress();

  int getPageIndex();

  int getChapterIndex();

  int getFontSize();

  boolean isFullscreen();

  String getBookTitle();

  boolean isPlaying();

  void setAutoScroll(boolean autoScroll);

  void setKeepScreenOn(boolean keepScreenOn);

  void openBook(int mode, String uri, String anchor, boolean reload);

  void seekTo(int position, String anchor, int duration, boolean immediate);
}
