/*
 * Drives the bookshelf's add-books screen from start to end under Robolectric. Each test writes
 * small book files into external storage and opens the screen through AppHost's launch, base_okBtn
 * and menu steps. It clicks list rows found by their visible name, then checks the latest toast,
 * the screen dump and BookDatabase. The epub, fb2 and png helpers build minimal but well-formed
 * files in memory, so title, author and cover reading has real input. waitUntil polls for imports
 * that finish after the click returns.
 */
package com.elbelix.myreader.ui.bookshelf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.elbelix.myreader.AppHost;
import com.elbelix.myreader.MainActivity;
import com.elbelix.myreader.R;
import com.elbelix.myreader.TestBooks;
import com.elbelix.myreader.common.StoragePaths;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Adding books from device storage (Bookshelf → +): browsing, importing one file, scanning and
 * importing from the results, the all-files permission and the free limit. The books are small
 * files the test writes; their titles, authors and covers come from the engine stand-in's reading.
 * File names differ per test: the app keeps its books folder in a static for the whole JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AddBooksTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own host. Only static
     * state carries over between tests.
     */
    private final AppHost host = new AppHost();

    @After
    public void close() {
        // Runs after every test, failed ones included, so a failure doesn't leave the host open
        // for the next test.
        host.close();
    }

    // ---- the jobs ----

    @Test
    public void browseOpensFoldersGoesUpAndClosesAtTheRoot() throws Exception {
        // notes.doc is written so the test can show that files which aren't books are left out of
        // the listing.
        write("Download/b-sea.epub", epub("The Grey Sea", "Anna Marsh", png()));
        write("Download/Old/b-fox.fb2", fb2("Red Fox Tales", "Boris", "Vorobyov"));
        write("Download/notes.doc", "not a book".getBytes(StandardCharsets.UTF_8));
        openAddScreen();
        // The ".." row is looked up by the app's own label instead of a literal string.
        String parent = host.ctx.getString(R.string.dir_parent);

        // Positions change after each navigation, so every click first finds the row again by
        // name.
        host.click("listDirectory#" + row("Download"));
        String list = host.screen();
        assertTrue(list.contains("\"Old\"") && list.contains("\"b-sea.epub\""));
        assertFalse(list.contains("notes.doc"));

        host.click("listDirectory#" + row("Old"));
        assertTrue(host.screen().contains("\"b-fox.fb2\""));
        host.click("listDirectory#" + row(parent));
        assertTrue(host.screen().contains("\"b-sea.epub\""));
        host.click("listDirectory#" + row(parent));          // a shortcut's ".." leads to the roots
        assertTrue(host.screen().contains("\"Download\"") && !host.screen().contains("b-sea.epub"));

        // Back from the roots closes the add screen and returns to MainActivity.
        host.back();
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void importOneFileShowsItOnTheShelfAndRefusesItTwice() throws Exception {
        byte[] cover = png();
        write("Download/i-sea.epub", epub("The Grey Sea", "Anna Marsh", cover));
        openAddScreen();
        host.click("listDirectory#" + row("Download"));
        host.click("listDirectory#" + row("i-sea.epub"));
        // The import finishes after the click returns, so the test polls the latest toast for the
        // success text.
        waitUntil(() -> toast().contains(host.ctx.getString(R.string.ftpclinet_filedown_import_success)));

        // The database is keyed by the path of the copy in the app's books folder, not by the
        // original file under Download.
        String copy = StoragePaths.getBooksDir(host.ctx) + "/i-sea.epub";
        BookDatabase db = new BookDatabase(host.ctx);
        BookRecord book = record(db, copy);
        assertEquals("The Grey Sea", book.title);
        assertEquals("Anna Marsh", book.author);
        assertArrayEquals(cover, db.getBookCover(copy));          // the EPUB's own cover image
        // Besides the cover stored in the database, a cover file must exist at the path
        // getCoverPath derives from the copy.
        assertTrue(new File(AddBookFromDirsActivity.getCoverPath(copy)).isFile());

        host.click("listDirectory#" + row("i-sea.epub"));          // once more: the file is there
        assertTrue(toast().contains(host.ctx.getString(R.string.add_failed)));
        // Still exactly one book, so the refused second import added no row.
        assertEquals(1, db.getBooks(SortOrder.Title).size());
        db.close();

        host.click("listDirectory#" + row(host.ctx.getString(R.string.dir_parent)));
        host.back();
        // Allows up to 30 s for the shelf to reload and show the imported title.
        assertTrue(host.waitForText("The Grey Sea", 30));
        assertTrue(host.screen().contains("\"Anna Marsh\""));
    }

    @Test
    public void scanRemembersItsChoicesAndImportsFromTheResults() throws Exception {
        write("Download/s-fox.fb2", fb2("Red Fox Tales", "Boris", "Vorobyov"));
        write("Books/s-night.txt", "It was a dark night.\n".getBytes(StandardCharsets.UTF_8));
        openAddScreen();

        // Row 0 opens the whole-storage scan, and its TXT box starts unticked.
        host.click("listDirectory#0");                               // scan all storage
        assertTrue(host.screen().contains("checkBoxTxt=\"TXT\"[off]"));
        host.click("checkBoxTxt");
        host.click("checkBoxPdf");
        // Closing the scan panel and then the whole screen shows that the ticks outlive the
        // activity.
        host.click("imageViewScanFsBack");
        host.back();                                                 // leave the screen and come back
        host.menu("action_add");
        host.click("listDirectory#0");
        assertTrue(host.screen().contains("checkBoxTxt=\"TXT\"[on]"));
        assertTrue(host.screen().contains("checkBoxPdf=\"PDF\"[off]"));
        host.click("checkBoxHtml");                                  // a later change keeps the others
        host.click("imageViewScanFsBack");
        host.click("listDirectory#0");
        assertTrue(host.screen().contains("checkBoxPdf=\"PDF\"[off]"));
        assertTrue(host.screen().contains("checkBoxHtml=\"HTML\"[on]"));

        host.click("buttonScanBegin");
        assertTrue(host.waitForText("Red Fox Tales", 30) && host.waitForText("\"s-night.txt\"", 30));
        assertTrue(host.screen().contains("\"Boris Vorobyov\""));
        ListView results = (ListView) host.find("listViewScanFsList");
        // The order of the results isn't known, so the fox row is found by its title view.
        // getChildAt covers only rows that are laid out, so this relies on both results being on
        // screen.
        int fox = 0;
        while (!"Red Fox Tales".equals(((TextView) results.getChildAt(fox).findViewById(R.id.textViewTitle)).getText().toString())) fox++;
        results.getChildAt(fox).findViewById(R.id.buttonImportBookshelf).performClick();
        // Lets the import finish so the button text has changed before it is read.
        host.settle();
        assertEquals(host.ctx.getString(R.string.book_exist),
                ((TextView) results.getChildAt(fox).findViewById(R.id.buttonImportBookshelf)).getText().toString());
        BookDatabase db = new BookDatabase(host.ctx);
        BookRecord book = record(db, StoragePaths.getBooksDir(host.ctx) + "/s-fox.fb2");
        assertEquals("Red Fox Tales", book.title);
        assertEquals("Boris Vorobyov", book.author);
        assertNotNull(db.getBookCover(book.fileName));                // a drawn cover
        db.close();

        host.click("imageViewScanFsBack");                           // hide the books on the shelf
        host.click("listDirectory#0");
        // With books already on the shelf hidden, only the TXT file should remain.
        host.click("checkBoxHiddenExistBooks");
        host.click("buttonScanBegin");
        assertTrue(host.waitForText("s-night.txt", 30));
        assertFalse(host.screen().contains("Red Fox Tales"));
    }

    @Test
    public void theFreeLimitRefusesTheFiftyFirstBook() throws Exception {
        BookDatabase db = new BookDatabase(host.ctx);
        // bookLimit − 1 old books plus l-fox reach the limit exactly, so l-sea is the first book
        // over it.
        TestBooks.addOldBooks(db, "", StoragePaths.bookLimit - 1);
        write("Download/l-fox.fb2", fb2("Red Fox Tales", "Boris", "Vorobyov"));
        write("Download/l-sea.epub", epub("The Grey Sea", "Anna Marsh", png()));
        openAddScreen();
        host.click("listDirectory#" + row("Download"));
        host.click("listDirectory#" + row("l-fox.fb2"));           // the 50th book
        waitUntil(() -> toast().contains(host.ctx.getString(R.string.ftpclinet_filedown_import_success)));
        host.click("listDirectory#" + row("l-sea.epub"));          // the 51st
        waitUntil(() -> toast().contains(host.ctx.getString(R.string.add_failed)));

        String books = StoragePaths.getBooksDir(host.ctx);
        assertTrue(db.containsBook(books + "/l-fox.fb2"));
        assertFalse(db.containsBook(books + "/l-sea.epub"));
        assertFalse(new File(books, "l-sea.epub").exists());        // nothing left to block a retry
        db.close();

        host.click("listDirectory#" + row(host.ctx.getString(R.string.dir_parent)));
        host.back();
        host.menu("action_add");                                     // the shelf no longer opens it
        assertTrue(host.top() instanceof MainActivity);
        // Instead of the add screen, the shelf shows the limit message.
        assertTrue(host.screen().contains(host.ctx.getString(R.string.books_exceed_free)));
    }

    // ---- rules and error paths ----

    /** Android 11+: all-files access is asked for and, once on, not again; "Later" is remembered. */
    @Test
    public void allFilesAccessIsAskedForAndLaterIsRemembered() throws Exception {
        write("Download/p-fox.fb2", fb2("Red Fox Tales", "Boris", "Vorobyov"));
        // Launches without openAddScreen, so all-files access is still off when the menu is used.
        host.launch();                                             // all-files access starts off
        host.click("base_okBtn");
        host.menu("action_add");
        String ask = host.ctx.getString(R.string.manage_all_files_permission);
        assertTrue(host.screen().contains(ask));
        host.dialog("positive");
        // The last intent sent outside the app must open the all-files access settings screen.
        Intent settings = host.outside.get(host.outside.size() - 1);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // Grants access the way the settings screen would, and browsing then works.
        host.allFiles("on");
        host.click("listDirectory#" + row("Download"));
        assertTrue(host.screen().contains("\"p-fox.fb2\""));
        assertFalse(host.screen().contains(ask));                    // granted: not asked again

        host.click("listDirectory#" + row(host.ctx.getString(R.string.dir_parent)));
        host.allFiles("off");                                         // the user takes it back
        host.click("listDirectory#" + row("Download"));
        assertTrue(host.screen().contains(ask));
        // Chooses "Later".
        host.dialog("negative");
        assertTrue(host.top() instanceof AddBookFromDirsActivity);   // the screen stays
        host.click("listDirectory#" + row(host.ctx.getString(R.string.dir_parent)));
        host.click("listDirectory#" + row("Download"));
        assertFalse(host.screen().contains(ask));                    // the refusal is remembered
        // Row 2, clicked by position, still sends a second settings intent after the refusal, and
        // host.outside counts it.
        host.click("listDirectory#2");                               // the row still leads to settings
        assertEquals(2, host.outside.size());
    }

    /** A database from an old version (5) opens: the upgrade skips columns the tables already have. */
    @Test
    public void anOldDatabaseUpgradesOverTheFullSchema() {
        BookDatabase db = new BookDatabase(host.ctx);
        // Setting version 5 makes the next open run the upgrade on tables that already have every
        // column.
        db.getWritableDatabase().setVersion(5);
        db.close();
        BookDatabase again = new BookDatabase(host.ctx);
        BookRecord r = new BookRecord();
        r.title = "After upgrade";
        // A result above -1 means the insert worked on the upgraded tables.
        assertTrue(again.addBook("/storage/a.txt", r, null, 1) > -1);
        assertEquals("After upgrade", record(again, "/storage/a.txt").title);
        again.close();
    }

    // ---- helpers ----

    private void openAddScreen() {
        host.allFiles("on");                                       // granted earlier, as a user does
        host.launch();
        host.click("base_okBtn");
        host.menu("action_add");
        assertTrue(host.top() instanceof AddBookFromDirsActivity);
    }

    /** Position of the row of the storage list that shows this name. */
    private int row(String name) {
        // Each row's view is taken from the adapter rather than the ListView's children, so rows
        // that are scrolled off screen are found too.
        ListView list = (ListView) host.find("listDirectory");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView t = v.findViewById(R.id.textViewFileName);
            if (t != null && name.equals(t.getText().toString())) return i;
        }
        // The failure message carries the screen dump, showing which rows were actually there.
        throw new AssertionError("no row " + name + " in\n" + host.screen());
    }

    private static String toast() {
        // This is null before any toast has been shown. It is mapped to "" so callers can use
        // contains directly.
        CharSequence t = ShadowToast.getTextOfLatestToast();
        return t == null ? "" : t.toString();
    }

    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        // A 30 s deadline, polled every 0.05 s. When it passes, the test fails with the screen
        // dump and the last toast.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; screen:\n" + host.screen() + "toast: " + toast(), System.currentTimeMillis() < end);
            host.waitFor(0.05);
        }
    }

    private static BookRecord record(BookDatabase db, String path) {
        // Scans the whole library for an exact file-path match, so callers must pass the full
        // books-folder path.
        for (BookRecord b : db.getBooks(SortOrder.Title)) {
            if (path.equals(b.fileName)) return b;
        }
        throw new AssertionError("not in the library: " + path);
    }

    private static void write(String path, byte[] data) throws Exception {
        // Paths are relative to the external storage root, e.g. "Download/Old/b-fox.fb2".
        File f = new File(Environment.getExternalStorageDirectory(), path);
        // Creates missing parent folders such as Download/Old before the bytes are written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /**
     * Builds an EPUB 2 zip: container.xml points to content.opf, whose metadata gives the title
     * and creator, and whose cover meta names the manifest item "cov", which is cover.png. Title
     * and author are spliced in unescaped, so they must not contain XML markup characters.
     */
    static byte[] epub(String title, String author, byte[] cover) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // mimetype goes first, as the EPUB container layout expects.
            TestBooks.put(zip, "mimetype", "application/epub+zip".getBytes(StandardCharsets.UTF_8));
            TestBooks.put(zip, "META-INF/container.xml", ("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>").getBytes(StandardCharsets.UTF_8));
            TestBooks.put(zip, "OEBPS/content.opf", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:creator>" + author
                    + "</dc:creator><dc:language>en</dc:language><meta name=\"cover\" content=\"cov\"/></metadata>"
                    + "<manifest><item id=\"cov\" href=\"cover.png\" media-type=\"image/png\"/><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine><itemref idref=\"c1\"/></spine></package>").getBytes(StandardCharsets.UTF_8));
            TestBooks.put(zip, "OEBPS/cover.png", cover);
            TestBooks.put(zip, "OEBPS/c1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>The sea.</p></body></html>".getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    /**
     * A FictionBook 2 document with one author. The scan test expects first and last name shown
     * together, as "Boris Vorobyov". The text is spliced in unescaped.
     */
    static byte[] fb2(String title, String first, String last) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
                + "<author><first-name>" + first + "</first-name><last-name>" + last + "</last-name></author><book-title>" + title
                + "</book-title><lang>en</lang></title-info></description><body><section><p>Once a fox.</p></section></body></FictionBook>")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** A 30x45 red PNG. */
    static byte[] png() throws Exception {
        int w = 30, h = 45;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            // Each scanline starts with filter byte 0, followed by 30 RGB triples, so the raw data
            // is 45 × (1 + 90) = 4095 bytes.
            raw.write(0);
            for (int x = 0; x < w; x++) raw.write(new byte[] {(byte) 200, 30, 30});
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        // The buffer is far larger than the deflated 4095 bytes. copyOf trims it to the count that
        // deflate returned.
        byte[] buf = new byte[65536];
        byte[] idat = java.util.Arrays.copyOf(buf, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        // The fixed PNG file signature.
        o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream i = new DataOutputStream(ihdr);
        i.writeInt(w);
        i.writeInt(h);
        // Bit depth 8 and colour type 2 (RGB), followed by the default compression, filter and
        // interlace methods.
        i.write(new byte[] {8, 2, 0, 0, 0});
        chunk(o, "IHDR", ihdr.toByteArray());
        chunk(o, "IDAT", idat);
        chunk(o, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream o, String type, byte[] data) throws Exception {
        // A PNG chunk is a big-endian length, the type, the data, then a CRC-32 over the type and
        // data but not the length.
        o.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        o.write(t);
        o.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // getValue holds the unsigned CRC in a long. The int cast keeps its low 32 bits, which
        // writeInt stores big-endian.
        o.writeInt((int) crc.getValue());
    }
}
