/*
 * Keeps the reader's library in one SQLite database: a book table, a staging table of the same
 * shape (books_temp), a bookmark table, named catalogs and per-day reading statistics. onCreate
 * builds the current schema for a new file, and onUpgrade walks numbered steps up to
 * DATABASE_VERSION for an older one. Most book operations find their row by the stored file name,
 * which many methods first decode through BookFileUtils. Books join catalogs through "[id]" tokens
 * written into each book's bookcatalog text, not through a join table. Reading-stats rows are
 * found or created per year, month, day and file name, then either overwritten (saveReadingStat)
 * or added to (recordReading), and the query methods catch exceptions, log them through AppLogger
 * and return an empty, null, false or -1 result.
 */
package com.elbelix.myreader.ui.bookshelf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.huawei.agconnect.apms.instrument.Instrumented;
import com.huawei.agconnect.apms.instrument.SQLiteInstrumentation;
import com.elbelix.myreader.R;
import com.elbelix.myreader.common.AppLogger;
import com.elbelix.myreader.common.DateUtils;
import com.elbelix.myreader.common.PreferenceStore;
import com.elbelix.myreader.common.StoragePaths;
import com.elbelix.myreader.common.SystemModule;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single helper instance serves every table. getReadableDatabase and getWritableDatabase,
 * inherited from SQLiteOpenHelper, open the file lazily and run onCreate or onUpgrade on that
 * first open. Database calls go through SQLiteInstrumentation when db is an SQLiteDatabase.
 */
