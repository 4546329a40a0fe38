// Stand-in for the Baidu netdisk REST API (pan.baidu.com xpan file/multimedia and d.pcs.baidu.com superfile2 and dlink downloads), a loopback HTTP server keeping the netdisk's files in a local folder.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * The netdisk root "/" is the folder given at start: "/apps/x/a.epub" is folder/apps/x/a.epub, so two
 * app runs (or two server runs) on one folder share the same files. fs_id is derived from the path.
 * Error numbers: -6 no access_token, -7 bad path, -8 exists (rtype 0), -9 not found, 2 bad parameter,
 * 10 create failed (missing or wrong parts), 12 some of a batch failed.
 */
public class BaiduNetdiskServer {
    static final int BLOCK_SIZE = 4194304;

    private final File root;
    private final String acceptedToken;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong requestIds = new AtomicLong(System.currentTimeMillis() % 100000000L * 1000);
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    /** path → {length, lastModified, md5}: the MD5 cache. */
    private final Map<String, Object[]> md5s = new ConcurrentHashMap<>();
    private final Object lock = new Object();
    private HttpServer server;

    /** An upload between precreate and create. */
    private static final class Upload {
        String path;
        long size;
        List<String> blocks;
        final Map<Integer, byte[]> parts = new ConcurrentHashMap<>();
    }

    /** token: the one access_token accepted; null accepts any non-empty token. */
    public BaiduNetdiskServer(File folder, String token) {
        this.root = folder;
        this.acceptedToken = token;
        folder.mkdirs();
    }

    public BaiduNetdiskServer(File folder) {
        this(folder, null);
    }

