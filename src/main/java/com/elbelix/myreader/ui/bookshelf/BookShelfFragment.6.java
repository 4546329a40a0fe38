package com.elbelix.myreader.ui.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import com.huawei.agconnect.apms.instrument.Instrumented;
import com.elbelix.myreader.R;
import com.elbelix.myreader.cloud.CloudSyncClient;
import com.elbelix.myreader.common.AppLogger;
import com.elbelix.myreader.common.BannerAdController;
import com.elbelix.myreader.common.BannerAdFactory;
import com.elbelix.myreader.common.PrivacySettings;
import com.elbelix.myreader.common.StoragePaths;
import com.elbelix.myreader.common.SystemModule;
import com.elbelix.myreader.common.TaskExecutor;
import com.elbelix.myreader.myreader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.cloud.drive.CloudProvider;

/**
 * Bookshelf screen: shows local and cloud books as a list or grid, reacts to cloud-sync broadcasts
 * and keeps sort order, view mode and source mode in step with BookshelfViewModel.
 */
@Instrumented
public class BookShelfFragment extends Fragment implements BookActionListener {

    private Button sortOrderButton;
    Activity hostActivity = null;
    private Button viewModeButton;
    private Button catalogButton;
    private Button actionButton;
    private TextView titleView;
    private TextView authorView;
    private TextView bookCountView;
    private ImageView coverIcon;
    private ImageView cloudIcon;
    private SearchView searchView;
    private GridView bookGridView;
    private ListView bookListView;
    private Button statisticsButton;
    private LinearLayout catalogLayout;
    private LinearLayout statisticsLayout;
    private LinearLayout bottomLayout;
    private LinearLayout bookCategoryLayout;
    private ImageView bookCategoryIcon;
    private String currentSearchText;

    private String catalogTitle;
    private String bookRootDir;
    private Menu optionsMenu;
    private int titleResId = R.string.booklist_mode_local_cloud;
    private InterfaceViewMode viewMode = InterfaceViewMode.LIST_MODE;
    private SortOrder sortOrder = SortOrder.LastReading;
    BookshelfViewModel viewModel;
    private BookHistory adapter;
    private boolean initialized = false;
    private boolean isLoading = false;
    private boolean firstLoad = true;
    private boolean isBusy = false;
    private boolean busy = false;
    private AlertDialog dialog = null;
    private BannerAdController bannerAdController;
    private Boolean checkPending = false;
    private BroadcastReceiver networkReceiver = null;
    private ImageView blankImageView;
    private int coverWidth = 160;
    List<View> allViews = new ArrayList<>();
    private CloudProvider cloudSyncManager = null;
    private CloudSyncClient cloudSync = null;

    private class ViewHolder {
        ProgressBar progressBar;
        ImageView coverView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF, "onCreate: " + SystemClock.elapsedRealtime());
        initialized = false;
        hostActivity = getActivity();
        catalogTitle = PrivacySettings.getCurrentBookCatalog(hostActivity);
        // The Handler is bound to the looper of the thread running onCreate, so work TaskExecutor
        // posts through it runs on that thread.
        TaskExecutor.getInstance().setHandler(new Handler());

        Display display = hostActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dmDevice = new DisplayMetrics();
        display.getMetrics(dmDevice);
        // densityDpi is read by reflection. Any failure, or a non-Integer value, leaves coverWidth
        // at its default of 160.
        Class<DisplayMetrics> dc = DisplayMetrics.class;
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
        adapter.isAllFilesAccessGranted();

        networkReceiver = new BroadcastReceiver() {
            // Progress is a percentage: 100 means the download finished and a negative value means
            // it failed. Intents without FILENAME are ignored.
            private void onDownloadProgress(Intent intent) {
                if (intent != null) {
                    final String downloadedBook = intent.getStringExtra("FILENAME");
                    final int progress = intent.getIntExtra("PROGRESS", 0);

                    if (downloadedBook == null) {
                        return;
                    }

                    if (progress == 100) {
                        AppLogger.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM, "Update Book " + downloadedBook);
                        updateDownloadedBook(downloadedBook);
                    }

                    if (allViews == null) {
                        return;
                    }

                    AppLogger.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,"CloudDownloadingViewList size " + allViews.size());
                    //Find and update the view.
                    View v = null;
                    BookRecord book = null;
                    // A downloading view is found through the BookRecord stored under the
                    // R.id.progressBarCloudDownload tag. The first view whose fileName matches
                    // wins.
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

                    // The record is updated even when no view is found, so a finished download is
                    // reflected in the data without a visible row.
                    if ((book != null) && (progress == 100)) {
                        AppLogger.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,"Update BookRecord " + downloadedBook);
                        book.readCount = 0;
                        book.progress = 1;
                    }

                    //No downloading view shows this book, so there is nothing to update.
                    if (v == null) {
                        return;
                    }

