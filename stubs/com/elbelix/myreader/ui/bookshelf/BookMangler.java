// Stand-in for the native reading engine (a JNI library not served by any registry here): reads metadata and covers of text-based book files in Java, draws covers, lists fonts; cannot convert AZW.
package com.elbelix.myreader.ui.bookshelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.Html;
import android.util.Xml;

import com.elbelix.myreader.common.EV_DOCUMENT_ERROR;
import com.elbelix.myreader.common.StoragePaths;
import com.elbelix.myreader.myreader;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The engine's static API. Metadata: EPUB (the OPF's Dublin Core entries), FB2 (title-info), HTML
 * (title and author meta), PDF (header, Info title/author, encryption), TXT and the remaining
 * formats (the file name). Covers: the image an EPUB's OPF names. Fonts: the font files in the
 * app's fonts/ folder and those registered, by family name.
 */
public class BookMangler {

    /**
     * Settings behind checkbid()/checkbkd(): the engine keeps no keys here, so both are empty
     * unless these system properties are set.
     */
    public static final String PROP_BID = "myreader.engine.bid";
    public static final String PROP_BKD = "myreader.engine.bkd";

    private static BookMangler instance;
    private static Context appContext;

    /** Family name to font file, for fonts registered through registerFonts. */
    private static final Map<String, String> registeredFonts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** uptime of the last suspendLongOperation call; scans give way for a moment after it. */
    private static volatile long suspendRequestedAt = -1;
    private static final long SUSPEND_WINDOW_MS = 200;

    private static final int MAX_ENTRY_BYTES = 16 * 1024 * 1024;

