package com.elbelix.myreader.ui.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import com.huawei.agconnect.apms.instrument.Instrumented;
import com.elbelix.myreader.R;
import com.elbelix.myreader.common.AnimatedPopupWindow;
import com.elbelix.myreader.common.AppLogger;
import com.elbelix.myreader.common.BannerAdController;
import com.elbelix.myreader.common.DateUtils;
import com.elbelix.myreader.common.FileCacheHelper;
import com.elbelix.myreader.common.MessageDialog;
import com.elbelix.myreader.common.StoragePaths;
import com.elbelix.myreader.common.SystemModule;

import java.io.File;

import org.jetbrains.annotations.NotNull;

import app.cloud.drive.CloudProvider;

/**
 * Bookshelf screen. It implements BookActionListener so that edits made in the book options popup
 * come back through onBookAction. The action codes are 0 for delete, 1 for title, 2 for author and
 * 4 for tags; any other code is ignored.
 */
@Instrumented
public class BookShelfFragment extends Fragment implements BookActionListener {

    BookshelfViewModel viewModel;
    private BannerAdController bannerAdController;
    private TextView titleView;
    /**
     * Set to true when the fragment returns from request 3001.
     */
    private boolean isLoading = false;

    private InterfaceViewMode viewMode = InterfaceViewMode.LIST_MODE;
    // sort
    private SortOrder sortOrder = SortOrder.LastReading;
    // sort button
    private Button sortOrderButton;
    /**
     * These paths are static, so every instance shares them. Returning from request 3001 resets
     * all of them to empty strings and deletes the files named by the converted and cover paths.
     */
    public static String pendingFilePath = "";
    public static String convertedFilePath = "";
    public static String coverCropPath = "";

    public static String categoryFilter = "";
    private String catalogTitle;
    private String currentCategory;

    private int titleResId = R.string.booklist_mode_local_cloud;

    private boolean autoSyncEnabled = true;
    private boolean isBusy = false;

    private class ViewHolder
    {
        ProgressBar progressBar;
        ImageView coverView;
    }
    // find text
    private SearchView searchView;

    // cloud
    private CloudProvider cloudSyncManager = null;

