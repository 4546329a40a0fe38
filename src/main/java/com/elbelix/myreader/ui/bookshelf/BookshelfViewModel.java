/*
 * Keeps the bookshelf screen's state as LiveData: sort order, a source filter held as a string
 * resource id, list or grid view, and the shown book list. Most methods open a BookDatabase lazily
 * from the Context they are given and pass straight through to it. Loading and searching run on a
 * background thread through TaskExecutor under the instance lock. Their results are posted to the
 * UI thread before being published, and loads are first narrowed by the selected catalog and the
 * source mode. Covers come from a JPEG cache under bookRootDir, then the database, then the book
 * file, or a drawn placeholder, and fetched covers are written back to the cache.
 */
package com.elbelix.myreader.ui.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.huawei.agconnect.apms.instrument.BitmapFactoryInstrumentation;
import com.huawei.agconnect.apms.instrument.Instrumented;
import com.elbelix.myreader.R;
import com.elbelix.myreader.common.AppLogger;
import com.elbelix.myreader.common.PreferenceStore;
import com.elbelix.myreader.common.SystemModule;
import com.elbelix.myreader.common.TaskExecutor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Instrumented
public class BookshelfViewModel extends ViewModel {

    /**
     * Receives a cover from loadBookCover, which decodes or draws inline and so calls this
     * synchronously on the caller's thread.
     */
    public static interface BookCoverCallback{
        void onCoverLoaded(BookRecord book, Bitmap cover);
    }

    /**
     * Catalog id that loadBooks filters by, and -1 means none is selected. A book belongs if its
     * note contains "[id]", so id 3 matches "[3]" but not "[13]", because of the brackets.
     */
    private long tagId = -1;
    /**
     * Opened lazily by methods that receive a Context and set back to null by closeDatabase, so
     * every use checks or recreates it first.
     */
    private BookDatabase database;
    /**
     * Folder whose "books" subfolder holds cached covers; setBookRootDir must have been called
     * before loadBookCover builds a cache path from it.
     */
    private String bookRootDir;
    /**
     * Only seeds sortOrderLiveData; setSortOrder changes the LiveData alone, and loads take their
     * order as an argument.
     */
    private SortOrder sortOrder = SortOrder.LastReading;
    private long pendingCount = 0;

    private MutableLiveData<SortOrder> sortOrderLiveData = new MutableLiveData<>();
    /**
     * Holds a string resource id; filterBooksByMode compares it with the local and cloud ids, and
     * any other id shows every book.
     */
    private MutableLiveData<Integer> sourceModeLiveData;
    private MutableLiveData<InterfaceViewMode> viewModeLiveData;
    /**
     * Inside this class it is only set on the UI thread, from filterBooksByMode after a load and
     * setBooks after a search.
     */
    private MutableLiveData<List<BookRecord>> booksLiveData;