    public int start(int port) throws IOException {
        server = ServerUtil.create(port);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (RuntimeException e) {
                ServerUtil.send(ex, 500, "application/json", ("{\"errno\":31021,\"errmsg\":" + ServerUtil.quote(String.valueOf(e), true) + "}").getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        ServerUtil.stop(server);
        server = null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, List<String>> q = ServerUtil.query(ex);
        String method = ServerUtil.first(q, "method");
        String token = ServerUtil.first(q, "access_token");
        boolean tokenOk = token != null && !token.isEmpty() && (acceptedToken == null || acceptedToken.equals(token));
        if (path.startsWith("/file/")) {
            download(ex, q, tokenOk);
            return;
        }
        boolean known = path.equals("/rest/2.0/xpan/file") || path.equals("/rest/2.0/xpan/multimedia") || path.equals("/rest/2.0/pcs/superfile2");
        if (!known) {
            reply(ex, 404, "{\"errno\":-1,\"errmsg\":\"no such API\"}");
            return;
        }
        if (!tokenOk) {
            reply(ex, 200, "{\"errno\":-6,\"errmsg\":\"access_token missing or invalid\",\"request_id\":" + requestIds.incrementAndGet() + "}");
            return;
        }
        byte[] body = "POST".equals(ex.getRequestMethod()) ? ServerUtil.readAll(ex.getRequestBody()) : new byte[0];
        String json;
        if (path.equals("/rest/2.0/xpan/file") && "list".equals(method)) {
            json = list(q);
        } else if (path.equals("/rest/2.0/xpan/multimedia") && "filemetas".equals(method)) {
            json = filemetas(q, ex.getRequestHeaders().getFirst("Host"));
        } else if (path.equals("/rest/2.0/xpan/file") && "precreate".equals(method) && !"GET".equals(ex.getRequestMethod())) {
            json = precreate(form(body));
        } else if (path.equals("/rest/2.0/pcs/superfile2") && "upload".equals(method) && !"GET".equals(ex.getRequestMethod())) {
            json = uploadPart(q, ex.getRequestHeaders().getFirst("Content-Type"), body);
        } else if (path.equals("/rest/2.0/xpan/file") && "create".equals(method) && !"GET".equals(ex.getRequestMethod())) {
            json = create(form(body));
        } else if (path.equals("/rest/2.0/xpan/file") && "filemanager".equals(method) && !"GET".equals(ex.getRequestMethod())) {
            json = fileManager(ServerUtil.first(q, "opera"), new String(body, StandardCharsets.UTF_8));
        } else {
            json = error(2, "unknown method or wrong HTTP method");
        }
        reply(ex, 200, json);
    }

    // ---- list ----

    private String list(Map<String, List<String>> q) {
        String dir = ServerUtil.first(q, "dir");
        File d = file(dir == null ? "/" : dir);
        if (d == null) {
            return error(-7, "invalid dir");
        }
        if (!d.isDirectory()) {
            return error(-9, "dir not found", ",\"list\":[]");
        }
        // The order, desc and folder parameters of the real list call are ignored here. Entries
        // always come in File path order, and folders are listed along with files.
        int start = intParam(q, "start", 0);
        int limit = intParam(q, "limit", 1000);
        File[] files = d.listFiles();
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        StringBuilder sb = new StringBuilder("{\"errno\":0,\"list\":[");
        int n = 0;
        for (int i = start; i < files.length && n < limit; i++, n++) {
            sb.append(n > 0 ? "," : "").append(entry(files[i], null));
        }
        return sb.append("],\"request_id\":").append(requestIds.incrementAndGet()).append('}').toString();
    }

    /** The JSON object of one file; dlinkHost not null adds "dlink" and "filename" (filemetas). */
    private String entry(File f, String dlinkHost) {
        String path = netPath(f);
        long time = f.lastModified() / 1000;
        long fsId = fsId(path);
        StringBuilder sb = new StringBuilder("{\"fs_id\":").append(fsId)
                .append(",\"path\":").append(ServerUtil.quote(path, true))
                .append(dlinkHost == null ? ",\"server_filename\":" : ",\"filename\":").append(ServerUtil.quote(f.getName(), true))
                .append(",\"size\":").append(f.isFile() ? f.length() : 0)
                .append(",\"isdir\":").append(f.isDirectory() ? 1 : 0)
                .append(",\"category\":").append(f.isDirectory() ? 6 : category(f.getName()))
                .append(",\"server_ctime\":").append(time).append(",\"server_mtime\":").append(time);
        if (dlinkHost == null) {
            sb.append(",\"local_ctime\":").append(time).append(",\"local_mtime\":").append(time);
        }
        if (f.isFile()) {
            String md5 = md5(f);
            sb.append(",\"md5\":").append(ServerUtil.quote(md5));
            if (dlinkHost != null) {
                // These links never expire, and download does not check the User-Agent. Real
                // dlinks are valid only for a limited time and must be fetched with the
                // pan.baidu.com User-Agent.
                sb.append(",\"dlink\":").append(ServerUtil.quote("http://" + dlinkHost + "/file/" + md5 + "?fid=" + fsId, true));
            }
        }
        return sb.append('}').toString();
    }

    // ---- filemetas and download ----

    private String filemetas(Map<String, List<String>> q, String host) {
        List<Long> ids = new ArrayList<>();
        try {
            // Any number of fsids is accepted here, while the real filemetas call takes at most
            // 100 per request.
            Object parsed = ServerUtil.parseJson(String.valueOf(ServerUtil.first(q, "fsids")));
            for (Object o : (List<?>) parsed) {
                ids.add(o instanceof Double ? ((Double) o).longValue() : Long.parseLong(String.valueOf(o)));
            }
        } catch (RuntimeException e) {
            return error(2, "fsids must be a JSON array of fs_id");
        }
        boolean dlink = "1".equals(ServerUtil.first(q, "dlink"));
        if (host == null) {
            host = "127.0.0.1:" + server.getAddress().getPort();
        }
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            File f = findById(id);
            if (f != null) {
                sb.append(sb.length() > 0 ? "," : "").append(entry(f, dlink ? host : null));
            }
        }
        int errno = sb.length() == 0 ? -9 : 0;
        return "{\"errno\":" + errno + ",\"list\":[" + sb + "],\"names\":{},\"request_id\":" + requestIds.incrementAndGet() + "}";
    }

    private void download(HttpExchange ex, Map<String, List<String>> q, boolean tokenOk) throws IOException {
        if (!tokenOk) {
            reply(ex, 403, "{\"errno\":-6,\"errmsg\":\"access_token missing or invalid\"}");
            return;
        }
        File f = null;
        try {
            f = findById(Long.parseLong(String.valueOf(ServerUtil.first(q, "fid"))));
        } catch (NumberFormatException ignored) {
            // no such file
        }
        if (f == null || !f.isFile()) {
            reply(ex, 404, "{\"errno\":-9,\"errmsg\":\"file does not exist\"}");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Content-MD5", md5(f));
        long length = f.length();
        // A Range header is ignored, so the whole file is always sent with status 200. The real
        // download server answers ranged requests with partial content.
        ex.sendResponseHeaders(200, length == 0 ? -1 : length);
        try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
            in.transferTo(out);
        }
        ex.close();
    }

    // ---- upload: precreate, superfile2, create ----

    private String precreate(Map<String, List<String>> form) {
        String path = ServerUtil.first(form, "path");
        if (file(path) == null) {
            return error(-7, "invalid path");
        }
        long size;
        List<String> blocks;
        try {
            size = Long.parseLong(ServerUtil.first(form, "size"));
            blocks = md5List(ServerUtil.first(form, "block_list"));
        } catch (RuntimeException e) {
            return error(2, "size and block_list required");
        }
        if (!"1".equals(ServerUtil.first(form, "autoinit")) || !"0".equals(ServerUtil.first(form, "isdir"))) {
            return error(2, "only autoinit=1 file uploads are supported");
        }
        if (size < 0 || blocks.size() != (size + BLOCK_SIZE - 1) / BLOCK_SIZE) {
            return error(2, "block_list does not match size");
        }
        Upload u = new Upload();
        u.path = path;
        u.size = size;
        u.blocks = blocks;
        String id = "N1-" + hex(12);
        uploads.put(id, u);
        StringBuilder indexes = new StringBuilder();
        for (int i = 0; i < blocks.size(); i++) {
            indexes.append(i > 0 ? "," : "").append(i);
        }
        return "{\"errno\":0,\"path\":" + ServerUtil.quote(path, true) + ",\"uploadid\":" + ServerUtil.quote(id)
                + ",\"return_type\":1,\"block_list\":[" + indexes + "],\"request_id\":" + requestIds.incrementAndGet() + "}";
    }

    private String uploadPart(Map<String, List<String>> q, String contentType, byte[] body) {
        Upload u = uploads.get(String.valueOf(ServerUtil.first(q, "uploadid")));
        if (u == null) {
            return error(2, "unknown uploadid");
        }
        if (!"tmpfile".equals(ServerUtil.first(q, "type")) || !u.path.equals(ServerUtil.first(q, "path"))) {
            return error(2, "type must be tmpfile and path that of the upload");
        }
        int seq;
        try {
            seq = Integer.parseInt(ServerUtil.first(q, "partseq"));
        } catch (RuntimeException e) {
            return error(2, "partseq required");
        }
        if (seq < 0 || seq >= u.blocks.size()) {
            return error(2, "partseq out of range");
        }
        byte[] data = filePart(contentType, body);
        if (data == null || data.length == 0 || data.length > BLOCK_SIZE) {
            return error(2, "multipart/form-data with a non-empty part named file (at most 4 MiB) required");
        }
        u.parts.put(seq, data);
        return "{\"md5\":" + ServerUtil.quote(ServerUtil.md5Hex(data, 0, data.length)) + ",\"request_id\":" + requestIds.incrementAndGet() + "}";
    }

    private String create(Map<String, List<String>> form) {
        String path = ServerUtil.first(form, "path");
        File target = file(path);
        if (target == null || path.equals("/")) {
            return error(-7, "invalid path");
        }
        String rtype = String.valueOf(ServerUtil.first(form, "rtype"));
        if ("1".equals(ServerUtil.first(form, "isdir"))) {
            synchronized (lock) {
                if (target.exists() && "0".equals(rtype)) {
                    return error(-8, "already exists");
                }
                target.mkdirs();
            }
            return created(target);
        }
        String uploadId = String.valueOf(ServerUtil.first(form, "uploadid"));
        Upload u = uploads.get(uploadId);
        if (u == null) {
            return error(2, "unknown uploadid");
        }
        List<String> blocks;
        long size;
        try {
            blocks = md5List(ServerUtil.first(form, "block_list"));
            size = Long.parseLong(ServerUtil.first(form, "size"));
        } catch (RuntimeException e) {
            return error(2, "size and block_list required");
        }
        if (!u.path.equals(path) || u.size != size || !u.blocks.equals(blocks)) {
            return error(2, "path, size or block_list differ from precreate");
        }
        long total = 0;
        for (int i = 0; i < blocks.size(); i++) {
            byte[] part = u.parts.get(i);
            if (part == null || !ServerUtil.md5Hex(part, 0, part.length).equals(blocks.get(i))) {
                return error(10, "part " + i + " missing or not matching block_list");
            }
            total += part.length;
        }
        if (total != size) {
            return error(10, "parts hold " + total + " bytes, size says " + size);
        }
        synchronized (lock) {
            if (target.isDirectory() || (target.exists() && "0".equals(rtype))) {
                return error(-8, "already exists");
            }
            // Any rtype other than 0 and 3, including a missing one, renames on conflict. So rtype
            // 2 renames even when the existing file has the same block_list, whereas the real
            // service renames under rtype 2 only if the block_list differs.
            if (target.exists() && !"3".equals(rtype)) {
                target = renamed(target);
            }
            try {
                target.getParentFile().mkdirs();
                File tmp = File.createTempFile(".upload", ".tmp", target.getParentFile());
                try (OutputStream out = new FileOutputStream(tmp)) {
                    for (int i = 0; i < blocks.size(); i++) {
                        out.write(u.parts.get(i));
                    }
                }
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                return error(10, "cannot write: " + e.getMessage());
            }
            uploads.remove(uploadId);
        }
        return created(target);
    }

    private String created(File f) {
        String path = netPath(f);
        long time = f.lastModified() / 1000;
        return "{\"errno\":0,\"fs_id\":" + fsId(path) + (f.isFile() ? ",\"md5\":" + ServerUtil.quote(md5(f)) : "")
                + ",\"server_filename\":" + ServerUtil.quote(f.getName(), true) + ",\"category\":" + (f.isFile() ? category(f.getName()) : 6)
                + ",\"path\":" + ServerUtil.quote(path, true) + ",\"size\":" + (f.isFile() ? f.length() : 0)
                + ",\"ctime\":" + time + ",\"mtime\":" + time + ",\"isdir\":" + (f.isDirectory() ? 1 : 0)
                + ",\"name\":" + ServerUtil.quote(path, true) + "}";
    }

    /** name_yyyyMMdd_HHmmss.ext beside the taken name. */
    private static File renamed(File target) {
        String name = target.getName();
        int dot = name.lastIndexOf('.');
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File f = new File(target.getParentFile(), base + "_" + stamp + ext);
        for (int k = 1; f.exists(); k++) {
            f = new File(target.getParentFile(), base + "_" + stamp + "_" + k + ext);
        }
        return f;
    }

    // ---- filemanager ----

    private String fileManager(String opera, String body) {
        // Only delete is handled here, while the real filemanager also copies, moves and renames.
        // Its async parameter is ignored, so deletes always finish before the reply, and taskid is
        // always 0.
        if (!"delete".equals(opera)) {
            return error(2, "only opera=delete is supported");
        }
        // The app sends filelist unencoded (a raw JSON array), others send it URL-encoded.
        int at = body.indexOf("filelist=");
        if (at < 0) {
            return error(2, "filelist required");
        }
        String value = body.substring(at + "filelist=".length());
        int end = value.indexOf("]&");
        if (end >= 0) {
            value = value.substring(0, end + 1);
        } else if (value.startsWith("%5B") || value.startsWith("%5b")) {
            int amp = value.indexOf('&');
            value = ServerUtil.decode(amp < 0 ? value : value.substring(0, amp));
        }
        List<String> paths = new ArrayList<>();
        try {
            for (Object o : (List<?>) ServerUtil.parseJson(value.trim())) {
                paths.add(o instanceof Map ? String.valueOf(((Map<?, ?>) o).get("path")) : String.valueOf(o));
            }
        } catch (RuntimeException e) {
            return error(2, "filelist must be a JSON array of paths");
        }
        StringBuilder info = new StringBuilder();
        boolean failed = false;
        synchronized (lock) {
            for (String p : paths) {
                File f = file(p);
                int errno = f == null ? -7 : !f.exists() || f.equals(root) ? -9 : deleteTree(f) ? 0 : 10;
                failed |= errno != 0;
                info.append(info.length() > 0 ? "," : "").append("{\"errno\":").append(errno)
                        .append(",\"path\":").append(ServerUtil.quote(p, true)).append('}');
            }
        }
        return "{\"errno\":" + (failed ? 12 : 0) + ",\"info\":[" + info + "],\"request_id\":" + requestIds.incrementAndGet() + ",\"taskid\":0}";
    }

    private boolean deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        md5s.remove(netPath(f));
        return f.delete();
    }

