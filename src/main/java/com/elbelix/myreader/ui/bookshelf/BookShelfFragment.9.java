package com.elbelix.myreader.ui.bookshelf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Menu;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import com.huawei.agconnect.apms.instrument.Instrumented;
import com.elbelix.myreader.R;
import com.elbelix.myreader.common.BannerAdController;
import com.elbelix.myreader.common.TaskExecutor;

@Instrumented
public class BookShelfFragment extends Fragment
        implements BookActionListener {

    private BookHistory adapter;
    private String currentCategory;
    private String catalogTitle;
    private ListView bookListView;
    private BannerAdController bannerAdController;
    private Menu optionsMenu;
    private Button totalBooksButton;
    private Button sortOrderButton;

    private SortOrder sortOrder = SortOrder.LastReading;

    private @StringRes int titleResId = R.string.booklist_mode_local_cloud;

    private boolean initialized = false;
    Activity hostActivity = null;

    BookshelfViewModel viewModel;

    private class ViewHolder {
        ImageView coverView;
        ProgressBar progressBar;
    }


    /**
     * Loads one book's cover at the given size, then fills that row's views from the record.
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
        int width,height;

        // output
        Bitmap cover;

        @Override
        public void loadCover() throws Exception {
            new StringBuilder().append("w = ").append(width).append("' h = ").append(height);

            if(coverView == null) return;

            viewModel.loadBookCover(book, width, height, this::setCover);
        }


        private void bindViews() {
            coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            coverView.setImageBitmap(cover);
            // Title and author are filled only when both views are present, so one view alone
            // keeps its old text.
            if (titleView != null && authorView != null) {
                if (book.title.equals("测试图书")) {
                    // A record whose title equals this literal is replaced by fillBookInfo; a null
                    // result ends binding before title, author, progress, format and status are
                    // set.
                    book = viewModel.fillBookInfo(book);
                    if(book == null) return;
                }
                if (book.title.equals("Unknown")) {
                    titleView.setText(hostActivity.getResources().getString(R.string.unknown));
                } else {
                    titleView.setText(book.title);
                }
                if (book.author.equals("Unknown")) {
                    authorView.setText(hostActivity.getResources().getString(R.string.unknown));
                } else {
                    authorView.setText(book.author);
                }
            }
            if (progressView != null) {
                // Progress is kept in hundredths of a percent, so a stored 4567 is shown as
                // "45.67%".
                progressView.setText(String.valueOf((float) (((float) book.progress) / 100.0)) + "%");
            }
            if (formatView != null) {
                // A null format leaves the view unchanged; "NONE" shows the localized unknown
                // text.
                if (book.format != null) {
                    if (book.format.equals("NONE"))
                        formatView.setText(hostActivity.getResources().getString(R.string.unknown));
                    else formatView.setText(book.format.toUpperCase());
                }
            }

            if (statusView != null) {
                // A page count of zero is shown as the error text instead of a count.
                if (book.pageCount == 0) {
                    statusView.setText(hostActivity.getResources().getString(R.string.error));
                } else
                    statusView.setText(BookFileUtils.formatPageCount(book.pageCount));
            }
        }

        @Override
        public void bindLater() {
            // Without a cover view nothing is loaded or bound, so the row's other views stay
            // untouched too.
            if(coverView == null) return;
            TaskExecutor.getInstance().execute(this::bindViews);

        }

        @Override
        public void fail(Exception ex) {
        }

        /**
         * Only stores the bitmap; it reaches the view when bindViews runs.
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
}
