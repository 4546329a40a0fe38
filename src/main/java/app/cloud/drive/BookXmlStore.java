/*
 * Saves and loads five kinds of shelf data (catalog entries, reading positions, book records,
 * bookmarks and shelf catalogs) as flat XML files, one file per list. Each write method deletes
 * any old file and opens a serializer. It optionally writes a timestamp element, then wraps every
 * list item in an entry element whose children are one tag per field, built through writeTag. Each
 * load method streams the file with the one shared pull parser. It builds one object per entry
 * element from its child tags and appends it to a list, while the read*Field switches map tag
 * names back onto setters or fields. Loads reuse the parser field, calling setInput each time, so
 * one instance handles one load at a time.
 */
package app.cloud.drive;

import android.util.Xml;

import com.elbelix.myreader.common.DateUtils;
import com.elbelix.myreader.ui.bookshelf.BookFileUtils;
import com.elbelix.myreader.ui.bookshelf.BookFormat;
import com.elbelix.myreader.ui.bookshelf.Bookmark;
import com.elbelix.myreader.ui.bookshelf.BookRecord;
import com.elbelix.myreader.ui.bookshelf.LocalFileInfo;
import com.elbelix.myreader.ui.bookshelf.ReadingPosition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class BookXmlStore {
    /**
     * Created once in the constructor; every load method returns early when this or the parser is
     * null.
     */
    XmlPullParserFactory factory;
    /**
     * Shared by all load methods; setInput at the start of each load discards whatever input the
     * previous load left behind.
     */
    XmlPullParser parser;

    /**
     * Throws when no pull parser implementation can be created, so an instance that exists always
     * holds both objects.
     */
    public BookXmlStore() throws XmlPullParserException {
        factory = XmlPullParserFactory.newInstance();
        parser = factory.newPullParser();
    }

    /**
     * Only the "name" tag is read and it becomes the path; any other child tag of a catalog entry
     * is ignored by the default branch.
     */
    private void readCatalogField(String name, String value, LocalFileInfo il) {
        if (name == null || value == null || il == null) {
            return;
        }
        switch (name) {
            case "name":
                il.setPath(value);
                break;
            default:
                break;
        }
    }

    /**
     * Tag names map to fields as written by writeStatEntry: "day" to page, "month" to start
     * offset, "year" to chapter index, "readtime" to line index, "readpage" to word index,
     * "notestake" to end offset, "transused" to percent. Numbers go through DateUtils parse
     * helpers rather than Integer.parseInt.
     */
    private void readStatField(String name, String value, ReadingPosition rs) {
        if (name == null || value == null || rs == null) {
            return;
        }
        switch (name) {
            case "filename":
                rs.setText(value);
                break;
            case "lastupdate":
                // The entry timestamp is parsed as a long; the file-level "timestamp" tag never
                // reaches this method because it sits outside any entry.
                rs.setTimestamp(DateUtils.parseLongOrDefault(value));
                break;
            case "day":
                rs.setPage(DateUtils.parseIntOrDefault(value));
                break;
            case "month":
                rs.setStartOffset(DateUtils.parseIntOrDefault(value));
                break;
            case "year":
                rs.setChapterIndex(DateUtils.parseIntOrDefault(value));
                break;
            case "readtime":
                rs.setLineIndex(DateUtils.parseIntOrDefault(value));
                break;
            case "readpage":
                rs.setWordIndex(DateUtils.parseIntOrDefault(value));
                break;
            case "notestake":
                rs.setEndOffset(DateUtils.parseIntOrDefault(value));
                break;
            case "transused":
                rs.setPercent(DateUtils.parseIntOrDefault(value));
                break;
            default:
                break;
        }
    }

    /**
     * Inverse of writeBookEntry. For instance "bookStatus" fills rating, "bookFileSize" fills
     * pageCount and "bookLastReadTime" fills fileSize, so the tag and field names must be changed
     * together on both sides.
     */
    private void readBookField(String name, String p_value, BookRecord book) {
        if (name == null || p_value == null || book == null) {
            return;
        }
        switch (name) {
            case "bookFilename":
                book.fileName = p_value;
                break;
            case "bookFormat":
                // The one format tag fills two fields: the raw name goes to language and
                // BookFormat.byName turns it into the format value.
                book.language = p_value;
                book.format = BookFormat.byName(p_value);
                break;
            case "bookTitle":
                book.title = p_value;
                break;
            case "bookAuthor":
                book.author = p_value;
                break;
            case "bookTags":
                book.filePath = p_value;
                break;
            case "bookStatus":
                book.rating = DateUtils.parseIntOrDefault(p_value);
                break;
            case "bookFileSize":
                book.pageCount = DateUtils.parseIntOrDefault(p_value);
                break;
            case "bookDescription":
                book.isbn = p_value;
                break;
            case "bookLanguage":
                book.publisher = p_value;
                break;
            case "bookCoverTimeStamp":
                book.openedTime = DateUtils.parseLongOrDefault(p_value);
                break;
            case "bookTimeStamp":
                book.addedTime = DateUtils.parseLongOrDefault(p_value);
                break;
            case "bookAddTime":
                book.lastModified = DateUtils.parseLongOrDefault(p_value);
                break;
            case "bookLastReadTime":
                book.fileSize = DateUtils.parseLongOrDefault(p_value);
                break;
            // The lowercase "bookLibTitle" and "bookLibAuthor" tags that writeBookEntry emits land
            // here and are not read back.
            default:
                break;
        }
    }

    /**
     * Tag names match the Bookmark getters one to one. startPos, endPos and the three text tags
     * are kept as strings; the rest are parsed as int, or as long for the two time tags.
     */
    private void readBookmarkField(String name, String p_value, Bookmark mk) {
        if (name == null || p_value == null || mk == null) {
            return;
        }
        switch (name) {
            case "type":
                mk.setType(DateUtils.parseIntOrDefault(p_value));
                break;
            case "percent":
                mk.setPercent(DateUtils.parseIntOrDefault(p_value));
                break;
            case "shortcut":
                mk.setShortcut(DateUtils.parseIntOrDefault(p_value));
                break;
            case "startPos":
                mk.setStartPos(p_value);
                break;
            case "endPos":
                mk.setEndPos(p_value);
                break;
            case "titleText":
                mk.setTitleText(p_value);
                break;
            case "posText":
                mk.setPosText(p_value);
                break;
            case "commentText":
                mk.setCommentText(p_value);
                break;
            case "timeStamp":
                mk.setTimeStamp(DateUtils.parseLongOrDefault(p_value));
                break;
            case "timeElapsed":
                mk.setTimeElapsed(DateUtils.parseLongOrDefault(p_value));
                break;
            case "sel_x1":
                mk.setSel_x1(DateUtils.parseIntOrDefault(p_value));
                break;
            case "sel_y1":
                mk.setSel_y1(DateUtils.parseIntOrDefault(p_value));
                break;
            case "sel_x2":
                mk.setSel_x2(DateUtils.parseIntOrDefault(p_value));
                break;
            case "sel_y2":
                mk.setSel_y2(DateUtils.parseIntOrDefault(p_value));
                break;
            case "page":
                mk.setPage(DateUtils.parseIntOrDefault(p_value));
                break;
            default:
                break;
        }
    }

    /**
     * "cataloglist" holds the ids joined by FileItemList.joinIds and is split back by parseIds, so
     * those two must keep matching formats.
     */
    private void readShelfField(String name, String value, FileItemList il) {
        if (name == null || value == null || il == null) {
            return;
        }
        switch (name) {
            case "filename":
                il.setName(value);
                break;
            case "cataloglist":
                il.parseIds(value);
                break;
            default:
                break;
        }
    }

    /**
     * Writes the path under the tag "name", the only tag readCatalogField reads.
     */
    private void writeCatalogEntry(LocalFileInfo il, XmlSerializer xmlSerial) {
        if (il == null || xmlSerial == null) {
            return;
        }
        writeTag("name", il.getPath(), xmlSerial);
    }

    /**
     * Writes the nine tags readStatField understands; tag order does not matter on load because
     * fields are matched by name.
     */
    private void writeStatEntry(ReadingPosition rs, XmlSerializer xmlSerial) {
        if (rs == null || xmlSerial == null) {
            return;
        }
        // Only the file-name part of the text is stored, so loading sets the text to that shorter
        // name rather than the original value.
        writeTag("filename", BookFileUtils.getFileName(rs.getText()), xmlSerial);
        writeTag("year", "" + rs.getChapterIndex(), xmlSerial);
        writeTag("month", "" + rs.getStartOffset(), xmlSerial);
        writeTag("day", "" + rs.getPage(), xmlSerial);
        writeTag("readtime", "" + rs.getLineIndex(), xmlSerial);
        writeTag("readpage", "" + rs.getWordIndex(), xmlSerial);
        writeTag("notestake", "" + rs.getEndOffset(), xmlSerial);
        writeTag("transused", "" + rs.getPercent(), xmlSerial);
        writeTag("lastupdate", "" + rs.getTimestamp(), xmlSerial);

    }

    /**
     * Emits fifteen tags per book; every string field is passed straight to writeTag, which drops
     * a tag whose value is null.
     */
    private void writeBookEntry(BookRecord book, XmlSerializer xmlSerial) {
        if (book == null || xmlSerial == null) {
            return;
        }
        // Keeps only the part after the last slash: "shelf/a.epub" becomes "a.epub". With no
        // slash, lastIndexOf gives -1, plus one is 0, and the whole name is kept.
        writeTag("bookFilename", book.fileName.substring(book.fileName.lastIndexOf("/") + 1), xmlSerial);
        writeTag("bookTitle", book.title, xmlSerial);
        // Lowercased copies of title and author are stored alongside the originals; readBookField
        // has no case for them.
        writeTag("bookLibTitle", book.title.toLowerCase(), xmlSerial);
        writeTag("bookAuthor", book.author, xmlSerial);
        writeTag("bookLibAuthor", book.author.toLowerCase(), xmlSerial);
        writeTag("bookTags", book.filePath, xmlSerial);
        writeTag("bookAddTime", "" + book.lastModified, xmlSerial);
        // -1 and every other size both end up as their decimal text, so loading "-1" through
        // parseLongOrDefault gives back the same value.
        writeTag("bookLastReadTime", (book.fileSize == -1 ? "-1" : ("" + book.fileSize)), xmlSerial);
        writeTag("bookStatus", "" + book.rating, xmlSerial);
        writeTag("bookFileSize", "" + book.pageCount, xmlSerial);
        writeTag("bookFormat", BookFormat.getFormatName(book.format), xmlSerial);
        writeTag("bookDescription", book.isbn, xmlSerial);
        writeTag("bookLanguage", book.publisher, xmlSerial);
        writeTag("bookTimeStamp", "" + book.addedTime, xmlSerial);
        writeTag("bookCoverTimeStamp", "" + book.openedTime, xmlSerial);
    }

    /**
     * Writes the fifteen bookmark fields, numbers turned to text by string concatenation, in the
     * same tag names readBookmarkField expects.
     */
    private void writeBookmarkEntry(Bookmark mk, XmlSerializer xmlSerial) {
        if (mk == null || xmlSerial == null) {
            return;
        }
        writeTag("type", "" + mk.getType(), xmlSerial);
        writeTag("percent", "" + mk.getPercent(), xmlSerial);
        writeTag("shortcut", "" + mk.getShortcut(), xmlSerial);
        writeTag("startPos", mk.getStartPos(), xmlSerial);
        writeTag("endPos", mk.getEndPos(), xmlSerial);
        writeTag("titleText", mk.getTitleText(), xmlSerial);
        writeTag("posText", mk.getPosText(), xmlSerial);
        writeTag("commentText", mk.getCommentText(), xmlSerial);
        writeTag("timeStamp", "" + mk.getTimeStamp(), xmlSerial);
        writeTag("timeElapsed", "" + mk.getTimeElapsed(), xmlSerial);
        writeTag("sel_x1", "" + mk.getSel_x1(), xmlSerial);
        writeTag("sel_y1", "" + mk.getSel_y1(), xmlSerial);
        writeTag("sel_x2", "" + mk.getSel_x2(), xmlSerial);
        writeTag("sel_y2", "" + mk.getSel_y2(), xmlSerial);
        writeTag("page", "" + mk.getPage(), xmlSerial);

    }

    /**
     * Stores the shelf name and its ids joined into one string under "cataloglist".
     */
    private void writeShelfEntry(FileItemList il, XmlSerializer xmlSerial) {
        if (il == null || xmlSerial == null) {
            return;
        }
        writeTag("filename", il.getName(), xmlSerial);
        writeTag("cataloglist", il.joinIds(), xmlSerial);
    }

    private void writeTag(String name, String value, XmlSerializer xmlSerial) {
        if (xmlSerial == null || name == null || name.length() <= 0
                || value == null) {
            return;
        }
        // strip control characters that are not allowed in XML text
        value = value.replaceAll("[\\x00-\\x08\\x0b-\\x0c\\x0e-\\x1f]", "");
        try {
            xmlSerial.startTag(null, name);
            // A value that is empty after stripping still produces the start and end tag, so the
            // loader reads an empty string for it.
            if (value != null && value.length() > 0) {
                xmlSerial.text(value);
            }
            xmlSerial.endTag(null, name);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true once the file is written and closed. Errors from opening the stream or from the
     * serializer's structural calls propagate as IOException, and the returned false only covers a
     * null list.
     */
    public boolean writeCatalog(List<LocalFileInfo> ils, String path, long timestamp) throws IOException {
        if (ils == null || ils.size() < 0) {
            return false;
        }
        File f = new File(path);
        // The old file is removed before the stream is opened, so a failed write leaves no earlier
        // catalog behind.
        if (f.exists()) {
            f.delete();
        }
        XmlSerializer xmlSerial = Xml.newSerializer();
        FileOutputStream fos = new FileOutputStream(path);
        // Output is encoded as UTF-8 and the declaration says standalone; the loaders also read
        // with UTF-8.
        xmlSerial.setOutput(fos, "UTF-8");
        xmlSerial.startDocument("UTF-8", true);
        // The timestamp element goes before the root element; the loaders find it by name anywhere
        // outside an entry.
        writeTag("timestamp", timestamp + "", xmlSerial);
        xmlSerial.startTag(null, "bookcatalogs");
        // A null item still yields an empty entry element because writeCatalogEntry returns
        // without writing children; loading that file gives a LocalFileInfo with no path.
        for (LocalFileInfo il : ils) {
            xmlSerial.startTag(null, "bookCatalogEntry");
            writeCatalogEntry(il, xmlSerial);
            xmlSerial.endTag(null, "bookCatalogEntry");
        }
        xmlSerial.endTag(null, "bookcatalogs");
        xmlSerial.endDocument();
        // Flushing and closing make the serialized bytes reach the file before true is returned.
        fos.flush();
        fos.close();
        return true;
    }

    /**
     * Appends entries to the caller's list without clearing it and returns the file's timestamp,
     * or 0 when it is absent, when the inputs are null or when the file cannot be opened.
     */
    public long loadCatalog(String path, List<LocalFileInfo> ils) {
        long timestamp = 0;
        if (factory == null || parser == null) {
            return timestamp;
        }
        if (ils == null) {
            return timestamp;
        }
        // The entry being filled; null means the parser is outside any bookCatalogEntry element.
        LocalFileInfo il = null;
        int eventType;
        try {
            // Resets the shared parser onto the new file with UTF-8, dropping the state of any
            // earlier load.
            parser.setInput(new FileInputStream(new File(path)), "UTF-8");
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name;
                String value;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        // Inside an entry every start tag is taken as a field; nextText reads its
                        // text and leaves the parser on the field's end tag. A field with child
                        // elements makes nextText throw, which ends the load.
                        if (il != null) {
                            value = parser.nextText();
                            readCatalogField(name, value, il);
                        } else if ("timestamp".equals(name)) {
                            value = parser.nextText();
                            if (value != null && value.length() > 0) {
                                timestamp = Long.parseLong(value);
                            }
                        } else if ("bookCatalogEntry".equals(name)) {
                            il = new LocalFileInfo();
                        }
                        break;
                    // Closing the entry element commits the object to the list. Field end tags
                    // were already consumed by nextText and never reach here with an open entry.
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        if ("bookCatalogEntry".equals(name)) {
                            if (il != null) {
                                ils.add(il);
                            }
                            il = null;
                        }
                        break;
                    default:
                        break;
                }
                // Advances one event; the loop ends only at END_DOCUMENT or on an exception.
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A file without a timestamp element returns 0 even when entries were loaded.
        return timestamp;
    }

    /**
     * Same layout as writeCatalog with "books" and "bookEntry", but no timestamp is written;
     * loadBooks reads none.
     */
    public boolean writeBooks(List<BookRecord> books, String path) throws IOException {
        if (books == null || books.size() < 0) {
            return false;
        }
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
        XmlSerializer xmlSerial = Xml.newSerializer();
        FileOutputStream fos = new FileOutputStream(path);
        xmlSerial.setOutput(fos, "UTF-8");
        xmlSerial.startDocument("UTF-8", true);
        xmlSerial.startTag(null, "books");
        // Each book becomes a bookEntry element; a null book yields an empty entry, which
        // loadBooks turns into a BookRecord with default fields.
        for (BookRecord book : books) {
            xmlSerial.startTag(null, "bookEntry");
            writeBookEntry(book, xmlSerial);
            xmlSerial.endTag(null, "bookEntry");
        }
        xmlSerial.endTag(null, "books");
        xmlSerial.endDocument();
        fos.flush();
        fos.close();
        return true;
    }

    /**
     * Same pattern as loadCatalog for bookReadingStatEntry elements: entries are appended to the
     * caller's list and the file timestamp is returned.
     */
    public long loadStats(String path, List<ReadingPosition> stats) {
        long timestamp = 0;
        if (factory == null || parser == null) {
            return timestamp;
        }
        if (stats == null) {
            return timestamp;
        }
        ReadingPosition rs = null;
        int eventType;
        try {
            parser.setInput(new FileInputStream(new File(path)), "UTF-8");
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name;
                String value;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (rs != null) {
                            value = parser.nextText();
                            readStatField(name, value, rs);
                        } else if ("timestamp".equals(name)) {
                            value = parser.nextText();
                            if (value != null && value.length() > 0) {
                                // Here the timestamp goes through DateUtils.parseLongOrDefault,
                                // while the other loaders call Long.parseLong.
                                timestamp = DateUtils.parseLongOrDefault(value);
                            }
                        } else if ("bookReadingStatEntry".equals(name)) {
                            rs = new ReadingPosition();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        if ("bookReadingStatEntry".equals(name)) {
                            if (rs != null) {
                                stats.add(rs);
                            }
                            rs = null;
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    /**
     * Writes the root "bookreadingstats" with one bookReadingStatEntry per position, after the
     * timestamp element.
     */
    public boolean writeStats(List<ReadingPosition> stats, String path,
                                    long timestamp) throws IOException {
        if (stats == null || stats.size() < 0) {
            return false;
        }
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
        XmlSerializer xmlSerial = Xml.newSerializer();
        FileOutputStream fos = new FileOutputStream(path);
        xmlSerial.setOutput(fos, "UTF-8");
        xmlSerial.startDocument("UTF-8", true);
        // The caller's timestamp is stored as decimal text and read back by loadStats.
        writeTag("timestamp", timestamp + "", xmlSerial);
        xmlSerial.startTag(null, "bookreadingstats");
        for (ReadingPosition rs : stats) {
            xmlSerial.startTag(null, "bookReadingStatEntry");
            writeStatEntry(rs, xmlSerial);
            xmlSerial.endTag(null, "bookReadingStatEntry");
        }
        xmlSerial.endTag(null, "bookreadingstats");
        xmlSerial.endDocument();
        fos.flush();
        fos.close();
        return true;
    }

    /**
     * Returns a new list; null when the file is missing, unreadable or cannot be parsed to its end,
     * so that a broken list is never taken for a cloud shelf without these books.
     */
    public List<BookRecord> loadBooks(String path) {
        // The list is created first, so the early return below yields an empty list rather than
        // null.
        List<BookRecord> books = new ArrayList<>();
        if (factory == null || parser == null) {
            return books;
        }
        BookRecord book = null;
        int eventType;
        try {
            parser.setInput(new FileInputStream(new File(path)), "UTF-8");
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name;
                String value;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        // There is no timestamp branch here, so a timestamp element outside the
                        // entries is passed over like any other unknown tag.
                        if (book != null) {
                            value = parser.nextText();
                            readBookField(name, value, book);
                        } else if ("bookEntry".equals(name)) {
                            book = new BookRecord();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        if ("bookEntry".equals(name)) {
                            if (book != null) {
                                books.add(book);
                            }
                            book = null;
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
            // Returning null instead of the partial list lets callers tell a failed read from a
            // file with no books.
            return null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return books;
    }

    /**
     * Same layout as writeCatalog with "bookmarks" and "bookmarkEntry".
     */
    public boolean writeBookmarks(List<Bookmark> mks, String path,
                                 long timestamp) throws IOException {
        // Writes the root "bookmarks" with one bookmarkEntry per bookmark, after the timestamp
        // element; a null bookmark gives an empty entry.
        if (mks == null || mks.size() < 0) {
            return false;
        }
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
        XmlSerializer xmlSerial = Xml.newSerializer();
        FileOutputStream fos = new FileOutputStream(path);
        xmlSerial.setOutput(fos, "UTF-8");
        xmlSerial.startDocument("UTF-8", true);
        writeTag("timestamp", timestamp + "", xmlSerial);
        xmlSerial.startTag(null, "bookmarks");
        for (Bookmark mk : mks) {
            xmlSerial.startTag(null, "bookmarkEntry");
            writeBookmarkEntry(mk, xmlSerial);
            xmlSerial.endTag(null, "bookmarkEntry");
        }
        xmlSerial.endTag(null, "bookmarks");
        xmlSerial.endDocument();
        fos.flush();
        fos.close();
        return true;
    }

    /**
     * Appends bookmarks from bookmarkEntry elements to the caller's list and returns the file
     * timestamp, 0 if none was read.
     */
    public long loadBookmarks(String path, List<Bookmark> marks) {
        long timestamp = 0;
        if (factory == null || parser == null) {
            return timestamp;
        }
        if (marks == null) {
            return timestamp;
        }
        // Holds the bookmark being filled despite its name; null outside a bookmarkEntry element.
        Bookmark book = null;
        int eventType;
        try {
            parser.setInput(new FileInputStream(new File(path)), "UTF-8");
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name;
                String value;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (book != null) {
                            value = parser.nextText();
                            readBookmarkField(name, value, book);
                        } else if ("timestamp".equals(name)) {
                            value = parser.nextText();
                            if (value != null && value.length() > 0) {
                                timestamp = Long.parseLong(value);
                            }
                        } else if ("bookmarkEntry".equals(name)) {
                            book = new Bookmark();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        if ("bookmarkEntry".equals(name)) {
                            if (book != null) {
                                marks.add(book);
                            }
                            book = null;
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    /**
     * Writes the root "bookshelfcatalogs" with one bookshelfCatalogEntry per list, each holding
     * its name and joined ids.
     */
    public boolean writeShelfCatalogs(List<FileItemList> ils, String path,
                                     long timestamp) throws IOException {
        if (ils == null || ils.size() < 0) {
            return false;
        }
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
        XmlSerializer xmlSerial = Xml.newSerializer();
        FileOutputStream fos = new FileOutputStream(path);
        xmlSerial.setOutput(fos, "UTF-8");
        xmlSerial.startDocument("UTF-8", true);
        writeTag("timestamp", timestamp + "", xmlSerial);
        xmlSerial.startTag(null, "bookshelfcatalogs");
        for (FileItemList il : ils) {
            xmlSerial.startTag(null, "bookshelfCatalogEntry");
            writeShelfEntry(il, xmlSerial);
            xmlSerial.endTag(null, "bookshelfCatalogEntry");
        }
        xmlSerial.endTag(null, "bookshelfcatalogs");
        xmlSerial.endDocument();
        fos.flush();
        fos.close();
        return true;
    }

    /**
     * Appends a FileItemList for every bookshelfCatalogEntry read, filled through readShelfField,
     * and returns the file timestamp.
     */
    public long loadShelfCatalogs(String path, List<FileItemList> ils) {
        long timestamp = 0;
        if (factory == null || parser == null) {
            return timestamp;
        }
        if (ils == null) {
            return timestamp;
        }
        FileItemList il = null;
        int eventType;
        try {
            parser.setInput(new FileInputStream(new File(path)), "UTF-8");
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name;
                String value;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (il != null) {
                            value = parser.nextText();
                            readShelfField(name, value, il);
                        } else if ("timestamp".equals(name)) {
                            value = parser.nextText();
                            if (value != null && value.length() > 0) {
                                timestamp = Long.parseLong(value);
                            }
                        } else if ("bookshelfCatalogEntry".equals(name)) {
                            il = new FileItemList();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        if ("bookshelfCatalogEntry".equals(name)) {
                            if (il != null) {
                                ils.add(il);
                            }
                            il = null;
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Like the other appending loaders, a partial read still returns whatever timestamp was
        // seen before the error.
        return timestamp;
    }

}
