package com.elbelix.myreader.ui.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import com.elbelix.myreader.MainActivity;
import com.elbelix.myreader.R;
import com.elbelix.myreader.cloud.CloudSyncClient;
import com.elbelix.myreader.cloud.baidu.BaiduCloudStorage;
import com.elbelix.myreader.common.AnimatedPopupWindow;
import com.elbelix.myreader.common.AppLogger;
import com.elbelix.myreader.common.BannerAdController;
import com.elbelix.myreader.common.BannerAdFactory;
import com.elbelix.myreader.common.CategoryAdapter;
import com.elbelix.myreader.common.CategoryItem;
import com.elbelix.myreader.common.DateUtils;
import com.elbelix.myreader.common.DisplayUtil;
import com.elbelix.myreader.common.DropDownMenu;
import com.elbelix.myreader.common.FileCacheHelper;
import com.elbelix.myreader.common.FileUtils2;
import com.elbelix.myreader.common.LogUtil;
import com.elbelix.myreader.common.MessageDialog;
import com.elbelix.myreader.common.NetworkUtil;
import com.elbelix.myreader.common.PreferenceStore;
import com.elbelix.myreader.common.StoragePaths;
import com.elbelix.myreader.common.SyslogLevel;
import com.elbelix.myreader.common.SystemModule;
import com.elbelix.myreader.common.TaskExecutor;
import com.elbelix.myreader.myreader;
import com.huawei.agconnect.apms.instrument.BitmapFactoryInstrumentation;
import com.huawei.agconnect.apms.instrument.Instrumented;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import app.cloud.drive.CloudProvider;
import app.services.ReaderServiceManager;

/**
 * Bookshelf screen: shows local and cloud books as a list or grid, reacts to cloud-sync broadcasts
 * and keeps sort order, view mode and source mode in step with BookshelfViewModel.
 *
 * Bookshelf screen: lists local and cloud books, imports a pending file or URI, and manages
 * catalogs through popups. Cloud calls happen only when a sync service is present.
 *
 * Book shelf screen. Opens books handed over through the static pending fields, keeps the
 * statistics panels filled and sets up the configured cloud sync provider.
 *
 * Bookshelf screen. It implements BookActionListener so that edits made in the book options popup
 * come back through onBookAction. The action codes are 0 for delete, 1 for title, 2 for author and
 * 4 for tags; any other code is ignored.
 */
@Instrumented
public class BookShelfFragment extends Fragment implements BookActionListener {

    /**
     * Handoff path of a local book file, set from outside the fragment. onStart shows the
     * import-or-open dialog while it is non-empty. Both openPendingBook and clearPendingImport
     * reset it to the empty string once the book has been opened or an import was tried, so the
     * same file is not offered twice.
     */
    public static String pendingFilePath = "";
    /**
     * Path of the EPUB made from an AZW book just before it is opened. When the reader returns
     * with request 3001, that file is deleted and this field is emptied, so each conversion lives
     * only as long as one reading session.
     */
    public static String convertedFilePath = "";
    /**
     * Temporary copy of a content URI made by openPendingBook in the temp folder. It is deleted
     * and emptied in onActivityResult for request 3001, like convertedFilePath.
     */
    public static String coverCropPath = "";
    /**
     * Handoff string parsed with Uri.parse and read through the ContentResolver. It is used only
     * when pendingFilePath is empty, and is cleared by the same paths that clear pendingFilePath.
     */
    static public String categoryFilter = "";
    /**
     * Number of grid columns, applied to the GridView on every grid refresh. GridAdapter also uses
     * it to size cells when no activity is attached.
     */
    static private int columnCount2 = 3;
    /**
     * Guards the tap handlers of both the list and the grid. While it is false, a tap on a book
     * neither starts a cloud download nor opens the reader.
     */
    private boolean autoSyncEnabled = true;
    private GridView bookGridView;
    private ListView bookListView;
    /**
     * Set in onCreateOptionsMenu. updateBookList looks up the list-mode item on it to switch
     * between the list and grid icons.
     */
    private Menu optionsMenu; // 保存 Menu 引用
    /**
     * History store created in onCreate. onStart reads the remembered sort order and view mode
     * from it, openPendingBook looks up shelf entries in it, and the observers save new choices to
     * it. cancelLoadTask closes it one second after onDestroy.
     */
    private BookHistory adapter;
    /**
     * Created in onCreateView, so work done in onCreate or onAttach cannot use it yet. Every list
     * reload goes through reloadBooksAsync or searchBooksAsync on it, and the result comes back
     * through its book list LiveData.
     */
    BookshelfViewModel viewModel;
    private String[] categoryFilterItems = new String[]{"\u5168\u90e8", "\u5f85\u8bfb"};
    private String[] categoryDirItems = new String[]{"\u5206\u7c7b\u76ee\u5f55"};
    private View headerView = null;
    private Button loginButton;
    private TextView titleView;
    /**
     * Copy of the view-mode LiveData value. Its observer compares the new value with this field to
     * decide whether a reload is needed.
     */
    private InterfaceViewMode viewMode = InterfaceViewMode.LIST_MODE;// 默认使用列表模式
    /**
     * Copy of the sort-order LiveData value. SortOrderAdapter starts with this order checked, and
     * the sort-order observer compares against it.
     */
    private SortOrder sortOrder = SortOrder.LastReading;
    /**
     * String resource id of the current source mode, one of the local-and-cloud, local or cloud
     * ids. ModeAdapter checks the row with this id, and the book-list observer skips the book
     * recount while it is the cloud id.
     */
    private @StringRes int titleResId = R.string.booklist_mode_local_cloud;
    private TextView bookCountView;
    private ImageView cloudIcon;
    private BannerAdController bannerAdController;
    private Button sortOrderButton;
    private TextView authorView;
    private Button totalBooksButton;
    private Button actionButton;
    /**
     * Query as the user typed it. openPendingBook repeats a search with this text while the search
     * bar is open and the text is not empty.
     */
    private String currentSearchText;
    /**
     * Name of the selected catalog, read from PreferenceStore in onCreate and onCreateView. It is
     * shown on actionButton and passed to viewModel.selectTag before catalog reloads;
     * renameCatalog keeps it pointing at an existing catalog.
     */
    private String currentCatalog;
    private String selectedCategory;
    private Button statisticsButton;
    /**
     * True while a delayed runSyncAll is waiting after a BOOKSHELF_CHECK broadcast. Further check
     * broadcasts during the ten-minute delay schedule nothing, and runSyncAll sets it back to
     * false when it runs.
     */
    private Boolean checkPending = Boolean.FALSE;

    /**
     * Created and registered on the host activity in onCreate, and unregistered and nulled in
     * onDestroy. It handles the shelf, download, check, cover, add and token broadcasts listed in
     * the IntentFilter.
     */
    private BroadcastReceiver networkReceiver = null;
    private LinearLayout bookCategoryLayout;
    /**
     * Holds the most recent dialog built by showBookNotExistDialog.
     */
    private AlertDialog dialog = null;
    private ImageView blankImageView;
    private ImageView coverIcon;
    private ImageView bookCategoryIcon;
    /**
     * Starts at 160 and is overwritten in onCreate with the screen's densityDpi, read through
     * reflection.
     */
    private int coverWidth = 160;

    private SearchView searchView;
    private DropDownMenu dropDownMenu;
    private LinearLayout catalogLayout;
    private LinearLayout statisticsLayout;
    private LinearLayout bottomLayout;
    /**********************************************
     * 适配器
     */
    private ListAdapter2 listAdapter;
    private GridAdapter gridAdapter;
    /**
     * Item views that show a cloud-only book (progress 2). Each carries a ViewHolder as its plain
     * tag and its BookRecord under R.id.progressBarCloudDownload, and the download-progress
     * handler searches them by file name. Every add is preceded by removeDownloadingView for the
     * same book, so there is at most one entry per file. The list is emptied in onStop and
     * onDestroy.
     */
    List<View> allViews = new ArrayList<>();
    int columnCount = 4;
    /**
     * Stays 0; nothing in the fragment reads or writes it again.
     */
    private int scrollPosition = 0;
    /**
     * Set when the reader returns with request 3001 and cleared at the end of onStart. While it is
     * set, openPendingBook only reloads the shelf instead of opening a book.
     */
    private boolean isLoading = false;
    /**
     * True from the middle of onStart until onStop. The view-mode, sort-order and source-mode
     * observers reload the list only while it is true; otherwise they just copy the new value into
     * their field.
     */
    private boolean isBusy = false;
    private boolean busy = false;
    /**
     * False from onCreate until onCreateView finishes building the view. It gates two things:
     * restoring a visible search bar, and repeating a search in openPendingBook.
     */
    private boolean initialized = false;

    /**
     * Filled from getActivity() in onAttach, onCreate and onCreateView. Almost every method reads
     * it for resources, dialogs and PreferenceStore calls, and many of them guard against null.
     */
    Activity hostActivity = null;
    private List<View> pendingViews = new ArrayList<>();
    /**
     * Provider chosen by initCloudClient from the stored sync type, or null when sync is off or
     * the type is neither 0 nor 1. Calls that check it for null do nothing without a provider.
     */
    private CloudProvider cloudSyncManager = null;
    /**
     * Keeps the login status read by loginOrSyncCloud through getSyncStatus and performs every
     * sync request. It is created by initCloudClient or loginHandler, released in onDestroy, and
     * released and nulled in onStart when sync has been turned off.
     */
    private CloudSyncClient cloudSync = null;
    int cloudLoginState = 0;// 0 未登录，1 登录成功，2 登录失败
    private String bookPath;
    private TextView dishTextView;
    private TextView bookTextView;
    private boolean needsRefresh = false;
    /**
     * Set by clearPendingImport after an import attempt, so that addPendingBook does not act on
     * the same handoff again. onStart clears it just before it shows the import dialog for a new
     * handoff.
     */
    private boolean pendingAddBlocked = false;
    /**
     * App storage root. It is set in onCreateView and refilled on demand by getCoverPath when it
     * is empty.
     */
    private String storageRoot;
    private boolean firstLoad = true;
    /**
     * Toggled by the search menu item. While it is true and a query is present, openPendingBook
     * repeats the search instead of reloading the full list.
     */
    private boolean searchVisible = false;      // 标记是否显示了搜索框
    private View pendingItemView = null;
    /**
     * Time in milliseconds of the last full cloud fetch. It is copied from, and written back to,
     * the process-wide myreader.lastBookShelfSyncTime.
     */
    private long lastRefreshTime = 0;
    private boolean selectMode = false;


