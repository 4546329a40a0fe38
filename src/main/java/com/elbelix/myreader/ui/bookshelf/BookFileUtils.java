/*
 * Static helpers for the bookshelf that keep no data between calls. Name helpers work on the text
 * after the last '/' and never touch the disk, except isEncodedName. File helpers block on disk
 * I/O and report failure with false rather than exceptions. copyBookToDir reads bookmark rows from
 * the BookDatabase's readable SQLite handle and builds the bookmark and note sections in memory.
 * Only then does it create and write the Markdown file, so a failed query leaves no file behind.
 */
package com.elbelix.myreader.ui.bookshelf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import com.elbelix.myreader.common.LogUtil;
import com.elbelix.myreader.common.SystemModule;
import com.elbelix.myreader.myreader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * File-name and file helpers for book files (also known as FileNameUtil): names from paths, AZW
 * conversion paths, copying and renaming, size and percent texts, and the Markdown export of a
 * book's bookmarks and notes.
 */
public class BookFileUtils {

    /** Longest file name (in UTF-8 bytes) most file systems accept. */
    private static final int MAX_NAME_BYTES = 255;
    /** Room kept for the suffix added to a book name, e.g. ".jpeg" for its cover. */
    private static final int NAME_SUFFIX_RESERVE = 16;

    /**
     * A percent sign followed by exactly two hex digits, so "100%" alone does not count as an
     * escape.
     */
    private static final Pattern ESCAPE = Pattern.compile("%[0-9A-Fa-f]{2}");

    private BookFileUtils() {
    }

    // ---- names ----