    // book list
    private BookListAdapter listAdapter;
    private BookHistory adapter;
    private ListView bookListView;
    /**
     * Set in onAttach. It stays null until then, so methods that dereference it must not run
     * before the fragment is attached.
     */
    Activity hostActivity = null;
    /**
     * Offers two choices: importing a bookshelf or opening a book through the file browser. The
     * buttons are styled only after show(), because AlertDialog creates its buttons then and
     * getButton returns null before that.
     */
    private void showImportOptionsDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);

        // add a button
        builder.setPositiveButton(hostActivity.getResources().getString(R.string.import_bookshelf), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    importBookshelf();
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
        Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button btnNagtive =  alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if(null!=btnPositive) {
            // The cast assumes the dialog places its buttons in a LinearLayout. Both buttons get
            // the same weight, so they split the row evenly.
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
        final AnimatedPopupWindow popup = new AnimatedPopupWindow((Context) hostActivity, R.layout.bs_bookoptions_popupwindow, true, true);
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
            // Each field is compared with the book's current value, and only changed values are
            // sent. An empty title or author is never sent. Tags are lower-cased before the
            // comparison, so if the stored tags are lower-case, retyping them in another case
            // sends nothing. An emptied tag field differs from non-empty stored tags, so it is
            // sent and the tags are cleared.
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
                    if (!bookEditTags.getText().toString().toLowerCase().equals(book.tags)) {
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
                    // Dismissing first runs the dismiss listener, so any pending title, author or
                    // tag edits reach the listener before the delete action (code 0).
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
                    // The click can arrive while the fragment is detached. Without the activity
                    // there is no temp directory to export into.
                    if(null==hostActivity)
                        return;

                    // get temp   dir
                    String mdExportPath = StoragePaths.getTempDir(hostActivity) + "/" +
                            BookFileUtils.getBaseName(book.fileName) + ".md";

                    // The file is shared only if the export reports success. Otherwise an alert is
                    // shown and nothing is shared.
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
            // The catalog ids are reloaded from the view model before display, so the popup shows
            // current assignments rather than whatever the record held.
            book.catalogIds = viewModel.getBookName(hostActivity, book.fileName);
            String strCatalogName = "";
            if (null != book.catalogIds) {
                // The ids are stored as bracketed values. For example, "[3][7]" becomes "3]7]"
                // after the "[" characters are removed, and splitting on "]" gives {"3","7"},
                // because Java's split drops the trailing empty string.
                String[] strIds = book.catalogIds.replaceAll("\\[", "").split("\\]");
                if (null != strIds && strIds.length > 0) {
                    for (String id : strIds) {
                        if (id.length() > 0 && null != viewModel) {
                            LocalFileInfo fileRecord = viewModel.getBookInfoById(hostActivity, DateUtils.parseIntOrDefault(id));
                            if (null != fileRecord) {
                                // Names are joined with " , ". With no match the text falls back
                                // to the catalog_none string.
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
                    // The catalog popup is anchored at the bottom-right corner of the catalog text
                    // view. The last argument is the display height minus that corner's y
                    // position, which is the space remaining below the view.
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
                        showCatalogPopup(catalogs, catalogs, book, posX, posY, rightBorder);
                    }else{
                        showCatalogPopup(catalogs, catalogs, book, posX, posY, rightBorder);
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
            bookEditTagsView.setText(book.tags);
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
        // The description is taken from book.isbn and rendered as HTML markup.
        if(null != bookEditDescriptionView){
            String strDesc = book.isbn;
            bookEditDescriptionView.setText(Html.fromHtml(strDesc));
        }

        // show popupwindow
        popup.show();
    }

    /**
     * Adds every file in the default tests directory as a book, stamped with the current time. It
     * stops and returns true at the first path ending in "jpeg". A missing or unreadable
     * directory, where listFiles returns null, also returns true. It returns false only when
     * viewModel is null.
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
     * Sizes the list to its content: the sum of the item heights plus the dividers between items.
     * For example, 3 items of 100px with a 2px divider give 300 + 2*2 = 304. The height is capped
     * at viewHeight only when viewHeight is positive. The width is the widest item, capped at the
     * display width.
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
            // Passing a null convertView inflates a new view for every item, so the cost grows
            // with the item count.
            View listItem = adapter.getView(i, null, listView);
            // UNSPECIFIED measure specs let each item report its natural size, unconstrained by
            // the list.
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();
            if (listItem.getMeasuredWidth() > maxWidth) {
                maxWidth = listItem.getMeasuredWidth();
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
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

    @Override
    public void onBookAction(int action, BookRecord bookInfo, String commentString, boolean chapterLevel) {
        switch (action) {
            case 0: {
                // The base name is taken before anything is deleted; it is what identifies the
                // book for cloud deletion.
                String filename = BookFileUtils.getBaseName(bookInfo.fileName);

                // The book is removed from the history first. If the last-read location pointed at
                // it, that location is cleared so it no longer refers to a removed book.
                if (adapter != null) {
                    adapter.removeBook(new FileInfo(bookInfo.fileName), true, true);
                    if (adapter.getLastLocation2().equals(bookInfo.fileName)) {
                        adapter.clearLastLocation();
                    }
                }

                boolean bDeleted = false;
                bDeleted = viewModel.deleteBook(hostActivity, bookInfo.fileName);
                // The cover image and the book file are removed from disk only when the database
                // delete succeeded.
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
                // The list is reloaded with the current sort order whether or not the delete
                // succeeded.
                viewModel.reloadBooksAsync(hostActivity, (SortOrder) viewModel.getSortOrderLiveData().getValue());

                // The exact comment "Remove Cloud" deletes the cloud copy. Any other comment only
                // triggers a cloud sync update.
                if ("Remove Cloud".equals(commentString)) {
                    AppLogger.logMessage(SystemModule.MODULE_CLOUD_SYNC_FSM, "Process BOOK_DELETE_CLOUD");
                    deleteCloudBook(filename);
                } else {
                    updateCloudSync(true);
                }
                break;
            }
            case 1:
                // The title, author and tag updates each reload the list afterwards, keeping the
                // current sort order, so the shelf shows the new value.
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
     * Returns the comma-joined catalog names for a book, or the catalog_none string if it has
     * none. It returns an empty string when the activity or fileName is null. The id string is
     * parsed the same way as in the book options popup.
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
        // For request 3000, any result other than 1 finishes the host activity. For request 3001,
        // returning from a book clears the pending paths and deletes its temporary files. For
        // request 1002, the result intent goes to the cloud provider, if one exists.
        if (requestCode == 3000) {
            if (resultCode != 1) {
                hostActivity.finish();
            }
        } else if (3001 == requestCode) {
            isLoading = true;
            // If pendingFilePath is null, categoryFilter is used instead.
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
            if (cloudSyncManager != null) {
                cloudSyncManager.handleIntent(data);
            }
        }
    }
    @Override
    public void onAttach(@NonNull @NotNull Activity activity) {
        super.onAttach(activity);
        this.hostActivity = activity;
    }

}
