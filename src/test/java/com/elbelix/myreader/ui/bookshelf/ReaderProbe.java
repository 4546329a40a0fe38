package com.elbelix.myreader.ui.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.elbelix.myreader.AppHost;
import com.elbelix.myreader.MainActivity;
import com.elbelix.myreader.R;
import com.elbelix.myreader.common.StoragePaths;
import com.google.android.material.tabs.TabLayout;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The reader (issue 5): books added to the shelf by the app's importer, opened by a tap on the shelf. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReaderProbe {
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
            for (int p = 1; p <= 14; p++) {
                sb.append("Paragraph ").append(p).append(" of chapter ").append(c)
                        .append(". The quick brown fox jumps over the lazy dog near the river bank. ");
                if (p == 5 && c > 1) sb.append("Here the harpoon of chapter ").append(c).append(" lies. ");
                sb.append("The end of this paragraph comes now.\n\n");
            }
        }
        return sb.toString();
    }

    static byte[] epubBook() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Sea Tales</dc:title><dc:creator>Ann Writer</dc:creator></metadata>"
                    + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap>"
                    + "<navPoint id=\"n1\"><navLabel><text>The Harbour</text></navLabel><content src=\"c1.xhtml\"/></navPoint>"
                    + "<navPoint id=\"n2\"><navLabel><text>The Storm</text></navLabel><content src=\"c2.xhtml\"/></navPoint></navMap></ncx>");
            put(zip, "OEBPS/c1.xhtml", xhtml("The Harbour", "Boats rest in the harbour"));
            put(zip, "OEBPS/c2.xhtml", xhtml("The Storm", "Waves rise in the storm"));
        }
        return out.toByteArray();
    }

    private static String xhtml(String title, String line) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>")
                .append(title).append("</title><style>p{}</style></head><body><h1>").append(title).append("</h1>");
        for (int i = 1; i <= 30; i++) sb.append("<p>").append(line).append(", part ").append(i).append(". It goes on &amp; on.</p>");
        return sb.append("</body></html>").toString();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    static String fb2Book() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\">"
                + "<description><title-info><book-title>Forest Notes</book-title><author><first-name>Ivan</first-name><last-name>Lesov</last-name></author></title-info></description><body>");
        for (String t : new String[] {"Spring Woods", "Winter Woods"}) {
            sb.append("<section><title><p>").append(t).append("</p></title>");
            for (int i = 1; i <= 30; i++) sb.append("<p>").append(t).append(" line ").append(i).append(". Birds sing in the trees.</p>");
            sb.append("</section>");
        }
        return sb.append("</body><binary id=\"x\">AAAA</binary></FictionBook>").toString();
    }

    static String htmlBook() {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><title>Garden Guide</title><script>var x = 1;</script></head><body>");
        for (String t : new String[] {"Roses", "Tulips"}) {
            sb.append("<h2>").append(t).append("</h2>");
            for (int i = 1; i <= 30; i++) sb.append("<p>").append(t).append(" need water, note ").append(i).append(".</p>");
        }
        return sb.append("</body></html>").toString();
    }

    // ---- the user's path: consent, a book on the shelf, a tap on it ----

    private File bookFile(String name, byte[] data) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** Starts the app, accepts, and adds the books as the shelf's importer does. */
    private void shelfWith(File... books) throws Exception {
        host.launch();
        host.click("base_okBtn");
        for (File f : books) {
            assertTrue(f.getName(), new BookshelfViewModel().addBookFromFile(host.ctx, f.getAbsolutePath(), System.currentTimeMillis()));
        }
        host.click("navigation_library");
        host.click("navigation_bookshelf");
    }

    /** Taps the shelf row showing this title. */
    private ReaderViewActivity tapBook(String title) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        do {
            ListView list = (ListView) host.find("bs_listview");
            for (int i = 0; i < list.getCount(); i++) {
                if (title.equals(((BookRecord) list.getItemAtPosition(i)).title)) {
                    host.click("bs_listview#" + i);
                    assertTrue(host.top() instanceof ReaderViewActivity);
                    return (ReaderViewActivity) host.top();
                }
            }
            host.waitFor(0.05);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no row " + title + ": " + host.screen());
    }

    private ReaderViewActivity open(String name, byte[] data, String title) throws Exception {
        shelfWith(bookFile(name, data));
        return tapBook(title);
    }

    /** A finger's tap on the page at this fraction of its width. */
    private void tap(ReaderViewActivity rva, float xFraction) {
        View s = rva.readerView.getSurface();
        float x = s.getWidth() * xFraction, y = s.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }


    @Test
    public void probe() throws Exception {
        shelfWith(bookFile("sea.txt", txtBook().getBytes(StandardCharsets.UTF_8)), bookFile("sea.epub", epubBook()),
                bookFile("forest.fb2", fb2Book().getBytes(StandardCharsets.UTF_8)), bookFile("garden.html", htmlBook().getBytes(StandardCharsets.UTF_8)),
                bookFile("scan.pdf", "%PDF-1.4\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1)));
        host.waitFor(1);
        System.out.println("[probe] " + host.screen());
        ReaderViewActivity rva = tapBook("sea.txt");
        ReaderView rv = rva.readerView;
        System.out.println("[probe] pages " + rv.getPageCount() + " size " + rv.getSurface().getWidth() + "x" + rv.getSurface().getHeight() + " t=" + System.currentTimeMillis() + " " + new java.util.Date());
        StringBuilder sb = new StringBuilder();
        for (String n : new String[]{"marginLeft","marginTop","lineHeight","linesPerPage","indent","page"}) {
            java.lang.reflect.Field f = ReaderView.class.getDeclaredField(n); f.setAccessible(true); sb.append(n).append('=').append(f.get(rv)).append(' ');
        }
        java.lang.reflect.Field lf = ReaderView.class.getDeclaredField("lines"); lf.setAccessible(true);
        java.util.List<int[]> ls = (java.util.List<int[]>) lf.get(rv);
        for (int i = 0; i < 4; i++) sb.append(java.util.Arrays.toString(ls.get(i)));
        System.out.println("[probe] density " + ReaderViewActivity.getDensityFactor() + " " + sb);
        host.longClick("readerViewSurface");
        System.out.println("[probe] " + host.screen());
        host.click("imageButtonSelectionMark");
        System.out.println("[probe] notes " + rv.getBookInfo().getAllBookmarksOnlyNotes());
        host.click("readerViewSurface");
        host.click("imageButtonFontSize");
        System.out.println("[probe] " + host.screen());
        host.click("listViewSettingOptions#1");
        System.out.println("[probe] " + host.screen());
        RadioGroup sizes = (RadioGroup) host.find("radioGroupSelections");
        sizes.getChildAt(20).performClick();
        host.settle();
        System.out.println("[probe] pages " + rv.getPageCount() + " font " + rva.getFontSize());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        System.out.println("[probe] t=" + System.currentTimeMillis());
        host.back(); host.back(); host.back();
        System.out.println("[probe] " + host.screen());
        BookDatabase db = new BookDatabase(host.ctx);
        System.out.println("[probe] stats " + db.getReadingStatsSince(0).size() + " today " + db.getReadingTimeToday());
    }
}
