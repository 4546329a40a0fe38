package com.elbelix.myreader.ui.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.huawei.agconnect.apms.instrument.Instrumented;
import com.elbelix.myreader.R;
import com.elbelix.myreader.common.AnimatedPopupWindow;
import com.elbelix.myreader.common.BannerAdController;
import com.elbelix.myreader.common.DropDownMenu;
import com.elbelix.myreader.common.TaskExecutor;
import com.elbelix.myreader.cloud.CloudSyncClient;
import java.util.ArrayList;
import java.util.List;

import app.cloud.drive.CloudProvider;

@Instrumented
public class BookShelfFragment extends Fragment implements BookActionListener {

    public static String pendingFilePath = "";
    public static String convertedFilePath = "";
    public static String coverCropPath = "";
    static public String categoryFilter = "";
    static private int columnCount2 = 3;
    private boolean autoSyncEnabled = true;
    private GridView bookGridView;
    private ListView bookListView;
    private Menu optionsMenu; // 保存 Menu 引用
    private BookHistory adapter;
    BookshelfViewModel viewModel;
    private String[] categoryFilterItems = new String[]{"\u5168\u90e8", "\u5f85\u8bfb"};
    private String[] categoryDirItems = new String[]{"\u5206\u7c7b\u76ee\u5f55"};
    private View headerView = null;
    private Button loginButton;
    private TextView titleView;
    private InterfaceViewMode viewMode = InterfaceViewMode.LIST_MODE;// 默认使用列表模式
    private SortOrder sortOrder = SortOrder.LastReading;
    private int titleResId = R.string.booklist_mode_local_cloud;
    private TextView bookCountView;
    private ImageView cloudIcon;
    private BannerAdController bannerController;
    private Button sortOrderButton;
    private TextView authorView;
    private Button totalBooksButton;
    private Button actionButton;
    private String currentSearchText;
    private String catalogTitle;
    private String selectedCategory;
    private Button statisticsButton;
    private Boolean checkPending = Boolean.FALSE;

    private BroadcastReceiver networkReceiver = null;
    private LinearLayout bookCategoryLayout;
    private AlertDialog dialog = null;
    private ImageView blankImageView;
    private ImageView coverIcon;
    private ImageView bookCategoryIcon;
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
    List<View> allViews = new ArrayList<>();
    int columnCount = 4;
    private int scrollPosition = 0;
    private boolean isLoading = false;
    private boolean isBusy = false;
    private boolean busy = false;
    private boolean initialized = false;

