// Stands in for the native reading engine's view (whose library is in no registry here): a plain Java view that opens TXT, HTML, FB2 and EPUB text, lays it out in pages and draws them.
package com.elbelix.myreader.ui.bookshelf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.elbelix.myreader.R;
import com.elbelix.myreader.common.MessageDialog;
import com.elbelix.myreader.common.ScrollFlinger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ReaderView {

    public interface CommandCallback {
        void fail();

        void onNewSelection(Selection selection);
    }

    /** The activity, under the two names its callers use. */
    public ReaderViewActivity readerActivity;
    public ReaderViewActivity readerViewActivity;
    /** Made on the first fling in scroll mode, once the activity's layout exists. */
    public ScrollFlinger scrollFlinger;

    private final BookMangler engine;
    private SettingsProperties props;
    private final Surface surface;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint footerPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint();
    private BookHistory history;

    private Document doc;
    private String bookPath;
    private BookInfo bookInfo;

    /** Laid-out lines: {start, end, flags} into doc.text; flags 1 = paragraph indent, 2 = heading. */
    private final ArrayList<int[]> lines = new ArrayList<>();
    private int viewWidth, viewHeight;
    private int marginLeft, marginTop, lineHeight = 1, linesPerPage = 1, indent, ascent;
    private int backgroundColor = 0xFFFCFCFC, textColor = 0xFF000000;
    private int page;
    private boolean scrollMode;
    private int scrollY;
    /** Text offset to show once the text is laid out (the saved position on opening). */
    private int pendingOffset = -1;

    private int selStart = -1, selEnd = -1;
    private boolean handlesShown;
    private int hitStart = -1, hitEnd = -1;
    private TocMarksDialog tocDialog;

    public ReaderView(ReaderViewActivity activity, BookMangler engine, SettingsProperties props) {
        this.readerActivity = activity;
        this.readerViewActivity = activity;
        this.engine = engine;
        this.props = props != null ? props : new SettingsProperties();
        this.surface = new Surface(activity);
        this.scrollMode = "0".equals(this.props.getProperty(Settings.PROP_PAGE_VIEW_MODE));
    }

    // ---- opening and closing ----

    public void loadBook(BookRecord record, Runnable onSuccess, Runnable onError) {
        String path = record == null ? null : record.fileName != null ? record.fileName : record.filePath;
        openBookPath(path, onSuccess, onError);
    }

    public void openBookPath(String path, Runnable onSuccess, Runnable onError) {
        byte[] data = null;
        if (path != null && new File(path).isFile()) {
            try (InputStream in = new FileInputStream(path)) {
                data = readAll(in);
            } catch (IOException e) {
                data = null;
            }
        }
        open(data, path, onSuccess, onError);
    }

    /** The password is for protected formats; none of the formats read here has one. */
    public void loadStream(InputStream is, String path, String password, Runnable onSuccess, Runnable onError) {
        byte[] data = null;
        try (InputStream in = is) {
            data = in == null ? null : readAll(in);
        } catch (IOException e) {
            data = null;
        }
        open(data, path, onSuccess, onError);
    }

    private void open(byte[] data, String path, Runnable onSuccess, Runnable onError) {
        Document d = null;
        try {
            d = data == null ? null : parse(data, path == null ? "" : path);
        } catch (RuntimeException e) {
            d = null;
        }
        if (d != null) {
            d.string = d.text.toString();
        }
        if (d == null || d.string.trim().isEmpty()) {
            if (onError != null) {
                onError.run();
            } else if (readerActivity != null) {
                new MessageDialog(readerActivity).showHelpMessage(readerActivity.getString(R.string.book_cannot_load));
            }
            return;
        }
        doc = d;
        bookPath = path;
        selStart = selEnd = hitStart = hitEnd = -1;
        page = 0;
        scrollY = 0;
        pendingOffset = 0;
        if (history == null && readerActivity != null) {
            history = new BookHistory(readerActivity);
        }
        FileInfo fileInfo = new FileInfo(path);
        fileInfo.id = history != null ? history.findBookIdByPath(path) : null;
        bookInfo = new BookInfo(fileInfo);
        if (history != null && fileInfo.id != null) {
            history.loadBookmarks(bookInfo);
            history.updateBookReadTime(bookInfo, System.currentTimeMillis());
        }
        Bookmark last = bookInfo.getLastPosition();
        if (last != null && parseOffset(last.getStartPos()) >= 0) {
            pendingOffset = parseOffset(last.getStartPos());
        }
        relayout();
        if (onSuccess != null) {
            onSuccess.run();
        }
    }

    /** Stores the reading position (and the read percent, through the position bookmark). */
    public void saveProgress() {
        if (doc == null || bookInfo == null || lines.isEmpty()) {
            return;
        }
        Bookmark pos = bookInfo.getLastPosition();
        ArrayList<Bookmark> all = new ArrayList<>(bookInfo.getAllBookmarks());
        if (pos == null) {
            pos = new Bookmark();
            pos.setType(0);
            all.add(0, pos);
        }
        int start = pageStart();
        int end = lines.get(Math.min(lines.size(), (page + 1) * linesPerPage) - 1)[1];
        fillBookmark(pos, start, start);
        // The read percent counts the text up to the end of the page, so the last page is 100%.
        pos.setPercent(page >= getPageCount() - 1 ? 10000 : (int) (end * 10000L / Math.max(1, doc.string.length())));
        bookInfo.setBookmarks(all);
        storeBookmarks();
    }

    public void closeDocument() {
        dismissPopup();
        doc = null;
        bookInfo = null;
        lines.clear();
        selStart = selEnd = hitStart = hitEnd = -1;
        surface.invalidate();
    }

    public void destroy() {
        if (doc != null) {
            closeDocument();
        }
        if (scrollFlinger != null) {
            scrollFlinger.abortFling();
            scrollFlinger = null;
        }
        if (history != null) {
            history.close();
            history = null;
        }
        readerActivity = null;
        readerViewActivity = null;
    }

    public boolean isReady() {
        return doc != null;
    }

    public Object getDocumentHandle() {
        return doc;
    }

    public View getSurface() {
        return surface;
    }

    public View getReaderSurface() {
        return surface;
    }

    // ---- pages ----

    public int getCurrentPage() {
        return page;
    }

    public int getPageCount() {
        return lines.isEmpty() ? 0 : (lines.size() + linesPerPage - 1) / linesPerPage;
    }

    /** pageNumber counts from 1, as shown. */
    public void goToPage(int pageNumber) {
        if (lines.isEmpty()) {
            return;
        }
        showPage(Math.max(0, Math.min(getPageCount() - 1, pageNumber - 1)));
    }

    public void goToBookmark(Bookmark bookmark) {
        if (bookmark == null || doc == null) {
            return;
        }
        int offset = parseOffset(bookmark.getStartPos());
        if (offset < 0) {
            offset = (int) ((long) bookmark.getPercent() * doc.string.length() / 10000);
        }
        goToOffset(offset);
    }

    public boolean onVolumeKey(int keyCode, KeyEvent event) {
        if (doc == null) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            turnPage(1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            turnPage(-1);
            return true;
        }
        return false;
    }

    /** Back first clears a selection made by a long press; only then may the reader close. */
    public boolean consumeBackPress() {
        if (handlesShown && selStart >= 0) {
            clearHighlights();
            return true;
        }
        return false;
    }

    public boolean isPopupShown() {
        return tocDialog != null;
    }

    public void dismissPopup() {
        if (tocDialog != null) {
            TocMarksDialog dialog = tocDialog;
            tocDialog = null;
            dialog.dismiss();
        }
    }

    // ---- view mode and settings ----

    public String getStringProperty(String key) {
        return props.getProperty(key);
    }

    public void setViewMode(ViewMode mode) {
        int offset = lines.isEmpty() ? -1 : pageStart();
        scrollMode = mode == ViewMode.SCROLL;
        props.setProperty(Settings.PROP_PAGE_VIEW_MODE, scrollMode ? "0" : "1");
        if (offset >= 0) {
            goToOffset(offset);
        }
        surface.invalidate();
    }

    public void applyProperties(SettingsProperties newProps) {
        if (newProps == null) {
            return;
        }
        props = new SettingsProperties(newProps);
        scrollMode = "0".equals(props.getProperty(Settings.PROP_PAGE_VIEW_MODE));
        relayout();
    }

    // ---- search ----

    public void beginSearch() {
        hitStart = hitEnd = -1;
    }

    /** Goes to the next (or previous) match from the last one, or from the current page, wrapping round once. */
    public boolean findText(String query, boolean reverse, boolean caseInsensitive) {
        if (doc == null || query == null || query.isEmpty()) {
            return false;
        }
        String text = doc.string;
        int from = hitStart >= 0 ? hitStart + (reverse ? -1 : 1) : (lines.isEmpty() ? 0 : pageStart()) - (reverse ? 1 : 0);
        int found = indexOf(text, query, from, reverse, caseInsensitive);
        if (found < 0) {
            found = indexOf(text, query, reverse ? text.length() : 0, reverse, caseInsensitive);
        }
        if (found < 0) {
            if (readerActivity != null) {
                readerActivity.showToast(readerActivity.getString(R.string.search_text_not_found));
            }
            return false;
        }
        hitStart = found;
        hitEnd = found + query.length();
        goToOffset(found);
        return true;
    }

    private static int indexOf(String text, String query, int from, boolean reverse, boolean ignoreCase) {
        int last = text.length() - query.length();
        if (reverse) {
            for (int i = Math.min(from, last); i >= 0; i--) {
                if (text.regionMatches(ignoreCase, i, query, 0, query.length())) {
                    return i;
                }
            }
        } else {
            for (int i = Math.max(0, from); i <= last; i++) {
                if (text.regionMatches(ignoreCase, i, query, 0, query.length())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void clearHighlights() {
        selStart = selEnd = hitStart = hitEnd = -1;
        handlesShown = false;
        surface.invalidate();
    }

    // ---- bookmarks and notes ----

    public BookInfo getBookInfo() {
        return bookInfo;
    }

    /** The position bookmark on the current page, or null. */
    public Bookmark getCurrentBookmark() {
        if (bookInfo == null || lines.isEmpty()) {
            return null;
        }
        int start = pageStart();
        int end = lines.get(Math.min(lines.size(), (page + 1) * linesPerPage) - 1)[1];
        for (Bookmark b : bookInfo.getAllBookmarks()) {
            int offset = parseOffset(b.getStartPos());
            if (b.getType() == 1 && offset >= start && (offset < end || offset == start)) {
                return b;
            }
        }
        return null;
    }

    /** Bookmarks the current page; shortcut is the engine's quick-access number (0: none). */
    public void addBookmarkAt(int shortcut) {
        if (bookInfo == null || lines.isEmpty()) {
            return;
        }
        Bookmark b = new Bookmark();
        b.setType(1);
        b.setShortcut(shortcut);
        fillBookmark(b, pageStart(), pageStart());
        addBookmark(b);
    }

    public void addBookmark(Bookmark bookmark) {
        if (bookInfo == null || bookmark == null) {
            return;
        }
        ArrayList<Bookmark> all = new ArrayList<>(bookInfo.getAllBookmarks());
        if (!containsSame(all, bookmark)) {
            for (int i = all.size() - 1; i >= 0; i--) {
                if (bookmark.getUniqueKey().equals(all.get(i).getUniqueKey())) {
                    all.remove(i);
                }
            }
            all.add(bookmark);
        }
        if (bookmark.getTimeStamp() == 0) {
            bookmark.setTimeStamp(System.currentTimeMillis());
        }
        bookInfo.setBookmarks(all);
        storeBookmarks();
        surface.invalidate();
    }

    public void removeBookmark(Bookmark bookmark) {
        if (bookInfo == null || bookmark == null) {
            return;
        }
        ArrayList<Bookmark> all = new ArrayList<>(bookInfo.getAllBookmarks());
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i) == bookmark || bookmark.getUniqueKey().equals(all.get(i).getUniqueKey())) {
                all.remove(i);
            }
        }
        bookInfo.setBookmarks(all);
        storeBookmarks();
        surface.invalidate();
    }

    private static boolean containsSame(ArrayList<Bookmark> list, Bookmark bookmark) {
        for (Bookmark b : list) {
            if (b == bookmark) {
                return true;
            }
        }
        return false;
    }

    /** Saved through the app's bookmark table when the book is on the shelf; else kept in memory. */
    private void storeBookmarks() {
        if (history == null || bookInfo == null) {
            return;
        }
        if (bookInfo.getFileInfo().id == null) {
            bookInfo.getFileInfo().id = history.findBookIdByPath(bookPath);
        }
        if (bookInfo.getFileInfo().id != null) {
            history.saveBookmarks(bookInfo);
        }
    }

    private void fillBookmark(Bookmark b, int start, int end) {
        String text = doc.string;
        b.setStartPos(String.valueOf(start));
        b.setEndPos(String.valueOf(end));
        b.setPage(pageOfOffset(start));
        b.setPercent((int) (start * 10000L / Math.max(1, text.length())));
        b.setTitleText(chapterAt(start));
        int snippetEnd = end > start ? end : Math.min(text.length(), start + 80);
        b.setPosText(text.substring(start, snippetEnd).replace('\n', ' ').trim());
        b.setTimeStamp(System.currentTimeMillis());
    }

    public void copyToClipboard(String text) {
        if (readerActivity == null || text == null) {
            return;
        }
        ClipboardManager clipboard = readerActivity.getClipboard();
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
            readerActivity.showToast(readerActivity.getString(R.string.text_copied));
        }
    }

    // ---- sentences ----

    public void executeCommand(ReaderCommand command, int param, CommandCallback callback) {
        int[] range = null;
        if (doc != null && !lines.isEmpty()) {
            range = selStart < 0 || command == ReaderCommand.DCMD_SELECT_FIRST_SENTENCE ? sentenceFrom(pageStart()) : new int[]{selStart, selEnd};
            // param repeats a next/previous step (the engine's count); 0 means once.
            for (int i = 0; range != null && selStart >= 0 && i < Math.max(1, param) && command != ReaderCommand.DCMD_SELECT_FIRST_SENTENCE; i++) {
                range = command == ReaderCommand.DCMD_SELECT_NEXT_SENTENCE ? sentenceFrom(range[1]) : sentenceBefore(range[0]);
            }
        }
        if (range == null) {
            if (callback != null) {
                callback.fail();
            }
            return;
        }
        selStart = range[0];
        selEnd = range[1];
        handlesShown = false;
        if (!isVisible(selStart)) {
            goToOffset(selStart);
        }
        surface.invalidate();
        if (callback != null) {
            callback.onNewSelection(makeSelection(selStart, selEnd));
        }
    }

    private static boolean isTerminator(char c) {
        return ".!?。！？…".indexOf(c) >= 0;
    }

    private static boolean isCloser(char c) {
        return "\"'”’»」』)）]".indexOf(c) >= 0;
    }

    /** The sentence that starts at the first non-blank character at or after from, or null at the end. */
    private int[] sentenceFrom(int from) {
        String text = doc.string;
        int s = Math.max(0, from);
        while (s < text.length() && Character.isWhitespace(text.charAt(s))) {
            s++;
        }
        if (s >= text.length()) {
            return null;
        }
        return new int[]{s, sentenceEnd(text, s)};
    }

    private static int sentenceEnd(String text, int s) {
        int i = s;
        while (i < text.length() && text.charAt(i) != '\n' && !isTerminator(text.charAt(i))) {
            i++;
        }
        while (i < text.length() && (isTerminator(text.charAt(i)) || isCloser(text.charAt(i)))) {
            i++;
        }
        return i;
    }

    /** The sentence ending before start, or null at the beginning. */
    private int[] sentenceBefore(int start) {
        String text = doc.string;
        int q = start - 1;
        while (q >= 0 && Character.isWhitespace(text.charAt(q))) {
            q--;
        }
        if (q < 0) {
            return null;
        }
        int j = q;
        while (j > 0 && (isTerminator(text.charAt(j)) || isCloser(text.charAt(j)))) {
            j--;
        }
        while (j > 0 && text.charAt(j - 1) != '\n' && !isTerminator(text.charAt(j - 1))
                && !(isCloser(text.charAt(j - 1)) && j > 1 && isTerminator(text.charAt(j - 2)))) {
            j--;
        }
        while (j < q && Character.isWhitespace(text.charAt(j))) {
            j++;
        }
        return new int[]{j, Math.max(j + 1, sentenceEnd(text, j))};
    }

    private Selection makeSelection(int start, int end) {
        String text = doc.string;
        Selection sel = new Selection();
        sel.text = text.substring(start, end).trim();
        sel.startPos = String.valueOf(start);
        sel.endPos = String.valueOf(end);
        sel.percent = (int) (start * 10000L / Math.max(1, text.length()));
        sel.chapter = chapterAt(start);
        sel.page = pageOfOffset(start);
        int[] a = pointOf(start);
        int[] b = pointOf(end);
        sel.startX = a[0];
        sel.startY = a[1];
        sel.endX = b[0];
        sel.endY = b[1] + lineHeight;
        return sel;
    }

    /** Long press: selects the sentence under the point and offers the selection popup. */
    private boolean selectAt(int x, int y) {
        int offset = offsetAt(x, y);
        if (offset < 0 || readerActivity == null) {
            return false;
        }
        int[] range = sentenceFrom(sentenceStartAt(offset));
        if (range == null) {
            return false;
        }
        selStart = range[0];
        selEnd = range[1];
        handlesShown = true;
        surface.invalidate();
        Bookmark mark = null;
        if (bookInfo != null) {
            for (Bookmark b : bookInfo.getAllBookmarks()) {
                int s = parseOffset(b.getStartPos());
                int e = parseOffset(b.getEndPos());
                if (b.getType() >= 2 && s >= 0 && s <= offset && offset < Math.max(e, s + 1)) {
                    mark = b;
                    break;
                }
            }
        }
        Selection sel = makeSelection(selStart, selEnd);
        readerActivity.showSelectionPopup(sel, mark, sel.startX, sel.endY, lineHeight, Math.max(0, viewHeight - 4 * lineHeight));
        return true;
    }

    private int sentenceStartAt(int offset) {
        String text = doc.string;
        int j = offset;
        while (j > 0 && text.charAt(j - 1) != '\n' && !isTerminator(text.charAt(j - 1))
                && !(isCloser(text.charAt(j - 1)) && j > 1 && isTerminator(text.charAt(j - 2)))) {
            j--;
        }
        return j;
    }

    // ---- contents ----

    /** Builds the contents from the document's headings and shows the contents/bookmarks/notes popup. */
    public void loadContent() {
        if (readerActivity != null && readerActivity.contentMenu != null) {
            readerActivity.contentMenu.dismiss();
            readerActivity.contentMenu = null;
        }
        if (doc == null || readerActivity == null) {
            return;
        }
        // The bookmarks tab lists the reading position first, so it is stored before showing.
        saveProgress();
        TOCItem root = new TOCItem(null, doc.title, 0, 0, 0);
        ArrayList<TOCItem> stack = new ArrayList<>();
        ArrayList<Integer> levels = new ArrayList<>();
        stack.add(root);
        levels.add(0);
        for (Heading h : doc.headings) {
            while (stack.size() > 1 && levels.get(levels.size() - 1) >= h.level) {
                stack.remove(stack.size() - 1);
                levels.remove(levels.size() - 1);
            }
            stack.add(stack.get(stack.size() - 1).addChild(h.title, h.offset, lines.isEmpty() ? -1 : pageOfOffset(h.offset)));
            levels.add(h.level);
        }
        dismissPopup();
        tocDialog = new TocMarksDialog(readerActivity, this, root, page, R.layout.readerview_tocmarks, true, true);
        final TocMarksDialog shown = tocDialog;
        tocDialog.setOnDismissListener(() -> {
            if (tocDialog == shown) {
                tocDialog = null;
            }
        });
        tocDialog.showAtView(readerActivity.getRootView());
    }

    private String chapterAt(int offset) {
        String title = "";
        if (doc != null) {
            for (Heading h : doc.headings) {
                if (h.offset > offset) {
                    break;
                }
                title = h.title;
            }
        }
        return title;
    }

    // ---- fling (scroll mode) ----

    /** Hides the selection handles drawn after a long press. */
    public void hideHandles() {
        if (handlesShown) {
            handlesShown = false;
            surface.invalidate();
        }
    }

    public void onFlingFinished() {
        page = lines.isEmpty() ? 0 : Math.min(getPageCount() - 1, scrollY / lineHeight / linesPerPage);
        surface.invalidate();
    }

    public void scrollContentBy(int dx, int dy) {
        int max = Math.max(0, (lines.size() - linesPerPage) * lineHeight);
        scrollY = Math.max(0, Math.min(max, scrollY + dy));
        page = lines.isEmpty() ? 0 : Math.min(getPageCount() - 1, scrollY / lineHeight / linesPerPage);
        surface.invalidate();
        if (readerActivity != null && readerActivity.readerViewLayout != null) {
            readerActivity.readerViewLayout.invalidate();
        }
    }

    // ---- layout ----

    private int pageStart() {
        int first = scrollMode ? scrollY / lineHeight : page * linesPerPage;
        return lines.get(Math.max(0, Math.min(lines.size() - 1, first)))[0];
    }

    private int lineOfOffset(int offset) {
        int lo = 0, hi = lines.size() - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (lines.get(mid)[0] <= offset) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    private int pageOfOffset(int offset) {
        return lines.isEmpty() ? -1 : lineOfOffset(offset) / linesPerPage;
    }

    private void showPage(int p) {
        page = p;
        scrollY = p * linesPerPage * lineHeight;
        handlesShown = false;
        surface.invalidate();
    }

    private void goToOffset(int offset) {
        if (lines.isEmpty()) {
            pendingOffset = offset;
            return;
        }
        if (scrollMode) {
            scrollContentBy(0, lineOfOffset(offset) * lineHeight - scrollY);
        } else {
            showPage(pageOfOffset(offset));
        }
    }

    private boolean isVisible(int offset) {
        if (lines.isEmpty()) {
            return false;
        }
        int line = lineOfOffset(offset);
        int first = scrollMode ? scrollY / lineHeight : page * linesPerPage;
        return line >= first && line < first + linesPerPage;
    }

    private void turnPage(int delta) {
        if (lines.isEmpty()) {
            return;
        }
        if (scrollMode) {
            scrollContentBy(0, delta * linesPerPage * lineHeight);
        } else {
            showPage(Math.max(0, Math.min(getPageCount() - 1, page + delta)));
        }
        if (readerActivity != null) {
            readerActivity.updateUserActivityTime();
        }
    }

    /** Applies the settings to the paints and breaks the text into lines and pages for the view's size. */
    private void relayout() {
        int keep = pendingOffset >= 0 ? pendingOffset : lines.isEmpty() || doc == null ? -1 : pageStart();
        float scale = ReaderViewActivity.getDensityFactor() / 2f;
        int fontSize = Math.max(8, props.getInt(Settings.PROP_FONT_SIZE, 48));
        paint.setTextSize(fontSize * scale);
        paint.setTypeface(typefaceOf(props.getProperty(Settings.PROP_FONT_FACE)));
        footerPaint.setTextSize(Math.max(10f, fontSize * scale * 0.55f));
        backgroundColor = 0xFF000000 | (props.getBoolean("crengine.background.color.enable", true)
                ? props.getInt(Settings.PROP_BACKGROUND_COLOR, 0xFCFCFC) : 0xFFFFFF);
        textColor = 0xFF000000 | props.getInt(Settings.PROP_FONT_COLOR, 0);
        if (props.getBoolean(Settings.PROP_NIGHT_MODE, false)) {
            backgroundColor = 0xFF171717;
            textColor = 0xFFC8C8C8;
        }
        paint.setColor(textColor);
        footerPaint.setColor(textColor);
        lines.clear();
        if (doc == null || viewWidth <= 0 || viewHeight <= 0) {
            pendingOffset = keep;
            surface.invalidate();
            return;
        }
        int margin = (int) (props.getInt(Settings.PROP_PAGE_MARGIN_LEFT, 20) * scale);
        marginLeft = Math.max(0, Math.min(viewWidth / 4, margin));
        int marginRight = Math.max(0, Math.min(viewWidth / 4, (int) (props.getInt(Settings.PROP_PAGE_MARGIN_RIGHT, 20) * scale)));
        marginTop = Math.max(0, Math.min(viewHeight / 4, (int) (props.getInt(Settings.PROP_PAGE_MARGIN_TOP, 20) * scale)));
        int marginBottom = Math.max(0, Math.min(viewHeight / 4, (int) (props.getInt(Settings.PROP_PAGE_MARGIN_BOTTOM, 20) * scale)));
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        ascent = -fm.ascent;
        int spacing = Math.max(50, props.getInt(Settings.PROP_INTERLINE_SPACE, 100));
        lineHeight = Math.max(1, (fm.descent - fm.ascent) * spacing / 100);
        int footer = (int) (footerPaint.getFontSpacing() * 1.5f);
        linesPerPage = Math.max(1, (viewHeight - marginTop - marginBottom - footer) / lineHeight);
        indent = (int) paint.getTextSize();
        int avail = Math.max(indent * 2, viewWidth - marginLeft - marginRight);

        String text = doc.string;
        int p = 0;
        while (p < text.length()) {
            int e = text.indexOf('\n', p);
            if (e < 0) {
                e = text.length();
            }
            boolean heading = doc.headingStarts.contains(p);
            paint.setFakeBoldText(heading);
            if (e == p) {
                lines.add(new int[]{p, p, 0});
            }
            int s = p;
            boolean first = true;
            while (s < e) {
                boolean indented = first && !heading && doc.indentParagraphs;
                int count = paint.breakText(text, s, e, true, avail - (indented ? indent : 0), null);
                // (count is kept inside the paragraph: some Paint implementations measure past end)
                int end = s + Math.max(1, Math.min(count, e - s));
                // A break inside a word moves back to the last space (text without spaces, such as
                // Chinese, breaks anywhere).
                if (end < e && end > s && isWordChar(text.charAt(end - 1)) && isWordChar(text.charAt(end))) {
                    int space = text.lastIndexOf(' ', end);
                    if (space > s) {
                        end = space + 1;
                    }
                }
                lines.add(new int[]{s, end, (indented ? 1 : 0) | (heading ? 2 : 0)});
                s = end;
                while (s < e && text.charAt(s) == ' ') {
                    s++;
                }
                first = false;
            }
            p = e + 1;
        }
        paint.setFakeBoldText(false);
        pendingOffset = -1;
        if (keep >= 0) {
            int line = lineOfOffset(keep);
            page = line / linesPerPage;
            scrollY = (scrollMode ? line : page * linesPerPage) * lineHeight;
        } else {
            page = Math.max(0, Math.min(page, getPageCount() - 1));
        }
        surface.invalidate();
    }

    private static boolean isWordChar(char c) {
        return c < 0x2E80 && Character.isLetterOrDigit(c);
    }

    private static Typeface typefaceOf(String face) {
        if (face == null || face.isEmpty()) {
            return Typeface.DEFAULT;
        }
        String f = face.toLowerCase(Locale.ROOT);
        if (f.contains("mono")) {
            return Typeface.MONOSPACE;
        }
        if (f.contains("serif") && !f.contains("sans")) {
            return Typeface.SERIF;
        }
        Typeface tf = Typeface.create(face, Typeface.NORMAL);
        return tf != null ? tf : Typeface.SANS_SERIF;
    }

    private int firstVisibleLine() {
        return scrollMode ? scrollY / lineHeight : page * linesPerPage;
    }

    private int lineTop(int index) {
        return scrollMode ? marginTop + index * lineHeight - scrollY : marginTop + (index - page * linesPerPage) * lineHeight;
    }

    private int lineX(int[] line) {
        return marginLeft + ((line[2] & 1) != 0 ? indent : 0);
    }

    /** The point (left, line top) in the view where the character at offset is drawn. */
    private int[] pointOf(int offset) {
        if (lines.isEmpty()) {
            return new int[]{0, 0};
        }
        int index = lineOfOffset(offset);
        int[] line = lines.get(index);
        int end = Math.max(line[0], Math.min(offset, line[1]));
        String text = doc.string;
        paint.setFakeBoldText((line[2] & 2) != 0);
        int x = lineX(line) + (int) paint.measureText(text, line[0], end);
        paint.setFakeBoldText(false);
        return new int[]{x, lineTop(index)};
    }

    /** The text offset drawn at (x, y), or -1 where there is none. */
    private int offsetAt(int x, int y) {
        if (lines.isEmpty() || y < marginTop) {
            return -1;
        }
        int index = firstVisibleLine() + (y - lineTop(firstVisibleLine())) / lineHeight;
        if (index >= lines.size() || index >= firstVisibleLine() + linesPerPage + (scrollMode ? 1 : 0)) {
            return -1;
        }
        int[] line = lines.get(index);
        if (line[1] <= line[0]) {
            return -1;
        }
        String text = doc.string;
        float left = lineX(line);
        int i = line[0];
        while (i < line[1] - 1 && left + paint.measureText(text, line[0], i + 1) < x) {
            i++;
        }
        return i;
    }

    // ---- drawing ----

    private void drawPage(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        if (doc == null || lines.isEmpty()) {
            return;
        }
        String text = doc.string;
        int bottom = marginTop + linesPerPage * lineHeight;
        canvas.save();
        canvas.clipRect(0, marginTop, viewWidth, bottom);
        int first = firstVisibleLine();
        for (int i = first; i < lines.size() && i < first + linesPerPage + (scrollMode ? 1 : 0); i++) {
            int[] line = lines.get(i);
            int top = lineTop(i);
            int x = lineX(line);
            paint.setFakeBoldText((line[2] & 2) != 0);
            mark(canvas, text, line, x, top, hitStart, hitEnd, 0x6642A5F5);
            mark(canvas, text, line, x, top, selStart, selEnd, 0x66FFC107);
            canvas.drawText(text, line[0], line[1], x, top + ascent, paint);
        }
        paint.setFakeBoldText(false);
        canvas.restore();
        if (handlesShown && selStart >= 0) {
            markPaint.setColor(0xFF1565C0);
            int[] a = pointOf(selStart);
            int[] b = pointOf(selEnd);
            canvas.drawCircle(a[0], a[1] + lineHeight, lineHeight / 5f, markPaint);
            canvas.drawCircle(b[0], b[1] + lineHeight, lineHeight / 5f, markPaint);
        }
        if (getCurrentBookmark() != null) {
            markPaint.setColor(0xFFE53935);
            int w = Math.max(8, viewWidth / 24);
            canvas.drawRect(viewWidth - 2 * w, 0, viewWidth - w, Math.max(marginTop, w * 2), markPaint);
        }
        int pages = getPageCount();
        String status = (page + 1) + " / " + pages;
        float y = viewHeight - footerPaint.descent() - footerPaint.getFontSpacing() * 0.25f;
        canvas.drawText(status, (viewWidth - footerPaint.measureText(status)) / 2f, y, footerPaint);
        String chapter = chapterAt(pageStart());
        if (!chapter.isEmpty()) {
            int n = Math.min(chapter.length(), footerPaint.breakText(chapter, true, viewWidth / 3f, null));
            canvas.drawText(chapter, 0, n, marginLeft, y, footerPaint);
        }
    }

    private void mark(Canvas canvas, String text, int[] line, int x, int top, int start, int end, int color) {
        if (start < 0 || end <= line[0] || start >= line[1]) {
            return;
        }
        int s = Math.max(start, line[0]);
        int e = Math.min(end, line[1]);
        markPaint.setColor(color);
        canvas.drawRect(x + paint.measureText(text, line[0], s), top, x + paint.measureText(text, line[0], e), top + lineHeight, markPaint);
    }

    /** The page surface: taps turn pages (left/right third) or toggle the menu, a long press selects. */
    private class Surface extends View {
        private final GestureDetector detector;

        Surface(Context context) {
            super(context);
            setId(R.id.readerViewSurface);
            setFocusable(true);
            setFocusableInTouchMode(true);
            detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    if (scrollFlinger != null) {
                        scrollFlinger.abortFling();
                    }
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    tap((int) e.getX());
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    selectAt((int) e.getX(), (int) e.getY());
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    if (scrollMode) {
                        scrollContentBy(0, (int) dy);
                    }
                    return scrollMode;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                    if (scrollMode) {
                        if (scrollFlinger == null) {
                            scrollFlinger = new ScrollFlinger(ReaderView.this);
                        }
                        int max = Math.max(0, (lines.size() - linesPerPage) * lineHeight);
                        scrollFlinger.fling(0, scrollY, 0, (int) -vy, 0, 0, 0, max);
                    } else if (Math.abs(vx) > Math.abs(vy) && Math.abs(vx) > 500) {
                        turnPage(vx < 0 ? 1 : -1);
                    }
                    return true;
                }
            });
            // Every tap counts on its own: quick taps turn a page each (no double-tap is taken).
            detector.setOnDoubleTapListener(null);
            // Clicks and long clicks that come without a touch position (keyboard, accessibility)
            // act at the middle of the page and on its first line of text.
            setOnClickListener(v -> tap(getWidth() / 2));
            setOnLongClickListener(v -> selectAt(marginLeft + indent + 1, firstTextLineY()));
        }

        /** The middle of the first line on screen that has text (the top line when none has). */
        private int firstTextLineY() {
            int first = firstVisibleLine();
            for (int i = first; i < lines.size() && i < first + linesPerPage; i++) {
                if (lines.get(i)[1] > lines.get(i)[0]) {
                    return lineTop(i) + lineHeight / 2;
                }
            }
            return marginTop + lineHeight / 2;
        }

        private void tap(int x) {
            ReaderViewActivity activity = readerActivity;
            if (activity == null) {
                return;
            }
            activity.updateUserActivityTime();
            if (activity.isReaderMenuShown()) {
                activity.hideReaderMenu();
            } else if (x < getWidth() / 3) {
                turnPage(-1);
            } else if (x > getWidth() * 2 / 3) {
                turnPage(1);
            } else {
                activity.showReaderMenu();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            detector.onTouchEvent(event);
            return true;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_SPACE:
                    turnPage(1);
                    return doc != null;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_PAGE_UP:
                    turnPage(-1);
                    return doc != null;
                default:
                    return super.onKeyDown(keyCode, event);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            viewWidth = w;
            viewHeight = h;
            relayout();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            drawPage(canvas);
        }
    }

    // ---- reading the formats ----

    /** A book's text: paragraphs separated by '\n', with its headings. */
    private static final class Document {
        final StringBuilder text = new StringBuilder();
        /** The finished text (set once the book is read). */
        String string = "";
        final ArrayList<Heading> headings = new ArrayList<>();
        final HashSet<Integer> headingStarts = new HashSet<>();
        final HashMap<String, Integer> anchors = new HashMap<>();
        String title = "";
        /** Paragraphs get a first-line indent (markup and unwrapped text); plain lines keep their own. */
        boolean indentParagraphs = true;

        void newline() {
            int n = text.length();
            while (n > 0 && text.charAt(n - 1) == ' ') {
                n--;
            }
            text.setLength(n);
            if (n > 0 && text.charAt(n - 1) != '\n') {
                text.append('\n');
            }
        }

        void appendText(String s) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f' || c == '\u00A0') {
                    int n = text.length();
                    if (n > 0 && text.charAt(n - 1) != ' ' && text.charAt(n - 1) != '\n') {
                        text.append(' ');
                    }
                } else {
                    text.append(c);
                }
            }
        }

        void addHeading(int offset, int level, String title) {
            String t = title.replace('\n', ' ').trim();
            if (!t.isEmpty()) {
                headings.add(new Heading(offset, level, t));
                headingStarts.add(offset);
            }
        }
    }

    private static final class Heading {
        final int offset;
        final int level;
        final String title;

        Heading(int offset, int level, String title) {
            this.offset = offset;
            this.level = level;
            this.title = title;
        }
    }

    private static final HashSet<String> BLOCK_TAGS = new HashSet<>(Arrays.asList("p", "div", "br", "h1", "h2",
            "h3", "h4", "h5", "h6", "li", "tr", "blockquote", "section", "title", "subtitle", "v", "stanza", "poem",
            "epigraph", "text-author", "empty-line", "table", "ul", "ol", "dl", "dd", "dt", "pre", "hr", "body",
            "cite", "annotation", "figure", "figcaption", "header", "footer", "article", "aside", "nav"));
    private static final HashSet<String> SKIPPED_TAGS = new HashSet<>(Arrays.asList("head", "script", "style",
            "binary", "description", "svg"));
    private static final HashSet<String> UNSUPPORTED = new HashSet<>(Arrays.asList("pdf", "djvu", "djv", "mobi",
            "azw", "azw3", "chm", "pdb", "prc", "doc", "docx", "rtf"));
    private static final Pattern CHAPTER = Pattern.compile(
            "(?i)(chapter|part|book)\\s+([0-9]+|[ivxlcdm]+|[a-z]+)\\b.{0,50}|(prologue|epilogue|preface|introduction)\\b.{0,50}"
                    + "|第[0-9０-９一二三四五六七八九十百千万零〇两]+[章节回卷部集篇].{0,40}|(序章|序言|楔子|尾声|后记)");
    private static final Pattern ID_ATTR = Pattern.compile("\\bid\\s*=\\s*[\"']([^\"']*)[\"']");
    private static final Pattern CHARSET = Pattern.compile("(?i)(?:encoding|charset)\\s*=\\s*[\"']?([A-Za-z0-9_.:-]+)");

    private static Document parse(byte[] data, String path) {
        String name = new File(path).getName().toLowerCase(Locale.ROOT);
        String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : "";
        String head = new String(data, 0, Math.min(data.length, 1024), StandardCharsets.ISO_8859_1);
        String lower = head.toLowerCase(Locale.ROOT);
        if (UNSUPPORTED.contains(ext) || head.startsWith("%PDF") || head.startsWith("AT&TFORM")) {
            return null;
        }
        if (ext.equals("epub") || head.startsWith("PK\u0003\u0004")) {
            return parseEpub(data);
        }
        Document d = new Document();
        if (ext.equals("fb2") || ext.equals("fb") || lower.contains("<fictionbook")) {
            String xml = decode(data, charsetOf(head));
            appendMarkup(xml, d, true, "");
            d.title = firstMatch(xml, "(?s)<book-title>(.*?)</book-title>");
        } else if (ext.equals("htm") || ext.equals("html") || ext.equals("xhtml") || lower.contains("<html") || lower.contains("<!doctype html")) {
            String html = decode(data, charsetOf(head));
            appendMarkup(html, d, false, "");
            d.title = firstMatch(html, "(?is)<title[^>]*>(.*?)</title>");
        } else {
            for (int i = 0; i < Math.min(data.length, 4096); i++) {
                if (data[i] == 0 && !(data.length > 1 && ((data[0] & 0xFF) == 0xFF || (data[0] & 0xFF) == 0xFE))) {
                    return null;
                }
            }
            parseText(decode(data, null), d);
        }
        return d;
    }

    /**
     * Plain text. Hard-wrapped text (most lines that follow another line continue its sentence) is
     * joined into paragraphs, which end at blank or indented lines; otherwise every line is a
     * paragraph. Lines like "Chapter 1" or "第一章" are headings.
     */
    private static void parseText(String s, Document d) {
        String[] rows = s.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        int pairs = 0, continued = 0;
        for (int i = 1; i < rows.length; i++) {
            String prev = rows[i - 1].trim();
            if (!prev.isEmpty() && !rows[i].trim().isEmpty() && !Character.isWhitespace(rows[i].charAt(0))) {
                pairs++;
                char last = prev.charAt(prev.length() - 1);
                if (prev.length() > 40 && !isTerminator(last) && !isCloser(last) && last != ':' && last != '：') {
                    continued++;
                }
            }
        }
        boolean unwrap = pairs > 0 && continued * 3 >= pairs;
        d.indentParagraphs = unwrap;
        for (String row : rows) {
            String t = row.trim();
            if (t.isEmpty()) {
                if (unwrap) {
                    d.newline();
                } else if (d.text.length() > 1 && !(d.text.charAt(d.text.length() - 1) == '\n' && d.text.charAt(d.text.length() - 2) == '\n')) {
                    d.newline();
                    d.text.append('\n');
                }
                continue;
            }
            boolean heading = t.length() <= 60 && CHAPTER.matcher(t).matches();
            int n = d.text.length();
            if (heading || !unwrap || Character.isWhitespace(row.charAt(0))) {
                d.newline();
            } else if (n > 0 && d.text.charAt(n - 1) != '\n') {
                char last = d.text.charAt(n - 1);
                if (last < 0x2E80 || t.charAt(0) < 0x2E80) {
                    d.text.append(' ');
                }
            }
            if (heading) {
                d.addHeading(d.text.length(), 1, t);
            }
            d.text.append(unwrap ? t : row.replaceAll("\\s+$", ""));
            if (heading || !unwrap) {
                d.newline();
            }
        }
        while (d.text.length() > 0 && d.text.charAt(d.text.length() - 1) == '\n') {
            d.text.setLength(d.text.length() - 1);
        }
        d.newline();
    }

    /** HTML, XHTML and FB2 markup to text; h1-h3 (FB2: section titles) become headings. */
    private static void appendMarkup(String src, Document d, boolean fb2, String docKey) {
        int n = src.length();
        int i = 0;
        String skip = null;
        int sectionDepth = 0;
        int headingStart = -1;
        int headingLevel = 0;
        while (i < n) {
            int lt = src.indexOf('<', i);
            if (lt < 0) {
                lt = n;
            }
            if (lt > i && skip == null) {
                d.appendText(decodeEntities(src.substring(i, lt)));
            }
            if (lt >= n) {
                break;
            }
            if (src.startsWith("<!--", lt)) {
                int e = src.indexOf("-->", lt + 4);
                i = e < 0 ? n : e + 3;
                continue;
            }
            if (src.startsWith("<![CDATA[", lt)) {
                int e = src.indexOf("]]>", lt);
                if (skip == null) {
                    d.appendText(src.substring(lt + 9, e < 0 ? n : e));
                }
                i = e < 0 ? n : e + 3;
                continue;
            }
            int gt = src.indexOf('>', lt);
            if (gt < 0) {
                break;
            }
            String tag = src.substring(lt + 1, gt);
            i = gt + 1;
            if (tag.startsWith("!") || tag.startsWith("?")) {
                continue;
            }
            boolean closing = tag.startsWith("/");
            boolean selfClosing = tag.endsWith("/");
            String name = tag.substring(closing ? 1 : 0).trim().split("[\\s/]", 2)[0].toLowerCase(Locale.ROOT);
            if (name.indexOf(':') >= 0) {
                name = name.substring(name.indexOf(':') + 1);
            }
            if (skip != null) {
                if (closing && name.equals(skip)) {
                    skip = null;
                }
                continue;
            }
            if (!closing && !selfClosing && SKIPPED_TAGS.contains(name)) {
                skip = name;
                continue;
            }
            Matcher id = closing || !tag.contains("id") ? null : ID_ATTR.matcher(tag);
            if (id != null && id.find()) {
                d.anchors.put(docKey + "#" + id.group(1), d.text.length());
            }
            if (fb2 && name.equals("section") && !selfClosing) {
                sectionDepth += closing ? -1 : 1;
            }
            int level = fb2 ? (name.equals("title") ? Math.max(1, sectionDepth) : 0)
                    : name.length() == 2 && name.charAt(0) == 'h' && name.charAt(1) >= '1' && name.charAt(1) <= '6' ? name.charAt(1) - '0' : 0;
            if (level > 0 && !closing && !selfClosing) {
                d.newline();
                headingStart = d.text.length();
                headingLevel = level;
            } else if (level > 0 && closing && headingStart >= 0) {
                d.headingStarts.add(headingStart);
                if (headingLevel <= 3) {
                    d.addHeading(headingStart, headingLevel, d.text.substring(Math.min(headingStart, d.text.length())));
                }
                headingStart = -1;
            }
            if (BLOCK_TAGS.contains(name)) {
                d.newline();
                if (name.equals("empty-line") && d.text.length() > 0) {
                    d.text.append('\n');
                }
            } else if (name.equals("td") || name.equals("th")) {
                d.appendText(" ");
            }
        }
        d.newline();
    }

    private static String decodeEntities(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi > i && semi - i <= 10) {
                String e = s.substring(i + 1, semi);
                String r = null;
                try {
                    if (e.startsWith("#x") || e.startsWith("#X")) {
                        r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
                    } else if (e.startsWith("#")) {
                        r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
                    }
                } catch (IllegalArgumentException ex) {
                    r = null;
                }
                if (r == null) {
                    int k = Arrays.asList("amp", "lt", "gt", "quot", "apos", "nbsp", "mdash", "ndash", "hellip", "lsquo",
                            "rsquo", "ldquo", "rdquo", "copy", "laquo", "raquo").indexOf(e);
                    r = k < 0 ? null : new String[]{"&", "<", ">", "\"", "'", " ", "—", "–", "…", "‘", "’", "“", "”", "©", "«", "»"}[k];
                }
                if (r != null) {
                    out.append(r);
                    i = semi + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /** EPUB: the spine documents in order; contents from the NCX, else the EPUB 3 nav, else h1-h3. */
    private static Document parseEpub(byte[] data) {
        HashMap<String, byte[]> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    files.put(entry.getName(), readAll(zip));
                }
            }
        } catch (IOException e) {
            return null;
        }
        byte[] container = files.get("META-INF/container.xml");
        if (container == null) {
            return null;
        }
        String opfPath = firstMatch(new String(container, StandardCharsets.UTF_8), "full-path\\s*=\\s*\"([^\"]+)\"");
        byte[] opfData = files.get(opfPath);
        if (opfData == null) {
            return null;
        }
        String opf = decode(opfData, "UTF-8");
        String base = dirOf(opfPath);
        HashMap<String, String> hrefs = new HashMap<>();
        String ncxId = firstMatch(opf, "<(?:opf:)?spine\\b[^>]*\\btoc\\s*=\\s*\"([^\"]*)\"");
        String ncxPath = null;
        String navPath = null;
        Matcher items = Pattern.compile("<(?:opf:)?item\\b[^>]*>").matcher(opf);
        while (items.find()) {
            String tag = items.group();
            String id = firstMatch(tag, "\\bid\\s*=\\s*\"([^\"]*)\"");
            String href = resolve(base, firstMatch(tag, "\\bhref\\s*=\\s*\"([^\"]*)\""));
            hrefs.put(id, href);
            if (id.equals(ncxId) || tag.contains("application/x-dtbncx+xml")) {
                ncxPath = href;
            }
            if (firstMatch(tag, "\\bproperties\\s*=\\s*\"([^\"]*)\"").contains("nav")) {
                navPath = href;
            }
        }
        Document d = new Document();
        d.title = firstMatch(opf, "(?s)<dc:title[^>]*>(.*?)</dc:title>");
        HashMap<String, Integer> starts = new HashMap<>();
        Matcher spine = Pattern.compile("<(?:opf:)?itemref\\b[^>]*\\bidref\\s*=\\s*\"([^\"]*)\"").matcher(opf);
        while (spine.find()) {
            String path = hrefs.get(spine.group(1));
            byte[] page = path == null ? null : files.get(path);
            if (page == null || starts.containsKey(path)) {
                continue;
            }
            starts.put(path, d.text.length());
            String head = new String(page, 0, Math.min(page.length, 1024), StandardCharsets.ISO_8859_1);
            appendMarkup(decode(page, charsetOf(head)), d, false, path);
        }
        ArrayList<Heading> toc = new ArrayList<>();
        if (ncxPath != null && files.get(ncxPath) != null) {
            Matcher m = Pattern.compile("(?s)<(/?)(?:ncx:)?navPoint\\b[^>]*>|<(?:ncx:)?text>(.*?)</(?:ncx:)?text>|<(?:ncx:)?content\\b[^>]*\\bsrc\\s*=\\s*\"([^\"]*)\"")
                    .matcher(decode(files.get(ncxPath), "UTF-8"));
            int depth = 0;
            String label = null;
            boolean open = false;
            while (m.find()) {
                if (m.group(1) != null) {
                    depth += m.group(1).isEmpty() ? 1 : -1;
                    open = m.group(1).isEmpty();
                    label = null;
                } else if (m.group(2) != null && open && label == null) {
                    label = stripTags(m.group(2));
                } else if (m.group(3) != null && open) {
                    addTocEntry(toc, d, starts, dirOf(ncxPath), m.group(3), depth, label);
                    open = false;
                }
            }
        }
        if (toc.isEmpty() && navPath != null && files.get(navPath) != null) {
            String nav = decode(files.get(navPath), "UTF-8");
            int from = nav.indexOf("<nav");
            Matcher m = Pattern.compile("(?is)<(/?)ol\\b[^>]*>|<a\\b[^>]*\\bhref\\s*=\\s*\"([^\"]*)\"[^>]*>(.*?)</a>")
                    .matcher(nav.substring(Math.max(0, from)));
            int depth = 0;
            while (m.find()) {
                if (m.group(1) != null) {
                    depth += m.group(1).isEmpty() ? 1 : -1;
                    if (depth <= 0) {
                        break;
                    }
                } else {
                    addTocEntry(toc, d, starts, dirOf(navPath), m.group(2), depth, stripTags(m.group(3)));
                }
            }
        }
        if (!toc.isEmpty()) {
            d.headings.clear();
            d.headings.addAll(toc);
        }
        return d;
    }

    private static void addTocEntry(ArrayList<Heading> toc, Document d, HashMap<String, Integer> starts, String base, String src, int level, String label) {
        int hash = src.indexOf('#');
        String path = resolve(base, hash >= 0 ? src.substring(0, hash) : src);
        Integer offset = starts.get(path);
        if (hash >= 0 && d.anchors.containsKey(path + "#" + src.substring(hash + 1))) {
            offset = d.anchors.get(path + "#" + src.substring(hash + 1));
        }
        if (offset != null && label != null && !label.isEmpty()) {
            toc.add(new Heading(offset, Math.max(1, level), label));
        }
    }

    private static String stripTags(String s) {
        return decodeEntities(s.replaceAll("<[^>]*>", "")).replaceAll("\\s+", " ").trim();
    }

    private static String dirOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(0, slash + 1) : "";
    }

    /** A zip entry name for href relative to base ("../" and URL escapes resolved). */
    private static String resolve(String base, String href) {
        try {
            href = URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            // keep the href as written
        }
        ArrayList<String> parts = new ArrayList<>();
        for (String part : ((href.startsWith("/") ? "" : base) + href).split("/")) {
            if (part.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else if (!part.isEmpty() && !part.equals(".")) {
                parts.add(part);
            }
        }
        return String.join("/", parts);
    }

    private static String firstMatch(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? stripTags(m.group(1)) : "";
    }

    private static String charsetOf(String head) {
        Matcher m = CHARSET.matcher(head);
        return m.find() ? m.group(1) : null;
    }

    /** Text from bytes: a byte-order mark wins, then the declared charset, then UTF-8, then GB18030. */
    private static String decode(byte[] b, String charset) {
        int n = b.length;
        if (n >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
            return new String(b, 3, n - 3, StandardCharsets.UTF_8);
        }
        if (n >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) {
            return new String(b, 2, n - 2, StandardCharsets.UTF_16LE);
        }
        if (n >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
            return new String(b, 2, n - 2, StandardCharsets.UTF_16BE);
        }
        if (charset != null) {
            try {
                return new String(b, Charset.forName(charset));
            } catch (Exception e) {
                // an unknown name: guess below
            }
        }
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            try {
                return new String(b, Charset.forName("GB18030"));
            } catch (Exception e2) {
                return new String(b, StandardCharsets.ISO_8859_1);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static int parseOffset(String pos) {
        try {
            return pos == null ? -1 : Integer.parseInt(pos.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
