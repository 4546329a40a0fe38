package com.elbelix.myreader.ui.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import com.huawei.agconnect.apms.instrument.BitmapFactoryInstrumentation;
import com.huawei.agconnect.apms.instrument.Instrumented;
import com.elbelix.myreader.MainActivity;
import com.elbelix.myreader.R;
import com.elbelix.myreader.cloud.CloudSyncClient;
import com.elbelix.myreader.common.AnimatedPopupWindow;
import com.elbelix.myreader.common.AppLogger;
import com.elbelix.myreader.common.BannerAdController;
import com.elbelix.myreader.common.NetworkUtil;
import com.elbelix.myreader.common.PreferenceStore;
import com.elbelix.myreader.common.StoragePaths;
import com.elbelix.myreader.common.SystemModule;
import com.elbelix.myreader.common.TaskExecutor;
import com.elbelix.myreader.myreader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cloudstorage.CloudStorageProvider;

/**
 * Bookshelf screen: lists local and cloud books, imports a pending file or URI, and manages
 * catalogs through popups. Cloud calls happen only when a sync service is present.
 */
@Instrumented
public class BookShelfFragment extends Fragment implements BookActionListener {
    private SearchView searchView;
    /**************************************************************************
     * private component define                                             *
     *************************************************************************/

    private GridView bookGrid;
    private BookListAdapter listAdapter;
    private ListView bookList;
    private CloudBookAdapter gridAdapter;
    private ImageView coverImage;
    /**
     * Static, so a pending file path or URI is shared by every instance until clearPendingImport
     * empties it.
     */
    public static String pendingFilePath = "";
    private boolean pendingAddBlocked = false;
    public static String categoryFilter = "";
    /**************************************************************************
     * private variable define                                              *
     *************************************************************************/
    private String storageRoot;
    private InterfaceViewMode viewMode = InterfaceViewMode.LIST_MODE;
    private int catalogTitleRes = R.string.booklist_mode_local_cloud;
    private TextView authorView;
    private String currentCatalog;
    private Button totalBooksButton;
    private Button sortOrderButton;
    private boolean firstLoad = true;
    BookshelfViewModel bookShelfManager;
    private Menu optionsMenu;
    private boolean searchVisible = false;      // 标记是否显示了搜索框
    private Button catalogButton;               // 切换Catalog
    private BannerAdController bannerAdController;
    Activity hostActivity = null;
    private LinearLayout bottomBar;      // 底部条
    private String searchQuery;
    private Boolean syncing = false;
    private View pendingItemView = null;

    /**
     * Each view carries its BookRecord under the progressBarCloudDownload tag key, and removal
     * matches on that record's file name.
     */
    List<View> downloadingViews = new ArrayList<>();

    /**************************************************************************
     * private Cloud define                                                 *
     *************************************************************************/
    private CloudStorageProvider cloudSession = null;
    private CloudSyncClient cloudService = null;

    /**
     * Milliseconds, loaded from myreader.lastBookShelfSyncTime at each check and written back
     * together with it.
     */
    private long lastRefreshTime = 0;
    private void removeDownloadingView(BookRecord record) {
        if (downloadingViews == null || record == null || record.fileName == null) return;
        // Matches are gathered first and removed after the loop, because removing from the list
        // while iterating it throws ConcurrentModificationException. The loop stops at the first
        // match, so only one view per file name is dropped.
        List<View> temp = new ArrayList<>();
        for (View view : downloadingViews) {
            BookRecord tag = (BookRecord) view.getTag(R.id.progressBarCloudDownload);
            if (tag == null) continue;
            if (tag.fileName != null && tag.fileName.equals(record.fileName)) {
                temp.add(view);
                break;
            }
        }
        if (temp.size() > 0) {
            for (View view : temp) {
                downloadingViews.remove(view);
            }
        }
        temp.clear();
    }

    private void postCategoryMenu(View view, TextView status_text_view, BookRecord book, int autoCloseMilliSecond, int x, int y) {
        if (hostActivity == null) return;
        // The view is remembered before posting, so it is already set when the menu runs later on
        // the main thread.
        pendingItemView = view;
        TaskExecutor.getInstance().runOnMainThread(() -> {
            showCategoryMenu(view, autoCloseMilliSecond, x, book, y, status_text_view);
        });
    }