    private BookMangler(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static synchronized BookMangler getInstance(Context context) {
        if (instance == null) {
            instance = new BookMangler(context);
        } else if (appContext == null && context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        return instance;
    }

    /** Drops the engine instance; the next getInstance starts a fresh one. */
    public static synchronized void uninit() {
        instance = null;
    }

    /**
     * Asks running scans to give way to the UI thread: for a short while they pause between
     * steps.
     */
    public static void suspendLongOperation() {
        suspendRequestedAt = SystemClock.uptimeMillis();
    }

    private static void yieldIfSuspended() {
        long at = suspendRequestedAt;
        if (at >= 0) {
            long left = at + SUSPEND_WINDOW_MS - SystemClock.uptimeMillis();
            if (left > 0) {
                try {
                    Thread.sleep(Math.min(left, SUSPEND_WINDOW_MS));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private static Context context() {
        return appContext != null ? appContext : myreader.instance;
    }

    // ---------------------------------------------------------------- keys

    public static String checkbid() {
        return System.getProperty(PROP_BID, "");
    }

    public static String checkbkd() {
        return System.getProperty(PROP_BKD, "");
    }

    // ---------------------------------------------------------------- storage

    /**
     * "primary" gives the external storage root; another volume's name (its UUID, as used in
     * document ids like "1234-ABCD:Books/a.epub") gives that volume's root when it is mounted;
     * otherwise null.
     */
    public static String getMountRootByShortcut(String shortcut) {
        if (shortcut == null || shortcut.isEmpty()) {
            return null;
        }
        if ("primary".equalsIgnoreCase(shortcut)) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        Context ctx = context();
        if (ctx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
            if (sm != null) {
                for (StorageVolume volume : sm.getStorageVolumes()) {
                    if (shortcut.equalsIgnoreCase(volume.getUuid())
                            && Environment.MEDIA_MOUNTED.equals(volume.getState())
                            && volume.getDirectory() != null) {
                        return volume.getDirectory().getAbsolutePath();
                    }
                }
            }
        }
        File root = new File("/storage/" + shortcut);
        if (root.isDirectory() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(root))) {
            return root.getAbsolutePath();
        }
        return null;
    }

    // ---------------------------------------------------------------- fonts

    private static File fontsDir() {
        Context ctx = context();
        String root = ctx != null ? StoragePaths.getRootDirPath(ctx) : StoragePaths.getDefaultRootDir();
        return new File(root, "fonts");
    }

    private static boolean isFontFile(File f) {
        String n = f.getName().toLowerCase(Locale.ROOT);
        return f.isFile() && (n.endsWith(".ttf") || n.endsWith(".otf") || n.endsWith(".ttc"));
    }

    /** Family names of the fonts in the app's fonts/ folder and of those registered, sorted. */
    public static String[] getFontFaceList() {
        Map<String, String> faces = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        File[] files = fontsDir().listFiles();
        if (files != null) {
            for (File f : files) {
                if (isFontFile(f)) {
                    String family = readFontFamily(f);
                    if (family != null && !faces.containsKey(family)) {
                        faces.put(family, f.getAbsolutePath());
                    }
                }
            }
        }
        synchronized (registeredFonts) {
            for (Map.Entry<String, String> e : registeredFonts.entrySet()) {
                if (!faces.containsKey(e.getKey()) && new File(e.getValue()).isFile()) {
                    faces.put(e.getKey(), e.getValue());
                }
            }
        }
        // The device's own families are always offered too (the engine registers the system fonts).
        for (String family : new String[]{"Roboto", "Noto Serif", "Droid Sans Mono"}) {
            if (!faces.containsKey(family)) {
                faces.put(family, "");
            }
        }
        return faces.keySet().toArray(new String[0]);
    }

    /**
     * Registers a font file, or every font file of a folder. Returns true when at least one
     * family was read.
     */
    public static boolean registerFonts(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        File[] files = file.isDirectory() ? file.listFiles() : new File[]{file};
        boolean any = false;
        if (files != null) {
            for (File f : files) {
                if (isFontFile(f)) {
                    String family = readFontFamily(f);
                    if (family != null) {
                        synchronized (registeredFonts) {
                            registeredFonts.put(family, f.getAbsolutePath());
                        }
                        any = true;
                    }
                }
            }
        }
        return any;
    }

    private static String fontFileOf(String family) {
        if (family == null) {
            return null;
        }
        synchronized (registeredFonts) {
            if (registeredFonts.containsKey(family)) {
                return registeredFonts.get(family);
            }
        }
        File[] files = fontsDir().listFiles();
        if (files != null) {
            for (File f : files) {
                if (isFontFile(f) && family.equalsIgnoreCase(readFontFamily(f))) {
                    return f.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * The family name (name id 1) from a TrueType/OpenType file's name table (first font of a
     * collection); the file name without extension when the table cannot be read.
     */
    static String readFontFamily(File file) {
        String fallback = file.getName().replaceFirst("\\.[^.]*$", "");
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long base = 0;
            int tag = raf.readInt();
            if (tag == 0x74746366) { // "ttcf"
                raf.readInt(); // version
                int count = raf.readInt();
                if (count <= 0) {
                    return fallback;
                }
                base = raf.readInt() & 0xFFFFFFFFL;
                raf.seek(base);
                raf.readInt();
            }
            int numTables = raf.readUnsignedShort();
            raf.skipBytes(6);
            long nameOffset = -1;
            for (int i = 0; i < numTables; i++) {
                int t = raf.readInt();
                raf.readInt();
                long offset = raf.readInt() & 0xFFFFFFFFL;
                raf.readInt();
                if (t == 0x6E616D65) { // "name"
                    nameOffset = offset;
                }
            }
            if (nameOffset < 0) {
                return fallback;
            }
            raf.seek(nameOffset);
            raf.readUnsignedShort();
            int count = raf.readUnsignedShort();
            int stringOffset = raf.readUnsignedShort();
            String mac = null;
            for (int i = 0; i < count; i++) {
                int platform = raf.readUnsignedShort();
                raf.readUnsignedShort();
                int language = raf.readUnsignedShort();
                int nameId = raf.readUnsignedShort();
                int length = raf.readUnsignedShort();
                int offset = raf.readUnsignedShort();
                if (nameId != 1 || length <= 0) {
                    continue;
                }
                long here = raf.getFilePointer();
                byte[] bytes = new byte[length];
                raf.seek(nameOffset + stringOffset + offset);
                raf.readFully(bytes);
                raf.seek(here);
                if (platform == 3 || platform == 0) {
                    String s = new String(bytes, StandardCharsets.UTF_16BE).trim();
                    // English (0x409) names win; another language's name is kept if nothing else.
                    if (!s.isEmpty() && (language == 0x409 || platform == 0)) {
                        return s;
                    }
                    if (!s.isEmpty() && mac == null) {
                        mac = s;
                    }
                } else if (platform == 1 && mac == null) {
                    mac = new String(bytes, StandardCharsets.ISO_8859_1).trim();
                }
            }
            return mac != null && !mac.isEmpty() ? mac : fallback;
        } catch (IOException | RuntimeException e) {
            return fallback;
        }
    }

    // ---------------------------------------------------------------- conversion

    /** The stand-in has no AZW decoder: nothing is written and the conversion reports failure. */
    public static boolean converAzwBook(String src, String dst) {
        return false;
    }

    // ---------------------------------------------------------------- metadata

    /**
     * Fills the file's format, title, authors, language, description, keywords and series.
     * Returns false (with fileInfo.error set) for a missing or unreadable file, an EPUB/FB2/PDF
     * whose content cannot be read, an encrypted PDF, or a file of unknown format.
     */
    public static boolean scanBookFileInfo(FileInfo fileInfo) {
        if (fileInfo == null || fileInfo.pathname == null) {
            return false;
        }
        File file = new File(fileInfo.pathname);
        if (fileInfo.filename == null) {
            fileInfo.filename = file.getName();
        }
        if (fileInfo.format == null) {
            fileInfo.format = BookFormat.byExtension(fileInfo.pathname);
        }
        if (fileInfo.format != null) {
            fileInfo.formatNativeId = fileInfo.format.getNativeId();
        }
        if (!file.isFile() || !file.canRead()) {
            fileInfo.error = EV_DOCUMENT_ERROR.EV_DOCUMENT_ERROR_FILE.code;
            return false;
        }
        fileInfo.size = (int) Math.min(Integer.MAX_VALUE, file.length());
        if (fileInfo.title == null || fileInfo.title.isEmpty()) {
            fileInfo.title = BookFileUtils.getFileTitle(fileInfo.pathname);
        }
        if (fileInfo.format == null) {
            fileInfo.error = EV_DOCUMENT_ERROR.EV_DOCUMENT_ERROR_INVALID.code;
            return false;
        }
        boolean ok;
        try {
            switch (fileInfo.format) {
                case EPUB:
                    ok = scanEpub(file, fileInfo);
                    break;
                case FB2:
                    ok = scanFb2(file, fileInfo);
                    break;
                case HTML:
                    ok = scanHtml(file, fileInfo);
                    break;
                case PDF:
                    ok = scanPdf(file, fileInfo);
                    break;
                default:
                    // TXT and the formats the stand-in cannot open: the file name is the title.
                    ok = true;
                    break;
            }
        } catch (Exception e) {
            ok = false;
        }
        if (!ok && fileInfo.error == 0) {
            fileInfo.error = EV_DOCUMENT_ERROR.EV_DOCUMENT_ERROR_INVALID.code;
        }
        return ok;
    }

    private static byte[] readEntry(ZipFile zip, ZipEntry entry) throws IOException {
        if (entry == null || entry.getSize() > MAX_ENTRY_BYTES) {
            return null;
        }
        try (InputStream in = zip.getInputStream(entry)) {
            return readAll(in, MAX_ENTRY_BYTES);
        }
    }

    private static byte[] readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            if (out.size() > max) {
                throw new IOException("entry too large");
            }
            yieldIfSuspended();
        }
        return out.toByteArray();
    }

    private static ZipEntry findEntry(ZipFile zip, String name) {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            // Some books encode spaces and other characters in OPF hrefs.
            entry = zip.getEntry(android.net.Uri.decode(name));
        }
        return entry;
    }

    private static String localName(String name) {
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    private static XmlPullParser parser(byte[] bytes) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        p.setInput(new java.io.ByteArrayInputStream(bytes), null);
        return p;
    }

    /** Path of the OPF inside an EPUB, from META-INF/container.xml. */
    private static String opfPath(ZipFile zip) throws Exception {
        byte[] container = readEntry(zip, zip.getEntry("META-INF/container.xml"));
        if (container != null) {
            XmlPullParser p = parser(container);
            for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                if (ev == XmlPullParser.START_TAG && "rootfile".equals(localName(p.getName()))) {
                    String path = p.getAttributeValue(null, "full-path");
                    if (path != null && !path.isEmpty()) {
                        return path;
                    }
                }
            }
        }
        // No container: the first .opf in the archive.
        java.util.Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            if (e.getName().toLowerCase(Locale.ROOT).endsWith(".opf")) {
                return e.getName();
            }
        }
        return null;
    }

    /** The parsed parts of an OPF that the engine uses. */
    private static class Opf {
        String title;
        List<String> creators = new ArrayList<>();
        String language;
        String description;
        List<String> subjects = new ArrayList<>();
        String series;
        int seriesIndex;
        String coverId;
        String coverHref;
        Map<String, String> hrefById = new HashMap<>();
        Map<String, String> typeById = new HashMap<>();
    }

    private static Opf readOpf(ZipFile zip, String opfPath) throws Exception {
        byte[] bytes = readEntry(zip, findEntry(zip, opfPath));
        if (bytes == null) {
            return null;
        }
        Opf opf = new Opf();
        XmlPullParser p = parser(bytes);
        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev != XmlPullParser.START_TAG) {
                continue;
            }
            String local = localName(p.getName());
            if ("title".equals(local) || "creator".equals(local) || "language".equals(local)
                    || "description".equals(local) || "subject".equals(local)) {
                // Dublin Core entries (dc:title, dc:creator, ...); markup inside is reduced to text.
                String text = collectText(p, local);
                if (text.isEmpty()) {
                    continue;
                }
                switch (local) {
                    case "title":
                        if (opf.title == null) {
                            opf.title = text;
                        }
                        break;
                    case "creator":
                        opf.creators.add(text);
                        break;
                    case "language":
                        if (opf.language == null) {
                            opf.language = text;
                        }
                        break;
                    case "description":
                        if (opf.description == null) {
                            opf.description = text;
                        }
                        break;
                    default:
                        opf.subjects.add(text);
                        break;
                }
            } else if ("meta".equals(local)) {
                String metaName = p.getAttributeValue(null, "name");
                String content = p.getAttributeValue(null, "content");
                if ("cover".equals(metaName)) {
                    opf.coverId = content;
                } else if ("calibre:series".equals(metaName)) {
                    opf.series = content;
                } else if ("calibre:series_index".equals(metaName) && content != null) {
                    try {
                        opf.seriesIndex = (int) Double.parseDouble(content);
                    } catch (NumberFormatException ignored) {
                        opf.seriesIndex = 0;
                    }
                }
            } else if ("item".equals(local)) {
                String id = p.getAttributeValue(null, "id");
                String href = p.getAttributeValue(null, "href");
                String type = p.getAttributeValue(null, "media-type");
                String properties = p.getAttributeValue(null, "properties");
                if (id != null && href != null) {
                    opf.hrefById.put(id, href);
                    opf.typeById.put(id, type);
                }
                if (properties != null && properties.contains("cover-image") && href != null) {
                    opf.coverHref = href;
                }
            }
        }
        if (opf.coverHref == null && opf.coverId != null) {
            opf.coverHref = opf.hrefById.get(opf.coverId);
        }
        return opf;
    }

