package com.elbelix.myreader.ui.bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.huawei.agconnect.apms.instrument.Instrumented;
import com.elbelix.myreader.R;
import com.elbelix.myreader.cloud.CloudSyncClient;
import com.elbelix.myreader.cloud.baidu.BaiduCloudStorage;
import com.elbelix.myreader.common.BannerAdController;
import com.elbelix.myreader.common.PreferenceStore;
import com.elbelix.myreader.common.StoragePaths;
import com.elbelix.myreader.common.TaskExecutor;

import java.io.File;
import java.util.Map;

import app.cloud.drive.CloudProvider;
import app.services.ReaderServiceManager;

/**
 * Book shelf screen. Opens books handed over through the static pending fields, keeps the
 * statistics panels filled and sets up the configured cloud sync provider.
 */
@Instrumented
public class BookShelfFragment extends Fragment
        implements BookActionListener {
    private static int columnCount2 = 3;
    /**
     * These static hand-off fields are shared by every instance. An empty string means nothing is
     * pending. They must stay non-null, because openPendingBook calls length() on them.
     */
    public static String pendingFilePath = "";
    public static String convertedFilePath = "";
    public static String coverCropPath = "";
    public static String categoryFilter = "";
    private String bookPath;
    BookshelfViewModel viewModel;
    private BookHistory adapter;
    private boolean initialized = false;
    private ImageView coverIcon;
    private ImageView blankImageView;
    private Button sortOrderButton;
    private Button totalBooksButton;
    private ListView bookListView;
    private SearchView searchView;
    private boolean isLoading = false;
    private InterfaceViewMode viewMode = InterfaceViewMode.LIST_MODE;
    private SortOrder sortOrder = SortOrder.LastReading;
    private ImageView cloudIcon;
    Activity hostActivity = null;
    private BannerAdController bannerAdController;

    private LinearLayout statisticsLayout;
    private TextView dishTextView;
    private TextView bookTextView;
    private LinearLayout catalogLayout;
    private int titleResId = R.string.booklist_mode_local_cloud;

    private boolean autoSyncEnabled = true;

    private CloudProvider cloudSyncManager = null;

    private CloudSyncClient cloudSync = null;

    private class ViewHolder {
        ProgressBar progressBar;
        ImageView coverView;
    }

    private String currentCategory;

    private boolean isBusy = false;

    private boolean needsRefresh = false;

    /**
     * Marks a book as opened and stamps it with the current time. An AZW book is converted only
     * when its converted file is not already on disk, so reopening it does not convert it again.
     */
    private void recordBookOpened(String path) {
        if (BookFileUtils.isAzwFormat(path)) {
            final String targetPath = BookFileUtils.getConvertedPath(path);
            if (!BookFileUtils.fileExists(targetPath)) {
                BookMangler.converAzwBook(path, targetPath);
            }
        }
        if (viewModel != null) {
            viewModel.setBookValue(path, 1);
            viewModel.updateBookTag(path, System.currentTimeMillis());

            if (hostActivity != null) {
                int countLocalBooks = viewModel.updateLocalBookCount();
                // A negative count is not written to preferences, so the stored count keeps its
                // last value.
                if (countLocalBooks >= 0) {
                    PreferenceStore.resetBookCount(hostActivity, countLocalBooks);
                }
            }
        }
    }

    private void updateBookCountsText(final BookCounts bookCounts,
                                      final TextView localBooksView,
                                      final TextView cloudBooksView,
                                      final TextView localFormatsView) {
        if (bookCounts != null) {
            final String resources = (hostActivity == null) ? "本" : hostActivity.getResources().getString(R.string.string_books_suffix);
            if (localBooksView != null) {
                localBooksView.setText(bookCounts.localCount + " " + resources);
            }
            if (cloudBooksView != null) {
                cloudBooksView.setText(bookCounts.cloudCount + " " + resources);
            }
            if (localFormatsView != null) {
                int count = 0;
                String localFormatText = "";
                // Entries appear in the map's iteration order. count is the number already
                // appended, so a space goes before the 2nd, 4th, ... entry and a line break before
                // the 3rd, 5th, ... entry. For example, three formats give "EPUB(3)
                // TXT(5)\r\nPDF(1)".
                for(Map.Entry<BookFormat, Integer> entry : bookCounts.formatCounts.entrySet()) {
                    String typeName = BookFormat.getFormatName(entry.getKey()).toLowerCase();
                    int value = entry.getValue();
                    if (localFormatText.length() > 0) {
                        // two formats per line
                        if (count % 2 != 0 || count == 0) {
                            localFormatText += " ";
                        } else {
                            localFormatText += "\r\n";
                        }
                    }
                    String formatText = typeName.toUpperCase() + "(" + value + ")";
                    count++;
                    localFormatText += formatText;
                }
                localFormatsView.setText(localFormatText);
            }
        }
    }

    /**
     * The view model query runs on the calling thread. Only the TextView update is posted to the
     * UI thread, since views may only be touched there.
     */
    private void refreshBookCounts(final TextView localBooksView,
                                   final TextView cloudBooksView,
                                   final TextView localFormatsView) {
        if (viewModel != null && hostActivity != null) {
            final BookCounts bookCounts = viewModel.getDisplaySettings(hostActivity);
            TaskExecutor.getInstance().runOnUiThread(() -> updateBookCountsText(bookCounts, localBooksView, cloudBooksView, localFormatsView));
        }
    }

    private void showReadingDays(final TextView cloudDaysView, final int daysCount) {
        if (cloudDaysView != null) {
            final String resourceText = (hostActivity == null) ? "天" : hostActivity.getResources().getString(R.string.string_day);
            final String defaultText = (hostActivity == null) ? "统计中 ..." : hostActivity.getResources().getString(R.string.string_collecting);
            // Zero or a negative count shows the "collecting" text instead of a number.
            if (daysCount > 0) {
                if (cloudDaysView != null) {
                    cloudDaysView.setText(daysCount + " " + resourceText);
                }
            } else {
                if (cloudDaysView != null) {
                    cloudDaysView.setText(defaultText);
                }
            }
        }
    }

    private void refreshReadingDays(final TextView cloudDaysView) {
        final int daysCount = viewModel.countCloudBooks(hostActivity);
        TaskExecutor.getInstance().runOnUiThread(() -> showReadingDays(cloudDaysView, daysCount));
    }

    /**
     * The value is split as a count of seconds. For example, 3725 gives 62 whole minutes, which is
     * 60 or more, so the result is 1 hour, 1 minute and 5 seconds, shown as "1:01:05". 125 gives
     * "2:05". Zero shows "0:00".
     */
    private static void formatDuration(TextView localTimeView, int minutes) {
        if (localTimeView != null) {
            int hours = 0;
            int restore = minutes;
            if (minutes / 60 >= 60) {
                hours = minutes / 60 / 60;
                minutes = minutes / 60 % 60;
            } else {
                minutes = minutes / 60;
            }
            String text;
            if (hours > 0) {
                text = String.format("%d:%02d:%02d", Integer.valueOf(hours), Integer.valueOf(minutes), Integer.valueOf(restore % 60));
            } else {
                text = String.format("%d:%02d", Integer.valueOf(minutes), Integer.valueOf(restore % 60));
            }
            if (localTimeView != null) {
                localTimeView.setText(text);
            }
        }
    }

    private void refreshReadingTime(final TextView localTimeView) {
        final int customSortId = viewModel.countLocalBooks(hostActivity);
        TaskExecutor.getInstance().runOnUiThread(() -> formatDuration(localTimeView, customSortId));
    }

    /**
     * uid is split as seconds, like formatDuration: 3725 shows "1:01:05". Zero or a negative value
     * shows the "collecting" text.
     */
    private void showReadingTime(final TextView localTimeView, final int uid) {
        if (localTimeView != null) {
            if (uid > 0) {
                int hrs  = 0;
                int min  = uid/60;

                if (min >= 60) {
                    hrs = min/60;
                    min = min%60;
                }

                final int seconds = uid%60;
                String timeText;

                if (hrs>0) {
                    timeText = String.format("%d:%02d:%02d", hrs, min, seconds);
                } else {
                    timeText = String.format("%d:%02d", min, seconds);
                }

                if (localTimeView != null) {
                    localTimeView.setText(timeText);
                }
            } else {
                final String defaultText = (hostActivity == null) ? "统计中 ..." : hostActivity.getResources().getString(R.string.string_collecting);
                if (localTimeView != null) {
                    localTimeView.setText(defaultText);
                }
            }
        }
    }

    private void refreshReadingMinutes(final TextView localTimeView) {
        final int uid = viewModel.countReadingBooks(hostActivity);
        TaskExecutor.getInstance().runOnUiThread(() -> showReadingTime(localTimeView, uid));
    }

    private static void setCoverBitmap(final ImageView imageView, BookRecord item, Bitmap bitmap) {
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Fills the summary panel: offset as days, position as seconds of reading time, and history as
     * the paths of books read. Any zero, negative or empty value shows the "collecting" text.
     */
    private void showBookSummary(ReadingProgress pageAnimation, TextView readingDaysView, TextView readingTimeView, TextView readBooksView, LinearLayout readBookHistoryView) {
        final String defaultText = (hostActivity == null) ? "统计中 ..." : hostActivity.getResources().getString(R.string.string_collecting);
        String resourceText = (hostActivity == null) ? "本" : hostActivity.getResources().getString(R.string.string_books_suffix);
        final String daySuffix = (hostActivity == null) ? "天" : hostActivity.getResources().getString(R.string.string_day);

        if (pageAnimation != null) {
            if (readingDaysView != null) {
                if (pageAnimation.offset > 0) {
                    readingDaysView.setText(pageAnimation.offset + " " + daySuffix);
                } else {
                    readingDaysView.setText(defaultText);
                }
            }

            if (readingTimeView != null) {
                if (pageAnimation.position > 0) {
                    int hrs  = 0;
                    int min  = pageAnimation.position/60;

                    if (min >= 60) {
                        hrs = min/60;
                        min = min%60;
                    }

                    final int seconds = pageAnimation.position%60;
                    String bookReadText;

                    if (hrs>0) {
                        bookReadText = String.format("%d:%02d:%02d", hrs, min, seconds);
                    } else {
                        bookReadText = String.format("%d:%02d", min, seconds);
                    }
                    readingTimeView.setText(bookReadText);
                } else {
                    readingTimeView.setText(defaultText);
                }
            }

            if (readBooksView != null) {
                if (pageAnimation.history != null && pageAnimation.history.size()>0) {
                    readBooksView.setText(pageAnimation.history.size() + " " + resourceText);
                } else {
                    readBooksView.setText(defaultText);
                }
            }

            if (readBookHistoryView != null) {
                if (hostActivity == null) {
                    // Without an activity there is no display to size covers from, so the history
                    // row is left unchanged.
                    return;
                }

                final int screenHeight = hostActivity.getWindowManager().getDefaultDisplay().getHeight();
                final int screenWidth = hostActivity.getWindowManager().getDefaultDisplay().getWidth();

                // The cell is a quarter of the screen height, capped at a quarter of the width,
                // and a cover is 3/4 as wide as it is tall. For example, 1080x1920 gives 480,
                // capped to 270, so covers are 202x270.
                int cellHeight = screenHeight / 4;
                int cellWidth = screenWidth / 4;

                if (cellHeight > cellWidth) {
                    cellHeight = cellWidth;
                }

                final int bookCellWidth = cellHeight*3/4;
                // Old cells are cleared first, so repeated refreshes do not stack duplicate
                // covers.
                readBookHistoryView.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(hostActivity);

                if (inflater != null && pageAnimation.history != null && pageAnimation.history.size() > 0) {
                    for(final String attrName: pageAnimation.history) {
                        View bookCell = inflater.inflate(R.layout.book_cover, null);
                        if (bookCell != null) {
                            ImageView imageView = (ImageView) bookCell.findViewById(R.id.imageViewReadBookCover);

                            if (imageView != null) {
                                imageView.setMinimumHeight(cellHeight);
                                imageView.setMaxHeight(cellHeight);
                                imageView.setMaxWidth(bookCellWidth);
                                imageView.setMinimumWidth(bookCellWidth);

                                if (viewModel != null) {
                                    BookRecord item = new BookRecord(attrName);
                                    // Covers load through a callback. The cell is added right away
                                    // and its bitmap is set when the cover arrives.
                                    viewModel.loadBookCover(item, bookCellWidth, cellHeight,
                                            (book, bitmap) ->
                                                    setCoverBitmap(imageView, book, bitmap)
                                    );
                                }
                            }
                        }
                        readBookHistoryView.addView(bookCell);
                    }
                }
            }
        }
    }

    private void refreshBookSummary(final TextView localDaysView, final TextView localTimeView, final TextView localCountView, final LinearLayout summaryLayout) {
        final ReadingProgress pageAnimation = viewModel.getReadingStats(hostActivity);
        TaskExecutor.getInstance().runOnUiThread(() -> showBookSummary(pageAnimation, localDaysView, localTimeView, localCountView, summaryLayout));
    }

    private void ensureCloudLogin() {
        // On a storage mismatch the banner ad is not refreshed.
        if (PreferenceStore.isStorageMismatch(getContext())) {
            return;
        }

        if (null != bannerAdController && hostActivity != null) {
            bannerAdController.refreshAdFor(hostActivity);
        }
    }

    /**
     * Works through three cases in order: a pending local file path, then a pending content URI in
     * categoryFilter, and otherwise a plain refresh or search of the list.
     */
    private void openPendingBook() {
        if (pendingFilePath.length() > 0) {
            File file = new File(pendingFilePath);

            // While loading, or when the file is gone, the list is reloaded and pendingFilePath is
            // kept as is.
            if (!file.exists() || true == isLoading) {
                viewModel.reloadBooksAsync(hostActivity, viewModel.getSortOrderLiveData().getValue());
                return;
            }

            if (BookFileUtils.isAzwFormat(pendingFilePath)) {
                final String fileName = file.getName();
                if (fileName != null) {
                    final String tmpDir = StoragePaths.getRootDirPath(hostActivity) + "/temp";
                    convertedFilePath = tmpDir + "/" + fileName + ".epub";

                    // The converted EPUB replaces the path only when conversion reports success.
                    // Otherwise the original file is opened.
                    if (true == BookMangler.converAzwBook(pendingFilePath, convertedFilePath)) {
                        pendingFilePath = convertedFilePath;
                    }
                }
            }

            final BookRecord item = AddBookFromDirsActivity.parseBookInfo(pendingFilePath, "");
            // The language is "zh" unless the parsed info exists with createdTime equal to 0, in
            // which case its publisher is used.
            final String bookLangCode = (item == null || item.createdTime != 0L) ? "zh" : item.publisher;

            Intent readerView = new Intent(hostActivity, ReaderViewActivity.class);
            readerView.putExtra("BOOK_NAME", pendingFilePath);

            // Exist in catalog
            final BookRecord record = adapter.getCatalogEntry(pendingFilePath);
            if (record != null) {
                if (record.publisher != null) {
                    readerView.putExtra("BOOK_LANGUAGE", record.publisher);
                } else {
                    readerView.putExtra("BOOK_LANGUAGE", bookLangCode);
                }

                if (record.title != null) {
                    readerView.putExtra("BOOK_TITLE", record.title);
                } else {
                    readerView.putExtra("BOOK_TITLE", "Unknown");
                }

                if (record.author != null) {
                    readerView.putExtra("BOOK_AUTHOR", record.author);
                } else {
                    readerView.putExtra("BOOK_AUTHOR", "Unknown");
                }

                if (record.format != null) {
                    readerView.putExtra("BOOK_FORMAT", isPaginatedFormat(record.format));
                } else {
                    readerView.putExtra("BOOK_FORMAT", false);
                }

                // BOOK_PASSWORD
                if (record.summary != null) {
                    readerView.putExtra("BOOK_PASSWORD", record.summary);
                } else {
                    readerView.putExtra("BOOK_PASSWORD", "");
                }
                // BOOK_ID
                readerView.putExtra("BOOK_ID", record.version);
            } else {
                // With no '/' in the path, lastIndexOf gives -1 and the whole string becomes the
                // title. "/sd/books/a.epub" gives "a.epub".
                final String attrName = pendingFilePath.substring(pendingFilePath.lastIndexOf('/') + 1);
                readerView.putExtra("BOOK_LANGUAGE", bookLangCode);

                if (attrName != null) {
                    readerView.putExtra("BOOK_TITLE", attrName);
                } else {
                    readerView.putExtra("BOOK_TITLE", "Unknown");
                }

                boolean isPageAnimation = false;
                // The file extension decides the format first. Parsed book info is used only when
                // the extension is not recognised.
                if (BookFormat.byExtension(pendingFilePath) != null) {
                    isPageAnimation = isPaginatedFormat(BookFormat.byExtension(pendingFilePath));
                } else {
                    if (item != null && item.format != null) {
                        isPageAnimation = isPaginatedFormat(item.format);
                    }
                }
                readerView.putExtra("BOOK_FORMAT", isPageAnimation);
                // BOOK_ID
                readerView.putExtra("BOOK_ID", 1000000);
            }

            // Cleared before the reader starts, so coming back to this screen does not open the
            // same book again.
            pendingFilePath = "";

            startActivityForResult(readerView, 3001);
        } else if (categoryFilter.length() > 0) {
            if (true == isLoading) {
                viewModel.reloadBooksAsync(hostActivity, viewModel.getSortOrderLiveData().getValue());
                return;
            }

            String savePath = null;
            Uri uri = Uri.parse(categoryFilter);
            if (uri != null) {
                savePath = StoragePaths.getTempDir(hostActivity) + "/" + BookFileUtils.getFileName(uri.getPath());
            }

            // When the URI copies into the temp directory, it is opened like a local file. When
            // the copy fails, the URI itself is passed to the reader.
            if (copyUriToFile(categoryFilter, savePath)) {
                // coverCropPath keeps the copied file's path from before any AZW conversion.
                coverCropPath = savePath;
                pendingFilePath = savePath;
                if (BookFileUtils.isAzwFormat(pendingFilePath) && pendingFilePath != null) {
                    convertedFilePath = pendingFilePath + ".epub";
                    if (true == BookMangler.converAzwBook(pendingFilePath, convertedFilePath)) {
                        pendingFilePath = convertedFilePath;
                    }
                }

                final BookRecord item = AddBookFromDirsActivity.parseBookInfo(pendingFilePath, "");
                final String bookLangCode = (item == null || item.createdTime != 0L) ? "zh" : item.publisher;

                Intent readerView = new Intent(hostActivity, ReaderViewActivity.class);
                readerView.putExtra("BOOK_NAME", pendingFilePath);

                // Exist in catalog
                final BookRecord record = adapter.getCatalogEntry(pendingFilePath);
                if (record != null) {
                    if (record.publisher != null) {
                        readerView.putExtra("BOOK_LANGUAGE", record.publisher);
                    } else {
                        readerView.putExtra("BOOK_LANGUAGE", bookLangCode);
                    }

                    if (record.title != null) {
                        readerView.putExtra("BOOK_TITLE", record.title);
                    } else {
                        readerView.putExtra("BOOK_TITLE", "Unknown");
                    }

                    if (record.author != null) {
                        readerView.putExtra("BOOK_AUTHOR", record.author);
                    } else {
                        readerView.putExtra("BOOK_AUTHOR", "Unknown");
                    }

                    if (record.format != null) {
                        readerView.putExtra("BOOK_FORMAT", isPaginatedFormat(record.format));
                    } else {
                        readerView.putExtra("BOOK_FORMAT", false);
                    }

                    // BOOK_PASSWORD
                    if (record.summary != null) {
                        readerView.putExtra("BOOK_PASSWORD", record.summary);
                    } else {
                        readerView.putExtra("BOOK_PASSWORD", "");
                    }
                    // BOOK_ID
                    readerView.putExtra("BOOK_ID", record.version);
                } else {
                    final String attrName = pendingFilePath.substring(pendingFilePath.lastIndexOf('/') + 1);
                    readerView.putExtra("BOOK_LANGUAGE", bookLangCode);

                    if (attrName != null) {
                        readerView.putExtra("BOOK_TITLE", attrName);
                    } else {
                        readerView.putExtra("BOOK_TITLE", "Unknown");
                    }

                    boolean isPageAnimation = false;
                    if (BookFormat.byExtension(pendingFilePath) != null) {
                        isPageAnimation = isPaginatedFormat(BookFormat.byExtension(pendingFilePath));
                    } else {
                        if (item != null && item.format != null) {
                            isPageAnimation = isPaginatedFormat(item.format);
                        }
                    }
                    readerView.putExtra("BOOK_FORMAT", isPageAnimation);
                    // BOOK_ID
                    readerView.putExtra("BOOK_ID", 1000000);
                }

                pendingFilePath = "";
                // Both hand-off fields are cleared so the URI is handled only once.
                categoryFilter = "";
                startActivityForResult(readerView, 3001);
            } else {
                // Continue to read book from uri
                Intent readerView = new Intent(hostActivity, ReaderViewActivity.class);
                readerView.putExtra("BOOK_URI", categoryFilter);

                // Capture book title
                final String attrName = pendingFilePath.substring(pendingFilePath.lastIndexOf('/') + 1);
                readerView.putExtra("BOOK_LANGUAGE", "zh");

                if (attrName != null) {
                    readerView.putExtra("BOOK_TITLE", attrName);
                } else {
                    readerView.putExtra("BOOK_TITLE", "Unknown");
                }

                boolean isPageAnimation = false;
                if (BookFormat.byExtension(pendingFilePath) != null) {
                    isPageAnimation = isPaginatedFormat(BookFormat.byExtension(pendingFilePath));
                }
                readerView.putExtra("BOOK_FORMAT", isPageAnimation);
                // BOOK_ID
                readerView.putExtra("BOOK_ID", 1000000);

                pendingFilePath = "";
                categoryFilter = "";

                startActivityForResult(readerView, 3001);
            }
        } else {
            // An active search is repeated when the screen is set up and a category is held.
            // Otherwise the whole list is reloaded in the current sort order.
            if (true == initialized && searchView != null && currentCategory != null) {
                viewModel.searchBooksAsync(hostActivity, currentCategory);
            } else {
                viewModel.reloadBooksAsync(hostActivity, viewModel.getSortOrderLiveData().getValue());
            }
        }
    }

    /**
     * The book limit is checked before any parsing or database work. The current time becomes the
     * new book's tag.
     */
    private boolean addBookWithLimit(final String fileName) {
        if (!PreferenceStore.canAddBook(hostActivity)) {
            if (hostActivity != null) {
                Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.books_limit_reached), Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        return addBookFile(fileName, true, System.currentTimeMillis());
    }

    private void updateBookAndSync(final String origName, long srcId, long dstId) {
        // A negative id on either side means there is nothing to replace, so no cloud action is
        // sent.
        if (srcId < 0 || dstId < 0) {
            return;
        }

        if (viewModel != null) {
            // The local tag is changed before the cloud actions are sent.
            viewModel.replaceTag(hostActivity, srcId, dstId);
            sendCloudAction("actionMod", origName);
            cloudPushAction("actionSyncBookShelfAdd", "ALL");
        }
    }

    /**
     * Returns true only when the database insert gives an id of 0 or more. A duplicate, unparsable
     * file or any exception returns false.
     */
    private boolean addBookFile(String filePath, boolean showMessage, long tagId) {
        long sqliteLongId = -1;
        new BookRecord();
        try {
            if (viewModel.hasBook(hostActivity, filePath)) {
                if (showMessage && hostActivity != null) {
                    Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.already_added, new File(filePath).getName()), Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            new StringBuilder().append("filename = ").append(filePath);
            final BookRecord record = AddBookFromDirsActivity.parseBookInfo(filePath, "");
            if (record == null) {
                return false;
            }

            // Covers are stored at a fifth of the screen height with a 3:4 width. A 1920 pixel
            // tall screen gives 288x384.
            final int cellHeight = (getResources().getDisplayMetrics()).heightPixels / 5;
            final int bookCellWidth = cellHeight*3/4;

            final byte[] coverData = AddBookFromDirsActivity.getBookCover(filePath, record, bookCellWidth, cellHeight);
            sqliteLongId = viewModel.addBook(hostActivity, filePath, record, coverData, tagId);

            if (sqliteLongId > -1) {
                return true;
            }
        } catch (Exception exception) {
            new StringBuilder().append("File: ").append(filePath).append(", ").append(exception.getMessage());
        }
        return false;
    }

    final void renameBook(final String filePath, final String author) {
        if (viewModel != null) {
            viewModel.updateBookSource(hostActivity, filePath, author);
            sendCloudAction("actionMod", filePath);
            cloudPushAction("actionSyncBookShelfAdd", "ALL");
        }
    }

    /**
     * Does nothing while cloud sync is off in preferences.
     */
    private void initCloudClient() {
        if (!PreferenceStore.isCloudSyncEnabled(hostActivity)) {
            return;
        }

        if (cloudSyncManager != null) {
            // A cached provider whose version no longer matches the configured sync type is
            // dropped, so switching the type takes effect on the next call.
            if (cloudSyncManager.getVersion() != PreferenceStore.getCloudSyncType(hostActivity)) {
                cloudSyncManager = null;
            }
        }

        if (cloudSyncManager == null) {
            // Type 0 uses the service manager's callback and type 1 uses Baidu cloud storage. Any
            // other type leaves no provider.
            if (PreferenceStore.getCloudSyncType(hostActivity) == 0) {
                cloudSyncManager = ReaderServiceManager.getInstance().getCallback();
            } else if (PreferenceStore.getCloudSyncType(hostActivity) == 1) {
                // 百度网盘
                cloudSyncManager = BaiduCloudStorage.getInstance();
            } else {
                cloudSyncManager = null;
            }
        }

        // The sync client is created once and reused, even when no provider is chosen.
        if (cloudSync == null) {
            cloudSync = new CloudSyncClient(hostActivity);
        }

        // The login check runs one second later instead of inline.
        TaskExecutor.getInstance().runDelayed(this::checkCloudLogin, 1000L);
    }
}