    /**
     * Pair of views in a cloud book's row that show download state: the progress bar, and the
     * cloud icon stored as coverView. It is attached as the row's plain tag, so the download
     * handler can switch between the two.
     */
    private class ViewHolder {
        ImageView coverView;
        ProgressBar progressBar;
    }
    /**
     * Receives the login result from cloudSyncManager.authorize, called from loginOrSyncCloud or
     * after an invalid-token broadcast. Only messages whose arg1 is 2001 are handled: what 0 means
     * success and sets state 1, any other value means failure and sets state 2. A success starts
     * syncing at once.
     */
    private Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            int arg1 = msg.arg1;
            super.handleMessage(msg);
            if (arg1 == 2001) {
                if (what == 0) {
                    if (hostActivity != null)
                        Toast.makeText(hostActivity, hostActivity.getResources().
                                getString(R.string.cloud_login_success), Toast.LENGTH_SHORT).show();
                    cloudLoginState = 1;
                } else {
                    if (hostActivity != null)
                        Toast.makeText(hostActivity, hostActivity.getResources().
                                getString(R.string.cloud_login_failed), Toast.LENGTH_SHORT).show();
                    cloudLoginState = 2;
                }
                // The result is copied into the sync client because loginOrSyncCloud reads
                // getSyncStatus() to choose between signing in and syncing. A client is created here
                // if none exists yet.
                if (cloudSync != null)
                    cloudSync.setSyncMode(cloudLoginState);
                else {
                    cloudSync = new CloudSyncClient(hostActivity);
                    if (cloudSync != null)
                        cloudSync.setSyncMode(cloudLoginState);
                }
                // Only a successful login goes on to startCloudSync. After a failure the client
                // holds state 2, so the next loginOrSyncCloud asks for login again.
                if (1 == cloudLoginState) {
                    startCloudSync();
                }
            }
        }
    };
    private long lastClickTime = 0L;

    /**
     * Popup for choosing the source mode: local and cloud, local only, or cloud only. A pick
     * updates the check mark, closes the popup and hands the mode to the view model; the
     * source-mode observer then saves it and reloads the list while isBusy. The button label is
     * rewritten here when the picked id differs from titleResId.
     */
    private void showSortMethodPopup(final Activity activity,
                                     final View requesterView,
                                     int layout, boolean isResize,
                                     boolean showBackground,
                                     int marginLeft, int marginTop) {
        final AnimatedPopupWindow popup = new AnimatedPopupWindow(activity, layout, false, showBackground);
        popup.setFocusable(true);

        if (requesterView != null) {
            popup.showDropDown(requesterView, marginLeft, marginTop);
        } else {
            popup.showAtOffset(marginLeft, marginTop);
        }
        // The list is looked up after the popup is shown. fitListViewToContent with -1 sizes it to
        // all three rows without a height cap.
        ListView listView = (ListView) popup.findContentView(R.id.listViewSortMethod);
        if (listView != null) {
            final ModeAdapter modeAdapter = new ModeAdapter();
            listView.setAdapter(modeAdapter);
            fitListViewToContent(listView, -1);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    final Integer mode = (modeAdapter.getItem(pos));
                    // 先更新适配器，再关闭窗口
                    modeAdapter.setSelectedMode(mode);
                    modeAdapter.notifyDataSetChanged();
                    popup.dismiss();
                    viewModel.setSourceMode(mode);

                    if (titleResId != mode.intValue() && loginButton != null) {
                        loginButton.setText(modeLabel(mode.intValue()));
                    }
                }
            });
        }
    }

    /**
     * Gives the BOOK_FORMAT extra sent to the reader. It is true only for PDF and DJVU, and false
     * for null or any other format.
     */
    private boolean isPaginatedFormat(BookFormat format) {
        if (format == null) return false;
        return format.equals(BookFormat.PDF) || format.equals(BookFormat.DJVU);
    }

    /**
     * Per-source and per-format book counts for the total-books button. The popup is shown only
     * after loadStatsInBackground has counted the books off the main thread and showStatsList has
     * filled the list, so it never opens empty. dy is the height cap, computed by the caller as
     * the display height below the popup.
     */
    private void showSortMethodPopupAsync(final Activity activity,
                                          final View requesterView,
                                          final int layout, boolean isResize,
                                          boolean showBackground,
                                          final int marginLeft, final int marginTop, int dy) {
        final AnimatedPopupWindow popup = new AnimatedPopupWindow(activity, layout, isResize, showBackground);
        popup.setFocusable(true);
        ListView listView = (ListView) popup.findContentView(R.id.listViewSortMethod);
        if (listView != null) {
            final BookTotalStatsAdapter statsAdapter = new BookTotalStatsAdapter();
            listView.setAdapter(statsAdapter);
            // Counting reads the database, so it runs on the background executor; the adapter is
            // touched again only on the main thread.
            TaskExecutor.getInstance().runInBackground(() -> {
                // 后台计算出 stats
                loadStatsInBackground(statsAdapter, dy, listView, requesterView, popup, marginLeft, marginTop);
            });
        }
    }

    /**
     * Runs on the main thread. It fills the adapter with the counted rows, caps the list height at
     * dy when dy is positive, then shows the popup below requesterView, or at the given screen
     * position when there is no anchor.
     */
    private void showStatsList(BookTotalStatsAdapter statsAdapter, List<FilterItem> stats, int dy, ListView listView, View requesterView, AnimatedPopupWindow popup, int marginLeft, int marginTop) {
        statsAdapter.clear();
        statsAdapter.notifyDataSetChanged();
        statsAdapter.setItems(stats);
        statsAdapter.notifyDataSetChanged();
        // 按内容重算列表高度
        if (dy > 0)
            fitListViewToContent(listView, dy);
        if (requesterView != null)
            popup.showDropDown(requesterView, marginLeft, marginTop);
        else
            popup.showAtTopLeft(marginLeft, marginTop);
    }

    /**
     * Reading-statistics popup. It is shown first with the layout's default text. Each post* call
     * then computes one group of numbers on a background thread and writes it into its TextViews
     * on the UI thread, so the groups fill in independently and in no fixed order.
     */
    private void showStatsPopup(final Activity activity,
                                View requesterView,
                                int layout, boolean isResize,
                                boolean showBackground,
                                int marginLeft, int marginTop) {
        final AnimatedPopupWindow popup = new AnimatedPopupWindow(activity, layout, isResize, showBackground);
        popup.setFocusable(true);
        if (requesterView != null) {
            popup.showDropDown(requesterView, marginLeft, marginTop);
        } else {
            // 相对于全屏坐标
            popup.showAtTopLeft(marginLeft, marginTop);
        }
        // Today's reading time, the days read this month, and the month total, each filled by its
        // own background task.
        TextView day = (TextView) popup.findContentView(R.id.textViewDayStatsData);
        postReadingTimeUpdate(day);
        TextView month = (TextView) popup.findContentView(R.id.textViewDaysThisMonthStatsData);
        postReadingDaysUpdate(month);
        TextView total = (TextView) popup.findContentView(R.id.textViewMonthStatsData);
        postReadingMinutesUpdate(total);

        // Local count, cloud count and per-format counts, filled together from one
        // countBooksBySource call.
        TextView local = (TextView) popup.findContentView(R.id.textViewBookshelfLocalStatsData);
        TextView cloud = (TextView) popup.findContentView(R.id.textViewBookshelfCloudStatsData);
        TextView format = (TextView) popup.findContentView(R.id.textViewBookshelfFormatStatsData);
        postStatusUpdate(local, cloud, format);

        // Yearly summary: days read, total time, number of books read and a strip of their covers.
        TextView countTv = (TextView) popup.findContentView(R.id.textViewYearDayStatsData);
        TextView timeTv = (TextView) popup.findContentView(R.id.textViewYearTotalTimeStatsData);
        TextView readTv = (TextView) popup.findContentView(R.id.textViewYearReadingStatsData);
        LinearLayout yearMonth = (LinearLayout) popup.findContentView(R.id.linearLayoutReadBooks);
        postBadgeUpdate(countTv, timeTv, readTv, yearMonth);
    }

    /**
     * Runs on a background thread. It builds the local, cloud and per-format rows and hands them
     * to showStatsList on the main thread. If counting is not possible the list is simply empty,
     * but the popup is still shown.
     */
    private void loadStatsInBackground(BookTotalStatsAdapter statsAdapter, int dy, ListView listView, View requesterView, AnimatedPopupWindow popup, int marginLeft, int marginTop) {
        List<FilterItem> stats = new ArrayList<>();
        addModeFilterItems(stats);
        // 回到 UI 线程显示
        TaskExecutor.getInstance().runOnMainThread(() -> showStatsList(statsAdapter, stats, dy, listView, requesterView, popup, marginLeft, marginTop));
    }

    /**
     * Popup that lists the four sort orders with the current one checked. A pick updates the check
     * mark, closes the popup and passes the order to the view model. The sort-order observer
     * reloads the list while isBusy, and the button text is rewritten here when the order differs
     * from sortOrder.
     */
    private void showSortOrderPopup(final Activity activity,
                                    final View requesterView,
                                    int layout, boolean isResize,
                                    boolean showBackground,
                                    int marginLeft, int marginTop) {
        final AnimatedPopupWindow popup = new AnimatedPopupWindow(activity, layout, false, false);
        popup.setFocusable(true);

        if (requesterView != null) {
            popup.showDropDown(requesterView, marginLeft, marginTop);
        } else {
            popup.showAtOffset(marginLeft, marginTop);
        }
        ListView listView = (ListView) popup.findContentView(R.id.listViewSortMethod);
        if (listView != null) {
            final SortOrderAdapter sortOrderAdapter = new SortOrderAdapter();
            listView.setAdapter(sortOrderAdapter);
            fitListViewToContent(listView, -1);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    final SortOrder order = sortOrderAdapter.getItem(pos);
                    // 先更新适配器，再关闭窗口
                    sortOrderAdapter.setSelectedSortOrder(order);
                    sortOrderAdapter.notifyDataSetChanged();
                    popup.dismiss();
                    viewModel.setSortOrder(order);

                    if (sortOrder != order && sortOrderButton != null) {
                        sortOrderButton.setText(sortOrderLabel(order));
                    }
                }
            });
        }
    }

    // 已登录则同步，否则先登录
    private void loginOrSyncCloud() {
        if (cloudSync == null)
            return;
        // Any status other than 1 means not signed in, so authorize is called with loginHandler.
        // The handler stores the new status in the client and calls startCloudSync on success.
        // Without a provider, nothing happens.
        if (cloudSync.getSyncStatus() != 1) {
            if (cloudSyncManager != null) {
                cloudSyncManager.authorize(hostActivity, this, loginHandler);
            }
        } else {
            startCloudSync();
        }
    }

    /**
     * Rebuilds the visible shelf from a fresh list. It first rebinds the click handlers of the
     * header buttons, then shows either the list or the grid according to displayMode, refills
     * that adapter, updates the total-books label, and installs tap and long-press handlers. An
     * empty list finally hides both views and shows the blank image and hint. When the needed
     * collection view is already null after onDestroyView, it returns early, before the
     * empty-state step.
     */
    private void updateBookList(List<BookRecord> books, InterfaceViewMode displayMode, SortOrder sortMode) {
        LogUtil.logMessage(SystemModule.MODULE_BOOKSHELF,"Booklist Update begin");
        if (sortOrderButton != null) {
            // The handlers are set again on every update. This keeps them bound to the current
            // view objects after onCreateView has looked them up again.
            sortOrderButton.setText(sortOrderLabel(sortMode));
            sortOrderButton.setFocusable(true);
            sortOrderButton.setFocusableInTouchMode(false);
            sortOrderButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The sort popup is placed just below catalogLayout, at the left edge of
                    // authorView. Either coordinate stays 0 when its view is missing.
                    int x = 0, y = 0;
                    if (catalogLayout != null) {
                        int[] location = new int[2];
                        catalogLayout.getLocationOnScreen(location);
                        x = location[0];
                        y = location[1] + catalogLayout.getHeight();
                    }
                    if (authorView != null) {
                        int[] location = new int[2];
                        authorView.getLocationOnScreen(location);
                        x = location[0];
                    }
                    showSortOrderPopup(hostActivity, catalogLayout,
                            R.layout.bs_sortmethod_select, false,
                            false, x, y);
                }
            });
        }
        if (loginButton != null) {
            // The label is read from PreferenceStore here rather than from titleResId, so it shows
            // the saved mode even before the observer has run.
            loginButton.setText(modeLabel(PreferenceStore.getBookShowMode(hostActivity)));
            loginButton.setFocusable(true);
            loginButton.setFocusableInTouchMode(false);
            loginButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The source popup's top is just below catalogLayout, and its left edge is 20
                    // dp left of the button, clamped to 0. For example, a button at x 30 on a 3x
                    // density screen gives 30 - 60 = -30, which is clamped to 0.
                    int x = 0, y = 0;
                    if (catalogLayout != null) {
                        int[] location = new int[2];
                        catalogLayout.getLocationOnScreen(location);
                        x = location[0];
                        y = location[1] + catalogLayout.getHeight();
                    }
                    if (loginButton != null) {
                        int[] location = new int[2];
                        loginButton.getLocationOnScreen(location);
                        x = location[0];
                        if (hostActivity != null) {
                            x = x - (int) DisplayUtil.dpToPx(hostActivity, 20);
                        }
                        if (x < 0) {
                            x = 0;
                        }
                    }
                    showSortMethodPopup(hostActivity, loginButton,
                            R.layout.bs_sortmethod_select, false,
                            false, x, y);
                }
            });
        }
        if (statisticsButton != null) {
            statisticsButton.setFocusable(true);
            statisticsButton.setFocusableInTouchMode(false);
            statisticsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The statistics popup opens just under statisticsLayout and is anchored to
                    // it.
                    int x = 0, y = 0;
                    if (statisticsLayout != null) {
                        int[] location = new int[2];
                        statisticsLayout.getLocationOnScreen(location);
                        x = location[0];
                        y = location[1] + statisticsLayout.getHeight();
                    }
                    showStatsPopup(hostActivity, statisticsLayout,
                            R.layout.bookshelf_statistics, false, true, x, y);
                }
            });

        }
        if (actionButton != null) {
            if (currentCatalog != null) {
                actionButton.setText(currentCatalog);
            }
            actionButton.setFocusable(true);
            actionButton.setFocusableInTouchMode(false);
            actionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The catalog list may grow at most to the space between the popup's top and
                    // the bottom of the display. For example, a 2400 px display with the popup at
                    // y 600 allows 1800 px; without an activity the cap is 0, meaning no cap.
                    int x = 0, y = 0;
                    if (bookCategoryLayout != null) {
                        int[] location = new int[2];
                        bookCategoryLayout.getLocationOnScreen(location);
                        x = location[0];
                        y = location[1] + bookCategoryLayout.getHeight();
                    }
                    int maxHeight2 = 0;
                    if (hostActivity != null) {
                        maxHeight2 = hostActivity.getWindowManager().getDefaultDisplay().getHeight() - y;
                    }
                    showCatalogPopup(hostActivity, bookCategoryLayout,
                            R.layout.catalog_popupwindow, false,
                            false, x, y, maxHeight2);
                }
            });
        }
        if (totalBooksButton != null) {
            totalBooksButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The list is placed below statisticsLayout, at the left edge of bottomLayout,
                    // with its height capped at the display height left below it.
                    int x = 0, y = 0;
                    if (statisticsLayout != null) {
                        int[] location = new int[2];
                        statisticsLayout.getLocationOnScreen(location);
                        x = location[0];
                        y = location[1] + statisticsLayout.getHeight();
                    }
                    if (bottomLayout != null) {
                        int[] location = new int[2];
                        bottomLayout.getLocationOnScreen(location);
                        x = location[0];
                    }
                    int maxHeight2 = 0;
                    if (hostActivity != null) {
                        maxHeight2 = hostActivity.getWindowManager().getDefaultDisplay().getHeight() - y;
                    }

                    showSortMethodPopupAsync(hostActivity, bottomLayout,
                            R.layout.catalog_popupwindow, false,
                            false, x, y, maxHeight2);

                }
            });
        }
        // A non-empty list hides the empty-shelf image and hint. The step that shows them for an
        // empty list comes at the end of the method, after the mode branches.
        if (books.size() > 0) {
            if (blankImageView != null) {
                blankImageView.setVisibility(View.GONE);
            }
            if (titleView != null) {
                titleView.setVisibility(View.GONE);
            }
        }
        LogUtil.logMessage(SystemModule.MODULE_BOOKSHELF, "Booklist Update, viewMode is " + displayMode);
        // List mode hides the grid first, so only one collection view is visible at a time.
        if (displayMode == InterfaceViewMode.LIST_MODE) {
            if (bookGridView != null) {
                bookGridView.setVisibility(View.GONE);
            }
            if (bookListView != null) {
                bookListView.setVisibility(View.VISIBLE);
            } else {
                return;
            }
            if (optionsMenu != null) {
                MenuItem item = optionsMenu.findItem(R.id.action_listmode);
                if (null != item)
                    item.setIcon(hostActivity.getResources().getDrawable(
                            R.mipmap.icons_listmode));
            }
            // The adapter is reused across reloads and is only recreated after onDestroyView has
            // nulled it.
            if (null == listAdapter) {
                listAdapter = new ListAdapter2();
            }
            bookListView.setAdapter(listAdapter);

            // The same adapter instance is cleared and refilled, so the ListView keeps its adapter
            // while the rows change.
            listAdapter.clearItems();
            listAdapter.notifyDataSetChanged();

            for (BookRecord book : books) {
                listAdapter.addItem(book);
                listAdapter.notifyDataSetChanged();
            }

            // Once the adapter is refilled, its count equals books.size(), so the label shows the
            // number of listed books, not the whole shelf.
            if (totalBooksButton != null) {
                int count = listAdapter.getCount();
                if (count < 0) {
                    count = 0;
                }
                String lab = hostActivity.getResources().getString(R.string.bookshelf_total_books, count);
                totalBooksButton.setText(lab);
            }
            // A tap on a cloud-only book (progress 2) starts its download instead of opening it,
            // and only when PreferenceStore still allows another book. A tap on any other book
            // opens it in ReaderViewActivity, provided the file exists and has pages.
            bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    LogUtil.logLeveled(SystemModule.MODULE_READERVIEW_ACTIVITY, SyslogLevel.LOG_DEBUG, "listView onItemClick time = "
                            + SystemClock.elapsedRealtime());
                    BookRecord book = listAdapter.getItem(position);
                    LogUtil.logLeveled(SystemModule.MODULE_READERVIEW_ACTIVITY, SyslogLevel.LOG_DEBUG, "listView mBookShelfListViewAdapter getItem time = "
                            + SystemClock.elapsedRealtime());
                    if (null != book) {
                        if (autoSyncEnabled) {
                            if (book.progress == 2) {
                                boolean canAdd = PreferenceStore.canAddBook(hostActivity);
                                if (!canAdd) {
                                    if (hostActivity != null) {
                                        Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.books_limit_reached), Toast.LENGTH_SHORT).show();
                                    }
                                    return;
                                }
                                // readCount 1 marks the record as downloading. When the row is
                                // redrawn, getView shows the progress bar at book.flags instead of
                                // the cloud icon.
                                book.readCount = 1;
                                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBarCloudDownload);
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.VISIBLE);
                                    progressBar.setProgress(book.flags);
                                }
                                ImageView imageCloud = (ImageView) view.findViewById(R.id.imageViewCloud);
                                if (imageCloud != null) {
                                    imageCloud.setVisibility(View.GONE);
                                }
                                // The tapped row replaces any view tracked earlier for the same
                                // file, then gets the same tags getView uses, so the progress
                                // broadcasts can find it by file name.
                                removeDownloadingView(book);
                                ViewHolder holder = new ViewHolder();
                                holder.progressBar = progressBar;
                                holder.coverView = imageCloud;
                                view.setTag(holder);
                                view.setTag(R.id.progressBarCloudDownload, book);
                                allViews.add(view);

                                // Two cloud requests are made for the file: syncItem with the full
                                // name, and syncRecord with the name after the last '/' plus the
                                // full path. Both do nothing without a provider or client.
                                syncItemToCloud(book.fileName);
                                uploadFileToCloud(book.fileName);
                                return;
                            }
                            // In list mode a book opens only when it has a positive page count and
                            // its file is still there; otherwise the "not exist" dialog shows. The grid
                            // branch below checks the same.
                            if (book.pageCount > 0 && new File(book.fileName).exists()) {
                                // Extras read by the reader: BOOK_LANGUAGE comes from the
                                // publisher field with "en" as fallback, and BOOK_PASSWORD from
                                // the summary field with an empty fallback. BOOK_ID is the
                                // record's version, and BOOK_FORMAT is true only for PDF and DJVU.
                                Intent intent = new Intent(hostActivity, ReaderViewActivity.class);
                                intent.putExtra("BOOK_NAME", book.fileName);
                                if (book.publisher != null) {
                                    intent.putExtra("BOOK_LANGUAGE", book.publisher);
                                } else {
                                    intent.putExtra("BOOK_LANGUAGE", "en");
                                }
                                if (book.title != null) {
                                    intent.putExtra("BOOK_TITLE", book.title);
                                } else {
                                    intent.putExtra("BOOK_TITLE", "Unknown");
                                }
                                if (book.author != null) {
                                    intent.putExtra("BOOK_AUTHOR", book.author);
                                } else {
                                    intent.putExtra("BOOK_AUTHOR", "Unknown");
                                }
                                if (book.format != null) {
                                    intent.putExtra("BOOK_FORMAT", isPaginatedFormat(book.format));
                                } else {
                                    intent.putExtra("BOOK_FORMAT", false);
                                }
                                if (book.summary != null) {
                                    intent.putExtra("BOOK_PASSWORD", book.summary);
                                } else {
                                    intent.putExtra("BOOK_PASSWORD", "");
                                }
                                intent.putExtra("BOOK_ID", book.version);
                                LogUtil.logLeveled(SystemModule.MODULE_READERVIEW_ACTIVITY, SyslogLevel.LOG_DEBUG, "listView begin to startActivity time = "
                                        + SystemClock.elapsedRealtime());
                                // Fragment.startActivity throws when the fragment is no longer
                                // attached, so a tap that arrives after detaching is dropped.
                                if (isAdded()) {
                                    startActivity(intent);
                                }
                            } else {
                                showBookNotExistDialog();
                            }
                        }
                    }
                }
            });
            // A long press opens the book options popup and returns true, which consumes the event
            // so no tap follows.
            bookListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent,
                                               View view, int position, long id) {
                    BookRecord book = listAdapter.getItem(position);
                    if (null != book) {
                        showBookMenu(book);
                    }
                    return true;
                }
            });
            LogUtil.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE,
                    "listview create at " + SystemClock.elapsedRealtime());
        } else {
            // Grid mode mirrors the list branch: hide the list, show the grid, swap the menu icon,
            // and refill the adapter.
            LogUtil.logMessage(SystemModule.MODULE_BOOKSHELF, "Booklist Update, viewMode is GRIDMODE " + displayMode);
            if (bookListView != null) {
                bookListView.setVisibility(View.GONE);
            }
            if (bookGridView != null) {
                bookGridView.setVisibility(View.VISIBLE);
            } else {
                return;
            }
            if (optionsMenu != null) {
                MenuItem item = optionsMenu.findItem(R.id.action_listmode);
                if (null != item)
                    item.setIcon(hostActivity.getResources().getDrawable(
                            R.mipmap.icons_gridmode));
            }
            // The column count comes from the static columnCount2, so each grid refresh applies
            // the same number of columns.
            bookGridView.setNumColumns(columnCount2);
            if (null == gridAdapter) {
                gridAdapter = new GridAdapter();
            }
            // The adapter is attached only when the grid holds a different one; refilling it
            // afterwards is enough to redraw the rows.
            if (bookGridView.getAdapter() != gridAdapter) {
                bookGridView.setAdapter(gridAdapter);
            }
            gridAdapter.clearItems();
            gridAdapter.notifyDataSetChanged();

            for (BookRecord book : books) {
                gridAdapter.addItem(book);
                gridAdapter.notifyDataSetChanged();
            }

            // As in list mode, the label shows the number of books just added to the adapter.
            if (totalBooksButton != null) {
                int count = gridAdapter.getCount();
                if (count < 0) {
                    count = 0;
                }
                String lab = hostActivity.getResources().getString(R.string.bookshelf_total_books, count);
                totalBooksButton.setText(lab);
            }
            // Same tap rules as the list: a cloud-only book is downloaded subject to the book
            // limit, and a local book opens only if it has pages and its file exists.
            bookGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    BookRecord book = gridAdapter.getItem(position);
                    if (null != book) {
                        if (autoSyncEnabled) {
                            if (book.progress == 2) {
                                boolean canAdd = PreferenceStore.canAddBook(hostActivity);
                                if (!canAdd) {
                                    if (hostActivity != null) {
                                        Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.books_limit_reached), Toast.LENGTH_SHORT).show();
                                    }
                                    return;
                                }
                                // Marks the record as downloading, so a redrawn cell shows the
                                // progress bar; the broadcast handler resets it at 100.
                                book.readCount = 1;
                                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBarCloudDownload);
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.VISIBLE);
                                    progressBar.setProgress(book.flags);
                                }
                                ImageView imageCloud = (ImageView) view.findViewById(R.id.imageViewCloud);
                                if (imageCloud != null) {
                                    imageCloud.setVisibility(View.GONE);
                                }
                                removeDownloadingView(book);
                                ViewHolder holder = new ViewHolder();
                                holder.progressBar = progressBar;
                                holder.coverView = imageCloud;
                                view.setTag(holder);
                                view.setTag(R.id.progressBarCloudDownload, book);
                                allViews.add(view);

                                syncItemToCloud(book.fileName);
                                uploadFileToCloud(book.fileName);
                                return;
                            }
                            // Same rule as the list: a book whose file is gone is not opened.
                            if (book.pageCount <= 0 || !new File(book.fileName).exists()) {
                                showBookNotExistDialog();
                                return;
                            }

                            Intent intent = new Intent(hostActivity, ReaderViewActivity.class);
                            intent.putExtra("BOOK_NAME", book.fileName);
                            if (book.publisher != null) {
                                intent.putExtra("BOOK_LANGUAGE", book.publisher);
                            } else {
                                intent.putExtra("BOOK_LANGUAGE", "en");
                            }
                            if (book.title != null) {
                                intent.putExtra("BOOK_TITLE", book.title);
                            } else {
                                intent.putExtra("BOOK_TITLE", "Unknown");
                            }
                            if (book.author != null) {
                                intent.putExtra("BOOK_AUTHOR", book.author);
                            } else {
                                intent.putExtra("BOOK_AUTHOR", "Unknown");
                            }
                            if (book.format != null) {
                                intent.putExtra("BOOK_FORMAT", isPaginatedFormat(book.format));
                            } else {
                                intent.putExtra("BOOK_FORMAT", false);
                            }
                            if (book.summary != null) {
                                intent.putExtra("BOOK_PASSWORD", book.summary);
                            } else {
                                intent.putExtra("BOOK_PASSWORD", "");
                            }
                            intent.putExtra("BOOK_ID", book.version);
                            if (isAdded()) {
                                startActivity(intent);
                            }
                        }
                    }
                }
            });
            bookGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent,
                                               View view, int position, long id) {
                    BookRecord book = gridAdapter.getItem(position);
                    if (null != book) {
                        showBookMenu(book);
                    }
                    return true;
                }
            });
        }
        // For an empty shelf both collection views are hidden and the blank image and add hint are
        // shown. This runs after the mode branch, so it overrides the visibility set there.
        if (books.size() <= 0) {
            if (bookListView != null) {
                bookListView.setVisibility(View.GONE);
            }
            if (bookGridView != null) {
                bookGridView.setVisibility(View.GONE);
            }
            if (blankImageView != null) {
                blankImageView.setVisibility(View.VISIBLE);
            }
            if (titleView != null) {
                titleView.setVisibility(View.VISIBLE);
            }
        }
    }

    /** The "book not exist" dialog of a list or grid tap on a book whose file is gone. */
    private void showBookNotExistDialog() {
        dialog = new AlertDialog.Builder(hostActivity)
                .setIcon(hostActivity.getResources().getDrawable(R.mipmap.icons8_alert))
                .setTitle(hostActivity.getResources().getString(R.string.book_not_exist))
                .setMessage(hostActivity.getResources().getString(R.string.book_not_exist_msg))
                .create();
        // The owner activity is set so the check below can read its state. A dialog is shown only
        // while that activity is neither finishing nor destroyed.
        dialog.setOwnerActivity(hostActivity);
        if (dialog != null) {
            Activity activity = dialog.getOwnerActivity();
            if (activity != null) {
                if (!activity.isDestroyed()
                        && !activity.isFinishing()) {
                    dialog.show();
                }
            }
        }
    }

    /**
     * Closes and drops the history store. onDestroy schedules it one second after teardown starts.
     */
    private void cancelLoadTask() {
        if (adapter != null) {
            adapter.close();
            adapter = null;
        }
    }

    /**
     * Shows the catalog dropdown for the given book.
     */
    private void showCategoryMenu(View v, int x, int y, final BookRecord book, int maxHeight, final TextView banner_start_show) {
        // All catalogs known to the view model. Read-later is added first by its name and skipped
        // when this list is walked, so it appears once.
        final List<LocalFileInfo> list = getBooksList();
        final CategoryAdapter categoryAdapterlv;
        AnimatedPopupWindow dropdown = null;
        dropdown = new AnimatedPopupWindow(hostActivity,
                R.layout.base_dropdown_menu, false, false);
        dropdown.setFocusable(true);

        // With an anchor view the dropdown opens at the absolute position x, y; without one it
        // uses showAtOffset.
        if (v != null) {
            dropdown.showAtTopLeft(x, y);
        } else {
            dropdown.showAtOffset(x, y);
        }
        final ListView categoryListView = (ListView) dropdown
                .findContentView(R.id.rvBaseCategory);
        if (categoryListView != null) {
            categoryAdapterlv = new CategoryAdapter(hostActivity);
            categoryListView.setAdapter(categoryAdapterlv);
            categoryAdapterlv.clearItems();
            categoryAdapterlv.notifyDataSetChanged();
            // Rows are numbered from 0: read-later first, then every other catalog in the order
            // returned. Each row is checked when updateBookAttribute reports that the book belongs
            // to that catalog.
            if (hostActivity != null) {
                boolean isSet = false;
                if (viewModel != null) {
                    isSet = viewModel.updateBookAttribute(hostActivity,
                            book.fileName,
                            hostActivity.getResources().getString(
                                    R.string.catalog_readlater));
                }
                categoryAdapterlv.addItem(
                        0,
                        hostActivity.getResources().getString(
                                R.string.catalog_readlater),
                        R.mipmap.favorites, isSet);
                if (list != null) {
                    int i = 1;
                    for (LocalFileInfo file : list) {
                        if (hostActivity != null
                                && !hostActivity
                                .getResources()
                                .getString(R.string.catalog_readlater)
                                .equals(file.path)) {
                            boolean isSetFile = false;
                            if (viewModel != null) {
                                isSetFile = viewModel.updateBookAttribute(
                                        hostActivity, book.fileName, file.path);
                            }
                            categoryAdapterlv.addItem(i++, file.path,
                                    R.mipmap.directory, isSetFile);
                        }
                    }
                }
            }
            categoryAdapterlv.notifyDataSetChanged();
            // A positive maxHeight caps the dropdown height; with 0 or less the list keeps its
            // measured size.
            if (maxHeight > 0) {
                fitListViewToContent(categoryListView, maxHeight);
            }
            categoryListView.measure(View.MeasureSpec.AT_MOST,
                    View.MeasureSpec.AT_MOST);
            int listWidth = categoryListView.getMeasuredWidth();
            int listHeight = categoryListView.getMeasuredHeight();

            // Taps on rows toggle the book's membership through CategoryItemClickListener. That
            // listener also rewrites the catalog names in the banner_start_show view passed in.
            categoryListView
                    .setOnItemClickListener(new CategoryItemClickListener(
                            categoryAdapterlv, book, banner_start_show));
        }

    }

    /**
     * Runs off the main thread once a download reaches 100. An AZW book is converted once to its
     * converted path, and conversion is skipped when that file already exists. The record's value
     * is set to 1 and its tag to the current time in milliseconds. The stored local book count is
     * reset from the view model's count only when that count is not negative.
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
                if (countLocalBooks >= 0) {
                    PreferenceStore.resetBookCount(hostActivity, countLocalBooks);
                }
            }
        }
    }

    /**
     * Writes the local and cloud counts as "<n> <suffix>" and the per-format counts two to a line.
     * Example with three formats: "EPUB(3)" comes first; count 1 is odd, so " PDF(2)" follows;
     * count 2 is even, so a line break comes before "TXT(1)". Without an activity, the literal
     * suffix fallback is used.
     */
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
     * Called on a background thread by postStatusUpdate. The counts are read there, and only the
     * text update is posted to the UI thread.
     */
    private void refreshBookCounts(final TextView localBooksView,
                                   final TextView cloudBooksView,
                                   final TextView localFormatsView) {
        if (viewModel != null && hostActivity != null) {
            final BookCounts bookCounts = viewModel.countBooksBySource(hostActivity);
            TaskExecutor.getInstance().runOnUiThread(() -> updateBookCountsText(bookCounts, localBooksView, cloudBooksView, localFormatsView));
        }
    }

    /**
     * Shows the day count with its suffix, or the collecting text when the count is 0 or negative.
     * The string literals are used only when no activity is attached.
     */
    private void showReadingDays(final TextView cloudDaysView, final int daysCount) {
        if (cloudDaysView != null) {
            final String resourceText = (hostActivity == null) ? "天" : hostActivity.getResources().getString(R.string.string_day);
            final String defaultText = (hostActivity == null) ? "统计中 ..." : hostActivity.getResources().getString(R.string.string_collecting);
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

    /**
     * Background step of postReadingDaysUpdate. The number shown in the month-days field comes
     * from viewModel.countCloudBooks, and the text is set on the UI thread.
     */
    private void refreshReadingDays(final TextView cloudDaysView) {
        final int daysCount = viewModel.countCloudBooks(hostActivity);
        TaskExecutor.getInstance().runOnUiThread(() -> showReadingDays(cloudDaysView, daysCount));
    }

    /**
     * Treats the incoming value as seconds and formats it as m:ss, or as h:mm:ss from one hour up.
     * Examples: 125 is 2 minutes 5 seconds, shown as "2:05"; 3725 is 62 minutes, which becomes 1
     * hour 2 minutes, plus 5 seconds, shown as "1:02:05". Zero shows "0:00".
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

    /**
     * Background step for today's reading time. Unlike showReadingTime, a zero value is shown as
     * "0:00" rather than the collecting text.
     */
    private void refreshReadingTime(final TextView localTimeView) {
        final int customSortId = viewModel.getReadingTimeToday(hostActivity);
        TaskExecutor.getInstance().runOnUiThread(() -> formatDuration(localTimeView, customSortId));
    }

    /**
     * Same h:mm:ss layout as formatDuration, but a value of 0 or less shows the collecting text.
     * Example: 4000 s is 66 minutes, so hrs 1 and min 6, with 40 seconds left, shown as "1:06:40".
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

    /**
     * The month total in this field comes from viewModel.countReadingBooks and is formatted as a
     * time by showReadingTime.
     */
    private void refreshReadingMinutes(final TextView localTimeView) {
        final int uid = viewModel.countReadingBooks(hostActivity);
        TaskExecutor.getInstance().runOnUiThread(() -> showReadingTime(localTimeView, uid));
    }

    /**
     * Callback target for loadBookCover in the read-history strip. Each cell captured its own
     * ImageView, so the record argument is not needed.
     */
    private static void setCoverBitmap(final ImageView imageView, BookRecord item, Bitmap bitmap) {
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Fills the yearly summary on the UI thread: days read from offset, total reading seconds from
     * position, and books read from the size of history. Each falls back to the collecting text
     * when its value is not positive or the history is empty. It then rebuilds the strip of
     * covers, one cell per history entry.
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
                    return;
                }

                // Cells are a quarter of the shorter screen side tall and three quarters of that
                // wide. On a 1080 x 2400 screen that is min(600, 270) = 270 px high by 202 px
                // wide.
                final int screenHeight = hostActivity.getWindowManager().getDefaultDisplay().getHeight();
                final int screenWidth = hostActivity.getWindowManager().getDefaultDisplay().getWidth();

                int cellHeight = screenHeight / 4;
                int cellWidth = screenWidth / 4;

                if (cellHeight > cellWidth) {
                    cellHeight = cellWidth;
                }

                final int bookCellWidth = cellHeight*3/4;
                // Old cells are removed first, so opening the popup again does not stack covers.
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
                                    // Each history entry is a file name wrapped in a new
                                    // BookRecord, and its cover loads asynchronously through the
                                    // view model. The cell is added straight away and gets its
                                    // bitmap when the callback fires.
                                    BookRecord item = new BookRecord(attrName);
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

    /**
     * Background step of postBadgeUpdate. The statistics are read here, and showBookSummary runs
     * on the UI thread with the result.
     */
    private void refreshBookSummary(final TextView localDaysView, final TextView localTimeView, final TextView localCountView, final LinearLayout summaryLayout) {
        final ReadingProgress pageAnimation = viewModel.getReadingStats(hostActivity);
        TaskExecutor.getInstance().runOnUiThread(() -> showBookSummary(pageAnimation, localDaysView, localTimeView, localCountView, summaryLayout));
    }

    /**
     * Refreshes the banner ad for the host activity unless PreferenceStore reports a storage
     * mismatch; it makes no cloud call.
     */
    private void ensureCloudLogin() {
        if (PreferenceStore.isStorageMismatch(getContext())) {
            return;
        }

        if (null != bannerAdController && hostActivity != null) {
            bannerAdController.refreshAdFor(hostActivity);
        }
    }

    /**
     * Deals with the static handoff fields when the screen starts. A non-empty pendingFilePath is
     * opened directly, after AZW is converted to EPUB in the temp folder. A non-empty
     * categoryFilter URI is copied to the temp folder and opened the same way, or passed to the
     * reader as BOOK_URI if the copy fails. With neither set, the shelf is reloaded or the open
     * search is repeated. Each open uses request code 3001, so onActivityResult can delete the
     * temporary files.
     */
    private void openPendingBook() {
        if (pendingFilePath.length() > 0) {
            File file = new File(pendingFilePath);

            // A missing file, or a call made while returning from the reader (isLoading), only
            // reloads the list; pendingFilePath keeps its value.
            if (!file.exists() || true == isLoading) {
                viewModel.reloadBooksAsync(hostActivity, viewModel.getSortOrderLiveData().getValue());
                return;
            }

            if (BookFileUtils.isAzwFormat(pendingFilePath)) {
                final String fileName = file.getName();
                if (fileName != null) {
                    // The converted EPUB is written to <root>/temp as "<name>.epub", for example
                    // book.azw3 becomes temp/book.azw3.epub. It is recorded in convertedFilePath
                    // for later deletion. If conversion fails, the original path is opened
                    // instead.
                    final String tmpDir = StoragePaths.getRootDirPath(hostActivity) + "/temp";
                    convertedFilePath = tmpDir + "/" + fileName + ".epub";

                    if (true == BookMangler.converAzwBook(pendingFilePath, convertedFilePath)) {
                        pendingFilePath = convertedFilePath;
                    }
                }
            }

            final BookRecord item = AddBookFromDirsActivity.parseBookInfo(pendingFilePath, "");
            // Fallback language is "zh" when the file cannot be parsed or its parsed record has a
            // non-zero createdTime; otherwise it is the parsed record's publisher field.
            final String bookLangCode = (item == null || item.createdTime != 0L) ? "zh" : item.publisher;

            Intent readerView = new Intent(hostActivity, ReaderViewActivity.class);
            readerView.putExtra("BOOK_NAME", pendingFilePath);

            // Exist in catalog
            final BookRecord record = adapter.getCatalogEntry(pendingFilePath);
            // A shelf entry supplies the title, author, format, password and id. Fields it lacks
            // fall back to "Unknown", false or an empty string, and the language falls back to
            // bookLangCode.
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
                // Not on the shelf: the title is the text after the last '/'. The format comes
                // from the extension, or else from the parsed record, and the fixed BOOK_ID
                // 1000000 is sent.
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

            // Cleared before the reader starts, so the next onStart does not open the same book
            // again.
            pendingFilePath = "";

            startActivityForResult(readerView, 3001);
        } else if (categoryFilter.length() > 0) {
            // While returning from the reader, a handed-over URI is not copied again; only the
            // list is reloaded.
            if (true == isLoading) {
                viewModel.reloadBooksAsync(hostActivity, viewModel.getSortOrderLiveData().getValue());
                return;
            }

            String savePath = null;
            // The temp copy keeps the file name from the URI's path, placed in the app's temp
            // folder.
            Uri uri = Uri.parse(categoryFilter);
            if (uri != null) {
                savePath = StoragePaths.getTempDir(hostActivity) + "/" + BookFileUtils.getFileName(uri.getPath());
            }

            if (copyUriToFile(categoryFilter, savePath)) {
                // The copy is remembered as coverCropPath, so onActivityResult deletes it when the
                // reader returns.
                coverCropPath = savePath;
                pendingFilePath = savePath;
                if (BookFileUtils.isAzwFormat(pendingFilePath) && pendingFilePath != null) {
                    // In this branch the EPUB is written next to the copy as "<copy>.epub" and
                    // tracked in convertedFilePath for deletion.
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

                // Both handoff fields are cleared before the reader starts, so this URI is not
                // handled twice.
                pendingFilePath = "";
                categoryFilter = "";
                startActivityForResult(readerView, 3001);
            } else {
                // Continue to read book from uri
                Intent readerView = new Intent(hostActivity, ReaderViewActivity.class);
                // When the URI cannot be copied, the reader gets it as BOOK_URI, with language
                // "zh", the format taken from pendingFilePath's extension, and the fixed id
                // 1000000.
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
            // A search is repeated while the search bar is open with a query. Otherwise the whole
            // list is reloaded in the current sort order.
            if (true == initialized && searchView != null && searchVisible && currentSearchText != null && currentSearchText.length() > 0) {
                // The stored query is searched as typed, while the search box itself submits the
                // lower-cased form.
                viewModel.searchBooksAsync(hostActivity, currentSearchText);
            } else {
                viewModel.reloadBooksAsync(hostActivity, viewModel.getSortOrderLiveData().getValue());
            }
        }
    }

    /**
     * Adds a file that already sits in the books folder. At the book limit it shows a toast and
     * returns false without touching the database. The tag id passed on is the current time in
     * milliseconds.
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

    /**
     * Moves books from one catalog id to another and tells the cloud about it. Ids below 0, such
     * as the -1 that getBookIdByPath returns for an unknown name, make it do nothing.
     */
    private void updateBookAndSync(final String origName, long srcId, long dstId) {
        if (srcId < 0 || dstId < 0) {
            return;
        }

        if (viewModel != null) {
            viewModel.replaceTag(hostActivity, srcId, dstId);
            sendCloudAction("actionMod", origName);
            cloudPushAction("actionSyncBookShelfAdd", "ALL");
        }
    }

    /**
     * Returns false for a file already on the shelf (with a toast when showMessage is set), for an
     * unparsable file, for a failed insert, and for any exception. It returns true only when the
     * view model gives back a row id of 0 or more. The stored cover is a fifth of the screen
     * height tall with a 3:4 ratio; for example a 2400 px screen gives 480 x 360.
     */
    private boolean addBookFile(String filePath, boolean showMessage, long tagId) {
        long sqliteLongId = -1;
        try {
            if (viewModel.hasBook(hostActivity, filePath)) {
                if (showMessage && hostActivity != null) {
                    Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.already_added, new File(filePath).getName()), Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            final BookRecord record = AddBookFromDirsActivity.parseBookInfo(filePath, "");
            if (record == null) {
                return false;
            }

            final int cellHeight = (getResources().getDisplayMetrics()).heightPixels / 5;
            final int bookCellWidth = cellHeight*3/4;

            final byte[] coverData = AddBookFromDirsActivity.getBookCover(filePath, record, bookCellWidth, cellHeight);
            sqliteLongId = viewModel.addBook(hostActivity, filePath, record, coverData, tagId);

            if (sqliteLongId > -1) {
                return true;
            }
        } catch (Exception exception) {
        }
        return false;
    }

    /**
     * The catalog editor uses this to rename a catalog. updateBookSource gets the old name and the
     * new name (the second argument), then actionMod and a full shelf push tell the cloud.
     */
    final void renameBook(final String filePath, final String author) {
        if (viewModel != null) {
            viewModel.updateBookSource(hostActivity, filePath, author);
            sendCloudAction("actionMod", filePath);
            cloudPushAction("actionSyncBookShelfAdd", "ALL");
        }
    }

    /**
     * Sets up cloud sync when it is enabled. Stored type 0 uses the ReaderServiceManager callback,
     * type 1 uses BaiduCloudStorage, and any other type leaves no provider. A client is created if
     * none exists, and login or sync runs one second later.
     */
    private void initCloudClient() {
        if (!PreferenceStore.isCloudSyncEnabled(hostActivity)) {
            return;
        }

        if (cloudSyncManager != null) {
            // A provider whose version differs from the stored type is dropped and chosen again,
            // so a change of sync type takes effect on the next onStart.
            if (cloudSyncManager.getVersion() != PreferenceStore.getCloudSyncType(hostActivity)) {
                cloudSyncManager = null;
            }
        }

        if (cloudSyncManager == null) {
            if (PreferenceStore.getCloudSyncType(hostActivity) == 0) {
                cloudSyncManager = ReaderServiceManager.getInstance().getCallback();
            } else if (PreferenceStore.getCloudSyncType(hostActivity) == 1) {
                // 百度网盘
                cloudSyncManager = BaiduCloudStorage.getInstance();
            } else {
                cloudSyncManager = null;
            }
        }

        if (cloudSync == null) {
            cloudSync = new CloudSyncClient(hostActivity);
        }

        // Login or sync runs one second later on the executor, after onStart has returned.
        TaskExecutor.getInstance().runDelayed(this::loginOrSyncCloud, 1000L);
    }

    /**
     * Removes the first tracked view whose tagged record has the same file name. The loop stops
     * after one match, which suffices because each add is preceded by this call.
     */
    private void removeDownloadingView(BookRecord record) {
        if (allViews == null || record == null || record.fileName == null) return;
        List<View> temp = new ArrayList<>();
        for (View view : allViews) {
            BookRecord tag = (BookRecord) view.getTag(R.id.progressBarCloudDownload);
            if (tag == null) continue;
            if (tag.fileName != null && tag.fileName.equals(record.fileName)) {
                temp.add(view);
                break;
            }
        }
        if (temp.size() > 0) {
            for (View view : temp) {
                allViews.remove(view);
            }
        }
        temp.clear();
    }

    /**
     * Shows the book's catalog dropdown on the main thread. The ints reach showCategoryMenu
     * shifted by one place: autoCloseMilliSecond becomes the menu's x, x becomes its y, and y
     * becomes its maxHeight. showBookOptionsPopup passes posX, posY and the remaining height in
     * that order.
     */
    private void postCategoryMenu(View view, TextView status_text_view, BookRecord book, int autoCloseMilliSecond, int x, int y) {
        if (hostActivity == null) return;
        // Remembers the view that opened the dropdown.
        pendingItemView = view;
        TaskExecutor.getInstance().runOnMainThread(() -> {
            showCategoryMenu(view, autoCloseMilliSecond, x, book, y, status_text_view);
        });
    }

    /**
     * Empties both handoff fields and blocks further import of them until onStart sees a new
     * handoff.
     */
    private void clearPendingImport() {
        pendingFilePath = "";
        categoryFilter = "";
        pendingAddBlocked = true;
    }

    /**
     * Hiding the bar while it holds a query reloads the full list, which drops the search filter.
     * Showing the bar does not search until a query is submitted.
     */
    private void toggleSearch() {
        if (searchVisible) {
            searchVisible = false;
            if (searchView != null) searchView.setVisibility(View.GONE);
            if (currentSearchText != null && currentSearchText.length() > 0) {
                // 清除之前加过的关键词
                viewModel.reloadBooksAsync(hostActivity, viewModel.getSortOrderLiveData().getValue());
            }
        } else {                    // 当前没有显示
            searchVisible = true;
            if (searchView != null) searchView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the client's sync with the provider, then fetches the whole shelf if the sync
     * interval has passed. Both steps need a provider and a client.
     */
    private void startCloudSync() {
        if (cloudSyncManager != null && cloudSync != null) {
            cloudSync.startSync(cloudSyncManager);
            syncBookShelfIfDue();
        }
    }

    /**
     * Keeps currentCatalog valid after a catalog is renamed, merged or deleted. It acts only when
     * previous_name is the selected catalog; a null new_name, as on deletion, selects the
     * all-books catalog instead. The choice is saved, shown on actionButton, passed to selectTag,
     * and the list is reloaded.
     */
    final void renameCatalog(String previous_name, String new_name, CatalogAdapter adapter) {
        if (previous_name == null || adapter == null) return;
        if (new_name == null) {
            if (hostActivity == null) return;
            new_name = hostActivity.getResources().getString(R.string.catalog_total);
            if (new_name == null) return;
        }

        // 如果是当前选中的，修改成新的名称
        boolean isCurrentCatalog = currentCatalog != null && previous_name.equals(currentCatalog);
        if (!isCurrentCatalog) return;

        currentCatalog = new_name;
        PreferenceStore.setCurrentBookCatalog2(hostActivity, currentCatalog);
        adapter.setSelectedName(currentCatalog);

        if (actionButton != null) actionButton.setText(currentCatalog);

        // 重新加载数据了
        if (viewModel == null || hostActivity == null) return;
        viewModel.selectTag(hostActivity, currentCatalog);
        viewModel.reloadBooksAsync(hostActivity, viewModel.getSortOrderLiveData().getValue());
    }

    /**
     * Limits full shelf fetches by the process-wide myreader.lastBookShelfSyncTime. When a fetch
     * is due it stores the current time, fetches everything, then runs syncAllAndShelf and
     * syncActions; otherwise it does nothing.
     */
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
        // Example: with the last fetch 600 s ago, network type 2 (limit 300 s) syncs, while any
        // other type (limit 1800 s) skips.
        if ((now - lastRefreshTime) / 1_000 >= homeFragmentRemoteRequestInterval) {
            lastRefreshTime = now;

            // The time is written back before the fetch starts, so a second call shortly after is
            // skipped even while the first fetch runs.
            myreader.lastBookShelfSyncTime = now;
        } else {
            skipSync = true;
        }
        if (!skipSync) {
            if (cloudSync != null) {
                AppLogger.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM, "cloudSyncBookShelf : doing real sync!");
                cloudSync.fetchAll(cloudSyncManager);
            }
            cloudStartSync();
            cloudForceSync();
        }
    }

    /**
     * Runs recordBookOpened off the main thread, because it may convert an AZW file and writes to
     * the database.
     */
    private void postRecordOpened(String fullFilePath) {
        TaskExecutor.getInstance().runInBackground(() -> {
            recordBookOpened(fullFilePath);
        });
    }

    /**
     * Fetches the whole shelf at once when the flag is set, without checking the interval. It
     * still records the time, so syncBookShelfIfDue waits a full interval after it.
     */
    private void syncCloudIfForced(boolean forceSyncWhenOpen) {
        if (forceSyncWhenOpen && cloudSync != null) {
            lastRefreshTime = System.currentTimeMillis();
            cloudSync.fetchAll(cloudSyncManager);
            myreader.lastBookShelfSyncTime = lastRefreshTime;
        }
    }

    /**
     * All three views, the view model and the activity must be present, or nothing is posted.
     */
    private void postStatusUpdate(TextView totalBooksTextView, TextView readingSummaryTextView, TextView progressSummaryTextView) {
        if (totalBooksTextView == null || readingSummaryTextView == null || progressSummaryTextView == null || viewModel == null || hostActivity == null)
            return;
        TaskExecutor.getInstance().runInBackground(() -> {
            refreshBookCounts(totalBooksTextView, readingSummaryTextView, progressSummaryTextView);
        });
    }

    private void deleteRemoteFile(String path) {
        if (cloudSyncManager != null && cloudSync != null) {
            cloudSync.deleteRemote(cloudSyncManager, path);
        }
    }

    private void postReadingDaysUpdate(TextView readingDaysTextView) {
        if (readingDaysTextView == null || viewModel == null) return;
        TaskExecutor.getInstance().runInBackground(() -> {
            refreshReadingDays(readingDaysTextView);
        });
    }

    /**
     * Sends the current list's records to the cloud shelf. Nothing happens without a provider and
     * a client.
     */
    private void syncBookShelfEntries() {
        if (cloudSyncManager == null || cloudSync == null) return;
        List<BookRecord> books = viewModel.getBooks();
        if (books != null && books.size() > 0) {
            List<BookRecord> new_entries = new ArrayList<>();
            for (BookRecord book : books) {
                // Records whose progress is 2 are left out. The list from getBooks() is the shown
                // list and stays as it is, and nothing is sent when every record was filtered out.
                if (book.progress != 2)
                    new_entries.add(book);
            }
            if (new_entries.size() > 0) {
                cloudSync.syncBookShelf(cloudSyncManager, new_entries);
            }
        }
    }

    private void postReadingTimeUpdate(TextView readingTimeTextView) {
        if (readingTimeTextView == null || viewModel == null) return;
        TaskExecutor.getInstance().runInBackground(() -> {
            refreshReadingTime(readingTimeTextView);
        });
    }

    /**
     * Runs ten minutes after a BOOKSHELF_CHECK broadcast. It clears checkPending first, so the
     * next broadcast can schedule another run, then asks the client to sync everything.
     */
    private void runSyncAll() {
        synchronized (checkPending) {
            checkPending = false;
        }
        if (cloudSyncManager != null && cloudSync != null) {
            cloudSync.syncAll(cloudSyncManager);
        }
    }

    private void postReadingMinutesUpdate(TextView readingMinutesTextView) {
        if (readingMinutesTextView == null || viewModel == null) return;
        TaskExecutor.getInstance().runInBackground(() -> {
            refreshReadingMinutes(readingMinutesTextView);
        });
    }

    /**
     * Sends the record with its file name, the text after the last '/', and its full path. For
     * example "/a/b/book.epub" is sent as "book.epub".
     */
    private void uploadFileToCloud(String path) {
        if (cloudSyncManager == null || cloudSync == null) return;
        String filename = path.substring(path.lastIndexOf("/") + 1);
        cloudSync.syncRecord(cloudSyncManager, filename, path);
    }

    private void postBadgeUpdate(TextView readingDaysTextView, TextView readingTimeTextView, TextView readingMinutesTextView, LinearLayout layoutViewToUpdate) {
        if (readingDaysTextView == null || readingTimeTextView == null || readingMinutesTextView == null || viewModel == null || hostActivity == null)
            return;
        TaskExecutor.getInstance().runInBackground(() -> {
            refreshBookSummary(readingDaysTextView, readingTimeTextView, readingMinutesTextView, layoutViewToUpdate);
        });
    }

    private void syncItemToCloud(String item_name) {
        if (cloudSyncManager != null && cloudSync != null) {
            cloudSync.syncItem(cloudSyncManager, item_name);
        }
    }

    /**
     * Replaces this screen by starting MainActivity and finishing the host. onStart calls it when
     * PreferenceStore reports imported or local books, and it is skipped when the fragment is not
     * attached.
     */
    private void openMainActivity() {
        if (isAdded()) {
            startActivity(new Intent(hostActivity, MainActivity.class));
            hostActivity.finish();
        }
    }

    /**
     * Returns an empty list when there is no view model; otherwise it returns whatever
     * getAllBookInfos gives.
     */
    private List<LocalFileInfo> getBooksList() {
        List<LocalFileInfo> res = new ArrayList<>();
        if (viewModel != null) {
            res = viewModel.getAllBookInfos(hostActivity);
        }
        return res;
    }

    private String getCoverPath(String path_name) {
        if (path_name == null || path_name.isEmpty()) return null;
        String name = path_name.substring(path_name.lastIndexOf('/') + 1);
        if (name.isEmpty()) return null;
        String cover_path;
        if (storageRoot == null || storageRoot.isEmpty())
            storageRoot = StoragePaths.getRootDirPath(hostActivity);
        if (storageRoot != null && !storageRoot.isEmpty()) {
            cover_path = storageRoot + "/books/" + name + ".jpeg";
        } else {
            cover_path = path_name + ".jpeg";
        }
        return cover_path;
    }

    /**
     * Decodes the cover through the instrumented BitmapFactory. It returns null when the path is
     * empty, the file is missing, or decoding fails.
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
        // Height in pixels of the default display, read through WindowManager; a null context
        // gives 1.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getHeight();
    }
    /**
     * Calls the view model's removeBook with the given name, then queues an actionAdd cloud
     * action. The catalog editor calls it with a new catalog name and then looks the name up to
     * see whether the catalog now exists.
     */
    private void addBookToShelf(String filePath) {
        if (viewModel != null) {
            viewModel.removeBook(hostActivity, filePath);
            sendCloudAction("actionAdd", filePath);
        }
    }

    /**
     * Width counterpart of getScreenHeight; also returns 1 for a null context. GridAdapter uses it
     * for cell width when no activity is attached.
     */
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
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect. Any
        // failure, such as a null activity, is printed and the bar keeps its colour.
        try {
            Window window = activity.getWindow();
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
        // Together with sendCloudAction, cloudForceSync and cloudPushAction, this needs only the
        // client; the provider is passed on even when it is null.
        if (cloudSync != null) {
            cloudSync.syncAllAndShelf(cloudSyncManager);
        }
    }

    /**
     * Queues a named action, such as actionAdd, actionMod, actionDel or actionReloadTags, with its
     * parameter through syncData.
     */
    private void sendCloudAction(String actionName, String param){
        if (cloudSync != null) {
            cloudSync.syncData(cloudSyncManager, actionName, param);
        }
    }

    /**
     * Builds the rows of the total-books popup: the local count at index 0, the cloud count at 1,
     * then one row per format from index 2 with the format name in upper case. Nothing is added
     * when there is no view model or activity, or counting returns null. The literal labels are
     * used only without an activity.
     */
    private void addModeFilterItems(List<FilterItem> filterItems) {
        if (filterItems == null) return;
        BookCounts counts = null;
        if (viewModel != null && hostActivity != null) {
            counts = viewModel.countBooksBySource(hostActivity);
        }
        if (counts == null) return;
        String string = "本地";
        if (hostActivity != null)
            string = hostActivity.getResources().getString(R.string.booklist_mode_local);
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

    /**
     * Pushes actions queued through syncData and syncUpload via syncActions.
     */
    private void cloudForceSync(){
        if (cloudSync != null) {
            cloudSync.syncActions(cloudSyncManager);
        }
    }

    /**
     * Hides the soft keyboard using the edit field's window token; called after catalog edits so
     * the keyboard does not stay over the popup.
     */
    final void hideKeyboardFromEdit(Activity hostActivity, EditText searchKeywordEditText) {
        if (hostActivity == null) return;
        InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && searchKeywordEditText != null)
            imm.hideSoftInputFromWindow(searchKeywordEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Uploads a named action through syncUpload. After a catalog membership change the catalog
     * code sends actionSyncBookShelfAdd with "ALL".
     */
    final void cloudPushAction(String actionName, String param){
        if (cloudSync != null) {
            cloudSync.syncUpload(cloudSyncManager, actionName, param);
        }
    }
    /**************************************************************************
     * private function define                                              *
     *************************************************************************/

    private void hideKeyboardFromView(Activity hostActivity, TextView tv) {
        // Same as hideKeyboardFromEdit, for any TextView, such as the one passed to an editor
        // action listener.
        if (hostActivity == null) return;
        InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && tv != null)
            imm.hideSoftInputFromWindow(tv.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The import choice of the import dialog. It copies the handed-over file or URI into the books
     * folder and adds it. It refuses, each time with a toast, when the book limit is reached, the
     * file is missing, a book of that name is already there, or the copy fails. Every path ends
     * with a reload and clearPendingImport.
     */
    private void addPendingBook() {
        if (!PreferenceStore.canAddBook(hostActivity)) {
            if (hostActivity != null) Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.books_limit_reached), Toast.LENGTH_SHORT).show();
            clearPendingImport();
            viewModel.reloadBooksAsync(hostActivity, viewModel.getSortOrderLiveData().getValue());
            return;
        }

        if (pendingFilePath.length() > 0) {
        // 创建File对象
            File fileToRead = new File(pendingFilePath);
            // 检查文件是否存在
            if (!fileToRead.exists() || pendingAddBlocked) {
                // No "add failed" toast is shown when the import had already been blocked.
                if (!pendingAddBlocked && hostActivity != null)
                    Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.add_failed), Toast.LENGTH_SHORT).show();
            } else {
                String name = fileToRead.getName();
                // The copy keeps its file name in the books folder, so importing the same name
                // twice is caught by hasBook on the target path before anything is copied.
                String localName = StoragePaths.getBooksDir(hostActivity) + "/" + name;
                File localFile = new File(localName);
                if (viewModel.hasBook(hostActivity, localName)) {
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
            // A URI is used only when no file path was handed over, and only while imports are not
            // blocked.
            if (categoryFilter.length() > 0 && !pendingAddBlocked) {
                Uri fileUri = Uri.parse(categoryFilter);
                if (fileUri != null) {
                    String path = fileUri.getPath();
                    // The target name is the file name from the URI's path, placed in the books
                    // folder like a file import.
                    path = BookFileUtils.getFileName(path);
                    String localName = StoragePaths.getBooksDir(hostActivity) + "/" + path;
                    File localFile = new File(localName);
                    if (viewModel.hasBook(hostActivity, localName)) {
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
        viewModel.reloadBooksAsync(hostActivity, viewModel.getSortOrderLiveData().getValue());
        clearPendingImport();
    }

    /**
     * Catalog chooser for the catalog button. The list starts with CatalogAdapter's fixed rows; a
     * tap on any row except the add row selects that catalog, saves it, selects its tag and
     * reloads. A long press on the all-books row or a user catalog opens a bottom menu to delete
     * or reset, rename, or merge. totalHeight and heightExtra are the x and y given by the caller,
     * and spaceBarHeight is the list height cap.
     */
    private void showCatalogPopup(Activity owner, View toolbar, int catalogBoxRes, boolean animSteady, boolean outsideTouchable, int totalHeight, int heightExtra, int spaceBarHeight) {
        // 弹出窗体
        AnimatedPopupWindow popupWindow = new AnimatedPopupWindow(owner, catalogBoxRes, false, outsideTouchable);
        popupWindow.setFocusable(true);

        // 适配类型
        ListView catalogTypesListView = (ListView) popupWindow.findContentView(R.id.listViewSortMethod);
        String addCatalogText = owner.getResources().getString(R.string.catalog_add);
        String openCatalogEditor = owner.getResources().getString(R.string.catalog_add);

        if (catalogTypesListView != null) {
            // The second argument becomes the adapter's height cap, which it reuses when it refits
            // the list after an inline add.
            final CatalogAdapter catalogAdapter = new CatalogAdapter(catalogTypesListView, spaceBarHeight);
            catalogTypesListView.setAdapter(catalogAdapter);
            if (spaceBarHeight > 0) {
                fitListViewToContent(catalogTypesListView, spaceBarHeight);
            }

            // 弹出选单
            if (toolbar != null) {
                popupWindow.showDropDown(toolbar, totalHeight, heightExtra);
            } else {
                popupWindow.showAtTopLeft(totalHeight, heightExtra);
            }

            // item-click
            catalogTypesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long clickedItemId) {
                    String clickItem = catalogAdapter.getItem(position).getPath();

                    // The add row holds an edit field handled inside the adapter, so a tap on it
                    // does not select anything.
                    if (addCatalogText == null || !clickItem.equals(addCatalogText)) {
                        catalogAdapter.setSelectedName(clickItem);
                        catalogAdapter.notifyDataSetChanged();

                        popupWindow.dismiss();

                        if (viewModel == null) return;

                        // currentCatalog changes only when a different row is picked, but the tag
                        // is selected and the list reloaded in both cases.
                        if (!currentCatalog.equals(clickItem)) {
                            // 更改当前catalog
                            if (actionButton != null) {
                                actionButton.setText(clickItem);
                            }

                            currentCatalog = clickItem;
                            PreferenceStore.setCurrentBookCatalog2(hostActivity, currentCatalog);
                        }
                        viewModel.selectTag(hostActivity, currentCatalog);
                        viewModel.reloadBooksAsync(hostActivity, viewModel.getSortOrderLiveData().getValue());
                    }
                }
            });

            catalogTypesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int i, long id) {
                    // Rows of user catalogs reach the bottom menu, and so does the all-books row
                    // at 1, which gets a reset option instead of delete.
                    List<LocalFileInfo> items = catalogAdapter.items;
                    // The add and read-later rows (0 and 2) take no long-click menu. Other positions map
                    // to items[i], as the adapter keeps its fixed rows in items.
                    if (items != null && items.size() > 2 && (i == 1 || i > 2)) {
                        int type_index = i;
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

                        // The all-books row gets reset in place of delete, and no rename or merge
                        // handler is attached for it.
                        final boolean is_selected_allbooks = (selectedItem.equals(owner.getResources().getString(R.string.catalog_total)));
                        final int item_index = type_index;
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
                                    // The view model is checked first, because the rename writes
                                    // through it.
                                    if (viewModel == null) return;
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
                                            // An empty name does nothing, and the dialog still
                                            // closes.
                                            if (new_catalog_name.isEmpty()) return;
                                            hideKeyboardFromEdit(owner, input);
                                            if (getBookInfo(new_catalog_name) != null) {  // an existing name: merge into it
                                                showMergeDialog(catalogTypesListView, catalogAdapter, spaceBarHeight, selectedItem, getBookIdByPath(selectedItem), item_index, new_catalog_name);
                                                return;
                                            }
                                            // 走远程更新
                                            viewModel.updateBookSource(hostActivity, selectedItem, new_catalog_name);
                                            // Other devices are told to reload their tags. The row
                                            // is renamed in place, and if it was the selected
                                            // catalog the selection follows the new name before
                                            // the list is refitted.
                                            sendCloudAction("actionReloadTags", "ALL");
                                            catalogAdapter.items.get(item_index).path = new_catalog_name;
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
                            // Merge opens the same rename dialog. Typing an existing catalog name
                            // there is what leads to the merge dialog.
                            merge_catalog_button.setOnClickListener(v -> rename_catalog_button.performClick());
                        }

                        // 删除按钮
                        delete_button.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (viewModel == null) return;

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
                                                // remained_tags holds the unclassified catalog's
                                                // name in the reset branch and is null otherwise.
                                                String remained_tags = null;
                                                boolean delete_action = true;
                                                // A normal catalog is removed from its books and
                                                // deleted (deleteBookAndSync pushes the shelf when
                                                // books changed). Resetting all books clears the
                                                // unclassified tag, always pushes, and keeps the
                                                // list entry.
                                                if (!is_selected_allbooks) {// 如果不是全部书目
                                                    deleteBookAndSync(getBookIdByPath(selectedItem));
                                                    renameCatalog(selectedItem, null, catalogAdapter);
                                                } else {
                                                    remained_tags = owner.getResources().getString(R.string.catalog_unclassed);
                                                    viewModel.removeTagFromBooks(hostActivity, getBookIdByPath(remained_tags));
                                                    cloudPushAction("actionSyncBookShelfAdd", "ALL");
                                                    delete_action = false;
                                                }

                                                if (delete_action) {
                                                    // 删除当前选中Item
                                                    if (item_index >= 0 && item_index < catalogAdapter.getCount()) catalogAdapter.items.remove(item_index);
                                                }
                                                // A tag reload is requested in both branches, and
                                                // the list is refitted to the height cap after any
                                                // row removal.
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
                                // The confirmation dialog is widened to the full window width once
                                // it is shown.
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

                        // The action menu opens at the bottom of the screen. The long press is
                        // consumed whether or not the user picks an action.
                        popupWindow.showAtGravity(Gravity.BOTTOM);
                        // Returning true consumes the long press. Returning false for the add and
                        // read-later rows leaves the press unconsumed.
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Deletes a catalog by id. It removes the catalog's tag from its books, deletes the catalog,
     * and sends actionDel with the catalog's name when the catalog was found. The shelf is pushed
     * only when some books lost the tag. The id is narrowed to int for the lookup.
     */
    final void deleteBookAndSync(long bookId) {
        if (viewModel != null) {
            LocalFileInfo info = viewModel.getBookInfoById(hostActivity, (int) bookId);
            int updated = viewModel.removeTagFromBooks(hostActivity, bookId);
            viewModel.deleteBookById(hostActivity, bookId);
            if (info != null) {
                sendCloudAction("actionDel", info.getName());
                if (updated > 0) {
                    cloudPushAction("actionSyncBookShelfAdd", "ALL");
                }
            }
        }
    }

    /**
     * Looks a catalog up by name. A non-null result means a catalog of that name exists, which the
     * add, rename and merge paths use to detect duplicates.
     */
    final LocalFileInfo getBookInfo(String name) {
        if (viewModel != null) {
            return viewModel.getBookInfoByPath(hostActivity, name);
        }
        return null;
    }

    /**
     * Like deleteBookAndSync, but the books' tags are left alone and no shelf push follows. It is
     * used after a merge has already moved the books.
     */
    private void deleteBookLocal(long bookId) {
        if (viewModel != null) {
            LocalFileInfo info = viewModel.getBookInfoById(hostActivity, (int) bookId);
            viewModel.deleteBookById(hostActivity, bookId);
            if (info != null) {
                sendCloudAction("actionDel", info.getName());
            }
        }
    }

    /**
     * A catalog's id is the lastModified field of its LocalFileInfo; -1 means no catalog of that
     * name.
     */
    private long getBookIdByPath(String name) {
        if (viewModel != null) {
            LocalFileInfo info = viewModel.getBookInfoByPath(hostActivity, name);
            if (info != null) {
                return info.lastModified;
            }
        }
        return -1;
    }

    /**
     * Asks whether to merge one catalog into an existing one. On confirm, books move from the
     * source id to the target id, the source catalog is deleted, its row is removed, and the
     * selection follows the target if the source was selected. The buttons are styled like the
     * rename dialog.
     */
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
                // A target that cannot be found when confirming cancels the merge, and nothing is
                // changed.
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

    private void showImportOptionsDialog(){
        // Asks what to do with a handed-over book: the positive button imports it into the shelf
        // through addPendingBook, and the negative button opens it through openPendingBook.
        // Dismissing the dialog any other way does neither.
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);

        // add a button
        builder.setPositiveButton(hostActivity.getResources().getString(R.string.import_bookshelf), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    addPendingBook();
                }
            });
        builder.setNegativeButton(hostActivity.getResources().getString(R.string.action_file_browser), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    openPendingBook();
                }
            });

        // set dialog title
        builder.setTitle(hostActivity.getResources().getString(R.string.import_external_book));

        // create alert dialog
        AlertDialog alertDialog = builder.create();

        // show it
        alertDialog.show();
        // The buttons are fetched after show(), because they exist only once the dialog has been
        // created and shown; then they are given equal weight and margins.
        Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button btnNagtive =  alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if(null!=btnPositive) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnPositive.getLayoutParams();
            params.gravity= Gravity.CENTER;
            params.setMargins(20,20,20,20);
            params.weight=10;
            btnPositive.setLayoutParams(params);
            btnPositive.setBackgroundColor(hostActivity.getResources().getColor(R.color.lightGray));
            btnPositive.setTextColor(hostActivity.getResources().getColor(R.color.colorBlack));
        }
        if(null!=btnNagtive){
            LinearLayout.LayoutParams params= (LinearLayout.LayoutParams) btnNagtive.getLayoutParams();
            params.gravity= Gravity.CENTER;
            params.setMargins(20,20,20,20);
            params.weight=10;
            btnNagtive.setLayoutParams(params);
            btnNagtive.setBackgroundColor(hostActivity.getResources().getColor(R.color.lightGray));
            btnNagtive.setTextColor(hostActivity.getResources().getColor(R.color.colorBlack));
        }
    }
    /**
     * Show book popupwindow
     */
    private void showBookOptionsPopup(BookActionListener listener, BookRecord book){
        // Inflate the custom layout/view
        final AnimatedPopupWindow popup = new AnimatedPopupWindow(hostActivity, R.layout.bs_bookoptions_popupwindow, true, true);
        // Book options sheet. Title, author and tags are edited in place and saved only when the
        // popup is dismissed, while delete, bookmark export and catalog selection act at once.
        popup.setFocusable(true);

        //-- Cancel action
        ImageView bookEditBackButton = (ImageView) popup.findContentView(R.id.imageViewBookOptionsBack);

        if(null!=bookEditBackButton) {
            bookEditBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.dismiss();
                }
            });
        }

        // Handling dismiss event
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            // Each field is compared with the record and reported to the listener only when it
            // changed. Title and author must also be non-empty; tags are compared in lower case
            // and sent even when empty. Closing through the delete button also runs this, so edits
            // are reported before the delete.
            @Override
            public void onDismiss() {
                EditText bookEditTitle = (EditText) popup.findContentView(R.id.editTextBookEditTitle);
                if(bookEditTitle!=null) {
                    if (!bookEditTitle.getText().toString().equals(book.title)) {
                        if (bookEditTitle.getText().toString().length() > 0)
                            listener.onBookAction(1, book, bookEditTitle.getText().toString(), false);
                    }
                }

                EditText bookEditAuthor = (EditText) popup.findContentView(R.id.editTextBookEditAuthor);
                if(bookEditAuthor!=null) {
                    if (!bookEditAuthor.getText().toString().equals(book.author)) {
                        if (bookEditAuthor.getText().toString().length() > 0)
                            listener.onBookAction(2, book, bookEditAuthor.getText().toString(), false);
                    }
                }

                EditText bookEditTags = (EditText) popup.findContentView(R.id.editTextBookEditTags);
                if(bookEditTags!=null) {
                    if (!bookEditTags.getText().toString().toLowerCase().equals(book.filePath)) {
                        if (bookEditTags.getText().toString().length() >= 0)
                            listener.onBookAction(4, book, bookEditTags.getText().toString(), false);
                    }
                }
            }
        });

        TextView bookEditTitle = (TextView) popup.findContentView(R.id.textViewBookOptionsTitle);
        if(null != bookEditTitle){
            bookEditTitle.setText(hostActivity.getResources().getString(R.string.bs_edit_title));
        }

        ImageView cover= (ImageView) popup.findContentView(R.id.imageViewBookOptionsBookCover);
        if(null != cover){
            // Shows the stored cover found through getCoverPath, or hides the image when no cover
            // can be loaded.
            Bitmap bitmap = loadCoverBitmap(getCoverPath(book.fileName));
            if(bitmap!=null){
                cover.setVisibility(View.VISIBLE);
                cover.setImageBitmap(bitmap);
            }else{
                cover.setVisibility(View.GONE);
            }
        }
        // Show title
        TextView titleDelete = (TextView) popup.findContentView(R.id.textViewBookDeleteTitle);
        if(null != titleDelete) {
            titleDelete.setText(hostActivity.getResources().getString(R.string.book_delete));
        }

        // delete button
        ImageButton bookEditDeleteButton = (ImageButton) popup.findContentView(R.id.imageButtonBookEditDelete);
        if(null != bookEditDeleteButton) {
            bookEditDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissing first fires the dismiss listener, then action 0 is sent with an
                    // empty comment, so the cloud copy is deleted only if cloud delete sync is
                    // enabled.
                    popup.dismiss();
                    if (null != listener) {
                        listener.onBookAction(0, book, "", false);
                    }
                }
            });
        }

        ImageButton bookMarkExportButton = (ImageButton) popup.findContentView(R.id.imageButtonBookMarkExport);
        if(null != bookMarkExportButton) {
            bookMarkExportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(null==hostActivity)
                        return;

                    // get temp   dir
                    String mdExportPath = StoragePaths.getTempDir(hostActivity) + "/" +
                            BookFileUtils.getBaseName(book.fileName) + ".md";

                    // Bookmarks are exported to "<base name>.md" in the temp folder and shared; a
                    // failed export shows an alert instead.
                    if(viewModel.exportBookData(book.fileName, hostActivity, mdExportPath, book.title, book.author)){
                        FileCacheHelper.shareFile(hostActivity, mdExportPath);
                    }else{
                        new MessageDialog(hostActivity).showAlertMessage(getResources().getString(R.string.export_bookmarks_fail));
                    }
                }
            });
        }
        // show select catalog
        TextView catalogs = (TextView) popup.findContentView(R.id.textViewCatalogList);
        LinearLayout catalogLayout = (LinearLayout) popup.findContentView(R.id.linearLayoutAddCatalog);
        if(null!=catalogs && null!=book && null!=viewModel){
            // The book's catalog ids are stored as bracketed numbers, for example "[3][7]".
            // Removing '[' gives "3]7]", and splitting on ']' gives "3" and "7". Each id found is
            // shown by catalog name, and the names are joined with " , ".
            book.note = viewModel.getBookName(hostActivity, book.fileName);
            String strCatalogName = "";
            if (null != book.note) {
                String[] strIds = book.note.replaceAll("\\[", "").split("\\]");
                if (null != strIds && strIds.length > 0) {
                    for (String id : strIds) {
                        if (id.length() > 0 && null != viewModel) {
                            LocalFileInfo fileRecord = viewModel.getBookInfoById(hostActivity, DateUtils.parseIntOrDefault(id));
                            if (null != fileRecord) {
                                if (strCatalogName.length() > 0)
                                    strCatalogName = strCatalogName + " , ";
                                strCatalogName = strCatalogName + fileRecord.path;
                            }
                        }
                    }
                }
            }
            if(strCatalogName.length()>0)
                catalogs.setText(strCatalogName);
            else if(hostActivity!=null)
                catalogs.setText(hostActivity.getResources().getString(R.string.catalog_none));
            // show catalog list for assigned book
            catalogs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dropdown opens at the bottom-right corner of the catalogs label.
                    // rightBorder is the display height left below the label and becomes the
                    // dropdown's maximum height.
                    int posX = 0,posY=0, rightBorder = 0;
                    if (null != catalogs) {
                        int location[] = new int[2];
                        catalogs.getLocationOnScreen(location);
                        posX = location[0] + catalogs.getWidth();
                        posY = location[1] + catalogs.getHeight();
                        if (hostActivity != null)
                            rightBorder = hostActivity.getWindowManager().getDefaultDisplay().getHeight() - posY;

                    }
                    // show catalogs
                    if (null != catalogLayout) {
                        postCategoryMenu(catalogs, catalogs, book, posX, posY, rightBorder);
                    }else{
                        postCategoryMenu(catalogs, catalogs, book, posX, posY, rightBorder);
                    }
                }
            });
        }
        TextView bookEditTitleDesription = (TextView) popup.findContentView(R.id.textViewBookEditTitle);
        if(null != bookEditTitleDesription){
            bookEditTitleDesription.setText(hostActivity.getResources().getString(R.string.title));
        }
        // Show title
        EditText bookEditView = (EditText) popup.findContentView(R.id.editTextBookEditTitle);
        if(null != bookEditView){
            // The edit fields start with the record's values; the dismiss listener compares
            // against the same values.
            bookEditView.setText(book.title);
        }

        ImageButton bookEditTitleHelpButton = (ImageButton) popup.findContentView(R.id.imageButtonBookEditTitleHelp);
        if(null != bookEditTitleHelpButton){
            bookEditTitleHelpButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
                    builder.setCancelable(true);
                    builder.setTitle(hostActivity.getResources().getString(R.string.alert_inform));
                    builder.setMessage(hostActivity.getResources().getString(R.string.string_edittitle_help));
                    builder.show();
                }
            });
        }
        // book author
        TextView bookEditAuthorDesription = (TextView) popup.findContentView(R.id.textViewBookEditAuthor);
        if(null != bookEditAuthorDesription){
            bookEditAuthorDesription.setText(hostActivity.getResources().getString(R.string.author));
        }
        EditText bookEditAuthorView = (EditText) popup.findContentView(R.id.editTextBookEditAuthor);
        if(null != bookEditAuthorView){
            bookEditAuthorView.setText(book.author);
        }
        ImageButton bookEditAuthorHelpButton = (ImageButton) popup.findContentView(R.id.imageButtonBookEditAuthorHelp);
        if(null != bookEditAuthorHelpButton){
            bookEditAuthorHelpButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
                    builder.setCancelable(true);
                    builder.setTitle(hostActivity.getResources().getString(R.string.alert_inform));
                    builder.setMessage(hostActivity.getResources().getString(R.string.string_author_help));
                    builder.show();
                }
            });
        }

        // TAGS
        EditText bookEditTagsView = (EditText) popup.findContentView(R.id.editTextBookEditTags);
        if(null != bookEditTagsView){
            // The tags field is filled from book.filePath, the same field the dismiss check
            // compares with.
            bookEditTagsView.setText(book.filePath);
        }

        ImageButton bookEditTagsHelpButton = (ImageButton) popup.findContentView(R.id.imageButtonBookEditTagsHelp);
        if(null != bookEditTagsHelpButton){
            bookEditTagsHelpButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
                    builder.setCancelable(true);
                    builder.setTitle(hostActivity.getResources().getString(R.string.alert_inform));
                    builder.setMessage(hostActivity.getResources().getString(R.string.book_tags_modify));
                    builder.show();
                }
            });
        }
        // location
        TextView bookEditLocation = (TextView) popup.findContentView(R.id.editTextBookLocation);
        if(null != bookEditLocation){
            bookEditLocation.setText(book.fileName);
        }

        // Show description
        TextView bookEditDescriptionView = (TextView) popup.findContentView(R.id.editTextBookEditDescription);
        if(null != bookEditDescriptionView){
            // The description comes from the isbn field and is rendered as HTML; null shows
            // nothing.
            String strDesc = book.isbn == null ? "" : book.isbn;
            bookEditDescriptionView.setText(Html.fromHtml(strDesc));
        }

        // show popupwindow
        popup.show();
    }

    /**
     * Scans the default tests folder on a low-priority thread started by onCreateView, adding each
     * file through addBookFromFile. The scan stops at the first path ending in "jpeg", so files
     * listed after it are not added. A folder that cannot be listed returns true, and a missing
     * view model returns false.
     */
    private boolean purgeStaleCovers() {
        String defaultTestsDir = StoragePaths.getDefaultTestsDir();
        File dir = new File(defaultTestsDir);
        File[] fList = dir.listFiles();
        if (fList == null)return true; // empty;
        for (File file : fList) {
            String path = file.getAbsolutePath();
            if (path.endsWith("jpeg")) {
                return true;
            }
            if (viewModel == null)
                return false;
            viewModel.addBookFromFile(hostActivity, path, System.currentTimeMillis());
        }
        return true;
    }

    /**
     * Sizes a ListView to its content: the sum of all row heights plus dividers, capped at
     * viewHeight when viewHeight is positive. The width is the widest row, capped at the display
     * width. Each row is built through getView and measured unconstrained, so this is fine for
     * short popup lists only.
     */
    public void fitListViewToContent(ListView listView, int viewHeight) {
        if (listView == null)
            return;

        Adapter adapter = listView.getAdapter();
        if (adapter == null)
            return;

        int totalHeight = 0;
        int maxWidth = 0;

        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();
            if (listItem.getMeasuredWidth() > maxWidth) {
                maxWidth = listItem.getMeasuredWidth();
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: 3 rows of 48 px with 1 px dividers give 144 + 2 = 146 px; with viewHeight 100
        // the list is cut to 100 px and scrolls.
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        if (params.height > viewHeight && viewHeight > 0)
            params.height = viewHeight;
        if (hostActivity != null) {
            if (maxWidth >= hostActivity.getWindowManager().getDefaultDisplay().getWidth())
                maxWidth = hostActivity.getWindowManager().getDefaultDisplay().getWidth();
        }
        params.width = maxWidth;

        listView.setLayoutParams(params);
    }

    /**
     * Applies one edit from the options popup and reloads the list in the current sort order.
     * Deleting also removes local files and updates the cloud.
     */
    @Override
    public void onBookAction(int action, BookRecord bookInfo, String commentString, boolean chapterLevel) {
        switch (action) {
            case 0: {
                // The base file name is taken first, because it names the cloud copy deleted
                // further down.
                String filename = BookFileUtils.getBaseName(bookInfo.fileName);

                if (adapter != null) {
                    adapter.removeBook(new FileInfo(bookInfo.fileName), true, true);
                    // If the deleted book was the last one opened, that stored location is cleared
                    // too.
                    if (adapter.getLastLocation2().equals(bookInfo.fileName)) {
                        adapter.clearLastLocation();
                    }
                }

                boolean bDeleted = false;
                bDeleted = viewModel.deleteBook(hostActivity, bookInfo.fileName);
                if (true == bDeleted) {
                    String pathPrefix = StoragePaths.getRootDirPath(hostActivity);
                    if (pathPrefix != null) {
                        String coverName = getCoverPath(bookInfo.fileName);
                        if (coverName != null && !coverName.isEmpty()) {
                            File f = new File(coverName);
                            if (f.exists())
                                f.delete();
                        }
                        // only files stored under the app's root directory are removed
                        if (bookInfo.fileName.contains(pathPrefix)) {
                            File f = new File(bookInfo.fileName);
                            if (f.exists())
                                f.delete();
                        }
                    }
                }
                // The reload runs whether or not the database delete succeeded.
                viewModel.reloadBooksAsync(hostActivity, (SortOrder) viewModel.getSortOrderLiveData().getValue());

                // The exact comment "Remove Cloud", or sync deletions on, deletes the cloud copy.
                // Otherwise only a cloud sync update is triggered.
                if ("Remove Cloud".equals(commentString) || PreferenceStore.isCloudDeleteSyncEnabled(hostActivity)) {
                    AppLogger.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM, "Process BOOK_DELETE_CLOUD");
                    deleteRemoteFile(filename);
                } else {
                    syncCloudIfForced(true);
                }
                break;
            }
            // Title, author and tag edits each write one field keyed by the file path and reload
            // the list.
            case 1:
                viewModel.updateBookTitle(hostActivity, bookInfo.fileName, commentString);
                viewModel.reloadBooksAsync(hostActivity, (SortOrder) viewModel.getSortOrderLiveData().getValue());
                break;
            case 2:
                viewModel.updateBookAuthor(hostActivity, bookInfo.fileName, commentString);
                viewModel.reloadBooksAsync(hostActivity, (SortOrder) viewModel.getSortOrderLiveData().getValue());
                break;
            case 4:
                viewModel.updateBookTags(hostActivity, bookInfo.fileName, commentString);
                viewModel.reloadBooksAsync(hostActivity, (SortOrder) viewModel.getSortOrderLiveData().getValue());
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same parsing as the options popup: ids such as those in "[3][7]" are looked up and
     * their names joined. A book in no catalog gives the "none" text, and a missing activity or
     * file name gives an empty string.
     */
    public String getCatalogNames(String fileName) {
        String strCatalogs = "";
        if(null==hostActivity || null==fileName)
            return strCatalogs;

        String strCatalogName = "";
        String strCatalogIds = viewModel.getBookName(hostActivity, fileName);
        if (null != strCatalogIds) {
            String[] strIds = strCatalogIds.replaceAll("\\[", "").split("\\]");
            if (null != strIds && strIds.length > 0) {
                for(String id:strIds) {
                    if (id.length() > 0 && null != viewModel) {
                        LocalFileInfo fileRecord = viewModel.getBookInfoById(hostActivity, DateUtils.parseIntOrDefault(id));
                        if (null != fileRecord) {
                            if (strCatalogName.length() > 0)
                                strCatalogName = strCatalogName + " , ";
                            strCatalogName = strCatalogName + fileRecord.path;
                        }
                    }
                }
            }
        }// make catalog name string
        strCatalogs = strCatalogName;
        if(strCatalogs.length()<=0) {
            strCatalogs = hostActivity.getResources().getString(R.string.catalog_none);
        }
        return strCatalogs;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 3000: any result code other than 1 closes the host activity.
        if (requestCode == 3000) {
            if (resultCode != 1) {
                hostActivity.finish();
            }
        } else if (3001 == requestCode) {
            // Set so that the onStart following the reader's return does not open a book; onStart
            // clears it again at its end.
            isLoading = true;
            String selPath = (pendingFilePath == null) ? categoryFilter : pendingFilePath;

            pendingFilePath = "";
            categoryFilter = "";
            // remove temporary files left from the last opened book
            if (null != convertedFilePath && convertedFilePath.length() > 0) {
                File convertedFile = new File(convertedFilePath);
                if (convertedFile.exists()) {
                    convertedFile.delete();
                }
                convertedFilePath = "";
            }
            if (null != coverCropPath && coverCropPath.length() > 0) {
                File coverFile = new File(coverCropPath);
                if (coverFile.exists()) {
                    coverFile.delete();
                }
                coverCropPath = "";
            }
        } else if (1002 == requestCode) {
            // Request 1002 carries the cloud provider's sign-in result, which the provider handles
            // itself.
            if (cloudSyncManager != null) {
                cloudSyncManager.handleIntent(data);
            }
        }
    }

    /**
     * Reads the saved catalog, gives TaskExecutor a Handler bound to this thread, reads the screen
     * density, creates the history store, and registers the broadcast receiver.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF, "onCreate: " + SystemClock.elapsedRealtime());
        initialized = false;
        hostActivity = getActivity();
        currentCatalog = PreferenceStore.getCurrentBookCatalog(hostActivity);
        // TaskExecutor gets a Handler bound to this thread, the main thread during onCreate, which
        // it uses to post work back.
        TaskExecutor.getInstance().setHandler(new Handler());

        Display display = hostActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dmDevice = new DisplayMetrics();
        display.getMetrics(dmDevice);
        Class<DisplayMetrics> dc = DisplayMetrics.class;
        // densityDpi is read by reflection, and any failure keeps the default of 160.
        try {
            Field f = dc.getField("densityDpi");
            if (f != null) {
                Object dpi = f.get(dmDevice);
                if (dpi != null && dpi instanceof Integer) {
                    coverWidth = (Integer)dpi;
                    String log = "Screen density detected: " + coverWidth + "DPI";
                }
            }
        }
        catch (Exception e) {
        }

        adapter = new BookHistory(hostActivity);
        // The result is not used here; onCreateOptionsMenu asks again to decide whether the pro
        // item is shown.
        adapter.isAllFilesAccessGranted();

        // Turns cloud broadcasts into work. Each case posts its handler to TaskExecutor instead of
        // running it inside onReceive.
        networkReceiver = new BroadcastReceiver() {
            // Handles download progress for one file. PROGRESS runs up to 100, a negative value
            // signals failure, and a missing extra counts as 0. At 100 the book is recorded in the
            // background and its record marked local (readCount 0, progress 1). A tracked view, if
            // any, shows the progress and is dropped from allViews at 100.
            private void onDownloadProgress(Intent intent) {
                if (intent != null) {
                    final String downloadedBook = intent.getStringExtra("FILENAME");
                    final int progress = intent.getIntExtra("PROGRESS", 0);

                    if (downloadedBook == null) {
                        return;
                    }

                    // The book is recorded even when no tracked view is left, for example after
                    // the list was rebuilt while the download ran.
                    if (progress == 100) {
                        AppLogger.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM, "Update Book " + downloadedBook);
                        postRecordOpened(downloadedBook);
                    }

                    if (allViews == null) {
                        return;
                    }

                    AppLogger.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,"CloudDownloadingViewList size " + allViews.size());
                    //Find and update the view.
                    View v = null;
                    BookRecord book = null;
                    // Finds the tracked view whose record matches the broadcast's file name.
                    for (View view : allViews) {
                        BookRecord b = (BookRecord) view.getTag(R.id.progressBarCloudDownload);
                        if (b == null) {
                            continue;
                        }

                        String fileName = b.fileName;
                        if (fileName == null) {
                            continue;
                        }

                        if (fileName.equals(downloadedBook)) {
                            v = view;
                            book = b;
                            break;
                        }
                    }

                    // Resetting the record means a later redraw of the row shows it as a local
                    // book rather than a download.
                    if ((book != null) && (progress == 100)) {
                        AppLogger.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,"Update BookRecord " + downloadedBook);
                        book.readCount = 0;
                        book.progress = 1;
                    }

                    //No downloading view shows this book, so there is nothing to update.
                    if (v == null) {
                        return;
                    }

                    final ViewHolder holder = (ViewHolder) v.getTag();
                    if (holder == null) {
                        return;
                    }

                    //Handle error first.
                    if (progress < 0) {
                        if (holder.progressBar != null) {
                            holder.progressBar.setVisibility(View.GONE);
                        }

                        if (holder.coverView != null) {
                            holder.coverView.setVisibility(View.VISIBLE);
                        }

                        if (hostActivity != null) {
                            Toast.makeText(hostActivity, "下载失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }

                    //Update UI.
                    if (holder.coverView != null) {
                        holder.coverView.setVisibility(View.GONE);
                    }

                    if (holder.progressBar != null) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.progressBar.setProgress(progress);
                        if (progress == 100) {

                            if (book != null) {
                                book.readCount = 0;
                                book.progress = 1;
                            }

                            holder.progressBar.setVisibility(View.GONE);
                            // Removing the finished view keeps allViews to rows with a download
                            // still running or not yet started.
                            allViews.remove(v);
                        }
                    }
                }
            }

            private void onSyncCheck() {
                runSyncAll();
            }

            // Handles an invalid token: it resets the shared sync time so the next check syncs at
            // once, then asks the provider to sign in again without a fragment. The result goes to
            // loginHandler.
            private void onAtInvalid() {
                if (cloudSyncManager != null) {
                    final Activity activity = hostActivity;
                    myreader.resetBookShelfSyncTime();
                    cloudSyncManager.authorize(activity, null, loginHandler);
                }
            }

            @Override
            public void onReceive(Context context, final Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                switch (action) {
                    case "android.intent.action.BOOKSHELF_UPDATED":
                        AppLogger.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM, "Received Broadcast Message: " + action);
                        TaskExecutor.getInstance().postNormal(new Runnable() {
                            @Override
                            public void run() {
                                onBookshelfUpdated();
                            }
                        });
                        break;
                    case "android.intent.action.BOOKSHELF_NOCHANGE":
                        AppLogger.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM, "Received Broadcast Message: " + action);
                        TaskExecutor.getInstance().postDelayedNormal(new Runnable() {
                            @Override
                            public void run() {
                                onBookshelfNoChange();
                            }
                        });
                        break;
                    case "android.intent.action.BOOKDOWNLOAD_PROGRESS":
                        TaskExecutor.getInstance().postNormal(new Runnable() {
                            @Override
                            public void run() {
                                onDownloadProgress(intent);
                            }
                        });
                        break;
                    case "android.intent.action.BOOKSHELF_CHECK":
                        // 600 * 1000 ms is ten minutes, and only the first check broadcast within
                        // that window schedules runSyncAll.
                        synchronized (checkPending) {
                            if (!checkPending) {
                                checkPending = true;
                                TaskExecutor.getInstance().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        onSyncCheck();
                                    }
                                }, 600 * 1000L);
                            }
                        }
                        break;
                    case "android.intent.action.BOOKCOVER_CHANGED":
                    // A changed cover and an added book both force a full fetch through
                    // onCloudSyncRequested.
                    case "android.intent.action.BOOK_ADDED":
                        TaskExecutor.getInstance().postDelayedNormal(new Runnable() {
                            @Override
                            public void run() {
                                onCloudSyncRequested();
                            }
                        });
                        break;
                    case "android.intent.action.AT_INVALID":
                        AppLogger.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM, "Receive BROADCAST_AT_INVALID");
                        TaskExecutor.getInstance().postDelayedNormal(new Runnable() {
                            @Override
                            public void run() {
                                onAtInvalid();
                            }
                        });
                        break;
                    default:
                        break;
                }
            }

            // Fetches the whole shelf now, bypassing the interval check.
            private void onCloudSyncRequested() {
                AppLogger.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,"Recevie BROADCAST_BOOK_ADDED/"
                        + "BROADCAST_BOOKCOVER_CHANGED cloudSyncBookShelf");
                syncCloudIfForced(true);
            }

            // A shelf changed elsewhere is shown by reloading in the current sort order.
            private void onBookshelfUpdated() {
                if (viewModel != null) {
                    if(hostActivity != null) {
                        viewModel.reloadBooksAsync(hostActivity, viewModel.getSortOrderLiveData().getValue());
                    }
                }
            }

            private void onBookshelfNoChange() {
                final long current = System.currentTimeMillis();
                // Seconds since the shared cloudSyncTime; for example 90 s passes the 60 s check,
                // while 30 s does nothing.
                long delt = (current - myreader.cloudSyncTime) / 1000;

                // Only re-check when more than a minute has passed since the last sync.
                if (delt > 60) {
                    myreader.cloudSyncTime = current;
                    syncBookShelfIfDue();
                    // After the interval-checked fetch, the local records are uploaded to the
                    // cloud shelf.
                    syncBookShelfEntries();
                }
            }
        };

        // The filter lists the seven actions handled in onReceive; the registration is undone in
        // onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.BOOKSHELF_UPDATED");
        filter.addAction("android.intent.action.BOOKSHELF_NOCHANGE");
        filter.addAction("android.intent.action.BOOKDOWNLOAD_PROGRESS");
        filter.addAction("android.intent.action.BOOK_ADDED");
        filter.addAction("android.intent.action.BOOKCOVER_CHANGED");
        filter.addAction("android.intent.action.BOOKSHELF_CHECK");
        filter.addAction("android.intent.action.AT_INVALID");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) hostActivity.registerReceiver(networkReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else hostActivity.registerReceiver(networkReceiver, filter);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.top_bookshelf_menu, menu);
        // The menu reference is kept so that updateBookList can swap the list-mode icon. The pro
        // item is shown only when the history store reports all-files access.
        optionsMenu = menu;
        if (optionsMenu != null) {
            MenuItem proMode = optionsMenu.findItem(R.id.action_pro);
            if (proMode != null) {
                if (adapter.isAllFilesAccessGranted() == true) {
                    proMode.setVisible(true);
                } else {
                    proMode.setVisible(false);
                }
            }
        }
    }

    /**
     * Builds the view, creates the view model, applies the saved catalog tag and root folder, and
     * wires up the search box. It then subscribes four observers: the book-list observer renders
     * every change through updateBookList, while the view-mode, sort-order and source-mode
     * observers reload only while isBusy.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF, "onCreateView: " + SystemClock.elapsedRealtime());
        viewModel = new ViewModelProvider(this).get(BookshelfViewModel.class);

        View root = inflater.inflate(R.layout.fragment_bookshelf, container, false);
        if (root == null) {
            return null;
        }

        if (hostActivity == null) {
            hostActivity = getActivity();
        }

        if (hostActivity != null) {
            setupStatusBar(hostActivity);
        }

        if (viewModel != null) {
            if (currentCatalog == null) {
                currentCatalog = PreferenceStore.getCurrentBookCatalog(hostActivity);
            }
            if (currentCatalog != null) {
                viewModel.selectTag(hostActivity, currentCatalog);
            }
        }

        storageRoot = StoragePaths.getRootDirPath(hostActivity);
        viewModel.setBookRootDir(storageRoot);

        // The banner ad and its refresh are skipped when PreferenceStore reports a storage
        // mismatch.
        if (!PreferenceStore.isStorageMismatch(getContext())) {

            if (bannerAdController == null) {
                bannerAdController = BannerAdFactory.createBannerAdFromView(hostActivity, root);
            }
            ensureCloudLogin();
        }

        searchView = root.findViewById(R.id.bs_searchview);
        if (searchView != null) {
            searchView.setIconifiedByDefault(true);
            searchView.setSubmitButtonEnabled(true);
            // The field is expanded at once, so it is ready for typing when the bar appears. The
            // bar starts hidden unless search was open before the view was rebuilt.
            searchView.onActionViewExpanded();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (searchView != null) {
                        InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                            searchView.clearFocus();
                        }

                        // currentSearchText keeps the query as typed, while the search itself uses
                        // the lower-cased form.
                        currentSearchText = query;
                        viewModel.searchBooksAsync(hostActivity, query.toLowerCase());
                        return true;
                    }

                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    currentSearchText = newText;
                    if (searchView != null) {
                        // Clearing the query restores the full list, so an empty search box never
                        // leaves a filtered shelf.
                        if ((newText == null) || (newText.length() == 0)) {
                            viewModel.reloadBooksAsync(hostActivity, viewModel.getSortOrderLiveData().getValue());
                            return true;
                        }
                    }

                    return false;
                }
            });

            if (initialized == true && searchVisible) {
                searchView.setVisibility(View.VISIBLE);
            } else {
                searchView.setVisibility(View.GONE);
            }
        }

        if (bookGridView == null) {
            bookGridView = root.findViewById(R.id.bs_gridview);
        }

        if (bookListView == null) {
            bookListView = root.findViewById(R.id.bs_listview);
        }

        if (blankImageView == null) {
            blankImageView = root.findViewById(R.id.imageViewBlankBs);
        }

        if (titleView == null) {
            titleView = root.findViewById(R.id.textViewBottomAddHint);
        }

        authorView = root.findViewById(R.id.textViewSortTitle);
        sortOrderButton = root.findViewById(R.id.textViewCurrentSortMethod);
        totalBooksButton = root.findViewById(R.id.textViewTotalBooks);
        loginButton = root.findViewById(R.id.textViewCurrentShowMethod);
        bookCountView = root.findViewById(R.id.textViewShowTitle);
        actionButton = root.findViewById(R.id.textViewBookCatalogSelector);
        catalogLayout = root.findViewById(R.id.layoutBookCatalog);
        statisticsButton = root.findViewById(R.id.textViewDisplayStatistics);
        statisticsLayout = root.findViewById(R.id.layoutStatistics);
        bottomLayout = root.findViewById(R.id.linerLayoutTotalBooks);
        bookCategoryLayout = root.findViewById(R.id.linerLayoutBookCategory);

        setHasOptionsMenu(true);

        // The window is not resized for the keyboard, so the shelf layout does not jump when the
        // search keyboard opens.
        hostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        hostActivity.getWindow().setTitleColor(0x00FFFFFF);

        // purgeStaleCovers runs on its own minimum-priority thread, so listing and adding files
        // does not block view creation.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                BookShelfFragment.this.purgeStaleCovers();
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();

        viewModel.getBooksLiveData().observe(getViewLifecycleOwner(), new Observer<List<BookRecord>>() {
            @Override
            public void onChanged(@Nullable List<BookRecord> list) {
                // The mode and order are read from their LiveData when the list changes, not from
                // the copied fields.
                final SortOrder lastSortOrder = viewModel.getSortOrderLiveData().getValue();
                final InterfaceViewMode lastInterfaceViewMode = viewModel.getViewModeLiveData().getValue();
                AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF, "Booklist changed");

                if (list == null) {
                    return;
                }

                // Outside cloud-only mode, the stored book count is recounted from the whole
                // shelf's records whose progress is not 2 (not the filtered list), stopping at
                // StoragePaths.bookLimit.
                if (PreferenceStore.isBookLimitReached(hostActivity)) {
                    // Outside cloud-only mode, the stored book count is lowered to the recount
                    // when the recount is smaller; it is never raised here.
                    if (titleResId != R.string.booklist_mode_cloud) {
                        int count = Math.min(viewModel.countLocalBooks(hostActivity), StoragePaths.bookLimit);

                        if (count < PreferenceStore.getBookCount(hostActivity)) {
                            PreferenceStore.resetBookCount(hostActivity, count);
                        }
                    }
                }

                AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF, "Booklist count is " + list.size());

                // An empty list also reaches updateBookList, which then shows the empty-shelf
                // image.
                if (list.size() >= 0) {
                    updateBookList(list, lastInterfaceViewMode, lastSortOrder);
                }
            }
        });

        viewModel.getViewModeLiveData().observe(getViewLifecycleOwner(), new Observer<InterfaceViewMode>() {
            @Override
            public void onChanged(@Nullable InterfaceViewMode mode) {
                AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF, "interfaceViewMode on Changed to " + mode);
                // While isBusy is false the new mode is only remembered, and no reload happens.
                if (!isBusy) {
                    viewMode = mode;
                    return;
                }

                AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF, "currentViewMode is " + viewMode);
                if (viewMode != mode) {
                    viewMode = mode;
                    // The mode is saved in the history store, and onStart restores it from there.
                    if (adapter != null) {
                        adapter.setLastViewMode(mode);
                    }
                    AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF, "Begin to update booklist ");
                    if (hostActivity != null) {
                        viewModel.reloadBooksAsync(hostActivity, viewModel.getSortOrderLiveData().getValue());
                        AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF, "Update booklist finished");
                    }
                }
            }
        });

        viewModel.getSortOrderLiveData().observe(getViewLifecycleOwner(), new Observer<SortOrder>() {
            @Override
            public void onChanged(@Nullable SortOrder order) {
                if (!isBusy) {
                    sortOrder = order;
                    return;
                }

                if (sortOrder != order) {
                    sortOrder = order;
                    // The order is saved in the history store, and onStart restores it from there.
                    if (adapter != null) {
                        adapter.setLastSortOrder(order);
                    }
                    if (hostActivity != null) {
                        viewModel.reloadBooksAsync(hostActivity, viewModel.getSortOrderLiveData().getValue());
                    }
                }
            }
        });

        viewModel.getSourceModeLiveData().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer id) {
                if (!isBusy) {
                    titleResId = id;
                    return;
                }

                if (titleResId != id) {
                    titleResId = id;
                    if (hostActivity != null) {
                        // The source mode is saved with PreferenceStore, which onStart and
                        // updateBookList read back.
                        PreferenceStore.setBookShowMode2(hostActivity, id);
                        viewModel.reloadBooksAsync(hostActivity, viewModel.getSortOrderLiveData().getValue());
                    }
                }
            }
        });

        if (coverIcon != null) {
            coverIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int sx = 0, sy = 0;
                    if (catalogLayout != null) {
                        int[] locations = new int[2];
                        catalogLayout.getLocationOnScreen(locations);
                        sx = locations[0];
                        sy = locations[1] + catalogLayout.getHeight();
                    }
                    if (sortOrderButton != null) {
                        sortOrderButton.setFocusable(true);
                        sortOrderButton.setFocusableInTouchMode(false);
                        showSortOrderPopup(hostActivity, null, R.layout.bs_sortmethod_select, false, false, sx, sy);
                    } else {
                        showSortOrderPopup(hostActivity, null, R.layout.bs_sortmethod_select, false, false, sx, sy);
                    }
                }
            });
        }

        if (cloudIcon != null) {
            cloudIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int sx = 0, sy = 0;
                    if (catalogLayout != null) {
                        int[] locations = new int[2];
                        catalogLayout.getLocationOnScreen(locations);
                        sx = locations[0];
                        sy = locations[1] + catalogLayout.getHeight();
                    }
                    if (loginButton != null) {
                        sortOrderButton.setFocusable(true);
                        sortOrderButton.setFocusableInTouchMode(false);
                        showSortMethodPopup(hostActivity, null, R.layout.bs_sortmethod_select, false, false, sx, sy);
                    } else {
                        showSortMethodPopup(hostActivity, null, R.layout.bs_sortmethod_select, false, false, sx, sy);
                    }
                }
            });
        }

        // Marks the view as built; openPendingBook and a rebuilt search bar check this flag.
        initialized = true;
        return root;
    }

    /**
     * Tears down in order: the receiver, the ads, the cloud client and a provider logout, the
     * tracked views, and the database. The history store is closed one second later on the
     * executor.
     */
    @Override
    public void onDestroy() {
        if (hostActivity != null && networkReceiver != null) {
            hostActivity.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
        if (bannerAdController != null) {
            bannerAdController.releaseAds();
            bannerAdController = null;
        }
        if (cloudSync != null) {
            cloudSync.release();
        }
        if (cloudSyncManager != null) {
            cloudSyncManager.logout();
        }

        if (allViews != null) {
            allViews.clear();
        }

        if (viewModel != null) {
            viewModel.closeDatabase();
        }
        // The delay lets tasks already queued on the executor finish with the history store before
        // it is closed.
        TaskExecutor.getInstance().runDelayed(() -> {
            cancelLoadTask();
        }, 1000);
        dropDownMenu = null;
        if (pendingViews != null) {
            pendingViews.clear();
            pendingViews = null;
        }

        super.onDestroy();
    }

    /**
     * Drops the view references, so that updateBookList returns early until onCreateView finds the
     * views again. The adapters are recreated on the next list update.
     */
    @Override
    public void onDestroyView() {
        bookListView = null;
        bookGridView = null;
        listAdapter = null;
        gridAdapter = null;
        blankImageView = null;
        titleView = null;
        sortOrderButton = null;
        authorView = null;
        coverIcon = null;
        bookCategoryIcon = null;
        searchView = null;
        loginButton = null;
        cloudIcon = null;
        totalBooksButton = null;
        actionButton = null;
        catalogLayout = null;
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            toggleSearch();
            return true;
        }
        if (id == R.id.action_add) {
            // At the book limit the add screen is not opened, and a help message explains why
            // instead.
            if (!PreferenceStore.canAddBook(hostActivity)) {
                MessageDialog dialog = new MessageDialog(hostActivity);
                String message = hostActivity.getResources().getString(R.string.books_exceed_free);
                dialog.showHelpMessage(message);
                return true;
            }
            Intent intent = new Intent(hostActivity, AddBookFromDirsActivity.class);
            if (isAdded()) {
                startActivity(intent);
            }
            return true;
        }
        if (id == R.id.action_listmode) {
            if (viewModel != null) {
                // The toggle changes the view-mode LiveData; the observer reloads the list and
                // saves the new mode.
                viewModel.toggleViewMode();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        LogUtil.logMessage(SystemModule.MODULE_BOOKSHELF, "onPause: " + SystemClock.elapsedRealtime());
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request 100 reads the first grant result, and the value is not used afterwards.
        if (requestCode == 100) {
            int grantResult = grantResults[0];
        }
    }

    @Override
    public void onResume() {
        com.huawei.agconnect.apms.instrument.FragmentInstrumentation.onResumeFragmentBegin(this.getClass().getName(), "com.elbelix.myreader.ui.bookshelf.BookShelfFragment");
        LogUtil.logMessage(SystemModule.MODULE_BOOKSHELF, "onResume: " + SystemClock.elapsedRealtime());
        super.onResume();
        com.huawei.agconnect.apms.instrument.FragmentInstrumentation.onResumeFragmentEnd(this.getClass().getName(), "com.elbelix.myreader.ui.bookshelf.BookShelfFragment");
    }

    /**
     * Decides what the screen does each time it becomes visible. Its steps are: hand over to
     * MainActivity when books were imported, restore the source mode, sort order and view mode,
     * then enable reloads, deal with any handed-over book, and start or stop cloud sync.
     */
    @Override
    public void onStart() {
        com.huawei.agconnect.apms.instrument.FragmentInstrumentation.onStartFragmentBegin(this.getClass().getName(), "com.elbelix.myreader.ui.bookshelf.BookShelfFragment");
        LogUtil.logMessage(SystemModule.MODULE_BOOKSHELF, "onStart: " + SystemClock.elapsedRealtime());
        super.onStart();
        boolean hasImportedBooks = PreferenceStore.hasImportedBooks(hostActivity);
        // If PreferenceStore reports imported or local books, MainActivity takes over and the rest
        // of this method is skipped.
        if (hasImportedBooks || PreferenceStore.hasLocalBooks(hostActivity)) {
            openMainActivity();
            com.huawei.agconnect.apms.instrument.FragmentInstrumentation.onStartFragmentEnd(this.getClass().getName(), "com.elbelix.myreader.ui.bookshelf.BookShelfFragment");
            return;
        }
        // open last mode
        Integer mode = PreferenceStore.getBookShowMode(hostActivity);
        // The source mode, sort order and view mode are pushed into the view model from storage.
        // Last reading and list mode are the fallbacks when there is no history store.
        viewModel.setSourceMode(mode);
        if (adapter != null) {
            SortOrder sortOrder = adapter.getLastSortOrder();
            InterfaceViewMode viewMode = adapter.getLastViewMode();
            viewModel.setSortOrder(sortOrder);
            viewModel.setViewMode(viewMode);
        } else {
            SortOrder sortOrder = SortOrder.LastReading;
            InterfaceViewMode viewMode = InterfaceViewMode.LIST_MODE;
            viewModel.setSortOrder(sortOrder);
            viewModel.setViewMode(viewMode);
        }

        // From here on, the mode observers reload the list when a value changes.
        isBusy = true;
        // Handed-over content goes through the import-or-open dialog. Otherwise openPendingBook
        // only reloads the list or repeats the open search.
        if (pendingFilePath.length() > 0 || categoryFilter.length() > 0) {
            pendingAddBlocked = false;
            showImportOptionsDialog();
        } else {
            openPendingBook();
        }
        // Cleared after openPendingBook, so only the onStart right after the reader returns skips
        // opening a book.
        isLoading = false;
        if (PreferenceStore.isCloudSyncEnabled(hostActivity)) {
            initCloudClient();
        } else if (cloudSync != null) {
            // Sync was switched off since the last start, so the existing client is released and
            // dropped.
            cloudSync.release();
            cloudSync = null;
        }

        com.huawei.agconnect.apms.instrument.FragmentInstrumentation.onStartFragmentEnd(this.getClass().getName(), "com.elbelix.myreader.ui.bookshelf.BookShelfFragment");
    }


    @Override
    public void onStop() {
        LogUtil.logMessage(SystemModule.MODULE_BOOKSHELF, "onStop: " + SystemClock.elapsedRealtime());
        super.onStop();
        // Ends the busy period started in onStart; mode changes made while stopped are only
        // recorded.
        isBusy = false;
        if (allViews != null) {
            allViews.clear();
        }
        if (viewModel != null) {
            viewModel.closeDatabase();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Maps a source-mode string id to its label. Any id other than the cloud and local ids,
     * including the local-and-cloud id, gets the local-and-cloud label.
     */
    String modeLabel(int mode) {
        Resources resources = hostActivity.getResources();
        String label = resources.getString(R.string.booklist_mode_local_cloud);
        switch (mode) {
            case R.string.booklist_mode_cloud:
                label = resources.getString(R.string.booklist_mode_cloud);
                break;
            case R.string.booklist_mode_local:
                label = resources.getString(R.string.booklist_mode_local);
                break;
            default:
                break;
        }
        return label;
    }


    /**
     * Copies the content behind a URI string to filePath through the ContentResolver in 64 KiB
     * chunks, deleting any existing file first. It returns true only when the whole stream was
     * copied and both streams closed. Any null input, a missing resolver, or an I/O error gives
     * false.
     */
    public boolean copyUriToFile(String uriPath, String filePath) {
        if (uriPath == null || filePath == null) {
            return false;
        }
        Uri uri = Uri.parse(uriPath);
        if (uri == null) {
            return false;
        }
        if (hostActivity == null) {
            return false;
        }
        ContentResolver cr = hostActivity.getContentResolver();
        if (cr == null) {
            return false;
        }
        FileOutputStream fos = null;
        InputStream inputStream = null;
        boolean bRet = false;
        try {
            inputStream = cr.openInputStream(uri);
            if (inputStream != null) {
                // The old file is removed before writing, so a shorter new copy leaves no stale
                // bytes at the end.
                FileUtils2.deleteFile(filePath);
                fos = new FileOutputStream(filePath);
                byte[] buffer = new byte[65536];
                int count = 0;
                while ((count = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                    fos.flush();
                }
                fos.flush();
                fos.close();
                inputStream.close();
                bRet = true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Streams are only closed here when the copy failed
        if (!bRet) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bRet;
    }

    /**
     * Labels for the four sort orders; any other value gives an empty string.
     */
    String sortOrderLabel(SortOrder sortOrder) {
        Resources resources = hostActivity.getResources();
        String label = new String("");
        switch (sortOrder) {
            case LastReading:
                label = resources.getString(R.string.last_reading);
                break;
            case LastAdded:
                label = resources.getString(R.string.last_adding);
                break;
            case Title:
                label = resources.getString(R.string.title);
                break;
            case Author:
                label = resources.getString(R.string.author);
                break;
            default:
                break;
        }
        return label;
    }

    /**
     * Both the long press and the row's more button end here, so the options popup opens the same
     * way from either.
     */
    public void showBookMenu(BookRecord book) {
        showBookOptionsPopup(this, book);
    }

    @Override
    public void onAttach(@NonNull @NotNull Context context) {
        super.onAttach(context);
        // The activity is cached as soon as the fragment attaches, before onCreate reads it.
        hostActivity = getActivity();
    }

    /**
     * Adapter for list mode and base class of GridAdapter. Its items are a plain list refilled by
     * updateBookList, and getItem returns null past the end. getView sizes the cover, sets the
     * cloud state, hands text and cover to a CoverLoadTask, and registers rows of cloud-only books
     * in allViews.
     */
    public class ListAdapter2 extends BaseAdapter {
        @Override
        public BookRecord getItem(int position) {
            if (items == null) {
                return null;
            }
            // Positions past the end give null, and the tap and long-press handlers check for that
            // before acting.
            if (position >= items.size()) {
                return null;
            }
            return items.get(position);
        }

        public void addItem(BookRecord book) {
            items.add(book);
        }

        public void clearItems() {
            if (items != null)
                items.clear();
        }

        @Override
        public int getCount() {
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Timestamps taken between the binding stages are logged at the end, to profile how
            // long a row takes to bind.
            long tmBegin = SystemClock.elapsedRealtime();
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.bs_listview_item, parent, false);
            }
            long tmInflated = SystemClock.elapsedRealtime();

            if (v == null) {
                return v;
            }
            ImageView cover = v.findViewById(R.id.imageViewBookCover);
            TextView title = v.findViewById(R.id.textViewTitle);
            TextView author = v.findViewById(R.id.textViewAuthor);
            TextView readingPercent = v.findViewById(R.id.textViewReadingPercent);
            TextView format = v.findViewById(R.id.textViewFileFormat);
            TextView size = v.findViewById(R.id.textViewFileSize);
            ImageView cloudView = v.findViewById(R.id.imageViewCloud);
            ProgressBar cloudDownloadBar = v.findViewById(R.id.progressBarCloudDownload);
            // A layout missing any of the six views is returned unfilled.
            if (cover == null || title == null || author == null || readingPercent == null || format == null || size == null) {
                return v;
            }
            long tmAuthor = SystemClock.elapsedRealtime();
            BookRecord book = getItem(position);
            if (book == null) {
                return v;
            }

            // A non-zero readCount means a download is running: the bar shows book.flags as its
            // progress and the cloud icon is hidden. Otherwise the icon shows only for cloud-only
            // books.
            if (cloudView != null && cloudDownloadBar != null) {
                if (book.readCount == 0) {
                    cloudDownloadBar.setVisibility(View.GONE);
                    if (book.progress == 2) {
                        cloudView.setVisibility(View.VISIBLE);
                    } else {
                        cloudView.setVisibility(View.GONE);
                    }
                } else {
                    cloudDownloadBar.setVisibility(View.VISIBLE);
                    cloudDownloadBar.setProgress(book.flags);
                    cloudView.setVisibility(View.GONE);
                }
            }
            // The cover is a fifth of the screen height tall with a 3:4 ratio; for example a 2000
            // px screen gives 400 x 300.
            DisplayMetrics metrics = hostActivity.getResources().getDisplayMetrics();
            int screenHeight = metrics.heightPixels;
            int h = screenHeight / 5;
            int w = h * 3 / 4;

            if (cover != null) {
                cover.setMinimumHeight(h);
                cover.setMaxHeight(h);
                cover.setMinimumWidth(w);
                cover.setMaxWidth(w);
            } else
                return v;

            long tmImageView = SystemClock.elapsedRealtime();

            // Title, author, percent, format and size are filled in by the task once the cover
            // loads.
            TaskExecutor.getInstance().submit(new CoverLoadTask(book, cover, (int) (w * 1.0f), (int) (h * 1.0f), title, author, readingPercent, format, size));

            long tmHolder = SystemClock.elapsedRealtime();

            ImageButton btn = (ImageButton) v.findViewById(R.id.imageButtonMore);
            if (btn != null) {
                // The more button opens the same options popup as a long press; it looks the
                // record up again by position when clicked.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BookRecord book = getItem(position);
                        BookShelfFragment.this.showBookMenu(book);
                    }
                });
            }
            long tmEnd = SystemClock.elapsedRealtime();

            LogUtil.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "listview update time begin " + tmBegin +
                    ", interval " + (tmInflated - tmBegin)
                    + "," + (tmAuthor - tmInflated)
                    + "," + (tmImageView - tmAuthor)
                    + "," + (tmHolder - tmImageView)
                    + "," + (tmEnd - tmHolder)
                    + " finished at " + tmEnd + "total = " + (tmEnd - tmBegin));

            // Keep track of cloud book views so their download state can be refreshed
            if (book.progress == 2) {
                // Tracking lets the download broadcast find this row. A recycled view registered
                // earlier for the same file is removed first.
                if (allViews == null) {
                    allViews = new ArrayList<>();
                }
                removeDownloadingView(book);
                ViewHolder holder = new ViewHolder();
                holder.progressBar = cloudDownloadBar;
                holder.coverView = cloudView;
                v.setTag(holder);
                v.setTag(R.id.progressBarCloudDownload, book);
                allViews.add(v);
            }
            return v;
        }

        private List<BookRecord> items = new ArrayList<>();
    }

    /**
     * Grid cells use their own layout and pass null title and author views to the task. Otherwise
     * they share item storage, cloud-state display and download tracking with ListAdapter2.
     */
    public class GridAdapter extends ListAdapter2 {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.bs_gridview_item, parent, false);
            }

            if (v == null) {
                return v;
            }
            ImageView cover = v.findViewById(R.id.imageViewBookCover);

            getScreenHeight(hostActivity);
            int screenWidth = getScreenWidth(hostActivity);
            int h, w;
            // Without an activity, the cell width comes from the screen width and column count:
            // 1080 px and 3 columns give (1080 - 30) / 3 = 350 px wide and 466 px high. With an
            // activity, cells match the list's fifth-of-height size.
            if (hostActivity == null) {
                w = (screenWidth - columnCount2 * 10) / columnCount2;
                h = w * 4 / 3;
            } else {
                h = hostActivity.getResources().getDisplayMetrics().heightPixels / 5;
                w = h * 3 / 4;
            }
            cover.setScaleType(ImageView.ScaleType.FIT_CENTER);

            ImageView cloud = v.findViewById(R.id.imageViewCloud);
            ProgressBar bar = v.findViewById(R.id.progressBarCloudDownload);

            BookRecord book = getItem(position);
            if (book == null) {
                return v;
            }

            // Same download display rule as the list: the bar while readCount is non-zero,
            // otherwise the cloud icon for cloud-only books.
            if (cloud != null && bar != null) {
                if (book.readCount == 0) {
                    bar.setVisibility(View.GONE);
                    if (book.progress == 2) {
                        cloud.setVisibility(View.VISIBLE);
                    } else {
                        cloud.setVisibility(View.GONE);
                    }
                } else {
                    bar.setVisibility(View.VISIBLE);
                    bar.setProgress(book.flags);
                    cloud.setVisibility(View.GONE);
                }
            }

            TextView readingPercent = v.findViewById(R.id.textViewReadingPercent);
            TextView format = v.findViewById(R.id.textViewFileFormat);
            TextView size = v.findViewById(R.id.textViewFileSize);
            // The grid passes null for title and author (the cover shows them); reading percent,
            // format and size are filled in.
            TaskExecutor.getInstance().submit(new CoverLoadTask(book, cover, (int) (w * 1.0f), (int) (h * 1.0f), null, null, readingPercent, format, size));

            // Keep track of cloud book views so their download state can be refreshed
            if (book.progress == 2) {
                // Registered for download updates like a list row, replacing any earlier view for
                // the same file.
                if (allViews == null) {
                    allViews = new ArrayList<>();
                }
                removeDownloadingView(book);
                ViewHolder holder = new ViewHolder();
                holder.progressBar = bar;
                holder.coverView = cloud;
                v.setTag(holder);
                v.setTag(R.id.progressBarCloudDownload, book);
                allViews.add(v);
            }
            return v;
        }
    }

    /**
     * Catalog list behind the catalog popup. Rows 0 to 2 are the fixed add, all-books and
     * read-later entries, and user catalogs follow from index 3. getView turns row 0 into an
     * inline add field, gives each user row a settings dialog for rename, merge or delete, and
     * checks the row named selectedName.
     */
    public class CatalogAdapter extends BaseAdapter {
        ListView listView;
        /**
         * Lets listeners created inside getView refer to the adapter.
         */
        private CatalogAdapter self = this;
        List<LocalFileInfo> items;
        /**
         * Name of the checked row; it starts as currentCatalog and follows selection and renames.
         */
        String selectedName;
        /**
         * Holds the list height cap given as the second constructor argument, and is used whenever
         * the adapter refits its list.
         */
        int selectedPosition;
        List<LocalFileInfo> catalogs;
        public CatalogAdapter(ListView _listView, int _selectedPosition) {
            super();
            this.selectedPosition = -1;
            this.selectedName = currentCatalog;
            this.items = new ArrayList<LocalFileInfo>();
            this.listView = _listView;
            this.selectedPosition = _selectedPosition;
            this.catalogs = getBooksList();
            this.self = this;
            // The first three rows are fixed entries (add, total, read later); user catalogs follow.
            if(hostActivity != null) {
                this.items.add(new LocalFileInfo(hostActivity.getResources().getString(R.string.catalog_add)));
                this.items.add(new LocalFileInfo(hostActivity.getResources().getString(R.string.catalog_total)));
                this.items.add(new LocalFileInfo(hostActivity.getResources().getString(R.string.catalog_readlater)));
            }
            if(this.catalogs != null) {
                for(LocalFileInfo lfi:catalogs) {
                    // Read-later is already a fixed row, so its entry in the catalog list is
                    // skipped.
                    if(hostActivity != null && !hostActivity.getResources().getString(R.string.catalog_readlater).equals(lfi.path)) {
                        this.items.add(lfi);
                    }
                }
            }
        }

        /**
         * Returns the catalog id stored in the item's lastModified, or -1 for a position past the
         * end.
         */
        final long getCatalogId(int position) {
            if(position >= items.size()) return -1;
            return items.get(position).lastModified;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        public LocalFileInfo getItem(int position) {
            return (LocalFileInfo)this.items.get(position);
        }

        public void setSelectedName(String name) {
            this.selectedName = name;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Rows are always inflated fresh, because row 0 uses a different layout and holds a
            // live edit field.
            convertView = null;
            if(position == 0) {
                convertView = ((LayoutInflater)hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.add_catalog_item, parent,false);
            }else {
                convertView = ((LayoutInflater)hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.selection_popupwindow_item, parent,false);
            }
            if(convertView == null) return convertView;
            convertView.setPadding(0,0,0,0);
            CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkBoxFontMarginItemSelected);
            if(cb != null) {
                // The row whose name equals selectedName shows a checked box; the others hide it.
                if(this.selectedName.equals(this.getItem(position).getPath())) {
                    cb.setVisibility(View.VISIBLE);
                    cb.setChecked(true);
                }else {
                    cb.setChecked(false);
                    cb.setVisibility(View.INVISIBLE);
                }
            }
            if(position != 0) {
                TextView tv = (TextView) convertView.findViewById(R.id.textViewFontMargin);
                if(tv != null) {
                    tv.setText(this.getItem(position).getPath());
                }
            }
            ImageView iv;
            switch(position) {
                case 0:
                    iv = (ImageView)convertView.findViewById(R.id.imageViewIndent);
                    if(iv != null) {
                        if (hostActivity != null) {
                            iv.setVisibility(View.VISIBLE);
                            iv.setClickable(false);
                            iv.setImageDrawable(hostActivity.getResources().getDrawable(R.mipmap.plus));
                        }
                    }
                    ImageView iv_setting = (ImageView)convertView.findViewById(R.id.imageViewSetting);
                    ImageView iv_confirm = (ImageView)convertView.findViewById(R.id.imageViewConfirm);
                    // Row 0 is an inline add-catalog field. Focus swaps the settings icon for a
                    // confirm icon, and either confirm or the keyboard's Done creates the catalog.
                    EditText et = (EditText) convertView.findViewById(R.id.textViewFontMargin);
                    if(et != null) {
                        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if(hasFocus) {
                                    if (iv_setting != null && iv_confirm != null) {
                                        iv_setting.setVisibility(View.INVISIBLE);
                                        iv_confirm.setVisibility(View.VISIBLE);
                                        iv_confirm.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // An empty name just closes the field, and an
                                                // existing name shows an error. A new name is
                                                // created through addBookToShelf, read back, and
                                                // inserted at index 3, the first user row; if it
                                                // cannot be read back, an add error shows.
                                                boolean alreadyExist = false;
                                                String catalogName = et.getText().toString();
                                                if(catalogName.length() <= 0 ) {
                                                    et.clearFocus();
                                                    hideKeyboardFromEdit(hostActivity, et);
                                                    return;
                                                }
                                                if(getBookInfo(catalogName)!= null) alreadyExist = true;
                                                addBookToShelf(catalogName);
                                                LocalFileInfo newCatalog = getBookInfo(catalogName);
                                                if(alreadyExist) {
                                                    if(hostActivity != null)
                                                        Toast.makeText(hostActivity, hostActivity.getResources().getText(R.string.string_catalog_exist_error), Toast.LENGTH_SHORT).show();
                                                }else if(newCatalog != null){
                                                    items.add(3, newCatalog);
                                                }else if(hostActivity != null) {
                                                    Toast.makeText(hostActivity, hostActivity.getResources().getText(R.string.string_catalog_add_error), Toast.LENGTH_SHORT).show();
                                                }
                                                et.setText("");
                                                et.clearFocus();
                                                hideKeyboardFromEdit(hostActivity, et);

                                                self.notifyDataSetChanged();
                                                fitListViewToContent(listView, selectedPosition);
                                            }
                                        });
                                    }
                                }else {
                                    if (iv_setting != null && iv_confirm != null) {
                                        iv_setting.setVisibility(View.INVISIBLE);
                                        iv_confirm.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        });
                        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                // Only the Done key adds; other editor actions are left to the
                                // default handling.
                                if(actionId == EditorInfo.IME_ACTION_DONE) {
                                    boolean alreadyExist = false;
                                    String catalogName = v.getText().toString();
                                    if(catalogName.length() <= 0 ) {
                                        v.clearFocus();
                                        hideKeyboardFromView(hostActivity, v);
                                        return true;
                                    }
                                    if(getBookInfo(catalogName)!= null) alreadyExist = true;
                                    addBookToShelf(catalogName);
                                    LocalFileInfo newCatalog = getBookInfo(catalogName);
                                    if(alreadyExist) {
                                        if(hostActivity != null)
                                            Toast.makeText(hostActivity, hostActivity.getResources().getText(R.string.string_catalog_exist_error), Toast.LENGTH_SHORT).show();
                                    }else if(newCatalog != null){
                                        items.add(3, newCatalog);
                                    }else if(hostActivity != null) {
                                        Toast.makeText(hostActivity, hostActivity.getResources().getText(R.string.string_catalog_add_error), Toast.LENGTH_SHORT).show();
                                    }
                                    v.setText("");
                                    v.clearFocus();
                                    hideKeyboardFromView(hostActivity, v);
                                    self.notifyDataSetChanged();
                                    fitListViewToContent(listView, selectedPosition);
                                    return true;
                                }
                                return false;
                            }
                        });
                    }
                    break;
                case 1:
                    iv = (ImageView)convertView.findViewById(R.id.imageViewIndent);
                    if(iv != null) {
                        if (hostActivity != null) {
                            iv.setVisibility(View.VISIBLE);
                            iv.setClickable(false);
                            iv.setImageDrawable(hostActivity.getResources().getDrawable(R.mipmap.home));
                        }
                    }
                    break;
                case 2:
                    iv = (ImageView)convertView.findViewById(R.id.imageViewIndent);
                    if(iv != null) {
                        if (hostActivity != null) {
                            iv.setVisibility(View.VISIBLE);
                            iv.setClickable(false);
                            iv.setImageDrawable(hostActivity.getResources().getDrawable(R.mipmap.favorites));
                        }
                    }
                    break;
            }

            // User catalogs, from position 3 on, get a settings icon that opens the edit dialog.
            if(position > 2) {
                iv = (ImageView)convertView.findViewById(R.id.imageViewSetting);
                if(iv != null) {
                    iv.setVisibility(View.VISIBLE);
                    iv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if(hostActivity == null) return;
                            AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);

                            final EditText etCatalogName = new EditText(hostActivity);
                            final CheckBox cbCatalogDelAll = new CheckBox(hostActivity);
                            LayoutInflater inflater = (LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            if(inflater == null) return;
                            final View dialogView = inflater.inflate(R.layout.bookcatalog_edit, parent, false);
                            builder.setView(dialogView);
                            CheckBox cbDel = (CheckBox)dialogView.findViewById(R.id.checkBoxCatalogDelete);
                            if(cbDel != null) cbDel.setChecked(false);
                            final EditText et = (EditText)dialogView.findViewById(R.id.editTextTextCatalogName);
                            final String oldName  = getItem(position).path;
                            if(et != null && oldName != null) {
                                et.setText(oldName);
                            }

                            // The catalog id and position are captured now, because the list may
                            // change before the dialog is confirmed.
                            final long catalogId = getCatalogId(position);
                            final int _position = position;
                            builder.setPositiveButton(hostActivity.getResources().getString(R.string.string_confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(dialogView != null) {
                                        // Ticking delete removes the catalog and its row and moves
                                        // the selection to all books if needed. The rename step is
                                        // then skipped.
                                        if(cbDel != null && cbDel.isChecked()) {
                                            if(catalogId != -1) {
                                                hideKeyboardFromEdit(hostActivity, et);
                                                deleteBookAndSync(catalogId);
                                                if(_position >=0 && _position < items.size()) {
                                                    items.remove(_position);
                                                }
                                                renameCatalog(oldName, null, self);
                                                self.notifyDataSetChanged();
                                                fitListViewToContent(listView, selectedPosition);
                                            }
                                            return;
                                        }
                                        if(et != null){
                                            // An unchanged or empty name does nothing. A name
                                            // taken by another catalog opens the merge dialog; any
                                            // other name renames the catalog in place.
                                            final String newName = et.getText().toString();
                                            // An unchanged or empty name does nothing. A name that already
                                            // belongs to another catalog merges this one into it
                                            // instead of renaming.
                                            if(newName != null && newName.length() > 0 && !newName.equals(oldName)) {
                                                boolean alreadyExist = false;
                                                LocalFileInfo newCatalog = getBookInfo(newName);
                                                if(newCatalog != null) alreadyExist = true;
                                                if(alreadyExist) {
                                                    if(newCatalog != null) {
                                                        showMergeDialog(listView, self, selectedPosition, oldName, catalogId, _position, newName);
                                                    }
                                                }else {
                                                    renameBook(oldName, newName);
                                                    if(_position >=0 && _position < items.size()) {
                                                        LocalFileInfo item = items.get(_position);
                                                        if(item != null)item.path = newName;
                                                    }
                                                    renameCatalog(oldName, newName, self);
                                                    self.notifyDataSetChanged();
                                                    fitListViewToContent(listView, selectedPosition);
                                                }
                                            }
                                        }
                                    }
                                    hideKeyboardFromEdit(hostActivity, et);
                                }
                            });
                            builder.setNegativeButton(hostActivity.getResources().getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    hideKeyboardFromEdit(hostActivity, et);
                                    dialog.dismiss();
                                }
                            });
                            builder.setTitle(hostActivity.getResources().getString(R.string.catalog_edittitle));
                            AlertDialog ad = builder.create();
                            ad.show();

                            Button btn_pos = ad.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                            Button btn_neg = ad.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
                            if(btn_pos != null) {
                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btn_pos.getLayoutParams();
                                layoutParams.gravity = Gravity.CENTER;

                                layoutParams.setMargins(20, 20, 20, 20);
                                layoutParams.weight = 10;
                                btn_pos.setLayoutParams(layoutParams);
                                btn_pos.setBackgroundColor(hostActivity.getResources().getColor(R.color.colorMyOrange));
                                btn_pos.setTextColor(hostActivity.getResources().getColor(R.color.colorWhite));
                            }
                            if(btn_neg != null) {

                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btn_neg.getLayoutParams();
                                layoutParams.gravity = Gravity.CENTER;

                                layoutParams.setMargins(20, 20, 20, 20);
                                layoutParams.weight = 10;
                                btn_neg.setLayoutParams(layoutParams);

                                btn_neg.setBackgroundColor(hostActivity.getResources().getColor(R.color.lightGray));
                                btn_neg.setTextColor(hostActivity.getResources().getColor(R.color.colorMyDarkGray));
                            }
                        }
                    });

                }
                // The indent icon gets an empty click listener, which makes it clickable, so taps
                // on it go to the icon rather than the row.
                ImageView iv_indent = (ImageView)convertView.findViewById(R.id.imageViewIndent);
                if(iv_indent != null) {
                    iv_indent.setVisibility(View.VISIBLE);
                    iv_indent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                }
            }

            return convertView;
        }

    }

    /**
     * Rows of the source-mode popup, holding the three mode string ids in the order local and
     * cloud, local, cloud. The checked row is the one whose id equals selectedMode, which starts
     * from titleResId.
     */
    public class ModeAdapter extends BaseAdapter
    {
        int selectedMode;
        List<Integer> items = new ArrayList<Integer>();

        public ModeAdapter()
        {
            super();
            selectedMode = titleResId;
            items.add(0, R.string.booklist_mode_local_cloud);
            items.add(1, R.string.booklist_mode_local);
            items.add(2, R.string.booklist_mode_cloud);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        public Integer getItem(int position)
        {
            return items.get(position);
        }

        public void setSelectedMode(int mode) {
            this.selectedMode = mode;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            // Views are recycled, so each call resets both the check state and the label for its
            // position.
            if(convertView == null) {
                convertView = ((LayoutInflater)hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.base_dropdown_menu_item, parent,false);
            }
            if(convertView == null) return convertView;

            convertView.setPadding(0,0,0,0);
            CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkBoxFontMarginItemSelected);
            if(cb != null) {
                if(selectedMode == this.getItem(position).intValue()) {
                    cb.setVisibility(View.VISIBLE);
                    cb.setChecked(true);
                }else {
                    cb.setChecked(false);
                    cb.setVisibility(View.INVISIBLE);
                }
            }
            TextView tv = (TextView) convertView.findViewById(R.id.textViewFontMargin);
            if(tv != null) {
                tv.setText(modeLabel(getItem(position)));
            }
            return convertView;
        }

    }

    /**
     * Rows of the sort popup: last reading, last added, title and author. The checked row is the
     * one equal to selectedSortOrder, which starts from the fragment's sortOrder.
     */
    public class SortOrderAdapter extends BaseAdapter
    {
        SortOrder selectedSortOrder;
        List<SortOrder> items = new ArrayList<SortOrder>();

        public SortOrderAdapter()
        {
            super();
            selectedSortOrder = sortOrder;
            items.add(0, SortOrder.LastReading);
            items.add(1, SortOrder.LastAdded);
            items.add(2, SortOrder.Title);
            items.add(3, SortOrder.Author);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        public SortOrder getItem(int position)
        {
            return items.get(position);
        }

        public void setSelectedSortOrder(SortOrder sortOrde) {
            this.selectedSortOrder = sortOrde;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            if(convertView == null) {
                convertView = ((LayoutInflater)hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.base_dropdown_menu_item, parent,false);
            }
            if(convertView == null) return convertView;

            convertView.setPadding(0,0,0,0);
            CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkBoxFontMarginItemSelected);
            if(cb != null) {
                if(selectedSortOrder.equals(this.getItem(position))) {
                    cb.setVisibility(View.VISIBLE);
                    cb.setChecked(true);
                }else {
                    cb.setChecked(false);
                    cb.setVisibility(View.INVISIBLE);
                }
            }
            TextView tv = (TextView) convertView.findViewById(R.id.textViewFontMargin);
            if(tv != null) {
                tv.setText(sortOrderLabel(getItem(position)));
            }
            return convertView;
        }

    }

    /**
     * Rows of the total-books popup: a name and a count per item, from addModeFilterItems. Each
     * call to getView inflates a fresh row.
     */
    public class BookTotalStatsAdapter extends BaseAdapter {
        List<FilterItem> items;
        private int selectedIndex;
        public BookTotalStatsAdapter()
        {
            super();
            selectedIndex = 0;
            items = new ArrayList<FilterItem>();
        }

        public void clear() {
            if(items != null) {
                items.clear();
            }
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        public FilterItem getItem(int position)
        {
            return items.get(position);
        }

        /**
         * Takes over the given list instead of copying it. A null list is ignored and the old
         * items stay.
         */
        public void setItems(List<FilterItem> list) {
            if(list == null) {
                return;
            }

            if(items != null) {
                items.clear();
            }

            items = list;
        }


        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            View view = ((LayoutInflater)hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.booktotal_stats_list_item, parent,false);
            if(view == null) {
                return null;
            }
            // A position past the end returns no view rather than throwing.
            if(position >= this.getCount()) {
                return null;
            }
            FilterItem item = this.getItem(position);
            if(item == null) {
                return null;
            }

            TextView tv = (TextView) view.findViewById(R.id.textViewItemName);
            if(tv != null) {
                tv.setText(item.getName());
            }

            tv = (TextView) view.findViewById(R.id.textViewItemCount);
            if(tv != null) {
                tv.setText(String.valueOf(item.getCount()));
            }
            return view;
        }

    }

    /**
     * Binds one book row or cell. loadCover asks the view model for a cover of the given size and
     * keeps it through setCover; bindLater posts bindViews to the UI thread, which sets the cover
     * and the text fields. Null title or author views skip the title and author step.
     */
    private class CoverLoadTask implements TaskExecutor.TaskCallback {

        // input
        private BookRecord book;
        ImageView coverView;
        TextView titleView;
        TextView authorView;
        TextView progressView;
        TextView formatView;
        TextView statusView;
        /**
         * Target size of the cover in pixels, matching the ImageView bounds set by the adapter.
         */
        int width,height;

        // output
        Bitmap cover;

        @Override
        public void loadCover() throws Exception {

            // Rows built without a cover view load nothing.
            if(coverView == null) return;

            viewModel.loadBookCover(book, width, height, this::setCover);
        }


        private void bindViews() {
            coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            coverView.setImageBitmap(cover);
            if (titleView != null && authorView != null) {
                // A record whose title equals the fixed marker string is refilled through
                // fillBookInfo before it is shown. A null result stops binding before the
                // remaining fields.
                if ("测试图书".equals(book.title)) {
                    book = viewModel.fillBookInfo(book);
                    if(book == null) return;
                }
                // Both null and the literal "Unknown" show the localized unknown text.
                if (book.title == null || book.title.equals("Unknown")) {
                    titleView.setText(hostActivity.getResources().getString(R.string.unknown));
                } else {
                    titleView.setText(book.title);
                }
                if (book.author == null || book.author.equals("Unknown")) {
                    authorView.setText(hostActivity.getResources().getString(R.string.unknown));
                } else {
                    authorView.setText(book.author);
                }
            }
            if (progressView != null) {
                // The read percent (coverResId) is kept in hundredths of a percent, so a
                // stored 4567 is shown as "45.67%".
                progressView.setText(String.valueOf((float) (((float) book.coverResId) / 100.0)) + "%");
            }
            if (formatView != null) {
                if (book.format != null) {
                    // The format name "NONE" shows the unknown text; other names are shown in
                    // upper case.
                    if (BookFormat.getFormatName(book.format).equals("NONE"))
                        formatView.setText(hostActivity.getResources().getString(R.string.unknown));
                    else formatView.setText(BookFormat.getFormatName(book.format).toUpperCase());
                }
            }

            // statusView receives the size view from the adapters. It shows the formatted page
            // count, or the error text when pageCount is 0.
            if (statusView != null) {
                if (book.pageCount == 0) {
                    statusView.setText(hostActivity.getResources().getString(R.string.error));
                } else
                    statusView.setText(BookFileUtils.formatPageCount(book.pageCount));
            }
        }

        @Override
        public void bindLater() {
            if(coverView == null) return;
            // Binding touches views, so it is posted to the UI thread.
            TaskExecutor.getInstance().runOnUiThread(this::bindViews);

        }

        @Override
        public void fail(Exception ex) {
        }

        /**
         * Stores the bitmap from loadBookCover; bindViews shows whatever has been stored when it
         * runs.
         */
        private void setCover(BookRecord b, Bitmap bm) {
            cover = bm;
        }

        private CoverLoadTask(BookRecord record, ImageView coverView, int width, int height, TextView titleView, TextView authorView, TextView progressView, TextView formatView, TextView statusView) {
            this.book = record;
            this.coverView = coverView;
            this.titleView = titleView;
            this.authorView = authorView;
            this.progressView = progressView;
            this.formatView = formatView;
            this.statusView = statusView;
            this.width = width;
            this.height = height;
        }


    }

    /**
     * A tap on a catalog row of the book's dropdown puts the book into that catalog, or takes it
     * out when it is already there, saves the change, asks the cloud to sync the shelf and shows
     * the book's catalog names again.
     */
    private class CategoryItemClickListener implements AdapterView.OnItemClickListener {
        private final CategoryAdapter categoryAdapter;
        private final BookRecord book;
        private final TextView catalogNamesView;

        CategoryItemClickListener(CategoryAdapter categoryAdapter, BookRecord book, TextView catalogNamesView) {
            this.categoryAdapter = categoryAdapter;
            this.book = book;
            this.catalogNamesView = catalogNamesView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row, the book and the activity must all be present.
            CategoryItem item = categoryAdapter.getItem(position);
            if (item == null || book == null || hostActivity == null) return;
            // The database is opened for this one change and closed right after it.
            BookDatabase database = new BookDatabase(hostActivity);
            if (item.checked) {
                database.removeBookFromCatalog(book.fileName, item.title);
            } else {
                database.addBookToCatalogByName(book.fileName, item.title);
            }
            database.close();
            // The row's check flips to match the new membership, so the dropdown stays accurate
            // without rebuilding it.
            categoryAdapter.setChecked(item.title, !item.checked);
            cloudPushAction("actionSyncBookShelfAdd", "ALL");
            // The catalog names label is rewritten from the database and the list reloaded, so
            // catalog filters reflect the change.
            if (catalogNamesView != null) catalogNamesView.setText(getCatalogNames(book.fileName));
            if (viewModel != null) viewModel.reloadBooksAsync(hostActivity, viewModel.getSortOrderLiveData().getValue());
        }
    }
}