@Instrumented
public class BookDatabase extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this number with the one stored in the file and calls onUpgrade
     * with the older number. Each upgrade step is guarded by oldVersion < N, so raising the
     * version needs a matching new step there as well as the same change in the create statements.
     */
    private static final int DATABASE_VERSION = 19;

    /**
     * The helper opens the file by this name, so changing it would open a different, empty
     * database instead of the existing library.
     */
    private static final String DATABASE_NAME = "bookdb_new_1";

    private static final String BOOK_TABLE_NAME = "book";

    /**
     * ORDER BY clauses passed to query. Title and author sort on the lowercased lib columns, so
     * "The Hobbit" sorts as "hobbit, the". The time and access orders put the newest first, and
     * books never opened keep lastread -1 and so sort after opened ones.
     */
    private static final String BOOK_ORDER_BY_TITLE = "libtitle";
    private static final String BOOK_ORDER_BY_AUTHOR = "libauthor";
    private static final String BOOK_ORDER_BY_TIME = "added desc";
    private static final  String BOOK_ORDER_BY_ACCESS = "lastread desc";

    /**
     * Column names of the book table. Several are read into BookRecord fields with unrelated
     * names, so check readBookRecord before relying on a field.
     */
    private static final String BOOK_ID_FIELD = "id";
    private static final String BOOK_TITLE_FIELD = "title";
    private static final String BOOK_LIBTITLE_FIELD = "libtitle";
    private static final String BOOK_AUTHOR_FIELD = "author";
    private static final String BOOK_LIBAUTHOR_FIELD = "libauthor";
    private static final String BOOK_FILENAME_FIELD = "filename";
    private static final String BOOK_TAG_FIELD = "tag";
    private static final String BOOK_ADDED_FIELD = "added";
    private static final String BOOK_LASTACCESS_FIELD = "lastread";
    /**
     * status is 0 for rows added here, and markBookRead turns a 0 into 8.
     */
    private static final String BOOK_STATUS_FIELD = "status";
    private static final String BOOK_COVER_FIELD = "coverpage";
    private static final String BOOK_FILESIZE_FIELD = "filesize";
    private static final String BOOK_FILEFORMAT_FIELD = "fileformat";
    private static final String BOOK_READPERCENT_FIELD = "readedpercent";
    private static final String BOOK_DESCRIPTION_FIELD = "description";
    private static final String BOOK_LANGUAGE_FIELD = "language";
    /**
     * cloudsync holds 0, 1 or 2. addBook writes 0, addBookSynced writes 2 and
     * updateCloudSyncStatus stores 0 for anything outside that range. getBookCounts counts 2 as
     * cloud and every other value as local.
     */
    private static final String BOOK_SYNCSTATU_FIELD = "cloudsync";
    /**
     * bmtimestamp is written by updateBookmarkTimestampBm and read by
     * getBookmarkLastTimestampByFilename.
     */
    private static final String BOOK_LASTBOOKMARKSYNC_FIELD = "bmtimestamp";
    /**
     * updatetimestamp is written by updateBookmarkTimestamp, which the title, author and tag
     * editors call with the current time, and by updateBookMetadata.
     */
    private static final String BOOK_LASTUPDATE_FIELD = "updatetimestamp";
    private static final String BOOK_COVERTIMESTAMP_FIELD = "covertimestamp";
    /**
     * Text column holding the book's catalog ids as concatenated bracketed tokens, for example
     * "[2][5]". The catalog methods read and rewrite it as a whole string.
     */
    private static final String BOOK_CATALOGTIMESTAMP_FIELD = "bookcatalog";
    private static final String BOOK_PASSWORD_FIELD = "password";

    /**
     * books_temp has the same first sixteen columns as book but no cloudsync, timestamp, catalog
     * or password columns. IF NOT EXISTS lets the same statement serve both onCreate and upgrade
     * step 10.
     */
    private static final String TABLE_BOOKS_TEMP = "books_temp";
    private static final String CREATE_BOOKS_TMPTABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_BOOKS_TEMP + "( " + BOOK_ID_FIELD + " INTEGER PRIMARY KEY,"
            + BOOK_TITLE_FIELD + " TEXT," + BOOK_LIBTITLE_FIELD + " TEXT," + BOOK_AUTHOR_FIELD + " TEXT," + BOOK_LIBAUTHOR_FIELD + " TEXT,"
            + BOOK_FILENAME_FIELD + " TEXT," + BOOK_TAG_FIELD + " TEXT," + BOOK_ADDED_FIELD + " INTEGER," + BOOK_LASTACCESS_FIELD + " INTEGER,"
            + BOOK_STATUS_FIELD + " INTEGER," + BOOK_COVER_FIELD + " BLOB," + BOOK_FILESIZE_FIELD + " INTEGER," + BOOK_FILEFORMAT_FIELD + " TEXT,"
            + BOOK_READPERCENT_FIELD + " INTEGER," + BOOK_DESCRIPTION_FIELD + " TEXT,"
            + BOOK_LANGUAGE_FIELD + " TEXT" + ")";
    /**
     * This statement has no IF NOT EXISTS and runs only from onCreate on an empty file. Existing
     * installs never run it again, so a new column must also get its own onUpgrade step.
     */
    private static final String CREATE_BOOK_TABLE_SQL = "create table " + BOOK_TABLE_NAME + "( " + BOOK_ID_FIELD + " INTEGER PRIMARY KEY,"
            + BOOK_TITLE_FIELD + " TEXT," + BOOK_LIBTITLE_FIELD + " TEXT," + BOOK_AUTHOR_FIELD + " TEXT," + BOOK_LIBAUTHOR_FIELD + " TEXT,"
            + BOOK_FILENAME_FIELD + " TEXT," + BOOK_TAG_FIELD + " TEXT," + BOOK_ADDED_FIELD + " INTEGER," + BOOK_LASTACCESS_FIELD + " INTEGER,"
            + BOOK_STATUS_FIELD + " INTEGER," + BOOK_COVER_FIELD + " BLOB," + BOOK_FILESIZE_FIELD + " INTEGER," + BOOK_FILEFORMAT_FIELD + " TEXT,"
            + BOOK_READPERCENT_FIELD + " INTEGER," + BOOK_DESCRIPTION_FIELD + " TEXT,"
            + BOOK_LANGUAGE_FIELD + " TEXT," + BOOK_SYNCSTATU_FIELD + " INTEGER," + BOOK_LASTBOOKMARKSYNC_FIELD + " INTEGER,"
            + BOOK_LASTUPDATE_FIELD + " INTEGER," + BOOK_COVERTIMESTAMP_FIELD + " INTEGER," + BOOK_CATALOGTIMESTAMP_FIELD + " TEXT," + BOOK_PASSWORD_FIELD + " TEXT" + ")";

    private static final String BOOKMARK_TABLE_NAME = "bookmark";
    private static final String BOOKMARK_PAGENUM_FIELD = "page_num";
    private static final String BOOKMARK_STARTPOS_X_FIELD = "start_x";
    private static final String BOOKMARK_STARTPOS_Y_FIELD = "start_y";
    private static final String BOOKMARK_ENDPOS_X_FIELD = "end_x";
    private static final String BOOKMARK_ENDPOS_Y_FIELD = "end_y";

    /**
     * Created with page_num and the four start/end x/y columns already present, which upgrade
     * steps 7 and 18 would otherwise add. book_fk refers to book.id.
     */
    private static final String CREATE_BOOKMARK_TABLE_SQL  = "CREATE TABLE IF NOT EXISTS bookmark (id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "book_fk INTEGER NOT NULL REFERENCES book (id),type INTEGER NOT NULL DEFAULT 0,"
            + "percent INTEGER DEFAULT 0,shortcut INTEGER DEFAULT 0,"
            + "time_stamp INTEGER DEFAULT 0,start_pos VARCHAR NOT NULL,"
            + "end_pos VARCHAR,title_text VARCHAR,"
            + "pos_text VARCHAR,comment_text VARCHAR,"
            + " time_elapsed INTEGER DEFAULT 0, page_num"
            + " INTEGER DEFAULT -1, start_x INTEGER DEFAULT 0, start_y INTEGER DEFAULT 0, end_x INTEGER DEFAULT 0, end_y INTEGER DEFAULT 0 )";

    /**
     * Index on book_fk for finding a book's bookmarks. IF NOT EXISTS lets onCreate and upgrade
     * step 6 both run it.
     */
    private static final String CREATE_BOOKMARK_BOOK_INDEX_SQL = "CREATE INDEX IF NOT EXISTS bookmark_book_index ON bookmark (book_fk) ";

    /**
     * Catalog table: an autoincrement id, a required name and a booknum counter that new rows
     * start at 0.
     */
    private static final String TABLE_BOOKCATALOG = "bookcatalog";
    private static final String BOOKCATALOG_ID_FIELD = "id";
    private static final String BOOKCATALOG_NAME_FIELD = "catalog";
    private static final String BOOKCATALOG_BOOKS_FIELD = "booknum";
    /**
     * getBookCatalogs sorts catalogs by name.
     */
    private static final String BOOKCATALOG_ORDER = "catalog";

    private static final String CREATE_BOOKCATALOG_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_BOOKCATALOG + " (" + BOOKCATALOG_ID_FIELD + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + BOOKCATALOG_NAME_FIELD + " VARCHAR NOT NULL,"
            + BOOKCATALOG_BOOKS_FIELD + " INTEGER DEFAULT 0)";

    /**
     * Index on the catalog name, which getBookCatalogIdByName and getBookCatalogByName look up by
     * equality.
     */
    private static final String CREATE_BOOKCATALOG_INDEX_SQL = "CREATE INDEX IF NOT EXISTS "
            + TABLE_BOOKCATALOG + "_index ON " + TABLE_BOOKCATALOG + " (" + BOOKCATALOG_NAME_FIELD + ") ";

    /**
     * One row per day and file name, kept unique by the find-then-insert step in saveReadingStat
     * and recordReading. Columns are read into ReadingPosition fields with unrelated names, as
     * readReadingPosition shows.
     */
    private static final String TABLE_READINGSTATS = "reading_stats";
    private static final String READINGSTATS_ID_FIELD = "id";
    private static final String READINGSTATS_YEAR_FIELD = "year";
    private static final String READINGSTATS_MONTH_FIELD = "month";
    private static final String READINGSTATS_DAY_FIELD = "day";
    private static final String READINGSTATS_FILENAME_FIELD = "filename";
    private static final String READINGSTATS_READING_TIME = "reading_time";
    private static final String READINGSTATS_READING_PAGES = "reading_pages";
    private static final String READINGSTATS_NOTES_TAKE = "notes_take";
    private static final String READINGSTATS_TRANSLATOR_USED = "translator_used";
    private static final String READINGSTATS_TIMESTAMP = "timestamp";

    /**
     * timestamp has no default. insertReadingStat writes 0, and saveReadingStat drops sessions
     * whose timestamp is 0 or less.
     */
    private static final String CREATE_READINGSTATS_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_READINGSTATS + " (" + READINGSTATS_ID_FIELD + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + READINGSTATS_YEAR_FIELD + " INTEGER NOT NULL DEFAULT 0,"
            + READINGSTATS_MONTH_FIELD + " INTEGER NOT NULL DEFAULT 0,"
            + READINGSTATS_DAY_FIELD + " INTEGER NOT NULL DEFAULT 0,"
            + READINGSTATS_FILENAME_FIELD + " TEXT, "
            + READINGSTATS_READING_TIME + " INTEGER DEFAULT 0,"
            + READINGSTATS_READING_PAGES + " INTEGER DEFAULT 0,"
            + READINGSTATS_NOTES_TAKE + " INTEGER DEFAULT 0, "
            + READINGSTATS_TRANSLATOR_USED + " INTEGER DEFAULT 0, "
            + READINGSTATS_TIMESTAMP + " INTEGER "
            + ")";

    /**
     * Flag 4 is Pattern.COMMENTS, so the spaces written inside this pattern are ignored and only
     * \s matches whitespace. Group 1 holds the given names after an optional title such as "Dr.".
     * Group 2 holds the surname, with an optional "Van", "De" or "St." prefix and an optional
     * suffix such as "Jr." or "III". For "Dr. John Smith", group 1 is "John" and group 2 is
     * "Smith", which the add methods turn into "smith, john". Titles and suffixes match in any
     * case, but the Van/De/St prefix is case-sensitive. A one-word name does not match.
     */
    private final Pattern authorPattern = Pattern.compile("^\\s*(?:(?i:"
            + "sir|lady|rev(?:erend)?|doctor|dr|mr|ms|mrs|miss"
            + ")\\.?\\s+)?"
            + " (.+?) (?:\\s+|d')((?:(?:"
            + "V[ao]n|De|St\\.?"
            + ")\\s+)?"
            + " \\S+"
            + " (?:\\s+(?i:"
            + "jr|sr|\\S{1,5}\\.d|[jm]\\.?d|[IVX]+|1st|2nd|3rd|esq"
            + ")\\.?)?)$", 4);
    /**
     * Matches a leading article followed by whitespace. Group 1 is the article and group 2 the
     * rest of the title. "eine?" matches both "ein" and "eine".
     */
    private final Pattern titlePattern = Pattern.compile("^(a|an|the|la|el|le|eine?|der|die)\\s+(.+)$", Pattern.CASE_INSENSITIVE);
    /**
     * May be null. Broadcasts, book-count resets and creating the read-later catalog are each
     * skipped when it is.
     */
    private final Context context;

    /**
     * Only records the context. No file is opened until the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public BookDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @NonNull
    private BookRecord readBookRecord(Cursor cursor) {
        BookRecord record = new BookRecord();

        int temp = 0;
        // Fields follow columns, not names: id goes to version, lastread to fileSize, added to
        // lastModified, status to rating and filesize to pageCount.
        record.version = cursor.getInt(cursor.getColumnIndex(BOOK_ID_FIELD));
        record.fileName = cursor.getString(cursor.getColumnIndex(BOOK_FILENAME_FIELD));
        record.title = cursor.getString(cursor.getColumnIndex(BOOK_TITLE_FIELD));
        record.author = cursor.getString(cursor.getColumnIndex(BOOK_AUTHOR_FIELD));
        record.fileSize = cursor.getLong(cursor.getColumnIndex(BOOK_LASTACCESS_FIELD));
        record.lastModified = cursor.getLong(cursor.getColumnIndex(BOOK_ADDED_FIELD));
        record.rating = cursor.getInt(cursor.getColumnIndex(BOOK_STATUS_FIELD));
        record.pageCount = cursor.getInt(cursor.getColumnIndex(BOOK_FILESIZE_FIELD));
        // readedpercent lands in coverResId and fileformat in language. format is then derived
        // from that stored name by BookFormat.byName.
        record.coverResId = cursor.getInt(cursor.getColumnIndex(BOOK_READPERCENT_FIELD));
        record.language = cursor.getString(cursor.getColumnIndex(BOOK_FILEFORMAT_FIELD));
        record.format = BookFormat.byName(record.language);
        // description goes to isbn, tag to filePath and language to publisher.
        record.isbn = cursor.getString(cursor.getColumnIndex(BOOK_DESCRIPTION_FIELD));
        record.filePath = cursor.getString(cursor.getColumnIndex(BOOK_TAG_FIELD));
        record.publisher = cursor.getString(cursor.getColumnIndex(BOOK_LANGUAGE_FIELD));
        
        // cloudsync (0, 1 or 2) is exposed as progress, which getBookCounts tests for 2.
        temp = cursor.getInt(cursor.getColumnIndex(BOOK_SYNCSTATU_FIELD));
        record.progress = temp;

        // updatetimestamp, covertimestamp, bookcatalog and password fill addedTime, openedTime,
        // note and summary.
        record.addedTime = cursor.getLong(cursor.getColumnIndex(BOOK_LASTUPDATE_FIELD));
        record.openedTime = cursor.getLong(cursor.getColumnIndex(BOOK_COVERTIMESTAMP_FIELD));
        record.note = cursor.getString(cursor.getColumnIndex(BOOK_CATALOGTIMESTAMP_FIELD));
        record.summary = cursor.getString(cursor.getColumnIndex(BOOK_PASSWORD_FIELD));
        return record;
    }

    @NonNull
    private BookRecord readBookRecordFromTmp(Cursor cursor) {
        BookRecord record = new BookRecord();

        int temp = 0;
        record.version = cursor.getInt(cursor.getColumnIndex(BOOK_ID_FIELD));
        record.fileName = cursor.getString(cursor.getColumnIndex(BOOK_FILENAME_FIELD));
        record.title = cursor.getString(cursor.getColumnIndex(BOOK_TITLE_FIELD));
        record.author = cursor.getString(cursor.getColumnIndex(BOOK_AUTHOR_FIELD));
        record.fileSize = cursor.getLong(cursor.getColumnIndex(BOOK_LASTACCESS_FIELD));
        record.lastModified = cursor.getLong(cursor.getColumnIndex(BOOK_ADDED_FIELD));
        record.rating = cursor.getInt(cursor.getColumnIndex(BOOK_STATUS_FIELD));
        record.pageCount = cursor.getInt(cursor.getColumnIndex(BOOK_FILESIZE_FIELD));
        record.coverResId = cursor.getInt(cursor.getColumnIndex(BOOK_READPERCENT_FIELD));
        record.language = cursor.getString(cursor.getColumnIndex(BOOK_FILEFORMAT_FIELD));
        record.format = BookFormat.byName(record.language);
        record.isbn = cursor.getString(cursor.getColumnIndex(BOOK_DESCRIPTION_FIELD));
        record.filePath = cursor.getString(cursor.getColumnIndex(BOOK_TAG_FIELD));
        record.publisher = cursor.getString(cursor.getColumnIndex(BOOK_LANGUAGE_FIELD));

        record.progress = 0;

        record.addedTime = System.currentTimeMillis();
        record.openedTime = System.currentTimeMillis();
        return record;
    }

    /**
     * Sends a broadcast with a custom action to this app's own package. Nothing is sent when the
     * helper was built with a null context.
     */
    private void notifyBookAdded() {
        if (context != null) {
            Intent intent = new Intent("android.intent.action.BOOK_ADDED");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);

        }
        return;
    }

    /**
     * Catalog rows travel in LocalFileInfo: the id goes into lastModified, the name into path and
     * booknum into count. getBookCatalogById and getBookCatalogByName build the same shape inline.
     */
    private LocalFileInfo readBookCatalog(Cursor cursor) {
        LocalFileInfo catalog = new LocalFileInfo();

        long tempId = cursor.getLong(cursor.getColumnIndex(BOOKCATALOG_ID_FIELD));
        catalog.lastModified = tempId;

        catalog.path = cursor.getString(cursor.getColumnIndex(BOOKCATALOG_NAME_FIELD));
        int tempCount = 0;
        tempCount = cursor.getInt(cursor.getColumnIndex(BOOKCATALOG_BOOKS_FIELD));
        catalog.count = tempCount;

        return catalog;
    }

    /**
     * Maps a reading_stats row onto ReadingPosition: year to chapterIndex, month to startOffset,
     * day to page, reading_time to lineIndex, reading_pages to wordIndex, notes_take to endOffset,
     * translator_used to percent and filename to text. The totals in getReadingSummary and the day
     * counters rely on this mapping. A null cursor gives null.
     */
    private ReadingPosition readReadingPosition(Cursor cursor) {
        ReadingPosition record = new ReadingPosition();

        if (cursor != null) {

            long tempId = cursor.getLong(cursor.getColumnIndex(READINGSTATS_ID_FIELD));
            record.bookmarkId = tempId;

            int temp = cursor.getInt(cursor.getColumnIndex(READINGSTATS_YEAR_FIELD));
            record.chapterIndex = temp;

            temp = cursor.getInt(cursor.getColumnIndex(READINGSTATS_MONTH_FIELD));
            record.startOffset = temp;

            temp = cursor.getInt(cursor.getColumnIndex(READINGSTATS_DAY_FIELD));
            record.page = temp;

            temp = cursor.getInt(cursor.getColumnIndex(READINGSTATS_READING_TIME));
            record.lineIndex = temp;

            temp = cursor.getInt(cursor.getColumnIndex(READINGSTATS_READING_PAGES));
            record.wordIndex = temp;

            temp = cursor.getInt(cursor.getColumnIndex(READINGSTATS_NOTES_TAKE));
            record.endOffset = temp;

            temp = cursor.getInt(cursor.getColumnIndex(READINGSTATS_TRANSLATOR_USED));
            record.percent = temp;

            String text = cursor.getString(cursor.getColumnIndex(READINGSTATS_FILENAME_FIELD));
            record.text = text;

            long timestamp = cursor.getLong(cursor.getColumnIndex(READINGSTATS_TIMESTAMP));
            record.timestamp = timestamp;

            return record;
        }

        return null;
    }

    /**
     * Returns stats rows whose timestamp is at or after the given milliseconds, in no set order.
     * -1 means no filter and returns every row. The bound is concatenated into the SQL as a number
     * rather than bound as an argument.
     */
    public List<ReadingPosition> getReadingStatsSince(long timestamp) {
        List<ReadingPosition> result = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            return result;
        }

        List<String> args = new ArrayList<String>();
        String sel = null;

        if (-1L != timestamp) {
            sel = READINGSTATS_TIMESTAMP + ">=" + String.valueOf(timestamp);
        }

        Cursor cursor = null;
        try {
            String[] columns = new String[]{READINGSTATS_ID_FIELD, READINGSTATS_YEAR_FIELD, READINGSTATS_MONTH_FIELD,
                    READINGSTATS_DAY_FIELD, READINGSTATS_READING_TIME, READINGSTATS_READING_PAGES,
                    READINGSTATS_NOTES_TAKE, READINGSTATS_TRANSLATOR_USED, READINGSTATS_FILENAME_FIELD,
                    READINGSTATS_TIMESTAMP};
            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(TABLE_READINGSTATS, columns, sel, null, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, TABLE_READINGSTATS, columns, sel, null, null, null, null);
            }
            // A null cursor or an empty table gives an empty list. An exception partway through
            // still returns the rows already added.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ReadingPosition rec = readReadingPosition(cursor);
                    result.add(rec);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBookReadingStats Error: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Totals this year's reading stats. position sums reading time, offset counts distinct days
     * (month and day) among rows with positive reading time, and history collects each distinct file name
     * once when the list exists. An unknown year (-1) gives an empty summary.
     */
    public ReadingProgress getReadingSummary() {
        ReadingProgress session = new ReadingProgress();

        List<Integer> readingDays = new ArrayList<>();
        DateParts dateParts = DateUtils.today();
        if (dateParts.year != -1) {
            List<ReadingPosition> stats = getReadingStatsThisYear(dateParts);

            for (ReadingPosition record : stats) {
                session.position += record.lineIndex;
                // A day is told apart by its month (startOffset) and day of month (page).
                int day = record.startOffset * 100 + record.page;
                // Example: two rows for month 3, day 7 from different files with times 20 and 15
                // give the key 307 once. offset grows by 1 while position grows by 35.
                if (0 < record.lineIndex) {
                    if (!readingDays.contains(day)) {
                        session.offset++;
                        readingDays.add(day);
                    }
                }
                // history is filled only when ReadingProgress supplies a list. A null history
                // skips the file names without changing the totals.
                if (null != session.history && !session.history.contains(record.text)) {
                    session.history.add(record.text);
                }
            }
        }

        return session;
    }


    /**
     * Looks a book up by its id column. Returns null when no row matches or the query fails.
     */
    public BookRecord getBookRecord(int id) {
        BookRecord result = null;

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            String[] columns = new String[]{BOOK_ID_FIELD, BOOK_FILENAME_FIELD, BOOK_TITLE_FIELD, BOOK_AUTHOR_FIELD,
                    BOOK_LASTACCESS_FIELD, BOOK_ADDED_FIELD, BOOK_STATUS_FIELD, BOOK_FILESIZE_FIELD,
                    BOOK_FILEFORMAT_FIELD, BOOK_READPERCENT_FIELD, BOOK_DESCRIPTION_FIELD, BOOK_TAG_FIELD,
                    BOOK_LANGUAGE_FIELD, BOOK_SYNCSTATU_FIELD, BOOK_LASTUPDATE_FIELD, BOOK_COVERTIMESTAMP_FIELD,
                    BOOK_CATALOGTIMESTAMP_FIELD, BOOK_PASSWORD_FIELD};
            String sel = BOOK_ID_FIELD + "=?";
            String[] args = new String[]{id + ""};

            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(BOOK_TABLE_NAME, columns, sel,
                        args, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db,
                        BOOK_TABLE_NAME, columns, sel,
                        args, null, null, null);
            }
            if (cursor.moveToNext()) {
                result = readBookRecord(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBookRecord Error: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Fetches one stats row by id, or null when it is absent. updateReadingStat and
     * addToReadingStat use it to confirm the row exists, and addToReadingStat also reads the
     * current totals from it.
     */
    public ReadingPosition getReadingStat(long id) {

        ReadingPosition rec = null;

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            String[] columns = new String[]{READINGSTATS_ID_FIELD, READINGSTATS_YEAR_FIELD, READINGSTATS_MONTH_FIELD,
                    READINGSTATS_DAY_FIELD, READINGSTATS_READING_TIME, READINGSTATS_READING_PAGES,
                    READINGSTATS_NOTES_TAKE, READINGSTATS_TRANSLATOR_USED, READINGSTATS_FILENAME_FIELD,
                    READINGSTATS_TIMESTAMP};
            String sel = READINGSTATS_ID_FIELD + "=?";
            String[] args = new String[]{id + ""};

            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(TABLE_READINGSTATS, columns, sel,
                        args, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, TABLE_READINGSTATS, columns, sel,
                        args, null, null, null);
            }
            if (cursor.moveToNext()) {
                rec = readReadingPosition(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBookStatsEntryById Error: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rec;
    }

    /**
     * Returns the id of a stats row matching year (chapterIndex), month (startOffset), day
     * (startIndex) and file name (text), or -1. A -1 argument or a null text drops that condition,
     * so with every condition dropped the selection is null and the lowest id in the table is
     * returned.
     */
    public long findReadingStatId(int chapterIndex, int startOffset, int startIndex, String text) {

        long id = -1L;

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        String[] columns = new String[]{READINGSTATS_ID_FIELD};
        String sel = null;
        List<String> args = new ArrayList<String>();
        // ORDER BY 1 sorts by the first selected column, the id, so among several matching rows
        // the one with the smallest id is returned.
        String sort = "1";

        if (-1 != chapterIndex) {
            sel = READINGSTATS_YEAR_FIELD + "=?";
            args.add(String.valueOf(chapterIndex));
            sort += "," + READINGSTATS_YEAR_FIELD;
        }

        if (-1 != startOffset) {
            // Conditions are joined with "and". The empty-string start handles the case where
            // earlier conditions were skipped, so no leading "and" appears.
            if (sel != null) {
                sel += " and ";
            } else {
                sel = "";
            }
            sel += READINGSTATS_MONTH_FIELD + "=?";
            args.add(String.valueOf(startOffset));
            sort += "," + READINGSTATS_MONTH_FIELD;
        }

        if (-1 != startIndex) {
            if (sel != null) {
                sel += " and ";
            } else {
                sel = "";
            }
            sel += READINGSTATS_DAY_FIELD + "=?";
            args.add(String.valueOf(startIndex));
            sort += "," + READINGSTATS_DAY_FIELD;
        }

        if (null != text) {
            if (sel != null) {
                sel += " and ";
            } else {
                sel = "";
            }
            sel += READINGSTATS_FILENAME_FIELD + "=?";
            args.add(String.valueOf(text));
            sort += "," + READINGSTATS_FILENAME_FIELD;
        }

        try {
            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(TABLE_READINGSTATS, columns, sel, args.toArray(new String[args.size()]), null, null, sort);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, TABLE_READINGSTATS, columns, sel, args.toArray(new String[args.size()]), null, null, sort);
            }

            if (cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndex(READINGSTATS_ID_FIELD));
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBookStatsEntryId Error: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return id;
    }

    /**
     * Returns the rows of the given month in id order. A month of -1 returns an empty list without
     * querying. A year of -1 drops the year filter, so that month would then match across all
     * years.
     */
    public List<ReadingPosition> getReadingStatsThisMonth(DateParts dateParts) {
        List<ReadingPosition> result = new ArrayList<>();
        if (-1 == dateParts.month) {
            return result;
        }

        SQLiteDatabase db = getReadableDatabase();

        String sort = "1";
        List<String> args = new ArrayList<String>();
        String sel = null;
        int year = dateParts.year;
        if (-1 != year) {
            sel = READINGSTATS_YEAR_FIELD + "=?";
            args.add(String.valueOf(year));
            sort += "," + READINGSTATS_YEAR_FIELD;
        }

        int month = dateParts.month;
        if (-1 != month) {
            if (sel != null) {
                sel += " and ";
            } else {
                sel = "";
            }
            sel += READINGSTATS_MONTH_FIELD + "=?";
            args.add(String.valueOf(month));
            sort += "," + READINGSTATS_MONTH_FIELD;
        }

        Cursor cursor = null;
        try {

            String[] columns = new String[]{READINGSTATS_ID_FIELD, READINGSTATS_YEAR_FIELD, READINGSTATS_MONTH_FIELD,
                    READINGSTATS_DAY_FIELD, READINGSTATS_READING_TIME, READINGSTATS_READING_PAGES,
                    READINGSTATS_NOTES_TAKE, READINGSTATS_TRANSLATOR_USED, READINGSTATS_FILENAME_FIELD,
                    READINGSTATS_TIMESTAMP};

            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(TABLE_READINGSTATS, columns, sel,
                        args.toArray(new String[args.size()]), null, null, sort);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, TABLE_READINGSTATS, columns, sel,
                        args.toArray(new String[args.size()]), null, null, sort);
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ReadingPosition rec = readReadingPosition(cursor);
                    result.add(rec);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBookStatsEntryThisMonth Error: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns every row of the given year in id order, or an empty list when the year is -1.
     */
    public List<ReadingPosition> getReadingStatsThisYear(DateParts dateParts) {
        List<ReadingPosition> result = new ArrayList<>();
        if (-1 == dateParts.year) {
            return result;
        }

        SQLiteDatabase db = getReadableDatabase();

        String sel = null;
        String sort = "1";
        List<String> args = new ArrayList<String>();
        int year = dateParts.year;
        if (-1 != year) {
            sel = READINGSTATS_YEAR_FIELD + "=?";
            args.add(String.valueOf(year));
            sort += "," + READINGSTATS_YEAR_FIELD;
        }

        Cursor cursor = null;
        try {

            String[] columns = new String[]{READINGSTATS_ID_FIELD, READINGSTATS_YEAR_FIELD, READINGSTATS_MONTH_FIELD,
                    READINGSTATS_DAY_FIELD, READINGSTATS_READING_TIME, READINGSTATS_READING_PAGES,
                    READINGSTATS_NOTES_TAKE, READINGSTATS_TRANSLATOR_USED, READINGSTATS_FILENAME_FIELD, READINGSTATS_TIMESTAMP};

            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(TABLE_READINGSTATS, columns, sel, args.toArray(new String[args.size()]),
                        null, null, sort);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, TABLE_READINGSTATS, columns, sel, args.toArray(new String[args.size()]),
                        null, null, sort);
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ReadingPosition rec = readReadingPosition(cursor);
                    result.add(rec);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBookStatsEntryThisYear Error: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns the rows of one day, normally one per file read that day. A day of -1 returns
     * nothing, while a -1 year or month only drops that filter.
     */
    public List<ReadingPosition> getReadingStatsToday(DateParts dateParts) {
        List<ReadingPosition> result = new ArrayList();
        if (-1 == dateParts.day) {
            return result;
        }

        SQLiteDatabase db = getReadableDatabase();

        String sort = "1";
        List<String> args = new ArrayList<String>();
        String sel = null;
        int year = dateParts.year;
        if (-1 != year) {
            sel = READINGSTATS_YEAR_FIELD + "=?";
            args.add(String.valueOf(year));
            sort += "," + READINGSTATS_YEAR_FIELD;
        }

        int month = dateParts.month;
        if (-1 != month) {
            if (sel != null) {
                sel += " and ";
            } else {
                sel = "";
            }
            sel += READINGSTATS_MONTH_FIELD + "=?";
            args.add(String.valueOf(dateParts.month));
            sort += "," + READINGSTATS_MONTH_FIELD;
        }

        int day = dateParts.day;
        if (-1 != day) {
            if (sel != null) {
                sel += " and ";
            } else {
                sel = "";
            }
            sel += READINGSTATS_DAY_FIELD + "=?";
            args.add(String.valueOf(dateParts.day));
            sort += "," + READINGSTATS_DAY_FIELD;
        }

        Cursor cursor = null;
        try {

            String[] columns = new String[]{READINGSTATS_ID_FIELD, READINGSTATS_YEAR_FIELD, READINGSTATS_MONTH_FIELD,
                    READINGSTATS_DAY_FIELD, READINGSTATS_READING_TIME, READINGSTATS_READING_PAGES,
                    READINGSTATS_NOTES_TAKE, READINGSTATS_TRANSLATOR_USED, READINGSTATS_FILENAME_FIELD,
                    READINGSTATS_TIMESTAMP};

            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(TABLE_READINGSTATS, columns, sel,
                        args.toArray(new String[args.size()]), null, null, sort);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, TABLE_READINGSTATS, columns, sel,
                        args.toArray(new String[args.size()]), null, null, sort);
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ReadingPosition rec = readReadingPosition(cursor);
                    result.add(rec);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBookStatsEntryToday Error: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns the bmtimestamp of the book with this file name, decoding an encoded name first.
     * Returns -1 when no book matches or the read fails.
     */
    public long getBookmarkLastTimestampByFilename(String fileName) {
        long result = -1L;

        SQLiteDatabase db = getReadableDatabase();
        if (BookFileUtils.isEncodedName(fileName)) {
            fileName = BookFileUtils.decodeName(fileName);
        }
        Cursor cursor = null;
        try{
            String[] columns = new String[]{BOOK_LASTBOOKMARKSYNC_FIELD};
            String sel = BOOK_FILENAME_FIELD + "=?";
            String[] args = new String[]{fileName};

            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(BOOK_TABLE_NAME, columns, sel, args, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, BOOK_TABLE_NAME, columns, sel, args, null, null, null);
            }
            if (cursor.moveToNext()) {
                long timestamp = cursor.getLong(cursor.getColumnIndex(BOOK_LASTBOOKMARKSYNC_FIELD));
                result = timestamp;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBookmarkLastTimestampByFilename Error: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns every book row in the order sortOrder asks for: Title and Author use the lowercased
     * lib columns, LastAdded sorts by added descending, and any other value sorts by lastread
     * descending. The elapsedRealtime log lines record when the query started, when its cursor
     * returned and when the copy finished.
     */
    public List<BookRecord> getBooks(SortOrder sortOrder) {
        AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBooks start at " + SystemClock.elapsedRealtime());

        SQLiteDatabase db = getReadableDatabase();
        List<BookRecord> result = new ArrayList<>();

        String order = null;
        switch (sortOrder) {
            case Title:
                order = BOOK_ORDER_BY_TITLE;
                break;
            case Author:
                order = BOOK_ORDER_BY_AUTHOR;
                break;
            case LastAdded:
                order = BOOK_ORDER_BY_TIME;
                break;
            default:
                order = BOOK_ORDER_BY_ACCESS;
                break;
        }

        Cursor cursor = null;
        try {
            String[] columns = new String[]{BOOK_ID_FIELD, BOOK_FILENAME_FIELD, BOOK_TITLE_FIELD, BOOK_AUTHOR_FIELD,
                    BOOK_LASTACCESS_FIELD, BOOK_ADDED_FIELD, BOOK_STATUS_FIELD, BOOK_FILESIZE_FIELD, BOOK_FILEFORMAT_FIELD,
                    BOOK_READPERCENT_FIELD, BOOK_DESCRIPTION_FIELD, BOOK_TAG_FIELD, BOOK_LANGUAGE_FIELD,
                    BOOK_SYNCSTATU_FIELD, BOOK_LASTUPDATE_FIELD, BOOK_COVERTIMESTAMP_FIELD, BOOK_CATALOGTIMESTAMP_FIELD,
                    BOOK_PASSWORD_FIELD};

            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(BOOK_TABLE_NAME, columns, null, null, null, null, order);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, BOOK_TABLE_NAME, columns, null, null, null, null, order);
            }

            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBooks gotten at " + SystemClock.elapsedRealtime());
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    BookRecord rec = readBookRecord(cursor);
                    result.add(rec);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBooks Error: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBooks return at " + SystemClock.elapsedRealtime());
        return result;
    }

    /**
     * Finds books whose lowercased title, author or tag contains searchText, with the chosen
     * fields joined by "or". Example: "tolk" with title and author on gives "libtitle like ? or
     * libauthor like ?" with "%tolk%" bound twice. With no field chosen the selection is null and
     * every book is returned.
     */
    public List<BookRecord> searchBooks(String searchText, boolean searchTitle, boolean searchAuthor, boolean searchTag) {
        AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBooks start at " + SystemClock.elapsedRealtime());

        SQLiteDatabase db = getReadableDatabase();
        List<BookRecord> result = new ArrayList<>();
        String sel = null;
        List<String> args = new ArrayList<String>();
        // ORDER BY 2 sorts first by the second selected column, filename, and then by the searched
        // columns appended below.
        String order = "2";
        if (searchTitle) {
            // searchText is not escaped, so a % or _ in it acts as a LIKE wildcard. SQLite's LIKE
            // ignores ASCII case, and the lib columns and tag are stored lowercased by addBook.
            args.add("%" + searchText + "%");
            sel = BOOK_LIBTITLE_FIELD + " like ?";
            order += "," + BOOK_LIBTITLE_FIELD;
        }

        if(searchAuthor)
        {
            if (sel != null) {
                sel += " or ";
            } else {
                sel = "";
            }
            sel += BOOK_LIBAUTHOR_FIELD + " like ?";
            args.add("%" + searchText + "%");
            order += "," + BOOK_LIBAUTHOR_FIELD;
        }

        if(searchTag) {
            if (sel != null) {
                sel += " or ";
            } else {
                sel = "";
            }
            sel += BOOK_TAG_FIELD + " like ?";
            args.add("%" + searchText + "%");
            order += "," + BOOK_TAG_FIELD;
        }

        Cursor cursor = null;
        try {
            String[] columns = new String[]{BOOK_ID_FIELD, BOOK_FILENAME_FIELD, BOOK_TITLE_FIELD, BOOK_AUTHOR_FIELD,
                    BOOK_LASTACCESS_FIELD, BOOK_ADDED_FIELD, BOOK_STATUS_FIELD, BOOK_FILESIZE_FIELD, BOOK_FILEFORMAT_FIELD,
                    BOOK_READPERCENT_FIELD, BOOK_DESCRIPTION_FIELD, BOOK_TAG_FIELD, BOOK_LANGUAGE_FIELD,
                    BOOK_SYNCSTATU_FIELD, BOOK_LASTUPDATE_FIELD, BOOK_COVERTIMESTAMP_FIELD, BOOK_CATALOGTIMESTAMP_FIELD,
                    BOOK_PASSWORD_FIELD};

            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(BOOK_TABLE_NAME, columns, sel, args.toArray(new String[args.size()]), null, null, order);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, BOOK_TABLE_NAME, columns, sel, args.toArray(new String[args.size()]), null, null, order);
            }

            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBooks gotten at " + SystemClock.elapsedRealtime());
            while (cursor.moveToNext()) {
                BookRecord rec = readBookRecord(cursor);
                result.add(rec);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBookCatalogByName Error: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBooks return at " + SystemClock.elapsedRealtime());
        return result;
    }

    /**
     * Returns books whose cloudsync is not 0, that is status 1 or 2, sorted by libtitle. A row
     * with NULL cloudsync is left out too, because NULL != 0 is not true in SQL.
     */
    public List<BookRecord> getCloudBooks() {
        AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBooksLocal start at " + SystemClock.elapsedRealtime());

        SQLiteDatabase db = getReadableDatabase();
        List<BookRecord> result = new ArrayList<>();

        Cursor cursor = null;
        String sel = null;
        List<String> args = new ArrayList<String>();
        sel = BOOK_SYNCSTATU_FIELD + "!= ?";
        args.add(String.valueOf(0));

        try {
            String[] columns = new String[]{BOOK_ID_FIELD, BOOK_FILENAME_FIELD, BOOK_TITLE_FIELD, BOOK_AUTHOR_FIELD,
                    BOOK_LASTACCESS_FIELD, BOOK_ADDED_FIELD, BOOK_STATUS_FIELD, BOOK_FILESIZE_FIELD, BOOK_FILEFORMAT_FIELD,
                    BOOK_READPERCENT_FIELD, BOOK_DESCRIPTION_FIELD, BOOK_TAG_FIELD, BOOK_LANGUAGE_FIELD,
                    BOOK_SYNCSTATU_FIELD, BOOK_LASTUPDATE_FIELD, BOOK_COVERTIMESTAMP_FIELD, BOOK_CATALOGTIMESTAMP_FIELD,
                    BOOK_PASSWORD_FIELD};

            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(BOOK_TABLE_NAME, columns, sel, args.toArray(new String[args.size()]), null, null, BOOK_ORDER_BY_TITLE);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, BOOK_TABLE_NAME, columns, sel, args.toArray(new String[args.size()]), null, null, BOOK_ORDER_BY_TITLE);
            }

            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBooks gotten at " + SystemClock.elapsedRealtime());
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    BookRecord rec = readBookRecord(cursor);
                    result.add(rec);
                }
            }
        } catch (Exception e) {
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBooksCloudSynced exception: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBooksLocal return at " + SystemClock.elapsedRealtime());
        return result;
    }

    /**
     * Reads every staged book from books_temp, sorted by libtitle, through readBookRecordFromTmp.
     * Only the thirteen columns that reader uses are requested, without coverpage; getTmpBookCover
     * fetches a cover by file name.
     */
    public List<BookRecord> getBooksFromTmpTable() {
        AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBooks start at " + SystemClock.elapsedRealtime());

        SQLiteDatabase db = getReadableDatabase();
        List<BookRecord> result = new ArrayList<>();

        Cursor cursor = null;
        try {
            String[] columns = new String[]{BOOK_ID_FIELD, BOOK_FILENAME_FIELD, BOOK_TITLE_FIELD, BOOK_AUTHOR_FIELD,
                    BOOK_LASTACCESS_FIELD, BOOK_ADDED_FIELD, BOOK_STATUS_FIELD, BOOK_FILESIZE_FIELD, BOOK_FILEFORMAT_FIELD,
                    BOOK_READPERCENT_FIELD, BOOK_DESCRIPTION_FIELD, BOOK_TAG_FIELD, BOOK_LANGUAGE_FIELD};

            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(TABLE_BOOKS_TEMP, columns, null, null, null, null, BOOK_ORDER_BY_TITLE);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, TABLE_BOOKS_TEMP, columns, null, null, null, null, BOOK_ORDER_BY_TITLE);
            }

            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBooks gotten at " + SystemClock.elapsedRealtime());
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    BookRecord rec = readBookRecordFromTmp(cursor);
                    result.add(rec);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBooksFromTmpBookTable Error: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBooks return at " + SystemClock.elapsedRealtime());
        return result;
    }

    /**
     * Returns books whose cloudsync is not 2, so both 0 and 1, sorted by libtitle. countLocalBooks
     * counts this list.
     */
    public List<BookRecord> getBooksNotUploaded() {
        AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBooksLocal start at " + SystemClock.elapsedRealtime());

        SQLiteDatabase db = getReadableDatabase();
        List<BookRecord> result = new ArrayList<>();

        Cursor cursor = null;
        String sel = null;
        List<String> args = new ArrayList<String>();
        sel = BOOK_SYNCSTATU_FIELD + "!= ?";
        args.add(String.valueOf(2));

        try {
            String[] columns = new String[]{BOOK_ID_FIELD, BOOK_FILENAME_FIELD, BOOK_TITLE_FIELD, BOOK_AUTHOR_FIELD,
                    BOOK_LASTACCESS_FIELD, BOOK_ADDED_FIELD, BOOK_STATUS_FIELD, BOOK_FILESIZE_FIELD, BOOK_FILEFORMAT_FIELD,
                    BOOK_READPERCENT_FIELD, BOOK_DESCRIPTION_FIELD, BOOK_TAG_FIELD, BOOK_LANGUAGE_FIELD,
                    BOOK_SYNCSTATU_FIELD, BOOK_LASTUPDATE_FIELD, BOOK_COVERTIMESTAMP_FIELD, BOOK_CATALOGTIMESTAMP_FIELD,
                    BOOK_PASSWORD_FIELD};

            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(BOOK_TABLE_NAME, columns, sel, args.toArray(new String[args.size()]), null, null, BOOK_ORDER_BY_TITLE);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, BOOK_TABLE_NAME, columns, sel, args.toArray(new String[args.size()]), null, null, BOOK_ORDER_BY_TITLE);
            }

            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBooks gotten at " + SystemClock.elapsedRealtime());
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    BookRecord rec = readBookRecord(cursor);
                    result.add(rec);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBooksLocal Error: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBooksLocal return at " + SystemClock.elapsedRealtime());
        return result;
    }

    /**
     * Returns only books whose cloudsync is exactly 1, sorted by libtitle.
     */
    public List<BookRecord> getSyncedBooks() {
        AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBooksLocal start at " + SystemClock.elapsedRealtime());

        SQLiteDatabase db = getReadableDatabase();
        List<BookRecord> result = new ArrayList<>();

        Cursor cursor = null;
        String sel = null;
        List<String> args = new ArrayList<String>();
        sel = BOOK_SYNCSTATU_FIELD + "=?";
        args.add(String.valueOf(1));

        try {
            String[] columns = new String[]{BOOK_ID_FIELD, BOOK_FILENAME_FIELD, BOOK_TITLE_FIELD, BOOK_AUTHOR_FIELD,
                    BOOK_LASTACCESS_FIELD, BOOK_ADDED_FIELD, BOOK_STATUS_FIELD, BOOK_FILESIZE_FIELD, BOOK_FILEFORMAT_FIELD,
                    BOOK_READPERCENT_FIELD, BOOK_DESCRIPTION_FIELD, BOOK_TAG_FIELD, BOOK_LANGUAGE_FIELD,
                    BOOK_SYNCSTATU_FIELD, BOOK_LASTUPDATE_FIELD, BOOK_COVERTIMESTAMP_FIELD, BOOK_CATALOGTIMESTAMP_FIELD,
                    BOOK_PASSWORD_FIELD};

            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(BOOK_TABLE_NAME, columns, sel, args.toArray(new String[args.size()]), null, null, BOOK_ORDER_BY_TITLE);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, BOOK_TABLE_NAME, columns, sel, args.toArray(new String[args.size()]), null, null, BOOK_ORDER_BY_TITLE);
            }

            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBooks gotten at " + SystemClock.elapsedRealtime());
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    BookRecord rec = readBookRecord(cursor);
                    result.add(rec);
                }
            }
        } catch (Exception e) {
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBooksCloudSynced exception: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBooksLocal return at " + SystemClock.elapsedRealtime());
        return result;
    }

    /**
     * Loads every book sorted by title and tallies them. A progress (cloudsync) of 2 counts as
     * cloud and anything else as local. When formatCounts exists it also counts books per format;
     * keys are compared with ==, so two books of one format and one of another give entries of 2
     * and 1.
     */
    public BookCounts getBookCounts() {
        BookCounts counts = new BookCounts();

        List<BookRecord> list = getBooks(SortOrder.Title);
        if (null != list) {
            for (BookRecord rec : list) {
                if (rec.progress == 2) {
                    counts.cloudCount++;
                } else {
                    counts.localCount++;
                }
                if (null != counts.formatCounts) {
                    boolean b = false;
                    for (Map.Entry entry : counts.formatCounts.entrySet()) {
                        if (entry.getKey() == rec.format) {
                            int v = (int) entry.getValue();
                            entry.setValue(v + 1);
                            b = true;
                            break;
                        }
                    }
                    if (!b) {
                        counts.formatCounts.put(rec.format, 1);
                    }
                }
            }
        }

        return counts;
    }

    /**
     * Counts distinct days of the current month that have positive reading time, keyed on the day
     * field (page). Rows with zero time do not count, and 0 is returned when today's month is -1.
     * Example: rows for day 4 from two files and one row for day 9 give 2.
     */
    public int countReadingDaysThisMonth() {
        int count = 0;

        List<Integer> readingDays = new ArrayList<>();
        DateParts dateParts = DateUtils.today();
        if (dateParts.month != -1) {
            List<ReadingPosition> stats = getReadingStatsThisMonth(dateParts);
            for (ReadingPosition record : stats) {
                if (0 < record.lineIndex) {
                    if (!readingDays.contains(record.page)) {
                        count++;
                        readingDays.add(record.page);
                    }
                }
            }
        }

        return count;
    }

    /**
     * Sums reading_time (lineIndex) over every file's row for today. Returns 0 when the day is -1
     * or nothing was read.
     */
    public int getReadingTimeToday() {
        int readingTime = 0;

        DateParts dateParts = DateUtils.today();
        if (dateParts.day != -1) {
            List<ReadingPosition> stats = getReadingStatsToday(dateParts);
            for (ReadingPosition record : stats) {
                readingTime += record.lineIndex;
            }
        }

        return readingTime;
    }

    /**
     * Sums reading_time over all rows of the current month, across every file.
     */
    public int getReadingTimeThisMonth() {
        int readingTime = 0;

        DateParts dateParts = DateUtils.today();
        if (dateParts.day != -1) {
            List<ReadingPosition> stats = getReadingStatsThisMonth(dateParts);
            for (ReadingPosition record : stats) {
                readingTime += record.lineIndex;
            }
        }

        return readingTime;
    }

    /**
     * Stores a session's totals into the stats row for its year, month, day and file, creating the
     * row first when needed. The values overwrite that row through updateReadingStat, whereas
     * recordReading adds to it. A null session or a timestamp of 0 or less is dropped.
     */
    public void saveReadingStat(ReadingPosition session) {
        if (null == session) {
            return;
        }

        if (0 >= session.timestamp) {
            return;
        }

        String text = session.text;
        // The file name is decoded before lookup, so an encoded and a plain name for the same file
        // reach the same row.
        if (BookFileUtils.isEncodedName(text)) {
            text = BookFileUtils.decodeName(text);
        }

        int chapterIndex = session.getChapterIndex();
        int startOffset = session.getStartOffset();
        int pageIndex = session.getPage();
        long id = findReadingStatId(chapterIndex, startOffset, pageIndex, text);
        // Find-then-insert keeps one row per key. insertReadingStat returns -1 when the insert
        // fails, and the check below then returns without writing.
        if (-1L == id) {
            id = insertReadingStat(chapterIndex, startOffset, pageIndex, text);
        }

        if (-1L == id) {
            return;
        }

        updateReadingStat(id, session.lineIndex, session.wordIndex, session.endOffset, session.percent, session.timestamp);
    }

    /**
     * Adds one reading sample to today's row for the file. Time, pages, notes and translator use
     * are added to the stored totals and timestamp becomes now. A -1 count leaves that column
     * unchanged, as addToReadingStat does.
     */
    public void recordReading(String fileName, int readingTime, int pagesRead, int notesTaken, int translatorUsed) {
        long timestamp = System.currentTimeMillis();
        if (BookFileUtils.isEncodedName(fileName)) {
            fileName = BookFileUtils.decodeName(fileName);
        }

        // The date comes from formatting the current time as yyyy-MM-dd in the default time zone
        // and splitting on "-". That yields year, month and day, which are parsed to match the int
        // columns.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = sdf.format(timestamp);
        if (dateStr == null) {
            return;
        }

        String[] dateParts = dateStr.split("-");
        if (dateParts.length < 3) {
            // A date string that does not split into three parts ends the call without recording
            // anything.
            return;
        }

        int year = DateUtils.parseIntOrDefault(dateParts[0]);
        int month = DateUtils.parseIntOrDefault(dateParts[1]);
        int day = DateUtils.parseIntOrDefault(dateParts[2]);
        long id = findReadingStatId(year, month, day, fileName);
        if (-1L == id) {
            id = insertReadingStat(year, month, day, fileName);
        }

        if (-1L == id) {
            return;
        }

        addToReadingStat(id, readingTime, pagesRead, notesTaken, translatorUsed, timestamp);
    }

    /**
     * True when both names are non-null, the catalog exists and the book's catalog text contains
     * its bracketed id. The brackets keep ids apart: for catalog 3, "[13][30]" does not match,
     * while "[13][3]" does.
     */
    public boolean isBookInCatalog(String bookName, String catalogName) {
        boolean result = false;
        if (null != bookName && null != catalogName) {
            long catalogId = getBookCatalogIdByName(catalogName);
            if (-1L == catalogId) {
                return false;
            }
            String belongs = getBookCatalogBelong(bookName);
            if (null == belongs) {
                return false;
            }
            String catalogIdString = "[" + catalogId + "]";
            if (belongs.contains(catalogIdString)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Deletes the book row whose file name equals filename exactly, with no decoding. For an AZW
     * file the converted copy at BookFileUtils.getConvertedPath is removed first, even when no row
     * matches. The stored book count is then reset from countLocalBooks, and true is returned when
     * at least one row was deleted.
     */
    public boolean deleteBook(String filename) {
        SQLiteDatabase db = getWritableDatabase();

        if (BookFileUtils.isAzwFile(filename)) {
            String convertedPath = BookFileUtils.getConvertedPath(filename);
            File file = new File(convertedPath);
            if (file.exists() == true) {
                file.delete();
            }
        }

        String sel = BOOK_FILENAME_FIELD + "=?";
        String[] args = new String[] { filename };

        int result = 0;
        if (!(db instanceof SQLiteDatabase)) {
            result = db.delete(BOOK_TABLE_NAME, sel, args);
        } else {
            result = SQLiteInstrumentation.delete((SQLiteDatabase) db, BOOK_TABLE_NAME, sel, args);
        }
        if (context != null) {
            int localCount = countLocalBooks();
            // The >= 0 check keeps a -1 from countLocalBooks out of the stored count.
            if (localCount >= 0) {
                PreferenceStore.resetBookCount(context, localCount);
                AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "localCount = " + localCount);
            }
        }

        if (result > 0) {
            return true;
        }

        return false;
    }

    /**
     * Deletes the catalog row with this id and reports whether one was removed. Books keep their
     * bracketed token for it, and getBookCatalogsOf then skips that id because getBookCatalogById
     * returns null.
     */
    public boolean deleteBookCatalog(long catalogId) {
        SQLiteDatabase db = getWritableDatabase();

        String sel = BOOKCATALOG_ID_FIELD + "=?";
        String[] args = new String[]{catalogId + ""};

        int result = 0;
        if (!(db instanceof SQLiteDatabase)) {
            result = db.delete(TABLE_BOOKCATALOG, sel, args);
        } else {
            result = SQLiteInstrumentation.delete((SQLiteDatabase) db, TABLE_BOOKCATALOG, sel, args);
        }

        if (result > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Inserts a new local book keyed by pathName and returns its row id. Returns -1 when pathName
     * is null, when containsBook finds it (including in the books folder) or when the insert
     * fails. Missing title, author, description and tag are defaulted on the passed record itself,
     * so the caller sees those changes.
     */
    public int addBook(String pathName, BookRecord record, byte[] coverImage, long lastBookmarkUpdateTime) {
        int res = -1;

        if (pathName == null) {
            return -1;
        }

        boolean exists = containsBook(pathName);
        if (exists) {
            return res;
        }

        if (record.title == null || record.title.trim().length() == 0) {
            // Example: "/storage/Books/Moby Dick.epub" gives the title "Moby Dick.epub", because
            // the regex strips everything up to the last slash.
            record.title = pathName.replaceAll(".*/", "");	// Default title = filename
        }

        if (record.author == null || record.author.trim().length() == 0) {
            record.author = "Unknown";			// Default author = Unknown
        }

        if(record.isbn == null || record.isbn.trim().length() == 0) {
            record.isbn = "";
        }

        if(record.filePath == null || record.filePath.trim().length() == 0)
        {
            record.filePath = "";
        }

        // libtitle, libauthor and the lowercased tag are the values getBooks sorts on and
        // searchBooks compares against. For "The Hobbit" libtitle becomes "hobbit, the".
        String libTitle = toLibTitle(record.title);

        String libAuthor = toLibAuthor(record.author);
        String libTag = record.filePath.toLowerCase();

        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(BOOK_TITLE_FIELD, record.title);
        values.put(BOOK_LIBTITLE_FIELD, libTitle);
        values.put(BOOK_AUTHOR_FIELD, record.author);
        values.put(BOOK_LIBAUTHOR_FIELD, libAuthor);
        values.put(BOOK_FILENAME_FIELD, pathName);
        values.put(BOOK_TAG_FIELD, libTag);
        // added, the sort key for LastAdded, takes the caller's lastBookmarkUpdateTime. lastread
        // starts at -1 and status at 0, which markBookRead later turns into 8.
        values.put(BOOK_ADDED_FIELD, lastBookmarkUpdateTime);
        values.put(BOOK_LASTACCESS_FIELD, -1);
        values.put(BOOK_STATUS_FIELD, 0);
        values.put(BOOK_COVER_FIELD, coverImage);
        values.put(BOOK_FILESIZE_FIELD, record.pageCount);
        values.put(BOOK_FILEFORMAT_FIELD, BookFormat.getFormatName(record.format));
        values.put(BOOK_DESCRIPTION_FIELD, record.isbn);
        values.put(BOOK_LANGUAGE_FIELD, record.publisher);
        // cloudsync 0 marks a local-only book, while addBookSynced writes 2. bookcatalog starts
        // empty, so the book is in no catalog.
        values.put(BOOK_SYNCSTATU_FIELD, 0);
        values.put(BOOK_LASTUPDATE_FIELD, record.addedTime);
        values.put(BOOK_COVERTIMESTAMP_FIELD, record.openedTime);
        values.put(BOOK_CATALOGTIMESTAMP_FIELD, "");
        values.put(BOOK_PASSWORD_FIELD, "");

        if (!(db instanceof SQLiteDatabase)) {
            // insert returns a long row id or -1, which is narrowed to int for the return value.
            res = (int) db.insert(BOOK_TABLE_NAME, null, values);
        } else {
            res = (int) SQLiteInstrumentation.insert((SQLiteDatabase) db, BOOK_TABLE_NAME, null, values);
        }

        // BookMangler.converAzwBook runs only when no converted file exists yet. It runs after the
        // insert and whatever that insert returned.
        if (BookFileUtils.isAzwFile(pathName)) {
            String convertedPath = BookFileUtils.getConvertedPath(pathName);
            if (!BookFileUtils.fileExists(convertedPath)) {
                BookMangler.converAzwBook(pathName, convertedPath);
            }
        }

        // The stored book count is reset from a fresh count of books not marked 2, and then the
        // added broadcast is sent.
        if (context != null) {
            int localCount = countLocalBooks();
            if (localCount >= 0) {
                PreferenceStore.resetBookCount(context, localCount);
            }
        }

        notifyBookAdded();

        return res;
    }

    /**
     * Deletes catalogs whose name equals catalogName exactly and returns true when any were
     * removed. Books keep their bracketed tokens.
     */
    public boolean deleteCatalogByName(String catalogName) {
        SQLiteDatabase db = getWritableDatabase();

        String sel = BOOKCATALOG_NAME_FIELD + "=?";
        String[] args = new String[] { catalogName };

        int result = 0;
        if (!(db instanceof SQLiteDatabase)) {
            result = db.delete(TABLE_BOOKCATALOG, sel, args);
        } else {
            result = SQLiteInstrumentation.delete((SQLiteDatabase) db, TABLE_BOOKCATALOG, sel, args);
        }
        if (result > 0) {
            return true;
        }
        return false;
    }

    /**
     * Creates a catalog when no catalog has that name. Returns the new row id, 1 when the name
     * already exists (not that catalog's id), or -1 for a null or empty name or a failed insert.
     */
    public int addBookCatalog(String catalogName) {
        if (null != catalogName && 0 < catalogName.length()) {
            long id = getBookCatalogIdByName(catalogName);
            if (-1L == id) {
                SQLiteDatabase db = getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put(BOOKCATALOG_NAME_FIELD, catalogName);
                values.put(BOOKCATALOG_BOOKS_FIELD, 0);

                int res = 0;
                if (!(db instanceof SQLiteDatabase)) {
                    res = (int) db.insert(TABLE_BOOKCATALOG, null, values);
                } else {
                    res = (int) SQLiteInstrumentation.insert((SQLiteDatabase) db, TABLE_BOOKCATALOG, null, values);
                }
                return res;
            } else {
                return 1;
            }
        }

        return -1;
    }

    /**
     * Strips every "[catalogId]" token from the book's catalog text. The brackets are escaped
     * because replaceAll takes a regex: for id 3, "[3][13][3]" becomes "[13]". Negative ids and
     * empty names do nothing.
     */
    public void removeCatalogFromBook(String bookName, long catalogId) {
        if (catalogId >= 0 && null != bookName && 0 < bookName.length()) {
            String idString = "\\[" + catalogId + "\\]";
            String original = getBookCatalogBelong(bookName);
            // null here means the column holds NULL. A book with no row gives "", and the update
            // that follows then changes no rows.
            if (null == original) {
                return;
            }
            String result = original.replaceAll(idString, "");
            updateBookCatalog(bookName, result);
        }
    }

    /**
     * Same defaulting and insert as addBook, but the row gets cloudsync 2, and neither the stored
     * book count nor the added broadcast is touched. Returns the new row id or -1.
     */
    public int addBookSynced(String pathName, BookRecord record, byte[] coverImage, long lastBookmarkUpdateTime) {
        int res = -1;

        if (pathName == null) {
            return -1;
        }

        boolean exists = containsBook(pathName);
        if (exists) {
            return res;
        }

        if (record.title == null || record.title.trim().length() == 0) {
            record.title = pathName.replaceAll(".*/", "");	// Default title = filename
        }

        if (record.author == null || record.author.trim().length() == 0) {
            record.author = "Unknown";			// Default author = Unknown
        }

        if(record.isbn == null || record.isbn.trim().length() == 0) {
            record.isbn = "";
        }

        if(record.filePath == null || record.filePath.trim().length() == 0)
        {
            record.filePath = "";
        }

        String libTitle = toLibTitle(record.title);

        String libAuthor = toLibAuthor(record.author);
        String libTag = record.filePath.toLowerCase();

        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(BOOK_TITLE_FIELD, record.title);
        values.put(BOOK_LIBTITLE_FIELD, libTitle);
        values.put(BOOK_AUTHOR_FIELD, record.author);
        values.put(BOOK_LIBAUTHOR_FIELD, libAuthor);
        values.put(BOOK_FILENAME_FIELD, pathName);
        values.put(BOOK_TAG_FIELD, libTag);
        values.put(BOOK_ADDED_FIELD, lastBookmarkUpdateTime);
        values.put(BOOK_LASTACCESS_FIELD, -1);
        values.put(BOOK_STATUS_FIELD, 0);
        values.put(BOOK_COVER_FIELD, coverImage);
        values.put(BOOK_FILESIZE_FIELD, record.pageCount);
        values.put(BOOK_FILEFORMAT_FIELD, BookFormat.getFormatName(record.format));
        values.put(BOOK_DESCRIPTION_FIELD, record.isbn);
        values.put(BOOK_LANGUAGE_FIELD, record.publisher);
        values.put(BOOK_SYNCSTATU_FIELD, 2);
        values.put(BOOK_LASTUPDATE_FIELD, record.addedTime);
        values.put(BOOK_COVERTIMESTAMP_FIELD, record.openedTime);
        values.put(BOOK_CATALOGTIMESTAMP_FIELD, "");
        values.put(BOOK_PASSWORD_FIELD, "");

        if (!(db instanceof SQLiteDatabase)) {
            res = (int) db.insert(BOOK_TABLE_NAME, null, values);
        } else {
            res = (int) SQLiteInstrumentation.insert((SQLiteDatabase) db, BOOK_TABLE_NAME, null, values);
        }

        if (BookFileUtils.isAzwFile(pathName)) {
            String convertedPath = BookFileUtils.getConvertedPath(pathName);
            if (!BookFileUtils.fileExists(convertedPath)) {
                BookMangler.converAzwBook(pathName, convertedPath);
            }
        }

        return res;
    }

    /**
     * Name-based form of removeCatalogFromBook. It resolves the catalog id first and does nothing
     * when the name is unknown.
     */
    public void removeBookFromCatalog(String bookName, String catalogName) {
        if (null != catalogName && 0 < catalogName.length() && null != bookName && 0 < bookName.length()) {
            long catalogId = getBookCatalogIdByName(catalogName);
            if (-1L == catalogId) {
                return;
            }
            String idString = "\\[" + catalogId + "\\]";
            String original = getBookCatalogBelong(bookName);
            if (null == original) {
                return;
            }
            String result = original.replaceAll(idString, "");
            updateBookCatalog(bookName, result);
        }
    }

    /**
     * Appends "[catalogId]" to the book's catalog text without looking for an existing token, so
     * adding twice gives "[5][5]"; a later removal strips both. An id of -1 or an empty name is
     * ignored.
     */
    public void addBookToCatalog(String bookName, long catalogId) {
        if (null != bookName && 0 < bookName.length()) {
            if (-1L == catalogId) {
                return;
            }
            String catalogIdString = "[" + catalogId + "]";
            String original = getBookCatalogBelong(bookName);
            if (null == original) {
                return;
            }
            String updated = original + catalogIdString;
            updateBookCatalog(bookName, updated);
        }
    }

    /**
     * Removes a staged row from books_temp by exact file name and returns true when one was
     * deleted.
     */
    public boolean deleteTmpBook(String filename) {
        SQLiteDatabase db = getWritableDatabase();

        String sel = BOOK_FILENAME_FIELD + "=?";
        String[] args = new String[] { filename };

        int result = 0;
        if (!(db instanceof SQLiteDatabase)) {
            result = db.delete(TABLE_BOOKS_TEMP, sel, args);
        } else {
            result = SQLiteInstrumentation.delete((SQLiteDatabase) db, TABLE_BOOKS_TEMP, sel, args);
        }
        if (result > 0) {
            return true;
        }

        return false;
    }

    /**
     * Adds the book to the named catalog by appending its bracketed id. When the name is unknown
     * and is not the read-later string, or the context is null, nothing changes.
     */
    public void addBookToCatalogByName(String bookName, String catalogName) {
        if (null != catalogName && 0 < catalogName.length() && null != bookName && 0 < bookName.length()) {
            long catalogId = getBookCatalogIdByName(catalogName);
            if (-1L == catalogId) {
                if (context != null) {
                    String readLater = context.getResources().getString(R.string.catalog_readlater);
                    // The "read later" catalog is created on demand when missing
                    if (readLater != null && readLater.equals(catalogName)) {
                        try {
                            ContentValues values = new ContentValues();
                            values.put(BOOKCATALOG_NAME_FIELD, readLater);
                            values.put(BOOKCATALOG_BOOKS_FIELD, 0);
                            SQLiteDatabase db = getReadableDatabase();
                            if (null != db) {
                                if (!(db instanceof SQLiteDatabase)) {
                                    db.insert(TABLE_BOOKCATALOG, null, values);
                                } else {
                                    SQLiteInstrumentation.insert((SQLiteDatabase) db, TABLE_BOOKCATALOG, null, values);
                                }
                            }

                            // The id is read back by name rather than taken from the insert
                            // result. If that lookup still gives -1, the method returns below.
                            catalogId = getBookCatalogIdByName(catalogName);
                        } catch (Exception e) {
                            e.getLocalizedMessage();
                            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBookCatalogIdByName Error: " + e.getLocalizedMessage());
                        }
                    }
                }

                if (-1L == catalogId) {
                    return;
                }
            }
            // Appended as in addBookToCatalog, so an existing membership is duplicated rather than
            // skipped.
            String catalogIdString = "[" + catalogId + "]";
            String original = getBookCatalogBelong(bookName);
            if (null == original) {
                return;
            }
            String updated = original + catalogIdString;
            updateBookCatalog(bookName, updated);
        }
    }

    /**
     * Overwrites the counters and timestamp of stats row rowId, with -1 leaving a column as it is.
     * A negative id or a row that no longer exists changes nothing. Example: readingTime 45 sets
     * reading_time to 45 whatever it held before.
     */
    public void updateReadingStat(long rowId, int readingTime, int pagesRead, int notesTaken, int translatorUsed, long timestamp) {
        if (rowId < 0)
            return;

        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();

        // The row is fetched only to confirm it exists; its values are not used here.
        ReadingPosition rec = getReadingStat(rowId);
        if (null == rec) {
            return;
        }
        if (-1 != readingTime)
            values.put(READINGSTATS_READING_TIME, readingTime);
        if (-1 != pagesRead)
            values.put(READINGSTATS_READING_PAGES, pagesRead);
        if (-1 != notesTaken)
            values.put(READINGSTATS_NOTES_TAKE, notesTaken);
        if (-1 != translatorUsed)
            values.put(READINGSTATS_TRANSLATOR_USED, translatorUsed);
        if (-1L != timestamp)
            values.put(READINGSTATS_TIMESTAMP, timestamp);

        String idString = rowId + "";
        String sel = READINGSTATS_ID_FIELD + "=?";
        String[] args = new String[] { idString };
        if (!(db instanceof SQLiteDatabase)) {
            db.update(TABLE_READINGSTATS, values, sel, args);
        } else {
            SQLiteInstrumentation.update((SQLiteDatabase) db, TABLE_READINGSTATS, values, sel, args);
        }
    }

    /**
     * Stages a book in books_temp with the same defaulting and lib-column normalization as
     * addBook. Unlike addBook it has no duplicate check, AZW conversion, count reset or broadcast.
     * books_temp has no sync, timestamp, catalog or password columns, so none are written. Returns
     * the row id or -1.
     */
    public int addTmpBook(String pathName, BookRecord record, byte[] coverImage, long lastBookmarkUpdateTime) {
        int res = -1;

        if (pathName == null) {
            return -1;
        }

        if (record.title == null || record.title.trim().length() == 0) {
            record.title = pathName.replaceAll(".*/", "");	// Default title = filename
        }

        if (record.author == null || record.author.trim().length() == 0) {
            record.author = "Unknown";			// Default author = Unknown
        }

        if(record.isbn == null || record.isbn.trim().length() == 0) {
            record.isbn = "";
        }

        if(record.filePath == null || record.filePath.trim().length() == 0)
        {
            record.filePath = "";
        }

        String libTitle = toLibTitle(record.title);

        String libAuthor = toLibAuthor(record.author);
        String libTag = record.filePath.toLowerCase();

        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(BOOK_TITLE_FIELD, record.title);
        values.put(BOOK_LIBTITLE_FIELD, libTitle);
        values.put(BOOK_AUTHOR_FIELD, record.author);
        values.put(BOOK_LIBAUTHOR_FIELD, libAuthor);
        values.put(BOOK_FILENAME_FIELD, pathName);
        values.put(BOOK_TAG_FIELD, libTag);
        values.put(BOOK_ADDED_FIELD, lastBookmarkUpdateTime);
        values.put(BOOK_LASTACCESS_FIELD, -1);
        values.put(BOOK_STATUS_FIELD, 0);
        values.put(BOOK_COVER_FIELD, coverImage);
        values.put(BOOK_FILESIZE_FIELD, record.pageCount);
        values.put(BOOK_FILEFORMAT_FIELD, BookFormat.getFormatName(record.format));
        values.put(BOOK_DESCRIPTION_FIELD, record.isbn);
        values.put(BOOK_LANGUAGE_FIELD, record.publisher);

        if (!(db instanceof SQLiteDatabase)) {
            res = (int) db.insert(TABLE_BOOKS_TEMP, null, values);
        } else {
            res = (int) SQLiteInstrumentation.insert((SQLiteDatabase) db, TABLE_BOOKS_TEMP, null, values);
        }

        return res;
    }

    /**
     * Takes the book out of every catalog by writing an empty catalog text. A null or empty name
     * does nothing.
     */
    public void clearBookCatalog(String bookName) {
        if (null == bookName || 0 >= bookName.length())
            return;

        updateBookCatalog(bookName, "");
    }

    /**
     * Sets the added column, which getBooks sorts on for LastAdded, for the book with this decoded
     * file name. Returns the number of rows changed, or 0 for a null name.
     */
    public int updateBookAddedTime(String bookName, long updatedTime) {
        if (bookName == null)
            return 0;
        SQLiteDatabase db = getWritableDatabase();

        if (BookFileUtils.isEncodedName(bookName)) {
            bookName = BookFileUtils.decodeName(bookName);
        }

        ContentValues values = new ContentValues();
        values.put(BOOK_ADDED_FIELD, updatedTime);

        String sel = BOOK_FILENAME_FIELD + "=?";
        String[] args = new String[] { bookName };

        int result = 0;
        if (!(db instanceof SQLiteDatabase)) {
            result = db.update(BOOK_TABLE_NAME, values, sel, args);
        } else {
            result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, sel, args);
        }

        return result;
    }

    /**
     * True when a book row has this exact file name, or else the same file name inside
     * StoragePaths.getBooksDir(context). Example: for "/sdcard/Download/x.epub" the second lookup
     * uses the books folder plus "/x.epub", so a copy already in that folder counts as present. A
     * failed query counts as not present.
     */
    public boolean containsBook(String pathName) {
        boolean result = false;

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            String[] columns = new String[] { BOOK_ID_FIELD };
            String sel = BOOK_FILENAME_FIELD + "=?";
            String[] args = new String[] { pathName };

            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(BOOK_TABLE_NAME, columns, sel,
                        args, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, BOOK_TABLE_NAME, columns, sel,
                        args, null, null, null);
            }
            result = cursor.moveToNext();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "containsBook Error: " + e.getLocalizedMessage());
            result = false;
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        if(result == false)
        {
            // lastIndexOf gives -1 for a name without "/", so the whole string is used as the file
            // name.
            String bookName = pathName.substring(pathName.lastIndexOf("/")+1);
            String externalPathName = StoragePaths.getBooksDir(context) + "/" + bookName;
            try {
                String[] columns = new String[] { BOOK_ID_FIELD };
                String sel = BOOK_FILENAME_FIELD + "=?";
                String[] args = new String[] { externalPathName };

                if (!(db instanceof SQLiteDatabase)) {
                    cursor = db.query(BOOK_TABLE_NAME, columns, sel,
                            args, null, null, null);
                } else {
                    cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, BOOK_TABLE_NAME, columns, sel,
                            args, null, null, null);
                }
                result = cursor.moveToNext();
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "containsBook Error: " + e.getLocalizedMessage());
                result = false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }

        return result;
    }

    /**
     * Replaces the book's whole catalog text; callers build the new value from
     * getBookCatalogBelong. The file name is matched exactly, with no decoding.
     */
    public void updateBookCatalog(String bookName, String bookCatalogs) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(BOOK_CATALOGTIMESTAMP_FIELD, bookCatalogs);

        String sel = BOOK_FILENAME_FIELD + "=?";
        String[] args = new String[] { bookName };

        int result  = 0;
        if (!(db instanceof SQLiteDatabase)) {
            result = db.update(BOOK_TABLE_NAME, values, sel, args);
        } else {
            result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, sel, args);
        }
    }

    /**
     * Inserts an empty stats row for year (chapterIndex), month (startOffset), day (startIndex)
     * and file name, with every counter and the timestamp at 0. Returns the new id, or -1 when the
     * insert fails, which both callers check for.
     */
    public long insertReadingStat(int chapterIndex, int startOffset, int startIndex, String text) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(READINGSTATS_YEAR_FIELD, chapterIndex);
        values.put(READINGSTATS_MONTH_FIELD, startOffset);
        values.put(READINGSTATS_DAY_FIELD, startIndex);
        values.put(READINGSTATS_FILENAME_FIELD, text);
        values.put(READINGSTATS_READING_TIME, 0);
        values.put(READINGSTATS_READING_PAGES, 0);
        values.put(READINGSTATS_NOTES_TAKE, 0);
        values.put(READINGSTATS_TRANSLATOR_USED, 0);
        values.put(READINGSTATS_TIMESTAMP, 0);

        long result = 0;
        if (!(db instanceof SQLiteDatabase)) {
            result = db.insert(TABLE_READINGSTATS, null, values);
        } else {
            result = SQLiteInstrumentation.insert((SQLiteDatabase) db, TABLE_READINGSTATS, null, values);
        }
        return result;
    }

    /**
     * Renames catalogs named oldName and returns the number of rows changed. Books refer to
     * catalogs by id, so memberships are kept through a rename.
     */
    public int updateCatalogName(String oldName, String newName) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(BOOKCATALOG_NAME_FIELD, newName);

        String sel = BOOKCATALOG_NAME_FIELD + "=?";
        String[] args = new String[] { oldName };


        int result = 0;
        if (!(db instanceof SQLiteDatabase)) {
            result = db.update(TABLE_BOOKCATALOG, values, sel, args);
        } else {
            result = SQLiteInstrumentation.update((SQLiteDatabase) db, TABLE_BOOKCATALOG, values, sel, args);
        }

        return result;
    }

    /**
     * Sets cloudsync for a book after decoding its name. Any status outside 0..2 is stored as 0,
     * so 5 becomes 0. Returns the number of rows changed, or 0 for a null name.
     */
    public int updateCloudSyncStatus(String bookName, int status) {

        if (bookName == null)
            return 0;
        SQLiteDatabase db = getWritableDatabase();

        if (BookFileUtils.isEncodedName(bookName)) {
            bookName = BookFileUtils.decodeName(bookName);
        }

        ContentValues values = new ContentValues();
        if (status < 0 || status > 2) {
            status = 0;
        }
        values.put(BOOK_SYNCSTATU_FIELD, status);

        String sel = BOOK_FILENAME_FIELD + "=?";
        String[] args = new String[] { bookName };

        int result = 0;
        if (!(db instanceof SQLiteDatabase)) {
            result = db.update(BOOK_TABLE_NAME, values, sel, args);
        } else {
            result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, sel, args);
        }

        return result;
    }

    /**
     * Returns the book's catalog text, for example "[2][5]". Gives "" when no book matches or the
     * query fails, and null only when the column holds NULL. A null bookName is looked up as the
     * text "null".
     */
    public String getBookCatalogBelong(String bookName) {
        String result = "";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try{
            String[] columns = new String[]{BOOK_CATALOGTIMESTAMP_FIELD};
            String sel = BOOK_FILENAME_FIELD + "=?";
            String[] args = new String[]{bookName + ""};

            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(BOOK_TABLE_NAME, columns, sel, args, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, BOOK_TABLE_NAME, columns, sel, args, null, null, null);
            }
            if (cursor.moveToNext()) {
                result = cursor.getString(cursor.getColumnIndex(BOOK_CATALOGTIMESTAMP_FIELD));
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBookCatalogBelong Error: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Replaces the cover blob of book id, then stamps covertimestamp with the current time through
     * a second update. Both updates run even when the id matches no row.
     */
    public void updateBookCover(int id, byte[] coverImage) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(BOOK_COVER_FIELD, coverImage);

        String idString = id + "";
        String sel = BOOK_ID_FIELD + "=?";
        String[] args = new String[] { idString };

        int res = 0;
        if (!(db instanceof SQLiteDatabase)) {
            res = db.update(BOOK_TABLE_NAME, values, sel, args);
        } else {
            res = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, sel, args);
        }

        updateCoverTimestamp(id, System.currentTimeMillis());
    }

    /**
     * Returns the catalog with this id as LocalFileInfo (id in lastModified, name in path, booknum
     * in count), or null when it is absent.
     */
    public LocalFileInfo getBookCatalogById(long catalogId) {
        LocalFileInfo res = null;

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        try{
            String[]columns = new String[]{BOOKCATALOG_ID_FIELD, BOOKCATALOG_NAME_FIELD, BOOKCATALOG_BOOKS_FIELD};
            String sel = BOOKCATALOG_ID_FIELD +"=?";
            String[] args = new String[]{catalogId +""};

            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(TABLE_BOOKCATALOG, columns, sel, args,null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, TABLE_BOOKCATALOG, columns, sel,
                        args, null, null, null);
            }
            if(cursor.moveToNext())
            {
                LocalFileInfo bookCatalog = new LocalFileInfo();

                long tempId = cursor.getInt(cursor.getColumnIndex(BOOKCATALOG_ID_FIELD));
                bookCatalog.lastModified = tempId;

                bookCatalog.path = cursor.getString(cursor.getColumnIndex(BOOKCATALOG_NAME_FIELD));
                bookCatalog.count = cursor.getInt(cursor.getColumnIndex(BOOKCATALOG_BOOKS_FIELD));
                res = bookCatalog;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBookCatalogIdByName Error: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return res;
    }

    /**
     * Stores password as given for book id. A null password returns early, so this method never
     * writes NULL to the column.
     */
    public void updateBookPassword(int id, String password) {
        if(password == null) {
            return;
        }

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(BOOK_PASSWORD_FIELD, password);

        String idString = id + "";
        String sel = BOOK_ID_FIELD + "=?";
        String[] args = new String[] { idString };

        int res = 0;
        if (!(db instanceof SQLiteDatabase)) {
            res = db.update(BOOK_TABLE_NAME, values, sel, args);
        } else {
            res = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, sel, args);
        }
    }

    /**
     * Exact-name lookup returning the same LocalFileInfo shape as getBookCatalogById, or null.
     */
    public LocalFileInfo getBookCatalogByName(String catalogName) {
        LocalFileInfo res = null;

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        try{
            String[]columns = new String[]{BOOKCATALOG_ID_FIELD, BOOKCATALOG_NAME_FIELD, BOOKCATALOG_BOOKS_FIELD};
            String sel = BOOKCATALOG_NAME_FIELD +"=?";
            String[] args = new String[]{catalogName +""};

            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(TABLE_BOOKCATALOG, columns, sel, args,null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, TABLE_BOOKCATALOG, columns, sel,
                        args, null, null, null);
            }
            if(cursor.moveToNext())
            {
                LocalFileInfo bookCatalog = new LocalFileInfo();

                long tempId = cursor.getInt(cursor.getColumnIndex(BOOKCATALOG_ID_FIELD));
                bookCatalog.lastModified = tempId;

                bookCatalog.path = cursor.getString(cursor.getColumnIndex(BOOKCATALOG_NAME_FIELD));
                bookCatalog.count = cursor.getInt(cursor.getColumnIndex(BOOKCATALOG_BOOKS_FIELD));
                res = bookCatalog;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBookCatalogByName Error: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return res;
    }

    /**
     * Updates title, author, description, tag and updatetimestamp by file name. libtitle and
     * libauthor are recomputed as addBook does, so sorting and search follow the new values.
     */
    public int updateBookMetadata(BookRecord record) {

        if (record == null)
            return -1;

        String bookName = record.fileName;

        SQLiteDatabase db = getWritableDatabase();

        if (BookFileUtils.isEncodedName(bookName)) {
            bookName = BookFileUtils.decodeName(bookName);
        }

        ContentValues values = new ContentValues();
        values.put(BOOK_TITLE_FIELD, record.title);
        values.put(BOOK_LIBTITLE_FIELD, toLibTitle(record.title));
        values.put(BOOK_AUTHOR_FIELD, record.author);
        values.put(BOOK_LIBAUTHOR_FIELD, toLibAuthor(record.author));
        values.put(BOOK_DESCRIPTION_FIELD, record.isbn);
        // The tag text is written as given, without the lowercasing that addBook and
        // updateBookTags apply.
        values.put(BOOK_TAG_FIELD, record.filePath);
        values.put(BOOK_LASTUPDATE_FIELD, record.addedTime);

        String sel = BOOK_FILENAME_FIELD + "=?";
        String[] args = new String[] { bookName };

        int result = 0;
        if (!(db instanceof SQLiteDatabase)) {
            result = db.update(BOOK_TABLE_NAME, values, sel, args);
        } else {
            result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, sel, args);
        }
        return result;
    }

    /**
     * Returns the id of the catalog with this exact name, or -1 when none exists or the database
     * cannot be opened or read. The catalog methods use it as their existence test before
     * creating, joining or leaving a catalog.
     */
    public long getBookCatalogIdByName(String catalogName) {
        long result = -1;

        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
        } catch (Exception e) {
            e.getLocalizedMessage();
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBookCatalogIdByName Error: " + e.getLocalizedMessage());
            return result;
        }

        Cursor cursor = null;
        try{
            String[] columns = new String[]{BOOKCATALOG_ID_FIELD};
            String sel = BOOKCATALOG_NAME_FIELD + "=?";
            String[] args = new String[]{catalogName + ""};

            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(TABLE_BOOKCATALOG, columns, sel, args, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, TABLE_BOOKCATALOG, columns, sel, args, null, null, null);
            }
            if (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex(BOOKCATALOG_ID_FIELD));
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBookCatalogIdByName Error: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
				cursor.close();
			}
        }

        return result;
    }

    /**
     * Adds the given amounts to stats row rowId's current totals and replaces its timestamp; -1
     * skips a column. Example: a row with reading_time 120 and pages 4, called with 30 and 2, ends
     * at 150 and 6. The row is read first, so a missing or negative id changes nothing.
     */
    public void addToReadingStat(long rowId, int readingTime, int pagesRead, int notesTaken, int translatorUsed, long timestamp) {
        if (rowId < 0)
            return;

        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();

        ReadingPosition rec = getReadingStat(rowId);
        if (null == rec) {
            return;
        }
        if (-1 != readingTime)
            values.put(READINGSTATS_READING_TIME, readingTime + rec.lineIndex);
        if (-1 != pagesRead)
            values.put(READINGSTATS_READING_PAGES, pagesRead + rec.wordIndex);
        if (-1 != notesTaken)
            values.put(READINGSTATS_NOTES_TAKE, notesTaken + rec.endOffset);
        if (-1 != translatorUsed)
            values.put(READINGSTATS_TRANSLATOR_USED, translatorUsed + rec.percent);
        if (-1L != timestamp)
            values.put(READINGSTATS_TIMESTAMP, timestamp);

        String idString = rowId + "";
        String sel = READINGSTATS_ID_FIELD + "=?";
        String[] args = new String[] { idString };

        if (!(db instanceof SQLiteDatabase)) {
            db.update(TABLE_READINGSTATS, values, sel, args);
        } else {
            SQLiteInstrumentation.update((SQLiteDatabase) db, TABLE_READINGSTATS, values, sel, args);
        }
    }

    /**
     * Turns a catalog text into the catalogs it names. "[2][5]" loses its "[" characters to become
     * "2]5]", and splitting on "]" gives "2" and "5", because split drops the trailing empty
     * piece. Each id that getBookCatalogById finds is returned in text order, and ids of deleted
     * catalogs are skipped.
     */
    public List<LocalFileInfo> getBookCatalogsOf(String text) {
        List<LocalFileInfo> res = new ArrayList<>();
        if (null != text) {
            String[] ids = text.replaceAll("\\[", "").split("\\]");
            if (null != ids && ids.length > 0) {
                for (String s : ids) {
                    if (0 < s.length()) {
                        LocalFileInfo cat = getBookCatalogById(DateUtils.parseIntOrDefault(s));
                        if (null != cat) {
                            res.add(cat);
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * Replaces the book's tag text, lowercased to match what searchBooks compares against, and
     * stamps updatetimestamp with now. Returns the number of rows changed.
     */
    public int updateBookTags(String bookFileName, String tagList) {
        SQLiteDatabase db = getWritableDatabase();

        if (BookFileUtils.isEncodedName(bookFileName)) {
            bookFileName = BookFileUtils.decodeName(bookFileName);
        }

        ContentValues values = new ContentValues();
        values.put(BOOK_TAG_FIELD, tagList.toLowerCase());
        String sel = BOOK_FILENAME_FIELD + "=?";
        String[] args = new String[] { bookFileName };

        int result = 0;
        if (!(db instanceof SQLiteDatabase)) {
            result = db.update(BOOK_TABLE_NAME, values, sel, args);
        } else {
            result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, sel, args);
        }

        updateBookmarkTimestamp(bookFileName, System.currentTimeMillis());

        return result;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(CREATE_BOOK_TABLE_SQL);
        } else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase) db, CREATE_BOOK_TABLE_SQL);
        }

        String[] indexCols = { BOOK_LIBTITLE_FIELD, BOOK_LIBAUTHOR_FIELD, BOOK_FILENAME_FIELD, BOOK_ADDED_FIELD, BOOK_LASTACCESS_FIELD };
        for (String col : indexCols) {
            // Index names are "ind_" plus the column, for example ind_libtitle.
            String createIndex = "create index ind_" + col + " on " + BOOK_TABLE_NAME + " (" + col + ")";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(createIndex);
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) db, createIndex);
            }
        }

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(CREATE_BOOKMARK_TABLE_SQL);
        } else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase) db, CREATE_BOOKMARK_TABLE_SQL);
        }
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(CREATE_BOOKMARK_BOOK_INDEX_SQL);
        } else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase) db, CREATE_BOOKMARK_BOOK_INDEX_SQL);
        }

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(CREATE_BOOKS_TMPTABLE_SQL);
        } else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase) db, CREATE_BOOKS_TMPTABLE_SQL);
        }

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(CREATE_BOOKCATALOG_TABLE_SQL);
        } else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase) db, CREATE_BOOKCATALOG_TABLE_SQL);
        }
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(CREATE_BOOKCATALOG_INDEX_SQL);
        } else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase) db, CREATE_BOOKCATALOG_INDEX_SQL);
        }

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(CREATE_READINGSTATS_TABLE_SQL);
        } else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase) db, CREATE_READINGSTATS_TABLE_SQL);
        }
    }

    /**
     * For an "alter table T add column C ..." statement: true when table T already has column C.
     * The bookmark table created by step 6 already has the columns that steps 7 and 18 add, so
     * each ALTER runs only when its column is missing.
     */
    private static boolean hasColumn(SQLiteDatabase db, String alterTableSQL) {
        // Example: "alter table book add column coverpage BLOB" splits into six words, so words[2]
        // is the table "book" and words[5] the column "coverpage".
        String[] words = alterTableSQL.trim().split("\\s+");
        if (words.length < 6) {
            return false;
        }
        // A LIMIT of "0" returns no rows but still reports the table's column names, which is all
        // getColumnIndex needs. Any failure, such as a missing table, counts as the column being
        // absent, so the ALTER is attempted.
        try (Cursor cursor = db.query(words[2], null, null, null, null, null, null, "0")) {
            return cursor.getColumnIndex(words[5]) >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 4) { // Added column coverpage
            String alterTableSQL = "alter table " + BOOK_TABLE_NAME + " add column " + BOOK_COVER_FIELD + " BLOB";
            if (!(db instanceof SQLiteDatabase)) {
                if (!hasColumn(db, alterTableSQL)) db.execSQL(alterTableSQL);
            } else {
                if (!hasColumn(db, alterTableSQL)) SQLiteInstrumentation.execSQL((SQLiteDatabase) db, alterTableSQL);
            }

            // Existing books get an empty byte array as their cover instead of NULL.
            byte[] nullBytea = new byte[0];
            ContentValues values = new ContentValues();
            values.put(BOOK_COVER_FIELD, nullBytea);
            int result = 0;
            if (!(db instanceof SQLiteDatabase)) {
                result = db.update(BOOK_TABLE_NAME, values, null, null);
            } else {
                result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, null, null);
            }
        }

        if (oldVersion < 5) {
            int result = 0;
            String alterTableSQL = "alter table " + BOOK_TABLE_NAME + " add column " + BOOK_FILESIZE_FIELD + " INTEGER";
            if (!(db instanceof SQLiteDatabase)) {
                if (!hasColumn(db, alterTableSQL)) db.execSQL(alterTableSQL);
            } else {
                if (!hasColumn(db, alterTableSQL)) SQLiteInstrumentation.execSQL((SQLiteDatabase) db, alterTableSQL);
            }

            ContentValues values = new ContentValues();
            // Existing books are filled with filesize -1, format name "NONE" and read percent 0.
            values.put(BOOK_FILESIZE_FIELD, -1);
            if (!(db instanceof SQLiteDatabase)) {
                result = db.update(BOOK_TABLE_NAME, values, null, null);
            } else {
                result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, null, null);
            }

            alterTableSQL = "alter table " + BOOK_TABLE_NAME + " add column " + BOOK_FILEFORMAT_FIELD + " TEXT";
            if (!(db instanceof SQLiteDatabase)) {
                if (!hasColumn(db, alterTableSQL)) db.execSQL(alterTableSQL);
            } else {
                if (!hasColumn(db, alterTableSQL)) SQLiteInstrumentation.execSQL((SQLiteDatabase) db, alterTableSQL);
            }

            values = new ContentValues();
            values.put(BOOK_FILEFORMAT_FIELD, "NONE");
            if (!(db instanceof SQLiteDatabase)) {
                result = db.update(BOOK_TABLE_NAME, values, null, null);
            } else {
                result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, null, null);
            }

            alterTableSQL = "alter table " + BOOK_TABLE_NAME + " add column " + BOOK_READPERCENT_FIELD + " INTEGER";
            if (!(db instanceof SQLiteDatabase)) {
                if (!hasColumn(db, alterTableSQL)) db.execSQL(alterTableSQL);
            } else {
                if (!hasColumn(db, alterTableSQL)) SQLiteInstrumentation.execSQL((SQLiteDatabase) db, alterTableSQL);
            }

            values = new ContentValues();
            values.put(BOOK_READPERCENT_FIELD, 0);
            if (!(db instanceof SQLiteDatabase)) {
                result = db.update(BOOK_TABLE_NAME, values, null, null);
            } else {
                result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, null, null);
            }
        }

        // Both statements use IF NOT EXISTS, so an existing bookmark table is left alone. A table
        // created here already has the step 7 and 18 columns, which hasColumn then finds.
        if (oldVersion < 6) {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(CREATE_BOOKMARK_TABLE_SQL);
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) db, CREATE_BOOKMARK_TABLE_SQL);
            }
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(CREATE_BOOKMARK_BOOK_INDEX_SQL);
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) db, CREATE_BOOKMARK_BOOK_INDEX_SQL);
            }
        }

        if (oldVersion < 7) {
            int result = 0;
            String alterTableSQL = "alter table " + BOOKMARK_TABLE_NAME + " add column " + BOOKMARK_PAGENUM_FIELD + " INTEGER";
            if (!(db instanceof SQLiteDatabase)) {
                if (!hasColumn(db, alterTableSQL)) db.execSQL(alterTableSQL);
            } else {
                if (!hasColumn(db, alterTableSQL)) SQLiteInstrumentation.execSQL((SQLiteDatabase) db, alterTableSQL);
            }

            ContentValues values = new ContentValues();
            // Every existing bookmark gets page_num -1, and the number of updated rows is logged.
            values.put(BOOKMARK_PAGENUM_FIELD, -1);
            if (!(db instanceof SQLiteDatabase)) {
                result = db.update(BOOKMARK_TABLE_NAME, values, null, null);
            } else {
                result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOKMARK_TABLE_NAME, values, null, null);
            }
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "Update result =  " + result);
        }

        if (oldVersion < 8) {
            int result = 0;
            String alterTableSQL = "alter table " + BOOK_TABLE_NAME + " add column " + BOOK_DESCRIPTION_FIELD + " TEXT";
            if (!(db instanceof SQLiteDatabase)) {
                if (!hasColumn(db, alterTableSQL)) db.execSQL(alterTableSQL);
            } else {
                if (!hasColumn(db, alterTableSQL)) SQLiteInstrumentation.execSQL((SQLiteDatabase) db, alterTableSQL);
            }

            ContentValues values = new ContentValues();
            values.put(BOOK_DESCRIPTION_FIELD, "");
            if (!(db instanceof SQLiteDatabase)) {
                result = db.update(BOOK_TABLE_NAME, values, null, null);
            } else {
                result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, null, null);
            }
        }

        if (oldVersion < 9) {
            int result = 0;
            String alterTableSQL = "alter table " + BOOK_TABLE_NAME + " add column " + BOOK_LANGUAGE_FIELD + " TEXT";
            if (!(db instanceof SQLiteDatabase)) {
                if (!hasColumn(db, alterTableSQL)) db.execSQL(alterTableSQL);
            } else {
                if (!hasColumn(db, alterTableSQL)) SQLiteInstrumentation.execSQL((SQLiteDatabase) db, alterTableSQL);
            }

            ContentValues values = new ContentValues();
            // Existing books are filled with the language "en".
            values.put(BOOK_LANGUAGE_FIELD, "en");
            if (!(db instanceof SQLiteDatabase)) {
                result = db.update(BOOK_TABLE_NAME, values, null, null);
            } else {
                result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, null, null);
            }
        }

        if (oldVersion < 10) { // Added table books_temp
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(CREATE_BOOKS_TMPTABLE_SQL);
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) db, CREATE_BOOKS_TMPTABLE_SQL);
            }
        }

        if (oldVersion < 11) {
            int result = 0;
            String alterTableSQL = "alter table " + BOOK_TABLE_NAME + " add column " + BOOK_SYNCSTATU_FIELD + " INTEGER";
            if (!(db instanceof SQLiteDatabase)) {
                if (!hasColumn(db, alterTableSQL)) db.execSQL(alterTableSQL);
            } else {
                if (!hasColumn(db, alterTableSQL)) SQLiteInstrumentation.execSQL((SQLiteDatabase) db, alterTableSQL);
            }

            ContentValues values = new ContentValues();
            // Existing books start as local-only, with cloudsync 0.
            values.put(BOOK_SYNCSTATU_FIELD, 0);
            if (!(db instanceof SQLiteDatabase)) {
                result = db.update(BOOK_TABLE_NAME, values, null, null);
            } else {
                result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, null, null);
            }
        }

        if (oldVersion < 12) {
            int result = 0;
            String alterTableSQL = "alter table " + BOOK_TABLE_NAME + " add column " + BOOK_LASTBOOKMARKSYNC_FIELD + " INTEGER";
            if (!(db instanceof SQLiteDatabase)) {
                if (!hasColumn(db, alterTableSQL)) db.execSQL(alterTableSQL);
            } else {
                if (!hasColumn(db, alterTableSQL)) SQLiteInstrumentation.execSQL((SQLiteDatabase) db, alterTableSQL);
            }

            ContentValues values = new ContentValues();
            // Existing books get a bmtimestamp of 0.
            values.put(BOOK_LASTBOOKMARKSYNC_FIELD, 0);
            if (!(db instanceof SQLiteDatabase)) {
                result = db.update(BOOK_TABLE_NAME, values, null, null);
            } else {
                result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, null, null);
            }
        }

        if (oldVersion < 13) {
            int result = 0;
            String alterTableSQL = "alter table " + BOOK_TABLE_NAME + " add column " + BOOK_LASTUPDATE_FIELD + " INTEGER";
            if (!(db instanceof SQLiteDatabase)) {
                if (!hasColumn(db, alterTableSQL)) db.execSQL(alterTableSQL);
            } else {
                if (!hasColumn(db, alterTableSQL)) SQLiteInstrumentation.execSQL((SQLiteDatabase) db, alterTableSQL);
            }

            ContentValues values = new ContentValues();
            // Existing books get an updatetimestamp of 0.
            values.put(BOOK_LASTUPDATE_FIELD, 0);
            if (!(db instanceof SQLiteDatabase)) {
                result = db.update(BOOK_TABLE_NAME, values, null, null);
            } else {
                result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, null, null);
            }
        }

        if (oldVersion < 14) {
            int result = 0;
            String alterTableSQL = "alter table " + BOOK_TABLE_NAME + " add column " + BOOK_COVERTIMESTAMP_FIELD + " INTEGER";
            if (!(db instanceof SQLiteDatabase)) {
                if (!hasColumn(db, alterTableSQL)) db.execSQL(alterTableSQL);
            } else {
                if (!hasColumn(db, alterTableSQL)) SQLiteInstrumentation.execSQL((SQLiteDatabase) db, alterTableSQL);
            }

            ContentValues values = new ContentValues();
            // Existing books get a covertimestamp of 0.
            values.put(BOOK_COVERTIMESTAMP_FIELD, 0);
            if (!(db instanceof SQLiteDatabase)) {
                result = db.update(BOOK_TABLE_NAME, values, null, null);
            } else {
                result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, null, null);
            }
        }

        if (oldVersion < 15) { // Added table bookcatalog
            int result = 0;
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(CREATE_BOOKCATALOG_TABLE_SQL);
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) db, CREATE_BOOKCATALOG_TABLE_SQL);
            }
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(CREATE_BOOKCATALOG_INDEX_SQL);
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) db, CREATE_BOOKCATALOG_INDEX_SQL);
            }

            String alterTableSQL = "alter table " + BOOK_TABLE_NAME + " add column " + BOOK_CATALOGTIMESTAMP_FIELD + " TEXT";
            if (!(db instanceof SQLiteDatabase)) {
                if (!hasColumn(db, alterTableSQL)) db.execSQL(alterTableSQL);
            } else {
                if (!hasColumn(db, alterTableSQL)) SQLiteInstrumentation.execSQL((SQLiteDatabase) db, alterTableSQL);
            }

            ContentValues values = new ContentValues();
            // Existing books start in no catalog.
            values.put(BOOK_CATALOGTIMESTAMP_FIELD, "");
            if (!(db instanceof SQLiteDatabase)) {
                result = db.update(BOOK_TABLE_NAME, values, null, null);
            } else {
                result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, null, null);
            }
        }

        if (oldVersion < 16) {
            // Creates the localized read-later catalog for an upgraded file. It is skipped when
            // there is no context; addBookToCatalogByName can create it later.
            if (null != context) {
                long rowId = 0;
                ContentValues values = new ContentValues();
                values.put(BOOKCATALOG_NAME_FIELD, context.getResources().getString(R.string.catalog_readlater));
                values.put(BOOKCATALOG_BOOKS_FIELD, 0);
                if (!(db instanceof SQLiteDatabase)) {
                    rowId = db.insert(TABLE_BOOKCATALOG, null, values);
                } else {
                    rowId = SQLiteInstrumentation.insert((SQLiteDatabase) db, TABLE_BOOKCATALOG, null, values);
                }
            }
        }

        // reading_stats starts empty for upgraded files, and later rows come from recordReading
        // and saveReadingStat.
        if (oldVersion < 17) {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(CREATE_READINGSTATS_TABLE_SQL);
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) db, CREATE_READINGSTATS_TABLE_SQL);
            }
        }

        // Existing bookmarks get 0 in all four position columns.
        if (oldVersion < 18) {
            int result = 0;
            String alterTableSQL = "alter table " + BOOKMARK_TABLE_NAME + " add column " + BOOKMARK_STARTPOS_X_FIELD + " INTEGER";
            if (!(db instanceof SQLiteDatabase)) {
                if (!hasColumn(db, alterTableSQL)) db.execSQL(alterTableSQL);
            } else {
                if (!hasColumn(db, alterTableSQL)) SQLiteInstrumentation.execSQL((SQLiteDatabase) db, alterTableSQL);
            }

            ContentValues values = new ContentValues();
            values.put(BOOKMARK_STARTPOS_X_FIELD, 0);
            if (!(db instanceof SQLiteDatabase)) {
                result = db.update(BOOKMARK_TABLE_NAME, values, null, null);
            } else {
                result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOKMARK_TABLE_NAME, values, null, null);
            }

            alterTableSQL = "alter table " + BOOKMARK_TABLE_NAME + " add column " + BOOKMARK_STARTPOS_Y_FIELD + " INTEGER";
            if (!(db instanceof SQLiteDatabase)) {
                if (!hasColumn(db, alterTableSQL)) db.execSQL(alterTableSQL);
            } else {
                if (!hasColumn(db, alterTableSQL)) SQLiteInstrumentation.execSQL((SQLiteDatabase) db, alterTableSQL);
            }

            values = new ContentValues();
            values.put(BOOKMARK_STARTPOS_Y_FIELD, 0);
            if (!(db instanceof SQLiteDatabase)) {
                result = db.update(BOOKMARK_TABLE_NAME, values, null, null);
            } else {
                result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOKMARK_TABLE_NAME, values, null, null);
            }

            alterTableSQL = "alter table " + BOOKMARK_TABLE_NAME + " add column " + BOOKMARK_ENDPOS_X_FIELD + " INTEGER";
            if (!(db instanceof SQLiteDatabase)) {
                if (!hasColumn(db, alterTableSQL)) db.execSQL(alterTableSQL);
            } else {
                if (!hasColumn(db, alterTableSQL)) SQLiteInstrumentation.execSQL((SQLiteDatabase) db, alterTableSQL);
            }

            values = new ContentValues();
            values.put(BOOKMARK_ENDPOS_X_FIELD, 0);
            if (!(db instanceof SQLiteDatabase)) {
                result = db.update(BOOKMARK_TABLE_NAME, values, null, null);
            } else {
                result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOKMARK_TABLE_NAME, values, null, null);
            }

            alterTableSQL = "alter table " + BOOKMARK_TABLE_NAME + " add column " + BOOKMARK_ENDPOS_Y_FIELD + " INTEGER";
            if (!(db instanceof SQLiteDatabase)) {
                if (!hasColumn(db, alterTableSQL)) db.execSQL(alterTableSQL);
            } else {
                if (!hasColumn(db, alterTableSQL)) SQLiteInstrumentation.execSQL((SQLiteDatabase) db, alterTableSQL);
            }

            values = new ContentValues();
            values.put(BOOKMARK_ENDPOS_Y_FIELD, 0);
            if (!(db instanceof SQLiteDatabase)) {
                result = db.update(BOOKMARK_TABLE_NAME, values, null, null);
            } else {
                result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOKMARK_TABLE_NAME, values, null, null);
            }
        }

        // Existing books get an empty password string.
        if (oldVersion < 19) {
            int result = 0;
            String alterTableSQL = "alter table " + BOOK_TABLE_NAME + " add column " + BOOK_PASSWORD_FIELD + " TEXT";
            if (!(db instanceof SQLiteDatabase)) {
                if (!hasColumn(db, alterTableSQL)) db.execSQL(alterTableSQL);
            } else {
                if (!hasColumn(db, alterTableSQL)) SQLiteInstrumentation.execSQL((SQLiteDatabase) db, alterTableSQL);
            }

            ContentValues values = new ContentValues();
            values.put(BOOK_PASSWORD_FIELD, "");
            if (!(db instanceof SQLiteDatabase)) {
                result = db.update(BOOK_TABLE_NAME, values, null, null);
            } else {
                result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, null, null);
            }
        }

    }

    /**
     * Builds the libtitle sort key: the title lowercased, with a leading article moved to the end.
     * "The Old Man" becomes "old man, the", while "Theory" stays "theory" because the article must
     * be followed by whitespace.
     */
    private String toLibTitle(String title) {
        String libTitle = title.toLowerCase();
        Matcher m = titlePattern.matcher(libTitle);
        if (m.find()) {
            libTitle = m.group(2) + ", " + m.group(1);
        }
        return libTitle;
    }

    /**
     * Names already in "Surname, Given" form, and names the pattern does not match, are only
     * lowercased.
     */
    private String toLibAuthor(String author) {
        String libAuthor = author;
        if (!libAuthor.contains(",")) {
            Matcher m = authorPattern.matcher(libAuthor);
            if (m.find()) {
                // Example: "J. Tolkien" splits into "J." and "Tolkien" and becomes "tolkien, j."
                // once lowercased below.
                libAuthor = m.group(2) + ", " + m.group(1);
            }
        }
        return libAuthor.toLowerCase();
    }

    /**
     * libauthor is recomputed as addBook does, so sorting and search follow the new author.
     * updatetimestamp is set to now.
     */
    public int updateBookAuthor(String bookFileName, String author) {
        SQLiteDatabase db = getWritableDatabase();

        if (BookFileUtils.isEncodedName(bookFileName)) {
            bookFileName = BookFileUtils.decodeName(bookFileName);
        }

        ContentValues values = new ContentValues();
        values.put(BOOK_AUTHOR_FIELD, author);
        values.put(BOOK_LIBAUTHOR_FIELD, toLibAuthor(author));
        String sel = BOOK_FILENAME_FIELD + "=?";
        String[] args = new String[] { bookFileName };

        int result = 0;
        if (!(db instanceof SQLiteDatabase)) {
            result = db.update(BOOK_TABLE_NAME, values, sel, args);
        } else {
            result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, sel, args);
        }

        updateBookmarkTimestamp(bookFileName, System.currentTimeMillis());

        return result;
    }

    /**
     * Sets title and its recomputed libtitle for the decoded file name, then stamps
     * updatetimestamp with now. Returns the number of rows changed.
     */
    public int updateBookTitle(String bookFileName, String newTitle) {
        SQLiteDatabase db = getWritableDatabase();

        if (BookFileUtils.isEncodedName(bookFileName)) {
            bookFileName = BookFileUtils.decodeName(bookFileName);
        }

        ContentValues values = new ContentValues();
        values.put(BOOK_TITLE_FIELD, newTitle);
        values.put(BOOK_LIBTITLE_FIELD, toLibTitle(newTitle));
        String sel = BOOK_FILENAME_FIELD + "=?";
        String[] args = new String[] { bookFileName };

        int result = 0;
        if (!(db instanceof SQLiteDatabase)) {
            result = db.update(BOOK_TABLE_NAME, values, sel, args);
        } else {
            result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, sel, args);
        }

        updateBookmarkTimestamp(bookFileName, System.currentTimeMillis());

        return result;
    }

    /**
     * Sets covertimestamp for book id. updateBookCover calls it with the current time after
     * writing a new cover.
     */
    public void updateCoverTimestamp(int id, long timeStamp) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(BOOK_COVERTIMESTAMP_FIELD, timeStamp);

        String idString = id + "";
        String sel = BOOK_ID_FIELD + "=?";
        String[] args = new String[] { idString };

        int result = 0;
        if (!(db instanceof SQLiteDatabase)) {
            result = db.update(BOOK_TABLE_NAME, values, sel, args);
        } else {
            result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, sel, args);
        }
    }

    /**
     * Lists every catalog ordered by name through readBookCatalog. Returns an empty list when the
     * database is unavailable or the query fails.
     */
    public List<LocalFileInfo> getBookCatalogs() {
        List<LocalFileInfo> result = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            return result;
        }

        Cursor cursor = null;
        try {
            String[] columns = new String[]{BOOKCATALOG_ID_FIELD, BOOKCATALOG_NAME_FIELD, BOOKCATALOG_BOOKS_FIELD};
            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(TABLE_BOOKCATALOG, columns, null, null, null, null, BOOKCATALOG_ORDER);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, TABLE_BOOKCATALOG, columns, null, null, null, null, BOOKCATALOG_ORDER);
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    LocalFileInfo catalog = readBookCatalog(cursor);
                    result.add(catalog);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBookCatalogs Error: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBookCatalogs return at " + SystemClock.elapsedRealtime());
        return result;
    }

    /**
     * File-name form of updateCoverTimestamp. The name is matched exactly, with no decoding.
     */
    public void updateCoverTimestampByFilename(String bookFileName, long timeStamp) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(BOOK_COVERTIMESTAMP_FIELD, timeStamp);

        String sel = BOOK_FILENAME_FIELD + "=?";
        String[] args = new String[] { bookFileName };

        int result = 0;
        if (!(db instanceof SQLiteDatabase)) {
            result = db.update(BOOK_TABLE_NAME, values, sel, args);
        } else {
            result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, sel, args);
        }
    }

    /**
     * Returns the cover blob stored for a file name, or null when no book matches or the read
     * fails. Index 0 is used because coverpage is the only requested column.
     */
    public byte[] getBookCover(String filename) {
        byte[] result = null;

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            String[] columns = new String[]{BOOK_COVER_FIELD};
            String sel = BOOK_FILENAME_FIELD + "=?";
            String[] args = new String[]{filename + ""};

            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(BOOK_TABLE_NAME, columns, sel, args, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, BOOK_TABLE_NAME, columns, sel, args, null, null, null);
            }
            if (cursor.moveToNext()) {
                result = cursor.getBlob(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBookCover Error: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Writes updatetimestamp, not bmtimestamp. The title, author and tag editors call it with the
     * current time and an already decoded name.
     */
    public void updateBookmarkTimestamp(String bookFileName, long timeStamp) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(BOOK_LASTUPDATE_FIELD, timeStamp);

        String sel = BOOK_FILENAME_FIELD + "=?";
        String[] args = new String[] { bookFileName };

        int result = 0;
        if (!(db instanceof SQLiteDatabase)) {
            result = db.update(BOOK_TABLE_NAME, values, sel, args);
        } else {
            result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, sel, args);
        }
    }

    /**
     * Returns the cover blob of a staged books_temp row, or null when none matches.
     */
    public byte[] getTmpBookCover(String filename) {
        byte[] result = null;

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            String[] columns = new String[]{BOOK_COVER_FIELD};
            String sel = BOOK_FILENAME_FIELD + "=?";
            String[] args = new String[]{filename + ""};

            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(TABLE_BOOKS_TEMP, columns, sel, args, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, TABLE_BOOKS_TEMP, columns, sel, args, null, null, null);
            }
            if (cursor.moveToNext()) {
                result = cursor.getBlob(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBookCoverFromTmpBookTable Error: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Writes bmtimestamp, the value getBookmarkLastTimestampByFilename returns. It matches the
     * name as given, while that reader decodes an encoded name first.
     */
    public void updateBookmarkTimestampBm(String bookFileName, long timeStamp) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(BOOK_LASTBOOKMARKSYNC_FIELD, timeStamp);

        String sel = BOOK_FILENAME_FIELD + "=?";
        String[] args = new String[] { bookFileName };

        int result = 0;
        if (!(db instanceof SQLiteDatabase)) {
            result = db.update(BOOK_TABLE_NAME, values, sel, args);
        } else {
            result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, sel, args);
        }
    }

    /**
     * Exposes the helper's readable database to code outside this class.
     */
    public SQLiteDatabase getReadDatabase() {
        return getReadableDatabase();
    }

    /**
     * Records that book id was opened. lastread becomes lastAccessTime, which getBooks' default
     * order sorts newest first. The second update turns a status of 0 into 8 and leaves any other
     * status unchanged.
     */
    public void markBookRead(int bookId, long lastAccessTime) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(BOOK_LASTACCESS_FIELD, lastAccessTime);
        String bookIdString = bookId + "";
        String sel = BOOK_ID_FIELD + "=?";
        String[] args = new String[] { bookIdString };

        if (!(db instanceof SQLiteDatabase)) {
            db.update(BOOK_TABLE_NAME, values, sel, args);
        } else {
            SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, sel, args);
        }

        values = new ContentValues();
        values.put(BOOK_STATUS_FIELD, 8);
        bookIdString = bookId + "";
        sel = BOOK_ID_FIELD + "=? and " + BOOK_STATUS_FIELD + "=0";
        args = new String[]{bookIdString};
        if (!(db instanceof SQLiteDatabase)) {
            db.update(BOOK_TABLE_NAME, values, sel, args);
        } else {
            SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, sel, args);
        }
    }

    /**
     * Returns the id for a file name, decoding an encoded name first. Returns -1 when none matches
     * or the query fails.
     */
    public long getBookIdByFilename(String bookName) {
        long result = -1;

        SQLiteDatabase db = getReadableDatabase();
        if (BookFileUtils.isEncodedName(bookName)) {
            bookName = BookFileUtils.decodeName(bookName);
        }
        Cursor cursor = null;
        try {
            String[] columns = new String[]{BOOK_ID_FIELD};
            String sel = BOOK_FILENAME_FIELD + "=?";
            String[] args = new String[]{bookName + ""};

            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(BOOK_TABLE_NAME, columns, sel, args, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, BOOK_TABLE_NAME, columns, sel, args, null, null, null);
            }
            if (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex(BOOK_ID_FIELD));
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBookIdByFilename Error: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Writes readedpercent for the decoded file name, and readBookRecord returns it as coverResId.
     * The value is stored as given.
     */
    public void updateReadPercent(String bookFileName, int readPercent) {
        SQLiteDatabase db = getWritableDatabase();

        if (BookFileUtils.isEncodedName(bookFileName)) {
            bookFileName = BookFileUtils.decodeName(bookFileName);
        }

        ContentValues values = new ContentValues();
        values.put(BOOK_READPERCENT_FIELD, readPercent);
        String sel = BOOK_FILENAME_FIELD + "=?";
        String[] args = new String[] { bookFileName };

        int result = 0;
        if (!(db instanceof SQLiteDatabase)) {
            result = db.update(BOOK_TABLE_NAME, values, sel, args);
        } else {
            result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, sel, args);
        }

    }

    /**
     * Sets the stored format name (column fileformat) of a book, e.g. "epub"; a name BookFormat
     * does not know is stored as "NONE". Returns the number of rows changed.
     */
    public int updateBookFormat(String bookFileName, String format) {
        if (bookFileName == null)
            return 0;
        SQLiteDatabase db = getWritableDatabase();

        if (BookFileUtils.isEncodedName(bookFileName)) {
            bookFileName = BookFileUtils.decodeName(bookFileName);
        }

        ContentValues values = new ContentValues();
        values.put(BOOK_FILEFORMAT_FIELD, BookFormat.getFormatName(BookFormat.byName(format)));
        String sel = BOOK_FILENAME_FIELD + "=?";
        String[] args = new String[] { bookFileName };

        int result = 0;
        if (!(db instanceof SQLiteDatabase)) {
            result = db.update(BOOK_TABLE_NAME, values, sel, args);
        } else {
            result = SQLiteInstrumentation.update((SQLiteDatabase) db, BOOK_TABLE_NAME, values, sel, args);
        }
        return result;
    }

    /**
     * Counts books whose cloudsync is not 2 by loading them all through getBooksNotUploaded.
     * addBook and deleteBook store this number with PreferenceStore.resetBookCount.
     */
    public int countLocalBooks() {

        List<BookRecord> list = getBooksNotUploaded();
        if (list != null) {
            int count = list.size();
            list.clear();

            return count;
        }

        return -1;
    }

    /**
     * Returns every stats row, unfiltered and in no set order. An exception partway through still
     * returns the rows already read.
     */
    public List<ReadingPosition> getAllReadingStats() {
        List<ReadingPosition> result = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            return result;
        }

        Cursor cursor = null;

        try {
            String[] columns = new String[]{READINGSTATS_ID_FIELD, READINGSTATS_YEAR_FIELD, READINGSTATS_MONTH_FIELD,
                    READINGSTATS_DAY_FIELD, READINGSTATS_READING_TIME, READINGSTATS_READING_PAGES,
                    READINGSTATS_NOTES_TAKE, READINGSTATS_TRANSLATOR_USED, READINGSTATS_FILENAME_FIELD, READINGSTATS_TIMESTAMP};
            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(TABLE_READINGSTATS, columns, null, null, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query((SQLiteDatabase) db, TABLE_READINGSTATS, columns, null, null, null, null, null);
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ReadingPosition rec = readReadingPosition(cursor);
                    result.add(rec);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "getBookReadingStats Error: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }
}
