/*
 * Each constant carries the engine's numeric id and its file extensions. Lookups by stored name,
 * id or extension are linear scans over values() that return null, never throw, for anything
 * unknown. Storage round-trips through getFormatName and byName: EPUB is stored as "epub" and read
 * back as EPUB, and null is stored as "NONE" and read back as null.
 */
package com.elbelix.myreader.ui.bookshelf;

/**
 * Book file formats known to the shelf. The name stored in the database (column fileformat) is
 * getFormatName, and "NONE" stands for an unknown format; byName reads it back. Each format has
 * the engine's numeric id (byNativeId) and the file extensions that select it (byExtension).
 */
public enum BookFormat {
    FB2(1, "fb2", "fb", "fb2.zip"),
    TXT(2, "txt", "log", "xml"),
    RTF(3, "rtf"),
    EPUB(4, "epub"),
    HTML(5, "html", "htm", "xhtml", "shtml"),
    CHM(6, "chm"),
    DOC(7, "doc"),
    PDB(8, "pdb", "prc"),
    MOBI(9, "mobi"),
    AZW(10, "azw"),
    AZW3(11, "azw3"),
    PDF(12, "pdf"),
    DJVU(13, "djvu", "djv");

    /** Stored for books whose format is not known, and read back as null. */
    public static final String NONE_NAME = "NONE";

    /**
     * Ids run from 1 to 13 with no 0, so byNativeId(0) always gives null.
     */
    private final int nativeId;
    private final String[] extensions;

    BookFormat(int nativeId, String... extensions) {
        this.nativeId = nativeId;
        this.extensions = extensions;
    }

    public int getNativeId() {
        return nativeId;
    }

    /**
     * The name written to the database and shown (upper-cased) in lists, e.g. "epub"; "NONE" for
     * a null format.
     */
    public static String getFormatName(BookFormat format) {
        if (format == null) {
            return NONE_NAME;
        }
        return format.name().toLowerCase();
    }

    /**
     * Reads a stored name back, in any case; null, empty, "NONE" or an unknown name give null.
     */
    public static BookFormat byName(String name) {
        // The name is trimmed first, so " Epub " gives EPUB.
        if (name == null || name.trim().isEmpty() || NONE_NAME.equalsIgnoreCase(name.trim())) {
            return null;
        }
        for (BookFormat format : values()) {
            if (format.name().equalsIgnoreCase(name.trim())) {
                return format;
            }
        }
        return null;
    }

    /**
     * Maps the engine's numeric format id; 0 or an unknown id give null.
     */
    public static BookFormat byNativeId(int nativeId) {
        for (BookFormat format : values()) {
            // The first match is returned; the ids declared above are all different.
            if (format.nativeId == nativeId) {
                return format;
            }
        }
        return null;
    }

    /**
     * The format selected by a file name's extension (case ignored), e.g. "/a/b.EPUB" gives EPUB;
     * null when the name has no known extension.
     */
    public static BookFormat byExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Lower-cased once, so "B.EPUB" matches the "epub" extension.
        String lower = fileName.toLowerCase();
        BookFormat best = null;
        int bestLength = 0;
        for (BookFormat format : values()) {
            for (String ext : format.extensions) {
                // The longest matching extension wins, so "x.fb2.zip" is FB2 and "x.azw3" AZW3.
                if (lower.endsWith("." + ext) && ext.length() > bestLength) {
                    // The strict comparison keeps the format declared first on equal-length
                    // matches. The leading "." means a bare "epub" with no dot gives null.
                    best = format;
                    bestLength = ext.length();
                }
            }
        }
        return best;
    }
}
