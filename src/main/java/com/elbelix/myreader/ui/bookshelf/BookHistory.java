/*
 * Keeps a reader's bookshelf state in three places: an in-memory list of BookInfo ordered most
 * recent first, a private SharedPreferences file holding the last folder, sort order and view
 * mode, and a BookDatabase holding book rows, covers, read progress and bookmarks. Book rows are
 * found by full path through getBookIdByFilename, where -1 means no row. Bookmarks are
 * synchronised by saveBookmarks: queryBookmarks and readBookmark load the stored rows,
 * loadBookmarkMap keys them, and each difference is written through BookmarkWriter or
 * deleteBookmark. Database work is skipped once close() has nulled the database, and raw SQL goes
 * through SQLiteInstrumentation wrappers.
 */
package com.elbelix.myreader.ui.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;

import com.huawei.agconnect.apms.instrument.Instrumented;
import com.huawei.agconnect.apms.instrument.SQLiteInstrumentation;
import com.elbelix.myreader.common.LogUtil;
import com.elbelix.myreader.common.PreferenceStore;
import com.elbelix.myreader.common.SystemModule;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

@Instrumented
public class BookHistory {
    // SharedPreferences file name and keys
    public static String prefCurrentBookCatalog = "CurrentBookCatalog";
    public static String prefLastBookCatalogUpdateTime = "LastBookCatalogUpdateTime";
    public static String prefLastBookShelfCatalogUpdateTime = "LastBookShelfCatalogUpdateTime";
    public static String prefLastBookReadingStatsUpdateTime = "LastBookReadingStatsUpdateTime";
    public static String prefExtStorageAccessReject = "ExtStorageAccessReject";
    public static String prefManageAllFilesPermissionReject = "ManageAllFilesPermissionReject";
    public static String prefPersonalizedAdEnabled = "PersonalizedAdEnabled";
    public static String prefFileName = "myPrefFile";
    public static String prefLastLocation = "LastLocation";   
    public static String prefLastSortMode = "LastSortMode";
    public static String prefLastViewMode = "LastViewMode";

    public static String prefMemberPro = "member_pro_001";
    public static String prefTotalBooks = "TotalBooks";
    public static String prefNewVersionMsg = "NewVersionMsg";
    public static String prefNewAgreeMsg = "NewAgreeMsg";
    public static String prefNewPrivacyMsg = "NewPrivacyMsg";
    public static String prefFirstBookOpen = "FirstBookOpen";
    public static String prefAppRootDir = "AppRootDir";
    public static String prefMemberChecksum = "memberChecksum";
    public static String prefMatchExtension = "MatchExtension";
    public static String prefHiddenExistBook = "HiddenExistBook";
    public static String prefTtsPlaySpeed = "TtsPlaySpeed";
    public static String prefTtsPlayVolume = "TtsPlayVolume";
    public static String prefTtsPlaySpeaker = "TtsPlaySpeaker";
    public static String prefTtsOfflineMode = "TtsOfflineMode";
    public static String prefCloudSyncEnable = "CloudSyncEnable";
    public static String prefCloudSyncType = "CloudSyncType";
    public static String prefBookListCloudMode = "BookListCloudMode";
    public static String prefCloudDeleteSyncEnable = "CloudDeleteSyncEnable";

    /**
     * In-memory shelf list. updateBookAccess moves or inserts books at index 0, so the first entry
     * is the last one opened, and removeBook drops entries by path. It is not loaded from or
     * written to the database here.
     */
    private ArrayList<BookInfo> books = new ArrayList<>();
    /**
     * Cached handle, filled on first use by getPreferences.
     */
    private SharedPreferences preferences;
    /**
     * Null after close(); isDatabaseOpen tests exactly this, so every method that checks it turns
     * into a no-op afterwards.
     */
    private BookDatabase database;
    private Activity activity;

    ///// low level : database access functions /////

    @Instrumented
    public class BookmarkWriter {
        /**
         * Holds only the columns whose value changed. columns and values stay index-aligned, and
         * the n-th value binds to the n-th "?" placeholder.
         */
        ArrayList<String> columns = new ArrayList<>();
        ArrayList<Object> values = new ArrayList<>();
        String tableName;

