// Stand-in for the book catalogue web sites (Calibre content server, m.gutenberg.org, kgbook.com): a loopback HTTP server listing the files of a folder as book links, serving them, and the same behind HTTP Digest auth (RFC 7616, MD5, qop=auth).
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lists the non-hidden files of a folder as links on an HTML page at any path ending in /, and
 * serves each file under /books/. It repeats both under /protected/ behind Digest authentication.
 * The nonces map ties each issued nonce to its issue time and the last nonce count accepted, so a
 * replayed or lower count fails even with a correct response. An expired nonce leads to a fresh
 * challenge marked stale=true.
 */
public class CatalogueServer {
    private static final long NONCE_LIFETIME_MS = 10 * 60 * 1000L;
    private static final Map<String, String> BOOK_TYPES = new HashMap<>();

    static {
        BOOK_TYPES.put("epub", "application/epub+zip");
        BOOK_TYPES.put("pdf", "application/pdf");
        BOOK_TYPES.put("mobi", "application/x-mobipocket-ebook");
        BOOK_TYPES.put("azw", "application/vnd.amazon.ebook");
        BOOK_TYPES.put("azw3", "application/vnd.amazon.ebook");
        BOOK_TYPES.put("fb2", "application/x-fictionbook+xml");
        BOOK_TYPES.put("txt", "text/plain; charset=utf-8");
        BOOK_TYPES.put("djvu", "image/vnd.djvu");
        BOOK_TYPES.put("chm", "application/vnd.ms-htmlhelp");
    }

    private final File folder;
    private final String user;
    private final String password;
    private final String title;
    private final String realm;
    private final String opaque;
    private final SecureRandom random = new SecureRandom();
    /** Nonces this server issued: nonce → {issue time, last nc seen}. */
    private final Map<String, long[]> nonces = new ConcurrentHashMap<>();
    private HttpServer server;

    /** Serves the files of folder; /protected/... asks for user/password by Digest. */
    public CatalogueServer(File folder, String user, String password, String title) {
        this.folder = folder;
        this.user = user;
        this.password = password;
        this.title = title == null ? "Book catalogue" : title;
        this.realm = this.title;
        this.opaque = hex(16);
    }

    public CatalogueServer(File folder, String user, String password) {
        this(folder, user, password, null);
    }