    /** Last path segment: "/a/b.epub" gives "b.epub"; null stays null. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // With no '/' the whole string is returned, since lastIndexOf gives -1. A trailing '/'
        // gives an empty name.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getName(String path) {
        return getFileName(path);
    }

    public static String name(String path) {
        return getFileName(path);
    }

    public static String getBaseName(String path) {
        return getFileName(path);
    }

    public static String toFileName(String path) {
        return getFileName(path);
    }

    public static String normalizeFileName(String path) {
        return getFileName(path);
    }

    /**
     * The file name without its extension: "/a/My Book.epub" gives "My Book"; a name without a dot
     * is returned whole.
     */
    public static String getFileTitle(String path) {
        String name = getFileName(path);
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name such as ".notes" whole instead of returning an empty
        // title.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * True for a path that carries URL escapes ("%20", "%E4", ...) and does not name an existing
     * file as it stands, e.g. a name received from a cloud listing.
     */
    public static boolean isEncodedName(String name) {
        if (name == null || !ESCAPE.matcher(name).find()) {
            return false;
        }
        // The existence check keeps a real file whose name contains "%20" from being decoded into
        // a different, wrong name.
        return !new File(name).exists();
    }

    /** Resolves URL escapes, so "a%20b.epub" gives "a b.epub". */
    public static String decodeName(String name) {
        if (name == null) {
            return null;
        }
        return Uri.decode(name);
    }

    /**
     * True when the file name, with room for a suffix such as ".jpeg", is longer than a file
     * system accepts.
     */
    public static boolean isNameTooLong(String path) {
        String name = getFileName(path);
        return name != null
                && name.getBytes(StandardCharsets.UTF_8).length + NAME_SUFFIX_RESERVE > MAX_NAME_BYTES;
    }

    /**
     * Cuts the file name (keeping its folder and extension) until it fits, see isNameTooLong.
     */
    public static String shortenName(String path) {
        if (path == null || !isNameTooLong(path)) {
            return path;
        }
        String dir = path.substring(0, path.lastIndexOf('/') + 1);
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        String ext = dot > 0 ? name.substring(dot) : "";
        String stem = dot > 0 ? name.substring(0, dot) : name;
        // For ".epub" (5 bytes) the limit is 255 - 16 - 5 = 234 bytes for the stem.
        int limit = MAX_NAME_BYTES - NAME_SUFFIX_RESERVE - ext.getBytes(StandardCharsets.UTF_8).length;
        // Drops one character at a time until the stem fits, but always keeps at least one
        // character.
        while (stem.length() > 1 && stem.getBytes(StandardCharsets.UTF_8).length > limit) {
            stem = stem.substring(0, stem.length() - 1);
        }
        return dir + stem + ext;
    }

    // ---- AZW books ----

    /** AZW and AZW3 books, which are read through a converted EPUB copy. */
    public static boolean isAzwFile(String path) {
        BookFormat format = BookFormat.byExtension(path);
        return format == BookFormat.AZW || format == BookFormat.AZW3;
    }

    public static boolean isAzwFormat(String path) {
        return isAzwFile(path);
    }

    /** Where the EPUB converted from an AZW book is kept: the book's path plus ".epub". */
    public static String getConvertedPath(String path) {
        // "/a/b.azw3" gives "/a/b.azw3.epub". byExtension reads that as EPUB, so the converted
        // copy is never taken for an AZW book.
        return path + ".epub";
    }

    // ---- files ----

    public static boolean fileExists(String path) {
        // An empty path gives false, not the result of checking the current folder.
        return path != null && !path.isEmpty() && new File(path).exists();
    }

    public static boolean exists(String path) {
        return fileExists(path);
    }

    /**
     * Copies src over dst (creating dst's folder). Returns false when src is missing or the copy
     * fails; a partly written dst is removed.
     */
    public static boolean copyFile(File src, File dst) {
        if (src == null || dst == null || !src.isFile()) {
            return false;
        }
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(src));
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            LogUtil.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "copyFile failed: " + e.getLocalizedMessage());
            // The delete also covers the case where dst existed before and was partly overwritten,
            // so after a failure dst is gone.
            dst.delete();
            return false;
        }
    }

    /**
     * Moves src to dst, replacing dst. Falls back to copy and delete when the rename itself fails
     * (e.g. across file systems).
     */
    public static boolean renameFile(File src, File dst) {
        if (src == null || dst == null || !src.exists()) {
            return false;
        }
        if (dst.exists()) {
            // The old dst is removed first because File.renameTo is not guaranteed to replace an
            // existing target.
            dst.delete();
        }
        if (src.renameTo(dst)) {
            return true;
        }
        if (copyFile(src, dst)) {
            // src is deleted only after a complete copy, so a failed copy leaves src in place.
            src.delete();
            return true;
        }
        return false;
    }

    /**
     * True when the file at targetPath has exactly the bytes of the app asset assetPath (false when
     * either cannot be read).
     */
    public static boolean isSameAsAsset(String assetPath, String targetPath) {
        if (myreader.instance == null || assetPath == null || targetPath == null) {
            return false;
        }
        File target = new File(targetPath);
        if (!target.isFile()) {
            return false;
        }
        try (InputStream asset = new BufferedInputStream(myreader.instance.getAssets().open(assetPath));
             InputStream file = new BufferedInputStream(new FileInputStream(target))) {
            int a;
            // Compares one byte at a time, the buffered streams keeping single reads cheap. A file
            // that ends earlier shows as -1 against a byte and gives false. The loop stops only
            // when both give -1 together.
            do {
                a = asset.read();
                if (a != file.read()) {
                    return false;
                }
            } while (a != -1);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- texts ----

    /** A byte count as text: "512 B", "12.3 KB", "4.5 MB". */
    public static String formatFileSize(long size) {
        // 1023 gives "1023 B"; 1536 gives 1536 / 1024 = 1.5, so "1.5 KB". Locale.US keeps the dot
        // as decimal separator.
        if (size < 1024) {
            return size + " B";
        }
        if (size < 1024L * 1024) {
            return String.format(Locale.US, "%.1f KB", size / 1024.0);
        }
        if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.1f GB", size / (1024.0 * 1024 * 1024));
    }

    /** The shelf keeps the file size in the record's page-count field; shown as a size. */
    public static String formatPageCount(int size) {
        return formatFileSize(size);
    }

    /** A position in hundredths of a percent as text: 1234 gives "12.34%". */
    public static String formatPercent(int percent) {
        // %02d pads the hundredths, so 5 gives "0.05%" and 1200 gives "12.00%".
        return String.format(Locale.US, "%d.%02d%%", percent / 100, Math.abs(percent % 100));
    }

    // ---- time ----

    /** Milliseconds since boot, not counting deep sleep. */
    public static long currentUptime() {
        return SystemClock.uptimeMillis();
    }

    /** Milliseconds passed since an earlier currentUptime value. */
    public static long uptimeSince(long uptime) {
        // E.g. a start value of 10000 read again at 12500 gives 2500 ms.
        return SystemClock.uptimeMillis() - uptime;
    }

    // ---- export ----

    /**
     * Writes the bookmarks and notes stored for the book bookPath as Markdown into mdPath, under a
     * heading with the title and author. Returns false when the book has no row or the file cannot
     * be written.
     */
    public static boolean copyBookToDir(BookDatabase database, Context context, String bookPath, String mdPath, String title, String author) {
        if (database == null || bookPath == null || mdPath == null) {
            return false;
        }
        long bookId = database.getBookIdByFilename(bookPath);
        if (bookId == -1) {
            return false;
        }
        StringBuilder bookmarks = new StringBuilder();
        StringBuilder notes = new StringBuilder();
        // Last-position rows are left out. Sorting by percent and then id keeps items at the same
        // position in insertion order.
        String sql = "SELECT type, percent, page_num, title_text, pos_text, comment_text FROM bookmark"
                + " WHERE book_fk=? AND type<>? ORDER BY percent, id";
        try (Cursor cursor = database.getReadDatabase().rawQuery(sql,
                new String[]{String.valueOf(bookId), String.valueOf(Bookmark.TYPE_LAST_POSITION)})) {
            while (cursor.moveToNext()) {
                int type = cursor.getInt(0);
                int percent = cursor.getInt(1);
                int page = cursor.getInt(2);
                String chapter = cursor.getString(3);
                String text = cursor.getString(4);
                String comment = cursor.getString(5);
                // A page of 0 or more is shown one-based, so page 41 gives "p. 42". Otherwise the
                // position comes from percent, e.g. 1234 gives "12.34%". A chapter title is
                // appended after " · ".
                String where = (page >= 0 ? "p. " + (page + 1) : formatPercent(percent))
                        + (chapter != null && !chapter.isEmpty() ? " · " + chapter : "");
                // Types at or above TYPE_COMMENT go to the Notes section; all other types go to
                // Bookmarks.
                if (type >= Bookmark.TYPE_COMMENT) {
                    notes.append("- ").append(where).append("\n");
                    if (text != null && !text.isEmpty()) {
                        // Newlines in the quoted text become spaces, so the quote stays on one
                        // Markdown blockquote line.
                        notes.append("\n  > ").append(text.replace("\n", " ")).append("\n");
                    }
                    if (comment != null && !comment.isEmpty()) {
                        // Each comment line is indented by two spaces so it stays inside its list
                        // item.
                        notes.append("\n  ").append(comment.replace("\n", "\n  ")).append("\n");
                    }
                    notes.append("\n");
                } else {
                    bookmarks.append("- ").append(where);
                    if (text != null && !text.isEmpty()) {
                        bookmarks.append(": ").append(text.replace("\n", " "));
                    }
                    bookmarks.append("\n");
                }
            }
        } catch (Exception e) {
            // Any query error returns false before the Markdown file is created or touched.
            LogUtil.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "export query failed: " + e.getLocalizedMessage());
            return false;
        }

        File file = new File(mdPath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // FileOutputStream replaces an existing export at mdPath.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            // Without a title, the heading falls back to the file name without its extension.
            out.write("# " + (title != null && !title.isEmpty() ? title : getFileTitle(bookPath)) + "\n\n");
            if (author != null && !author.isEmpty()) {
                out.write("*" + author + "*\n\n");
            }
            // The export time uses the device's default time zone.
            out.write("Exported " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()) + "\n\n");
            out.write("## Bookmarks\n\n");
            // An empty section is written as "(none)" so both headings always appear.
            out.write(bookmarks.length() > 0 ? bookmarks.toString() : "(none)\n");
            out.write("\n## Notes\n\n");
            out.write(notes.length() > 0 ? notes.toString() : "(none)\n");
            out.flush();
            return true;
        } catch (IOException e) {
            LogUtil.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "export write failed: " + e.getLocalizedMessage());
            return false;
        }
    }

    public static boolean exportBookData(BookDatabase database, Context context, String bookPath, String mdPath, String title, String author) {
        return copyBookToDir(database, context, bookPath, mdPath, title, author);
    }
}
