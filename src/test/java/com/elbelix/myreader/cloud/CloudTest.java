/*
 * Robolectric tests that drive the app's Baidu cloud sync end to end against a local netdisk
 * server whose storage is a temporary folder. Each test starts the server, points both Baidu host
 * system properties at it, boots the app with its sync service bound, accepts consent, and signs
 * in through the Library screens. Tests then put books, bookmarks, catalogs or reading stats into
 * BookDatabase, call a CloudSyncClient operation, and poll with until for files under the cloud
 * folder or rows in the local database. secondDevice imitates a fresh install by moving the data
 * folder aside, dropping the database and clearing preferences, so anything the new install shows
 * must have come through the cloud. Teardown waits for the shared background thread before closing
 * the app and stopping the server.
 */
package com.elbelix.myreader.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import com.elbelix.myreader.AppHost;
import com.elbelix.myreader.TestBooks;
import com.elbelix.myreader.cloud.baidu.BaiduCloudStorage;
import com.elbelix.myreader.cloud.baidu.BaiduSignInActivity;
import com.elbelix.myreader.common.PreferenceStore;
import com.elbelix.myreader.common.StoragePaths;
import com.elbelix.myreader.ui.bookshelf.BookDatabase;
import com.elbelix.myreader.ui.bookshelf.BookRecord;
import com.elbelix.myreader.ui.bookshelf.Bookmark;
import com.elbelix.myreader.ui.bookshelf.LocalFileInfo;
import com.elbelix.myreader.ui.bookshelf.ReadingPosition;
import com.elbelix.myreader.ui.bookshelf.SortOrder;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import app.cloud.drive.BookXmlStore;
import app.cloud.drive.CloudProvider;
import app.cloud.drive.FileItemList;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import stubs.servers.BaiduNetdiskServer;

