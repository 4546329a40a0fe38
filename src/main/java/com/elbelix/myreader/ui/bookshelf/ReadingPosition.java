/*
 * Mutable record of a place in a book, held as chapter, page, line, word, character offsets,
 * percent, excerpt text and timestamp. Getters and setters only read or store the fields, and they
 * do no checks or conversions.
 */
package com.elbelix.myreader.ui.bookshelf;

public class ReadingPosition {


    /**
     * Every numeric field starts at -1, which marks it as not yet set; text starts empty rather
     * than null, so callers can read it without a null check.
     */
    public long bookmarkId = -1;
    public int chapterIndex = -1;
    public int startOffset = -1;
    public int page = -1;
    public int lineIndex = -1;
    public int wordIndex = -1;
    public int endOffset = -1;
    public int percent = -1;
    public String text = "";
    public long timestamp = -1;

    public String getText() {
        return text;
    }

    public int getPage() {
        return page;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public int getWordIndex() {
        return wordIndex;
    }

    public int getLineIndex() {
        return lineIndex;
    }

    public int getPercent() {
        return percent;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Offsets are stored as given, so a start past the end offset is accepted unchanged.
     */
    public void setStartOffset(int start) {
        this.startOffset = start;
    }

    public void setEndOffset(int end) {
        this.endOffset = end;
    }

    public void setWordIndex(int wordIndex) {
        this.wordIndex = wordIndex;
    }

    public void setLineIndex(int lineIndex) {
        this.lineIndex = lineIndex;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setChapterIndex(int chapter) {
        this.chapterIndex = chapter;
    }
}
