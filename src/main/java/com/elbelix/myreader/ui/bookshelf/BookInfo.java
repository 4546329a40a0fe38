/*
 * Holds one book's reading state for the shelf and reader: the file, the last-open time, the
 * reading time and one list of bookmarks. The reading position, page bookmarks and notes all live
 * in that single list and are told apart only by type. getLastPosition scans the list, and the two
 * filtered getters build new lists from it, so changes made through getAllBookmarks show up in
 * their next results.
 */
package com.elbelix.myreader.ui.bookshelf;

import java.util.ArrayList;

/**
 * A book being read: its file, when it was last opened, the reading time, and its bookmarks. The
 * bookmark of type Bookmark.TYPE_LAST_POSITION is the reading position; types of
 * Bookmark.TYPE_COMMENT and above are notes, the others page bookmarks.
 */
public class BookInfo {

    /**
     * Fixed for the life of this object; the other fields change as the book is read.
     */
    private final FileInfo fileInfo;
    /**
     * Milliseconds since the epoch, set by updateAccess; it stays 0 until that is first called.
     */
    private long lastAccessTime;
    /**
     * Stored exactly as passed to updateTimeElapsed; nothing here adds to it.
     */
    private long timeElapsed;
    private ArrayList<Bookmark> bookmarks = new ArrayList<>();

    public BookInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    /** Marks the book as opened now. */
    public void updateAccess() {
        lastAccessTime = System.currentTimeMillis();
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public void updateTimeElapsed(long timeElapsed) {
        this.timeElapsed = timeElapsed;
    }

    public long getTimeElapsed() {
        return timeElapsed;
    }

    /** Replaces the bookmarks with a copy of the given list (null clears them). */
    public void setBookmarks(ArrayList<Bookmark> list) {
        // A new list is made, so later adding to or removing from the caller's list leaves this
        // book unchanged; the Bookmark objects themselves are shared, not copied.
        bookmarks = list != null ? new ArrayList<>(list) : new ArrayList<Bookmark>();
    }

    /** The live list of all bookmarks, the reading position included. */
    public ArrayList<Bookmark> getAllBookmarks() {
        return bookmarks;
    }

    /**
     * The reading position first (the contents dialog shows row 0 as "last read"), then the page
     * bookmarks; no notes.
     */
    public ArrayList<Bookmark> getAllBookmarksNoNotes() {
        ArrayList<Bookmark> list = new ArrayList<>();
        // Only the first TYPE_LAST_POSITION bookmark goes into row 0. The loop below skips every
        // bookmark of that type, so any further one is left out.
        if (getLastPosition() != null) {
            list.add(getLastPosition());
        }
        for (Bookmark bookmark : bookmarks) {
            if (bookmark.getType() != Bookmark.TYPE_LAST_POSITION && !bookmark.isNote()) {
                list.add(bookmark);
            }
        }
        return list;
    }

    /** Notes and highlights only. */
    public ArrayList<Bookmark> getAllBookmarksOnlyNotes() {
        ArrayList<Bookmark> list = new ArrayList<>();
        for (Bookmark bookmark : bookmarks) {
            if (bookmark.isNote()) {
                list.add(bookmark);
            }
        }
        return list;
    }

    /** The reading-position bookmark, or null when none is stored. */
    public Bookmark getLastPosition() {
        // Returns the first match in list order; an empty list gives null.
        for (Bookmark bookmark : bookmarks) {
            if (bookmark.getType() == Bookmark.TYPE_LAST_POSITION) {
                return bookmark;
            }
        }
        return null;
    }
}
