package com.elbelix.myreader.ui.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.huawei.agconnect.apms.instrument.Instrumented;
import com.elbelix.myreader.R;
import com.elbelix.myreader.common.AnimatedPopupWindow;
import com.elbelix.myreader.common.BannerAdController;
import com.elbelix.myreader.common.CategoryAdapter;
import com.elbelix.myreader.common.DisplayUtil;
import com.elbelix.myreader.common.LogUtil;
import com.elbelix.myreader.common.PreferenceStore;
import com.elbelix.myreader.common.SyslogLevel;
import com.elbelix.myreader.common.SystemModule;
import java.util.ArrayList;
import java.util.List;

@Instrumented
public class BookShelfFragment extends Fragment implements BookActionListener {
    /**
     * Static, so every instance of this fragment shares it. It is applied as the grid's column
     * count on each grid update.
     */
    private static int columnCount2 = 3;
    private boolean isLoading = false;
    private BookListAdapter listAdapter;
    private CloudBookAdapter gridAdapter;
    private GridView bookGridView;
    private ListView bookListView;
    private TextView titleView, bookCountView, authorView;
    private ImageView coverIcon, bookCategoryIcon, blankImageView, cloudIcon;
    private Button totalBooksButton, statisticsButton, sortOrderButton, loginButton, actionButton;
    private Menu optionsMenu;
    private InterfaceViewMode viewMode = InterfaceViewMode.LIST_MODE;
    private SortOrder sortOrder = SortOrder.LastReading;
    private int titleResId = R.string.booklist_mode_local_cloud;
    private boolean autoSyncEnabled = true;
    private boolean busy = false;
    private boolean initialized = false;
    private LinearLayout statisticsLayout;
    private LinearLayout bookCategoryLayout;
    private LinearLayout catalogLayout;
    private LinearLayout bottomLayout;
    BookshelfViewModel viewModel;
    private BookHistory adapter;
    private String currentCatalog;
    private AlertDialog dialog = null;
    Activity hostActivity = null;
    private BannerAdController bannerAdController;
    List<View> allViews = new ArrayList<View>();


    /**
     * Holds the progress bar and cloud icon of a row whose cloud download was started by a tap.
     */
    private class ViewHolder {
        ImageView coverView;
        ProgressBar progressBar;
    }