    Activity hostActivity = null;
    private List<View> pendingViews = new ArrayList<>();
    private CloudProvider cloudSyncManager = null;
    private CloudSyncClient cloudSync = null;
    int cloudLoginState = 0;// 0 未登录，1 登录成功，2 登录失败
    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs the fragment, and handleMessage runs on that thread.
     */
    private Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            int arg1 = msg.arg1;
            super.handleMessage(msg);
            // Only messages tagged with arg1 2001 are handled. Any other message is ignored and
            // leaves the login state unchanged.
            if (arg1 == 2001) {
                // what == 0 means the sign-in succeeded. Any other value counts as a failure and
                // sets state 2.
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
                // getSyncMode() to choose between signing in and syncing. A client is created here
                // if none exists yet.
                if (cloudSync != null)
                    cloudSync.setSyncMode(cloudLoginState);
                else {
                    cloudSync = new CloudSyncClient(hostActivity);
                    if (cloudSync != null)
                        cloudSync.setSyncMode(cloudLoginState);
                }
                // Sync starts only after a successful login. After a failure the state stays 2, so
                // the next loginOrSyncCloud call tries to sign in again.
                if (1 == cloudLoginState) {
                    startCloudSync();
                }
            }
        }
    };
    private long lastClickTime = 0L;

    /**
     * Shows the list-mode picker. The popup is always built with isResize false, whatever the
     * caller passes.
     */
    private void showSortMethodPopup(final Activity activity,
                                     final View requesterView,
                                     int layout, boolean isResize,
                                     boolean showBackground,
                                     int marginLeft, int marginTop) {
        final AnimatedPopupWindow popup = new AnimatedPopupWindow(activity, layout, false, showBackground);
        popup.setFocusable(true);

        // With no anchor view, the popup is placed by the given offsets alone.
        if (requesterView != null) {
            popup.showNearView(requesterView, marginLeft, marginTop);
        } else {
            popup.showWithOffset(marginLeft, marginTop);
        }
        ListView listView = (ListView) popup.findView(R.id.listViewSortMethod);
        if (listView != null) {
            final ModeAdapter modeAdapter = new ModeAdapter();
            listView.setAdapter(modeAdapter);
            fitListViewToContent(listView, -1);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    final Integer mode = (modeAdapter.getItem(pos));
                    // 先更新适配器，再关闭窗口
                    modeAdapter.setSelectedItem(mode);
                    modeAdapter.notifyDataSetChanged();
                    popup.dismiss();
                    viewModel.setListMode(mode);

                    if (titleResId != mode.intValue() && loginButton != null) {
                        loginButton.setText(modeLabel(mode.intValue()));
                    }
                }
            });
        }
    }

    /**
     * A null format counts as not paginated. Only PDF and DJVU return true.
     */
    private boolean isPaginatedFormat(BookFormat format) {
        if (format == null) return false;
        return format.equals(BookFormat.PDF) || format.equals(BookFormat.DJVU);
    }

    /**
     * Stats are computed on a background thread. The popup stays hidden until showStatsList runs
     * on the main thread, so it never opens with an empty list.
     */
    private void showSortMethodPopupAsync(final Activity activity,
                                          final View requesterView,
                                          final int layout, boolean isResize,
                                          boolean showBackground,
                                          final int marginLeft, final int marginTop, int dy) {
        final AnimatedPopupWindow popup = new AnimatedPopupWindow(activity, layout, isResize, showBackground);
        popup.setFocusable(true);
        ListView listView = (ListView) popup.findView(R.id.listViewSortMethod);
        if (listView != null) {
            // A new, empty adapter is attached first. It is filled only when the background result
            // arrives.
            final BookTotalStatsAdapter statsAdapter = new BookTotalStatsAdapter();
            listView.setAdapter(statsAdapter);
            TaskExecutor.getInstance().runInBackground(() -> {
                // 后台计算出 stats
                loadStatsInBackground(statsAdapter, dy, listView, requesterView, popup, marginLeft, marginTop);
            });
        }
    }

    /**
     * Must run on the main thread, because it changes the adapter and shows the popup. The popup
     * is shown after the items are set, so it opens with the list filled.
     */
    private void showStatsList(BookTotalStatsAdapter statsAdapter, List<BookTotalStats> stats, int dy, ListView listView, View requesterView, AnimatedPopupWindow popup, int marginLeft, int marginTop) {
        statsAdapter.clear();
        statsAdapter.notifyDataSetChanged();
        statsAdapter.setItems(stats);
        statsAdapter.notifyDataSetChanged();
        // 按内容重算列表高度
        if (dy > 0)
            fitListViewToContent(listView, dy);
        if (requesterView != null)
            popup.showNearView(requesterView, marginLeft, marginTop);
        else
            popup.showAtScreenPosition(marginLeft, marginTop);
    }

    /**
     * Unlike the list popups, this one is filled on the calling thread right after it is shown.
     */
    private void showStatsPopup(final Activity activity,
                                View requesterView,
                                int layout, boolean isResize,
                                boolean showBackground,
                                int marginLeft, int marginTop) {
        final AnimatedPopupWindow popup = new AnimatedPopupWindow(activity, layout, isResize, showBackground);
        popup.setFocusable(true);
        if (requesterView != null) {
            popup.showNearView(requesterView, marginLeft, marginTop);
        } else {
            // 相对于全屏坐标
            popup.showAtScreenPosition(marginLeft, marginTop);
        }
        TextView day = (TextView) popup.findView(R.id.textViewDayStatsData);
        fillDayStats(day);
        TextView month = (TextView) popup.findView(R.id.textViewDaysThisMonthStatsData);
        fillDaysThisMonthStats(month);
        TextView total = (TextView) popup.findView(R.id.textViewMonthStatsData);
        fillMonthStats(total);

        TextView local = (TextView) popup.findView(R.id.textViewBookshelfLocalStatsData);
        TextView cloud = (TextView) popup.findView(R.id.textViewBookshelfCloudStatsData);
        TextView format = (TextView) popup.findView(R.id.textViewBookshelfFormatStatsData);
        fillBookshelfStats(local, cloud, format);

        TextView countTv = (TextView) popup.findView(R.id.textViewYearDayStatsData);
        TextView timeTv = (TextView) popup.findView(R.id.textViewYearTotalTimeStatsData);
        TextView readTv = (TextView) popup.findView(R.id.textViewYearReadingStatsData);
        LinearLayout yearMonth = (LinearLayout) popup.findView(R.id.linearLayoutReadBooks);
        fillYearStats(countTv, timeTv, readTv, yearMonth);
    }

    /**
     * Runs off the main thread and must not touch views. Each call fills a new list, which is
     * handed to the main thread only after loadBookTotalStats returns.
     */
    private void loadStatsInBackground(BookTotalStatsAdapter statsAdapter, int dy, ListView listView, View requesterView, AnimatedPopupWindow popup, int marginLeft, int marginTop) {
        List<BookTotalStats> stats = new ArrayList<>();
        loadBookTotalStats(stats);
        // 回到 UI 线程显示
        TaskExecutor.getInstance().runOnMainThread(() -> showStatsList(statsAdapter, stats, dy, listView, requesterView, popup, marginLeft, marginTop));
    }

    private void showSortOrderPopup(final Activity activity,
                                    final View requesterView,
                                    int layout, boolean isResize,
                                    boolean showBackground,
                                    int marginLeft, int marginTop) {
        // isResize and showBackground are ignored here. The popup is always created without resize
        // and without a background.
        final AnimatedPopupWindow popup = new AnimatedPopupWindow(activity, layout, false, false);
        popup.setFocusable(true);

        if (requesterView != null) {
            popup.showNearView(requesterView, marginLeft, marginTop);
        } else {
            popup.showWithOffset(marginLeft, marginTop);
        }
        ListView listView = (ListView) popup.findView(R.id.listViewSortMethod);
        if (listView != null) {
            final SortOrderAdapter sortOrderAdapter = new SortOrderAdapter();
            listView.setAdapter(sortOrderAdapter);
            fitListViewToContent(listView, -1);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    final SortOrder order = sortOrderAdapter.getItem(pos);
                    // 先更新适配器，再关闭窗口
                    sortOrderAdapter.setSelectedItem(order);
                    sortOrderAdapter.notifyDataSetChanged();
                    popup.dismiss();
                    // The view model applies the new order. This method never writes the sortOrder
                    // field.
                    viewModel.setSortOrder(order);

                    // The button label is rewritten only when the pick differs from the sortOrder
                    // field.
                    if (sortOrder != order && sortOrderButton != null) {
                        sortOrderButton.setText(sortOrderLabel(order));
                    }
                }
            });
        }
    }

    // 已登录则同步，否则先登录
    private void loginOrSyncCloud() {
        // Nothing happens until a sync client exists.
        if (cloudSync == null)
            return;
        // Sync mode 1 means logged in (see cloudLoginState). Any other mode starts a sign-in
        // instead.
        if (cloudSync.getSyncMode() != 1) {
            if (cloudSyncManager != null) {
                // The sign-in result arrives later through loginHandler, which starts the sync
                // itself on success. Without a cloud provider this call does nothing.
                cloudSyncManager.signIn(hostActivity, this, loginHandler);
            }
        } else {
            startCloudSync();
        }
    }
}
