package com.elbelix.myreader.ui.bookshelf;

/**
 * Commands the reader activity sends to ReaderView.executeCommand (the engine's DCMD_* codes).
 */
public enum ReaderCommand {
    /** Selects the first sentence that starts on the current page. */
    DCMD_SELECT_FIRST_SENTENCE,
    /** Selects the sentence after the current selection. */
    DCMD_SELECT_NEXT_SENTENCE,
    /** Selects the sentence before the current selection. */
    DCMD_SELECT_PREV_SENTENCE
}