    public BookshelfViewModel() {
        // Observers get a sort order, the combined local-and-cloud mode and list view at once; the
        // book list has no value (null) until the first load or search publishes one.
        sortOrderLiveData.setValue(sortOrder);
        sourceModeLiveData = new MutableLiveData<>();
        sourceModeLiveData.setValue(R.string.booklist_mode_local_cloud);
        viewModeLiveData = new MutableLiveData<>();
        viewModeLiveData.setValue(InterfaceViewMode.LIST_MODE);
        booksLiveData = new MutableLiveData<>();

        AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF, "BookShelfViewModel been called!");
    }

    public void notifyBookRootDir(String rootDir) {
    }

    /**
     * Called only on the UI thread, since it uses setValue. A progress value of 2 is what marks a
     * book as cloud here: local mode keeps every other book and cloud mode only those with 2.
     */
    private void filterBooksByMode(List<BookRecord> books) {
        List<BookRecord> results = new ArrayList<>();
        if (sourceModeLiveData == null || booksLiveData == null) {
            return;
        }
        // The switch unboxes the Integer, so a null mode passed to setSourceMode would throw here.
        switch (sourceModeLiveData.getValue()) {
            case R.string.booklist_mode_local:
                for (BookRecord book : books) {
                    if (book.progress != 2) {
                        results.add(book);
                    }
                }
                booksLiveData.setValue(results);
                break;
            case R.string.booklist_mode_cloud:
                for (BookRecord book : books) {
                    if (book.progress == 2) {
                        results.add(book);
                    }
                }
                booksLiveData.setValue(results);
                break;
            // The default local-and-cloud id, or any unknown id, publishes the list unfiltered.
            default:
                booksLiveData.setValue(books);
                break;
        }
    }

    /**
     * 从数据库加载所有书籍
     */
    private synchronized void loadBooks(Context context, SortOrder order) {
        // Runs in the background under the lock it shares with searchBooks and closeDatabase, so
        // the database cannot be closed in the middle of the query.
        if (database == null) {
            database = new BookDatabase(context);
        }
        List<BookRecord> results = new ArrayList<>();
        List<BookRecord> books = database.getBooks(order);
        if (tagId != -1) {
            String tag = "[" + tagId + "]";
            for (BookRecord book : books) {
                if (book.note.contains(tag)) {
                    results.add(book);
                }
            }
            // no book carries the tag and the tag has no name: show all books
            if (results.size() <= 0 && context != null) {
                String bookTagName = getBookTitleById(context, tagId);
                if (bookTagName == null || bookTagName.length() <= 0) {
                    results = books;
                }
            }
            books = results;
        }
        // With no list, nothing is published and the previous list stays on screen.
        if (books != null) {
            // Copied to an effectively final local so the lambda can capture it.
            List<BookRecord> finalBooks = books;
            TaskExecutor.getInstance().runOnUiThread(() -> {
                filterBooksByMode(finalBooks);
            });
        }
    }

    /**
     * Publishes search results as they are, without the catalog or source-mode filter; must run on
     * the UI thread.
     */
    private void setBooks(List<BookRecord> books) {
        if (booksLiveData == null) {
            return;
        }
        booksLiveData.setValue(books);
    }

    /**
     * Background half of searchBooksAsync, holding the same instance lock as loadBooks.
     */
    private synchronized void searchBooks(Context context, String title) {
        if (database == null) {
            database = new BookDatabase(context);
        }
        List<BookRecord> books = database.searchBooks(title, true, true, true);
        TaskExecutor.getInstance().runOnUiThread(() -> {
            setBooks(books);
        });
    }

    /**
     * Returns null, not an empty list, until the first load or search has been published.
     */
    public List<BookRecord> getBooks() {
        if (booksLiveData == null) return new ArrayList<>();

        return booksLiveData.getValue();
    }

    /**
     * Only records the catalog id; the shown list changes at the next reloadBooksAsync. A null
     * name or Context keeps the previous selection.
     */
    public void selectTag(Context context, String tagTitle) {
        if (tagTitle == null || context == null) {
            return;
        }

        if (database == null) {
            database = new BookDatabase(context);
        }
        tagId = database.getBookCatalogIdByName(tagTitle);
    }

    public int countCloudBooks(Context context) {
        if (database == null && context != null) {
            database = new BookDatabase(context);
        }
        if (database != null) {
            return database.countReadingDaysThisMonth();
        }
        return 0;
    }

    /**
     * Returns 0 when the database is closed and no Context was given to reopen it.
     */
    public int countLocalBooks(Context context) {
        if (database == null && context != null) {
            database = new BookDatabase(context);
        }
        if (database != null) {
            return database.countLocalBooks();
        }
        return 0;
    }

    public int getReadingTimeToday(Context context) {
        if (database == null && context != null) {
            database = new BookDatabase(context);
        }
        return database != null ? database.getReadingTimeToday() : 0;
    }

    public int countReadingBooks(Context context) {
        if (database == null && context != null) {
            database = new BookDatabase(context);
        }
        if (database != null) {
            return database.getReadingTimeThisMonth();
        }
        return 0;
    }

    /**
     * Does not re-filter the shown list; the new mode applies at the next load.
     */
    public void setSourceMode(Integer selectMode) {
        sourceModeLiveData.setValue(selectMode);
    }

    public LiveData<Integer> getSourceModeLiveData() {
        return sourceModeLiveData;
    }

    public LiveData<InterfaceViewMode> getViewModeLiveData() {
        return viewModeLiveData;
    }

    public void setViewMode(InterfaceViewMode viewMode) {
        viewModeLiveData.setValue(viewMode);
    }

    public LiveData<SortOrder> getSortOrderLiveData() {
        return sortOrderLiveData;
    }

    /**
     * Only publishes the order; callers pass it to reloadBooksAsync to reorder the list.
     */
    public void setSortOrder(SortOrder order) {
        sortOrderLiveData.setValue(order);
    }

    /**
     * Flips between list and grid, and does nothing while no view mode is set.
     */
    public void toggleViewMode() {
        if (viewModeLiveData == null || viewModeLiveData.getValue() == null) return;
        switch (viewModeLiveData.getValue()) {
            case LIST_MODE:
                viewModeLiveData.setValue(InterfaceViewMode.GRID_MODE);
                break;
            case GRID_MODE:
                viewModeLiveData.setValue(InterfaceViewMode.LIST_MODE);
                break;
        }
    }

    /**
     * Takes no Context, so it does nothing unless the database is already open. The tagId
     * parameter shadows the field, and the selected catalog is left unchanged.
     */
    public void updateBookTag(String filename, long tagId) {
        if (database != null) {
            // Stamps the book as opened at this time (lastread, and status new -> opened).
            database.markBookRead((int) database.getBookIdByFilename(filename), tagId);
        }
    }

    public void replaceTag(Context context, long bookTagOldId, long bookTagNewId) {
        if (database == null && context != null) {
            database = new BookDatabase(context);
        }
        if (database != null) {
            // Like removeTagFromBooks, this rewrites every book on the shelf, shown or not.
            List<BookRecord> books = database.getBooks(SortOrder.LastReading);
            // Nothing is published before the first load.
            if (database != null && books != null) {
                for (BookRecord book : books) {
                    // For example, moving from 4 to 9 removes a book tagged 4 and 7 from 4 and
                    // adds it to 9; a book tagged 4 and 9 is only removed from 4.
                    String tag = "[" + bookTagOldId + "]";
                    if (book.note.contains(tag)) {
                        database.removeCatalogFromBook(book.fileName, bookTagOldId);
                        // a book already in the target catalog keeps a single "[id]"
                        if (!book.note.contains("[" + bookTagNewId + "]")) database.addBookToCatalog(book.fileName, bookTagNewId);
                    }
                }
            }
        }
    }

    public void updateBookSource(Context context, String filename, String source) {
        if (database == null && context != null) {
            database = new BookDatabase(context);
        }
        if (database != null) {
            // Renames the catalog called filename to source.
            database.updateCatalogName(filename, source);
        }
    }

    public void setBookValue(String filename, int read) {
        if (database != null) {
            // A cloud book (sync status 2) that is opened is now on the device as well: it becomes
            // a synced book (status 1), which counts as local. Local books keep their status.
            BookRecord record = database.getBookRecord((int) database.getBookIdByFilename(filename));
            // A missing record is skipped; read is passed through as the new status.
            if (record != null && record.progress == 2) {
                database.updateCloudSyncStatus(filename, read);
            }
        }
    }

    /**
     * Counts the books from getBooksNotUploaded and logs the count. -1 means no database or no
     * list, which differs from 0 books pending.
     */
    public int updateLocalBookCount() {
        if (database != null) {
            List<BookRecord> books = database.getBooksNotUploaded();
            if (books != null) {
                int bookCount = books.size();
                books.clear();
                AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "updateBookLocalCount = " + bookCount);
                return bookCount;
            }
        }
        return -1;
    }

    /**
     * Returns 0 when no database can be opened.
     */
    public int removeTagFromBooks(Context context, long bookTagId) {
        int deletedItems = 0;
        if (database == null && context != null) {
            database = new BookDatabase(context);
        }
        // Every book in the database is visited (read afresh, not the list on screen, which may be
        // filtered or stale). Returns the number of books changed.
        List<BookRecord> books = database != null ? database.getBooks(SortOrder.LastReading) : null;
        if (database != null && books != null) {
            for (BookRecord book : books) {
                String tag = "[" + bookTagId + "]";
                if (book.note.contains(tag)) {
                    database.removeCatalogFromBook(book.fileName, bookTagId);
                    deletedItems++;
                }
            }
        }
        return deletedItems;
    }

    /**
     * Returns false for a file type it does not handle, when PreferenceStore.isAgreed is false,
     * for a path already on the shelf, when parsing fails, on any exception, or when addBook
     * returns below 0. Context must not be null, since it opens the database unconditionally.
     */
    public boolean addBookFromFile(Context context, String absolutePath, long ts) {
        if (database == null) {
            database = new BookDatabase(context);
        }
        boolean result = false;
        if (!AddBookFromDirsActivity.isBookFile(absolutePath)) {
            return false;
        }
        if (!PreferenceStore.isAgreed(context)) {
            return false;
        }
        try {
            if (database.containsBook(absolutePath)) return false;
            BookRecord bookRecord = AddBookFromDirsActivity.parseBookInfo(absolutePath, "");

            if (bookRecord == null) return false;

            // The cover size follows the screen: a fifth of its height, with width at 3:4. For
            // example, 2400 px tall gives 480 x 360.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int corverHeight = metrics.heightPixels / 5;
            int corverWidth = corverHeight * 3 / 4;
            byte[] cover = AddBookFromDirsActivity.getBookCover(absolutePath, bookRecord, corverWidth, corverHeight);
            if (database.addBook(absolutePath, bookRecord, cover, ts) > -1) {
                result = true;
            }
        } catch (Exception e) {
            return false;
        }

        return result;
    }

    /**
     * Clearing the field lets the next call that receives a Context reopen the database lazily.
     * It waits for a background load or search (same lock), so the database is not closed under it.
     */
    public synchronized void closeDatabase() {
        if (database != null) {
            database.close();
        }
        database = null;
    }

    /**
     * Returns false when no database can be opened.
     */
    public boolean hasBook(Context context, String path) {
        if (database == null && context != null) {
            database = new BookDatabase(context);
        }
        if (database != null) {
            return database.containsBook(path);
        }
        return false;
    }

    public String getBookName(Context context, String path) {
        if (database == null && context != null) {
            database = new BookDatabase(context);
        }
        if (database != null) {
            return database.getBookCatalogBelong(path);
        }
        return "";
    }

    public boolean updateBookAttribute(Context context, String filename, String attribute) {
        if (database == null && context != null) {
            database = new BookDatabase(context);
        }
        if (database != null) {
            return database.isBookInCatalog(filename, attribute);
        }

        return false;
    }

    public void updateBookInfo(Context context, String filename, String format) {
        if (database == null && context != null) {
            database = new BookDatabase(context);
        }
        if (database != null) {
            database.updateBookFormat(filename, format);
        }
    }

    public LocalFileInfo getBookInfoByPath(Context context, String path) {
        if (database == null && context != null) {
            database = new BookDatabase(context);
        }
        if (database != null) {
            return database.getBookCatalogByName(path);
        }
        return null;
    }

    public LocalFileInfo getBookInfoById(Context context, int id) {
        if (database == null && context != null) {
            database = new BookDatabase(context);
        }
        if (database != null) {
            return database.getBookCatalogById(id);
        }
        return null;
    }

    /**
     * Returns "" both for an unknown id and when there is no database; loadBooks reads either as
     * an unnamed catalog.
     */
    public String getBookTitleById(Context context, long id) {
        if (database == null && context != null) {
            database = new BookDatabase(context);
        }
        if (database != null) {
            LocalFileInfo bookInfo = database.getBookCatalogById(id);
            if (bookInfo != null) {
                return bookInfo.getName();
            }
        }
        return "";
    }

    public void setBookRootDir(String rootDir) {
        this.bookRootDir = rootDir;
    }

    public void removeBook(Context context, String filename) {
        if (database == null && context != null) {
            database = new BookDatabase(context);
        }
        if (database != null) {
            // Adds a catalog of this name (the shelf's "add" on its catalog list).
            database.addBookCatalog(filename);
        }
    }

    public void updateBookFile(Context context, String filename, String fileType) {
        if (database == null && context != null) {
            database = new BookDatabase(context);
        }
        if (database != null) {
            database.updateBookFormat(filename, fileType);
        }
    }

    public void deleteBookById(Context context, long bookId) {
        if (database == null && context != null) {
            database = new BookDatabase(context);
        }
        if (database != null) {
            database.deleteBookCatalog(bookId);
        }
    }

    /**
     * Returns null, not an empty list, when no database is available.
     */
    public List<LocalFileInfo> getAllBookInfos(Context context) {
        if (database == null && context != null) {
            database = new BookDatabase(context);
        }
        if (database != null) {
            return database.getBookCatalogs();
        }
        return null;
    }

    public ReadingProgress getReadingStats(Context context) {
        if (database == null && context != null) {
            database = new BookDatabase(context);
        }
        if (database != null) {
            return database.getReadingSummary();
        }
        return null;
    }

    /**
     * Searches in order: a cached JPEG, the cover bytes stored in the database, then a cover
     * scanned from the book file. If all fail it draws a placeholder. Every step runs on the
     * calling thread.
     */
    public void loadBookCover(BookRecord book, int width, int height, BookCoverCallback callback) {
        if (book == null || book.fileName == null) {
            return;
        }
        String coverFilepath = null;
        if (!book.fileName.isEmpty()) {
            String coverFilename = book.fileName;
            // For example, "/sdcard/a/novel.epub" gives "novel.epub", cached as
            // bookRootDir/books/novel.epub.jpeg; a name ending in '/' yields no cache path.
            int pos = coverFilename.lastIndexOf('/');
            String coverFile = coverFilename.substring(pos + 1);
            if (!coverFile.isEmpty()) {
                coverFilepath = bookRootDir + "/books/" + coverFile + ".jpeg";
            }
            if (coverFilepath != null && !coverFilepath.isEmpty()) {
                File file = new File(coverFilepath);
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactoryInstrumentation.decodeFile(coverFilepath);
                    if (bitmap != null) {
                        // The cached image is rescaled to the requested size on every call, since
                        // it may have been saved at another size.
                        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    }
                    if (bitmap != null) {
                        if (callback != null) {
                            callback.onCoverLoaded(book, bitmap);
                        }
                        // A cached cover ends the search even when there is no callback.
                        return;
                    }
                }
            }
        }

        byte[] coverBytes = null;
        // With the database closed it goes straight to scanning the book file.
        if (database != null) {
            coverBytes = database.getBookCover(book.fileName);
        }
        if (coverBytes == null) {
            coverBytes = BookMangler.scanBookCover(book.fileName, book.summary == null ? "" : book.summary);
        }
        Bitmap decoded = coverBytes == null ? null : BitmapFactoryInstrumentation.decodeByteArray(coverBytes, 0, coverBytes.length);
        if (decoded == null) {
            // Placeholder: a blank RGB_565 bitmap of the requested size, painted by drawBookCover
            // with the title (or the file's title when it is null) and the author.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            byte[] data = new byte[0];
            String title = book.title == null ? BookFileUtils.getFileTitle(book.fileName) : book.title;
            String author = book.author == null ? "" : book.author;
            BookMangler.drawBookCover(bitmap, data, "Noto Sans CJK SC", title, author, null, 1, 16);
            if (callback != null) {
                callback.onCoverLoaded(book, bitmap);
            }
        } else {
            // This scaled copy is both delivered and cached, so the next call for the same file
            // finds it in the first step.
            Bitmap bitmap = Bitmap.createScaledBitmap(decoded, width, height, true);

            if (coverFilepath != null && !coverFilepath.isEmpty()) {
                try {
                    File file = new File(coverFilepath);
                    // If the file cannot be written, the error is only printed and the cover is
                    // still delivered.
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();
                    bos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (callback != null) {
                callback.onCoverLoaded(book, bitmap);
                return;
            }
        }
    }

    /**
     * Mutates the record it is given. It returns null when scanning the file fails, so callers
     * must check the result before using it.
     */
    public BookRecord fillBookInfo(BookRecord book) {
        /* 读取书籍文件信息,更新标题和作者 */
        FileInfo currentFileInfo = new FileInfo(book.fileName);
        if (true == BookMangler.scanBookFileInfo(currentFileInfo)) {
            book.title = currentFileInfo.getTitle();
            book.author = currentFileInfo.getAuthors();
        } else {
            book = null;
        }

        return book;
    }

    public boolean exportBookData(String bookName, Context context, final String coverPath, final String bookDir, final String jsonPath) {
        // Opens the database with whatever Context is given, then hands everything to
        // BookFileUtils.exportBookData.
        if (database == null) {
            database = new BookDatabase(context);
        }

        if (database != null) {
            return BookFileUtils.exportBookData(database, context, bookName, coverPath, bookDir, jsonPath);
        }
        return false;
    }

    /**
     * Returns at once. The load runs in the background and its result is published later on the UI
     * thread, so getBooks does not reflect it on return.
     */
    public void reloadBooksAsync(Context context, SortOrder mSortOrder) {
        if (booksLiveData == null || context == null) return;

        // 在后台线程中加载书籍
        TaskExecutor.getInstance().runInBackground(() -> {
            loadBooks(context, mSortOrder);
        });
    }

    /**
     * Unlike reloadBooksAsync it does not check for a null Context, and its result replaces the
     * list without the source-mode filter.
     */
    public void searchBooksAsync(Context context, String title) {
        // 在后台线程中搜索书籍
        TaskExecutor.getInstance().runInBackground(() -> {
            searchBooks(context, title);
        });
    }

    /**
     * Returns the mutable LiveData itself, so callers can also set the shown list.
     */
    public MutableLiveData<List<BookRecord>> getBooksLiveData() {
        return booksLiveData;
    }

    /**
     * Returns -1 when no database can be opened, otherwise whatever BookDatabase.addBook returns.
     */
    public int addBook(Context context, String absolutePath, BookRecord bookRecord, byte[] cover, long ts) {
        if (database == null && context != null) {
            database = new BookDatabase(context);
        }
        if (database != null) {
            return database.addBook(absolutePath, bookRecord, cover, ts);
        }
        return -1;
    }

    public boolean updateBookCoverPath(Context context, String filename, String coverPath) {
        if (database == null) {
            database = new BookDatabase(context);
        }
        // Stores the image file at coverPath as the book's cover.
        long bookId = database.getBookIdByFilename(filename);
        // Reads the whole image file into memory. The result is true only when the book id is
        // found (not -1) and the file could be read.
        byte[] coverBytes = BookHistory.readFileBytes(coverPath);
        int updatedItems = 0;
        if (bookId != -1 && coverBytes != null) {
            database.updateBookCover((int) bookId, coverBytes);
            updatedItems = 1;
        }
        return updatedItems > 0;
    }

    public boolean updateBookTitle(Context context, final String filename, final String title) {
        if (database == null) {
            database = new BookDatabase(context);
        }
        // True when at least one row was updated.
        int updatedItems = database.updateBookTitle(filename, title);
        return updatedItems > 0;
    }

    public boolean updateBookAuthor(Context context, final String filename, final String author) {
        if (database == null) {
            database = new BookDatabase(context);
        }
        int updatedItems = database.updateBookAuthor(filename, author);
        return updatedItems > 0;
    }

    public boolean updateBookTags(Context context, final String filename, final String tags) {
        if (database == null) {
            database = new BookDatabase(context);
        }
        return database.updateBookTags(filename, tags) > 0;
    }

    public BookCounts countBooksBySource(Context context) {
        if (database == null && context != null) {
            database = new BookDatabase(context);
        }
        if (database != null) {
            return database.getBookCounts();
        }
        return null;
    }

    /**
     * Opens the database with any Context, including null, and returns what
     * BookDatabase.deleteBook returns.
     */
    public boolean deleteBook(Context context, String filename) {
        if (database == null) {
            database = new BookDatabase(context);
        }
        return database.deleteBook(filename);
    }

}