    public int start(int port) throws IOException {
        server = ServerUtil.create(port);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        ServerUtil.stop(server);
        server = null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            ServerUtil.send(ex, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String path = ex.getRequestURI().getPath();
        String prefix = "";
        if (path.equals("/protected") || path.startsWith("/protected/")) {
            if (!authorized(ex)) {
                return;
            }
            prefix = "/protected";
            path = path.substring(prefix.length());
            if (path.isEmpty()) {
                path = "/";
            }
        }
        if (path.startsWith("/books/")) {
            serveFile(ex, path.substring("/books/".length()));
        } else if (path.endsWith("/")) {
            // The catalogue answers at the site root and at directory paths such as /ebooks/.
            ServerUtil.send(ex, 200, "text/html; charset=utf-8", page(prefix).getBytes(StandardCharsets.UTF_8));
        } else {
            notFound(ex);
        }
    }

    private String page(String prefix) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(html(title)).append("</title></head><body>\n<h1>").append(html(title)).append("</h1>\n<ul>\n");
        File[] files = folder.listFiles(f -> f.isFile() && !f.getName().startsWith("."));
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                String href = prefix + "/books/" + pathEncode(f.getName());
                sb.append("<li><a href=\"").append(href).append("\">").append(html(f.getName())).append("</a> (")
                        .append(f.length()).append(" bytes)");
                if (prefix.isEmpty()) {
                    sb.append(" <a href=\"/protected/books/").append(pathEncode(f.getName())).append("\">[protected]</a>");
                }
                sb.append("</li>\n");
            }
        }
        return sb.append("</ul>\n</body></html>\n").toString();
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile()) {
            notFound(ex);
            return;
        }
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        String type = BOOK_TYPES.get(ext);
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(name);
        }
        if (type == null) {
            type = "application/octet-stream";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if (BOOK_TYPES.containsKey(ext)) {
            ex.getResponseHeaders().set("Content-Disposition", disposition(name));
        }
        long length = file.length();
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(200, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, length == 0 ? -1 : length);
        try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.transferTo(out);
        }
        ex.close();
    }

    /** attachment; filename="x" for ASCII names, the RFC 6266 filename* form otherwise. */
    private static String disposition(String name) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || c > 0x7e || c == '"' || c == '\\') {
                return "attachment; filename*=UTF-8''" + pathEncode(name);
            }
        }
        return "attachment; filename=\"" + name + "\"";
    }

    /** Checks the Authorization header (RFC 7616 Digest, MD5, qop=auth); answers 401 itself when it fails. */
    private boolean authorized(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        boolean stale = false;
        if (header != null && header.regionMatches(true, 0, "Digest ", 0, 7)) {
            Map<String, String> p = parseParams(header.substring(7));
            String nonce = p.get("nonce");
            long[] state = nonce == null ? null : nonces.get(nonce);
            long now = System.currentTimeMillis();
            if (state != null && now - state[0] > NONCE_LIFETIME_MS) {
                nonces.remove(nonce);
                state = null;
                stale = true;
            }
            String nc = p.get("nc");
            String cnonce = p.get("cnonce");
            String uri = p.get("uri");
            String algorithm = p.getOrDefault("algorithm", "MD5");
            // Only algorithm MD5 with qop=auth passes here, whereas RFC 7616 also defines SHA-256,
            // the -sess variants and qop=auth-int. A client using any of these gets a new 401
            // challenge rather than being authenticated.
            if (state != null && user.equals(p.get("username")) && realm.equals(p.get("realm"))
                    && "auth".equals(p.get("qop")) && nc != null && nc.matches("[0-9a-fA-F]{8}") && cnonce != null
                    && uri != null && uri.equals(ex.getRequestURI().toString()) && "MD5".equalsIgnoreCase(algorithm)
                    && (p.get("opaque") == null || opaque.equals(p.get("opaque")))) {
                String ha1 = ServerUtil.md5Hex(user + ":" + realm + ":" + password);
                String ha2 = ServerUtil.md5Hex(ex.getRequestMethod() + ":" + uri);
                String expected = ServerUtil.md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
                long count = Long.parseLong(nc, 16);
                synchronized (state) {
                    if (expected.equalsIgnoreCase(p.get("response")) && count > state[1]) {
                        state[1] = count;
                        return true;
                    }
                }
            }
        }
        String nonce = hex(16);
        nonces.put(nonce, new long[]{System.currentTimeMillis(), 0});
        ex.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + realm + "\", qop=\"auth\", algorithm=MD5, nonce=\""
                + nonce + "\", opaque=\"" + opaque + "\"" + (stale ? ", stale=true" : ""));
        ServerUtil.send(ex, 401, "text/html; charset=utf-8",
                "<html><body><h1>401 Unauthorized</h1></body></html>".getBytes(StandardCharsets.UTF_8));
        return false;
    }

    /** The name=value and name="value" pairs of an auth header. */
    static Map<String, String> parseParams(String s) {
        Map<String, String> map = new HashMap<>();
        int i = 0;
        while (i < s.length()) {
            while (i < s.length() && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i)))) i++;
            int eq = s.indexOf('=', i);
            if (eq < 0) break;
            String name = s.substring(i, eq).trim().toLowerCase(Locale.ROOT);
            i = eq + 1;
            StringBuilder value = new StringBuilder();
            if (i < s.length() && s.charAt(i) == '"') {
                i++;
                while (i < s.length() && s.charAt(i) != '"') {
                    if (s.charAt(i) == '\\' && i + 1 < s.length()) i++;
                    value.append(s.charAt(i++));
                }
                i++;
            } else {
                while (i < s.length() && s.charAt(i) != ',') value.append(s.charAt(i++));
            }
            map.put(name, value.toString().trim());
        }
        return map;
    }

    private void notFound(HttpExchange ex) throws IOException {
        ServerUtil.send(ex, 404, "text/html; charset=utf-8", "<html><body><h1>404 Not Found</h1></body></html>".getBytes(StandardCharsets.UTF_8));
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static String pathEncode(String name) {
        try {
            return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            return name;
        }
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Usage: CatalogueServer &lt;port&gt; &lt;folder&gt; [user password [title]] */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: CatalogueServer <port> <folder> [user password [title]]");
            System.exit(2);
        }
        String user = args.length > 3 ? args[2] : "user";
        String password = args.length > 3 ? args[3] : "password";
        CatalogueServer s = new CatalogueServer(new File(args[1]), user, password, args.length > 4 ? args[4] : null);
        int port = s.start(Integer.parseInt(args[0]));
        System.out.println("Catalogue stand-in on http://127.0.0.1:" + port + "/ serving " + args[1]
                + " (Digest user " + user + " under /protected/)");
    }
}