/** Cloud sync with the Baidu netdisk: the app's client, service and provider against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CloudTest {
    /**
     * Folder the server serves as cloud storage; it is created fresh per test in up, before
     * startCloud reads it.
     */
    protected File cloud;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private BaiduNetdiskServer server;
    protected AppHost host;
    /**
     * Controller of the sync service instance whose binder the shadowed application hands out;
     * replaced on each device call.
     */
    private ServiceController<CloudSyncService> service;
    /**
     * Built at the end of signIn from the top activity, so it is null until a test has signed in.
     */
    private CloudSyncClient client;

    /** The provider under test, as the cloud popup's server type picks it (1: Baidu). */
    protected int serverType() {
        // Used as the row index clicked in the server type list, giving "listViewSortMethod#1".
        return 1;
    }

    protected CloudProvider provider() {
        return BaiduCloudStorage.getInstance();
    }

    /** The cloud's store, started for the test; cloud is its folder. */
    protected void startCloud() throws Exception {
        server = new BaiduNetdiskServer(cloud);
        // Whatever start(0) returns is used as the port, so the URL follows the server's actual
        // port.
        String url = "http://127.0.0.1:" + server.start(0);
        // Both hosts point at the same server, so every request of the provider lands in the
        // test's cloud folder.
        System.setProperty("myreader.baidu.pan.host", url);
        System.setProperty("myreader.baidu.pcs.host", url);
    }

    protected void stopCloud() {
        server.stop();
        // Clearing the properties keeps a later test from picking up the address of a server that
        // is already stopped.
        System.clearProperty("myreader.baidu.pan.host");
        System.clearProperty("myreader.baidu.pcs.host");
    }

    /** The cloud's copy of a file (absent when the cloud has none). */
    protected File inCloud(String name) {
        // Cloud files sit in the provider's app folder under cloud; removeFromCloud and every
        // cloud assertion resolve names through this path.
        return new File(cloud, "apps/myReader\u7535\u5b50\u4e66\u9605\u8bfb\u5668/" + name);
    }

    /** The sign-in screen's part, where the provider has one (the HUAWEI ID screen). */
    protected void answerSignIn() throws Exception {
    }

    @Before
    public void up() throws Exception {
        cloud = tmp.newFolder("cloud");
        startCloud();
        device();
    }

    @After
    public void down() throws Exception {
        // the app's background work of this test ends before its cloud goes away
        java.util.concurrent.CountDownLatch idle = new java.util.concurrent.CountDownLatch(1);
        // The countdown is posted as a task on the app's background thread, so the latch opens
        // only when that thread reaches it; await's result is ignored, so after 60 seconds
        // teardown goes on without failing.
        app.cloud.drive.BackgroundThread.getInstance().post(idle::countDown);
        idle.await(60, java.util.concurrent.TimeUnit.SECONDS);
        // The app is closed before the server stops, so it is no longer running against the cloud
        // when its folder is removed.
        host.close();
        stopCloud();
    }

    /** A started device: the activity manager runs the app's bound service; consent accepted. */
    private void device() {
        // create() runs the service's onCreate; its binder is then registered with the application
        // shadow so that a bindService for CloudSyncService connects to this very instance.
        service = Robolectric.buildService(CloudSyncService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), CloudSyncService.class), service.get().onBind(null));
        host = new AppHost().launch();
        // Accepts the consent dialog that the launched app shows before its UI can be used.
        host.click("base_okBtn");
    }

    private static android.app.Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** A second device, fresh install: device A's data folder and database are put aside. */
    private void secondDevice() throws Exception {
        // The old app and service are torn down before their files are moved, so nothing writes
        // into the folder while it is renamed.
        host.close();
        service.destroy();
        Context ctx = app();
        File root = new File(StoragePaths.getRootDirPath(ctx));
        // The rename is asserted, because if it failed the second device would still see device
        // A's books and the test would prove nothing.
        assertTrue(root.renameTo(new File(tmp.getRoot(), "deviceA")));
        ctx.deleteDatabase("bookdb_new_1");
        // list returns null when the folder is absent, which the loop turns into an empty array.
        String[] prefs = new File(ctx.getDataDir(), "shared_prefs").list();
        for (String p : prefs == null ? new String[0] : prefs) {
            // Each preference file name minus ".xml" is the preference name; mode 0 is private,
            // and commit writes synchronously before the app relaunches.
            ctx.getSharedPreferences(p.replace(".xml", ""), 0).edit().clear().commit();
        }
        // The root path is set again to the now-missing folder, so the new install uses the same
        // location but starts empty.
        StoragePaths.setRootDir(root.getPath(), ctx);
        // Drops the cached BookDatabase, which was opened on the deleted database, so db() opens a
        // new one.
        db = null;
        device();
    }

    /** Library → Cloud sync → server type Baidu → Start, as a user signs in. */
    private void signIn() throws Exception {
        host.click("navigation_library");
        // Row 1 of the library list opens cloud sync.
        host.click("net_listview#1");
        host.click("textViewCurrentCloudServer");
        host.click("listViewSortMethod#" + serverType());
        host.click("buttonConnectServer");
        answerSignIn();
        // Sign-in counts as done only when the status text equals the login success string; any
        // other status keeps until polling.
        until(() -> TestBooks.text(host, "textViewLoginStatus").equals(host.ctx.getString(com.elbelix.myreader.R.string.cloud_login_status_login_success)));
        // The client wraps whichever activity is on top after sign-in, so it must be built after
        // the wait and not before.
        client = new CloudSyncClient(host.top());
        host.settle();
    }

    /**
     * Rechecks the condition every 0.1 seconds through host.waitFor and fails with "timed out"
     * once 60 seconds have passed without it holding.
     */
    private void until(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.waitFor(0.1);
        }
    }

    private int state() {
        // Asks the service's binder each time rather than caching it; the sign-in test expects 1
        // while syncing and 0 after Stop.
        return ((CloudSyncService.SyncBinder) service.get().onBind(null)).getConnectionState();
    }

    private BookDatabase db;

    /**
     * Opened lazily on first use and reused until secondDevice resets it.
     */
    private BookDatabase db() {
        if (db == null) db = new BookDatabase(host.ctx);
        return db;
    }

    private String booksDir() {
        return StoragePaths.getBooksDir(host.ctx);
    }

    /** Another device's upload: the file goes to the cloud through the provider. */
    private String toCloud(String name) throws Exception {
        File f = new File(tmp.getRoot(), "up/" + name);
        f.getParentFile().mkdirs();
        return f.getPath();
    }

    private void upload(String path) throws Exception {
        List<Integer> got = new ArrayList<>();
        // Messages go to a handler on the main looper, so their what codes are collected as that
        // looper runs while until waits.
        provider().uploadFile(path, new android.os.Handler(android.os.Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message m) {
                got.add(m.what);
            }
        });
        // Upload counts as finished when a message with what equal to 8 has arrived.
        until(() -> got.contains(8));
    }

    /** The file goes up through the provider and comes back down into another folder. */
    private String roundTrip(String path) throws Exception {
        upload(path);
        // The copy goes to a new temporary folder under the same file name, so the caller reads
        // what the cloud returned and not its own file.
        String back = tmp.newFolder().getPath() + "/" + new File(path).getName();
        List<Integer> got = new ArrayList<>();
        // Downloads by bare file name, which matches how upload stored it in the app folder;
        // completion is a message with what equal to 1.
        provider().downloadFile(new File(path).getName(), back, new android.os.Handler(android.os.Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message m) {
                got.add(m.what);
            }
        });
        until(() -> got.contains(1));
        return back;
    }

    private void removeFromCloud(String name) {
        File f = inCloud(name);
        // Asserting the delete makes the test fail if the file was never in the cloud.
        assertTrue(f.delete());
        // The server keeps a ".properties" file beside each stored file; it is removed too, and
        // its delete result is not checked.
        new File(f.getPath() + ".properties").delete();
    }

    /** A local book as the shelf keeps it: the file and its cover in the books folder, and its row. */
    private String addBook(String name, String title) throws Exception {
        // The books folder may not exist on a fresh install, so it is created before writing.
        new File(booksDir()).mkdirs();
        String path = booksDir() + "/" + name;
        // Contents derive from the title, e.g. "text of Title a.epub", so later reads can tell
        // which file arrived where.
        Files.write(new File(path).toPath(), ("text of " + title).getBytes(StandardCharsets.UTF_8));
        // The cover is a sibling file named after the book plus ".jpeg", the name the cloud
        // assertions expect for covers.
        Files.write(new File(path + ".jpeg").toPath(), ("cover of " + title).getBytes(StandardCharsets.UTF_8));
        BookRecord r = new BookRecord();
        r.title = title;
        r.author = "Author " + title;
        r.pageCount = 10;
        // The row is stored under the full local path, which later lookups such as containsBook
        // and getBookIdByFilename use.
        db().addBook(path, r, new byte[] {1, 2, 3}, System.currentTimeMillis());
        return path;
    }

    private List<BookRecord> cloudShelf() throws Exception {
        // Parses the cloud's bookshelf.xml with the same store the app uses, so the count reflects
        // entries the app can read.
        return new BookXmlStore().loadBooks(inCloud("bookshelf.xml").getPath());
    }

    private String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Device A signs in and syncs its shelf of these books to the cloud. */
    private List<String> shelfInCloud(String... names) throws Exception {
        List<String> paths = new ArrayList<>();
        // Books are added before sign-in, so the fetchAll below finds them already on the shelf.
        for (String n : names) paths.add(addBook(n, "Title " + n));
        signIn();
        client.fetchAll(provider());
        until(() -> {
            try {
                // A half-written or missing list throws while being parsed; that counts as not
                // yet, and polling goes on until exactly one entry per name is listed.
                return inCloud("bookshelf.xml").exists() && cloudShelf().size() == names.length;
            } catch (Exception e) {
                return false;
            }
        });
        return paths;
    }

    @Test
    public void signInStartsSyncAndStopEndsIt() throws Exception {
        signIn();
        // State 1 is what the binder reports after sign-in has started sync.
        assertEquals(1, state());
        assertEquals(host.ctx.getString(com.elbelix.myreader.R.string.ns_cloudsync_stop), TestBooks.text(host, "buttonConnectServer"));
        host.click("buttonConnectServer");
        assertEquals(0, state());
        assertEquals(host.ctx.getString(com.elbelix.myreader.R.string.ns_cloudsync_start), TestBooks.text(host, "buttonConnectServer"));
    }

    @Test
    public void wholeShelfReachesASecondDeviceAsCloudBooks() throws Exception {
        shelfInCloud("a.epub", "b.txt", "c.fb2");
        for (String n : new String[] {"a.epub", "b.txt", "c.fb2"}) {
            // Each book's text and cover must reach the cloud byte for byte, e.g. "text of Title
            // b.txt".
            assertEquals("text of Title " + n, read(inCloud(n)));
            assertEquals("cover of Title " + n, read(inCloud(n + ".jpeg")));
        }
        secondDevice();
        signIn();
        client.fetchAll(provider());
        // On the fresh device fetchAll must recreate one row for each of the three cloud entries.
        until(() -> db().getBooks(SortOrder.Title).size() == 3);
        for (BookRecord b : db().getBooks(SortOrder.Title)) {
            // Each row comes back with progress 2 and its cover on disk, but without the book file
            // itself, which is fetched only when tapped.
            assertEquals(2, b.progress);
            assertTrue(b.title.startsWith("Title "));
            assertTrue(new File(b.fileName + ".jpeg").exists());
            assertFalse(new File(b.fileName).exists());
        }
    }
    private List<Integer> broadcasts(String action, String extra) {
        List<Integer> got = new ArrayList<>();
        host.ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Records the int extra, or -2 when an intent lacks it, or 0 for every broadcast
                // when no extra is named, so callers can count or inspect values.
                got.add(extra == null ? 0 : i.getIntExtra(extra, -2));
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        return got;
    }

    private void addBookmark(String path, String startPos, String title, long time) {
        // Writes the bookmark straight into the table, bypassing the app, with the given time
        // stamp so that tests control which side is newer.
        db().getWritableDatabase().execSQL("INSERT INTO bookmark (book_fk, type, start_pos, title_text, time_stamp) VALUES (?,?,?,?,?)",
                new Object[] {db().getBookIdByFilename(path), Bookmark.TYPE_POSITION, startPos, title, time});
    }

    /** start_pos → title_text of the book's bookmarks. */
    private String bookmarks(String path) {
        // Renders rows as "pos=title;" in start_pos order, e.g. "ch2:100=Mark;", so whole sets
        // compare as one string.
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db().getReadableDatabase().rawQuery("SELECT start_pos, title_text FROM bookmark WHERE book_fk=? ORDER BY start_pos",
                new String[] {String.valueOf(db().getBookIdByFilename(path))})) {
            while (c.moveToNext()) sb.append(c.getString(0)).append('=').append(c.getString(1)).append(';');
        }
        return sb.toString();
    }

    private List<String> catalogs() {
        List<String> names = new ArrayList<>();
        for (LocalFileInfo i : db().getBookCatalogs()) names.add(i.getName());
        return names;
    }

    private List<String> cloudCatalogs() throws Exception {
        List<LocalFileInfo> list = new ArrayList<>();
        new BookXmlStore().loadCatalog(inCloud("bookcatalog.xml").getPath(), list);
        List<String> names = new ArrayList<>();
        for (LocalFileInfo i : list) names.add(i.getName());
        return names;
    }

    private void tapFirstBook() {
        host.click("navigation_bookshelf");
        try {
            // The shelf shows either a grid or a list; when clicking the grid's first item throws
            // IllegalArgumentException, the list's first item is clicked.
            host.click("bs_gridview#0");
        } catch (IllegalArgumentException e) {
            host.click("bs_listview#0");
        }
    }

    @Test
    public void tappedCloudBookDownloadsWithProgress() throws Exception {
        shelfInCloud("a.txt");
        secondDevice();
        signIn();
        client.fetchAll(provider());
        until(() -> db().getBooks(SortOrder.Title).size() == 1);
        // Registered before the tap so no progress broadcast is missed; each entry is the PROGRESS
        // extra.
        List<Integer> progress = broadcasts("android.intent.action.BOOKDOWNLOAD_PROGRESS", "PROGRESS");
        host.waitFor(0.5);
        tapFirstBook();
        // Download is complete once a progress value of 100 has been broadcast.
        until(() -> progress.contains(100));
        assertEquals("text of Title a.txt", read(new File(booksDir() + "/a.txt")));
        // With the file now local, a second tap opens the reader instead of downloading again.
        tapFirstBook();
        assertEquals("ReaderViewActivity", host.top().getClass().getSimpleName());
    }

    @Test
    public void bookmarkMadeOnOneDeviceReachesTheOther() throws Exception {
        String path = shelfInCloud("a.epub").get(0);
        addBookmark(path, "ch2:100", "Mark", System.currentTimeMillis());
        // Syncing the single book uploads its bookmarks as name plus "_bmk.xml", which the wait
        // below looks for.
        client.syncItem(provider(), path);
        until(() -> inCloud("a.epub_bmk.xml").exists());
        secondDevice();
        signIn();
        client.fetchAll(provider());
        until(() -> db().getBooks(SortOrder.Title).size() == 1);
        String there = booksDir() + "/a.epub";
        // Device B's copy lives at its own books path, and that path is what is synced to pull the
        // bookmark down.
        client.syncItem(provider(), there);
        until(() -> bookmarks(there).equals("ch2:100=Mark;"));
    }

    @Test
    public void catalogsAndReadingStatsSyncBothWays() throws Exception {
        shelfInCloud("a.epub");
        db().addBookCatalog("Fiction");
        client.syncData(provider(), "actionAdd", "Fiction");
        ReadingPosition day = new ReadingPosition();
        day.text = booksDir() + "/a.epub";
        day.timestamp = System.currentTimeMillis();
        // The values are arbitrary; only the line index 30 is checked on the second device.
        day.setChapterIndex(2026);
        day.setStartOffset(12);
        day.setPage(14);
        day.setLineIndex(30);
        db().saveReadingStat(day);
        // One syncActions call has to produce both readstats.zip and bookcatalog.xml in the cloud
        // before the device switch.
        client.syncActions(provider());
        until(() -> inCloud("readstats.zip").exists() && inCloud("bookcatalog.xml").exists());
        secondDevice();
        signIn();
        // The second device first syncs everything and its shelf, then runs the pending actions
        // that bring catalogs and stats down.
        client.syncAllAndShelf(provider());
        client.syncActions(provider());
        until(() -> catalogs().contains("Fiction") && db().getAllReadingStats().size() == 1);
        assertEquals(30, db().getAllReadingStats().get(0).getLineIndex());
        // After the download a new catalog goes up from device B, and the cloud list must then
        // hold both Fiction and Poetry, so the upload merged rather than replaced.
        db().addBookCatalog("Poetry");
        client.syncData(provider(), "actionAdd", "Poetry");
        until(() -> {
            try {
                return cloudCatalogs().contains("Poetry") && cloudCatalogs().contains("Fiction");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void freshDeviceGetsShelfAndCatalogAtSignIn() throws Exception {
        shelfInCloud("a.epub", "b.txt");
        db().addBookCatalog("Fiction");
        client.syncData(provider(), "actionAdd", "Fiction");
        until(() -> inCloud("bookcatalog.xml").exists());
        secondDevice();
        // No client call follows sign-in; opening the shelf is enough for both books and the
        // catalog to arrive.
        signIn();
        host.click("navigation_bookshelf");
        until(() -> db().getBooks(SortOrder.Title).size() == 2 && catalogs().contains("Fiction"));
        assertEquals(2, db().getBooks(SortOrder.Title).get(0).progress);
    }

    @Test
    public void catalogMadeBeforeSignInReachesAFreshDevice() throws Exception {
        // The catalog exists before any sign-in, so it reaches the cloud only through the later
        // syncAllAndShelf.
        db().addBookCatalog("Fiction");
        shelfInCloud("a.epub");
        client.syncAllAndShelf(provider());
        until(() -> inCloud("bookcatalog.xml").exists());
        secondDevice();
        signIn();
        host.click("navigation_bookshelf");
        until(() -> catalogs().contains("Fiction"));
    }

    @Test
    public void deletedBookLeavesTheCloudWithDeleteSync() throws Exception {
        shelfInCloud("a.epub", "b.txt");
        // Deleting locally removes cloud files only with this setting on.
        PreferenceStore.setCloudDeleteSyncEnable2(host.ctx, true);
        host.click("navigation_bookshelf");
        host.waitFor(0.5);
        try {
            host.longClick("bs_gridview#0");
        } catch (IllegalArgumentException e) {
            host.longClick("bs_listview#0");
        }
        host.click("imageButtonBookEditDelete");
        until(() -> db().getBooks(SortOrder.Title).size() == 1);
        // Which book the first grid or list item was is not fixed, so the deleted one is worked
        // out from the book that survived.
        String kept = new File(db().getBooks(SortOrder.Title).get(0).fileName).getName();
        String gone = kept.equals("a.epub") ? "b.txt" : "a.epub";
        until(() -> !inCloud(gone).exists() && !inCloud(gone + ".jpeg").exists());
        until(() -> {
            try {
                return cloudShelf().size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        // fetchAll reports a finished fetch with no shelf change through this broadcast;
        // afterwards the shelf must still hold one book, so the deleted one did not come back from
        // the cloud.
        List<Integer> done = broadcasts("android.intent.action.BOOKSHELF_NOCHANGE", null);
        client.fetchAll(provider());
        until(() -> done.size() > 0);
        assertEquals(1, db().getBooks(SortOrder.Title).size());
    }

    @Test
    public void deleteFromCloudRemovesFilesAndEntry() throws Exception {
        List<String> paths = shelfInCloud("a.epub", "b.txt");
        // Deleting by local path removes the book, its cover and its shelf entry from the cloud,
        // while the other book's files stay.
        client.deleteRemote(provider(), paths.get(0));
        until(() -> !inCloud("a.epub").exists());
        until(() -> {
            try {
                return cloudShelf().size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("b.txt", cloudShelf().get(0).fileName);
        assertFalse(inCloud("a.epub.jpeg").exists());
        assertTrue(inCloud("b.txt").exists() && inCloud("b.txt.jpeg").exists());
    }

    @Test
    public void cloudCheckUploadsAMissingCoverAndFile() throws Exception {
        shelfInCloud("a.epub");
        // Removing both files from the cloud while the shelf list still names the book is what
        // syncAll must detect and repair by uploading them again.
        removeFromCloud("a.epub.jpeg");
        removeFromCloud("a.epub");
        client.syncAll(provider());
        until(() -> inCloud("a.epub.jpeg").exists() && inCloud("a.epub").exists());
        assertEquals("text of Title a.epub", read(inCloud("a.epub")));
    }

    @Test
    public void xmlFormatsRoundTripThroughTheCloud() throws Exception {
        signIn();
        BookXmlStore x = new BookXmlStore();
        String dir = tmp.newFolder("xml").getPath();
        BookRecord b = new BookRecord();
        // Written with a full path; it comes back as just "a.epub", so the list stores names
        // without folders.
        b.fileName = "/books/a.epub";
        // Angle brackets and ampersand in the title check that XML escaping survives the round
        // trip.
        b.title = "A <title> & more";
        b.author = "Ann";
        b.publisher = "en";
        b.addedTime = 11;
        b.openedTime = 12;
        List<BookRecord> books = new ArrayList<>();
        books.add(b);
        x.writeBooks(books, dir + "/s.xml");
        BookRecord back = x.loadBooks(roundTrip(dir + "/s.xml")).get(0);
        assertEquals("a.epub|A <title> & more|Ann|en|11|12", back.fileName + "|" + back.title + "|" + back.author + "|"
                + back.publisher + "|" + back.addedTime + "|" + back.openedTime);
        Bookmark m = new Bookmark();
        m.setType(Bookmark.TYPE_COMMENT);
        m.setStartPos("p1");
        m.setEndPos("p2");
        m.setCommentText("note");
        m.setTimeStamp(77);
        m.setPage(3);
        List<Bookmark> marks = new ArrayList<>();
        marks.add(m);
        x.writeBookmarks(marks, dir + "/m.xml", 99);
        List<Bookmark> marksBack = new ArrayList<>();
        // Each load returns the time stamp passed to its write, e.g. 99 here, alongside the items
        // it fills.
        assertEquals(99, x.loadBookmarks(roundTrip(dir + "/m.xml"), marksBack));
        assertEquals(m, marksBack.get(0));
        List<LocalFileInfo> tags = new ArrayList<>();
        tags.add(new LocalFileInfo("Fiction"));
        x.writeCatalog(tags, dir + "/c.xml", 55);
        List<LocalFileInfo> tagsBack = new ArrayList<>();
        assertEquals(55, x.loadCatalog(roundTrip(dir + "/c.xml"), tagsBack));
        assertEquals("Fiction", tagsBack.get(0).getName());
        FileItemList shelf = new FileItemList();
        shelf.setName("a.epub");
        shelf.setFiles(new ArrayList<>(tags));
        shelf.addItem(new LocalFileInfo("Poetry"));
        List<FileItemList> shelves = new ArrayList<>();
        shelves.add(shelf);
        x.writeShelfCatalogs(shelves, dir + "/sc.xml", 66);
        List<FileItemList> shelvesBack = new ArrayList<>();
        assertEquals(66, x.loadShelfCatalogs(roundTrip(dir + "/sc.xml"), shelvesBack));
        // joinIds lists the shelf's catalogs after it is read back, here "Fiction,Poetry".
        assertEquals("a.epub:Fiction,Poetry", shelvesBack.get(0).getName() + ":" + shelvesBack.get(0).joinIds());
        ReadingPosition r = new ReadingPosition();
        r.text = "/books/a.epub";
        r.timestamp = 88;
        r.setChapterIndex(2026);
        r.setWordIndex(5);
        List<ReadingPosition> stats = new ArrayList<>();
        stats.add(r);
        x.writeStats(stats, dir + "/r.xml", 88);
        List<ReadingPosition> statsBack = new ArrayList<>();
        assertEquals(88, x.loadStats(roundTrip(dir + "/r.xml"), statsBack));
        // The stats text also comes back as only the file name, "a.epub".
        assertEquals("a.epub|2026|5|88", statsBack.get(0).text + "|" + statsBack.get(0).getChapterIndex() + "|"
                + statsBack.get(0).getWordIndex() + "|" + statsBack.get(0).timestamp);
    }

    @Test
    public void booksMissingFromTheCloudListGoOnlyWithDeleteSync() throws Exception {
        String path = shelfInCloud("a.epub").get(0);
        String empty = toCloud("bookshelf.xml");
        // An empty shelf list replaces the cloud's copy, as if another device had removed every
        // book.
        new BookXmlStore().writeBooks(new ArrayList<>(), empty);
        upload(empty);
        List<Integer> done = broadcasts("android.intent.action.BOOKSHELF_NOCHANGE", null);
        client.fetchAll(provider());
        until(() -> done.size() > 0);
        // With delete sync off, a book missing from the cloud list stays on the device.
        assertTrue(db().containsBook(path));
        PreferenceStore.setCloudDeleteSyncEnable2(host.ctx, true);
        client.fetchAll(provider());
        // With delete sync on, the same fetch removes both the row and the local file.
        until(() -> !db().containsBook(path));
        assertFalse(new File(path).exists());
    }

    @Test
    public void unreadableCloudListRemovesNoBook() throws Exception {
        String path = shelfInCloud("a.epub").get(0);
        PreferenceStore.setCloudDeleteSyncEnable2(host.ctx, true);
        String cut = toCloud("bookshelf.xml");
        String whole = read(inCloud("bookshelf.xml"));
        // Keeping only the first half of the list yields XML that cannot be parsed, and even with
        // delete sync on the book and its file must stay.
        Files.write(new File(cut).toPath(), whole.substring(0, whole.length() / 2).getBytes(StandardCharsets.UTF_8));
        upload(cut);
        List<Integer> done = broadcasts("android.intent.action.BOOKSHELF_NOCHANGE", null);
        client.fetchAll(provider());
        until(() -> done.size() > 0);
        assertTrue(db().containsBook(path));
        assertTrue(new File(path).exists());
    }

    @Test
    public void baiduSignInScreenClosesWithItsResult() {
        // Started with an empty intent, the screen finishes during setup and returns SIGNIN_RESULT
        // 0.
        BaiduSignInActivity screen = Robolectric.buildActivity(BaiduSignInActivity.class, new Intent()).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("SIGNIN_RESULT", -1));
    }

    @Test
    public void bookmarkMergeKeepsTheNewerSideAndItsOwnClock() throws Exception {
        String path = shelfInCloud("a.epub").get(0);
        long added = db().getBooks(SortOrder.Title).get(0).addedTime;
        addBookmark(path, "p1", "old", 1000);
        Bookmark newer = new Bookmark();
        newer.setType(Bookmark.TYPE_POSITION);
        newer.setStartPos("p1");
        newer.setTitleText("new");
        newer.setTimeStamp(5000);
        List<Bookmark> marks = new ArrayList<>();
        marks.add(newer);
        // The cloud file's time is set a minute ahead, making the cloud copy newer than anything
        // on the device.
        long cloudTime = System.currentTimeMillis() + 60000;
        String xml = toCloud("a.epub_bmk.xml");
        new BookXmlStore().writeBookmarks(marks, xml, cloudTime);
        upload(xml);
        client.syncItem(provider(), path);
        until(() -> bookmarks(path).equals("p1=new;"));
        host.waitFor(0.5);
        // After the merge the book's bookmark time takes the cloud file's time, while its added
        // time stays as it was.
        assertEquals(cloudTime, db().getBookmarkLastTimestampByFilename(path));
        assertEquals(added, db().getBooks(SortOrder.Title).get(0).addedTime);
        // A bookmark one second newer than the cloud's time makes the local side newer, so the
        // next sync must upload and the cloud file must then hold both p1 and p2.
        addBookmark(path, "p2", "mine", cloudTime + 1000);
        client.syncItem(provider(), path);
        until(() -> {
            List<Bookmark> up = new ArrayList<>();
            try {
                new BookXmlStore().loadBookmarks(inCloud("a.epub_bmk.xml").getPath(), up);
            } catch (Exception e) {
                return false;
            }
            return up.size() == 2;
        });
    }

    @Test
    public void olderCloudCatalogDoesNotOverrideNewerLocalOne() throws Exception {
        shelfInCloud("a.epub");
        db().addBookCatalog("Mine");
        // The local catalog time is set to now, far newer than the cloud file's time of 1000.
        PreferenceStore.setCatalogTimestamp(host.ctx, System.currentTimeMillis());
        List<LocalFileInfo> theirs = new ArrayList<>();
        theirs.add(new LocalFileInfo("Theirs"));
        String xml = toCloud("bookcatalog.xml");
        new BookXmlStore().writeCatalog(theirs, xml, 1000);
        upload(xml);
        // After actionSyn the cloud must hold Mine and the local list must stay exactly [Mine], so
        // the older cloud catalog is neither merged in nor applied.
        client.syncData(provider(), "actionSyn", "");
        until(() -> {
            try {
                return cloudCatalogs().contains("Mine");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("[Mine]", catalogs().toString());
    }
}
