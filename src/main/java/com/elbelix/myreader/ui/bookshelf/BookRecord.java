/*
 * Serializable metadata for one book on the shelf: descriptive text, counters, file location and
 * format, cover source and timestamps. Every field is public and is read or written directly, with
 * no validation. Unset numbers stay zero and unset strings stay null, except note, which starts
 * empty.
 */
package com.elbelix.myreader.ui.bookshelf;

import java.io.Serializable;

public class BookRecord implements Serializable {

    public int version;

    public int readCount = 0;
    public int progress;
    public String title;
    public String summary;
    public String isbn;
    public String author;
    public String publisher;
    public String language;
    public long lastModified;
    public int flags = 0;
    public long addedTime = 0;
    public long openedTime = 0;
    public String note = "";

    public String fileName;
    public String filePath;
    public BookFormat format;

    public int coverResId;
    public String coverPath;

    public int chapterCount;
    public long fileSize;
    public int pageCount;
    public int rating;
    public long createdTime = 0;


    /**
     * Sets only the file name; every other field keeps its default or initializer.
     */
    public BookRecord(String filename) {
        this.fileName = filename;
    }

    public BookRecord() {
    }
}
