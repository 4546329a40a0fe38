/*
 * Checks the library's three web catalogue rows against a local CatalogueServer that serves files
 * from a temp folder and asks for a Digest login on protected paths. startSite points the
 * GUTENBERG and KGBOOK rows at the server through system properties before the app launches, while
 * the CALIBRE row gets its address, user and password through its form. A WebView draws nothing
 * under the host, so pageLoaded plays the page load: a history entry, then the client's callbacks.
 * host.download hands a URL to the app's download path, and Auth records whether a login prompt
 * was answered or cancelled. The tests then check the saved file, the book database and the
 * screen.
 */
package com.elbelix.myreader.ui.networks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.elbelix.myreader.AppHost;
import com.elbelix.myreader.MainActivity;
import com.elbelix.myreader.R;
import com.elbelix.myreader.TestBooks;
import com.elbelix.myreader.common.StoragePaths;
import com.elbelix.myreader.ui.bookshelf.BookDatabase;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import stubs.servers.CatalogueServer;

/**
 * Library rows Calibre, Gutenberg and KGBook: each opens the catalogue screen on its address, and a
 * book the page links is downloaded (Digest auth answered) into the shelf, against the catalogue
 * stand-in on loopback. Under the host a WebView renders nothing: the test plays the WebView's part
 * (page loaded, history, auth request, download handed to the listener); the rest is the app's code.
 * File names differ per test: the books folder is kept in a static for the whole JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CatalogueTest {
    /**
     * These are positions in net_listview, used as "net_listview#" + index.
     */
    private static final int CALIBRE = 3, GUTENBERG = 4, KGBOOK = 5;
    private final AppHost host = new AppHost();
    private CatalogueServer server;
    private String site;
    private File folder;

    @Before
    public void startSite() throws Exception {
        // A fresh temp folder per test: a file written into it is what the server returns for the
        // matching path.
        folder = Files.createTempDirectory("catalogue").toFile();
        server = new CatalogueServer(folder, "reader", "s3cret");
        // The base URL is built from the port that start returns.
        site = "http://127.0.0.1:" + server.start(0);
        // Both properties are set here, before host.launch in each test, and cleared in stop so
        // they do not leak into other tests.
        System.setProperty("myreader.gutenberg.url", site + "/ebooks/");
        System.setProperty("myreader.kgbook.url", site + "/");
    }

    @After
    public void stop() {
        host.close();
        server.stop();
        System.clearProperty("myreader.gutenberg.url");
        System.clearProperty("myreader.kgbook.url");
    }

    // ---- the jobs ----

    @Test
    public void eachRowOpensItsCatalogueAndAnswersTheSitesLogin() {
        openLibrary();
        host.click("net_listview#" + GUTENBERG);
        assertEquals("Project Gutenberg", host.top().getTitle().toString());
        assertEquals(site + "/ebooks/", shadowOf(web()).getLastLoadedUrl());
        host.back();
        host.back();                                                    // the root page: 2nd Back closes
        assertTrue(host.top() instanceof MainActivity);

        host.click("net_listview#" + KGBOOK);
        assertEquals("KGBook", host.top().getTitle().toString());
        assertEquals(site + "/", shadowOf(web()).getLastLoadedUrl());
        host.back();
        host.back();

        host.click("net_listview#" + CALIBRE);                          // not configured: its form
        host.type("editTextUrl", "127.0.0.1");                          // no port
        host.type("editTextUserName", "reader");
        host.type("editTextPassword", "s3cret");
        host.click("buttonConnectServer");
        assertEquals("Calibre", host.top().getTitle().toString());
        assertEquals("http://127.0.0.1:8080", shadowOf(web()).getLastLoadedUrl());
        Auth auth = new Auth();
        // A login prompt from the site is answered with the user name and password from the form,
        // recorded as user:password.
        client().onReceivedHttpAuthRequest(web(), auth, "127.0.0.1", "calibre");
        assertEquals("reader:s3cret", auth.answer);
    }

    @Test
    public void aBookBehindDigestAuthLandsOnTheShelf() throws Exception {
        byte[] book = TestBooks.epub("The Moon Garden", "Clara Bell");
        Files.write(new File(folder, "d-moon.epub").toPath(), book);
        openCalibre("reader", "s3cret");
        // The /protected path needs the Digest login; the test waits up to 30 s for the import
        // success text.
        host.download(site + "/protected/books/d-moon.epub");
        assertTrue(host.waitForText(host.ctx.getString(R.string.ftpclinet_filedown_import_success), 30));

        // Saved under the books folder with the link's file name, byte for byte the same as the
        // served book, and recorded in the database.
        String saved = booksDir() + "/d-moon.epub";
        assertArrayEquals(book, Files.readAllBytes(new File(saved).toPath()));
        BookDatabase db = new BookDatabase(host.ctx);
        assertTrue(db.containsBook(saved));
        db.close();
        // Dismisses the result dialog; the two Backs leave the page and then close the catalogue
        // screen.
        host.dialog("positive");
        host.back();
        host.back();
        host.click("navigation_bookshelf");
        assertTrue(host.waitForText("The Moon Garden", 30));
    }

    @Test
    public void aLinkToAFileThatIsNoBookIsRefused() throws Exception {
        Files.write(new File(folder, "n-cover.png").toPath(), new byte[] {1, 2, 3});
        openLibrary();
        host.click("net_listview#" + GUTENBERG);
        pageLoaded(site + "/ebooks/");
        host.download(site + "/books/n-cover.png");
        // The .png is refused as an unsupported format, and no file is left in the books folder.
        assertTrue(host.screen().contains(host.ctx.getString(R.string.ftpclinet_filedown_formate_unsupport)));
        assertFalse(new File(booksDir(), "n-cover.png").exists());
    }

    // ---- rules and error paths ----

    /** A wrong password fails and keeps nothing; the Digest answer names the request URI with its query. */
    @Test
    public void aWrongPasswordFailsAndTheDigestCoversTheQuery() throws Exception {
        Files.write(new File(folder, "q-sea.epub").toPath(), TestBooks.epub("The Grey Sea", "Anna Marsh"));
        openCalibre("reader", "wrong");
        // The query string is part of the requested path; the wrong password ends in the failure
        // text and nothing is saved.
        host.download(site + "/protected/books/q-sea.epub?format=epub");
        assertTrue(host.waitForText(host.ctx.getString(R.string.ftpclient_filedown_failed), 30));
        assertFalse(new File(booksDir(), "q-sea.epub").exists());
        host.dialog("positive");
        host.back();
        host.back();

        // The part after the slash addresses the settings button inside row CALIBRE, which reopens
        // its form.
        host.click("net_listview#" + CALIBRE + "/imageButtonSettings");  // the row's settings button
        host.type("editTextPassword", "s3cret");
        host.click("buttonConnectServer");
        pageLoaded(site + "/");
        host.download(site + "/protected/books/q-sea.epub?format=epub");
        assertTrue(host.waitForText(host.ctx.getString(R.string.ftpclinet_filedown_import_success), 30));
        BookDatabase db = new BookDatabase(host.ctx);
        assertTrue(db.containsBook(booksDir() + "/q-sea.epub"));
        db.close();
    }

    /** The site root as the WebView names it ("/" added, or a redirect) is the page where Back closes. */
    @Test
    public void backWalksThePageHistoryAndClosesAtTheRoot() {
        openCalibre("reader", "s3cret");
        pageLoaded(site + "/");                                          // asked for site, shown as site/
        pageLoaded(site + "/books/");
        host.back();                                                     // back to the list page
        // The first Back from a deeper page goes back in the WebView exactly once.
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        // Plays the WebView reporting the root page after going back.
        client().doUpdateVisitedHistory(web(), site + "/", false);
        assertTrue(host.top() instanceof GutenbergActivity);
        // At the root the first Back only shows the press-again toast; the second one closes the
        // screen.
        host.back();
        assertEquals(host.ctx.getString(R.string.string_key_press_exit), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof GutenbergActivity);
        host.back();
        assertTrue(host.top() instanceof MainActivity);
    }

    /** Gutenberg and KGBook have no login: a site's login request is refused, not answered with "". */
    @Test
    public void withoutAUserNameTheLoginIsCancelled() {
        openLibrary();
        host.click("net_listview#" + KGBOOK);
        Auth auth = new Auth();
        client().onReceivedHttpAuthRequest(web(), auth, "127.0.0.1", "kgbook");
        // No answer was given, and the prompt was cancelled.
        assertNull(auth.answer);
        assertTrue(auth.cancelled);
    }

    /** With the free shelf full, the downloaded book is not added and its file is deleted (no length known). */
    @Test
    public void overTheFreeLimitTheDownloadIsRefusedAndDeleted() throws Exception {
        BookDatabase db = new BookDatabase(host.ctx);
        // Fills the database with StoragePaths.bookLimit older books, so the shelf is already at
        // the limit.
        TestBooks.addOldBooks(db, "", StoragePaths.bookLimit);
        Files.write(new File(folder, "l-sea.epub").toPath(), TestBooks.epub("The Grey Sea", "Anna Marsh"));
        openLibrary();
        host.click("net_listview#" + GUTENBERG);
        pageLoaded(site + "/ebooks/");
        // the page's WebView knows no length (0): the progress takes the reply's length
        shadowOf(web()).getDownloadListener().onDownloadStart(site + "/books/l-sea.epub", "Mozilla/5.0", "", "application/epub+zip", 0);
        assertTrue(host.waitForText(host.ctx.getString(R.string.ftpclinet_filedown_import_failed), 30));
        assertFalse(db.containsBook(booksDir() + "/l-sea.epub"));
        assertFalse(new File(booksDir(), "l-sea.epub").exists());
        db.close();
    }

    // ---- helpers ----

    private void openLibrary() {
        host.launch();
        host.click("base_okBtn");
        host.click("navigation_library");
    }

    /** Configures the Calibre row with the stand-in's address and opens it, its page loaded. */
    private void openCalibre(String user, String password) {
        openLibrary();
        host.click("net_listview#" + CALIBRE);
        host.type("editTextUrl", site.substring("http://".length()));
        host.type("editTextUserName", user);
        host.type("editTextPassword", password);
        host.click("buttonConnectServer");
        assertEquals(site, shadowOf(web()).getLastLoadedUrl());
        pageLoaded(site + "/");
    }

    private WebView web() {
        Activity a = host.top();
        // The WebView is looked up by the same id on whichever activity is on top, for all three
        // rows.
        return a.findViewById(R.id.webViewCalibreContent);
    }

    private WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    /** The WebView's part of a page load: a history entry, then the client's callbacks. */
    private void pageLoaded(String url) {
        // The history entry is pushed first, so a later Back has somewhere to go before the
        // callbacks run.
        shadowOf(web()).pushEntryToHistory(url);
        client().doUpdateVisitedHistory(web(), url, false);
        client().onPageFinished(web(), url);
        host.settle();
    }

    private String booksDir() {
        return StoragePaths.getRootDirPath(host.ctx) + "/books";
    }

    /** The WebView's login prompt handler: records the answer. */
    private static class Auth extends HttpAuthHandler {
        /**
         * Stays null unless proceed is called, so a cancelled prompt shows as a null answer with
         * cancelled set.
         */
        String answer;
        boolean cancelled;

        @Override
        public void proceed(String user, String password) {
            answer = user + ":" + password;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