    private void clearPendingImport() {
        pendingFilePath = "";
        categoryFilter = "";
        pendingAddBlocked = true;
    }

    private void toggleSearch() {
        if (searchVisible) {
            searchVisible = false;
            if (searchView != null) searchView.setVisibility(View.GONE);
            if (searchQuery != null && searchQuery.length() > 0) {
                // 清除之前加过的关键词
                bookShelfManager.reloadBooksAsync(hostActivity, bookShelfManager.getSortOrderLiveData().getValue());
            }
        } else {                    // 当前没有显示
            searchVisible = true;
            if (searchView != null) searchView.setVisibility(View.VISIBLE);
        }
    }

    private void startCloudSync() {
        if (cloudSession != null && cloudService != null) {
            cloudService.startSync(cloudSession);
        }
    }

    final void renameCatalog(String previous_name, String new_name, CatalogAdapter adapter) {
        if (previous_name == null || adapter == null) return;
        // A null new name falls back to the all-books catalog title.
        if (new_name == null) {
            if (hostActivity == null) return;
            new_name = hostActivity.getResources().getString(R.string.catalog_total);
            if (new_name == null) return;
        }

        // 如果是当前选中的，修改成新的名称
        boolean isCurrentCatalog = currentCatalog != null && previous_name.equals(currentCatalog);
        // Only the currently selected catalog is followed to its new name. Renaming any other
        // catalog leaves the selection, the preference and the shelf as they are.
        if (!isCurrentCatalog) return;

        currentCatalog = new_name;
        // The new name is persisted before the reload, so a restart opens the same catalog.
        PreferenceStore.setCurrentBookCatalog2(hostActivity, currentCatalog);
        adapter.setSelectedName(currentCatalog);

        if (catalogButton != null) catalogButton.setText(currentCatalog);

        // 重新加载数据了
        if (bookShelfManager == null || hostActivity == null) return;
        bookShelfManager.selectTag(hostActivity, currentCatalog);
        bookShelfManager.reloadBooksAsync(hostActivity, bookShelfManager.getSortOrderLiveData().getValue());
    }

    private void syncBookShelfIfDue() {
        AppLogger.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM, "cloudSyncBookShelf : last " + myreader.lastBookShelfSyncTime + ", current " + System.currentTimeMillis());
        lastRefreshTime = myreader.lastBookShelfSyncTime;

        boolean skipSync = false;
        long now = System.currentTimeMillis();

