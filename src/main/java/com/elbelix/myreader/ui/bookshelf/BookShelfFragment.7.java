package com.elbelix.myreader.ui.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import com.huawei.agconnect.apms.instrument.Instrumented;
import app.cloud.drive.CloudProvider;
import com.elbelix.myreader.R;
import com.elbelix.myreader.cloud.CloudSyncClient;
import com.elbelix.myreader.common.BannerAdController;
import com.elbelix.myreader.common.DropDownMenu;
import com.elbelix.myreader.common.FileUtils2;
import com.elbelix.myreader.common.LogUtil;
import com.elbelix.myreader.common.MessageDialog;
import com.elbelix.myreader.common.PreferenceStore;
import com.elbelix.myreader.common.SystemModule;
import com.elbelix.myreader.common.TaskExecutor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@Instrumented
public class BookShelfFragment extends Fragment implements BookActionListener {

    /**
     * Column count used only by the width-based grid sizing.
     */
    static private int columnCount2 = 3;
    /**
     * Empty means no file is waiting. Being static, the value is shared by every instance and
     * outlives this fragment.
     */
    public static String pendingFilePath = "";
    public static String categoryFilter = "";
    private CloudSyncClient cloudSync = null;

    /**
     * Holds the cloud icon and download bar of a tracked row, stored as the row's tag.
     */
    private class ViewHolder {
        ImageView coverView;
        ProgressBar progressBar;
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered once and then set to null, so a second pass skips it.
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
        // Cancelling the load task is posted to run one second later rather than here, so it runs
        // after super.onDestroy() has returned.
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