        BookmarkWriter(String tableName) {
            this.tableName = tableName;
        }

        BookmarkWriter(Bookmark item, Bookmark old_item, long book_fk) {
            this("bookmark");
            // The old value is book_fk itself when old_item has an id, so an update never rewrites
            // the foreign key. When old_item has no id the old value is null, so an insert always
            // writes it.
            addLongChange("book_fk", book_fk, old_item.getId() != null ? Long.valueOf(book_fk) : null);
            addIntChange("type", item.getType(), old_item.getType());
            addIntChange("percent", item.getPercent(), old_item.getPercent());
            addIntChange("shortcut", item.getShortcut(), old_item.getShortcut());
            addStringChange("start_pos", item.getStartPos(), old_item.getStartPos());
            addStringChange("end_pos", item.getEndPos(), old_item.getEndPos());
            addStringChange("title_text", item.getTitleText(), old_item.getTitleText());
            addStringChange("pos_text", item.getPosText(), old_item.getPosText());
            addStringChange("comment_text", item.getCommentText(), old_item.getCommentText());
            addLongChange("time_stamp", item.getTimeStamp(), old_item.getTimeStamp());
            addLongChange("time_elapsed", item.getTimeElapsed(), old_item.getTimeElapsed());
            // These six fields are compared with fixed values, not with old_item. page_num is
            // written unless it is -100, and the selection coordinates are written unless they are
            // 0, so on an update they are rewritten whenever set.
            addIntChange("page_num", item.getPage(), -100);
            addIntChange("start_x", item.getSel_x1(), 0);
            addIntChange("start_y", item.getSel_y1(), 0);
            addIntChange("end_x", item.getSel_x2(), 0);
            addIntChange("end_y", item.getSel_y2(), 0);
        }

        /**
         * Ints are stored boxed as long so that insert binds them with bindLong. Example: a new
         * percent of 42 against an old 40 adds "percent" with 42L, while equal values add nothing.
         */
        BookmarkWriter addIntChange(String columnName, int newValue, int oldValue) {
            if (newValue != oldValue) {
                columns.add(columnName);
                values.add((long) newValue);
            }
            return this;
        }

        /**
         * A null new value is never written, so a field cannot be cleared through this writer. A
         * null old value counts as a change.
         */
        BookmarkWriter addLongChange(String columnName, Long newValue, Long oldValue) {
            if (newValue != null && (oldValue == null || !oldValue.equals(newValue))) {
                columns.add(columnName);
                values.add(newValue);
            }
            return this;
        }

        BookmarkWriter addStringChange(String columnName, String newValue, String oldValue) {
            if (newValue != null && (oldValue == null || !oldValue.equals(newValue))) {
                columns.add(columnName);
                values.add(newValue);
            }
            return this;
        }

        /**
         * Builds "INSERT  INTO bookmark (id,c1,c2) VALUES (NULL,?,?)" from the changed columns,
         * binds each value by its type and returns the row id from executeInsert. It returns null
         * if the database is closed, nothing changed, or any exception is thrown.
         */
        Long insert() {
            if (!isDatabaseOpen())
                return null;
            if (columns.size() == 0)
                return null;
            // Collects the bound values as text, so the warning in the catch block can show which
            // values were in play when the insert failed.
            StringBuilder buf = new StringBuilder();
            try {
                StringBuilder sql = new StringBuilder("INSERT ");
                sql.append(" INTO ");
                sql.append(tableName);
                sql.append(" (id");
                for (String colName : columns) {
                    sql.append(",");
                    sql.append(colName);
                }
                sql.append(") VALUES (NULL");
                for (String colName : columns) {
                    sql.append(",");
                    sql.append("?");
                }
                sql.append(")");
                String query = sql.toString();

                SQLiteStatement stmt = database.getWritableDatabase().compileStatement(query);
                try {
                    for (int i = 1; i <= values.size(); i++) {
                        Object value = values.get(i - 1);

                        buf.append(value != null ? value.toString() : "null");
                        buf.append(",");

                        // Values of any other type are left unbound. Every value added by the
                        // add*Change methods is a Long or a String.
                        if (value == null)
                            stmt.bindNull(i);
                        else if (value instanceof String)
                            stmt.bindString(i, (String) value);
                        else if (value instanceof Long)
                            stmt.bindLong(i, (Long) value);
                        else if (value instanceof Double)
                            stmt.bindDouble(i, (Double) value);
                    }
                    long newId = stmt.executeInsert();
                    LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "added book, id=" + newId + ", query=" + query);
                    return newId;
                } finally {
                    // Runs whether or not executeInsert succeeds, so the compiled statement is
                    // closed before the catch block or the return.
                    stmt.close();
                }
            } catch (Exception e) {
                LogUtil.logWarning(SystemModule.MODULE_BOOK_HISTORY, "insert failed: " + e.getMessage());
                LogUtil.logWarning(SystemModule.MODULE_BOOK_HISTORY, "values: " + buf.toString());
                return null;
            }
        }

