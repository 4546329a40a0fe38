/*
 * Checks the bookshelf's data rules directly against BookDatabase, BookshelfViewModel and
 * PreferenceStore without the user interface. Before each test, consent is set and three sample
 * books from ShelfTest are added through the view model, a few milliseconds apart so their added
 * times differ. The tests then cover the book-count limit, reading-day statistics, sort orders,
 * catalog membership strings with the catalog filter, and search. Results the view model loads off
 * the main thread are awaited by polling its published list while running the main looper.
 */
package com.elbelix.myreader.ui.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import com.elbelix.myreader.common.PreferenceStore;
import com.elbelix.myreader.common.ProtocolPrefs;
import com.elbelix.myreader.common.StoragePaths;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the shelf's jobs rest on: the free limit, sort orders, catalog membership strings, search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShelfRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final BookshelfViewModel vm = new BookshelfViewModel();
    private BookDatabase db;
    private File moon, river, apple;

    @Before
    public void books() throws Exception {
        ProtocolPrefs.getInstance(ctx).setAccepted(true);
        moon = ShelfTest.moon();
        river = ShelfTest.river();
        apple = ShelfTest.apple();
        for (File f : new File[] {moon, river, apple}) {
            assertTrue(vm.addBookFromFile(ctx, f.getAbsolutePath(), System.currentTimeMillis()));
            // A 5 ms gap gives each book its own added time, so the last-added order is fixed:
            // apple, then river, then moon.
            Thread.sleep(5);
        }
        db = new BookDatabase(ctx);
    }

    @After
    public void close() {
        db.close();
        vm.closeDatabase();
    }

    private static List<String> titles(List<BookRecord> books) {
        List<String> out = new ArrayList<>();
        for (BookRecord b : books) out.add(b.title);
        return out;
    }

    /** What the shelf would publish after a reload (the load runs off the main thread). */
    private List<String> shown() throws Exception {
        // An observer that stays registered keeps the live data active while the reload posts its
        // result to the main thread.
        vm.getBooksLiveData().observeForever(b -> { });
        vm.reloadBooksAsync(ctx, SortOrder.Title);
        long end = System.currentTimeMillis() + 30000;
        // The reload publishes a new list, so a change of reference marks its arrival; the wait
        // gives up after 30 s and returns whatever is there.
        List<BookRecord> before = vm.getBooks();
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (vm.getBooks() == before && System.currentTimeMillis() < end);
        return titles(vm.getBooks());
    }

    @Test
    public void theLimitCountsLocalBooks() {
        // The three books added before the test count toward the limit, and deleting one lowers
        // the count.
        assertEquals(3, PreferenceStore.getBookCount(ctx));
        assertTrue(db.deleteBook(apple.getAbsolutePath()));
        assertEquals(2, PreferenceStore.getBookCount(ctx));

        // canAddBook holds at one under bookLimit and fails once the count equals it, which is
        // also when isBookLimitReached turns true.
        PreferenceStore.resetBookCount(ctx, StoragePaths.bookLimit - 1);
        assertTrue(PreferenceStore.canAddBook(ctx));
        PreferenceStore.resetBookCount(ctx, StoragePaths.bookLimit);
        assertFalse(PreferenceStore.canAddBook(ctx));
        assertTrue(PreferenceStore.isBookLimitReached(ctx));
    }

    @Test
    public void readingDaysThisYearAreToldApartByMonthAndDay() {
        int year = com.elbelix.myreader.common.DateUtils.today().year;
        // the 3rd of January twice, the 3rd of February once
        for (int[] md : new int[][] {{1, 3}, {1, 3}, {2, 3}}) {
            // The stat row's fields carry the year, month and day; the fourth field is set to 60
            // for every row.
            ReadingPosition row = new ReadingPosition();
            row.chapterIndex = year;
            row.startOffset = md[0];
            row.page = md[1];
            row.lineIndex = 60;
            row.text = moon.getAbsolutePath();
            row.timestamp = System.currentTimeMillis();
            db.saveReadingStat(row);
        }
        // Three saves fall on two distinct days, the 3rd of January twice and the 3rd of February
        // once, so the summary counts 2.
        assertEquals(2, db.getReadingSummary().offset);
    }

    @Test
    public void eachSortOrderSortsTheShelf() {
        // The title order ignores case, since "apple.txt" comes before "Moon Garden" although a
        // lower-case letter sorts after upper case in plain character order.
        assertEquals(List.of("apple.txt", "Moon Garden", "River Song"), titles(db.getBooks(SortOrder.Title)));
        // authors sort by family name: Bell, Unknown, Zorn
        assertEquals(List.of("Moon Garden", "apple.txt", "River Song"), titles(db.getBooks(SortOrder.Author)));
        assertEquals(List.of("apple.txt", "River Song", "Moon Garden"), titles(db.getBooks(SortOrder.LastAdded)));
        // opening a book (as the shelf records it) puts it first under "last read"
        db.markBookRead((int) db.getBookIdByFilename(river.getAbsolutePath()), System.currentTimeMillis() + 1000);
        assertEquals("River Song", db.getBooks(SortOrder.LastReading).get(0).title);
        db.markBookRead((int) db.getBookIdByFilename(moon.getAbsolutePath()), System.currentTimeMillis() + 2000);
        assertEquals("Moon Garden", db.getBooks(SortOrder.LastReading).get(0).title);
    }

    @Test
    public void catalogMembershipStringsAndTheCatalogFilter() throws Exception {
        for (int i = 1; i <= 12; i++) db.addBookCatalog("c" + i);
        long c1 = db.getBookCatalogIdByName("c1"), c12 = db.getBookCatalogIdByName("c12");
        // The twelve catalogs get consecutive ids, from c1's id to c12's.
        assertEquals(12, c12 - c1 + 1);
        db.addBookToCatalogByName(moon.getAbsolutePath(), "c1");
        db.addBookToCatalogByName(moon.getAbsolutePath(), "c12");
        db.addBookToCatalogByName(river.getAbsolutePath(), "c12");
        // Membership is kept as bracketed catalog ids, one per catalog, in the order added.
        assertEquals("[" + c1 + "][" + c12 + "]", db.getBookCatalogBelong(moon.getAbsolutePath()));

        // "[1]" must not match a book only in "[12]"
        vm.selectTag(ctx, "c1");
        // Matching on the whole bracketed id keeps River, which is only in c12, out of the c1
        // filter.
        assertEquals(List.of("Moon Garden"), shown());
        vm.selectTag(ctx, "c12");
        assertEquals(List.of("Moon Garden", "River Song"), shown());

        // merging c12 into c1 keeps one "[c1]" on a book that was in both
        vm.replaceTag(ctx, c12, c1);
        assertEquals("[" + c1 + "]", db.getBookCatalogBelong(moon.getAbsolutePath()));
        assertEquals("[" + c1 + "]", db.getBookCatalogBelong(river.getAbsolutePath()));

        // removing a catalog from the books reaches books hidden by the current filter too
        vm.selectTag(ctx, "c2");
        assertEquals(List.of(), shown());
        // The removal reaches both books although the c2 filter shows none; it returns 2 and
        // leaves each membership string empty.
        assertEquals(2, vm.removeTagFromBooks(ctx, c1));
        assertEquals("", db.getBookCatalogBelong(moon.getAbsolutePath()));
        assertEquals("", db.getBookCatalogBelong(river.getAbsolutePath()));

        // toggling off removes only that id
        db.addBookToCatalogByName(apple.getAbsolutePath(), "c2");
        db.addBookToCatalogByName(apple.getAbsolutePath(), "c3");
        // Removing by name takes out only c2's bracketed id, leaving the c3 entry.
        db.removeBookFromCatalog(apple.getAbsolutePath(), "c2");
        assertEquals("[" + db.getBookCatalogIdByName("c3") + "]", db.getBookCatalogBelong(apple.getAbsolutePath()));
    }

    @Test
    public void searchMatchesTitlesAuthorsAndTagsWhateverTheCase() throws Exception {
        assertEquals(List.of("Moon Garden"), titles(db.searchBooks("garden", true, true, true)));
        assertEquals(List.of("River Song"), titles(db.searchBooks("zorn", true, true, true)));
        // An author without a family name is still found, here by the word "unknown".
        assertEquals(List.of("apple.txt"), titles(db.searchBooks("unknown", true, true, true)));   // a one-word author
        assertTrue(vm.updateBookTags(ctx, apple.getAbsolutePath(), "orchard"));
        assertEquals(List.of("apple.txt"), titles(db.searchBooks("orchard", true, true, true)));
        assertEquals(List.of(), titles(db.searchBooks("nothing like this", true, true, true)));
        // the shelf lower-cases what is typed before searching
        vm.getBooksLiveData().observeForever(b -> { });
        vm.searchBooksAsync(ctx, "MOON".toLowerCase());
        long end = System.currentTimeMillis() + 30000;
        // The search runs off the main thread, so the list is polled until it holds exactly one
        // book or 30 s pass.
        while ((vm.getBooks() == null || vm.getBooks().size() != 1) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("Moon Garden"), titles(vm.getBooks()));
    }
}
