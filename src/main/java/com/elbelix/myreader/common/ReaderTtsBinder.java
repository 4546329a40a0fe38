/*
 * Binder handed to clients of the speech service; it forwards each playback call to the service
 * given at construction, and with a null service every call is ignored.
 */
package com.elbelix.myreader.common;

import android.os.Binder;

public class ReaderTtsBinder extends Binder {
  private ReaderTextToSpeechService service;

  public ReaderTtsBinder(ReaderTextToSpeechService service) {
    this.service = service;
  }

  public void pause() {
    if (service != null) {
      service.pause();
    }
  }

  public void play() {
    if (service != null) {
      service.play();
    }
  }
  public void speak(String text) {
    if (service != null) {
      service.speak(text);
    }
  }

  public void stop() {
    if (service != null) {
      service.stop();
    }
  }
  public void resume() {
    if (service != null) {
      service.resume();
    }
  }

  /**
   * The four numbers pass through unchanged; the service decides what they mean.
   */
  public void setSpeechRange(int start, int offset, int width, int height) {
    if (service != null) {
      service.setSpeechRange(start, offset, width, height);
    }
  }
}
