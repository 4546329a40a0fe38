/*
 * Describes one book file for the shelf and reader. The constructor derives the file name and size
 * from the path alone. The metadata fields stay null or 0 until a scan fills them, and id stays
 * null until the book gets a row. pathNameEquals, not equals, is how two objects for the same file
 * are matched.
 */
package com.elbelix.myreader.ui.bookshelf;

import java.io.File;

/**
 * One book file as the reading engine describes it: its path and name, and the metadata that
 * BookMangler.scanBookFileInfo fills in (title, authors, series, language, description, keywords,
 * format, and an error code when the file cannot be read). id is the book's row id in the shelf
 * database, null while the book has no row.
 */
public class FileInfo {

    public Long id;
    /** Full path of the file. */
    public String pathname;
    /** Last path segment, e.g. "b.epub" for "/a/b.epub". */
    public String filename;
    public String password;

    public String title;
    public String authors;
    public String series;
    public int seriesNumber;
    public String language;
    public String description;
    public String keywords;

    public BookFormat format;
    /** The engine's numeric format id, 0 when unknown; see BookFormat.byNativeId. */
    public int formatNativeId;
    /** File size in bytes (files above 2 GB are capped). */
    public int size;
    /** 0, or an EV_DOCUMENT_ERROR code when the engine could not read the file. */
    public int error;

    public FileInfo(String path) {
        this.pathname = path;
        if (path != null) {
            // With no slash, lastIndexOf gives -1, and the whole path becomes the file name.
            this.filename = path.substring(path.lastIndexOf('/') + 1);
            File file = new File(path);
            // The size stays 0 for a missing path or a directory.
            if (file.isFile()) {
                // The min is taken on the long before the cast, so a 3 GB file gives
                // Integer.MAX_VALUE rather than a wrapped number.
                this.size = (int) Math.min(Integer.MAX_VALUE, file.length());
            }
        }
    }

    public String getPathName() {
        return pathname;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthors() {
        return authors;
    }

    /**
     * Same file when both paths are equal (two null paths count as equal).
     */
    public boolean pathNameEquals(FileInfo other) {
        if (other == null) {
            return false;
        }
        // A null path matches only another null path.
        if (pathname == null) {
            return other.pathname == null;
        }
        return pathname.equals(other.pathname);
    }

    @Override
    public String toString() {
        return "FileInfo{" + pathname + ", id=" + id + ", format=" + format + "}";
    }
}