    /**
     * Rebuilds the shelf for the given books in the given display mode. books must not be null,
     * since its size is read directly. sortMode only sets the sort button label, and books are
     * shown in the order given.
     */
    private void updateBookList(List<BookRecord> books, InterfaceViewMode displayMode, SortOrder sortMode) {
        LogUtil.logMessage(SystemModule.MODULE_BOOKSHELF,"Booklist Update begin");
        if (sortOrderButton != null) {
            sortOrderButton.setText(sortOrderLabel(sortMode));
            sortOrderButton.setFocusable(true);
            sortOrderButton.setFocusableInTouchMode(false);
            // Listeners are created anew on every update, replacing the previous ones. Each click
            // reads the anchor position at click time, so the popup follows the current layout.
            sortOrderButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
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
                        // When authorView is present, its x overrides catalogLayout's x, while y
                        // stays just below catalogLayout.
                        x = location[0];
                    }
                    showSortOrderPopup(hostActivity, catalogLayout,
                            R.layout.bs_sortmethod_select, false,
                            false, x, y);
                }
            });
        }
        if (loginButton != null) {
            loginButton.setText(modeLabel(PreferenceStore.getBookShowMode(hostActivity)));
            loginButton.setFocusable(true);
            loginButton.setFocusableInTouchMode(false);
            loginButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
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
                            // Shifts the popup 20dp left of the button, clamped at 0 so it never
                            // starts past the left edge. Example: a button at x = 30px on a
                            // density-2 screen gives 30 - 40 = -10, clamped to 0.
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
                    int x = 0, y = 0;
                    if (bookCategoryLayout != null) {
                        int[] location = new int[2];
                        bookCategoryLayout.getLocationOnScreen(location);
                        x = location[0];
                        y = location[1] + bookCategoryLayout.getHeight();
                    }
                    int maxHeight2 = 0;
                    if (hostActivity != null) {
                        // This is the height left below the anchor. Example: a 1920px display with
                        // y = 400 gives 1520. It stays 0 when hostActivity is null, and that 0 is
                        // passed on.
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
                        // The popup sits vertically just below statisticsLayout but takes its
                        // horizontal position from bottomLayout.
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
        // The blank state is hidden before the mode branch. The matching show for an empty list
        // happens at the end of the method.
        if (books.size() > 0) {
            if (blankImageView != null) {
                blankImageView.setVisibility(View.GONE);
            }
            if (titleView != null) {
                titleView.setVisibility(View.GONE);
            }
        }
        LogUtil.logMessage(SystemModule.MODULE_BOOKSHELF, "Booklist Update, viewMode is " + displayMode);
        if (displayMode == InterfaceViewMode.LIST_MODE) {
            if (bookGridView != null) {
                bookGridView.setVisibility(View.GONE);
            }
            if (bookListView != null) {
                bookListView.setVisibility(View.VISIBLE);
            } else {
                // Returning here also skips the empty-list handling at the end. With no list view,
                // the blank image and title keep their earlier visibility.
                return;
            }
            if (optionsMenu != null) {
                MenuItem item = optionsMenu.findItem(R.id.action_listmode);
                if (null != item)
                    item.setIcon(hostActivity.getResources().getDrawable(
                            R.mipmap.icons_listmode));
            }
            if (null == listAdapter) {
                listAdapter = new BookListAdapter();
            }
            // The list adapter is set on every call. Grid mode below sets its adapter only when it
            // differs from the current one.
            bookListView.setAdapter(listAdapter);

            // Items are replaced wholesale: the adapter is emptied and refilled from books in
            // order, so the list shows exactly books.
            listAdapter.clearItems();
            listAdapter.notifyDataSetChanged();

            for (BookRecord book : books) {
                listAdapter.addItem(book);
                listAdapter.notifyDataSetChanged();
            }

            if (totalBooksButton != null) {
                int count = listAdapter.getCount();
                // Keeps the label from ever showing a negative total.
                if (count < 0) {
                    count = 0;
                }
                String lab = hostActivity.getResources().getString(R.string.bookshelf_total_books, count);
                totalBooksButton.setText(lab);
            }
            bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    LogUtil.logLeveled(SystemModule.MODULE_READERVIEW_ACTIVITY, SyslogLevel.LOG_DEBUG, "listView onItemClick time = "
                            + SystemClock.elapsedRealtime());
                    BookRecord book = listAdapter.getItem(position);
                    LogUtil.logLeveled(SystemModule.MODULE_READERVIEW_ACTIVITY, SyslogLevel.LOG_DEBUG, "listView mBookShelfListViewAdapter getItem time = "
                            + SystemClock.elapsedRealtime());
                    if (null != book) {
                        // When autoSyncEnabled is false, a tap on a row does nothing at all.
                        if (autoSyncEnabled) {
                            new StringBuilder().append("BOOK_NAME =  ").append(book.fileName);
                            // A progress value of 2 sends the tap down the cloud download path.
                            // This branch ends with return, so the reader is never opened on the
                            // same tap.
                            if (book.progress == 2) {
                                // The book limit is checked before any view or download state
                                // changes. When the limit is reached, the row stays as it was and
                                // only a toast is shown.
                                boolean canAdd = PreferenceStore.canAddBook(hostActivity);
                                if (!canAdd) {
                                    if (hostActivity != null) {
                                        Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.books_limit_reached), Toast.LENGTH_SHORT).show();
                                    }
                                    return;
                                }
                                // Set before startCloudDownload, which receives this same record.
                                book.readCount = 1;
                                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBarCloudDownload);
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.VISIBLE);
                                    // The bar starts at book.flags rather than at zero.
                                    progressBar.setProgress(book.flags);
                                }
                                ImageView imageCloud = (ImageView) view.findViewById(R.id.imageViewCloud);
                                if (imageCloud != null) {
                                    imageCloud.setVisibility(View.GONE);
                                }
                                startCloudDownload(book);
                                ViewHolder holder = new ViewHolder();
                                holder.progressBar = progressBar;
                                holder.coverView = imageCloud;
                                view.setTag(holder);
                                // The row view carries both the holder and the BookRecord, keyed
                                // by the progress bar id. A later step can then reach the book and
                                // its bar from a view in allViews alone.
                                view.setTag(R.id.progressBarCloudDownload, book);
                                // allViews is only ever appended to here. Each cloud download tap
                                // adds the row view again, even a repeat tap on the same row.
                                allViews.add(view);

                                cloudSendPath(book.fileName);
                                uploadFileToCloud(book.fileName);
                                return;
                            }
                            // In list mode a book opens only when it has a positive page count. A
                            // count of zero or less shows the "not exist" dialog instead. The grid
                            // branch below has no such check.
                            if (book.pageCount > 0) {
                                Intent intent = new Intent(hostActivity, ReaderViewActivity.class);
                                intent.putExtra("BOOK_NAME", book.fileName);
                                if (book.publisher != null) {
                                    intent.putExtra("BOOK_LANGUAGE", book.publisher);
                                } else {
                                    // Every extra gets a default when its field is null ("en",
                                    // "Unknown", false, ""), so the reader always receives all the
                                    // keys.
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
                                    // BOOK_PASSWORD is filled from book.summary. An empty string
                                    // is sent when summary is null.
                                    intent.putExtra("BOOK_PASSWORD", book.summary);
                                } else {
                                    intent.putExtra("BOOK_PASSWORD", "");
                                }
                                intent.putExtra("BOOK_ID", book.version);
                                LogUtil.logLeveled(SystemModule.MODULE_READERVIEW_ACTIVITY, SyslogLevel.LOG_DEBUG, "listView begin to startActivity time = "
                                        + SystemClock.elapsedRealtime());
                                // startActivity on a fragment that is not attached throws
                                // IllegalStateException, so a tap arriving after detach is
                                // dropped.
                                if (isAdded()) {
                                    startActivity(intent);
                                }
                            } else {
                                dialog = new AlertDialog.Builder(hostActivity)
                                        .setIcon(hostActivity.getResources().getDrawable(R.mipmap.icons8_alert))
                                        .setTitle(hostActivity.getResources().getString(R.string.book_not_exist))
                                        .setMessage(hostActivity.getResources().getString(R.string.book_not_exist_msg))
                                        .create();
                                // The dialog is shown only when it has an owner activity that is
                                // neither destroyed nor finishing. Otherwise it is built and kept
                                // in dialog without being shown.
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
                        }
                    }
                }
            });
            bookListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent,
                                               View view, int position, long id) {
                    BookRecord book = listAdapter.getItem(position);
                    if (null != book) {
                        showBookMenu(book);
                    }
                    // Returning true consumes the long press, so the item click listener does not
                    // also fire.
                    return true;
                }
            });
            LogUtil.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE,
                    "listview create at " + SystemClock.elapsedRealtime());
        } else {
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
            // Uses the shared static column count, so changing it affects every instance on its
            // next grid update.
            bookGridView.setNumColumns(columnCount2);
            if (null == gridAdapter) {
                gridAdapter = new CloudBookAdapter();
            }
            if (bookGridView.getAdapter() != gridAdapter) {
                bookGridView.setAdapter(gridAdapter);
            }
            gridAdapter.clearItems();
            gridAdapter.notifyDataSetChanged();

            for (BookRecord book : books) {
                gridAdapter.addItem(book);
                gridAdapter.notifyDataSetChanged();
            }

            if (totalBooksButton != null) {
                int count = gridAdapter.getCount();
                if (count < 0) {
                    count = 0;
                }
                String lab = hostActivity.getResources().getString(R.string.bookshelf_total_books, count);
                totalBooksButton.setText(lab);
            }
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
                                startCloudDownload(book);
                                ViewHolder holder = new ViewHolder();
                                holder.progressBar = progressBar;
                                holder.coverView = imageCloud;
                                view.setTag(holder);
                                view.setTag(R.id.progressBarCloudDownload, book);
                                allViews.add(view);

                                cloudSendPath(book.fileName);
                                uploadFileToCloud(book.fileName);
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
        // With an empty list, both the list and the grid are hidden and the blank image and title
        // are shown, whichever mode ran above.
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

    /**
     * Closes and drops the history adapter, so a second call finds null and does nothing.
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
        final List<LocalFileInfo> list = getBooksList();
        final CategoryAdapter categoryAdapterlv;
        AnimatedPopupWindow dropdown = null;
        dropdown = new AnimatedPopupWindow(hostActivity,
                R.layout.base_dropdown_menu, false, false);
        dropdown.setFocusable(true);

        // The dropdown becomes visible before its list is filled. Items are added to the window
        // while it is already showing.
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
            if (hostActivity != null) {
                boolean isSet = false;
                // Without a view model, every entry is shown unchecked.
                if (viewModel != null) {
                    isSet = viewModel.updateBookAttribute(hostActivity,
                            book.fileName,
                            hostActivity.getResources().getString(
                                    R.string.catalog_readlater));
                }
                // The read-later catalog is always row 0. Its checked state comes from
                // updateBookAttribute for that name.
                categoryAdapterlv.addItem(
                        0,
                        hostActivity.getResources().getString(
                                R.string.catalog_readlater),
                        R.mipmap.favorites, isSet);
                if (list != null) {
                    int i = 1;
                    for (LocalFileInfo file : list) {
                        // A catalog whose path equals the read-later name is skipped so it does
                        // not appear twice. The remaining rows are numbered from 1 in list order.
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
            // Fitting to maxHeight happens only for a positive value. At 0 or less the list is
            // left unfitted.
            if (maxHeight > 0) {
                fitListViewToContent(categoryListView, maxHeight);
            }
            categoryListView.measure(View.MeasureSpec.AT_MOST,
                    View.MeasureSpec.AT_MOST);
            int listWidth = categoryListView.getMeasuredWidth();
            int listHeight = categoryListView.getMeasuredHeight();

            // Clicks on catalog rows go to CategoryItemClickListener with this adapter, the book
            // and the banner view.
            categoryListView
                    .setOnItemClickListener(new CategoryItemClickListener(
                            categoryAdapterlv, book, banner_start_show));
        }

    }
}