                    // The view's untagged slot holds its ViewHolder; views without one cannot be
                    // updated.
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
                            // Removal happens after the search loop has ended, so the list is not
                            // changed while it is being iterated.
                            allViews.remove(v);
                        }
                    }
                }
            }

            private void onSyncCheck() {
                runPendingCheck();
            }

            private void onAtInvalid() {
                if (cloudSync != null) {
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
                                // The intent is captured as final so the posted task reads the
                                // same extras that arrived with the broadcast.
                                onDownloadProgress(intent);
                            }
                        });
                        break;
                    case "android.intent.action.BOOKSHELF_CHECK":
                        // While checkPending is true, further BOOKSHELF_CHECK broadcasts schedule
                        // nothing more. The delay is 600 * 1000 ms, which is 10 minutes.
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

            private void onCloudSyncRequested() {
                AppLogger.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM,"Recevie BROADCAST_BOOK_ADDED/"
                        + "BROADCAST_BOOKCOVER_CHANGED cloudSyncBookShelf");
                syncCloudIfForced(true);
            }

            private void onBookshelfUpdated() {
                if (viewModel != null) {
                    if(hostActivity != null) {
                        viewModel.reloadBooksAsync(hostActivity, viewModel.getSortOrderLiveData().getValue());
                    }
                }
            }

            private void onBookshelfNoChange() {
                final long current = System.currentTimeMillis();
                // The delta is in whole seconds. For example, a last sync 90,000 ms ago gives 90,
                // which passes the check below, while 45,000 ms gives 45 and does nothing.
                long delt = (current - myreader.cloudSyncTime) / 1000;

                // Only re-check when more than a minute has passed since the last sync.
                if (delt > 60) {
                    // The sync time is updated before the check starts, so a NOCHANGE broadcast in
                    // the next minute does not start another one.
                    myreader.cloudSyncTime = current;
                    checkCloudChanges();
                    refreshBooks();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.BOOKSHELF_UPDATED");
        filter.addAction("android.intent.action.BOOKSHELF_NOCHANGE");
        filter.addAction("android.intent.action.BOOKDOWNLOAD_PROGRESS");
        filter.addAction("android.intent.action.BOOK_ADDED");
        filter.addAction("android.intent.action.BOOKCOVER_CHANGED");
        filter.addAction("android.intent.action.BOOKSHELF_CHECK");
        filter.addAction("android.intent.action.AT_INVALID");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app. Every
        // action handled in onReceive must also be added to this filter.
        ContextCompat.registerReceiver(hostActivity, networkReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.top_bookshelf_menu, menu);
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

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF, "onCreateView: " + SystemClock.elapsedRealtime());
        // The ViewModel is scoped to this fragment, so it survives view recreation along with its
        // LiveData values.
        viewModel = ViewModelProviders.of(this).get(BookshelfViewModel.class);

        View root = inflater.inflate(R.layout.fragment_bookshelf, container, false);
        if (root == null) {
            return null;
        }

        if (hostActivity == null) {
            hostActivity = getActivity();
        }

        if (hostActivity != null) {
            prepareActivity(hostActivity);
        }

        if (viewModel != null) {
            if (catalogTitle == null) {
                catalogTitle = PrivacySettings.getCurrentBookCatalog(hostActivity);
            }
            if (catalogTitle != null) {
                viewModel.selectTag(hostActivity, catalogTitle);
            }
        }

        bookRootDir = StoragePaths.getRootDirPath(hostActivity);
        // The root directory is given to the ViewModel before any observer is attached, so later
        // reloads use it.
        viewModel.setBookRootDir(bookRootDir);

        // The banner ad and cloud login are set up only when storage is not reported as
        // mismatched.
        if (!PrivacySettings.isStorageMismatch(getContext())) {

            if (bannerAdController == null) {
                bannerAdController = BannerAdFactory.createBannerAdFromView(hostActivity, root);
            }
            ensureCloudLogin();
        }

        searchView = root.findViewById(R.id.bs_searchview);
        if (searchView != null) {
            searchView.setIconifiedByDefault(true);
            searchView.setSubmitButtonEnabled(true);
            // Although it is iconified by default, the search view is expanded at once so the
            // query field shows without a tap.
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

                        currentSearchText = query;
                        // The search itself is case-insensitive, because only the lowercased query
                        // is passed, while currentSearchText keeps what was typed.
                        viewModel.searchBooksAsync(hostActivity, query.toLowerCase());
                        return true;
                    }

                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    currentSearchText = newText;
                    if (searchView != null) {
                        // Clearing the query brings back the full list in the current sort order
                        // instead of an empty search result.
                        if ((newText == null) || (newText.length() == 0)) {
                            viewModel.reloadBooksAsync(hostActivity, viewModel.getSortOrderLiveData().getValue());
                            return true;
                        }
                    }

                    return false;
                }
            });

            // Search is shown only once the fragment is initialized; onCreate resets that flag to
            // false.
            if (initialized == true) {
                searchView.setVisibility(View.VISIBLE);
            } else {
                searchView.setVisibility(View.GONE);
            }
        }

        // These views are looked up only while their fields are still null.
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
        viewModeButton = root.findViewById(R.id.textViewTotalBooks);
        catalogButton = root.findViewById(R.id.textViewCurrentShowMethod);
        bookCountView = root.findViewById(R.id.textViewShowTitle);
        actionButton = root.findViewById(R.id.textViewBookCatalogSelector);
        catalogLayout = root.findViewById(R.id.layoutBookCatalog);
        statisticsButton = root.findViewById(R.id.textViewDisplayStatistics);
        statisticsLayout = root.findViewById(R.id.layoutStatistics);
        bottomLayout = root.findViewById(R.id.linerLayoutTotalBooks);
        bookCategoryLayout = root.findViewById(R.id.linerLayoutBookCategory);

        setHasOptionsMenu(true);

        // ADJUST_NOTHING keeps the shelf layout from resizing or shifting when the keyboard opens
        // for search.
        hostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // An alpha of 0x00 makes the title colour fully transparent.
        hostActivity.getWindow().setTitleColor(0x00FFFFFF);

        // Stale covers are purged on a minimum-priority thread so view creation does not wait for
        // file work.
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
                final SortOrder lastSortOrder = viewModel.getSortOrderLiveData().getValue();
                final InterfaceViewMode lastInterfaceViewMode = viewModel.getViewModeLiveData().getValue();
                AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF, "Booklist changed");

                if (list == null) {
                    return;
                }

                // Outside cloud-only mode, the stored book count is recounted from records whose
                // progress is not 2, stopping at StoragePaths.bookLimit.
                if (PrivacySettings.isBookLimitReached(hostActivity)) {
                    if (titleResId != R.string.booklist_mode_cloud) {
                        int count = 0;

                        for (BookRecord record : list) {
                            if (record.progress != 2) {
                                count++;
                                if (count >= StoragePaths.bookLimit) {
                                    break;
                                }
                            }
                        }

                        // The stored count is only ever lowered here. For example, with a stored 8
                        // and 3 matching records it becomes 3, and with a bookLimit of 5 and 10
                        // matching records the count stops at 5.
                        if (count < PrivacySettings.getBookCount(hostActivity)) {
                            PrivacySettings.resetBookCount(hostActivity, count);
                        }
                    }
                }

                AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF, "Booklist count is " + list.size());

                if (list.size() >= 0) {
                    // Every non-null list reaches updateBookList, using the view mode and sort
                    // order read before this change.
                    updateBookList(list, lastInterfaceViewMode, lastSortOrder);
                }
            }
        });

        viewModel.getViewModeLiveData().observe(getViewLifecycleOwner(), new Observer<InterfaceViewMode>() {
            @Override
            public void onChanged(@Nullable InterfaceViewMode mode) {
                AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF, "interfaceViewMode on Changed to " + mode);
                // When isBusy is false the new mode is only recorded. A reload and adapter update
                // happen only when busy and the mode actually changed.
                if (!isBusy) {
                    viewMode = mode;
                    return;
                }

                AppLogger.logMessage(SystemModule.MODULE_BOOKSHELF, "currentViewMode is " + viewMode);
                if (viewMode != mode) {
                    viewMode = mode;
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
                // Same rule as the view-mode observer: when not busy, the new order is recorded
                // without a reload.
                if (!isBusy) {
                    sortOrder = order;
                    return;
                }

                if (sortOrder != order) {
                    sortOrder = order;
                    if (adapter != null) {
                        adapter.setLastSortOrder(order);
                    }
                    if (hostActivity != null) {
                        // The LiveData value here is the same order just received, so the reload
                        // uses the new sort.
                        viewModel.reloadBooksAsync(hostActivity, viewModel.getSortOrderLiveData().getValue());
                    }
                }
            }
        });

        viewModel.getSourceModeLiveData().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer id) {
                // Same rule for the source mode. When it changes while busy, it is saved with
                // setBookShowMode2 before the reload, so the stored mode matches what is shown.
                if (!isBusy) {
                    titleResId = id;
                    return;
                }

                if (titleResId != id) {
                    titleResId = id;
                    if (hostActivity != null) {
                        PrivacySettings.setBookShowMode2(hostActivity, id);
                        viewModel.reloadBooksAsync(hostActivity, viewModel.getSortOrderLiveData().getValue());
                    }
                }
            }
        });

        if (coverIcon != null) {
            coverIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The popup opens just below the catalog bar: x is its left edge and y its top
                    // plus its height. For example, a top of 200 and a height of 48 give y = 248.
                    // Without the bar it opens at 0,0.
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
                    // Same anchor rule as the cover icon: just below the catalog bar, or 0,0 if
                    // there is none.
                    int sx = 0, sy = 0;
                    if (catalogLayout != null) {
                        int[] locations = new int[2];
                        catalogLayout.getLocationOnScreen(locations);
                        sx = locations[0];
                        sy = locations[1] + catalogLayout.getHeight();
                    }
                    if (catalogButton != null) {
                        sortOrderButton.setFocusable(true);
                        sortOrderButton.setFocusableInTouchMode(false);
                        showSortMethodPopup(hostActivity, null, R.layout.bs_sortmethod_select, false, false, sx, sy);
                    } else {
                        showSortMethodPopup(hostActivity, null, R.layout.bs_sortmethod_select, false, false, sx, sy);
                    }
                }
            });
        }

        return root;
    }

}
