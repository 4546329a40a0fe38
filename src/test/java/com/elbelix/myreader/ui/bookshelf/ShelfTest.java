/*
 * Drives the bookshelf tab end to end under Robolectric through AppHost: each test launches the
 * app, dismisses the first dialog with base_okBtn, imports generated books with
 * BookshelfViewModel.addBookFromFile, then clicks views by id and checks the rendered screen text,
 * the BookDatabase rows and the stored preferences. Books are built in memory (two EPUBs zipped by
 * epub, one plain text file) and written out by TestBooks.bookFile. The shelf fills
 * asynchronously, so most checks go through until, which polls a condition against the live
 * screen. State that outlives a test, namely FileProvider's static path cache and
 * BookShelfFragment's static pendingFilePath and categoryFilter, is reset in fresh and close so
 * every test starts alone.
 */
package com.elbelix.myreader.ui.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import com.elbelix.myreader.AppHost;
import com.elbelix.myreader.R;
import com.elbelix.myreader.TestBooks;
import com.elbelix.myreader.common.PreferenceStore;
import com.elbelix.myreader.common.StoragePaths;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The Bookshelf tab: each job from the app's start, on books added by the app's importer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShelfTest {
    /**
     * One host per test, used by every helper below; tests that check persistence close it and
     * launch a second AppHost, which they close themselves.
     */
    private final AppHost host = new AppHost();

    /** androidx FileProvider keeps its paths in a static cache; each test has its own data folder. */
    static void resetFileProvider() throws Exception {
        // Reaches the private static map by reflection and empties it, so the next FileProvider
        // lookup builds its roots again from the current test's data folder instead of reusing
        // roots cached for an earlier one.
        java.lang.reflect.Field f = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((java.util.Map<?, ?>) f.get(null)).clear();
    }

    @org.junit.Before
    public void fresh() throws Exception {
        // Cleared before each test as well as after, so a cache left by another test class in the
        // same JVM cannot leak in.
        resetFileProvider();
    }

    @After
    public void close() throws Exception {
        // Order matters: the cache and the host go first, then the fragment's static fields go
        // back to "", since a static catalog filter or pending path chosen here would otherwise
        // carry into the next test's shelf.
        resetFileProvider();
        host.close();
        BookShelfFragment.pendingFilePath = "";
        BookShelfFragment.categoryFilter = "";
    }

    // ---- books and the user's path ----

    static byte[] epub(String title, String author) throws Exception {
        // Builds the smallest EPUB the importer reads: a mimetype entry, a container pointing at
        // OEBPS/content.opf, an OPF with title, creator and language plus a one-chapter spine, and
        // that chapter. Title and author are spliced into the XML unescaped, so they must hold no
        // markup characters.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The zip stream must be closed before toByteArray at the end, because closing writes the
        // central directory; bytes taken earlier would not open as an archive.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // The mimetype entry goes first, as the EPUB container format expects.
            TestBooks.put(zip, "mimetype", "application/epub+zip");
            TestBooks.put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            TestBooks.put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:creator>" + author
                    + "</dc:creator><dc:language>en</dc:language></metadata>"
                    + "<manifest><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"c1\"/></spine></package>");
            TestBooks.put(zip, "OEBPS/c1.xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>One</title></head>"
                    + "<body><h1>One</h1><p>Some words of " + title + ".</p></body></html>");
        }
        return out.toByteArray();
    }

    static File moon() throws Exception {
        return TestBooks.bookFile("moon.epub", epub("Moon Garden", "Clara Bell"));
    }

    static File river() throws Exception {
        return TestBooks.bookFile("river.epub", epub("River Song", "Adam Zorn"));
    }

    static File apple() throws Exception {
        // A plain text file carries no title metadata, so the shelf lists it by its file name,
        // "apple.txt", which the sort and option tests rely on.
        return TestBooks.bookFile("apple.txt", "Apple notes\n\nApples grow on trees.\n".getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the app, accepts, adds the books with the shelf's own importer and shows the shelf. */
    private void shelfWith(File... books) throws Exception {
        host.launch();
        host.click("base_okBtn");
        add(books);
    }

    private void add(File... books) throws Exception {
        for (File f : books) {
            // Each import must succeed; the file name is the failure message. The added time is
            // the wall clock, which decides the "last added" order.
            assertTrue(f.getName(), new BookshelfViewModel().addBookFromFile(host.ctx, f.getAbsolutePath(), System.currentTimeMillis()));
            // Without the pause two imports in the same millisecond would tie and make the "last
            // added" order unpredictable.
            Thread.sleep(5); // distinct "added" times
        }
        // The imports bypass the UI, so leaving the tab and coming back makes the shelf reload
        // from the database.
        host.click("navigation_library");
        host.click("navigation_bookshelf");
        // Waits for exactly as many rows as were passed in this call, so add assumes the shelf was
        // empty before; callers adding to a filled shelf wait on the total themselves.
        until(() -> rows().size() == books.length);
    }

    private void until(BooleanSupplier cond) throws Exception {
        // Polls every 0.05 s of host time for up to 30 s of wall clock; on timeout the error
        // carries the whole screen dump for diagnosis.
        long end = System.currentTimeMillis() + 30000;
        while (!holds(cond)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + host.screen());
            host.waitFor(0.05);
        }
    }

    /**
     * host.find throws IllegalArgumentException when the id is not on screen, as rows() also
     * assumes; that counts as "not yet" so polling goes on instead of failing at once.
     */
    private static boolean holds(BooleanSupplier cond) {
        try {
            return cond.getAsBoolean();
        } catch (IllegalArgumentException e) {
            return false; // not on screen yet
        }
    }

    /** The titles of the shelf's list rows, top to bottom. */
    private List<String> rows() {
        // An absent list view yields an empty list rather than an error, so conditions such as
        // rows().isEmpty() work before the shelf appears.
        List<String> out = new ArrayList<>();
        ListView list;
        try {
            list = (ListView) host.find("bs_listview");
        } catch (IllegalArgumentException e) {
            return out;
        }
        // Reads the adapter's items, not the visible children, so rows off screen are counted too.
        for (int i = 0; i < list.getCount(); i++) out.add(((BookRecord) list.getItemAtPosition(i)).title);
        return out;
    }

    private int rowOf(String title) {
        return rows().indexOf(title);
    }

    private BookRecord record(String title) {
        // Opens its own database connection, scans every book in title order and returns the first
        // exact title match, or null; the connection is closed in finally even when a match
        // returns early.
        BookDatabase db = new BookDatabase(host.ctx);
        try {
            for (BookRecord r : db.getBooks(SortOrder.Title)) if (title.equals(r.title)) return r;
            return null;
        } finally {
            db.close();
        }
    }

    /**
     * Formats a string resource with its arguments in the app's context, e.g.
     * s(R.string.bookshelf_total_books, 2) gives the same text the shelf shows for two books.
     */
    private String s(int id, Object... args) {
        return host.ctx.getString(id, args);
    }

    // ---- jobs ----

    @Test
    public void shelfShowsEmptyStateThenBooksInListAndGrid() throws Exception {
        // Before any import the shelf shows the add hint and a total of 0.
        host.launch();
        host.click("base_okBtn");
        assertEquals(s(R.string.bookshelf_add_hint), TestBooks.text(host, "textViewBottomAddHint"));
        assertEquals(s(R.string.bookshelf_total_books, 0), TestBooks.text(host, "textViewTotalBooks"));

        add(moon(), apple());
        String screen = host.screen();
        assertTrue(screen, screen.contains("textViewTitle=\"Moon Garden\" textViewAuthor=\"Clara Bell\""));
        assertTrue(screen, screen.contains("textViewFileFormat=\"EPUB\"") && screen.contains("textViewFileFormat=\"TXT\""));
        // A freshly imported book has no reading progress, shown as "0.0%".
        assertTrue(screen, screen.contains("textViewReadingPercent=\"0.0%\""));
        assertEquals(s(R.string.bookshelf_total_books, 2), TestBooks.text(host, "textViewTotalBooks"));
        assertFalse(screen.contains("textViewBottomAddHint"));

        // The list-mode menu item switches to the grid; the chosen mode is stored, as BookHistory
        // shows at the end.
        host.menu("action_listmode");
        until(() -> host.find("bs_gridview").getVisibility() == View.VISIBLE && ((GridView) host.find("bs_gridview")).getCount() == 2);
        until(() -> host.screen().contains("textViewFileFormat=\"EPUB\""));
        assertEquals(InterfaceViewMode.GRID_MODE, new BookHistory(host.top()).getLastViewMode());
    }

    @Test
    public void tapOpensTheReaderAndAMissingFileShowsNotExist() throws Exception {
        File moon = moon();
        shelfWith(moon, river());
        // rowOf gives the adapter position, which AppHost uses as the item index after "#".
        host.click("bs_listview#" + rowOf("Moon Garden"));
        assertTrue(host.top() instanceof ReaderViewActivity);
        Intent i = host.top().getIntent();
        assertEquals(moon.getAbsolutePath(), i.getStringExtra("BOOK_NAME"));
        assertEquals("Moon Garden", i.getStringExtra("BOOK_TITLE"));
        assertEquals("Clara Bell", i.getStringExtra("BOOK_AUTHOR"));
        // The default of true makes the check meaningful: the extra must be present and false for
        // an EPUB.
        assertFalse(i.getBooleanExtra("BOOK_FORMAT", true));
        assertEquals("", i.getStringExtra("BOOK_PASSWORD"));
        assertNotNull(i.getStringExtra("BOOK_LANGUAGE"));
        assertTrue(i.hasExtra("BOOK_ID"));
        host.back();

        // river() resolves to the path already stored on the shelf; deleting that file leaves a
        // row whose book is missing.
        assertTrue(river().delete());
        until(() -> rowOf("River Song") >= 0);
        int row = rowOf("River Song");
        host.click("bs_listview#" + row);
        // Tapping a row whose file is gone shows the book_not_exist message in place of the
        // reader.
        assertFalse(host.top() instanceof ReaderViewActivity);
        assertTrue(host.screen(), host.screen().contains(s(R.string.book_not_exist)));
        host.back();
        assertFalse(host.screen().contains(s(R.string.book_not_exist)));

        // the same in the grid
        host.menu("action_listmode");
        until(() -> ((GridView) host.find("bs_gridview")).getCount() == 2);
        GridView grid = (GridView) host.find("bs_gridview");
        // The grid's order is not assumed; the cell is chosen by reading the first item's title.
        int cell = "River Song".equals(((BookRecord) grid.getItemAtPosition(0)).title) ? 0 : 1;
        host.click("bs_gridview#" + cell);
        assertFalse(host.top() instanceof ReaderViewActivity);
        assertTrue(host.screen(), host.screen().contains(s(R.string.book_not_exist)));
    }

    @Test
    public void searchNarrowsTheShelfAndAnEmptyQueryShowsAllAgain() throws Exception {
        shelfWith(moon(), river(), apple());
        host.menu("action_search");
        // Matching ignores case and covers authors as well as titles: "GARDEN" hits a title,
        // "zorn" hits an author.
        host.type("bs_searchview", "GARDEN");
        until(() -> rows().equals(List.of("Moon Garden")));
        host.type("bs_searchview", "zorn");
        until(() -> rows().equals(List.of("River Song")));
        host.type("bs_searchview", "");
        until(() -> rows().size() == 3);
    }

    @Test
    public void sortOrderResortsAndIsRemembered() throws Exception {
        shelfWith(moon(), river(), apple());
        host.click("textViewCurrentSortMethod");
        // Position 2 is Title. The order puts "apple.txt" before "Moon Garden", so sorting ignores
        // case: by raw character codes the capital M would come first.
        host.click("listViewSortMethod#2"); // Title
        until(() -> rows().equals(List.of("apple.txt", "Moon Garden", "River Song")));
        assertEquals(s(R.string.title), TestBooks.text(host, "textViewCurrentSortMethod"));
        host.click("textViewCurrentSortMethod");
        // Position 1 is Last added, newest first: apple was imported last, then River, then Moon.
        host.click("listViewSortMethod#1"); // Last added
        until(() -> rows().equals(List.of("apple.txt", "River Song", "Moon Garden")));
        // a book read last comes first under "last read"
        host.click("bs_listview#" + rowOf("River Song"));
        assertTrue(host.top() instanceof ReaderViewActivity);
        host.back();
        host.click("textViewCurrentSortMethod");
        // Position 0 sorts by last read; River was opened most recently, so it comes first.
        host.click("listViewSortMethod#0");
        until(() -> !rows().isEmpty() && rows().get(0).equals("River Song"));
        host.click("textViewCurrentSortMethod");
        host.click("listViewSortMethod#1");
        until(() -> rows().equals(List.of("apple.txt", "River Song", "Moon Garden")));

        // Closing and relaunching proves the choice is read back from storage, not kept in memory.
        host.close();
        AppHost again = new AppHost().launch();
        try {
            assertEquals(SortOrder.LastAdded, new BookHistory(again.top()).getLastSortOrder());
            assertEquals(s(R.string.last_adding), ((TextView) again.find("textViewCurrentSortMethod")).getText().toString());
        } finally {
            again.close();
        }
    }

    @Test
    public void sourceModeAndListModeChangeTheShelfAndAreRemembered() throws Exception {
        shelfWith(moon(), river());
        host.click("textViewCurrentShowMethod");
        // The show-method popup reuses the listViewSortMethod id; position 2 is cloud only, which
        // shows nothing because every book here is local.
        host.click("listViewSortMethod#2"); // cloud only
        until(() -> rows().isEmpty() && TestBooks.text(host, "textViewTotalBooks").equals(s(R.string.bookshelf_total_books, 0)));
        assertEquals(s(R.string.booklist_mode_cloud), TestBooks.text(host, "textViewCurrentShowMethod"));
        host.click("textViewCurrentShowMethod");
        host.click("listViewSortMethod#1"); // local
        until(() -> rows().size() == 2);
        host.menu("action_listmode");
        until(() -> host.find("bs_gridview").getVisibility() == View.VISIBLE);

        host.close();
        AppHost again = new AppHost().launch();
        try {
            assertEquals(R.string.booklist_mode_local, PreferenceStore.getBookShowMode(again.top()));
            assertEquals(s(R.string.booklist_mode_local), ((TextView) again.find("textViewCurrentShowMethod")).getText().toString());
            long end = System.currentTimeMillis() + 30000;
            while (((GridView) again.find("bs_gridview")).getCount() != 2 && System.currentTimeMillis() < end) again.waitFor(0.05);
            assertEquals(2, ((GridView) again.find("bs_gridview")).getCount());
        } finally {
            again.close();
        }
    }

    @Test
    public void bookOptionsEditDeleteExportAndHelp() throws Exception {
        File apple = apple();
        shelfWith(river(), apple);
        // A copy placed inside the app's books folder, so deleting its record also removes the
        // file, while apple, outside that folder, must survive its own deletion.
        File inBooks = new File(StoragePaths.getBooksDir(host.top()), "moon.epub");
        inBooks.getParentFile().mkdirs();
        Files.write(inBooks.toPath(), epub("Moon Garden", "Clara Bell"));
        assertTrue(new BookshelfViewModel().addBookFromFile(host.ctx, inBooks.getAbsolutePath(), System.currentTimeMillis()));
        host.click("navigation_library");
        host.click("navigation_bookshelf");
        until(() -> rows().size() == 3);

        // edit: an empty title is not saved; author and tags are
        host.longClick("bs_listview#" + rowOf("River Song"));
        // An empty title is typed to show it is not saved: the record is still found as "River
        // Song" afterwards.
        host.type("editTextBookEditTitle", "");
        host.type("editTextBookEditAuthor", "Ann Other");
        host.type("editTextBookEditTags", "sea");
        host.click("imageButtonBookEditTitleHelp");
        assertTrue(host.screen().contains(s(R.string.string_edittitle_help)));
        host.back();
        host.click("imageViewBookOptionsBack");
        until(() -> host.screen().contains("textViewAuthor=\"Ann Other\""));
        BookRecord r = record("River Song");
        assertEquals("Ann Other", r.author);
        assertEquals("sea", r.filePath);

        // a new title through the row's more-button
        ListView list = (ListView) host.find("bs_listview");
        // getChildAt takes a child index, which equals the adapter position only while the list is
        // unscrolled and starts at row 0, as it does with three rows.
        list.getChildAt(rowOf("River Song")).findViewById(R.id.imageButtonMore).performClick();
        // performClick bypasses AppHost, so the host is settled by hand before the dialog is used.
        host.settle();
        host.type("editTextBookEditTitle", "River Tune");
        host.click("imageViewBookOptionsBack");
        until(() -> rowOf("River Tune") >= 0);

        // export notes: a Markdown file shared through the chooser
        host.longClick("bs_listview#" + rowOf("apple.txt"));
        host.click("imageButtonBookMarkExport");
        // The last intent sent outside the app must be a chooser; the notes file is written to the
        // temp folder as the book's file name plus ".md".
        assertEquals(Intent.ACTION_CHOOSER, host.outside.get(host.outside.size() - 1).getAction());
        assertTrue(new File(StoragePaths.getTempDir(host.top()), "apple.txt.md").exists());
        host.click("imageViewBookOptionsBack");

        // delete: the row and record go; the file under the app's folder goes, the one outside stays
        host.longClick("bs_listview#" + rowOf("Moon Garden"));
        host.click("imageButtonBookEditDelete");
        until(() -> rows().size() == 2);
        assertNull(record("Moon Garden"));
        // Deletion removes the file only because it lies under the app's books folder; the
        // external apple.txt is checked later to stay.
        assertFalse(inBooks.exists());
        host.longClick("bs_listview#" + rowOf("apple.txt"));
        host.click("imageButtonBookEditDelete");
        until(() -> rows().size() == 1);
        assertTrue(apple.exists());
    }

    @Test
    public void catalogsAddSelectAndBookMembership() throws Exception {
        shelfWith(moon(), river());
        host.click("textViewBookCatalogSelector");
        // The catalog dialog's name field has the id textViewFontMargin; confirming an empty name
        // first shows that it adds nothing, since only "Poems" is asserted afterwards.
        host.type("textViewFontMargin", "");
        host.click("imageViewConfirm");
        host.type("textViewFontMargin", "Poems");
        host.click("imageViewConfirm");
        assertTrue(host.screen(), host.screen().contains("textViewFontMargin=\"Poems\""));
        host.back();

        // the book's options: its catalog list toggles membership
        host.longClick("bs_listview#" + rowOf("Moon Garden"));
        host.click("textViewCatalogList");
        assertTrue(host.screen().contains("tvCategory=\"Poems\""));
        // Position 1 is Poems; position 0 is the built-in read-later catalog, as the joined label
        // below shows.
        host.click("rvBaseCategory#1");
        assertEquals("Poems", TestBooks.text(host, "textViewCatalogList"));
        BookDatabase db = new BookDatabase(host.ctx);
        long poems = db.getBookCatalogIdByName("Poems");
        // getBookCatalogBelong returns the catalog ids in brackets, e.g. "[7]" when Poems has id
        // 7.
        assertEquals("[" + poems + "]", db.getBookCatalogBelong(record("Moon Garden").fileName));
        host.click("rvBaseCategory#0");
        assertEquals("Poems , " + s(R.string.catalog_readlater), TestBooks.text(host, "textViewCatalogList"));
        // A second tap on read-later removes that membership, leaving only Poems.
        host.click("rvBaseCategory#0");
        assertEquals("[" + poems + "]", db.getBookCatalogBelong(record("Moon Garden").fileName));
        db.close();
        host.back();
        host.back();

        // selecting the catalog filters the shelf, and the choice is remembered
        host.click("textViewBookCatalogSelector");
        // Position 3 in the selector is where the new catalog appears after the fixed entries.
        host.click("listViewSortMethod#3");
        until(() -> rows().equals(List.of("Moon Garden")));
        assertEquals("Poems", TestBooks.text(host, "textViewBookCatalogSelector"));
        host.close();
        AppHost again = new AppHost().launch();
        try {
            assertEquals("Poems", ((TextView) again.find("textViewBookCatalogSelector")).getText().toString());
            long end = System.currentTimeMillis() + 30000;
            ListView l = (ListView) again.find("bs_listview");
            while (l.getCount() != 1 && System.currentTimeMillis() < end) again.waitFor(0.05);
            assertEquals("Moon Garden", ((BookRecord) l.getItemAtPosition(0)).title);
        } finally {
            again.close();
        }
    }

    @Test
    public void catalogsRenameMergeAndDelete() throws Exception {
        shelfWith(moon(), river());
        host.click("textViewBookCatalogSelector");
        host.type("textViewFontMargin", "Poems");
        host.click("imageViewConfirm");
        host.type("textViewFontMargin", "Prose");
        host.click("imageViewConfirm");
        BookDatabase db = new BookDatabase(host.ctx);
        db.addBookToCatalogByName(record("River Song").fileName, "Prose");

        // rename through the row's settings icon (newest catalog first); an empty name is ignored
        host.click("imageViewSetting");
        host.type("editTextTextCatalogName", "");
        host.dialog("positive");
        assertTrue(db.getBookCatalogIdByName("Prose") > 0);
        host.click("imageViewSetting");
        host.type("editTextTextCatalogName", "Essays");
        host.dialog("positive");
        assertTrue(host.screen().contains("textViewFontMargin=\"Essays\""));
        assertTrue(db.getBookCatalogIdByName("Essays") > 0);

        // renaming to an existing name merges into it
        host.click("imageViewSetting");
        host.type("editTextTextCatalogName", "Poems");
        host.dialog("positive");
        assertTrue(host.screen().contains(s(R.string.string_catalog_merge_hint)));
        host.dialog("positive");
        assertFalse(host.screen().contains("textViewFontMargin=\"Essays\""));
        long poems = db.getBookCatalogIdByName("Poems");
        assertEquals("[" + poems + "]", db.getBookCatalogBelong(record("River Song").fileName));

        // long press: delete
        host.longClick("listViewSortMethod#3");
        host.click("button_delete");
        host.dialog("positive");
        assertFalse(host.screen().contains("textViewFontMargin=\"Poems\""));
        // An id of zero or less means no catalog has that name.
        assertTrue(db.getBookCatalogIdByName("Poems") <= 0);
        assertFalse(db.getBookCatalogBelong(record("River Song").fileName).contains("[" + poems + "]"));
        db.close();
    }

    @Test
    public void statisticsAndTotalsPopups() throws Exception {
        shelfWith(moon(), river(), apple());
        host.click("textViewDisplayStatistics");
        // Waits for the count "3 " and for both day fields to be filled, since the statistics load
        // asynchronously.
        until(() -> host.screen().contains("textViewBookshelfLocalStatsData=\"3 ") && !TestBooks.text(host, "textViewDayStatsData").isEmpty()
                && !TestBooks.text(host, "textViewDaysThisMonthStatsData").isEmpty());
        // The format summary may list the formats in either order.
        assertTrue(host.screen().contains("textViewBookshelfFormatStatsData=\"EPUB(2) TXT(1)\"")
                || host.screen().contains("textViewBookshelfFormatStatsData=\"TXT(1) EPUB(2)\""));
        // No reading yet shows "0:00" for today and the collecting text for the month.
        assertEquals("0:00", TestBooks.text(host, "textViewDayStatsData"));
        assertEquals(s(R.string.string_collecting), TestBooks.text(host, "textViewDaysThisMonthStatsData"));
        host.back();

        // a few seconds of reading show up today, this month and this year
        host.click("bs_listview#" + rowOf("Moon Garden"));
        // About three seconds in the reader count as reading time; the regex accepts 0:02 to 0:09
        // to absorb timing slack.
        host.waitFor(3);
        host.back();
        host.click("textViewDisplayStatistics");
        until(() -> TestBooks.text(host, "textViewYearReadingStatsData").equals("1 " + s(R.string.string_books_suffix)));
        assertEquals("1 " + s(R.string.string_day), TestBooks.text(host, "textViewDaysThisMonthStatsData"));
        assertEquals("1 " + s(R.string.string_day), TestBooks.text(host, "textViewYearDayStatsData"));
        assertTrue(TestBooks.text(host, "textViewDayStatsData"), TestBooks.text(host, "textViewDayStatsData").matches("0:0[2-9]"));
        // All reading happened today, so the month total equals the day total.
        assertEquals(TestBooks.text(host, "textViewDayStatsData"), TestBooks.text(host, "textViewMonthStatsData"));
        host.back();

        host.click("textViewTotalBooks");
        until(() -> host.screen().contains("textViewItemName=\"EPUB\" textViewItemCount=\"2\""));
        String screen = host.screen();
        assertTrue(screen, screen.contains("textViewItemName=\"" + s(R.string.booklist_mode_local) + "\" textViewItemCount=\"3\""));
        assertTrue(screen, screen.contains("textViewItemName=\"" + s(R.string.booklist_mode_cloud) + "\" textViewItemCount=\"0\""));
        assertTrue(screen, screen.contains("textViewItemName=\"TXT\" textViewItemCount=\"1\""));
    }

    @Test
    public void aFileFromAnotherAppIsImportedOrOpened() throws Exception {
        host.launch();
        host.click("base_okBtn");
        host.close();
        File moon = moon();
        host.start(AppHost.viewIntent("file://" + moon.getAbsolutePath()));
        assertTrue(host.screen().contains(s(R.string.import_external_book)));
        // Accepting the import copies the file into the books folder, and the record holds the
        // copy's path, not the original.
        host.dialog("positive");
        until(() -> rows().equals(List.of("Moon Garden")));
        File copy = new File(StoragePaths.getBooksDir(host.top()), "moon.epub");
        assertTrue(copy.exists());
        assertEquals(copy.getAbsolutePath(), record("Moon Garden").fileName);
        host.close();

        File river = river();
        host.start(AppHost.viewIntent("file://" + river.getAbsolutePath()));
        // Declining opens the original file directly in the reader and adds no record.
        host.dialog("negative");
        assertTrue(host.top() instanceof ReaderViewActivity);
        assertEquals(river.getAbsolutePath(), host.top().getIntent().getStringExtra("BOOK_NAME"));
        assertNull(record("River Song"));
    }

    @Test
    public void theFreeLimitRefusesTheFiftyFirstBook() throws Exception {
        host.launch();
        host.click("base_okBtn");
        BookshelfViewModel vm = new BookshelfViewModel();
        // Fills the shelf to bookLimit, each book with its loop index as its added time.
        for (int i = 0; i < StoragePaths.bookLimit; i++) {
            assertTrue(vm.addBookFromFile(host.ctx, TestBooks.bookFile("b" + i + ".txt", ("Book " + i).getBytes(StandardCharsets.UTF_8)).getAbsolutePath(), i));
        }
        assertEquals(StoragePaths.bookLimit, PreferenceStore.getBookCount(host.ctx));
        // a small catalog on screen does not lower the count
        host.click("textViewBookCatalogSelector");
        host.type("textViewFontMargin", "Small");
        host.click("imageViewConfirm");
        BookDatabase db = new BookDatabase(host.ctx);
        db.addBookToCatalogByName(db.getBooks(SortOrder.Title).get(0).fileName, "Small");
        db.close();
        host.click("listViewSortMethod#3");
        until(() -> rows().size() == 1);
        assertEquals(StoragePaths.bookLimit, PreferenceStore.getBookCount(host.ctx));
        // Adding at the limit shows books_exceed_free instead of opening the folder picker.
        host.menu("action_add");
        assertFalse(host.top() instanceof AddBookFromDirsActivity);
        assertTrue(host.screen(), host.screen().contains(s(R.string.books_exceed_free)));
        host.close();

        // the import offered for a file from another app is refused as well
        host.start(AppHost.viewIntent("file://" + moon().getAbsolutePath()));
        host.dialog("positive");
        assertEquals(host.screen(), s(R.string.books_limit_reached), ShadowToast.getTextOfLatestToast());
        assertNull(record("Moon Garden"));
        assertFalse(new File(StoragePaths.getBooksDir(host.top()), "moon.epub").exists());
    }
}
