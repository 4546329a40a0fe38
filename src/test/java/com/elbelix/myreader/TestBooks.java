/*
 * Shared helpers for tests: a minimal one-chapter EPUB built in memory as a zip, zip entry
 * writers, a writer that puts a file in the Download folder of external storage, a seeder that
 * adds library rows whose files do not exist, and a reader for a TextView's text by id.
 */
package com.elbelix.myreader;

import android.os.Environment;
import android.widget.TextView;

import com.elbelix.myreader.ui.bookshelf.BookDatabase;
import com.elbelix.myreader.ui.bookshelf.BookRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Small books and helpers that several tests share. */
public class TestBooks {
    /**
     * Only static members, so no instances are made.
     */
    private TestBooks() {
    }

    /** A one-chapter EPUB with this title and author ("Once."). */
    public static byte[] epub(String title, String author) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // The mimetype entry is written first, as the EPUB container format expects.
            put(zip, "mimetype", "application/epub+zip");
            // container.xml is how readers find the package document, here OEBPS/content.opf.
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // Title and author are pasted into the XML unescaped, so callers must pass text with
            // no '<' or '&'.
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:creator>" + author
                    + "</dc:creator><dc:language>en</dc:language></metadata><manifest><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "</manifest><spine><itemref idref=\"c1\"/></spine></package>");
            // The single chapter c1 is listed in both the manifest and the spine, so it is the
            // whole reading order.
            put(zip, "OEBPS/c1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>Once.</p></body></html>");
        }
        // Closing the zip in the try block writes the archive's central directory; only after that
        // does toByteArray hold a complete file.
        return out.toByteArray();
    }

    public static void put(ZipOutputStream zip, String name, String text) throws IOException {
        put(zip, name, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        // Each entry is opened, written and closed before the next one, as ZipOutputStream
        // requires.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** Writes the book to the device's Download folder. */
    public static File bookFile(String name, byte[] data) throws IOException {
        // Example: name "a.epub" gives <external storage>/Download/a.epub. mkdirs' result is
        // ignored, so a failure only shows up when the write below fails.
        File f = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
        f.getParentFile().mkdirs();
        // Files.write replaces any existing file of the same name.
        Files.write(f.toPath(), data);
        return f;
    }

    /** Puts count books ("Book 0", … at /storage/old/{prefix}book0.txt, …) in the library. */
    public static void addOldBooks(BookDatabase db, String prefix, int count) {
        // Example: prefix "x" and count 2 add "Book 0" at /storage/old/xbook0.txt and "Book 1" at
        // /storage/old/xbook1.txt; no files are created. A count of 0 adds nothing.
        for (int i = 0; i < count; i++) {
            BookRecord r = new BookRecord();
            r.title = "Book " + i;
            // Passes null where CloudTest passes cover bytes, and i where it passes the current
            // time, so each row gets its own value from 0 to count-1.
            db.addBook("/storage/old/" + prefix + "book" + i + ".txt", r, null, i);
        }
    }

    /** The text of the TextView with this id on the host's screen. */
    public static String text(AppHost host, String id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) host.find(id)).getText().toString();
    }
}