        // shorter interval (seconds) when the network type is 2
        int homeFragmentRemoteRequestInterval = 1800;
        if (NetworkUtil.getNetworkType(hostActivity) == 2) {
            homeFragmentRemoteRequestInterval = 300;
        }
        // Times are in milliseconds, so the difference is divided by 1,000 to compare seconds.
        // Example: 400,000 ms since the last sync is 400 s, which skips on the 1,800 s default but
        // syncs on network type 2, where the limit is 300 s.
        if ((now - lastRefreshTime) / 1_000 >= homeFragmentRemoteRequestInterval) {
            lastRefreshTime = now;

            // The shared timestamp is stamped before the sync calls, so a second call inside the
            // window skips even if this sync is still running or fails.
            myreader.lastBookShelfSyncTime = now;
        } else {
            skipSync = true;
        }
        // Sync order is a full fetch, then syncAllAndShelf, then syncActions. The fetch is skipped
        // without a service, and the other two do nothing without one.
        if (!skipSync) {
            if (cloudService != null) {
                AppLogger.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM, "cloudSyncBookShelf : doing real sync!");
                cloudService.fetchAll(cloudSession);
            }
            cloudStartSync();
            cloudForceSync();
        }
    }

    private void postRecordOpened(String fullFilePath) {
        TaskExecutor.getInstance().runInBackground(() -> {
            recordBookOpened(fullFilePath);
        });
    }

    private void syncCloudIfForced(boolean forceSyncWhenOpen) {
        if (forceSyncWhenOpen && cloudService != null) {
            // Stamps both the local and the shared timestamp, so a following syncBookShelfIfDue
            // inside the interval skips its own fetch.
            lastRefreshTime = System.currentTimeMillis();
            cloudService.fetchAll(cloudSession);
            myreader.lastBookShelfSyncTime = lastRefreshTime;
        }
    }

    private void postStatusUpdate(TextView totalBooksTextView, TextView readingSummaryTextView, TextView progressSummaryTextView) {
        if (totalBooksTextView == null || readingSummaryTextView == null || progressSummaryTextView == null || bookShelfManager == null || hostActivity == null)
            return;
        // The refresh runs on a background thread, and every argument it needs is null-checked
        // before posting.
        TaskExecutor.getInstance().runInBackground(() -> {
            refreshBookCounts(totalBooksTextView, readingSummaryTextView, progressSummaryTextView);
        });
    }

    private void deleteRemoteFile(String path) {
        if (cloudSession != null && cloudService != null) {
            cloudService.deleteRemote(cloudSession, path);
        }
    }

    private void postReadingDaysUpdate(TextView readingDaysTextView) {
        if (readingDaysTextView == null || bookShelfManager == null) return;
        TaskExecutor.getInstance().runInBackground(() -> {
            refreshReadingDays(readingDaysTextView);
        });
    }

    private void syncBookShelfEntries() {
        if (cloudSession == null || cloudService == null) return;
        List<BookRecord> books = bookShelfManager.getBooks();
        if (books != null && books.size() > 0) {
            List<BookRecord> new_entries = new ArrayList<>();
            for (BookRecord book : books) {
                // Records whose progress is 2 are left out. The list from getBooks() is emptied
                // either way, and nothing is sent when every record was filtered out.
                if (book.progress != 2)
                    new_entries.add(book);
            }
            books.clear();
            if (new_entries.size() > 0) {
                cloudService.syncBookShelf(cloudSession, new_entries);
            }
        }
    }

    private void postReadingTimeUpdate(TextView readingTimeTextView) {
        if (readingTimeTextView == null || bookShelfManager == null) return;
        TaskExecutor.getInstance().runInBackground(() -> {
            refreshReadingTime(readingTimeTextView);
        });
    }

    private void runSyncAll() {
        synchronized (syncing) {
            syncing = false;
        }
        if (cloudSession != null && cloudService != null) {
            cloudService.syncAll(cloudSession);
        }
    }

    private void postReadingMinutesUpdate(TextView readingMinutesTextView) {
        if (readingMinutesTextView == null || bookShelfManager == null) return;
        TaskExecutor.getInstance().runInBackground(() -> {
            refreshReadingMinutes(readingMinutesTextView);
        });
    }

    private void uploadFileToCloud(String path) {
        if (cloudSession == null || cloudService == null) return;
        // Keeps the text after the last '/'. With no '/' at all, lastIndexOf gives -1 and the
        // whole path is used, so "a/b.txt" becomes "b.txt" and "b.txt" stays "b.txt".
        String filename = path.substring(path.lastIndexOf("/") + 1);
        cloudService.syncRecord(cloudSession, filename, path);
    }

    private void postBadgeUpdate(TextView readingDaysTextView, TextView readingTimeTextView, TextView readingMinutesTextView, LinearLayout layoutViewToUpdate) {
        if (readingDaysTextView == null || readingTimeTextView == null || readingMinutesTextView == null || bookShelfManager == null || hostActivity == null)
            return;
        TaskExecutor.getInstance().runInBackground(() -> {
            refreshBookSummary(readingDaysTextView, readingTimeTextView, readingMinutesTextView, layoutViewToUpdate);
        });
    }

    private void syncItemToCloud(String item_name) {
        if (cloudSession != null && cloudService != null) {
            cloudService.syncItem(cloudSession, item_name);
        }
    }

    private void openMainActivity() {
        // Guarded by isAdded so hostActivity is attached. The host is finished after the start, so
        // back does not return to it.
        if (isAdded()) {
            startActivity(new Intent(hostActivity, MainActivity.class));
            hostActivity.finish();
        }
    }

    private List<LocalFileInfo> getBooksList() {
        // Returns an empty list, not null, when there is no view model.
        List<LocalFileInfo> res = new ArrayList<>();
        if (bookShelfManager != null) {
            res = bookShelfManager.getAllBookInfos(hostActivity);
        }
        return res;
    }

    private String getCoverPath(String path_name) {
        if (path_name == null || path_name.isEmpty()) return null;
        // Example: "/sd/x/book.epub" with root "/data/r" gives "/data/r/books/book.epub.jpeg". A
        // path ending in '/' has an empty name and yields null.
        String name = path_name.substring(path_name.lastIndexOf('/') + 1);
        if (name.isEmpty()) return null;
        String cover_path;
        // The storage root is looked up once and cached. Without a root, the cover is expected
        // next to the book itself.
        if (storageRoot == null || storageRoot.isEmpty())
            storageRoot = StoragePaths.getRootDirPath(hostActivity);
        if (storageRoot != null && !storageRoot.isEmpty()) {
            cover_path = storageRoot + "/books/" + name + ".jpeg";
        } else {
            // Fallback: ".jpeg" is appended to the full book path.
            cover_path = path_name + ".jpeg";
        }
        return cover_path;
    }

    /**
     * Returns null both when the file is missing and when it cannot be decoded, so callers cannot
     * tell the two apart.
     */
    private Bitmap loadCoverBitmap(String cover_path) {
        if (cover_path == null || cover_path.isEmpty()) return null;
        File file = new File(cover_path);
        if(file.exists()) {
            Bitmap bitmap = BitmapFactoryInstrumentation.decodeFile(cover_path);   // 从文件加载
            if (bitmap != null) return bitmap;
        }
        return null;
    }
    /**************************************************************************
     * util function define                                                 *
     *************************************************************************/
    public static int getScreenHeight(Context context) {
        // 获取屏幕高度
        if (context == null) return 1;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getHeight();
    }
    private void addBookToShelf(String filePath) {
        if (bookShelfManager != null) {
            bookShelfManager.removeBook(hostActivity, filePath);
            sendCloudAction("actionAdd", filePath);
        }
    }

    public static int getScreenWidth(Context context) {
        // 获取屏幕宽度
        if (context == null) return 1;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }
    /*
     * 设置状态栏背景
     */
    public static void setupStatusBar(Activity activity) {
        try {
            Window window = activity.getWindow();
            // Window.setStatusBarColor takes effect only while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
            // is set, so the flag is added first. Any exception is printed and ignored.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.colorPrimary));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**************************************************************************
     * cloud function define                                                 *
     *************************************************************************/
    private void cloudStartSync(){
        if (cloudService != null) {
            cloudService.syncAllAndShelf(cloudSession);
        }
    }

    private void sendCloudAction(String actionName, String param){
        if (cloudService != null) {
            cloudService.syncData(cloudSession, actionName, param);
        }
    }

    private void addModeFilterItems(List<FilterItem> filterItems) {
        if (filterItems == null) return;
        BookCounts counts = null;
        if (bookShelfManager != null && hostActivity != null) {
            counts = bookShelfManager.getDisplaySettings(hostActivity);
        }
        // Without counts, the list is left untouched.
        if (counts == null) return;
        // Literal labels are used only when there is no host activity to read resources from.
        String string = "本地";
        if (hostActivity != null)
            string = hostActivity.getResources().getString(R.string.booklist_mode_local);
        // The two mode entries are inserted at positions 0 and 1, and format entries follow from
        // position 2 in map iteration order, ahead of any items already in the list. Example:
        // local 5, cloud 3, formats {EPUB 2, TXT 4} gives [local 5, cloud 3, EPUB 2, TXT 4, ...].
        filterItems.add(0, new FilterItem(string, counts.localCount));
        string = "云端";
        if (hostActivity != null)
            string = hostActivity.getResources().getString(R.string.booklist_mode_cloud);
        filterItems.add(1, new FilterItem(string, counts.cloudCount));
        int index = 2;
        for (Map.Entry<BookFormat, Integer> entry : counts.formatCounts.entrySet()) {
            BookFormat bf = entry.getKey();
            String cn = BookFormat.getFormatName(bf);
            string = cn.toUpperCase();
            int cnt = entry.getValue();
            filterItems.add(index++, new FilterItem(string, cnt));
        }
    }

    private void cloudForceSync(){
        if (cloudService != null) {
            cloudService.syncActions(cloudSession);
        }
    }

    final void hideKeyboardFromEdit(Activity hostActivity, EditText searchKeywordEditText) {
        if (hostActivity == null) return;
        InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && searchKeywordEditText != null)
            imm.hideSoftInputFromWindow(searchKeywordEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    final void cloudPushAction(String actionName, String param){
        if (cloudService != null) {
            cloudService.syncUpload(cloudSession, actionName, param);
        }
    }
    /**************************************************************************
     * private function define                                              *
     *************************************************************************/

    private void hideKeyboardFromView(Activity hostActivity, TextView tv) {
        if (hostActivity == null) return;
        InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && tv != null)
            imm.hideSoftInputFromWindow(tv.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void addPendingBook() {
        // The book limit is checked before anything is copied. When it is reached, the pending
        // source is cleared too, so it is not retried on the next call.
        if (!PreferenceStore.canAddBook(hostActivity)) {
            if (hostActivity != null) Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.books_limit_reached), Toast.LENGTH_SHORT).show();
            clearPendingImport();
            bookShelfManager.reloadBooksAsync(hostActivity, bookShelfManager.getSortOrderLiveData().getValue());
            return;
        }

        // A direct file path takes priority. The URI in categoryFilter is tried only when the path
        // is empty.
        if (pendingFilePath.length() > 0) {
        // 创建File对象
            File fileToRead = new File(pendingFilePath);
            // 检查文件是否存在
            if (!fileToRead.exists() || pendingAddBlocked) {
                if (!pendingAddBlocked && hostActivity != null)
                    Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.add_failed), Toast.LENGTH_SHORT).show();
            } else {
                String name = fileToRead.getName();
                String localName = StoragePaths.getBooksDir(hostActivity) + "/" + name;
                File localFile = new File(localName);
                // Duplicates are detected by destination path, which uses only the file name. Two
                // different files with the same name therefore count as the same book.
                if (bookShelfManager.hasBook(hostActivity, localName)) {
                    if (hostActivity != null)
                        Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.already_added, name), Toast.LENGTH_SHORT).show();
                } else {
                    boolean success = BookFileUtils.copyFile(fileToRead, localFile);
                    if (!success) {
                        if (hostActivity != null)
                            Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.add_failed), Toast.LENGTH_SHORT).show();
                    } else {
                        addBookWithLimit(localName);
                    }
                }
            }
        } else {
            if (categoryFilter.length() > 0 && !pendingAddBlocked) {
                Uri fileUri = Uri.parse(categoryFilter);
                if (fileUri != null) {
                    String path = fileUri.getPath();
                    path = BookFileUtils.getFileName(path);
                    String localName = StoragePaths.getBooksDir(hostActivity) + "/" + path;
                    File localFile = new File(localName);
                    if (bookShelfManager.hasBook(hostActivity, localName)) {
                        if (hostActivity != null)
                            Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.already_added, localFile.getName()), Toast.LENGTH_SHORT).show();
                    } else {
                        boolean res = copyUriToFile(categoryFilter, localName);
                        if (res) {
                            addBookWithLimit(localName);
                        } else {
                            if (hostActivity != null) Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.add_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (hostActivity != null) Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.add_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Every branch ends here. The shelf is reloaded and the pending source is cleared whether
        // the add worked, failed or was a duplicate.
        bookShelfManager.reloadBooksAsync(hostActivity, bookShelfManager.getSortOrderLiveData().getValue());
        clearPendingImport();
    }

    private void showCatalogPopup(Activity owner, View toolbar, int catalogBoxRes, boolean animSteady, boolean outsideTouchable, int totalHeight, int heightExtra, int spaceBarHeight) {
        // 弹出窗体
        AnimatedPopupWindow popupWindow = new AnimatedPopupWindow(owner, catalogBoxRes, false, outsideTouchable);
        popupWindow.setFocusable(true);

        // 适配类型
        ListView catalogTypesListView = (ListView) popupWindow.findContentView(R.id.listViewSortMethod);
        String addCatalogText = owner.getResources().getString(R.string.catalog_add);
        String openCatalogEditor = owner.getResources().getString(R.string.catalog_add);

        if (catalogTypesListView != null) {
            final CatalogAdapter catalogAdapter = new CatalogAdapter(catalogTypesListView, spaceBarHeight);
            catalogTypesListView.setAdapter(catalogAdapter);
            // The list is fitted to its content only when a positive height is given.
            if (spaceBarHeight > 0) {
                fitListViewToContent(catalogTypesListView, spaceBarHeight);
            }

            // 弹出选单
            if (toolbar != null) {
                popupWindow.showAtAnchor(toolbar, totalHeight, heightExtra);
            } else {
                popupWindow.showAtTopLeft(totalHeight, heightExtra);
            }

            // item-click
            catalogTypesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long clickedItemId) {
                    String clickItem = catalogAdapter.getItem(position).getPath();

                    // The add-catalog entry is skipped here, so clicking it neither selects nor
                    // dismisses.
                    if (addCatalogText == null || !clickItem.equals(addCatalogText)) {
                        catalogAdapter.setSelectedName(clickItem);
                        catalogAdapter.notifyDataSetChanged();

                        popupWindow.dismiss();

                        if (bookShelfManager == null) return;
                        bookShelfManager.setCatalogFilter(clickItem);

                        // The preference is written only when the selection changes, but the tag
                        // is re-selected and the shelf reloaded on every click.
                        if (!currentCatalog.equals(clickItem)) {
                            // 更改当前catalog
                            if (catalogButton != null) {
                                catalogButton.setText(clickItem);
                            }

                            currentCatalog = clickItem;
                            PreferenceStore.setCurrentBookCatalog2(hostActivity, currentCatalog);
                        }
                        bookShelfManager.selectTag(hostActivity, currentCatalog);
                        bookShelfManager.reloadBooksAsync(hostActivity, bookShelfManager.getSortOrderLiveData().getValue());
                    }
                }
            });

            catalogTypesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int i, long id) {
                    List<FilterItem> items = catalogAdapter.items;
                    // Positions 0 and 1 take no long-click menu. Other positions map to items[i -
                    // 2], so a press on position 3 edits items[1].
                    if (items != null && items.size() > 2 && i >= 2) {
                        int type_index = i - 2;
                        if (type_index < 0 || type_index >= items.size()) return true;
                        String selectedItem = items.get(type_index).getPath();
                        if (selectedItem == null) return true;

                        // 显示popup
                        AnimatedPopupWindow popupWindow = new AnimatedPopupWindow(owner, R.layout.book_catalog_ctrl_popup, false, true);
                        popupWindow.setOutsideTouchable(false);

                        final Button delete_button = (Button) popupWindow.findContentView(R.id.button_delete);
                        if (delete_button == null) return true;

                        Button rename_catalog_button = (Button) popupWindow.findContentView(R.id.button_rename);
                        if (rename_catalog_button == null) return true;

                        Button merge_catalog_button = (Button) popupWindow.findContentView(R.id.button_merge);
                        if (merge_catalog_button == null) return true;

                        Button cancel_button = (Button) popupWindow.findContentView(R.id.button_cancel);
                        if (cancel_button == null) return true;

                        final boolean is_selected_allbooks = (selectedItem.equals(owner.getResources().getString(R.string.catalog_total)));
                        final int item_index = type_index;
                        // The all-books entry is reset, not deleted, and it gets no rename
                        // handler. Only the other catalogs can be renamed.
                        if (is_selected_allbooks) {
                            delete_button.setText(owner.getResources().getString(R.string.string_catalog_reset));
                            popupWindow.setHeight(60);
                        } else {
                            delete_button.setText(owner.getResources().getString(R.string.string_catalog_delete));
                            popupWindow.setHeight(70);

                            // 重命名按钮
                            rename_catalog_button.setOnClickListener(new Button.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (bookShelfManager == null) return;
                                    popupWindow.dismiss();
                                    EditText input = new EditText(owner);
                                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                                    input.setText(selectedItem);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(owner);
                                    builder.setTitle(owner.getResources().getString(R.string.string_catalog_rename_hint));
                                    builder.setView(input);
                                    String confirm_string = owner.getResources().getString(R.string.string_confirm);
                                    String cancel_string = owner.getResources().getString(R.string.string_cancel);
                                    builder.setPositiveButton(confirm_string, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String new_catalog_name = input.getText().toString();
                                            // An empty name is ignored. The positive button still
                                            // closes the dialog, so the rename is simply dropped.
                                            if (new_catalog_name.isEmpty()) return;
                                            hideKeyboardFromEdit(owner, input);
                                            // 走远程更新
                                            bookShelfManager.removeTag(hostActivity, selectedItem, new_catalog_name);
                                            sendCloudAction("actionReloadTags", "ALL");
                                            catalogAdapter.items.set(item_index, new FilterItem(new_catalog_name, 0));
                                            catalogAdapter.notifyDataSetChanged();
                                            renameCatalog(selectedItem, new_catalog_name, catalogAdapter);
                                            fitListViewToContent(catalogTypesListView, spaceBarHeight);
                                        }
                                    });
                                    builder.setNegativeButton(cancel_string, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();

                                    // Dialog buttons exist only after show(), so styling must come
                                    // after that call or getButton returns null.
                                    Button bOk = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                    Button bCancel = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                    if (bOk != null) {
                                        LinearLayout.LayoutParams buttonLP = (LinearLayout.LayoutParams) bOk.getLayoutParams();
                                        buttonLP.gravity = Gravity.CENTER;
                                        buttonLP.setMargins(20, 20, 20, 20);
                                        buttonLP.weight = 10;
                                        bOk.setLayoutParams(buttonLP);
                                        bOk.setBackgroundColor(owner.getResources().getColor(R.color.colorMyOrange));
                                        bOk.setTextColor(owner.getResources().getColor(R.color.colorWhite));
                                    }
                                    if (bCancel != null) {
                                        LinearLayout.LayoutParams buttonLP = (LinearLayout.LayoutParams) bCancel.getLayoutParams();
                                        buttonLP.gravity = Gravity.CENTER;
                                        buttonLP.setMargins(20, 20, 20, 20);
                                        buttonLP.weight = 10;
                                        bCancel.setLayoutParams(buttonLP);
                                        bCancel.setBackgroundColor(owner.getResources().getColor(R.color.lightGray));
                                        bCancel.setTextColor(owner.getResources().getColor(R.color.colorMyDarkGray));
                                    }
                                }
                            });
                        }

                        // 删除按钮
                        delete_button.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (bookShelfManager == null) return;

                                popupWindow.dismiss();
                                // 弹出确认对话框
                                AlertDialog.Builder normalDialog =
                                        new AlertDialog.Builder(owner);
                                normalDialog.setTitle((R.string.string_confirm_delete));
                                String ok_label = owner.getResources().getString(R.string.string_confirm);
                                String cancel_label = owner.getResources().getString(R.string.string_cancel);

                                normalDialog.setPositiveButton(ok_label,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface which, int id) {
                                                String remained_tags = null;
                                                boolean delete_action = true;
                                                // A normal catalog is removed from its books, and
                                                // the shelf is pushed only when the returned count
                                                // is zero or less. Resetting all books clears the
                                                // unclassified tag, always pushes, and keeps the
                                                // list entry.
                                                if (!is_selected_allbooks) {// 如果不是全部书目
                                                    int number = bookShelfManager.removeTagInBooks(hostActivity, selectedItem);
                                                    if (number <= 0) {  // 上云
                                                        cloudPushAction("actionSyncBookShelfAdd", "ALL");
                                                    }
                                                } else {
                                                    remained_tags = owner.getResources().getString(R.string.catalog_unclassed);
                                                    bookShelfManager.removeTagInBooks(hostActivity, remained_tags);
                                                    cloudPushAction("actionSyncBookShelfAdd", "ALL");
                                                    delete_action = false;
                                                }

                                                if (delete_action) {
                                                    // 删除当前选中Item
                                                    if (item_index >= 0 && item_index < catalogAdapter.getCount()) catalogAdapter.items.remove(item_index);
                                                }
                                                sendCloudAction("actionReloadTags", "ALL");
                                                catalogAdapter.notifyDataSetChanged();
                                                fitListViewToContent(catalogTypesListView, spaceBarHeight);
                                            }
                                        });
                                normalDialog.setNegativeButton(cancel_label,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                // 显示
                                AlertDialog shownDialog = normalDialog.show();

                                // 加宽一点
                                Window window = shownDialog.getWindow();
                                WindowManager.LayoutParams params = window.getAttributes();
                                params.width = WindowManager.LayoutParams.MATCH_PARENT;// 设置宽度
                                window.setAttributes(params);
                            }
                        });

                        // 取消按钮
                        cancel_button.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                popupWindow.dismiss();
                            }
                        });

                        popupWindow.showAtBottom();
                        // Returning true consumes the long press. Returning false for the first
                        // two positions leaves the press unconsumed.
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    final void deleteBookAndSync(long bookId) {
        if (bookShelfManager != null) {
            // The record is read before deleteBookInfo, because its name is still needed for the
            // cloud "actionDel" message afterwards.
            LocalFileInfo info = bookShelfManager.findBookInfoById(hostActivity, (int) bookId);
            int updated = bookShelfManager.unlinkBooks(hostActivity, bookId);
            bookShelfManager.deleteBookInfo(hostActivity, bookId);
            if (info != null) {
                sendCloudAction("actionDel", info.getName());
                // The shelf is pushed only when unlinking actually changed some books, and only
                // when the record was found.
                if (updated > 0) {
                    cloudPushAction("actionSyncBookShelfAdd", "ALL");
                }
            }
        }
    }

    final LocalFileInfo getBookInfo(String name) {
        if (bookShelfManager != null) {
            return bookShelfManager.findBookInfoByPath(hostActivity, name);
        }
        return null;
    }

    private void deleteBookLocal(long bookId) {
        if (bookShelfManager != null) {
            LocalFileInfo info = bookShelfManager.findBookInfoById(hostActivity, (int) bookId);
            bookShelfManager.deleteBookInfo(hostActivity, bookId);
            if (info != null) {
                sendCloudAction("actionDel", info.getName());
            }
        }
    }

    private long getBookIdByPath(String name) {
        if (bookShelfManager != null) {
            LocalFileInfo info = bookShelfManager.findBookInfoByPath(hostActivity, name);
            if (info != null) {
                return info.id;
            }
        }
        return -1;
    }

    final void showMergeDialog(ListView list, final CatalogAdapter adapter, int height, final String selectedItem, final long fromBookId, final int catalog_index, final String target) {
        if (hostActivity == null) return;
        if (selectedItem == null || target == null || list == null || adapter == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        String hintString = "'" + target + "' " + hostActivity.getResources().getString(R.string.string_catalog_merge_hint);
        builder.setTitle(hintString);
        String confirm_string = hostActivity.getResources().getString(R.string.string_confirm);
        String cancel_string = hostActivity.getResources().getString(R.string.string_cancel);
        builder.setPositiveButton(confirm_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long toBookId = getBookIdByPath(target);
                // -1 means no book matches the target name or there is no view model, and the
                // merge is abandoned with no change.
                if (-1 == toBookId) return;
                // 走远程更新
                updateBookAndSync(selectedItem, fromBookId, toBookId);
                deleteBookLocal(fromBookId);
                if (catalog_index >= 0 && catalog_index < adapter.getCount()) adapter.items.remove(catalog_index);
                // 刷新
                renameCatalog(selectedItem, target, adapter);
                adapter.notifyDataSetChanged();
                fitListViewToContent(list, height);
            }
        });
        builder.setNegativeButton(cancel_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        Button bOk = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button bCancel = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (bOk != null) {
            LinearLayout.LayoutParams buttonLP = (LinearLayout.LayoutParams) bOk.getLayoutParams();
            buttonLP.gravity = Gravity.CENTER;
            buttonLP.setMargins(20, 20, 20, 20);
            buttonLP.weight = 10;
            bOk.setLayoutParams(buttonLP);
            bOk.setBackgroundColor(hostActivity.getResources().getColor(R.color.colorMyOrange));
            bOk.setTextColor(hostActivity.getResources().getColor(R.color.colorWhite));
        }
        if (bCancel != null) {
            LinearLayout.LayoutParams buttonLP = (LinearLayout.LayoutParams) bCancel.getLayoutParams();
            buttonLP.gravity = Gravity.CENTER;
            buttonLP.setMargins(20, 20, 20, 20);
            buttonLP.weight = 10;
            bCancel.setLayoutParams(buttonLP);
            bCancel.setBackgroundColor(hostActivity.getResources().getColor(R.color.lightGray));
            bCancel.setTextColor(hostActivity.getResources().getColor(R.color.colorMyDarkGray));
        }
    }
}
