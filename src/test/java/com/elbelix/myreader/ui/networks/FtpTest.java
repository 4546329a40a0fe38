/*
 * Drives the app's Library FTP screens end to end under Robolectric, against a real FTP server
 * that is built fresh before each test and stopped after it. Almost every test goes through
 * connect(). It fills the settings popup, presses Connect and polls until the FtpClientActivity
 * list has rows or the failure text shows. listed() and waitListed() then read the FTPFile names
 * straight from that list's adapter. Downloads are checked on disk in the app's books folder and
 * through BookDatabase, and the free-shelf limit is reached by pre-filling that database.
 */
package com.elbelix.myreader.ui.networks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.ListView;
import com.elbelix.myreader.AppHost;
import com.elbelix.myreader.MainActivity;
import com.elbelix.myreader.R;
import com.elbelix.myreader.TestBooks;
import com.elbelix.myreader.common.StoragePaths;
import com.elbelix.myreader.ui.bookshelf.BookDatabase;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.ftplet.UserManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Library → FTP download, against an in-process Apache FtpServer on loopback (a user "reader" with
 * a folder of small books), and the older storage-type picker with its FTP form. File names differ
 * per test: the books folder is kept in a static for the whole JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FtpTest {
    /**
     * One AppHost per test instance; it holds the launched activities and the context, and stop()
     * closes it before the server goes down.
     */
    private final AppHost host = new AppHost();
    private FtpServer server;
    private File folder;
    private int port;
    /**
     * Bytes of the epub served as novels/f-island.epub, kept so the downloaded copy can be
     * compared byte for byte.
     */
    private byte[] island;

    @Before
    public void startServer() throws Exception {
        // The server's tree is novels/ (old/, f-island.epub, f-winter.txt, cover.jpg), poems/,
        // readme.txt and notes.doc. The tests expect the picture and the .doc never to be listed,
        // so the root shows novels, poems, readme.txt and novels shows old, f-island.epub,
        // f-winter.txt.
        folder = Files.createTempDirectory("ftp-home").toFile();
        new File(folder, "novels/old").mkdirs();
        new File(folder, "poems").mkdirs();
        island = TestBooks.epub("Island Days", "Bo Reed");
        Files.write(new File(folder, "novels/f-island.epub").toPath(), island);
        Files.write(new File(folder, "novels/f-winter.txt").toPath(), "Winter\n\nSnow fell.\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "novels/cover.jpg").toPath(), new byte[]{(byte) 0xff, (byte) 0xd8});
        Files.write(new File(folder, "readme.txt").toPath(), "top".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "notes.doc").toPath(), "x".getBytes(StandardCharsets.UTF_8));

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Binding port 0 makes the OS pick a free port; the socket is closed at once so the FTP
        // listener can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // A clear-text encryptor makes the stored password compare as typed; the user manager gets
        // only the one user saved below.
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager manager = users.createUserManager();
        BaseUser reader = new BaseUser();
        reader.setName("reader");
        reader.setPassword("s3cret");
        // The home directory is the temp folder, so "/" on the FTP side is the tree built above.
        reader.setHomeDirectory(folder.getAbsolutePath());
        manager.save(reader);
        factory.setUserManager(manager);
        server = factory.createServer();
        server.start();
    }

    @After
    public void stop() {
        // The host is closed first, so the app's screens are torn down before the server they talk
        // to stops.
        host.close();
        server.stop();
    }

    // ---- the jobs ----

    /** The popup refuses an empty address, offers help, and keeps its values (the encoding switch too). */
    @Test
    public void theConfigPopupRefusesAnEmptyAddressAndKeepsItsValues() {
        openLibrary();
        host.click("imageButtonSettings");
        // The popup's heading is the configure string and the FTP type name joined by one space.
        assertEquals(s(R.string.configure) + " " + s(R.string.storage_type_ftp_name), TestBooks.text(host, "textViewServerType"));
        // An empty address must stop Connect with an error shown over the popup; Back dismisses
        // that error, and later the help text.
        host.type("editTextUrl", "");
        host.click("buttonConnectServer");
        assertTrue(host.screen().contains(s(R.string.errmsg_address_null)));
        host.back();
        host.click("imageButtonUrlHelp");
        assertTrue(host.screen().contains(s(R.string.ns_address_help)));
        host.back();

        // The values typed here, including the port from startServer, are expected back after the
        // Library is rebuilt through a tab switch.
        host.type("editTextUrl", "127.0.0.1");
        host.type("editTextPort", String.valueOf(port));
        host.type("editTextUserName", "reader");
        host.type("editTextPassword", "s3cret");
        setGb2312(true);
        host.click("imageViewNetStorageConfigBack");           // back saves without connecting
        assertTrue(host.top() instanceof MainActivity);

        // Switching tabs away and back rebuilds the Library, so the reopened popup must read its
        // fields from stored settings.
        host.click("navigation_bookshelf");
        host.click("navigation_library");
        host.click("imageButtonSettings");
        assertEquals("127.0.0.1", TestBooks.text(host, "editTextUrl"));
        assertEquals(String.valueOf(port), TestBooks.text(host, "editTextPort"));
        assertEquals("reader", TestBooks.text(host, "editTextUserName"));
        assertEquals("s3cret", TestBooks.text(host, "editTextPassword"));
        assertTrue(((CompoundButton) host.find("switchEncodingTypeGb2312Enable")).isChecked());
        // Reads the stored properties directly: the switch being on must have been saved as the
        // encoding "gb2312", with "" as the fallback when the key is absent.
        assertEquals("gb2312", new com.elbelix.myreader.ui.bookshelf.SettingsManager(null, host.top()).getProperties()
                .getProperty(NetworksFragment.PropertyKeyFtpserverEncoding, ""));
        // Turns the switch off and saves again, so the stored encoding ends up off.
        setGb2312(false);
        host.click("imageViewNetStorageConfigBack");
    }

    /** Connect lists the server's folder (folders first, only books), titled "FTP <address>"; wrong password and no server fail. */
    @Test
    public void connectListsFoldersFirstAndOnlyBooks() throws Exception {
        connect("s3cret");
        // The title has two spaces between the type name and the address.
        assertEquals(s(R.string.storage_type_ftp_name) + "  127.0.0.1", host.top().getTitle().toString());
        // The exact order proves folders come before files and non-books are filtered out: the
        // root holds novels/, poems/, readme.txt and notes.doc, and only the first three appear.
        assertEquals(Arrays.asList("novels", "poems", "readme.txt"), listed());
        host.menu("operation_exit");

        // connect() also returns when the failure text shows, so a wrong password leaves the list
        // empty.
        connect("wrong");
        // The pattern string holds a backslash-n escape, so the wait looks for the failure
        // message, a line break, then the FTP 530 reply the server sends for a rejected login; the
        // screen text is the assertion message.
        assertTrue(host.screen(), host.waitForText(s(R.string.ftpclient_connect_failed) + "\\n530", 30));
        assertEquals(0, listed().size());
        host.menu("operation_exit");

        // With the server stopped nothing listens on the port, so connecting fails without a reply
        // code.
        server.stop();
        connect("s3cret");
        assertTrue(host.waitForText(s(R.string.ftpclient_connect_failed), 30));
    }

    /** A folder opens, Back goes to its parent, at the root the 2nd Back closes; the exit menu closes. */
    @Test
    public void browseIntoAFolderAndBackOut() throws Exception {
        connect("s3cret");
        // Row 0 is "novels", since folders sort first.
        host.click("listViewFTPDirList#0");
        assertTrue(waitListed(Arrays.asList("old", "f-island.epub", "f-winter.txt")));
        host.back();
        assertTrue(waitListed(Arrays.asList("novels", "poems", "readme.txt")));
        // The first Back at the root only shows the "press again to exit" toast and keeps the FTP
        // screen; the second Back closes it.
        host.back();
        assertEquals(s(R.string.string_key_press_exit), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof FtpClientActivity);
        host.back();
        assertTrue(host.top() instanceof MainActivity);

        // The second round shows that the exit menu closes the screen from inside a subfolder,
        // without walking back up.
        connect("s3cret");
        host.click("listViewFTPDirList#0");
        assertTrue(waitListed(Arrays.asList("old", "f-island.epub", "f-winter.txt")));
        host.menu("operation_exit");
        assertTrue(host.top() instanceof MainActivity);
    }

    /** A book asks first, downloads into the books folder and is imported; once more it is already there; the shelf shows both. */
    @Test
    public void downloadTwoBooksIntoTheShelf() throws Exception {
        connect("s3cret");
        host.click("listViewFTPDirList#0");
        assertTrue(waitListed(Arrays.asList("old", "f-island.epub", "f-winter.txt")));
        // Inside novels, row 0 is the folder old, so row 1 is f-island.epub and row 2
        // f-winter.txt.
        download(1, "f-island.epub");
        assertArrayEquals(island, Files.readAllBytes(new File(booksDir(), "f-island.epub").toPath()));
        download(2, "f-winter.txt");
        download(1, "f-island.epub");                       // already there: downloaded again, still one book
        // Book paths are stored as the books folder plus "/" plus the file name, the same form
        // booksDir() builds.
        BookDatabase db = new BookDatabase(host.ctx);
        assertTrue(db.containsBook(booksDir() + "/f-island.epub"));
        assertTrue(db.containsBook(booksDir() + "/f-winter.txt"));
        db.close();

        host.menu("operation_exit");
        host.click("navigation_bookshelf");
        // The epub shows by the title in its metadata, the text file by its file name.
        assertTrue(host.waitForText("Island Days", 30) && host.waitForText("f-winter.txt", 30));
    }

    /** The free limit: with the free shelf full, the downloaded book is refused and deleted. */
    @Test
    public void overTheFreeLimitTheDownloadIsRefusedAndDeleted() throws Exception {
        BookDatabase db = new BookDatabase(host.ctx);
        // Fills the database with StoragePaths.bookLimit entries named with "f-", so the shelf is
        // full before the download.
        TestBooks.addOldBooks(db, "f-", StoragePaths.bookLimit);
        db.close();
        // Written at the root after the fixture, so it joins the root listing among the files; its
        // row is looked up by name, not hard-coded.
        Files.write(new File(folder, "f-over.txt").toPath(), "one too many".getBytes(StandardCharsets.UTF_8));
        connect("s3cret");
        int row = listed().indexOf("f-over.txt");
        host.click("listViewFTPDirList#" + row);
        host.click("buttonFileDownloadConfirm");
        assertTrue(host.waitForText(s(R.string.ftpclinet_filedown_import_failed), 30));
        // The refused file must not remain in the books folder after the import fails.
        assertFalse(new File(booksDir(), "f-over.txt").exists());
    }

    /** The picker's FTP row opens the form, which saves the server as the Library popup does and returns 1. */
    @Test
    public void thePickersFtpFormSavesTheServer() {
        host.launch();
        host.click("base_okBtn");
        // Opens the picker by class name over MainActivity.
        host.start(host.activityIntent("com.elbelix.myreader.ui.networks.NetStorageTypeActivity"));
        // Five storage types are offered: row 0 is FTP and row 1 SFTP.
        assertEquals(5, ((ListView) host.find("listViewStorageType")).getCount());
        host.click("listViewStorageType#1");                  // SFTP: nothing to do
        assertTrue(host.top() instanceof NetStorageTypeActivity);
        host.click("listViewStorageType#0");
        assertTrue(host.top() instanceof AddFtpServerActivity);
        // A fixed port 2121 and user "picker": these are only stored and never connected to.
        host.type("editTextUrl", "127.0.0.1");
        host.type("editTextPort", "2121");
        host.type("editTextUserName", "picker");
        host.type("editTextPassword", "pw");
        host.click("imageViewNetStorageConfigBack");          // result 1: the picker closes too
        assertTrue(host.top() instanceof MainActivity);

        // The Library popup must show what the picker's form saved, so both forms share the same
        // stored settings.
        host.click("navigation_library");
        host.click("imageButtonSettings");
        assertEquals("127.0.0.1", TestBooks.text(host, "editTextUrl"));
        assertEquals("2121", TestBooks.text(host, "editTextPort"));
        assertEquals("picker", TestBooks.text(host, "editTextUserName"));
        assertEquals("pw", TestBooks.text(host, "editTextPassword"));
    }

    // ---- helpers ----

    private String s(int id) {
        return host.ctx.getString(id);
    }

    private String booksDir() {
        // The app keeps books in the "books" folder under its root directory; the file and
        // database checks build their paths from this.
        return StoragePaths.getRootDirPath(host.ctx) + "/books";
    }

    private void openLibrary() {
        // Launches and accepts the first screen only when nothing is open yet, so a second
        // connect() in the same test goes straight to the Library tab.
        if (host.top() == null) {
            host.launch();
            host.click("base_okBtn");
        }
        host.click("navigation_library");
    }

    private void setGb2312(boolean on) {
        CompoundButton gb = (CompoundButton) host.find("switchEncodingTypeGb2312Enable");
        // A click toggles the switch, so it is clicked only when its state differs; asking for the
        // current state does nothing.
        if (gb.isChecked() != on) host.click("switchEncodingTypeGb2312Enable");
    }

    /** Library → FTP row's settings → the server's values → Connect; waits for the listing (or the failure). */
    private void connect(String password) throws Exception {
        openLibrary();
        host.click("imageButtonSettings");
        host.type("editTextUrl", "127.0.0.1");
        host.type("editTextPort", String.valueOf(port));
        host.type("editTextUserName", "reader");
        host.type("editTextPassword", password);
        // The encoding is forced off, so every connect uses the default encoding whatever an
        // earlier step stored.
        setGb2312(false);
        host.click("buttonConnectServer");
        // Connect must open the FTP client even when the login then fails; the failure is shown on
        // that screen.
        assertTrue(host.top() instanceof FtpClientActivity);
        // Polls every 50 ms for up to 30 s until rows appear or the failure text shows. It asserts
        // neither, so callers check which one happened.
        long end = System.currentTimeMillis() + 30000;
        while (listed().isEmpty() && !host.screen().contains(s(R.string.ftpclient_connect_failed))
                && System.currentTimeMillis() < end) {
            host.waitFor(0.05);
        }
    }

    private List<String> listed() {
        List<String> names = new ArrayList<>();
        // Returns an empty list when the FTP screen is not on top or its adapter is not set yet;
        // the polling loops read that as "not listed yet".
        if (!(host.top() instanceof FtpClientActivity)) return names;
        ListView list = host.top().findViewById(R.id.listViewFTPDirList);
        if (list.getAdapter() == null) return names;
        for (int i = 0; i < list.getCount(); i++) names.add(((FTPFile) list.getAdapter().getItem(i)).getName());
        return names;
    }

    private boolean waitListed(List<String> names) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Compares the whole list in order, so a stale listing of the previous folder keeps the
        // loop waiting; it gives false after 30 s.
        while (!listed().equals(names)) {
            if (System.currentTimeMillis() > end) return false;
            host.waitFor(0.05);
        }
        return true;
    }

    /** Taps the book row, confirms, waits for the import's success message and closes it. */
    private void download(int row, String name) throws Exception {
        // Tapping a file row opens a confirm dialog whose hint names the file; the download starts
        // only on confirm.
        host.click("listViewFTPDirList#" + row);
        assertEquals(host.ctx.getString(R.string.ftpclient_filedown_confirm, name), TestBooks.text(host, "textViewFileDownHint"));
        host.click("buttonFileDownloadConfirm");
        assertTrue(host.screen(), host.waitForText(s(R.string.ftpclinet_filedown_import_success), 30));
        // Back closes the success message so the list can take the next tap.
        host.back();
    }
}