        /**
         * Produces, for example, "UPDATE bookmark SET type=?,percent=? WHERE id=7" and passes the
         * values as bind arguments. The id is concatenated into the text. Unlike insert,
         * exceptions propagate to the caller, and true only means the statement ran.
         */
        boolean update(Long id) {
            if (!isDatabaseOpen())
                return false;
            if (columns.size() == 0)
                return false;
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE ");
            sql.append(tableName);
            sql.append(" SET ");
            boolean first = true;
            for (String colName : columns) {
                if (!first)
                    sql.append(",");
                sql.append(colName);
                sql.append("=?");
                first = false;
            }
            sql.append(" WHERE id=" + id);
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "executing " + sql);
            SQLiteDatabase db = database.getWritableDatabase();
            String query = sql.toString();
            Object[] vals = values.toArray();
            // A non-null db is always an SQLiteDatabase, so the SQLiteInstrumentation call is the
            // branch taken.
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(query, vals);
            } else {
                SQLiteInstrumentation.execSQL(db, query, vals);
            }
            return true;
        }
    }

    /**
     * Only the database helper is created here. Preferences are opened lazily, and the shelf list
     * starts empty.
     */
    public BookHistory(Activity activity) {
        this.activity = activity;
        this.database = new BookDatabase(activity);
    }

    protected void notifyBooksChanged() {
    }

    /**
     * Reads the stored value first and returns without committing when it already equals path.
     * Exceptions are logged and swallowed, so a failed write leaves the previous location in
     * place.
     */
    public void setLastLocation2(String path) {
        try {
            String current = getPreferences().getString(prefLastLocation, null);
            if (current != null && current.equals(path))
                return;
            SharedPreferences.Editor ed = getPreferences().edit();
            ed.putString(prefLastLocation, path);
            ed.commit();
        } catch (Exception e) {
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "setLastLocation() 异常， " + e.getLocalizedMessage());
        }
    }

    public void clearLastLocation() {
        // Stores the "@root" marker rather than removing the key. getLastLocation2 therefore
        // returns "" only when nothing was ever stored.
        setLastLocation2("@root");
    }   

    public void setLastSortOrder(SortOrder sortOrder) {
        String oldSortMode = null;
        try {
            oldSortMode = getPreferences().getString(prefLastSortMode, null);
            // A stored name that is not a SortOrder constant makes valueOf throw. The catch below
            // then logs it and the new order is not written.
            if (oldSortMode != null && SortOrder.valueOf(oldSortMode) == sortOrder)
                return;
            SharedPreferences.Editor ed = getPreferences().edit();
            ed.putString(prefLastSortMode, sortOrder.toString());
            ed.commit();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "setPrefLastSortmode() 异常， " + e.getLocalizedMessage());
        }
    }

    public void setLastViewMode(InterfaceViewMode viewMode) {
        String oldViewMode = null;
        try {
            oldViewMode = getPreferences().getString(prefLastViewMode, null);
            // Same pattern as setLastSortOrder: an unknown stored name throws inside valueOf, and
            // after the catch nothing is written.
            if (oldViewMode != null && InterfaceViewMode.valueOf(oldViewMode) == viewMode)
                return;
            SharedPreferences.Editor ed = getPreferences().edit();
            ed.putString(prefLastViewMode, viewMode.toString());
            ed.commit();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "setPrefLastViewMode() 异常， " + e.getLocalizedMessage());
        }
    }

    /**
     * Uses the activity, so it fails if first called after close() has cleared activity.
     */
    private SharedPreferences getPreferences() {
        if (preferences == null)
            preferences = activity.getSharedPreferences(prefFileName, Activity.MODE_PRIVATE);
        return preferences;
    }

    /**
     * Updates access data and elapsed time on the caller's object, then moves that book to the
     * front of the list. Example: with [A,B,C], accessing C gives index 2 and the list becomes
     * [C,A,B]. An already listed entry keeps its own instance and only takes over the caller's
     * bookmarks.
     */
    public void updateBookAccess(BookInfo bookInfo, long timeElapsed) {
        LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "History.updateBookAccess() for " + bookInfo.getFileInfo().getPathName());
        bookInfo.updateAccess();
        bookInfo.updateTimeElapsed(timeElapsed);
        int index = indexOfBook(bookInfo.getFileInfo());
        if (index >= 0) {
            BookInfo info = books.get(index);
            if (index > 0) {
                books.remove(index);
                books.add(0, info);
            }
            info.setBookmarks(bookInfo.getAllBookmarks());
        } else {
            books.add(0, bookInfo);
        }
        notifyBooksChanged();
    }

    /**
     * The id lookup runs before the open check, and findBookId returns null on a closed database
     * anyway. The cover is stored and the broadcast sent only when the book has a row.
     */
    private void saveCoverBytes(BookInfo bookInfo, byte[] bytes) {
        final Long id = this.findBookId(bookInfo.getFileInfo());
        if (!isDatabaseOpen())
            return;
        if (id != null) {
            database.updateBookCover((int)id.longValue(), bytes);
            sendCoverChangedBroadcast();
        }
    }

    /**
     * Sizes the buffer to the file length and fills it with one read call. Returns null when the
     * file does not exist or an IOException occurs.
     */
    public static byte[] readFileBytes(String path) {
        File file = new File(path);
        if (!file.exists())
            return null;
        byte[] bytes = new byte[(int) file.length()];
        try {
            FileInputStream stream = new FileInputStream(file);
            stream.read(bytes, 0, (int) file.length());
            stream.close();
            return bytes;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the cover as a JPEG at quality 100 to a file path derived from the book path, which
     * is shortened first when BookFileUtils reports it too long. It then compresses a second time
     * into memory for the database copy. If the file write throws, bytes stays null and the
     * database is left unchanged.
     */
    public void saveCoverBitmap(BookInfo bookInfo, Bitmap bmp) {
        String bookPath = bookInfo.getFileInfo().getPathName();
        if (BookFileUtils.isNameTooLong(bookPath))
            bookPath = BookFileUtils.shortenName(bookPath);
        String filename = AddBookFromDirsActivity.getCoverPath(bookPath);
        File fs = new File(filename);
        if (fs.exists()) {
            fs.delete();
        }
        byte[] bytes = null;
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fs));
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            baos.flush();
            bytes = baos.toByteArray();
            baos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bytes != null)
            saveCoverBytes(bookInfo, bytes);
    }

    /**
     * Synchronized like the other per-book database writers. Does nothing when the book has no
     * row.
     */
    public synchronized void updateBookReadTime(BookInfo bookInfo, long readTime) {
        if (!isDatabaseOpen())
            return;
        Long id = findBookId(bookInfo.getFileInfo());
        if (id != null)
            database.markBookRead(id.intValue(), readTime);
    }

    /**
     * Keyed by the record's fileName. Only non-null title and author are written, so a null field
     * keeps its stored value.
     */
    public void saveCatalogEntry(BookRecord cat) {
        if (cat == null || cat.fileName == null)
            return;
        if (cat.title != null)
            database.updateBookTitle(cat.fileName, cat.title);
        if (cat.author != null)
            database.updateBookAuthor(cat.fileName, cat.author);
    }

    /**
     * A null password returns early, so this method can set the stored password but never clear
     * it.
     */
    public synchronized void updateBookField(BookInfo bookInfo, String password) {
        if (!isDatabaseOpen() || password == null)
            return;
        final Long id = this.findBookId(bookInfo.getFileInfo());
        if (id != null)
            database.updateBookPassword(id.intValue(), password);
    }

    public synchronized void updateBookProgress(String fileName, int readProgress) {
        if( database != null ) {
            // Passes -1 for the three remaining arguments. The fileName is handed over as given,
            // without an id lookup.
            database.recordReading(fileName, readProgress, -1, -1, -1);
        }
    }

    private Long findBookId(FileInfo file) {
        if (file == null)
            return null;
        String fileName = file.getPathName();
        if (!isDatabaseOpen())
            return null;
        long bookId = database.getBookIdByFilename(fileName);
        // Turns the -1 "no row" sentinel into null, so callers test for null instead of -1.
        return -1 != bookId ? new Long(bookId) : null;
    }

    private void sendCoverChangedBroadcast() {
        if (activity != null) {
            Intent intent = new Intent("android.intent.action.BOOKCOVER_CHANGED");
            // Setting the package limits delivery to receivers in this app. Once close() has
            // nulled activity, nothing is sent.
            intent.setPackage(activity.getPackageName());
            activity.sendBroadcast(intent);
        }
    }   

    /**
     * Only the percent of pos reaches the database, keyed by file name. A position that was never
     * saved, and so has a null id, is ignored.
     */
    public void saveLastPosition(String fileName, Bookmark pos) {
        if (!isDatabaseOpen()) {
            LogUtil.logWarning(SystemModule.MODULE_BOOK_HISTORY, "cannot save book info : DB is closed");
            return;
        }
        if (pos.getId() == null)
            return;
        database.updateReadPercent(fileName, pos.getPercent());
    }

    synchronized private boolean isDatabaseOpen() {
        return database != null;
    }

    /**
     * Column indexes follow the SELECT list shared by loadBookmark and queryBookmarks, from id at
     * 0 to end_y at 15. Changing either SELECT means changing these indexes too.
     */
    private void readBookmark(Bookmark item, Cursor rs) {
        item.setId(rs.getLong(0));
        item.setType((int)rs.getLong(1));
        item.setPercent((int)rs.getLong(2));
        item.setShortcut((int)rs.getLong(3));
        item.setTimeStamp(rs.getLong(4));
        item.setStartPos(rs.getString(5));
        item.setEndPos(rs.getString(6));
        item.setTitleText(rs.getString(7));
        item.setPosText(rs.getString(8));
        item.setCommentText(rs.getString(9));
        item.setTimeElapsed(rs.getLong(10));
        item.setPage((int)rs.getLong(11));
        item.setSel_x1(rs.getInt(12));
        item.setSel_y1(rs.getInt(13));
        item.setSel_x2(rs.getInt(14));
        item.setSel_y2(rs.getInt(15));
    }

    /**
     * Maps the book's stored bookmarks by unique key. Rows are read ordered by type, so for
     * duplicate keys the first row read is kept and every later one is deleted from the table. A
     * fileInfo without an id yields an empty map.
     */
    private HashMap<String, Bookmark> loadBookmarkMap(FileInfo fileInfo) {
        HashMap<String, Bookmark> map = new HashMap<>();
        if (fileInfo.id != null) {
            ArrayList<Bookmark> list = new ArrayList<Bookmark>();
            if (this.queryBookmarks(list, "book_fk=" + fileInfo.id + " ORDER BY type")) {
                for (Bookmark bookmark : list) {
                    String key = bookmark.getUniqueKey();
                    if (!map.containsKey(key))
                        map.put(key, bookmark);
                    else {
                        LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "Removing non-unique bookmark " + bookmark + " for "
                                + fileInfo.getPathName());
                        this.deleteBookmark(bookmark);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Updates the row in place when the item has an id and that row exists for this book.
     * Otherwise it inserts, comparing against a fresh Bookmark so that fields equal to its
     * defaults are left out. The returned id, or null if the insert failed, replaces the item's
     * id, and the method returns true in every case.
     */
    private boolean saveBookmark(Bookmark item, long book_fk) {
        LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "saving bookmark id=" + item.getId() + ", bookId=" + book_fk + ", pos=" + item.getStartPos());
        boolean found = false;
        {
            Bookmark oldItem = new Bookmark();
            if (item.getId() != null) {
                oldItem.setId(item.getId());
                if (this.loadBookmark(oldItem, "book_fk=" + book_fk + " AND id=" + item.getId()))
                    found = true;
            }
            if (found) {
                BookmarkWriter writer = new BookmarkWriter(item, oldItem, book_fk);
                writer.update(item.getId());
            } else {
                Bookmark oldItem2 = new Bookmark();
                BookmarkWriter writer = new BookmarkWriter(item, oldItem2, book_fk);
                item.setId(writer.insert());
            }
        }
        return true;
    }

    /////  high level: models functions  /////

    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
        this.activity = null;
    }

    public boolean copyBookFile(String existingFile, Context toContext, String srcPath, String filename, String bookHash) {
        if( database == null )
            return false;
        // Shares this helper's database with BookFileUtils.copyBookToDir, and returns its result
        // unchanged.
        return BookFileUtils.copyBookToDir(database, toContext, existingFile, srcPath, filename, bookHash);
    }

    public void deleteBookmark(Bookmark item) {
        if (!this.isDatabaseOpen()) {
            LogUtil.logWarning(SystemModule.MODULE_BOOK_HISTORY, "cannot save book info : DB is closed");
            return;
        }
        // A bookmark that was never stored has no id and nothing to delete.
        if (item.getId() == null)
            return;
        SQLiteDatabase db = database.getWritableDatabase();
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("DELETE FROM bookmark WHERE id=" + item.getId());
        } else {
            SQLiteInstrumentation.execSQL(db, "DELETE FROM bookmark WHERE id=" + item.getId());
        }
    }

    /**
     * Each statement runs on its own. A failing one is logged and the rest still run, but only
     * SQLException is caught.
     */
    public void executeStatements(String... sqls) {
        if (!isDatabaseOpen())
            return;
        for (String sql : sqls) {
            try {

                SQLiteDatabase db = database.getWritableDatabase();
                if (!(db instanceof SQLiteDatabase)) {
                    db.execSQL(sql);
                } else {
                    SQLiteInstrumentation.execSQL(db, sql);
                }
            } catch (SQLException e) {
                LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "query failed, ignoring: " + sql + "error: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Linear search by path equality through pathNameEquals. Returns the first match, or -1 when
     * none is found.
     */
    public int indexOfBook(FileInfo file) {
        for (int i = 0; i < books.size(); i++) {
            FileInfo item = books.get(i).getFileInfo();
            if (file.pathNameEquals(item))
                return i;
        }
        return -1;
    }

    /**
     * fieldsCondition is appended as raw SQL after WHERE. Only the first row is copied into item,
     * and the result says whether any row matched.
     */
    public boolean loadBookmark(Bookmark item, String fieldsCondition) {
        if (!isDatabaseOpen())
            return false;
        boolean res = false;
        SQLiteDatabase db = database.getReadDatabase();
        String query = "SELECT id, type, percent, shortcut, time_stamp, start_pos, end_pos, title_text, pos_text, comment_text, time_elapsed, page_num, start_x, start_y, end_x, end_y"
                + " FROM bookmark b " + " WHERE " + fieldsCondition;
        if (!(db instanceof SQLiteDatabase)) {
            try (Cursor rs = db.rawQuery(query, null);) {
                if (rs.moveToFirst()) {
                    res = true;
                    readBookmark(item, rs);
                }
            }
        } else {
            try (Cursor rs = SQLiteInstrumentation.rawQuery(db, query, null);) {
                if (rs.moveToFirst()) {
                    res = true;
                    readBookmark(item, rs);
                }
            }
        }
        return res;
    }

    /**
     * id is a boxed Long, so the -1 test unboxes it. Returns null for a null name, a closed
     * database, or a book with no row.
     */
    public BookRecord getCatalogEntry(String fileName) {
        if (fileName == null || database == null)
            return null;
        final Long id = database.getBookIdByFilename(fileName);
        if (-1 != id) {
            BookRecord cat = database.getBookRecord(id.intValue());
            return cat;
        }
        return null;
    }

    public Long findBookIdByPath(String fileName) {
        if (fileName == null || database == null)
            return null;
        final long bookId = database.getBookIdByFilename(fileName);
        return (-1 != bookId) ? new Long(bookId) : null;
    }

    /**
     * Adds the book (keyed by its path, record.fileName) to the shelf database unless it is
     * already there. Returns the new row id, or -1.
     */
    public int insertBook(BookRecord record) {
        if (!isDatabaseOpen() || record == null)
            return -1;
        return database.addBook(record.fileName, record, null, System.currentTimeMillis());
    }

    ///// high level : Preferences access functions /////

    public String getLastLocation2() {
        // Returns "" when no location was ever stored.
        String res = getPreferences().getString(prefLastLocation, "");
        LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "getLastLocation() = " + res);
        return res;
    }

    public SortOrder getLastSortOrder() {
        String sortMode = getPreferences().getString(prefLastSortMode, null);
        if (sortMode != null) {
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "getPrefLastSortOrder() = " + sortMode);
            // An unknown stored name makes valueOf throw here, and this getter does not catch it.
            // When nothing is stored, LastReading is the default.
            return SortOrder.valueOf(sortMode);
        } else {
            return SortOrder.LastReading;
        }
    }

    public InterfaceViewMode getLastViewMode() {
        String viewMode = getPreferences().getString(prefLastViewMode, null);
        if (viewMode != null) {
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "getPrefLastViewMode() = " + viewMode);
            // As with the sort order, an unknown stored name throws here. LIST_MODE is the default
            // when nothing is stored.
            return InterfaceViewMode.valueOf(viewMode);
        } else {
            return InterfaceViewMode.LIST_MODE;
        }
    }

    public boolean isAllFilesAccessGranted() {
        // Returns PreferenceStore.isStorageMismatch for the current activity and does no check of
        // its own.
        return PreferenceStore.isStorageMismatch(activity);
    }

    /**
     * Appends one new Bookmark per row to list without clearing it first. Returns true only if at
     * least one row matched, so an empty result and a closed database both give false.
     */
    public boolean queryBookmarks(ArrayList<Bookmark> list, String fieldsCondition) {
        if (!isDatabaseOpen())
            return false;
        boolean res = false;
        SQLiteDatabase db = database.getReadDatabase();
        String query = "SELECT id, type, percent, shortcut, time_stamp, start_pos, end_pos, title_text, pos_text, comment_text, time_elapsed, page_num, start_x, start_y, end_x, end_y"
                + " FROM bookmark b " + " WHERE " + fieldsCondition;
        if (!(db instanceof SQLiteDatabase)) {
            try (Cursor rs = db.rawQuery(query, null);) {
                if (rs.moveToFirst()) {
                    do {
                        res = true;
                        Bookmark item = new Bookmark();
                        readBookmark(item, rs);
                        list.add(item);
                    } while (rs.moveToNext());
                }
            }
        } else {
            try (Cursor rs = SQLiteInstrumentation.rawQuery(db, query, null);) {
                if (rs.moveToFirst()) {
                    do {
                        res = true;
                        Bookmark item = new Bookmark();
                        readBookmark(item, rs);
                        list.add(item);
                    } while (rs.moveToNext());
                }
            }
        }
        return res;
    }

    public void loadBookmarks(BookInfo book) {
        if (book.getFileInfo().id == null)
            return;
        ArrayList<Bookmark> list = new ArrayList<Bookmark>();
        // The book's bookmarks are replaced only when rows were found. A book with no stored
        // bookmarks keeps whatever list it already had.
        if (this.queryBookmarks(list, "book_fk=" + book.getFileInfo().id + " ORDER BY type")) {
            book.setBookmarks(list);
        }
    }

    /**
     * The shelf list entry is removed even when the database is closed. deleteFromDownloads is not
     * read here, and stored bookmark rows are deleted only when removeBookmarks is true and the
     * book has a row.
     */
    public void removeBook(FileInfo book, boolean deleteFromDownloads, boolean removeBookmarks) {
        int index = indexOfBook(book);
        if (index >= 0)
            books.remove(index);       
        if (!isDatabaseOpen())
            return;
        if (removeBookmarks) {
            if (book == null)
                return;
            final Long bookId = findBookId(book);
            if (bookId == null)
                return;
            StringBuilder sql = new StringBuilder();           
            sql.append("DELETE FROM bookmark WHERE book_fk=" + bookId +"");            
            // Goes through executeStatements, so an SQLException from the delete is logged rather
            // than thrown.
            executeStatements(sql.toString());
        }
    }

    public void saveBookmarks(BookInfo book) {
        if (!this.isDatabaseOpen()) {
            LogUtil.logWarning(SystemModule.MODULE_BOOK_HISTORY, "cannot save book info : DB is closed");
            return;
        }
        if (book == null || book.getFileInfo() == null)
            return;
        if (book.getFileInfo().id == null) {
            // Caches the looked-up row id on the FileInfo, so later calls and loadBookmarkMap can
            // use it directly.
            long bookId = database.getBookIdByFilename(book.getFileInfo().pathname);
            if (-1 != bookId)
                book.getFileInfo().id = new Long(bookId);
        }
        // A book without a row has nowhere to keep its bookmarks.
        if (book.getFileInfo().id == null)
            return;

        // Syncs stored rows to the in-memory list by unique key. Each matched key is removed from
        // loadedMap, so whatever is left afterwards exists only in the database. Example: stored
        // keys k1 and k2, with k1 changed and k3 new in memory, updates k1, inserts k3 and deletes
        // k2, for counts of 1, 1 and 1.
        HashMap<String, Bookmark> loadedMap = loadBookmarkMap(book.getFileInfo());
        int addCount = 0;
        int updateCount = 0;
        int deleteCount = 0;
        for (Bookmark item : book.getAllBookmarks()) {
            Bookmark loadedItem = loadedMap.get(item.getUniqueKey());
            if (loadedItem != null) {
                // Copying the stored id first lets saveBookmark find the existing row and update
                // it instead of inserting a duplicate.
                item.setId(loadedItem.getId());
                if (!item.equals(loadedItem)) {
                    saveBookmark(item, book.getFileInfo().id);
                    updateCount++;
                }
                loadedMap.remove(item.getUniqueKey());
            } else {
                saveBookmark(item, book.getFileInfo().id);
                addCount++;
            }
        }
        if (loadedMap.size() > 0) {
            for (Bookmark itemToDelete : loadedMap.values()) {
                deleteBookmark(itemToDelete);
                deleteCount++;
            }
        }
        // The bookmark timestamp is touched only when at least one row was added, updated or
        // deleted. Like the id lookup above, it is keyed by the full path the rows hold.
        if (addCount + updateCount + deleteCount > 0) {
            if( database != null ) {
                database.updateBookmarkTimestampBm(book.getFileInfo().pathname, System.currentTimeMillis());
            }
            LogUtil.logMessage(SystemModule.MODULE_BOOK_HISTORY, "bookmarks added:" + addCount + ", updated: " + updateCount + ", removed:" + deleteCount);
        }
        // Runs even when no bookmark changed, so the read percent is still saved on every call.
        Bookmark lastPos = book.getLastPosition();
        if (lastPos != null)
            saveLastPosition(book.getFileInfo().pathname, lastPos);
    } 
}
