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
import android.widget.TextView;
import com.elbelix.myreader.AppHost;
import com.elbelix.myreader.cloud.baidu.BaiduCloudStorage;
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

/** Cloud sync with the Baidu netdisk (issue 11): the app's client, service and provider against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CloudTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private BaiduNetdiskServer server;
    private File cloud;
    private AppHost host;
    private ServiceController<CloudSyncService> service;
    private CloudSyncClient client;
    private final CloudProvider baidu = BaiduCloudStorage.getInstance();

    @Before
    public void up() throws Exception {
        cloud = tmp.newFolder("netdisk");
        server = new BaiduNetdiskServer(cloud);
        String url = "http://127.0.0.1:" + server.start(0);
        System.setProperty("myreader.baidu.pan.host", url);
        System.setProperty("myreader.baidu.pcs.host", url);
        device();
    }

    @After
    public void down() {
        host.close();
        server.stop();
        System.clearProperty("myreader.baidu.pan.host");
        System.clearProperty("myreader.baidu.pcs.host");
    }

    /** A started device: the activity manager runs the app's bound service; consent accepted. */
    private void device() {
        service = Robolectric.buildService(CloudSyncService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), CloudSyncService.class), service.get().onBind(null));
        host = new AppHost().launch();
        host.click("base_okBtn");
    }

    private static android.app.Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** A second device, fresh install: device A's data folder and database are put aside. */
    private void secondDevice() throws Exception {
        host.close();
        service.destroy();
        Context ctx = app();
        File root = new File(StoragePaths.getRootDirPath(ctx));
        assertTrue(root.renameTo(new File(tmp.getRoot(), "deviceA")));
        ctx.deleteDatabase("bookdb_new_1");
        String[] prefs = new File(ctx.getDataDir(), "shared_prefs").list();
        for (String p : prefs == null ? new String[0] : prefs) {
            ctx.getSharedPreferences(p.replace(".xml", ""), 0).edit().clear().commit();
        }
        StoragePaths.setRootDir(root.getPath(), ctx);
        device();
    }

    /** Library → Cloud sync → server type Baidu → Start, as a user signs in. */
    private void signIn() throws Exception {
        host.click("navigation_library");
        host.click("net_listview#1");
        host.click("textViewCurrentCloudServer");
        host.click("listViewSortMethod#1");
        host.click("buttonConnectServer");
        until(() -> text("textViewLoginStatus").equals(host.ctx.getString(com.elbelix.myreader.R.string.cloud_login_status_login_success)));
        client = new CloudSyncClient(host.top());
        host.settle();
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    private void until(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.waitFor(0.1);
        }
    }

    private int state() {
        return ((CloudSyncService.SyncBinder) service.get().onBind(null)).getConnectionState();
    }

    private BookDatabase db() {
        return new BookDatabase(host.ctx);
    }

    private String booksDir() {
        return StoragePaths.getBooksDir(host.ctx);
    }

    private File inCloud(String name) {
        return new File(cloud, "apps/myReader\u7535\u5b50\u4e66\u9605\u8bfb\u5668/" + name);
    }

    /** A local book as the shelf keeps it: the file and its cover in the books folder, and its row. */
    private String addBook(String name, String title) throws Exception {
        new File(booksDir()).mkdirs();
        String path = booksDir() + "/" + name;
        Files.write(new File(path).toPath(), ("text of " + title).getBytes(StandardCharsets.UTF_8));
        Files.write(new File(path + ".jpeg").toPath(), ("cover of " + title).getBytes(StandardCharsets.UTF_8));
        BookRecord r = new BookRecord();
        r.title = title;
        r.author = "Author " + title;
        db().addBook(path, r, new byte[] {1, 2, 3}, System.currentTimeMillis());
        return path;
    }

    private List<BookRecord> cloudShelf() throws Exception {
        return new BookXmlStore().loadBooks(inCloud("bookshelf.xml").getPath());
    }

    private String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Device A signs in and syncs its shelf of these books to the cloud. */
    private List<String> shelfInCloud(String... names) throws Exception {
        List<String> paths = new ArrayList<>();
        for (String n : names) paths.add(addBook(n, "Title " + n));
        signIn();
        client.fetchAll(baidu);
        until(() -> {
            try {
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
        assertEquals(1, state());
        assertEquals(host.ctx.getString(com.elbelix.myreader.R.string.ns_cloudsync_stop), text("buttonConnectServer"));
        host.click("buttonConnectServer");
        assertEquals(0, state());
        assertEquals(host.ctx.getString(com.elbelix.myreader.R.string.ns_cloudsync_start), text("buttonConnectServer"));
    }

    @Test
    public void wholeShelfReachesASecondDeviceAsCloudBooks() throws Exception {
        shelfInCloud("a.epub", "b.txt", "c.fb2");
        for (String n : new String[] {"a.epub", "b.txt", "c.fb2"}) {
            assertEquals("text of Title " + n, read(inCloud(n)));
            assertEquals("cover of Title " + n, read(inCloud(n + ".jpeg")));
        }
        secondDevice();
        signIn();
        client.fetchAll(baidu);
        until(() -> db().getBooks(SortOrder.Title).size() == 3);
        for (BookRecord b : db().getBooks(SortOrder.Title)) {
            assertEquals(2, b.progress);
            assertTrue(b.title.startsWith("Title "));
            assertTrue(new File(b.fileName + ".jpeg").exists());
            assertFalse(new File(b.fileName).exists());
        }
    }
}
