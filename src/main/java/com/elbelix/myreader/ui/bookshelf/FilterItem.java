/*
 * Holds one fixed name and count pair for a row of the bookshelf totals popup.
 */
package com.elbelix.myreader.ui.bookshelf;

/**
 * One name/count row of the bookshelf totals popup, e.g. "EPUB" and 3.
 */
public class FilterItem {
    private final String name;
    /**
     * Set once in the constructor; nothing here checks its range.
     */
    private final int count;

    public FilterItem(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
}
