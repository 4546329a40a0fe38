/*
 * Callback through which a book action is reported, with its cover path and night-mode flag.
 */
package com.elbelix.myreader.ui.bookshelf;

public interface BookActionListener {
    void onBookAction(int actionId, BookRecord bookInfo, String coverPath, boolean isNightMode);
}