    private static String resolve(String opfPath, String href) {
        int slash = opfPath.lastIndexOf('/');
        String base = slash >= 0 ? opfPath.substring(0, slash + 1) : "";
        String path = base + href;
        // Resolve "../" and "./" segments.
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (part.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else if (!part.isEmpty() && !part.equals(".")) {
                parts.add(part);
            }
        }
        return android.text.TextUtils.join("/", parts);
    }

    private static boolean scanEpub(File file, FileInfo fi) throws Exception {
        try (ZipFile zip = new ZipFile(file)) {
            String opfPath = opfPath(zip);
            if (opfPath == null) {
                return false;
            }
            Opf opf = readOpf(zip, opfPath);
            if (opf == null) {
                return false;
            }
            if (opf.title != null) {
                fi.title = opf.title;
            }
            if (!opf.creators.isEmpty()) {
                fi.authors = android.text.TextUtils.join(", ", opf.creators);
            }
            fi.language = opf.language;
            fi.description = opf.description;
            if (!opf.subjects.isEmpty()) {
                fi.keywords = android.text.TextUtils.join(", ", opf.subjects);
            }
            fi.series = opf.series;
            fi.seriesNumber = opf.seriesIndex;
            return true;
        }
    }

    /** FB2 content: the file itself, or the first .fb2 entry of a .fb2.zip. */
    private static byte[] fb2Bytes(File file) throws IOException {
        if (file.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
            try (ZipFile zip = new ZipFile(file)) {
                java.util.Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    if (e.getName().toLowerCase(Locale.ROOT).endsWith(".fb2")) {
                        return readEntry(zip, e);
                    }
                }
            }
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in, MAX_ENTRY_BYTES * 4);
        }
    }

    private static boolean scanFb2(File file, FileInfo fi) throws Exception {
        byte[] bytes = fb2Bytes(file);
        if (bytes == null) {
            return false;
        }
        XmlPullParser p = parser(bytes);
        boolean inTitleInfo = false;
        boolean inAuthor = false;
        boolean sawRoot = false;
        String first = null, middle = null, last = null, nick = null;
        List<String> authors = new ArrayList<>();
        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev == XmlPullParser.START_TAG) {
                String local = localName(p.getName());
                if ("FictionBook".equals(local)) {
                    sawRoot = true;
                } else if ("title-info".equals(local)) {
                    inTitleInfo = true;
                } else if (inTitleInfo) {
                    switch (local) {
                        case "author":
                            inAuthor = true;
                            first = middle = last = nick = null;
                            break;
                        case "first-name":
                            if (inAuthor) first = p.nextText().trim();
                            break;
                        case "middle-name":
                            if (inAuthor) middle = p.nextText().trim();
                            break;
                        case "last-name":
                            if (inAuthor) last = p.nextText().trim();
                            break;
                        case "nickname":
                            if (inAuthor) nick = p.nextText().trim();
                            break;
                        case "book-title":
                            String title = p.nextText().trim();
                            if (!title.isEmpty()) {
                                fi.title = title;
                            }
                            break;
                        case "lang":
                            fi.language = p.nextText().trim();
                            break;
                        case "keywords":
                            fi.keywords = p.nextText().trim();
                            break;
                        case "annotation":
                            fi.description = collectText(p, "annotation");
                            break;
                        case "sequence":
                            fi.series = p.getAttributeValue(null, "name");
                            String number = p.getAttributeValue(null, "number");
                            if (number != null) {
                                try {
                                    fi.seriesNumber = Integer.parseInt(number.trim());
                                } catch (NumberFormatException ignored) {
                                    fi.seriesNumber = 0;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else if (ev == XmlPullParser.END_TAG) {
                String local = localName(p.getName());
                if ("title-info".equals(local)) {
                    break;
                }
                if (inAuthor && "author".equals(local)) {
                    inAuthor = false;
                    StringBuilder name = new StringBuilder();
                    for (String part : new String[]{first, middle, last}) {
                        if (part != null && !part.isEmpty()) {
                            if (name.length() > 0) name.append(' ');
                            name.append(part);
                        }
                    }
                    if (name.length() == 0 && nick != null) {
                        name.append(nick);
                    }
                    if (name.length() > 0) {
                        authors.add(name.toString());
                    }
                }
            }
            yieldIfSuspended();
        }
        if (!authors.isEmpty()) {
            fi.authors = android.text.TextUtils.join(", ", authors);
        }
        return sawRoot;
    }

    /** The text inside an element (children's text joined), leaving the parser at its end tag. */
    private static String collectText(XmlPullParser p, String element) throws Exception {
        StringBuilder sb = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int ev = p.next();
            if (ev == XmlPullParser.START_TAG) {
                depth++;
            } else if (ev == XmlPullParser.END_TAG) {
                depth--;
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
                    sb.append(' ');
                }
            } else if (ev == XmlPullParser.TEXT) {
                sb.append(p.getText());
            } else if (ev == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return sb.toString().replaceAll("\\s+", " ").trim();
    }

    private static final Pattern HTML_TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern HTML_LANG = Pattern.compile("<html[^>]*\\blang\\s*=\\s*[\"']?([A-Za-z-]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern HTML_META = Pattern.compile("<meta\\s+[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern HTML_ATTR = Pattern.compile("(\\w+)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)");
    private static final Pattern HTML_CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?([\\w-]+)", Pattern.CASE_INSENSITIVE);

    private static boolean scanHtml(File file, FileInfo fi) throws IOException {
        byte[] head;
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[65536];
            int n = 0;
            int r;
            while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) {
                n += r;
            }
            head = java.util.Arrays.copyOf(buf, n);
        }
        Charset charset = StandardCharsets.UTF_8;
        Matcher cs = HTML_CHARSET.matcher(new String(head, StandardCharsets.ISO_8859_1));
        if (cs.find()) {
            try {
                charset = Charset.forName(cs.group(1));
            } catch (RuntimeException ignored) {
                charset = StandardCharsets.UTF_8;
            }
        }
        String text = new String(head, charset);
        Matcher m = HTML_TITLE.matcher(text);
        if (m.find()) {
            String title = Html.fromHtml(m.group(1)).toString().replaceAll("\\s+", " ").trim();
            if (!title.isEmpty()) {
                fi.title = title;
            }
        }
        m = HTML_LANG.matcher(text);
        if (m.find()) {
            fi.language = m.group(1);
        }
        m = HTML_META.matcher(text);
        while (m.find()) {
            Map<String, String> attrs = new HashMap<>();
            Matcher a = HTML_ATTR.matcher(m.group());
            while (a.find()) {
                attrs.put(a.group(1).toLowerCase(Locale.ROOT), a.group(2).replaceAll("^[\"']|[\"']$", ""));
            }
            String name = attrs.get("name");
            String content = attrs.get("content");
            if (name == null || content == null) {
                continue;
            }
            switch (name.toLowerCase(Locale.ROOT)) {
                case "author":
                case "dc.creator":
                    fi.authors = content;
                    break;
                case "description":
                    fi.description = content;
                    break;
                case "keywords":
                    fi.keywords = content;
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    private static final Pattern PDF_TITLE = Pattern.compile("/Title\\s*\\(((?:\\\\.|[^\\\\)])*)\\)");
    private static final Pattern PDF_AUTHOR = Pattern.compile("/Author\\s*\\(((?:\\\\.|[^\\\\)])*)\\)");

    private static boolean scanPdf(File file, FileInfo fi) throws IOException {
        long length = file.length();
        byte[] start;
        byte[] end;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            start = new byte[(int) Math.min(length, 65536)];
            raf.readFully(start);
            long tail = Math.min(length, 65536);
            end = new byte[(int) tail];
            raf.seek(length - tail);
            raf.readFully(end);
        }
        String head = new String(start, StandardCharsets.ISO_8859_1);
        if (!head.startsWith("%PDF-")) {
            return false;
        }
        String both = head + new String(end, StandardCharsets.ISO_8859_1);
        Matcher m = PDF_TITLE.matcher(both);
        if (m.find()) {
            String title = pdfString(m.group(1));
            if (!title.isEmpty()) {
                fi.title = title;
            }
        }
        m = PDF_AUTHOR.matcher(both);
        if (m.find()) {
            String author = pdfString(m.group(1));
            if (!author.isEmpty()) {
                fi.authors = author;
            }
        }
        if (both.contains("/Encrypt")) {
            // The engine opens no encrypted document without its password.
            fi.error = EV_DOCUMENT_ERROR.EV_DOCUMENT_ERROR_ENCRYPTED.code;
            return false;
        }
        return true;
    }

    /** A PDF literal string (escapes resolved; UTF-16 when it starts with a byte order mark). */
    private static String pdfString(String raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\' && i + 1 < raw.length()) {
                char n = raw.charAt(++i);
                switch (n) {
                    case 'n': out.write('\n'); break;
                    case 'r': out.write('\r'); break;
                    case 't': out.write('\t'); break;
                    case 'b': out.write('\b'); break;
                    case 'f': out.write('\f'); break;
                    default:
                        if (n >= '0' && n <= '7') {
                            int v = n - '0';
                            int k = 0;
                            while (k < 2 && i + 1 < raw.length() && raw.charAt(i + 1) >= '0' && raw.charAt(i + 1) <= '7') {
                                v = v * 8 + (raw.charAt(++i) - '0');
                                k++;
                            }
                            out.write(v & 0xFF);
                        } else {
                            out.write(n);
                        }
                }
            } else {
                out.write(c & 0xFF);
            }
        }
        byte[] b = out.toByteArray();
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
            return new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE).trim();
        }
        return new String(b, StandardCharsets.ISO_8859_1).trim();
    }

    // ---------------------------------------------------------------- covers

    /**
     * The cover image bytes of an EPUB whose OPF names one (the "cover" meta or a cover-image
     * item); null for other formats and for books without a named cover.
     */
    public static byte[] scanBookCover(String path, String password) {
        if (path == null || BookFormat.byExtension(path) != BookFormat.EPUB) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try (ZipFile zip = new ZipFile(file)) {
            String opfPath = opfPath(zip);
            if (opfPath == null) {
                return null;
            }
            Opf opf = readOpf(zip, opfPath);
            if (opf == null || opf.coverHref == null) {
                return null;
            }
            byte[] bytes = readEntry(zip, findEntry(zip, resolve(opfPath, opf.coverHref)));
            if (bytes == null || bytes.length == 0) {
                return null;
            }
            // Only image data that decodes counts (a cover may name an XHTML page instead), so
            // callers can decode what they get.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length) != null ? bytes : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static final int[] COVER_COLORS = {
            0xFF3F51B5, 0xFF00796B, 0xFF8E24AA, 0xFFC62828, 0xFF455A64, 0xFF6D4C41, 0xFF2E7D32, 0xFF1565C0
    };

    /**
     * Draws a cover on bitmap: the image in data when it decodes, otherwise a plain background
     * (its colour chosen by the title) with the title, the author and the series written in the
     * given font family. seriesNumber is shown after the series name when positive; bpp is the
     * bitmap depth the caller asks for (the bitmap's own config is used).
     */
    @SuppressLint("DefaultLocale")
    public static void drawBookCover(Bitmap bitmap, byte[] data, String fontFace, String title, String author,
                                     String series, int seriesNumber, int bpp) {
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return;
        }
        Canvas canvas = new Canvas(bitmap);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (data != null && data.length > 0) {
            Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (image != null) {
                canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), new Rect(0, 0, w, h),
                        new Paint(Paint.FILTER_BITMAP_FLAG));
                return;
            }
        }
        String titleText = title != null ? title : "";
        int color = COVER_COLORS[(titleText.hashCode() & 0x7FFFFFFF) % COVER_COLORS.length];
        canvas.drawColor(color);

        Typeface typeface = null;
        String fontFile = fontFileOf(fontFace);
        if (fontFile != null) {
            try {
                typeface = Typeface.createFromFile(fontFile);
            } catch (RuntimeException ignored) {
                typeface = null;
            }
        }
        if (typeface == null) {
            typeface = Typeface.create(fontFace, Typeface.NORMAL);
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.create(typeface, Typeface.BOLD));
        int margin = Math.max(2, w / 12);
        float titleSize = Math.max(8f, w / 9f);
        paint.setTextSize(titleSize);
        float y = h * 0.2f;
        for (String line : wrap(titleText, paint, w - 2 * margin, 5)) {
            y += titleSize * 1.2f;
            canvas.drawText(line, margin, y, paint);
        }

        paint.setTypeface(typeface);
        float authorSize = Math.max(6f, w / 14f);
        paint.setTextSize(authorSize);
        paint.setColor(0xE6FFFFFF);
        float ay = h - margin - authorSize * 0.4f;
        List<String> authorLines = wrap(author != null ? author : "", paint, w - 2 * margin, 2);
        for (int i = authorLines.size() - 1; i >= 0; i--) {
            canvas.drawText(authorLines.get(i), margin, ay, paint);
            ay -= authorSize * 1.2f;
        }
        if (series != null && !series.isEmpty()) {
            String s = seriesNumber > 0 ? series + " #" + seriesNumber : series;
            paint.setTextSize(authorSize * 0.9f);
            List<String> lines = wrap(s, paint, w - 2 * margin, 1);
            if (!lines.isEmpty()) {
                canvas.drawText(lines.get(0), margin, ay, paint);
            }
        }
    }

    /** Splits text into at most maxLines lines that fit width (the last one cut with "…"). */
    private static List<String> wrap(String text, Paint paint, float width, int maxLines) {
        List<String> lines = new ArrayList<>();
        String rest = text.trim();
        while (!rest.isEmpty() && lines.size() < maxLines) {
            int n = paint.breakText(rest, true, Math.max(1f, width), null);
            if (n <= 0) {
                n = 1;
            }
            if (n < rest.length()) {
                int space = rest.lastIndexOf(' ', n);
                if (space > 0) {
                    n = space;
                }
            }
            String line = rest.substring(0, n).trim();
            rest = rest.substring(n).trim();
            if (lines.size() == maxLines - 1 && !rest.isEmpty()) {
                line = line.length() > 1 ? line.substring(0, line.length() - 1) + "…" : line;
                rest = "";
            }
            lines.add(line);
        }
        return lines;
    }
}