    @Override
    public void onDestroyView() {
        // The fragment outlives its view, so every view and adapter reference is dropped here.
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
            openSearch();
            return true;
        }
        if (id == R.id.action_add) {
            // Over the free limit, a help message replaces the add screen.
            if (!PreferenceStore.canAddBook(hostActivity)) {
                MessageDialog dialog = new MessageDialog(hostActivity);
                String message = hostActivity.getResources().getString(R.string.books_exceed_free);
                dialog.showHelpMessage(message);
                return true;
            }
            Intent intent = new Intent(hostActivity, AddBookFromDirsActivity.class);
            // Fragment.startActivity throws when the fragment is not attached, so the launch is
            // skipped in that case. The item still counts as handled.
            if (isAdded()) {
                startActivity(intent);
            }
            return true;
        }
        if (id == R.id.action_listmode) {
            if (viewModel != null) {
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

        if (requestCode == 100) {
            new StringBuilder().append("permissions = ").append(permissions).append(", grantResults = ").append(grantResults);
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

    @Override
    public void onStart() {
        com.huawei.agconnect.apms.instrument.FragmentInstrumentation.onStartFragmentBegin(this.getClass().getName(), "com.elbelix.myreader.ui.bookshelf.BookShelfFragment");
        LogUtil.logMessage(SystemModule.MODULE_BOOKSHELF, "onStart: " + SystemClock.elapsedRealtime());
        super.onStart();
        boolean hasImportedBooks = PreferenceStore.hasImportedBooks(hostActivity);
        if (hasImportedBooks || PreferenceStore.hasLocalBooks(hostActivity)) {
            handleBooksExist();
            // The end marker must be sent before this early return, or the start measurement
            // opened above is left without an end. This path also skips restoring the mode, sort
            // order and view mode, and starting cloud sync.
            com.huawei.agconnect.apms.instrument.FragmentInstrumentation.onStartFragmentEnd(this.getClass().getName(), "com.elbelix.myreader.ui.bookshelf.BookShelfFragment");
            return;
        }
        // open last mode
        Integer mode = PreferenceStore.getBookShowMode(hostActivity);
        viewModel.setSourceMode(mode);
        // Sort order and view mode come from the last saved history when one exists. Otherwise the
        // defaults are LastReading and LIST_MODE. The source mode is set first either way.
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

        // Stays true from here until onStop clears it.
        isBusy = true;
        // A non-empty pending file path or category filter leads to the import dialog instead of
        // opening the pending book. Both fields must never be null, because length() is called on
        // them.
        if (pendingFilePath.length() > 0 || categoryFilter.length() > 0) {
            showImportOptionsDialog();
        } else {
            openPendingBook();
        }
        if (PreferenceStore.isCloudSyncEnabled(hostActivity)) {
            initCloudClient();
        } else if (cloudSync != null) {
            cloudSync.release();
            cloudSync = null;
        }

        com.huawei.agconnect.apms.instrument.FragmentInstrumentation.onStartFragmentEnd(this.getClass().getName(), "com.elbelix.myreader.ui.bookshelf.BookShelfFragment");
    }


    /**
     * Clearing tracked rows and closing the database here means each restart must reopen them.
     * onDestroy repeats both steps behind null checks.
     */
    @Override
    public void onStop() {
        LogUtil.logMessage(SystemModule.MODULE_BOOKSHELF, "onStop: " + SystemClock.elapsedRealtime());
        super.onStop();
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

    String modeLabel(int mode) {
        Resources resources = hostActivity.getResources();
        String label = resources.getString(R.string.booklist_mode_local_cloud);
        // The cases are string resource ids. Any other id, including the combined mode, falls back
        // to the local-and-cloud label.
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


    public boolean copyUriToFile(String uriPath, String filePath) {
        // Returns false on null paths, an unparsable URI, no host activity or no resolver, before
        // any file is touched.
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
                // The target is deleted only after the source opens. A null stream returns false
                // and leaves any existing file untouched.
                FileUtils2.deleteFile(filePath);
                fos = new FileOutputStream(filePath);
                // Copies in 64 KiB chunks until read() returns -1.
                byte[] buffer = new byte[65536];
                int count = 0;
                while ((count = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                    fos.flush();
                }
                fos.flush();
                fos.close();
                inputStream.close();
                // Only set after the whole copy finished and both streams closed. Any IOException
                // leaves it false.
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

    String sortOrderLabel(SortOrder sortOrder) {
        Resources resources = hostActivity.getResources();
        String label = new String("");
        // A null order throws from the switch. A value without a case yields an empty label.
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

    public void showBookMenu(BookRecord book) {
        showBookOptionsPopup(this, book);
    }

    @Override
    public void onAttach(@NonNull @NotNull Context context) {
        super.onAttach(context);
        // Taken from the activity on attach, and used by every adapter call and label lookup.
        hostActivity = getActivity();
    }

    public class ListAdapter2 extends BaseAdapter {
        @Override
        public BookRecord getItem(int position) {
            // Returns null when no list exists or the position is past the end.
            if (items == null) {
                return null;
            }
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
            // Ids are positions, so they change when items move.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            long tmBegin = SystemClock.elapsedRealtime();
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.bs_listview_item, parent, false);
            }
            long tmInflated = SystemClock.elapsedRealtime();

            // Rows that fail to inflate, lack a text view or have no record are returned
            // unchanged.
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
            if (cover == null || title == null || author == null || readingPercent == null || format == null || size == null) {
                return v;
            }
            long tmAuthor = SystemClock.elapsedRealtime();
            BookRecord book = getItem(position);
            if (book == null) {
                return v;
            }

            if (cloudView != null && cloudDownloadBar != null) {
                // A zero readCount means no download is running: the bar is hidden, and the cloud
                // icon appears only for records whose progress is 2. Otherwise the bar shows flags
                // as its progress and the icon is hidden.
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
            // The cover is one fifth of the screen height, with width at 3:4. For example, 2400 px
            // gives h = 480 and w = 360.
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

            // Cover loading and text filling run on the executor, so the row can return before its
            // image is ready.
            TaskExecutor.getInstance().submit(new BookItemHolder(book, cover, (int) (w * 1.0f), (int) (h * 1.0f), title, author, readingPercent, format, size));

            long tmHolder = SystemClock.elapsedRealtime();

            ImageButton btn = (ImageButton) v.findViewById(R.id.imageButtonMore);
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The record is looked up again by position when the button is tapped, not
                        // captured when the row is built.
                        BookRecord book = getItem(position);
                        BookShelfFragment.this.showBookMenu(book);
                    }
                });
            }
            long tmEnd = SystemClock.elapsedRealtime();

            // Logs the time spent inflating, binding text views, sizing the cover, submitting the
            // holder and wiring the button.
            LogUtil.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "listview update time begin " + tmBegin +
                    ", interval " + (tmInflated - tmBegin)
                    + "," + (tmAuthor - tmInflated)
                    + "," + (tmImageView - tmAuthor)
                    + "," + (tmHolder - tmImageView)
                    + "," + (tmEnd - tmHolder)
                    + " finished at " + tmEnd + "total = " + (tmEnd - tmBegin));

            // Keep track of cloud book views so their download state can be refreshed
            if (book.progress == 2) {
                if (allViews == null) {
                    allViews = new ArrayList<>();
                }
                // Called before the reused row is recorded again.
                removeCloudDownloadView(book);
                ViewHolder holder = new ViewHolder();
                holder.progressBar = cloudDownloadBar;
                holder.coverView = cloudView;
                // The holder is the view's default tag, and the record is kept under the
                // progressBarCloudDownload key. Readers of allViews need both.
                v.setTag(holder);
                v.setTag(R.id.progressBarCloudDownload, book);
                allViews.add(v);
            }
            return v;
        }

        private List<BookRecord> items = new ArrayList<>();
    }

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
            if (hostActivity == null) {
                // Width shares the screen among columnCount2 columns, with 10 px per column
                // subtracted. For example, 1080 px and 3 columns give w = (1080 - 30) / 3 = 350
                // and h = 466.
                w = (screenWidth - columnCount2 * 10) / columnCount2;
                h = w * 4 / 3;
            } else {
                // Same sizing as the list row: one fifth of the screen height, width at 3:4.
                h = hostActivity.getResources().getDisplayMetrics().heightPixels / 5;
                w = h * 3 / 4;
            }
            cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
            new StringBuilder().append("DisplayMetrics = ").append(hostActivity.getResources().getDisplayMetrics());

            ImageView cloud = v.findViewById(R.id.imageViewCloud);
            ProgressBar bar = v.findViewById(R.id.progressBarCloudDownload);

            BookRecord book = getItem(position);
            if (book == null) {
                return v;
            }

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
            new StringBuilder().append("w = ").append(w).append(", h = ").append(h);

            TextView readingPercent = v.findViewById(R.id.textViewReadingPercent);
            TextView format = v.findViewById(R.id.textViewFileFormat);
            TextView size = v.findViewById(R.id.textViewFileSize);
            // The grid passes null for title, author, format and size, so only the cover and
            // reading percent are filled in.
            TaskExecutor.getInstance().submit(new BookItemHolder(book, cover, (int) (w * 1.0f), (int) (h * 1.0f), null, null, readingPercent, null, null));

            // Keep track of cloud book views so their download state can be refreshed
            if (book.progress == 2) {
                if (allViews == null) {
                    allViews = new ArrayList<>();
                }
                removeCloudDownloadView(book);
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

    BookshelfViewModel viewModel;
    private TextView titleView;
    private Button sortOrderButton;
    private TextView authorView;
    private ImageView coverIcon;
    private ImageView bookCategoryIcon;
    private LinearLayout catalogLayout;
    private Button loginButton;
    private ImageView cloudIcon;
    private Button totalBooksButton;
    private Button actionButton;
    private ImageView blankImageView;

    private boolean isLoading = false;
    private ListView bookListView;
    private GridView bookGridView;
    private ListAdapter2 listAdapter;
    private GridAdapter gridAdapter;
    private InterfaceViewMode viewMode = InterfaceViewMode.LIST_MODE;

    private SearchView searchView;
    private DropDownMenu dropDownMenu;
    private BannerAdController bannerAdController;
    private boolean isBusy = false;
    private BookHistory adapter;
    private AlertDialog dialog = null;
    Activity hostActivity = null;
    private List<View> pendingViews = new ArrayList<View>();
    private BroadcastReceiver networkReceiver = null;
    /**
     * Rows currently showing cloud books. Both adapters add to it, and it is cleared on stop and
     * on destroy.
     */
    List<View> allViews = new ArrayList<>();
    private CloudProvider cloudSyncManager = null;
}
