/*
 * Drives the reader end to end under Robolectric the way a user would: each test launches the app
 * through a shared AppHost, accepts consent, adds generated books with
 * BookshelfViewModel.addBookFromFile, taps the shelf row and then works ReaderViewActivity through
 * clicks, long presses, keys, the seek bar and raw touch events. The books are built in memory as
 * plain text, EPUB zip, FictionBook XML and HTML, each long enough to need several pages.
 * Reopening a book through tapBook is how the tests check that progress, bookmarks, notes and
 * settings were stored. The host owns the activities and is closed after every test so no state
 * carries over.
 */
package com.elbelix.myreader.ui.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.SeekBar;
import com.elbelix.myreader.AppHost;
import com.elbelix.myreader.MainActivity;
import com.elbelix.myreader.R;
import com.elbelix.myreader.TestBooks;
import com.elbelix.myreader.common.StoragePaths;
import com.google.android.material.tabs.TabLayout;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The reader: books added to the shelf by the app's importer, opened by a tap on the shelf. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReaderTest {
    /**
     * One host per test instance; JUnit makes a new instance per test, and close() below tears
     * down whatever that test launched.
     */
    private final AppHost host = new AppHost();

    @After
    public void close() {
        host.close();
    }

    // ---- small books ----

    /** Three chapters of numbered paragraphs; "harpoon" stands in chapter 2 and chapter 3 only. */
    static String txtBook() {
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            sb.append("Chapter ").append(c).append("\n\n");
            // Thirty paragraphs per chapter keep every chapter longer than a page, so chapter
            // starts fall on different pages and page turns have somewhere to go.
            for (int p = 1; p <= 30; p++) {
                sb.append("Paragraph ").append(p).append(" of chapter ").append(c)
                        .append(". The quick brown fox jumps over the lazy dog near the river bank. ");
                // The condition c > 1 keeps chapter 1 free of the word, which is why the search
                // test can require its first hit on a page after page 0.
                if (p == 5 && c > 1) sb.append("Here the harpoon of chapter ").append(c).append(" lies. ");
                sb.append("The end of this paragraph comes now.\n\n");
            }
        }
        return sb.toString();
    }

    static byte[] epubBook() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the zip before toByteArray, so the central directory is
        // written and the archive is complete.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // The mimetype entry goes in first, as EPUB readers expect; container.xml then points
            // at content.opf, whose spine orders c1 then c2 and whose ncx supplies the contents
            // labels checked later.
            TestBooks.put(zip, "mimetype", "application/epub+zip");
            TestBooks.put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            TestBooks.put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Sea Tales</dc:title><dc:creator>Ann Writer</dc:creator></metadata>"
                    + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
            TestBooks.put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap>"
                    + "<navPoint id=\"n1\"><navLabel><text>The Harbour</text></navLabel><content src=\"c1.xhtml\"/></navPoint>"
                    + "<navPoint id=\"n2\"><navLabel><text>The Storm</text></navLabel><content src=\"c2.xhtml\"/></navPoint></navMap></ncx>");
            TestBooks.put(zip, "OEBPS/c1.xhtml", xhtml("The Harbour", "Boats rest in the harbour"));
            TestBooks.put(zip, "OEBPS/c2.xhtml", xhtml("The Storm", "Waves rise in the storm"));
        }
        return out.toByteArray();
    }

    private static String xhtml(String title, String line) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>")
                .append(title).append("</title><style>p{}</style></head><body><h1>").append(title).append("</h1>");
        // The escaped ampersand keeps the XHTML well formed; thirty paragraphs make each chapter
        // span pages.
        for (int i = 1; i <= 30; i++) sb.append("<p>").append(line).append(", part ").append(i).append(". It goes on &amp; on.</p>");
        return sb.append("</body></html>").toString();
    }

    static String fb2Book() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\">"
                + "<description><title-info><book-title>Forest Notes</book-title><author><first-name>Ivan</first-name><last-name>Lesov</last-name></author></title-info></description><body>");
        for (String t : new String[] {"Spring Woods", "Winter Woods"}) {
            sb.append("<section><title><p>").append(t).append("</p></title>");
            for (int i = 1; i <= 30; i++) sb.append("<p>").append(t).append(" line ").append(i).append(". Birds sing in the trees.</p>");
            sb.append("</section>");
        }
        // A binary element follows the body, as in real FictionBook files, so the parser has to
        // skip it.
        return sb.append("</body><binary id=\"x\">AAAA</binary></FictionBook>").toString();
    }

    static String htmlBook() {
        // The script in the head gives the HTML reader content that must not appear as book text;
        // the h2 headings become the contents entries.
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><title>Garden Guide</title><script>var x = 1;</script></head><body>");
        for (String t : new String[] {"Roses", "Tulips"}) {
            sb.append("<h2>").append(t).append("</h2>");
            for (int i = 1; i <= 30; i++) sb.append("<p>").append(t).append(" need water, note ").append(i).append(".</p>");
        }
        return sb.append("</body></html>").toString();
    }

    // ---- the user's path: consent, a book on the shelf, a tap on it ----

    /** Starts the app, accepts, and adds the books as the shelf's importer does. */
    private void shelfWith(File... books) throws Exception {
        // Consent must be accepted before books are added; the importer is called directly, and
        // its boolean result must be true for every file or the test fails with that file's name.
        host.launch();
        host.click("base_okBtn");
        for (File f : books) {
            assertTrue(f.getName(), new BookshelfViewModel().addBookFromFile(host.ctx, f.getAbsolutePath(), System.currentTimeMillis()));
        }
        // Moving to the library tab and back to the bookshelf tab puts the shelf on screen again
        // after the books were added behind it.
        host.click("navigation_library");
        host.click("navigation_bookshelf");
    }

    /** Taps the shelf row showing this title. */
    private ReaderViewActivity tapBook(String title) throws Exception {
        // The shelf list may not hold the row yet, so it is rescanned every 0.05 s for up to 30 s
        // before failing with a dump of the screen.
        long end = System.currentTimeMillis() + 30000;
        do {
            ListView list = (ListView) host.find("bs_listview");
            for (int i = 0; i < list.getCount(); i++) {
                // Rows are matched on BookRecord.title exactly; text and HTML books use their file
                // name as title, EPUB and FictionBook their metadata title.
                if (title.equals(((BookRecord) list.getItemAtPosition(i)).title)) {
                    host.click("bs_listview#" + i);
                    // The click must start the reader at once; the activity returned is the one
                    // now on top.
                    assertTrue(host.top() instanceof ReaderViewActivity);
                    return (ReaderViewActivity) host.top();
                }
            }
            host.waitFor(0.05);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no row " + title + ": " + host.screen());
    }

    private ReaderViewActivity open(String name, byte[] data, String title) throws Exception {
        shelfWith(TestBooks.bookFile(name, data));
        return tapBook(title);
    }

    /** A finger's tap on the page at this fraction of its width. */
    private void tap(ReaderViewActivity rva, float xFraction) {
        View s = rva.readerView.getSurface();
        // The tap lands at mid height; the tests use 0.9 to go forward a page, 0.1 to go back and
        // 0.5 to open the menu.
        float x = s.getWidth() * xFraction, y = s.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a tap rather than a swipe; settle lets
        // the reader handle it before any assertion.
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
    }

    // ---- jobs ----

    @Test
    public void opensEachFormatAtItsFirstPageWithTitleAndCounter() throws Exception {
        // All four formats go on one shelf, so each pass also checks that returning from one book
        // leaves the shelf ready for the next tap.
        shelfWith(TestBooks.bookFile("sea.txt", txtBook().getBytes(StandardCharsets.UTF_8)), TestBooks.bookFile("sea.epub", epubBook()),
                TestBooks.bookFile("forest.fb2", fb2Book().getBytes(StandardCharsets.UTF_8)), TestBooks.bookFile("garden.html", htmlBook().getBytes(StandardCharsets.UTF_8)));
        // Each pair is the shelf title and the first contents entry that must be listed for that
        // book.
        String[][] books = {{"sea.txt", "Chapter 1"}, {"Sea Tales", "The Harbour"}, {"Forest Notes", "Spring Woods"}, {"garden.html", "Roses"}};
        for (String[] b : books) {
            ReaderViewActivity rva = tapBook(b[0]);
            assertTrue(b[0], rva.readerView.isReady());
            assertEquals(0, rva.readerView.getCurrentPage());
            int pages = rva.readerView.getPageCount();
            assertTrue(b[0] + " pages " + pages, pages > 1);
            // A tap on the surface opens the menu, which shows the title and the "current / total"
            // counter, counting from 1.
            host.click("readerViewSurface");
            assertEquals(b[0], TestBooks.text(host, "textViewBookTitle"));
            assertEquals("1 / " + pages, TestBooks.text(host, "textViewPageCount"));
            host.click("imageButtonContent");
            assertTrue(b[0] + ": " + host.screen(), host.screen().contains("\"" + b[1] + "\""));
            // The first Back closes the contents list and the second leaves the reader, after
            // which the shelf's activity must be on top.
            host.back();
            host.back();
            assertTrue(host.top() instanceof MainActivity);
        }
    }

    @Test
    public void aPdfShowsCannotLoadAndBackLeaves() throws Exception {
        // A minimal PDF byte sequence; the shelf lists it as "scan", and the reader must show the
        // cannot-load message instead of pages.
        File pdf = TestBooks.bookFile("scan.pdf", "%PDF-1.4\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1));
        shelfWith(pdf);
        tapBook("scan");
        assertTrue(host.screen(), host.screen().contains(host.ctx.getString(R.string.book_cannot_load)));
        host.back();
        if (host.top() instanceof ReaderViewActivity) host.back(); // the first Back may only close the message
        assertTrue(host.screen(), host.top() instanceof MainActivity);
    }

    @Test
    public void pagesTurnByTapKeysAndSeekBarAndProgressIsKept() throws Exception {
        // Page indexes from getCurrentPage start at 0 while the menu counter starts at 1.
        ReaderViewActivity rva = open("sea.txt", txtBook().getBytes(StandardCharsets.UTF_8), "sea.txt");
        ReaderView rv = rva.readerView;
        int pages = rv.getPageCount();
        tap(rva, 0.9f);
        assertEquals(1, rv.getCurrentPage());
        tap(rva, 0.1f);
        assertEquals(0, rv.getCurrentPage());
        // Volume down turns forward and volume up turns back, one page per key.
        host.key("KEYCODE_VOLUME_DOWN");
        host.key("KEYCODE_VOLUME_DOWN");
        assertEquals(2, rv.getCurrentPage());
        host.key("KEYCODE_VOLUME_UP");
        assertEquals(1, rv.getCurrentPage());
        // A middle tap opens the menu so the seek bar can be found.
        tap(rva, 0.5f);
        SeekBar bar = (SeekBar) host.find("seekBarCurrentPage");
        bar.setProgress(50);
        // Setting progress alone does not turn the page; the listener's stop-tracking call is what
        // jumps there.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // This is the rounded-up half of the page count; with 7 pages, (350 + 99) / 100 = 4, so
        // page 4 is shown and index 3 is current.
        int shown = (50 * pages + 99) / 100; // the page whose place on the bar is 50%
        assertEquals(shown - 1, rv.getCurrentPage());
        assertEquals(shown + " / " + pages, TestBooks.text(host, "textViewPageCount"));
        // Waiting 1.2 s before leaving lets the reader accumulate the reading time checked below.
        host.waitFor(1.2);
        host.back();                                              // the menu takes no keys: Back leaves
        assertTrue(host.top() instanceof MainActivity);
        host.click("navigation_library");
        host.click("navigation_bookshelf");
        assertTrue(host.waitForText("\"sea.txt\"", 30));
        // Leaving the book past page 0 must give the shelf row a non-zero reading percent.
        assertNotEquals("0.0%", TestBooks.text(host, "textViewReadingPercent"));
        BookDatabase db = new BookDatabase(host.ctx);
        assertTrue("reading time " + db.getReadingTimeToday(), db.getReadingTimeToday() >= 1);
        // Reopening must land on the page left from the seek bar, proving the position was saved.
        rva = tapBook("sea.txt");
        assertEquals(shown - 1, rva.readerView.getCurrentPage());
    }

    @Test
    public void searchFindsNextAndPreviousMatch() throws Exception {
        ReaderViewActivity rva = open("sea.txt", txtBook().getBytes(StandardCharsets.UTF_8), "sea.txt");
        ReaderView rv = rva.readerView;
        host.click("readerViewSurface");
        // Opens the search bar and presses next with no query, which must only show the not-input
        // toast.
        host.click("imageViewSearchNext");
        host.click("imageViewSearchContentNext");
        assertEquals(host.ctx.getString(R.string.text_to_search_not_input), ShadowToast.getTextOfLatestToast());
        SearchView sv = (SearchView) host.find("textViewSearchContentText");
        // The query is upper case while the text has "harpoon", so the match ignores case;
        // submitting jumps to the first hit, in chapter 2.
        sv.setQuery("HARPOON", true);
        host.settle();
        int first = rv.getCurrentPage();
        assertTrue(first > 0);
        // Next must move to a later page (the chapter 3 hit) and previous must return to the first
        // hit's page.
        host.click("imageViewSearchContentNext");
        int second = rv.getCurrentPage();
        assertTrue(second > first);
        host.click("imageViewSearchContentPrev");
        assertEquals(first, rv.getCurrentPage());
    }

    @Test
    public void pageBookmarkAndSelectionMarkNoteCopyDelete() throws Exception {
        ReaderViewActivity rva = open("sea.txt", txtBook().getBytes(StandardCharsets.UTF_8), "sea.txt");
        ReaderView rv = rva.readerView;
        host.click("readerViewSurface");
        // The same button toggles: the first press adds a bookmark for the page, the second
        // removes it.
        host.click("imageButtonAddBookMark");
        assertNotNull(rv.getCurrentBookmark());
        host.click("imageButtonAddBookMark");
        assertNull(rv.getCurrentBookmark());
        host.click("readerViewSurface");                         // a middle tap closes the menu

        // A long press on page 0 selects text that is saved as "Chapter 1"; marking it creates one
        // note.
        host.longClick("readerViewSurface");
        host.click("imageButtonSelectionMark");
        assertEquals(1, rv.getBookInfo().getAllBookmarksOnlyNotes().size());
        String marked = rv.getBookInfo().getAllBookmarksOnlyNotes().get(0).getPosText();
        assertEquals("Chapter 1", marked);

        // A long press on the marked text, then comment and save, attaches the comment to that
        // existing note rather than adding a second one.
        host.longClick("readerViewSurface");
        host.click("imageButtonSelectionComment");
        ((EditText) host.find("editTextBookmarkComment")).setText("a fox");
        host.click("buttonBookmarkSave");
        assertEquals("a fox", rv.getBookInfo().getAllBookmarksOnlyNotes().get(0).getCommentText());

        // Copy puts the selected text, the same "Chapter 1", on the system clipboard.
        host.longClick("readerViewSurface");
        host.click("imageButtonSelectionCopy");
        ClipboardManager cm = (ClipboardManager) host.ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(marked, cm.getPrimaryClip().getItemAt(0).getText().toString());

        host.longClick("readerViewSurface");
        host.click("imageButtonSelectionDelete");
        assertTrue(rv.getBookInfo().getAllBookmarksOnlyNotes().isEmpty());

        // After the delete leaves no notes, a commented note is made on page 1; reopening must
        // find only this one, so the deleted note stayed deleted.
        tap(rva, 0.9f);
        host.longClick("readerViewSurface");
        host.click("imageButtonSelectionComment");
        ((EditText) host.find("editTextBookmarkComment")).setText("page two");
        host.click("buttonBookmarkSave");
        host.back();
        rv = tapBook("sea.txt").readerView;
        assertEquals(1, rv.getBookInfo().getAllBookmarksOnlyNotes().size());
        assertEquals("page two", rv.getBookInfo().getAllBookmarksOnlyNotes().get(0).getCommentText());
    }

    @Test
    public void contentsBookmarksAndNotesTabsGoToTheirPages() throws Exception {
        ReaderViewActivity rva = open("sea.txt", txtBook().getBytes(StandardCharsets.UTF_8), "sea.txt");
        ReaderView rv = rva.readerView;
        // The bookmark is added on page 1, after one volume-down turn, so the bookmarks tab has a
        // page other than 0 to jump to.
        host.key("KEYCODE_VOLUME_DOWN");
        host.click("readerViewSurface");
        host.click("imageButtonAddBookMark");
        host.click("readerViewSurface");                         // a middle tap closes the menu
        host.click("readerViewSurface");
        host.click("imageButtonContent");
        assertTrue(host.screen().contains("\"Chapter 3\""));
        // Row 2 of the contents is Chapter 3; choosing it must jump well past page 1.
        host.click("listViewTocMarks#2");
        int chapter3 = rv.getCurrentPage();
        assertTrue(chapter3 > 1);
        host.click("readerViewSurface");
        host.click("imageButtonContent");
        TabLayout tabs = (TabLayout) host.find("tabLayoutTocMarks");
        // The tabs are contents, bookmarks and notes in that order.
        assertEquals(3, tabs.getTabCount());
        tabs.getTabAt(1).select();
        host.settle();
        ListView list = (ListView) host.find("listViewTocMarks");
        // The bookmarks tab shows two rows; the second is the page-1 bookmark, and choosing it
        // must go back to page 1.
        assertEquals(2, list.getCount());
        host.longClick("listViewTocMarks#1");                    // the Contents tab's long press is not theirs
        assertEquals(2, ((ListView) host.find("listViewTocMarks")).getCount());
        host.click("listViewTocMarks#1");
        assertEquals(1, rv.getCurrentPage());
        // A note is made on page 1; goToPage takes a 1-based number, so chapter3 + 1 returns to
        // the chapter 3 page before the notes tab is checked.
        host.longClick("readerViewSurface");
        host.click("imageButtonSelectionMark");
        rv.goToPage(chapter3 + 1);
        host.click("readerViewSurface");
        host.click("imageButtonContent");
        ((TabLayout) host.find("tabLayoutTocMarks")).getTabAt(2).select();
        host.settle();
        // The notes tab lists the single note and choosing it must go back to page 1.
        assertEquals(1, ((ListView) host.find("listViewTocMarks")).getCount());
        host.click("listViewTocMarks#0");
        assertEquals(1, rv.getCurrentPage());
    }

    @Test
    public void settingsLayTheBookOutAgainAndAreRemembered() throws Exception {
        ReaderViewActivity rva = open("sea.txt", txtBook().getBytes(StandardCharsets.UTF_8), "sea.txt");
        int pages = rva.readerView.getPageCount();
        host.click("readerViewSurface");
        host.click("imageButtonFontSize");
        // binarySearch needs fontSizes sorted ascending; it finds the option index for size 30,
        // which the reader stores as font size "60".
        choose(1, java.util.Arrays.binarySearch(ReaderSettingsDialog.fontSizes, 30));
        assertEquals("60", rva.readerView.getStringProperty("crengine.font.size"));
        // Row 3 picks the last line spacing; the wider spacing must lay the book out on more pages
        // than before.
        choose(3, ReaderSettingsDialog.lineSpacings.length - 1);
        int spaced = rva.readerView.getPageCount();
        assertTrue(pages + " -> " + spaced, spaced > pages);
        // Row 4 option 1 picks a background; after reopening, the activity's getChapterIndex must
        // equal backgroundColors[1].
        choose(4, 1);
        // The exit button closes the settings dialog, leaving the menu, which Back then passes by.
        host.click("imageButtonReaderViewExit");
        host.back();                                              // the menu takes no keys: Back leaves
        assertTrue(host.top() instanceof MainActivity);
        rva = tapBook("sea.txt");
        // Reopening must give the same page count and font size, so the settings were stored for
        // the book and applied at load.
        assertEquals(spaced, rva.readerView.getPageCount());
        assertEquals(60, rva.getFontSize());
        assertEquals(ReaderSettingsDialog.backgroundColors[1], rva.getChapterIndex());
    }

    /** In the reader settings dialog: opens the row, checks the option, steps back to the rows. */
    private void choose(int row, int option) {
        // Each row opens its own list of radio options; the exit button returns to the rows so the
        // next choose call can pick another row.
        host.click("listViewSettingOptions#" + row);
        ((RadioGroup) host.find("radioGroupSelections")).getChildAt(option).performClick();
        host.settle();
        host.click("imageButtonReaderViewExit");
    }

    @Test
    public void exportWritesNotesAndOpensTheShareChooser() throws Exception {
        ReaderViewActivity rva = open("sea.txt", txtBook().getBytes(StandardCharsets.UTF_8), "sea.txt");
        // A commented note gives the export something to write.
        host.longClick("readerViewSurface");
        host.click("imageButtonSelectionComment");
        ((EditText) host.find("editTextBookmarkComment")).setText("remember the fox");
        host.click("buttonBookmarkSave");
        host.click("readerViewSurface");
        host.click("imageViewExport");
        File md = new File(StoragePaths.getTempDir(rva), "sea.txt.md");
        // The export must leave exactly one Markdown file in the temp directory, containing the
        // note's comment.
        File[] made = new File(StoragePaths.getTempDir(rva)).listFiles((d, n) -> n.endsWith(".md"));
        assertTrue(java.util.Arrays.toString(made), made != null && made.length == 1);
        String body = new String(Files.readAllBytes(made[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(body, body.contains("remember the fox"));
        // The last intent sent out of the app must be a chooser, so the user picks where to share
        // the file.
        Intent sent = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
    }

    @Test
    public void backClosesTheReader() throws Exception {
        open("sea.txt", txtBook().getBytes(StandardCharsets.UTF_8), "sea.txt");
        host.back();
        assertTrue(host.top() instanceof MainActivity);
    }

    // ---- rules ----

    /** The Settings tab (a manager without a reader) and the reader write and read the same keys in their own forms. */
    @Test
    public void settingsWrittenByOneCallerReadBackByTheOther() throws Exception {
        ReaderViewActivity rva = open("sea.txt", txtBook().getBytes(StandardCharsets.UTF_8), "sea.txt");
        SettingsManager tab = new SettingsManager(null, rva);
        SettingsProperties store = tab.getSettings();
        store.setInt("crengine.page.view.mode", 0);
        store.setBoolean("crengine.night.mode", true);
        store.setInt("crengine.interline.space", 150);
        // The -1 argument goes with a manager that has no reader; the stored values become the
        // shared settings.
        tab.applySettings(store, -1, false);
        SettingsManager reader = new SettingsManager(rva, rva);
        // Book id 7 scopes what this manager writes; it first reads the shared values, mode 0 and
        // night mode on.
        reader.setBookId(7);
        assertEquals(0, reader.getInt("crengine.page.view.mode", 1));
        assertTrue(reader.getBoolean("crengine.night.mode", false));
        // Strings are written in the reader's own form, "0" and "1" for a boolean and numbers as
        // text, and must read back as boolean false and ints through a new manager for the same
        // book.
        reader.setString("crengine.night.mode", "0", false);
        reader.setString("crengine.page.view.mode", "1", false);
        reader.setString("crengine.interline.space", "120", false);
        reader = new SettingsManager(rva, rva);
        reader.setBookId(7);
        assertFalse(reader.getBoolean("crengine.night.mode", true));
        assertEquals(1, reader.getInt("crengine.page.view.mode", 0));
        assertEquals(120, reader.getInt("crengine.interline.space", 0));
        // the book's own choices stay with the book; the Settings tab still reads its own values
        SettingsProperties common = new SettingsManager(null, rva).getSettings();
        assertEquals(150, common.getInt("crengine.interline.space", 0));
        assertTrue(common.getBoolean("crengine.night.mode", false));
        SettingsProperties colour = new SettingsProperties();
        // A colour set with setColor reads back unchanged through getInt.
        colour.setColor("background.color.default", 0xFAF0E6);
        assertEquals(0xFAF0E6, colour.getInt("background.color.default", 0));
        // parseInt turns "false" into 0 and falls back to the given default for text that is not a
        // number.
        assertEquals(0, SettingsProperties.parseInt("false", 5));
        assertEquals(5, SettingsProperties.parseInt("wide", 5));
    }

    /** The seek bar shows the page's place and, left where it is, stays on that page; the last page reads 100%. */
    @Test
    public void pageAndPercentMapBothWays() throws Exception {
        ReaderViewActivity rva = open("sea.txt", txtBook().getBytes(StandardCharsets.UTF_8), "sea.txt");
        ReaderView rv = rva.readerView;
        int pages = rv.getPageCount();
        // goToPage counts from 1; the bar must show page * 100 / pages, e.g. page 4 of 7 gives 57.
        for (int page = 1; page <= pages; page++) {
            rv.goToPage(page);
            tap(rva, 0.5f);
            SeekBar bar = (SeekBar) host.find("seekBarCurrentPage");
            assertEquals(page * 100 / pages, bar.getProgress());
            // Stopping the bar where it stands must keep the same page: 57% of 7 rounds up to page
            // 4 again, index 3.
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            assertEquals("page " + page + " of " + pages, page - 1, rv.getCurrentPage());
            assertEquals(page + " / " + pages, TestBooks.text(host, "textViewPageCount"));
            tap(rva, 0.5f);
        }
        // A number past the end stops on the last page, which makes the shelf show 100.0% after
        // Back.
        rv.goToPage(pages + 5);
        assertEquals(pages - 1, rv.getCurrentPage());
        host.back();
        assertTrue(host.waitForText("\"100.0%\"", 30));
    }

    /** A page bookmark, a note at the same place and a note elsewhere are three rows that survive reopening. */
    @Test
    public void bookmarksAndNotesKeepApartByTheirKeys() throws Exception {
        ReaderViewActivity rva = open("sea.txt", txtBook().getBytes(StandardCharsets.UTF_8), "sea.txt");
        ReaderView rv = rva.readerView;
        rv.goToPage(2);
        // A page bookmark on page 2, then a note given the same start and an end nine positions
        // later; positions are numeric strings.
        rv.addBookmarkAt(0);
        Bookmark page = rv.getCurrentBookmark();
        Selection same = new Selection();
        same.text = "a note where the page starts";
        same.startPos = page.getStartPos();
        same.endPos = String.valueOf(Integer.parseInt(page.getStartPos()) + 9);
        Bookmark note = rva.createBookmark(same);
        rv.addBookmark(note);
        // Sharing a start position must not give the note the bookmark's unique key, or one row
        // would replace the other.
        assertNotEquals(page.getUniqueKey(), note.getUniqueKey());
        rv.goToPage(3);
        // Marking the same selection on page 3 twice keeps one note for it, so the count is that
        // note plus the page-2 note.
        host.longClick("readerViewSurface");
        host.click("imageButtonSelectionMark");
        host.longClick("readerViewSurface");
        host.click("imageButtonSelectionMark");
        assertEquals(2, rv.getBookInfo().getAllBookmarksOnlyNotes().size());
        host.back();
        rv = tapBook("sea.txt").readerView;
        assertEquals(2, rv.getBookInfo().getAllBookmarksOnlyNotes().size());
        // Reopening keeps two non-note rows, of which the second is the page-2 bookmark, and the
        // two notes.
        assertEquals(2, rv.getBookInfo().getAllBookmarksNoNotes().size());
        assertEquals(page.getStartPos(), rv.getBookInfo().getAllBookmarksNoNotes().get(1).getStartPos());
        rv.goToPage(2);
        // Removing the page-2 bookmark must leave the note that shares its start position.
        rv.removeBookmark(rv.getCurrentBookmark());
        host.back();
        rv = tapBook("sea.txt").readerView;
        assertEquals(1, rv.getBookInfo().getAllBookmarksNoNotes().size());
        assertEquals(2, rv.getBookInfo().getAllBookmarksOnlyNotes().size());
    }
}