    // ---- helpers ----

    /** The local file for a netdisk path, or null when the path is not absolute or climbs out. */
    private File file(String path) {
        if (path == null || !path.startsWith("/") || path.contains("\\") || path.indexOf('\0') >= 0) {
            return null;
        }
        File f = root;
        for (String seg : path.split("/")) {
            if (seg.isEmpty()) {
                continue;
            }
            if (seg.equals(".") || seg.equals("..")) {
                return null;
            }
            f = new File(f, seg);
        }
        return f;
    }

    private String netPath(File f) {
        String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        return "/" + rel;
    }

    /** A stable positive id from the path (first 6 bytes of its MD5). */
    static long fsId(String path) {
        String md5 = ServerUtil.md5Hex(path);
        return Long.parseLong(md5.substring(0, 12), 16) + 1;
    }

    private File findById(long id) {
        List<File> todo = new ArrayList<>();
        todo.add(root);
        while (!todo.isEmpty()) {
            File[] files = todo.remove(todo.size() - 1).listFiles();
            if (files == null) {
                continue;
            }
            for (File f : files) {
                if (fsId(netPath(f)) == id) {
                    return f;
                }
                if (f.isDirectory()) {
                    todo.add(f);
                }
            }
        }
        return null;
    }

    private String md5(File f) {
        String key = netPath(f);
        Object[] cached = md5s.get(key);
        if (cached != null && (Long) cached[0] == f.length() && (Long) cached[1] == f.lastModified()) {
            return (String) cached[2];
        }
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            md5s.put(key, new Object[]{f.length(), f.lastModified(), sb.toString()});
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    private static int category(String name) {
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        switch (ext) {
            case "mp4": case "mkv": case "avi": return 1;
            case "mp3": case "wav": case "flac": return 2;
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp": return 3;
            case "txt": case "pdf": case "epub": case "mobi": case "azw": case "azw3": case "fb2": case "doc":
            case "docx": case "xml": case "djvu": case "chm": case "html": case "htm": return 4;
            case "apk": case "exe": return 5;
            case "torrent": return 7;
            default: return 6;
        }
    }

    /** A JSON array of 32-hex MD5 strings. */
    private static List<String> md5List(String json) {
        List<String> out = new ArrayList<>();
        for (Object o : (List<?>) ServerUtil.parseJson(json)) {
            String s = String.valueOf(o).toLowerCase(Locale.ROOT);
            if (!s.matches("[0-9a-f]{32}")) {
                throw new IllegalArgumentException("not an md5: " + s);
            }
            out.add(s);
        }
        return out;
    }

    /** The bytes of the multipart part named "file", or null. */
    static byte[] filePart(String contentType, byte[] body) {
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            return null;
        }
        int b = contentType.toLowerCase(Locale.ROOT).indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int headStart = pos + delim.length;
            if (headStart + 2 <= body.length && body[headStart] == '-' && body[headStart + 1] == '-') {
                return null;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (headEnd < 0) {
                return null;
            }
            int dataEnd = indexOf(body, next, headEnd + 4);
            if (dataEnd < 0) {
                return null;
            }
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            if (Pattern.compile("(?im)^content-disposition:.*[;\\s]name=\"?file\"?\\s*(;|$)").matcher(head).find()) {
                return Arrays.copyOfRange(body, headEnd + 4, dataEnd);
            }
            pos = dataEnd + 2;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, List<String>> form(byte[] body) {
        return ServerUtil.parseForm(new String(body, StandardCharsets.UTF_8).trim(), new LinkedHashMap<>());
    }

    private static int intParam(Map<String, List<String>> q, String name, int dflt) {
        try {
            return Integer.parseInt(ServerUtil.first(q, name));
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private String error(int errno, String msg) {
        return error(errno, msg, "");
    }

    private String error(int errno, String msg, String extra) {
        return "{\"errno\":" + errno + ",\"errmsg\":" + ServerUtil.quote(msg, true) + extra + ",\"request_id\":" + requestIds.incrementAndGet() + "}";
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        ServerUtil.send(ex, code, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Usage: BaiduNetdiskServer &lt;port&gt; &lt;folder&gt; [access_token] */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: BaiduNetdiskServer <port> <folder> [access_token]");
            System.exit(2);
        }
        BaiduNetdiskServer s = new BaiduNetdiskServer(new File(args[1]), args.length > 2 ? args[2] : null);
        int port = s.start(Integer.parseInt(args[0]));
        System.out.println("Baidu netdisk stand-in on http://127.0.0.1:" + port + " (pan and d.pcs paths), files in " + args[1]);
    }
}
