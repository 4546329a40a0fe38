/*
 * Tests the app's Wi-Fi transfer HTTP server in two ways. The first tests open the Library's Wi-Fi
 * screen, the font screen or the WebService, which serve on the fixed port 8080, and talk to it
 * through HttpURLConnection via get() and upload(). Their results are checked on disk, in
 * BookDatabase and on later screens. The later tests start their own WebServer on a temp root and
 * a free port through startServer(), and write requests by hand with raw(), so the body arrives in
 * chosen pieces and paths reach the server unchanged. close() shuts the test's own server and
 * waits until 8080 is free, because the next test's screen binds that same port.
 */
package com.elbelix.myreader.ui.networks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import com.elbelix.myreader.AppHost;
import com.elbelix.myreader.MainActivity;
import com.elbelix.myreader.R;
import com.elbelix.myreader.TestBooks;
import com.elbelix.myreader.common.StoragePaths;
import com.elbelix.myreader.ui.bookshelf.BookDatabase;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import app.net.WebServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Library → Wi-Fi transfer (and the font upload screen): a real HTTP client talks to the server the
 * screen starts on port 8080, as a browser running the page's wsf.js does; then the upload parser's
 * boundary cases and the paths that must get 403, against a WebServer on a free loopback port.
 * File names differ per test: the books folder is kept in a static for the whole JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WifiTransferTest {
    /**
     * The multipart boundary used by upload(), post() and raw(); the parser test also slices it to
     * build data that starts like a boundary.
     */
    static final String BOUNDARY = "----WebKitFormBoundary7MA4YWxkTrZu0gW";
    /**
     * The screens' server is always reached on loopback port 8080; only the parser and 403 tests
     * use other ports.
     */
    private static final String SITE = "http://127.0.0.1:8080";
    private final AppHost host = new AppHost();
    /**
     * Set only by startServer(); the screen tests leave it null, hence the null check in close().
     */
    private WebServer server;

    @After
    public void close() throws Exception {
        host.close();
        if (server != null) server.shutdown();
        // Waits for the screens' server to release 8080 after host.close(), or the next test could
        // not bind it; fails after 30 s.
        waitClosed(8080);
    }

    // ---- the jobs ----

    /** Address and waiting shown, a client shows as connected, leaving and coming back keeps one server, stop closes. */
    @Test
    public void startShowsTheAddressAndStopClosesTheServer() throws Exception {
        openWifiScreen();
        assertEquals("http://127.0.0.1:8080", TestBooks.text(host, "textViewWifiServerAddress"));
        assertEquals(s(R.string.wifi_connect_waiting), TestBooks.text(host, "textViewConStatus"));
        assertEquals(200, get("/").code);
        // A served request makes the status line change from waiting to the client's address and
        // the connected text.
        assertTrue(host.waitForText("127.0.0.1, " + s(R.string.connection_connected), 30));

        // another screen comes over it (stop), then the user comes back (restart, resume)
        host.top().startActivity(new Intent(host.ctx, NetStorageTypeActivity.class));
        // settle lets the covering screen start and the Wi-Fi screen reach its stop, which must
        // shut the server, as waitClosed then checks.
        host.settle();
        assertTrue(host.top() instanceof NetStorageTypeActivity);
        waitClosed(8080);
        host.menu("android:home");
        assertTrue(host.top() instanceof WifiServerActivity);
        // Coming back must start the server on 8080 again.
        waitOpen(8080);
        assertEquals(200, get("/").code);                    // the server got its handler back: no crash
        assertTrue(host.screen(), host.waitForText("127.0.0.1, " + s(R.string.connection_connected), 30));
        // Counts live WebServer threads: after the restart exactly one server runs, and none is
        // left over from before the stop.
        assertTrue(waitUntil(() -> liveServers() == 1));

        host.menu("android:home");                           // the stop icon
        assertTrue(host.top() instanceof MainActivity);
        // Stopping from the home icon must both return to MainActivity and free the port.
        waitClosed(8080);
    }

    /** The listing of the books folder with its upload link and file links; the page's own files. */
    @Test
    public void thePageListsTheBooksFolderAndServesItsOwnFiles() throws Exception {
        openWifiScreen();
        // 1057 zero bytes must be listed as 1.03 KB: 1057 / 1024 = 1.032, shown with two decimals.
        Files.write(new File(booksDir(), "w2-listed.txt").toPath(), new byte[1057]);
        Files.write(new File(booksDir(), "w2-cover.png").toPath(), new byte[]{1, 2, 3});
        Reply page = get("/");
        assertEquals(200, page.code);
        String html = page.text();
        assertTrue(html.contains("<title>myReader Connection</title>"));
        // The upload link calls the page's js_upload_method with the served address.
        assertTrue(html.contains("onclick=\"js_upload_method('127.0.0.1')\">" + s(R.string.upload_file) + "</a>"));
        assertTrue(html.contains("href=\"w2-listed.txt\">w2-listed.txt</a></td>\n<td class=\"detailsColumn\">1.03 KB</td>"));
        // Each file gets a download link made of its name plus "..zip" and a delete link with
        // "..del"; the server treats these suffixes as actions on the file.
        assertTrue(html.contains("href=\"w2-listed.txt..zip\">" + s(R.string.download_file)));
        assertTrue(html.contains("href=\"w2-listed.txt..del\">" + s(R.string.delete_file)));
        assertFalse(html.contains("w2-cover.png"));          // pictures are not listed
        assertFalse(html.contains("[上级目录]"));              // no parent link at the root

        // The page's own script, styles and images are served under "/.wfs/", apart from the books
        // folder.
        Reply js = get("/.wfs/js/wsf.js");
        assertEquals(200, js.code);
        assertTrue(js.text().contains("window.js_upload_method = function (dir)"));
        assertTrue(js.text().contains("new FormData()"));
        assertEquals(200, get("/.wfs/css/wsf.css").code);
        assertEquals(200, get("/.wfs/css/examples.css").code);
        Reply png = get("/.wfs/img/application.png");
        assertEquals(200, png.code);
        // The first two bytes of the PNG signature show that the image came back as raw bytes.
        assertEquals((byte) 0x89, png.body[0]);
        assertEquals('P', png.body[1]);
    }

    /** Two books uploaded as the page sends them are saved whole, counted, imported and shelved; a picture is removed. */
    @Test
    public void twoUploadedBooksReachTheShelfAndAPictureIsRemoved() throws Exception {
        openWifiScreen();
        // An epub with a known title, so the shelf can later show it by that title.
        byte[] sea = TestBooks.epub("Harbour Lights", "Ann Shore");
        // The text holds a CRLF followed by "--", so the parser must not take it for the start of
        // the closing boundary.
        byte[] moon = "Moon River\n\nWider than a mile.\r\n--not a boundary\r\n".getBytes(StandardCharsets.UTF_8);
        // The URL path is percent-encoded while the part's filename has a plain space; the file
        // must be saved as "w3-harbour lights.epub".
        assertEquals(200, upload("/w3-harbour%20lights.epub", "w3-harbour lights.epub", sea).code);
        assertEquals(200, upload("/w3-moon.txt", "w3-moon.txt", moon).code);
        // The picture is accepted with 200 and counted, then removed by the app because it is not
        // a book.
        assertEquals(200, upload("/w3-photo.jpg", "w3-photo.jpg", new byte[]{(byte) 0xff, (byte) 0xd8, 1}).code);
        assertArrayEquals(sea, Files.readAllBytes(new File(booksDir(), "w3-harbour lights.epub").toPath()));
        assertArrayEquals(moon, Files.readAllBytes(new File(booksDir(), "w3-moon.txt").toPath()));
        // The counter reaches 3 because every received file counts, the picture included.
        assertTrue(host.waitForText(host.ctx.getString(R.string.wifi_transfer_trans, 3), 30));
        // The import runs after the reply, so the shelf and the picture's removal are polled while
        // the looper runs.
        assertTrue(waitUntil(() -> inShelf(booksDir() + "/w3-harbour lights.epub") && inShelf(booksDir() + "/w3-moon.txt")));
        assertTrue(waitUntil(() -> !new File(booksDir(), "w3-photo.jpg").exists()));

        host.menu("android:home");
        host.click("navigation_bookshelf");
        assertTrue(host.screen(), host.waitForText("Harbour Lights", 30) && host.waitForText("w3-moon.txt", 30));
    }

    /** The free limit: with the free shelf full, an uploaded book is not imported and its file is deleted. */
    @Test
    public void overTheFreeLimitAnUploadedBookIsDeleted() throws Exception {
        BookDatabase db = new BookDatabase(host.ctx);
        // Fills the shelf with StoragePaths.bookLimit books named with "w-", so the next import is
        // over the free limit.
        TestBooks.addOldBooks(db, "w-", StoragePaths.bookLimit);
        db.close();
        openWifiScreen();
        // The upload itself still gets 200; the refusal shows only as the file vanishing and no
        // shelf entry.
        assertEquals(200, upload("/w3-over.txt", "w3-over.txt", "one too many".getBytes(StandardCharsets.UTF_8)).code);
        assertTrue(waitUntil(() -> !new File(booksDir(), "w3-over.txt").exists()));
        assertFalse(inShelf(booksDir() + "/w3-over.txt"));
    }

    /** A file downloads whole, as a zip, and is deleted through its ..del link (back to the listing). */
    @Test
    public void aFileDownloadsWholeAndAsZipThenIsDeleted() throws Exception {
        openWifiScreen();
        byte[] river = "The river ran on.\n".getBytes(StandardCharsets.UTF_8);
        // A space in the name checks that "%20" in the request path is decoded to find the file.
        File file = new File(booksDir(), "w4 river.txt");
        Files.write(file.toPath(), river);

        Reply plain = get("/w4%20river.txt");
        assertEquals(200, plain.code);
        assertArrayEquals(river, plain.body);
        // The type may carry a charset after text/plain, hence startsWith.
        assertTrue(plain.type.startsWith("text/plain"));

        // The "..zip" suffix asks for a zip with one entry named like the file, sent as an
        // attachment named after the file plus ".zip".
        Reply zip = get("/w4%20river.txt..zip");
        assertEquals(200, zip.code);
        assertEquals("attachment;filename=w4 river.txt.zip", zip.disposition);
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip.body))) {
            ZipEntry e = in.getNextEntry();
            assertEquals("w4 river.txt", e.getName());
            assertArrayEquals(river, readAll(in));
        }

        // Deleting answers with a redirect to "/"; http() does not follow redirects, so the 302
        // and its Location are visible.
        Reply del = get("/w4%20river.txt..del");
        assertEquals(302, del.code);
        assertEquals("/", del.location);
        assertFalse(file.exists());
        assertFalse(get("/").text().contains("w4 river.txt"));
    }

    /** A font uploaded on the font screen is registered and offered in Settings' font faces. */
    @Test
    public void anUploadedFontIsListedInSettingsFontFaces() throws Exception {
        host.launch();
        host.click("base_okBtn");
        // Wi-Fi is set to this address before the font screen starts its server on it.
        host.wifi("127.0.0.1");
        host.start(host.activityIntent("com.elbelix.myreader.ui.networks.FontsUploadActivity"));
        assertTrue(host.top() instanceof FontsUploadActivity);
        assertEquals(s(R.string.ns_fonts_upload_help), TestBooks.text(host, "textViewServerHelpInfo"));
        assertEquals("http://127.0.0.1:8080", TestBooks.text(host, "textViewWifiServerAddress"));
        waitOpen(8080);
        // The font goes to the same port-8080 server, but is saved under the app path's "fonts"
        // folder rather than the books folder.
        assertEquals(200, upload("/w5-harbour.ttf", "w5-harbour.ttf", font("Harbour Sans")).code);
        File saved = new File(StoragePaths.getAppPath(host.ctx) + "/fonts/w5-harbour.ttf");
        assertTrue(waitUntil(saved::exists));

        host.menu("android:home");
        assertTrue(host.top() instanceof MainActivity);
        host.click("navigation_settings");
        ListView rows = (ListView) host.find("listViewAppSettings");
        // The settings rows are searched by their title text rather than by a fixed row number.
        for (int i = 0; i < rows.getCount(); i++) {
            // setSelection followed by measure and layout makes row i one of the list's laid-out
            // children, so getChildAt with the offset from the first visible position finds its
            // view.
            rows.setSelection(i);
            rows.measure(android.view.View.MeasureSpec.makeMeasureSpec(rows.getWidth(), android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(rows.getHeight(), android.view.View.MeasureSpec.EXACTLY));
            rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom());
            TextView title = rows.getChildAt(i - rows.getFirstVisiblePosition()).findViewById(R.id.textViewSettingFragmentItemTitle);
            // The row titled with the default font type setting opens the list of font faces.
            if (title != null && s(R.string.default_font_type).equals(title.getText().toString())) {
                host.click("listViewAppSettings#" + i);
                break;
            }
        }
        ListView faces = (ListView) host.find("listViewBookOptionsList");
        boolean listed = false;
        // The face list must hold the family name stored in the uploaded file, not its file name.
        for (int i = 0; i < faces.getCount(); i++) listed |= "Harbour Sans".equals(faces.getAdapter().getItem(i));
        assertTrue(listed);
    }

    /** The declared WebService runs the same server while started (a 2nd start keeps it), and stops it when destroyed. */
    @Test
    public void theWebServiceServesTheBooksFolderWhileStarted() throws Exception {
        // Builds the service under Robolectric and runs one start command with flags 0 and start
        // id 1.
        org.robolectric.android.controller.ServiceController<WebService> service =
                org.robolectric.Robolectric.buildService(WebService.class).create().startCommand(0, 1);
        waitOpen(8080);
        // A second start command, with id 2, must keep the running server; the page still answers
        // afterwards.
        service.startCommand(0, 2);
        Reply page = get("/");
        assertEquals(200, page.code);
        assertTrue(page.text().contains("<title>myReader Connection</title>"));
        // Destroying the service must free port 8080.
        service.destroy();
        waitClosed(8080);
    }

    // ---- the upload parser and the 403 paths (a WebServer on a free loopback port) ----

    /** The part is saved byte for byte whatever way the body arrives; a cut body or no boundary gets an error, not a crash. */
    @Test
    public void theUploadParserKeepsExactlyThePartsBytes() throws Exception {
        // A fresh temp root per test; the server writes each upload there under the name in the
        // request path.
        File root = Files.createTempDirectory("wfs-root").toFile();
        int port = startServer(root);
        // The part headers as a browser sends them, ending in the blank line before the data.
        String head = "Content-Disposition: form-data; name=\"file\"; filename=\"x\"\r\nContent-Type: application/octet-stream\r\n\r\n";
        // The closing delimiter, led by the CRLF that belongs to it and not to the data.
        String close = "\r\n--" + BOUNDARY + "--\r\n";

        // closing boundary in the same read as the data (the trailing CRLF-- must not stay)
        assertEquals(200, post(port, "/a.txt", "--" + BOUNDARY + "\r\n" + head + "abc" + close).code);
        // Only the 3 data bytes remain, so the CRLF before the closing boundary was stripped.
        assertEquals("abc", read(new File(root, "a.txt")));
        // data that ends in CRLF, and holds "CRLF--" and a boundary's first letters
        String tricky = "line\r\n--" + BOUNDARY.substring(0, 9) + "\r\n--\r\n";
        assertEquals(200, post(port, "/b.txt", "--" + BOUNDARY + "\r\n" + head + tricky + close).code);
        // The tricky text is kept whole, its final CRLF included, since only a CRLF followed by
        // the full delimiter ends the part.
        assertEquals(tricky, read(new File(root, "b.txt")));
        // part headers and the closing boundary each split across two reads
        int cut = close.length() / 2;
        // Three chunks with pauses between them: the header split inside "Content-Disposition",
        // then the data with half the closing delimiter, then the rest.
        assertEquals(200, raw(port, "POST /c.txt", BOUNDARY, ("--" + BOUNDARY + "\r\nContent-Disp").getBytes(),
                ("osition: form-data; name=\"file\"\r\n\r\nhello" + close.substring(0, cut)).getBytes(),
                close.substring(cut).getBytes()).code);
        assertEquals("hello", read(new File(root, "c.txt")));
        // more than the parser's 1 MiB buffer
        byte[] big = new byte[1536 * 1024];
        // A fixed seed makes the 1.5 MiB of random data the same on every run.
        new Random(7).nextBytes(big);
        byte[] body = concat(("--" + BOUNDARY + "\r\n" + head).getBytes(), big, close.getBytes());
        // Sent in one chunk; the server still has to read it over several fills of its buffer.
        assertEquals(200, raw(port, "POST /big.bin", BOUNDARY, body).code);
        assertArrayEquals(big, Files.readAllBytes(new File(root, "big.bin").toPath()));

        // a body cut before its closing boundary: an error, nothing kept
        assertEquals(500, post(port, "/cut.txt", "--" + BOUNDARY + "\r\n" + head + "half a boo").code);
        assertFalse(new File(root, "cut.txt").exists());
        // Neither the file nor a ".tmp" partial copy may be left behind.
        assertFalse(new File(root, "cut.txt.tmp").exists());
        // not multipart, or a folder that isn't there: an error reply, and the server goes on
        assertEquals(400, raw(port, "POST /plain.txt", null, "hello".getBytes()).code);
        // A path into a missing folder gets 500.
        assertEquals(500, post(port, "/no/such/dir.txt", "--" + BOUNDARY + "\r\n" + head + "x" + close).code);
        // The failures above must not have stopped the server: a plain GET still gets 200.
        assertEquals(200, raw(port, "GET /a.txt", null).code);
    }

    /** Paths outside the root (plain, encoded, zip, delete, upload), the root itself and missing files get 403. */
    @Test
    public void pathsOutsideTheRootAreRefused() throws Exception {
        File parent = Files.createTempDirectory("wfs-parent").toFile();
        // The served root is a child folder, so a sibling file exists just outside it.
        File root = new File(parent, "books");
        root.mkdir();
        File secret = new File(parent, "secret.txt");
        Files.write(secret.toPath(), "secret".getBytes());
        // A name with a literal '%' followed by '.', which is not a valid percent escape; it is
        // checked at the end.
        Files.write(new File(root, "100%.txt").toPath(), "percent".getBytes());
        int port = startServer(root);

        // raw() sends the path unchanged, so "..", its encoded form and an encoded slash reach the
        // server exactly as written.
        assertEquals(403, raw(port, "GET /../secret.txt", null).code);
        assertEquals(403, raw(port, "GET /%2e%2e/secret.txt", null).code);
        // A missing file inside the root also gets 403.
        assertEquals(403, raw(port, "GET /missing.txt", null).code);
        assertEquals(403, raw(port, "GET /../secret.txt..zip", null).code);
        assertEquals(403, raw(port, "GET /..%2Fsecret.txt..del", null).code);
        // "..del" alone names the root itself for deletion; it is refused, and root still exists
        // below.
        assertEquals(403, raw(port, "GET /..del", null).code);
        // An upload whose path climbs out of the root must be refused and create nothing in the
        // parent.
        assertEquals(403, post(port, "/../evil.txt", "--" + BOUNDARY + "\r\n\r\nx\r\n--" + BOUNDARY + "--\r\n").code);
        assertTrue(secret.exists());
        assertTrue(root.exists());
        assertFalse(new File(parent, "evil.txt").exists());
        // a '%' in a name is taken literally, in a zip link too
        Reply zip = raw(port, "GET /100%.txt..zip", null);
        assertEquals(200, zip.code);
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip.body))) {
            assertEquals("100%.txt", in.getNextEntry().getName());
        }
    }

    /** A name with '+', ' ' and '#' is linked so that a browser's request for the link, or a plain '+', fetches the file. */
    @Test
    public void aNameWithPlusSpaceAndHashIsFetchedThroughItsLink() throws Exception {
        File root = Files.createTempDirectory("wfs-names").toFile();
        Files.write(new File(root, "a+b #1.txt").toPath(), "plus".getBytes());
        int port = startServer(root);
        // Takes the href the listing gives to "a+b #1.txt", whatever encoding the server chose for
        // it.
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"([^\"]*)\">a\\+b #1\\.txt<")
                .matcher(raw(port, "GET /", null).text());
        assertTrue(link.find());
        // a browser sends no fragment and percent-encodes spaces
        Reply viaLink = raw(port, "GET /" + link.group(1).split("#")[0].replace(" ", "%20"), null);
        assertEquals(200, viaLink.code);
        assertEquals("plus", viaLink.text());
        // A raw '+' with %20 and %23 must also reach the file, so a '+' in a path is not read as a
        // space.
        assertEquals(200, raw(port, "GET /a+b%20%231.txt", null).code);
    }

    // ---- helpers ----

    private String s(int id) {
        return host.ctx.getString(id);
    }

    private String booksDir() {
        return StoragePaths.getRootDirPath(host.ctx) + "/books";
    }

    /** Starts the app, accepts, joins Wi-Fi and opens Library → Wi-Fi transfer; waits for the server. */
    private void openWifiScreen() throws Exception {
        host.launch();
        host.click("base_okBtn");
        host.wifi("127.0.0.1");
        host.click("navigation_library");
        host.click("net_listview#0");
        assertTrue(host.top() instanceof WifiServerActivity);
        waitOpen(8080);
    }

    private boolean inShelf(String path) {
        // Opens a fresh database for each check and closes it in finally, so it can run repeatedly
        // inside waitUntil.
        BookDatabase db = new BookDatabase(host.ctx);
        try {
            return db.containsBook(path);
        } finally {
            db.close();
        }
    }

    private static long liveServers() {
        // WebServer runs as a thread, so live servers are counted among all the JVM's threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof WebServer && t.isAlive()).count();
    }

    private int startServer(File root) throws Exception {
        int port;
        // Takes a free port from the OS and releases it for the WebServer to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The handler on the main looper lets the server post back to the app's main thread; the
        // method returns only once the port accepts connections.
        server = new WebServer(port, root.getAbsolutePath(), host.ctx, new Handler(Looper.getMainLooper()));
        server.setWebRoot("127.0.0.1");
        server.start();
        waitOpen(port);
        return port;
    }

    /**
     * A check that may throw, so waitUntil can take lambdas that do I/O.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /** Lets the main looper run (the app's handlers) until the check holds, up to 10 s. */
    private boolean waitUntil(Check check) throws Exception {
        // Polls every 50 ms for up to 30000 ms; host.waitFor runs the main looper between checks,
        // so handlers posted by the server run.
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) return false;
            host.waitFor(0.05);
        }
        return true;
    }

    private void waitOpen(int port) throws Exception {
        assertTrue("nothing listens on " + port, waitUntil(() -> listening(port)));
    }

    private void waitClosed(int port) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Sleeps instead of running the looper, and fails by assertion once 30 s have passed.
        while (listening(port)) {
            assertTrue("still listening on " + port, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket()) {
            // A connect with a 500 ms timeout: success means something listens, and any
            // IOException counts as closed.
            s.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * One reply: the status code, the content type, the Content-Disposition and Location headers,
     * and the body, which stays empty when none was read.
     */
    static class Reply {
        int code;
        String type, disposition, location;
        byte[] body = new byte[0];

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** GET through HttpURLConnection, as a browser asks. */
    private Reply get(String path) throws Exception {
        return http("GET", path, null, null);
    }

    /** POSTs one multipart part to /<encoded name>, as wsf.js sends FormData("file", file). */
    private Reply upload(String path, String name, byte[] data) throws Exception {
        byte[] body = concat(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8), data,
                ("\r\n--" + BOUNDARY + "--\r\n").getBytes());
        return http("POST", path, "multipart/form-data; boundary=" + BOUNDARY, body);
    }

    private Reply http(String method, String path, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SITE + path).openConnection();
        c.setRequestMethod(method);
        // Redirects are not followed, so the delete's 302 and its Location can be checked.
        c.setInstanceFollowRedirects(false);
        // Each request gets its own socket, so no kept-alive connection is left open when the port
        // should close.
        c.setRequestProperty("Connection", "close");
        c.setConnectTimeout(5000);
        c.setReadTimeout(15000);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            // Fixed-length mode sends a Content-Length of the body size instead of chunked
            // encoding.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        Reply r = new Reply();
        r.code = c.getResponseCode();
        r.type = c.getContentType();
        r.disposition = c.getHeaderField("Content-Disposition");
        r.location = c.getHeaderField("Location");
        // For codes of 400 and up the body is on the error stream, which may be null.
        InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream();
        if (in != null) {
            r.body = readAll(in);
            in.close();
        }
        c.disconnect();
        return r;
    }

    private static Reply post(int port, String path, String body) throws Exception {
        // Encodes the text as UTF-8 and sends it in one chunk as multipart with BOUNDARY.
        return raw(port, "POST " + path, BOUNDARY, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A request written on a plain socket, path as is, the body in the chunks given with a pause
     * between them (so the server reads them apart). A boundary makes it multipart/form-data.
     */
    static Reply raw(int port, String requestLine, String boundary, byte[]... chunks) throws Exception {
        // Content-Length is the sum of all chunk lengths, declared up front even though the chunks
        // are sent apart.
        int length = 0;
        for (byte[] c : chunks) length += c.length;
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(15000);
            OutputStream out = s.getOutputStream();
            StringBuilder h = new StringBuilder(requestLine).append(" HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n");
            // Only a request with chunks gets a Content-Length and, when a boundary is given, the
            // multipart Content-Type; a GET with no chunks has neither.
            if (chunks.length > 0) {
                if (boundary != null) h.append("Content-Type: multipart/form-data; boundary=").append(boundary).append("\r\n");
                h.append("Content-Length: ").append(length).append("\r\n");
            }
            out.write(h.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            for (byte[] c : chunks) {
                out.write(c);
                out.flush();
                // The 300 ms pause after each chunk, only when there are several, lets the server
                // read each one on its own.
                if (chunks.length > 1) Thread.sleep(300);
            }
            byte[] all = readAll(s.getInputStream());
            String text = new String(all, StandardCharsets.ISO_8859_1);
            Reply r = new Reply();
            // The code is characters 9 to 11 of the status line: "HTTP/1.1 403 Forbidden" gives
            // "403".
            r.code = Integer.parseInt(text.substring(9, 12));
            // The body starts after the first blank line; the other headers are not parsed into
            // the Reply.
            int bodyAt = text.indexOf("\r\n\r\n") + 4;
            r.body = java.util.Arrays.copyOfRange(all, bodyAt, all.length);
            return r;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads 8 KiB at a time until the end of the stream.
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** A TrueType file that holds only a name table, with this family name (name id 1, Windows, English). */
    private static byte[] font(String family) {
        // The family name is stored as UTF-16 big-endian, the form used with platform 3, encoding
        // 1.
        byte[] name = family.getBytes(StandardCharsets.UTF_16BE);
        // 28 bytes are the 12-byte offset table plus one 16-byte table record; 18 are the 6-byte
        // name-table header plus one 12-byte name record; the name string follows.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(28 + 18 + name.length);
        // Offset table: the version, one table, a search range of 16, then an entry selector and
        // range shift of 0.
        b.putInt(0x00010000).putShort((short) 1).putShort((short) 16).putShort((short) 0).putShort((short) 0);
        // The single table record: tag, checksum 0, offset 28 (right after the header) and the
        // name table's length.
        b.putInt(0x6E616D65).putInt(0).putInt(28).putInt(18 + name.length);
        // Name table header: format 0, one record, string storage at offset 18 from the table's
        // start.
        b.putShort((short) 0).putShort((short) 1).putShort((short) 18);
        // The one name record: platform 3, encoding 1, language 0x409, name id 1, the string's
        // byte length and offset 0 in the storage.
        b.putShort((short) 3).putShort((short) 1).putShort((short) 0x409).putShort((short) 1).putShort((short) name.length).putShort((short) 0);
        b.put(name);
        return b.array();
    }
}
