package com.elbelix.myreader.ui.bookshelf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.huawei.agconnect.apms.instrument.AppInstrumentation;
import com.huawei.agconnect.apms.instrument.BitmapFactoryInstrumentation;
import com.huawei.agconnect.apms.instrument.Instrumented;
import com.huawei.agconnect.apms.instrument.TraceManager;
import com.elbelix.myreader.R;
import com.elbelix.myreader.myreader;
import com.elbelix.myreader.common.AnimatedPopupWindow;
import com.elbelix.myreader.common.ConfirmDialog;
import com.elbelix.myreader.common.EV_DOCUMENT_ERROR;
import com.elbelix.myreader.common.LogUtil;
import com.elbelix.myreader.common.MessageDialog;
import com.elbelix.myreader.common.PreferenceStore;
import com.elbelix.myreader.common.StoragePaths;
import com.elbelix.myreader.common.SystemModule;
import com.elbelix.myreader.common.TaskExecutor;
import com.elbelix.myreader.filesystem.BookCollection;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The class carries the performance instrumentation annotation; its begin and end hooks bracket
 * the superclass calls in onCreate, onRestart, onStart and onResume.
 */
@Instrumented
public class AddBookFromDirsActivity  extends AppCompatActivity
{

    /**
     * Folder now shown in the picker, or null while the storage roots list is shown. Folder taps
     * and back navigation update it; the scan-current-folder row and the parent row label read it.
     */
    File mCurrentDir = null;
    /**
     * Primary storage volume, reassigned by getStorageRoots on every listing. Back navigation
     * treats it as the top of the tree: pressing back while it is current returns to the roots
     * list instead of going to its parent.
     */
    File mRootStorageDir = null;

    private ListView mDirListView;
    /**
     * Set to this in onCreate and never cleared; listeners and background tasks use it as their
     * context.
     */
    private Activity mActivity;

    /**
     * Replaced by a new adapter on every browseFiles call; the click handler and getView read
     * whichever one is current.
     */
    private FileListAdapter mListAdapter;

    private boolean isAutoImport = true;

    /**
     * Shared by every instance and written only in onCreate, so the static cover helpers can reach
     * it.
     */
    private static String appDir = "";

    /**
     * Paths of the volumes labelled "Internal" or "SD" in the roots list, recorded by browseFiles
     * when that list is shown and never reset. getView substitutes readable names for them when it
     * builds the parent path text.
     */
    private String mInternalStoragePathName = null;
    private String mExternalSDStoragePathName = null;

    /**
     * Runtime permission request codes: isScanCurrentDir in checkStoragePermission chooses between
     * the two, and onRequestPermissionsResult handles both in the same way.
     */
    private static final int PREQUEST_CODE_STORAGE_ACCESS_PERMISSION = 4333;
    private static final int PREQUEST_CODE_STORAGE_ACCESS_PERMISSION_CURRENT_DIR = 4334;
    /**
     * Request code for the all-files settings page; its result arrives in onActivityResult.
     */
    private static final int MANAGE_ALL_FILES_PERMISSION_REQUEST_CODE = 4336;

    /**
     * 当前的文件选择监听器
     */
    private FileSelectListener mFileSelectListener = null;

    /**
     * When true, showScanResults leaves out books that BookDatabase already holds. The checkbox in
     * the scan popup loads it from PreferenceStore and saves it back.
     */
    private boolean isHiddenExistBook = false;

    /**
     * Opened in onCreate; onDestroy closes it and sets it to null inside synchronized(this), the
     * same lock that background imports take.
     */
    private BookDatabase mBookDatabase;

    // number of action rows shown above the directory entries
    private static int STORAGE_ITEM = 2;
    /**
     * Non-null only while the scan progress dialog is showing: its dismiss listener and onDestroy
     * reset it, and scanProgressHandler checks it before acting.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Created on the thread that constructs the activity, so scan messages are handled on the main
     * thread. What 1000 ends the scan and shows the results; what 1001 carries a path for the
     * progress text. Both are ignored once progressDialog is null, which happens on dismiss and in
     * onDestroy.
     */
    private Handler scanProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {

                case 1000:
                    if (progressDialog != null)
                    {
                        // dismiss runs the dismiss listener, which sets progressDialog to null, so
                        // any later 1000 message is ignored and the results are shown only once.
                        progressDialog.dismiss();
                        showScanResults();
                    }
                    break;
                case 1001:
                    // The cast requires the sender to put a String path in obj.
                    String book = (String) msg.obj;
                    if (book != null && progressDialog != null) {
                        showScanMessage(book);
                    }
                    break;
            }
        }
    };

    /**
     * Views of the scan popup, looked up in showScanDialog; showScanResults uses them to swap the
     * format selection panel for the results list.
     */
    private ListView scanListView = null;
    /**
     * Current scan popup; its dismiss listener sets this back to null, and the popup's back button
     * checks it before dismissing.
     */
    private AnimatedPopupWindow scanDialog = null;

    private LinearLayout layoutScanFsSelection = null;
    private LinearLayout layoutScanFsListView = null;

    /**
     * Adapter of the results list, created anew each time results are shown.
     */
    private BookListAdapter bookListAdapter = null;

    /**
     * Opens the scan popup at the top of the screen. A null dirName means the whole primary
     * storage and selects the matching title; otherwise dirName is the folder handed to scanBooks
     * when the begin button is pressed. Format checkboxes are bound before the button, so the
     * flags that hasScanFilter tests already reflect the stored pattern.
     */
    private void showScanDialog(Activity activity, String dirName)
    {
        if (activity == null)
        {
            return;
        }

        // A new popup with the scan layout is built on every call and replaces the field.
        scanDialog = new AnimatedPopupWindow(activity, R.layout.bs_scan_filesystem, true, true);

        scanDialog.setFocusable(true);

        //Display at the top
        scanDialog.showAtGravity(Gravity.TOP);

        TextView textViewScanFsTitle = (TextView) scanDialog.findContentView(R.id.textViewScanFsTitle);
        if (textViewScanFsTitle != null)
        {
            if (dirName == null)
            {
                textViewScanFsTitle.setText(activity.getResources().getString(R.string.action_scan_dir));
            }
            else
            {
                textViewScanFsTitle.setText(activity.getResources().getString(R.string.action_scan_dir_current));
            }
        }

        ImageView imageViewScanFsBack = (ImageView) scanDialog.findContentView(R.id.imageViewScanFsBack);
        if (imageViewScanFsBack != null)
        {
            imageViewScanFsBack.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (scanDialog != null)
                    {
                        scanDialog.dismiss();
                    }
                }
            });
        }

        bindFormatCheckboxes(scanDialog);

        Button buttonScanBegin = (Button) scanDialog.findContentView(R.id.buttonScanBegin);
        if (buttonScanBegin != null)
        {
            buttonScanBegin.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // With every format unchecked the scan is refused and an alert is shown
                    // instead.
                    if (!hasScanFilter())
                    {
                        Dialog dialogErrMessage = new AlertDialog.Builder(mActivity)
                                .setTitle(mActivity.getResources().getString(R.string.ftpclient_connect_inform))
                                .setMessage(mActivity.getResources().getString(R.string.file_matchre_empty)).create();

                        if (dialogErrMessage != null)
                        {
                            dialogErrMessage.show();
                        }
                    }
                    else
                    {
                        // dirName is the value captured when this popup was opened.
                        scanBooks(mActivity, scanDialog, dirName);
                    }
                }
            });

        }

        scanListView = (ListView) scanDialog.findContentView(R.id.listViewScanFsList);

        scanDialog.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                scanDialog = null;
            }
        });

        // The selection panel and the list panel share the popup; showScanResults hides the first
        // and reveals the second.
        layoutScanFsSelection = (LinearLayout)scanDialog.findContentView(R.id.layoutScanFsSelection);
        layoutScanFsListView = (LinearLayout)scanDialog.findContentView(R.id.layoutScanFsListView);
    }

    /**
     * Fills the results list from BookDatabase's temporary table after a scan. An empty list shows
     * an alert and leaves the selection panel in place; otherwise the panel is hidden, a new
     * BookListAdapter is attached and the books are added in table order.
     */
    private void showScanResults()
    {
        // Returns quietly once onDestroy has closed and cleared the database.
        if (mBookDatabase == null)
        {
            return;
        }

        List<BookRecord>  books = mBookDatabase.getBooksFromTmpTable();

        if ((books != null) && (books.size() <= 0))
        {
            Dialog dialogErrMessage = new AlertDialog.Builder(mActivity)
                    .setTitle(mActivity.getResources().getString(R.string.ftpclient_connect_inform))
                    .setMessage(mActivity.getResources().getString(R.string.scan_listempty)).create();
            if (dialogErrMessage != null)
            {
                dialogErrMessage.show();
            }
            return;
        }

        if (layoutScanFsSelection != null)
        {
            layoutScanFsSelection.setVisibility(View.GONE);
        }

        if (layoutScanFsListView != null) {
            layoutScanFsListView.setVisibility(View.VISIBLE);
        }

        if (scanListView == null)
        {
            return;
        }

        scanListView.setVisibility(View.VISIBLE);

        //prepare listview
        bookListAdapter = new BookListAdapter();
        scanListView.setAdapter(bookListAdapter);

        // A tap and a long press both open the details popup for the chosen book.
        scanListView.setOnItemClickListener(new AdapterView.OnItemClickListener()// 为listView添加点击事件
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if ((bookListAdapter == null))
                {
                    return;
                }

                BookRecord info = bookListAdapter.getItem(position);

                if (info == null)
                {
                    return;
                }
                else
                {
                    showBookDetails(info);
                }
            }
        });

        scanListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                if ((bookListAdapter == null))
                {
                    return false;
                }
                BookRecord info = bookListAdapter.getItem(position);
                if (info != null)
                {
                    showBookDetails(info);
                }

                return true;
            }
        });


        bookListAdapter.clearBooks();
        bookListAdapter.notifyDataSetChanged();


        for (BookRecord info : books)
        {
            // With the hide option on, a book whose file name BookDatabase already contains is
            // skipped. Example: three scanned books of which one is already imported give two
            // rows.
            if ((isHiddenExistBook) && (mBookDatabase.containsBook(info.fileName)))
            {
                continue;
            }

            bookListAdapter.addBook(info);

            bookListAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Per-format switches for the scan pattern. These starting values hold until
     * bindFormatCheckboxes reads a stored pattern; txt and html start off and the others on.
     */
    private boolean epubFilterRE = true;
    private boolean mobiFilterRE = true;
    private boolean chmFilterRE = true;
    private boolean txtFilterRE = false;
    private boolean htmlFilterRE = false;

    private boolean azw3FilterRE = true;
    private boolean fb2FilterRE = true;

    private boolean pdfFilterRE = true;
    private boolean djvuFilterRE = true;

    /**
     * Rebuilds the scan pattern from the nine flags in a fixed order and saves it with
     * PreferenceStore.setFileMatchEx2. Example: with only epub and pdf on, the result is
     * ".*\.(epub|pdf)", which matches "Book.epub" but not "Book.mobi". With every flag off the
     * alternation is empty and the result is ".*\.()"; the begin button's hasScanFilter check
     * keeps that state from starting a scan.
     */
    private void updateFileFilter()
    {
        String matchFilter = "";

        if (epubFilterRE)
        {
            matchFilter += "epub";
        }

        if (mobiFilterRE)
        {
            // A bar is added only once something precedes it, so the alternation never starts with
            // a bar.
            if (matchFilter.length() > 0)
            {
                matchFilter += "|";
            }

            matchFilter += "mobi";
        }

        if (azw3FilterRE)
        {
            if (matchFilter.length() > 0)
            {
                matchFilter += "|";
            }

            matchFilter += "azw3";
        }

        if (chmFilterRE)
        {
            if (matchFilter.length() > 0)
            {
                matchFilter += "|";
            }

            matchFilter += "chm";
        }

        if (fb2FilterRE)
        {
            if (matchFilter.length() > 0)
            {
                matchFilter += "|";
            }

            matchFilter += "fb2";
        }

        if (txtFilterRE)
        {
            if (matchFilter.length() > 0)
            {
                matchFilter += "|";
            }

            matchFilter += "txt";
        }

        if (htmlFilterRE)
        {
            if (matchFilter.length() > 0)
            {
                matchFilter += "|";
            }

            // Two alternatives serve the html checkbox, together accepting both .htm and .html.
            matchFilter += "htm?|html?";
        }

        if (pdfFilterRE)
        {
            if (matchFilter.length() > 0)
            {
                matchFilter += "|";
            }

            matchFilter += "pdf";
        }

        if (djvuFilterRE)
        {
            if (matchFilter.length() > 0)
            {
                matchFilter += "|";
            }

            matchFilter += "djvu";
        }

        if (matchFilter.length() >= 0)
        {
            // The wrapper lets String.matches, which needs the whole name to match, accept any
            // name ending in one of the extensions. Matching is case sensitive, so "A.EPUB" does
            // not match.
            matchFilter = ".*\\.(" + matchFilter + ")";
            PreferenceStore.setFileMatchEx2(mActivity, matchFilter);
        }

    }


    /**
     * Shows the path currently being scanned. A message of 30 or more characters is cut to its
     * last 30 behind "... ", so a 45-character path shows as "... " followed by its final 30
     * characters.
     */
    private void showScanMessage (String message)
    {
        if (progressDialog != null)
        {
            if (message.length() >= 30)
            {
                message = "... " + message.substring(message.length() - 30);
            }

            progressDialog.setMessage(message);
        }
    }

    /**
     * Loads a drawable and tints it with the given #RRGGBB colour through DrawableCompat; onCreate
     * uses it to make the up arrow white.
     */
    private Drawable tintIcon(int iconId, String color) {
        Drawable drawable = getResources().getDrawable(iconId);
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(Color.parseColor(color)));
        return drawable;
    }

    /**
     * Opens the system settings page where the user grants this package access to all files. When
     * the user comes back, onStart runs again and rebuilds the listing.
     */
    private void requestAllFilesAccess() {
        Intent intent = new Intent();
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        startActivityForResult(intent, MANAGE_ALL_FILES_PERMISSION_REQUEST_CODE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The settings-page request codes are handled here; a result for any other request code
        // closes this activity.
        if ((requestCode == 4335) || (requestCode == MANAGE_ALL_FILES_PERMISSION_REQUEST_CODE))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                isExternalStorageManager();
            }
        }
        else
        {
            finish();
        }
    }


    /**
     * Sets up the up button, opens BookDatabase and fixes the app folder and the row offset. The
     * file list itself is built in onStart, so it is rebuilt whenever the activity becomes visible
     * again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        // Starts the performance trace that onActivityCreateEnd closes at the end of this method.
        TraceManager.startActivityTrace(this.getClass().getName());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filesystem);


        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(tintIcon(R.mipmap.icons8_back_96, "#FFFFFF"));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mActivity = this;

        mDirListView = (ListView) findViewById(R.id.listDirectory);

        //prepare the database
        mBookDatabase = new BookDatabase(this);

        // appDir is static and is read by the static cover-path helpers. Until it is set, those
        // helpers derive the same folder from StoragePaths (see getAppDir).
        appDir = StoragePaths.getRootDirPath(this);

        // On Android 11 and later a third action row, for all-files access, sits above the
        // entries, so every mapping from view position to entry shifts by three. STORAGE_ITEM is
        // static and keeps the value 3 for later instances.
        if (isAndroid11())
        {
            STORAGE_ITEM = 3;
        }

        AppInstrumentation.onActivityCreateEnd();
    }

    @Override
    protected void onRestart() {

        // The instrumentation begin and end calls bracket the superclass call so that the trace
        // measures it.
        AppInstrumentation.onActivityRestartBegin(this.getClass().getName());

        super.onRestart();

        AppInstrumentation.onActivityRestartEnd();
    }

    @Override
    protected void onStart()
    {
        AppInstrumentation.onActivityStartBegin(this.getClass().getName());
        super.onStart();

        // Runs on every start, so returning from the settings page or a permission prompt shows a
        // fresh listing.
        startScan();

        AppInstrumentation.onActivityStartEnd();
    }

    /**
     * Adds a book that has already been copied into the books folder, stamped with the current
     * time. Returns false without touching the database when PreferenceStore.canAddBook refuses.
     */
    private boolean importBook(String fileName)
    {
        if (!PreferenceStore.canAddBook(this))
        {
            return false;
        }

        long now = System.currentTimeMillis();
        boolean result = addBookFile(fileName, true, now);
        return result;
    }

    /**
     * Parses fileName, renders its cover and inserts a row into BookDatabase stamped with when.
     * Returns true only when addBook gives a row id of 0 or more; a book already present, a file
     * that parseBookInfo rejects, or any exception gives false. attachToDB only decides whether
     * the already-added toast is shown.
     */
    private boolean addBookFile(String fileName, boolean attachToDB, long when)
    {
        BookRecord info = new BookRecord();
        boolean result = false;

        try
        {
            // Duplicates are detected by file name, so the same path is not inserted twice.
            if (mBookDatabase.containsBook(fileName))
            {
                if (attachToDB)
                {
                    // Imports from the picker run on a worker thread, so the toast is posted to the
                    // main thread.
                    runOnUiThread(() -> Toast.makeText(this, getString(R.string.already_added, new File(fileName).getName()),
                            Toast.LENGTH_SHORT).show());
                }

                return result;
            }

            StringBuilder log = new StringBuilder();
            log.append("filename = ");
            log.append(fileName);

            // Parsed with an empty password; parseBookInfo still accepts an encrypted PDF whose
            // scan fails.
            info = parseBookInfo(fileName, "");

            if (info == null)
            {
                return result;
            }

            // Cover size follows the screen height: a fifth of it, with the width three quarters
            // of that. Example: a screen 2400 pixels tall gives 480 high and 360 wide.
            // BookListAdapter sizes its cover boxes the same way.
            int width = getResources().getDisplayMetrics().heightPixels / 5;
            int height = getResources().getDisplayMetrics().heightPixels / 5;
            width = width * 3 / 4;

            byte[] coverBytes = getBookCover(fileName, info, width, height);

            // addBook's result is read as a row id, with -1 or less meaning failure.
            if (mBookDatabase.addBook(fileName, info, coverBytes, when) > -1)
            {
                result = true;
            }
        }
        catch (Exception e)
        {
            // Any exception, including one from a database already cleared by onDestroy, ends in a
            // false result.
            StringBuilder sb = new StringBuilder();
            sb.append("File: ");
            sb.append(fileName);
            sb.append(", ");
            sb.append(e.getMessage());
        }

        return result;
    }

    /**
     * Raises the storage permission prompt suited to the running Android version. Below Android 11
     * it asks for READ_EXTERNAL_STORAGE through an explanation dialog; on 11 and later it offers
     * the all-files settings page. Each refusal is stored in PreferenceStore so that its dialog is
     * not shown again. Every path returns true, so callers go on listing while a prompt is open.
     */
    private boolean checkStoragePermission(boolean isScanCurrentDir)
    {
        // Android 11 and later refuse READ_EXTERNAL_STORAGE to this app, so there only the
        // all-files access below is asked for.
        if (!isAndroid11() && ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {

            // Later records the refusal; OK raises the system prompt, whose answer arrives in
            // onRequestPermissionsResult under 4334 or 4333.
            if (!PreferenceStore.isExtStorageAccessRejected(this))
            {
                ConfirmDialog dlg = new ConfirmDialog(this, false, getResources().getString(R.string.later), getResources().getString(R.string.ok),
                        "", getResources().getString(R.string.alert_inform),
                        getResources().getString(R.string.require_storage_access_permission), null,

                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (dialog != null)
                                {
                                    dialog.dismiss();
                                }

                                PreferenceStore.setExtStorageAccessRejected(mActivity, true);
                            }
                        },
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (dialog != null)
                                {
                                    dialog.dismiss();
                                }

                                if (mActivity != null)
                                {
                                    ActivityCompat.requestPermissions(mActivity,
                                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                            (isScanCurrentDir ? PREQUEST_CODE_STORAGE_ACCESS_PERMISSION_CURRENT_DIR : PREQUEST_CODE_STORAGE_ACCESS_PERMISSION));
                                }
                            }
                        },
                        null);

                dlg.show();
            }
            else
            {
                if (!PreferenceStore.isExtStorageAccessRejected(this))
                {
                    MessageDialog messageDialog = new MessageDialog(this);

                    messageDialog.showAlertMessage(getResources().getString(R.string.external_storage_access_right_required));
                }
            }

            return true;
        }
        else
        {

            // Android 11 and later need all-files access. The prompt is skipped when the user
            // declined it earlier; the list's all-files row stays to ask again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                if (!isExternalStorageManager())
                {
                    // hasManageStorage is true once the user has chosen later on this dialog, so
                    // the dialog is skipped from then on.
                    if (hasManageStorage(mActivity))
                    {
                        //nothing to do;
                    }
                    else
                    {
                        // Without resources the dialog cannot be built, so the settings page is
                        // opened directly.
                        if (getResources() != null)
                        {
                            ConfirmDialog dlg = new ConfirmDialog(mActivity, false, getResources().getString(R.string.later),
                                    getResources().getString(R.string.immediately),
                                    null, getResources().getString(R.string.alert_inform),
                                    getResources().getString(R.string.manage_all_files_permission), null,

                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            if (dialog != null)
                                            {
                                                dialog.dismiss();
                                            }

                                            PreferenceStore.setAllFilesPermissionDenied(mActivity, true);

                                        }
                                    },
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            if (dialog != null)
                                            {
                                                dialog.dismiss();
                                            }

                                            requestAllFilesAccess();
                                        }
                                    },

                                    null);

                            dlg.show();
                        }
                        else
                        {
                            Intent intent = new Intent();
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            startActivityForResult(intent, MANAGE_ALL_FILES_PERMISSION_REQUEST_CODE);
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Copies srcFile to dstFile through a 1 KiB buffer, optionally gunzipping the source and
     * gzipping the destination. Returns dstFile on success and null when the source cannot be
     * opened or any read or write fails. A destination that exists but is not a normal file raises
     * IllegalArgumentException before anything is opened. Streams that were opened are closed on
     * the way out.
     */
    private static File copyFile(File srcFile, File dstFile, boolean compressDst, boolean compressSrc)
    {

        OutputStream out;
        InputStream in;

        if (dstFile.exists() && !dstFile.isFile()) {
            throw new IllegalArgumentException("Destination must be a normal file");
        }

        try {
            in = new FileInputStream(srcFile);
        } catch (IOException e)
        {
            return null;
        }

        try {

            // GZIPInputStream reads the gzip header here, so a source that is not gzip data fails
            // with an IOException and the copy returns null.
            if (compressSrc)
            {
                in = new GZIPInputStream(in);
            }

            out = new FileOutputStream(dstFile);

            try {
                // Transfer bytes from in to out
                if (compressDst)
                {
                    // Closing this stream in the finally block writes the gzip trailer; flush
                    // alone does not complete the compressed file.
                    out = new GZIPOutputStream(out);
                }
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at the end of input, which ends the loop.
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
                out.flush();
            }
            finally
            {
                try
                {
                    out.close();
                }
                catch (Exception e)
                {
                    e.getMessage();
                }
            }
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (Exception e)
            {
                e.getMessage();
            }
        }

        return dstFile;
    }

    /**
     * Returns the flag stored by the later button of the all-files dialog, so true means the user
     * declined before.
     */
    private boolean hasManageStorage(Context ct)
    {
        if (PreferenceStore.isAllFilesPermissionDenied(ct))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns cover image bytes for a book and saves a scaled JPEG of the cover at getCoverPath.
     * It tries the cover embedded in the file, opened with info.summary as password, then for AZW
     * files the same lookup on a converted copy, and finally draws a cover from title and author.
     * When a cover is found, the returned bytes are the image as stored in the book, not the
     * scaled JPEG written to disk; only a drawn cover returns the JPEG itself.
     */
    public static byte[] getBookCover(String fileName, BookRecord info, int coverWidth, int coverHeight)
    {
        byte[] coverBytes = null;
        String password = "";

        if ((info != null) && (info.summary != null))
        {
            password = info.summary;
        }

        coverBytes = BookMangler.scanBookCover(fileName, password);

        // AZW files are converted once: a converted file already at getConvertedPath is reused,
        // and the second lookup runs only when that file existed or the conversion succeeded.
        if ((coverBytes == null) && (BookFileUtils.isAzwFile(fileName)))
        {
            String newFileName = BookFileUtils.getConvertedPath(fileName);

            boolean covert = true;

            if (!BookFileUtils.fileExists(newFileName))
            {
                covert = BookMangler.converAzwBook(fileName, newFileName);
            }

            if (covert)
            {
                //get cover
                coverBytes = BookMangler.scanBookCover(newFileName, password);
            }
        }

        if (coverBytes == null)
        {
            // The title falls back from info.title to the title taken from the file name, and then
            // to "Unknown".
            String titleName = ((info.title != null) && (!info.title.isEmpty())) ? info.title
                    : (((fileName != null) && (!fileName.isEmpty()))
                    ? BookFileUtils.getFileTitle(fileName) : "Unknown");

            // RGB_565 has no alpha channel and uses two bytes per pixel; JPEG keeps no alpha
            // either.
            Bitmap bitmap = Bitmap.createBitmap(coverWidth, coverHeight, Bitmap.Config.RGB_565);

            BookMangler.drawBookCover(bitmap, new byte[0], "Noto Sans CJK SC", titleName, info.author, null, 1, 16);

            String coverFile = getCoverPath(fileName);
            File imageFile = new File(coverFile);

            BufferedOutputStream bufferedOutputStream = null;
            try
            {
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(imageFile));
                // Saved at quality 100; a failure to write the file is printed, and the bytes are
                // still produced and returned.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream);
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            coverBytes = stream.toByteArray();

            try
            {
                stream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }
        else
        {
            String coverFile = getCoverPath(fileName);

            File imageFile = new File(coverFile);

            BufferedOutputStream bufferedOutputStream = null;
            try
            {
                // createScaledBitmap stretches the decoded cover to exactly coverWidth by
                // coverHeight, whatever the source's aspect ratio.
                Bitmap bitmap = BitmapFactoryInstrumentation.decodeByteArray(coverBytes, 0, coverBytes.length);
                bitmap = Bitmap.createScaledBitmap(bitmap, coverWidth, coverHeight, true);
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(imageFile));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream);
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return coverBytes;
    }

    /**
     * The cover goes to the app folder + "/books/a.epub.jpeg" (see getAppDir), the same place for
     * every importer whether or not this activity has run. The key is
     * the file name only, so books with the same name in different folders share one cover file.
     * Returns null for a null or empty name, or for one ending in '/'.
     */
    public static String getCoverPath(String fileName)
    {
        String coverPath = null;

        if ((fileName == null) || (fileName.isEmpty()))
        {
            return null;
        }

        // getAppDir falls back to StoragePaths, so this branch applies only when that also yields
        // an empty path; the cover then lies beside the book as "<path>.jpeg".
        if ((getAppDir() == null) || (getAppDir().isEmpty()))
        {
            coverPath = fileName + ".jpeg";
        }
        else
        {
            // A name without '/' is kept whole, since lastIndexOf gives -1 and substring(0)
            // returns the full string.
            String bookName = fileName.substring(fileName.lastIndexOf('/') + 1);
            if (!bookName.isEmpty())
            {
                coverPath = getAppDir() + "/books/" + bookName + ".jpeg";
            }
        }

        return coverPath;
    }

    /**
     * Same cover lookup as getBookCover, but without the AZW conversion step, and the scaled JPEG
     * goes to getTempCoverPath, the file that loadCover reads first.
     */
    public static byte[] getTempBookCover(String fileName, BookRecord info, int coverWidth, int coverHeight)
    {
        byte[] coverBytes = null;
        String password = "";

        if ((info != null) && (info.summary != null))
        {
            password = info.summary;
        }

        coverBytes = BookMangler.scanBookCover(fileName, password);

        if (coverBytes == null)
        {
            String titleName = ((info.title != null) && (!info.title.isEmpty())) ? info.title
                    : (((fileName != null) && (!fileName.isEmpty()))
                    ? BookFileUtils.getFileTitle(fileName) : "Unknown");

            Bitmap bitmap = Bitmap.createBitmap(coverWidth, coverHeight, Bitmap.Config.RGB_565);

            BookMangler.drawBookCover(bitmap, new byte[0], "Noto Sans CJK SC", titleName, info.author, null, 1, 16);

            String coverFile = getTempCoverPath(fileName);
            File imageFile = new File(coverFile);

            BufferedOutputStream bufferedOutputStream = null;
            try
            {
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(imageFile));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream);
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            coverBytes = stream.toByteArray();

            try
            {
                stream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }
        else
        {
            String coverFile = getTempCoverPath(fileName);

            File imageFile = new File(coverFile);

            BufferedOutputStream bufferedOutputStream = null;
            try
            {
                Bitmap bitmap = BitmapFactoryInstrumentation.decodeByteArray(coverBytes, 0, coverBytes.length);
                bitmap = Bitmap.createScaledBitmap(bitmap, coverWidth, coverHeight, true);
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(imageFile));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream);
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return coverBytes;
    }

    /**
     * The app folder that holds books/ and temp/: the one set in onCreate, else the root that
     * StoragePaths resolves.
     */
    private static String getAppDir()
    {
        if ((appDir == null) || (appDir.isEmpty()))
        {
            // myreader.instance serves as the context when it is set; otherwise StoragePaths
            // supplies its default root.
            return (myreader.instance != null) ? StoragePaths.getRootDirPath(myreader.instance) : StoragePaths.getDefaultRootDir();
        }
        return appDir;
    }

    /**
     * Like getCoverPath but under temp/: for "/x/Books/a.epub" with the app folder "/app" the
     * result is "/app/temp/a.epub.jpeg". loadCover builds the same path inline, so the two must
     * change together.
     */
    public static String getTempCoverPath(String fileName)
    {
        String coverPath = null;

        if ((fileName == null) || (fileName.isEmpty()))
        {
            return null;
        }

        if ((getAppDir() == null) || (getAppDir().isEmpty()))
        {
            coverPath = fileName + ".jpeg";
        }
        else
        {
            String bookName = fileName.substring(fileName.lastIndexOf('/') + 1);
            if (!bookName.isEmpty())
            {
                coverPath = getAppDir() + "/temp/" + bookName + ".jpeg";
            }
        }

        return coverPath;
    }

    /**
     * Reads a book file's metadata through BookMangler and maps it into a BookRecord, or returns
     * null when the file is not accepted. TXT and HTML are accepted whatever the scan reports,
     * other formats need a successful scan, and a PDF whose scan failed is still accepted when its
     * error is the encrypted code. Several fields carry FileInfo values under other names: size
     * goes to pageCount, series to coverPath, seriesNumber to chapterCount, language to publisher,
     * description to isbn and keywords to filePath.
     */
    public static BookRecord parseBookInfo(String fileName, String password)
    {
        if ((fileName == null) || (fileName.isEmpty()))
        {
            return null;
        }

        BookRecord info = new BookRecord(fileName);

        boolean findValidInfo = false;

        FileInfo fileInfo = new FileInfo(fileName);

        if (password == null)
        {
            password = "";
        }

        fileInfo.password = password;
        findValidInfo = BookMangler.scanBookFileInfo(fileInfo);

        // When the scanner gives only a native id, the format is looked up from that id.
        if ((fileInfo.formatNativeId != 0) && (fileInfo.format == null))
        {
            fileInfo.format = BookFormat.byNativeId(fileInfo.formatNativeId);
        }

        //currently, PDB can be both mobi and azw3
        if (fileInfo.format == BookFormat.PDB)
        {
            // ".azw3" is tested before ".azw" because "x.azw3" also contains ".azw". contains
            // searches the whole path, so a folder name with such an extension also counts; a PDB
            // file matching none of the three keeps the PDB format.
            if (fileName.contains(".mobi"))
            {
                fileInfo.format = BookFormat.MOBI;
            }
            else if (fileName.contains(".azw3"))
            {
                fileInfo.format = BookFormat.AZW3;
            }
            else if (fileName.contains(".azw"))
            {
                fileInfo.format = BookFormat.AZW;
            }
        }

        boolean findTwoType = false;
        if (fileInfo.format == BookFormat.TXT)
        {
            // For TXT the raw file name becomes the title, rather than the result of getTitle.
            info.title = fileInfo.filename;
            info.author = fileInfo.authors;
            info.format = fileInfo.format;
            info.pageCount = fileInfo.size;
            info.coverPath = fileInfo.series;
            info.chapterCount = fileInfo.seriesNumber;
            info.publisher = fileInfo.language;
            info.isbn = fileInfo.description;
            info.filePath = fileInfo.keywords;
            info.createdTime = 0;

            findTwoType = true;
        }
        else if (fileInfo.format == BookFormat.HTML)
        {
            info.title = fileInfo.filename;
            info.author = fileInfo.authors;
            info.format = fileInfo.format;
            info.pageCount = fileInfo.size;
            info.coverPath = fileInfo.series;
            info.chapterCount = fileInfo.seriesNumber;
            info.publisher = fileInfo.language;
            info.isbn = fileInfo.description;
            info.filePath = fileInfo.keywords;
            info.createdTime = 0;

            findTwoType = true;
        }
        else if (true == findValidInfo)
        {

            info.title = fileInfo.getTitle();
            info.author = fileInfo.getAuthors();
            info.format = fileInfo.format;
            info.pageCount = fileInfo.size;
            info.coverPath = fileInfo.series;
            info.chapterCount = fileInfo.seriesNumber;
            info.publisher = fileInfo.language;
            info.isbn = fileInfo.description;
            info.filePath = fileInfo.keywords;
            info.createdTime = 0;

            findTwoType = true;

        }
        else if (fileInfo.format == BookFormat.PDF)
        {
            // createdTime holds the error code for such an encrypted PDF and 0 for every other
            // accepted file.
            if (fileInfo.error == EV_DOCUMENT_ERROR.EV_DOCUMENT_ERROR_ENCRYPTED.code)
            {
                info.title = fileInfo.filename;
                info.author = fileInfo.authors;
                info.format = fileInfo.format;
                info.pageCount = fileInfo.size;
                info.coverPath = fileInfo.series;
                info.chapterCount = fileInfo.seriesNumber;
                info.publisher = fileInfo.language;
                info.isbn = fileInfo.description;
                info.filePath = fileInfo.keywords;
                info.createdTime = fileInfo.error;

                findTwoType = true;
            }
        }

        if (true != findTwoType)
        {
            return null;
        }

        return info;
    }

    /**
     * Builds the top-level list in display order: the primary volume labelled "Internal" when
     * emulated or "SD" when removable, then its Download and Books folders when they exist as
     * folders. A primary volume that is neither emulated nor removable is left out of the map.
     */
    private Map<File, String> getStorageRoots()
    {
        List<File> drives = new ArrayList<>();

        Map<File, String> roots = new LinkedHashMap<File, String>();

        File extSDir = Environment.getExternalStorageDirectory();
        if (Environment.isExternalStorageEmulated())
        {
            roots.put(extSDir, "Internal");
        }
        else if (Environment.isExternalStorageRemovable())
        {
            roots.put(extSDir, "SD");
        }


        // Recorded even when the volume got no label above, so back navigation still knows the top
        // folder.
        mRootStorageDir = extSDir;

        // Download and Books are roots of their own, so in them the ".." entry also leads back to
        // the roots list.
        File extDownDir = new File(extSDir.getPath() + "/Download");
        if (extDownDir.exists() && extDownDir.isDirectory())
        {
            roots.put(extDownDir, "Download");
        }

        File extBooksDir = new File(extSDir.getPath() + "/Books");
        if (extBooksDir.exists() && extBooksDir.isDirectory())
        {
            roots.put(extBooksDir, "Books");
        }

        return roots;
    }

    /**
     * Define a file selector event
     */
    public interface FileSelectListener
    {
        /**
         * Receives the canonical File of a tapped file entry; startScan's listener copies and
         * imports it.
         */
        void onFileSelected(File file);
    }


    /**
     * list system files and folders according to isDirOnly and matchFilter
     *
     * @param currentDir
     * @param matchFilter
     */
    private Map<File, String> listDirectory(File currentDir, String matchFilter, boolean isDirOnly)
    {
        // Returns the entries to list, in order: with currentDir null, only the storage roots;
        // otherwise a ".." entry, the subfolders and, unless isDirOnly, the files whose whole name
        // matches matchFilter (every file when it is null), each group sorted by name ignoring
        // case. A LinkedHashMap keeps that order and maps each File to its label.
        logDebug("onlyDirs = " + isDirOnly);

        Map<File, String> browserResult = new LinkedHashMap<File, String>();
        Map<File, String> dirDrives = getStorageRoots();

        if (currentDir == null)
        {
            return dirDrives;
        }


        StringBuilder sb = new StringBuilder();

        sb.append("browser: drives = ");
        sb.append(dirDrives);
        sb.append(",onlyDirs = ");
        sb.append(isDirOnly);



        FilenameFilter filterDir = new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                File sel = new File(dir, filename);

                StringBuilder sts = new StringBuilder();
                sts.append("browser: dir filter for name ");
                sts.append(dir);
                sts.append("/");
                sts.append(filename);

                return sel.isDirectory();
            }
        };

        List<File> dir = null;

        File extDir = currentDir;
        if (extDir != null && extDir.exists() && extDir.isDirectory())
        {
            StringBuilder str = new StringBuilder();
            str.append("browser: extdir = ");
            str.append(extDir);
            str.append(",begin to list ");

            try
            {
                // listFiles returns null for a folder it cannot read; Arrays.asList then throws,
                // and the catch turns that into an empty list.
                dir = new ArrayList<>(Arrays.asList(extDir.listFiles(filterDir)));
            }
            catch (Exception e)
            {
                e.getMessage();
                dir = new ArrayList<File>();
            }
        }
        else
        {
            StringBuilder str = new StringBuilder();
            str.append("browser: extdir = ");
            str.append(extDir);
            str.append(",isDir = ");
            str.append((extDir != null) ? extDir.isDirectory() : "NULL");
            dir = new ArrayList<File>();
        }

        StringBuilder sbb = new StringBuilder();

        sbb.append("browser: dirs = ");
        sbb.append(dir);
        sbb.append(",onlyDirs = ");
        sbb.append(isDirOnly);


        // sort files by name
        Collections.sort(dir, new Comparator<File>()
        {

            public int compare(File o1, File o2)
            {
                return (o1.getName().compareToIgnoreCase(o2.getName()));

            }
        });


        // insert folder at first
        if (currentDir.getParent() != null)
        {
            // A folder with no parent, the file system root, gets no ".." entry. In a storage root
            // the entry has a null key, which the click handler reads as a return to the roots
            // list; elsewhere it points to the real parent. Example: in <root>/Books/SciFi it
            // leads to <root>/Books, and in <root>/Books itself to the roots list.
            if (dirDrives.keySet().contains(currentDir))
            {
                browserResult.put(null, "..");
            }
            else
            {
                browserResult.put(currentDir.getParentFile(), "..");
            }
        }

        // insert subdirs
        for (File d : dir)
        {
            browserResult.put(d, "" + d.getName());
        }

        // Raises any missing-permission prompt on every folder listing; the listing goes on
        // regardless, since the method returns true on every path.
        checkStoragePermission(false);

        if (isDirOnly == false)
        {
            FilenameFilter filterFile = new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String filename)
                {

                    StringBuilder str = new StringBuilder();
                    str.append("browser: filename = ");
                    str.append(dir);
                    str.append("/");
                    str.append(filename);

                    File sel = new File(dir, filename);

                    if (sel.isFile())
                    {
                        // String.matches needs the whole name to match, so the pattern must cover
                        // the stem as well, as getFileRegex does with its leading ".*".
                        if ((matchFilter == null) || (filename.matches(matchFilter)))
                        {
                            return true;
                        }
                    }

                    return false;
                }
            };

            List<File> files = null;
            extDir = currentDir;
            if (extDir != null && extDir.exists() && extDir.isDirectory())
            {
                try
                {
                    StringBuilder strg = new StringBuilder();
                    strg.append("browser: try listFiles at directory ");
                    strg.append(extDir);
                    files = new ArrayList<>(Arrays.asList(extDir.listFiles(filterFile)));
                }
                catch (Exception e)
                {
                    e.getMessage();
                    StringBuilder strt = new StringBuilder();
                    strt.append("browser: try listFiles catch exception ");
                    strt.append(e.getMessage());
                    files = new ArrayList<File>();
                }
            }
            else
            {
                files = new ArrayList<File>();
            }

            StringBuilder sbs = new StringBuilder();

            sbs.append("browser: files browser result = ");
            sbs.append(files);
            sbs.append(",onlyDirs = ");
            sbs.append(isDirOnly);

            // sort files by name
            Collections.sort(files, new Comparator<File>() {

                public int compare(File o1, File o2) {
                    return (o1.getName().compareToIgnoreCase(o2.getName()));

                }
            });

            StringBuilder strs = new StringBuilder();
            strs.append("browser: files = ");
            strs.append(files);
            strs.append(",onlyDirs = ");
            strs.append(isDirOnly);

            // insert files
            for (File f : files)
            {
                // Files are added after all folders, so folders come first even when a file sorts
                // earlier by name.
                browserResult.put(f, "" + f.getName());
            }
        }

        return browserResult;
    }

    /**
     * Lists the given directory in the main list view
     */
    private void browseFiles(FileSelectListener listener, String listenerTitle, String currentDir, boolean isDirOnly, String matchRegex)
    {
        // A null currentDir lists the storage roots. Every call builds a new FileListAdapter and
        // registers the click handler again with these arguments, so later taps keep the same
        // listener, regex and isDirOnly.
        LogUtil.logMessage(SystemModule.MODULE_BROWSEFS_ACTIVITY, "srartdir = " + (currentDir == null ? "NULL" : currentDir));

        File extdDir = null;
        if (currentDir != null)
        {
            extdDir = new File(currentDir);
        }

        Map<File, String> browserResult = listDirectory(extdDir, matchRegex, isDirOnly);

        File[] files = new File[browserResult.size()];
        String[] names = new String[browserResult.size()];

        //prepare listview
        mListAdapter = new FileListAdapter();

        mDirListView = (ListView) findViewById(R.id.listDirectory);

        if (mDirListView != null)
        {
            mDirListView.setAdapter(mListAdapter);
            mListAdapter.clearEntries();

            mListAdapter.notifyDataSetChanged();
        }

        int i = 0;
        for (Map.Entry<File, String> entry : browserResult.entrySet())
        {
            files[i] = entry.getKey();
            names[i] = entry.getValue();
            // Entries are inserted at index i in map order, which appends them; their view
            // positions are these indices plus STORAGE_ITEM.
            mListAdapter.addEntry(i, files[i], names[i]);
            mListAdapter.notifyDataSetChanged();


            // Root labels occur only in the roots list, so these fields keep their values while
            // the user browses deeper.
            if (names[i] == "Internal")
            {
                mInternalStoragePathName = files[i].getPath();
                StringBuilder str = new StringBuilder();
                str.append("mInternalStoragePathName = ");
                str.append(mInternalStoragePathName);
            }
            else if (names[i] == "SD")
            {
                mExternalSDStoragePathName = files[i].getPath();
                StringBuilder str = new StringBuilder();
                str.append("mExternalSDStoragePathName = ");
                str.append(mExternalSDStoragePathName);
            }

            i++;

        }

        mDirListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    // Positions below STORAGE_ITEM are the action rows; the rest map to entry
                    // position minus STORAGE_ITEM. Example on Android 11: position 3 is the first
                    // entry.
                    if (position >= STORAGE_ITEM)
                    {
                        // we clicked an entry
                        File browsedTo = mListAdapter.getItem(position);
                        if (browsedTo == null)
                        {
                            // clicked "Parent Folder"
                            mCurrentDir = browsedTo;
                            browseFiles(listener, listenerTitle, null, isDirOnly, matchRegex);
                        }
                        else if (browsedTo.isDirectory())
                        {
                            mCurrentDir = browsedTo;
                            browseFiles(listener, listenerTitle, browsedTo.getPath(), isDirOnly, matchRegex);
                        }
                        else
                        {
                            // getCanonicalFile resolves links and relative parts; its IOException
                            // is caught below and the tap is dropped.
                            listener.onFileSelected(browsedTo.getCanonicalFile());
                        }

                    }
                    else
                    {
                        String filePathName = null;

                        switch (position)
                        {
                            case 0:
                                showScanDialog(mActivity, filePathName);
                                break;
                            case 1:
                                // At the roots list mCurrentDir is null, so this row then scans
                                // the whole primary storage, like row 0.
                                if (mCurrentDir != null)
                                {
                                    filePathName = mCurrentDir.getAbsolutePath();
                                }
                                showScanDialog(mActivity, filePathName);
                                break;
                            // Reached only when STORAGE_ITEM is 3; otherwise position 2 is already
                            // an entry.
                            case 2:
                                requestAllFilesAccess();
                                break;
                            default:
                                break;
                        }


                    }

                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * this function call browseFiles()
     *
     * @param dir
     */
    private void browseDir(String dir)
    {
        // Lists dir, or the roots list for null, with the listener saved by showFilePicker and the
        // full book pattern, showing files as well as folders; back navigation relies on it.
        browseFiles(mFileSelectListener, "", dir, false, getFileRegex());
    }

    /**
     * 设置过滤选项监听器
     */
    private void bindFormatCheckboxes(AnimatedPopupWindow popupWindow)
    {
        // Restores the format flags and checkboxes from the stored pattern, then attaches
        // listeners that keep the flags and the stored pattern in step.
        if (popupWindow == null)
        {
            return;
        }

        CheckBox checkBoxEpub = (CheckBox) popupWindow.findContentView(R.id.checkBoxEpub);
        CheckBox checkBoxMobi = (CheckBox) popupWindow.findContentView(R.id.checkBoxMobi);
        CheckBox checkBoxAzw3 = (CheckBox) popupWindow.findContentView(R.id.checkBoxAzw3);
        CheckBox checkBoxChm = (CheckBox) popupWindow.findContentView(R.id.checkBoxChm);
        CheckBox checkBoxFb2 = (CheckBox) popupWindow.findContentView(R.id.checkBoxFb2);
        CheckBox checkBoxTxt = (CheckBox) popupWindow.findContentView(R.id.checkBoxTxt);
        CheckBox checkBoxHtml = (CheckBox) popupWindow.findContentView(R.id.checkBoxHtml);

        CheckBox checkBoxPdf = (CheckBox) popupWindow.findContentView(R.id.checkBoxPdf);
        CheckBox checkBoxDjvu = (CheckBox) popupWindow.findContentView(R.id.checkBoxDjvu);

        CheckBox checkBoxHiddenExistBooks = (CheckBox) popupWindow.findContentView(R.id.checkBoxHiddenExistBooks);

        // If any checkbox is missing from the layout, nothing is bound and the flags keep their
        // current values.
        if (checkBoxEpub == null || checkBoxMobi == null || checkBoxAzw3 == null || checkBoxChm == null
        || checkBoxFb2 == null || checkBoxTxt == null || checkBoxHtml == null
                || checkBoxHiddenExistBooks == null || checkBoxPdf == null || checkBoxDjvu == null)
        {
            return;
        }

        // Each flag is derived by testing a sample name "a.<ext>" against the stored pattern.
        // A format the pattern rejects stays off, as its checkbox (unchecked in the layout).
        String matchFilter = PreferenceStore.getFileMatchEx(mActivity);
        // With no stored pattern the flags keep their field values while the boxes keep their
        // layout state. Example: a stored ".*\.(epub|pdf)" leaves only epub and pdf checked.
        if (matchFilter != null)
        {
            epubFilterRE = mobiFilterRE = azw3FilterRE = chmFilterRE = fb2FilterRE = false;
            pdfFilterRE = djvuFilterRE = txtFilterRE = htmlFilterRE = false;
            if ("a.epub".matches(matchFilter))
            {
                epubFilterRE = true;
                checkBoxEpub.setChecked(true);
            }
            if ("a.mobi".matches(matchFilter))
            {
                mobiFilterRE = true;
                checkBoxMobi.setChecked(true);
            }
            if ("a.azw3".matches(matchFilter))
            {
                azw3FilterRE = true;
                checkBoxAzw3.setChecked(true);
            }
            if ("a.chm".matches(matchFilter))
            {
                chmFilterRE = true;
                checkBoxChm.setChecked(true);
            }
            if ("a.fb2".matches(matchFilter))
            {
                fb2FilterRE = true;
                checkBoxFb2.setChecked(true);
            }
            if ("a.pdf".matches(matchFilter))
            {
                pdfFilterRE = true;
                checkBoxPdf.setChecked(true);
            }
            if ("a.djvu".matches(matchFilter))
            {
                djvuFilterRE = true;
                checkBoxDjvu.setChecked(true);
            }
            if ("a.txt".matches(matchFilter))
            {
                txtFilterRE = true;
                checkBoxTxt.setChecked(true);
            }
            // html counts as on when any of three sample names matches, so a pattern using htm? or
            // html? restores this box.
            if ("a.html".matches(matchFilter) || ("a.htm").matches(matchFilter) || ("a.html5").matches(matchFilter))
            {
                htmlFilterRE = true;
                checkBoxHtml.setChecked(true);
            }
        }

        // The hide-existing option is read from preferences each time the popup opens.
        boolean showHiddenBooks = PreferenceStore.isHiddenFileExist(mActivity);
        isHiddenExistBook = showHiddenBooks;
        checkBoxHiddenExistBooks.setChecked(showHiddenBooks);
        checkBoxHiddenExistBooks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean flag)
            {
                isHiddenExistBook = flag;
                PreferenceStore.setHiddenFileExist(mActivity, isHiddenExistBook);
            }
        });

        // Listeners are attached only after the boxes were restored, so restoring does not call
        // updateFileFilter and rewrite the stored pattern. Each change sets one flag and rebuilds
        // the whole pattern from all nine.
        checkBoxEpub.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean flag)
            {
                epubFilterRE = flag;
                updateFileFilter();
            }
        });

        checkBoxMobi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean flag)
            {
                mobiFilterRE = flag;
                updateFileFilter();
            }
        });

        checkBoxAzw3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean flag)
            {
                azw3FilterRE = flag;
                updateFileFilter();
            }
        });

        checkBoxChm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean flag)
            {
                chmFilterRE = flag;
                updateFileFilter();
            }
        });

        checkBoxFb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean flag)
            {
                fb2FilterRE = flag;
                updateFileFilter();
            }
        });

        checkBoxTxt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean flag)
            {
                txtFilterRE = flag;
                updateFileFilter();
            }
        });

        checkBoxHtml.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean flag)
            {
                htmlFilterRE = flag;
                updateFileFilter();
            }
        });

        checkBoxPdf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean flag)
            {
                pdfFilterRE = flag;
                updateFileFilter();
            }
        });

        checkBoxDjvu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean flag)
            {
                djvuFilterRE = flag;
                updateFileFilter();
            }
        });
    }


    private void showProgressDialog()
    {
        // A dialog is created only when none is showing, so repeated scans do not stack dialogs.
        // Back cancels it; the dismiss listener then clears progressDialog and the results message
        // that follows is ignored.
        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(this.getResources().getString(R.string.scan_filesystem));
            progressDialog.setMessage(this.getResources().getString(R.string.scan_filesystem));
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialogInterface)
                {
                    progressDialog = null;
                }
            });

            progressDialog.show();
        }
    }

    /**
     * 扫描指定目录
     */
    private void scanBooks(Activity activity, AnimatedPopupWindow dlg, String scanDir)
    {
        // Scans scanDir, or the whole primary storage when it is null, for names matching the
        // pattern from PreferenceStore.getFileMatchEx; dlg is only checked for null.
        // BookCollection receives the database and scanProgressHandler, whose messages update the
        // progress text and finally show the results.
        if (activity == null || dlg == null)
        {
            return;
        }

        showProgressDialog();

        if (scanDir == null)
        {
            scanDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        if (scanDir == null)
        {
            return;
        }

        List<String> dirList = new ArrayList<>();
        dirList.add(scanDir);

        BookCollection bookCollection = new BookCollection(dirList, PreferenceStore.getFileMatchEx(mActivity), mActivity, mBookDatabase, scanProgressHandler);
        bookCollection.build();
    }

    /**
     * 显示文件浏览列表
     *
     * @param listener     文件选择监听
     * @param listenerTitle
     * @param isDirOnly   true:只能选择目录，false能选择文件
     */
    public void showFilePicker(FileSelectListener listener, String listenerTitle, boolean isDirOnly, String matchRegex)
    {
        // Saves the listener for later browseDir calls and lists the storage roots.
        logDebug("title = " + listenerTitle + ", matchRE = " + matchRegex);

        mFileSelectListener = listener;
        browseFiles(listener, listenerTitle, null, isDirOnly, matchRegex);
    }


    public static String getFileRegex()
    {
        // Full pattern of importable names, wider than the scan checkboxes: it also accepts fb,
        // xml, log and azw. Matching is case sensitive, so "Notes.txt" matches and "Notes.TXT"
        // does not.
        return ".*\\.(epub|mobi|fb|fb2|txt|xml|log|azw3|azw|chm|pdf|djvu|html?)";
    }

    /**
     * close database
     */
    @Override
    protected void onDestroy()
    {
            // Clearing progressDialog makes scanProgressHandler drop messages that arrive after
            // this point. The database is closed inside the lock that background imports hold, so
            // an import in progress finishes first and later imports find it null.
            super.onDestroy();
            progressDialog = null;
            synchronized (this)
            {
                if (mBookDatabase != null)
                {
                    mBookDatabase.close();
                    mBookDatabase = null;
                }
            }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The exit item inflated here is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.exit_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back walks up the folder tree while a folder is listed. At mRootStorageDir it returns to
        // the roots list; elsewhere it lists the parent and makes it current. Example: from
        // <root>/Download, back lists <root>, and a second back lists the roots. With no folder
        // current, back keeps its default behaviour.
        if (keyCode ==  KeyEvent.KEYCODE_BACK && mCurrentDir != null)
        {
            if (mCurrentDir.getPath().equals(mRootStorageDir.getPath()))
            {
                mCurrentDir = null;
            }

            if (mRootStorageDir != null)
            {
                String parentDir = null;
                if (mCurrentDir != null)
                {
                    parentDir = mCurrentDir.getParent();
                }

                // browseDir(null) lists the roots and leaves mCurrentDir null.
                browseDir(parentDir);

                if (parentDir != null)
                {
                    mCurrentDir = new File(parentDir);
                }

                return true;
            }
            else
            {
                return super.onKeyDown(keyCode, event);
            }
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        switch (item.getItemId())
        {

            case android.R.id.home: {

            // Up behaves like back in onKeyDown; at the roots list it closes the activity.
            if (mCurrentDir != null)
            {
                if (mCurrentDir.getPath().equals(mRootStorageDir.getPath()))
                {
                    mCurrentDir = null;
                }

                if (mRootStorageDir != null)
                {
                    String parentDir = null;
                    if (mCurrentDir != null)
                    {
                        parentDir = mCurrentDir.getParent();
                    }

                    browseDir(parentDir);

                    if (parentDir != null)
                    {
                        mCurrentDir = new File(parentDir);
                    }

                    return true;
                }

            }

            finish();

            return true;
        }

            case R.id.operation_exit:

                // The exit menu item closes the activity from any folder.
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onResume() {

        AppInstrumentation.onActivityResumeBegin(this.getClass().getName());

        super.onResume();

        AppInstrumentation.onActivityResumeEnd();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The settings-page codes are listed with the runtime permission codes and take the same
        // path.
        switch (requestCode)
        {
            case PREQUEST_CODE_STORAGE_ACCESS_PERMISSION:
            case PREQUEST_CODE_STORAGE_ACCESS_PERMISSION_CURRENT_DIR:
            case 4335:
            case MANAGE_ALL_FILES_PERMISSION_REQUEST_CODE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0)
                {
                    // Only the first result is examined. A grant restarts the listing; a denial is
                    // remembered, so the explanation dialog is not offered again, and the screen
                    // says that storage access is missing instead of closing.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        // permission was granted
                        startScan();
                    }
                    else
                    {
                        // permission denied
                        PreferenceStore.setExtStorageAccessRejected(this, true);

                        new MessageDialog(this).showAlertMessage(getResources().getString(R.string.external_storage_access_right_required));
                    }
                }
                return;
            }
        }
    }

    /**
     * Checks storage access, then opens the picker at the storage roots with a listener that
     * imports the tapped file. The listener refuses a name that already exists in
     * StoragePaths.getBooksDir; otherwise it copies and imports the file on TaskExecutor, so the
     * main thread is not blocked.
     */
    private void startScan()
    {
        if (checkStoragePermission(false))
        {
            FileSelectListener fileListener = new FileSelectListener()
            {
                @Override
                public void onFileSelected(final File file)
                {
                    StringBuilder log = new StringBuilder();
                    log.append("File selection = ");
                    log.append(file);

                    // AZW files get a longer toast than other formats.
                    if (BookFileUtils.isAzwFile(file.getName()))
                    {
                        if (mActivity != null)
                        {
                            Toast.makeText(mActivity, getResources().getString(R.string.file_import), Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        if (mActivity != null)
                        {
                            Toast.makeText(mActivity, getResources().getString(R.string.file_import), Toast.LENGTH_SHORT).show();
                        }
                    }

                    String shortFileName = file.getName();
                    String bookDirPath = StoragePaths.getBooksDir(mActivity);
                    // Only the bare file name is kept, so two books with the same name from
                    // different folders collide and the second is refused.
                    String newFilePath = bookDirPath + "/" + shortFileName;

                    File newBookFile;
                    newBookFile = new File(newFilePath);

                    // An existing file of that name stops the import before anything is copied, so
                    // a book already in the books folder is not overwritten.
                    if (BookFileUtils.fileExists(newFilePath))
                    {
                        if (mActivity != null)
                        {
                            Toast.makeText(mActivity, getResources().getString(R.string.book_file) + " - " + file.getName() + getResources().getString(R.string.add_failed) + ", 文件已经存在！", Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // Copy the book into the books dir in the background
                        TaskExecutor.getInstance().execute(() -> {
                                // Under the activity's lock: onDestroy closes the database only after
                                // an import in progress has finished with it.
                                synchronized (AddBookFromDirsActivity.this)
                                {

                                        // A failed copy returns before importBook, so nothing is
                                        // added to the database.
                                        if (copyFile(file, newBookFile, false, false) == null)
                                        {
                                            if (mActivity != null)
                                            {
                                                mActivity.runOnUiThread(() -> Toast.makeText(mActivity, getResources().getString(R.string.book_file) + " - " + file.getName() + getResources().getString(R.string.add_failed) + " 原因：copy failed!", Toast.LENGTH_LONG).show());
                                            }
                                            return;
                                        }

                                        // If onDestroy has already run, mBookDatabase is null;
                                        // addBookFile catches the resulting exception and returns
                                        // false, so the copy is deleted below.
                                        if (true == importBook(newFilePath))
                                        {
                                            if (mActivity != null)
                                            {
                                                mActivity.runOnUiThread(() -> Toast.makeText(mActivity, getResources().getString(R.string.book_file) + " - " + file.getName() + getResources().getString(R.string.ftpclinet_filedown_import_success), Toast.LENGTH_SHORT).show());
                                            }

                                        }
                                        else
                                        {
                                            // The copy is new (checked above): a refused import (e.g.
                                            // the free limit) leaves no file that would block a retry.
                                            newBookFile.delete();
                                            if (mActivity != null)
                                            {
                                                mActivity.runOnUiThread(() -> Toast.makeText(mActivity, getResources().getString(R.string.book_file) + " - " + file.getName() + getResources().getString(R.string.add_failed) + "!", Toast.LENGTH_LONG).show());
                                            }
                                        }

                                }
                                }
                        );
                    }
                }
            };

            // The picker shows files too (isDirOnly false), filtered by getFileRegex.
            showFilePicker(fileListener, getString(R.string.find_book), false, getFileRegex());
        }
    }


    /**
     * True for a non-empty name that matches getFileRegex in full; null and empty names give
     * false.
     */
    public static boolean isBookFile(String fileName)
    {
        if ((fileName != null) && (!fileName.isEmpty()))
        {
            return fileName.matches(getFileRegex());
        }

        return false;
    }


    private boolean hasScanFilter()
    {
        // Any chosen format allows the scan, pdf and djvu included.
        if (epubFilterRE || mobiFilterRE || azw3FilterRE || chmFilterRE || fb2FilterRE || txtFilterRE || htmlFilterRE
                || pdfFilterRE || djvuFilterRE)
        {
            return true;
        }

        return false;
    }

    /**
     * Shows a bottom popup with the book's path and its description, which parseBookInfo stores in
     * isbn and which is rendered here as HTML.
     */
    private void showBookDetails(BookRecord book)
    {
        AnimatedPopupWindow detailsDialog = new AnimatedPopupWindow(mActivity, R.layout.scan_book_details, false, true);
        detailsDialog.setFocusable(true);

        TextView locationView = (TextView) detailsDialog.findContentView(R.id.editTextBookLocation);
        if (locationView != null)
        {
            locationView.setText(book.fileName);
        }

        TextView descriptionView = (TextView) detailsDialog.findContentView(R.id.editTextBookEditDescription);
        if (descriptionView != null)
        {
            descriptionView.setText(Html.fromHtml(book.isbn));
        }

        detailsDialog.showInActivity(mActivity, Gravity.BOTTOM);
    }

    private boolean isAndroid11()
    {
        // Android 11 is API level 30, Build.VERSION_CODES.R.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * Environment.isExternalStorageManager for the primary storage (the volume this screen lists),
     * read as "not granted" where the platform cannot answer for this app.
     */
    private static boolean isExternalStorageManager()
    {
        try
        {
            return Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    private void logDebug(String message)
    {

    }

    /**
     * Produces a cover bitmap of the given size for a scan result and passes it to callback before
     * returning. A cached JPEG in the temp folder wins; otherwise the cover comes from
     * BookDatabase's temporary table, then from the book file, and finally is drawn from title and
     * author, and the result is written to the temp file for the next call. BookCoverTask calls it
     * on its worker thread.
     */
    public void loadCover(BookRecord bookRecord, final int coverWidth, final int coverHeight, final BookshelfViewModel.BookCoverCallback callback)
    {
        String tmpCoverFile = null;
        Bitmap bitmap = null;
        byte[] coverBytes = null;

        if (!bookRecord.fileName.isEmpty())
        {
            String bookName = bookRecord.fileName.substring(bookRecord.fileName.lastIndexOf('/') + 1);
            if (!bookName.isEmpty())
            {
                // Same path as getTempCoverPath gives, built inline; the two must stay in step.
                tmpCoverFile = getAppDir() + "/temp/" + bookName + ".jpeg";
            }

            if ((tmpCoverFile != null) && (!tmpCoverFile.isEmpty()))
            {
                File coverFile = new File(tmpCoverFile);
                if (coverFile.exists())
                {
                    // A cached file that fails to decode falls through, and the cover is rebuilt
                    // and written again.
                    bitmap = BitmapFactoryInstrumentation.decodeFile(tmpCoverFile);

                    if (bitmap != null)
                    {
                        callback.onCoverLoaded(bookRecord, bitmap);
                        return;
                    }
                }
            }
        }


          // Try to get cover, first get from database, if nothing, then from book files
        coverBytes = mBookDatabase.getTmpBookCover(bookRecord.fileName);
        if (coverBytes == null)
        {
            // The record's summary serves as the password, as in getBookCover.
            coverBytes = BookMangler.scanBookCover(bookRecord.fileName, (bookRecord.summary == null ? "" : bookRecord.summary));
        }

        if (coverBytes == null)
        {
            String titleName;
            if ((bookRecord.title != null) && (!bookRecord.title.isEmpty()))
            {
                titleName = bookRecord.title;
            }
            else if ((bookRecord.fileName != null) && (!bookRecord.fileName.isEmpty()))
            {
                titleName = BookFileUtils.getFileTitle(bookRecord.fileName);
            }
            else
            {
                titleName = "Unknown";
            }

            bitmap = Bitmap.createBitmap(coverWidth, coverHeight, Bitmap.Config.RGB_565);

            BookMangler.drawBookCover(bitmap, new byte[0], "Noto Sans CJK SC", titleName, bookRecord.author, null, 1, 16);
        }
        else
        {
            // The found cover is stretched to exactly coverWidth by coverHeight.
            bitmap = Bitmap.createScaledBitmap(BitmapFactoryInstrumentation.decodeByteArray(coverBytes, 0, coverBytes.length), coverWidth, coverHeight, true);
        }

        StringBuilder msg = new StringBuilder();
        msg.append("time = ");
        msg.append(SystemClock.elapsedRealtime());

        // Writing the cache is best effort: an error is printed and the bitmap is still delivered.
        if ((tmpCoverFile != null) && (!tmpCoverFile.isEmpty()))
        {
            File file = new File(tmpCoverFile);

            BufferedOutputStream bufferedOutputStream = null;
            try
            {
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream);
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        callback.onCoverLoaded(bookRecord, bitmap);
    }


    /**
     * adapter subclass
     *
     *
     */
    public class FileListAdapter extends BaseAdapter
    {
        /**
         * Parallel lists: index k holds the File and label of entry k, shown at view position k +
         * STORAGE_ITEM. A null File marks the ".." entry that leads back to the roots list.
         */
        private List<File> mFiles = new ArrayList<File>();
        private List<String> mNames = new ArrayList<String>();

        /**
         * Inserts at index, shifting later entries; browseFiles passes consecutive indices, so in
         * practice it appends.
         */
        public void addEntry(int index, File entry, String name) {
            mFiles.add(index, entry);
            mNames.add(index, name);
            StringBuilder msg = new StringBuilder();
            msg.append("i = ");
            msg.append(index);
            msg.append(" ");
            msg.append(mFiles.get(index));
            msg.append(" ");
            msg.append(mNames.get(index));
        }

        public void clearEntries() {
            mFiles.clear();
            mNames.clear();
        }

        @Override
        public File getItem(int position)
        {
            // Null for the action rows, positions 0 to STORAGE_ITEM - 1. Example with STORAGE_ITEM
            // 3: position 2 gives null and position 5 gives entry 2.
            if (STORAGE_ITEM - 1 >= position)
            {
                return null;
            }

            return mFiles.get(position - STORAGE_ITEM);
        }

        public String getEntryName(int position)
        {
            // Action rows get fixed tags that getView matches to choose icon and text; the third
            // tag exists only on Android 11 and later, where STORAGE_ITEM is 3.
            if (position == 0)
            {
                return "ScanButton";
            }

            if (1 == position)
            {
                return "ScanCurrentDirButton";
            }

            if (isAndroid11() && (2 == position))
            {
                return "ManageAllFilePermissionButton";
            }

            // Entry labels start after the action rows, hence the STORAGE_ITEM offset.
            return mNames.get(position - STORAGE_ITEM);
        }

        @Override
        public int getCount()
        {
            // Example: Internal and Download roots on Android 11 give 2 + 3 = 5 rows.
            return mFiles.size() + STORAGE_ITEM;
        }


        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Inflates a new row on each call: the scan layout for action rows and the item layout
            // for entries. The icon and text follow the entry kind: a parent row, the SD, Internal
            // and Download roots, other folders, files, or one of the action rows.
            View row = null;

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            if (position < STORAGE_ITEM)
            {
                row = inflater.inflate(R.layout.fs_listview_scan, parent, false);
            }
            else
            {
                row = inflater.inflate(R.layout.fs_listview_item, parent, false);
            }

            if (row != null)
            {
                ImageView image = (ImageView) row.findViewById(R.id.imageViewFileIcon);
                TextView text = (TextView) row.findViewById(R.id.textViewFileName);

                text.setGravity(Gravity.CENTER_VERTICAL);

                if (image != null)
                {
                    File file = getItem(position);
                    String filename = getEntryName(position);

                    if (file != null)
                    {
                        // A non-null ".." entry is a real parent folder; a null one, handled
                        // further down, leads back to the roots list.
                        if (file.isDirectory())
                        {
                            if (filename == "..")
                            {
                                image.setImageResource(R.mipmap.icons8_return);
                                String parentname;
                                if (mCurrentDir == null)
                                {
                                    text.setText(R.string.dir_parent);
                                }
                                else
                                {

                                    parentname = mCurrentDir.getPath();

                                    StringBuilder str = new StringBuilder();
                                    str.append("ParentPathName = ");
                                    str.append(parentname);

                                    if (mInternalStoragePathName != null)
                                    {
                                        parentname = parentname.replaceFirst(mInternalStoragePathName, getString(R.string.dir_internal));

                                        StringBuilder strd = new StringBuilder();
                                        strd.append("Internal = ");
                                        strd.append(mInternalStoragePathName);
                                        strd.append(" ParentPathName = ");
                                        strd.append(parentname);
                                    }

                                    if (mExternalSDStoragePathName != null)
                                    {
                                        parentname = parentname.replaceFirst(mExternalSDStoragePathName, getString(R.string.dir_sd));
                                    }

                                    parentname = parentname.replace("/", ">");

                                    text.setText(getResources().getString(R.string.dir_parent));
                                }
                            }
                            else if (filename == "SD")
                            {
                                image.setImageResource(R.mipmap.icons8_sdcard);
                                text.setText(R.string.dir_sd);
                            }
                            else if (filename == "Internal")
                            {
                                image.setImageResource(R.mipmap.icons8_internal);
                                text.setText(R.string.dir_internal);
                            }
                            else if (filename == "Download")
                            {
                                image.setImageResource(R.mipmap.icons8_download);
                                text.setText("Download");
                            }
                            else
                            {
                                // Any other folder, including the Books root, gets the folder icon
                                // and its own name.
                                image.setImageResource(R.mipmap.icons8_folder);
                                text.setText(filename);
                            }
                        }
                        else
                        {
                            // Files get the file icon and their name.
                            image.setImageResource(R.mipmap.icons8_file);

                            text.setText(filename);
                        }

                        StringBuilder str = new StringBuilder();
                        str.append("getView: Seq = ");
                        str.append(position);
                        str.append("FileName = ");
                        str.append(filename);
                        str.append(", isDir = ");
                        str.append(file.isDirectory());

                    }
                    else
                    {
                        // A null File here is either an action row or the ".." entry that returns
                        // to the roots list; the tag from getEntryName tells them apart.
                        if (filename == "..")
                        {
                            image.setImageResource(R.mipmap.icons8_return);
                            String parentname;
                            if (mCurrentDir == null)
                            {
                                text.setText(R.string.dir_parent);
                            }
                            else
                            {

                                parentname = mCurrentDir.getPath();

                                StringBuilder str = new StringBuilder();
                                str.append("ParentPathName = ");
                                str.append(parentname);

                                if (mInternalStoragePathName != null)
                                {
                                    parentname = parentname.replace(mInternalStoragePathName, getString(R.string.dir_internal));

                                    StringBuilder strd = new StringBuilder();
                                    strd.append("Internal = ");
                                    strd.append(mInternalStoragePathName);
                                    strd.append(" ParentPathName = ");
                                    strd.append(parentname);
                                }

                                if (mExternalSDStoragePathName != null)
                                {
                                    StringBuilder strext = new StringBuilder();
                                    strext.append("External = ");
                                    strext.append(mExternalSDStoragePathName);
                                    strext.append(" ParentPathName = ");
                                    strext.append(parentname);

                                    parentname = parentname.replace(mExternalSDStoragePathName, getString(R.string.dir_sd));
                                }

                                parentname = parentname.replace("/", ">");

                                text.setText(getResources().getString(R.string.dir_parent));

                                StringBuilder strf = new StringBuilder();
                                strf.append("Finally: ParentPathName = ");
                                strf.append(parentname);
                            }
                        } else if (filename.equals("ScanButton"))
                        {
                            image.setImageResource(R.mipmap.icons8_filesearch);
                            text.setText(R.string.action_scan_dir);
                        }
                        else if (filename.equals("ScanCurrentDirButton"))
                        {
                            image.setImageResource(R.mipmap.icons8_filesearch);
                            text.setText(R.string.action_scan_dir_current);

                            // The current-folder row is tinted colorFullReader and the all-files
                            // row colorMyOrange, while the plain scan row keeps the layout's
                            // background.
                            LinearLayout scanCurrentDirLayout = (LinearLayout) row.findViewById(R.id.linerLayoutScanButton);
                            if ((scanCurrentDirLayout != null) && (mActivity != null))
                            {
                                int[] colorList = new int[]{mActivity.getResources().getColor(R.color.colorFullReader)};

                                int states[][] = {{android.R.attr.state_enabled}};

                                ColorStateList colorStateList = new ColorStateList(states, colorList);

                                scanCurrentDirLayout.setBackgroundTintList(colorStateList);
                            }
                        }
                        else if (filename.equals("ManageAllFilePermissionButton"))
                        {
                            image.setImageResource(R.mipmap.icons8_fileright);
                            text.setText(R.string.action_manage_all_file_permission);

                            LinearLayout manageFileLayout = (LinearLayout) row.findViewById(R.id.linerLayoutScanButton);
                            if ((manageFileLayout != null) && (mActivity != null))
                            {
                                int[] colorList = new int[]{mActivity.getResources().getColor(R.color.colorMyOrange)};

                                int states[][] = {{android.R.attr.state_enabled}};

                                ColorStateList colorStateList = new ColorStateList(states, colorList);

                                manageFileLayout.setBackgroundTintList(colorStateList);
                            }
                        }

                        StringBuilder str = new StringBuilder();
                        str.append("getView: Seq = ");
                        str.append(position);
                        str.append("FileName = ");
                        str.append(filename);

                    }
                }
            }

            return row;
        }
    }

    /**
     * adapter subclass
     *
     *
     */
    public class BookListAdapter extends BaseAdapter
    {
        /**
         * Scan results in display order; filled by showScanResults and read by position.
         */
        private List<BookRecord>  mBooks = new ArrayList<>();

        public void addBook(BookRecord info)
        {
            mBooks.add(info);
        }

        public void clearBooks()
        {
            if (mBooks != null)
            {
                mBooks.clear();
            }
        }

        @Override
        public BookRecord getItem(int position)
        {
            if (mBooks == null)
            {
                return null;
            }

            // Positions at or past the end give null.
            if (position >= mBooks.size())
            {
                return null;
            }

            return mBooks.get(position);
        }

        @Override
        public int getCount()
        {
            if (mBooks == null)
            {
                return 0;
            }
            return mBooks.size();
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            // Builds a result row: it sizes the cover box, starts a BookCoverTask that later fills
            // cover, title, author, format and size, and sets up the import button. Rows are not
            // reused, so every call inflates a new view and starts its own cover task.
            long time = SystemClock.elapsedRealtime();

            View row = null;

            if (mActivity == null)
            {
                return null;
            }

            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(LAYOUT_INFLATER_SERVICE);

            row = inflater.inflate(R.layout.scan_listview_item, parent, false);

            long time1 = SystemClock.elapsedRealtime();


            if (row == null)
            {
                return row;
            }

            ImageView coverImageView = (ImageView) row.findViewById(R.id.imageViewBookCover);
            TextView titleTextView = (TextView) row.findViewById(R.id.textViewTitle);
            TextView authorTextView = (TextView) row.findViewById(R.id.textViewAuthor);
            TextView formatTextView = (TextView) row.findViewById(R.id.textViewFileFormat);
            TextView sizeTextView = (TextView) row.findViewById(R.id.textViewFileSize);

            // A layout lacking any of these views is returned unfilled.
            if ((coverImageView == null) || (titleTextView == null) || (authorTextView == null) || (formatTextView == null) || (sizeTextView == null))
            {
                return row;
            }

            long time2 = SystemClock.elapsedRealtime();


            final BookRecord info = getItem(position);
            if (info == null)
            {
                return row;
            }

            // Same box that addBookFile uses for stored covers: a fifth of the screen height, with
            // the width three quarters of that.
            int smallbookshelfHeight = mActivity.getResources().getDisplayMetrics().heightPixels / 5;
            int smallbookshelfWidth = mActivity.getResources().getDisplayMetrics().heightPixels / 5;
            smallbookshelfWidth = smallbookshelfWidth * 3 / 4;

            if (coverImageView == null)
            {
                return row;
            }
            coverImageView.setMinimumHeight(smallbookshelfHeight);
            coverImageView.setMaxHeight(smallbookshelfHeight);
            coverImageView.setMinimumWidth(smallbookshelfWidth);
            coverImageView.setMaxWidth(smallbookshelfWidth);

            long time3 = SystemClock.elapsedRealtime();

            // Cover loading and any reparse run off the main thread; the text views keep their
            // inflated content until the task's onSuccess posts back.
            TaskExecutor.getInstance().executeWithCallback(
                new BookCoverTask(info, coverImageView, smallbookshelfWidth, smallbookshelfHeight, titleTextView, authorTextView, formatTextView, sizeTextView));

            long time4 = SystemClock.elapsedRealtime();

            Button importButton = (Button) row.findViewById(R.id.buttonImportBookshelf);
            if (importButton != null)
            {
                // A book already in the database gets a grey, unclickable button labelled as
                // existing.
                if ((mBookDatabase != null) && (mBookDatabase.containsBook(info.fileName)))
                {
                    if ((mActivity != null))
                    {
                        importButton.setBackgroundColor(mActivity.getResources().getColor(R.color.colorLightGray));
                        importButton.setClickable(false);
                        importButton.setText(mActivity.getResources().getString(R.string.book_exist));
                        importButton.setTextColor(mActivity.getResources().getColor(R.color.colorMyDarkGray));
                    }

                }
                else
                {
                    importButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if (mActivity != null)
                            {
                                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.book_importing),
                                        Toast.LENGTH_SHORT).show();


                                // Disabled at once so a second tap cannot start the same import;
                                // it is enabled again only on failure.
                                importButton.setClickable(false);


                                // Only paths containing a '/' are imported. The copy keeps the
                                // bare file name in the books directory and is refused when a file
                                // of that name is already there.
                                if ((info.fileName != null) && (info.fileName.lastIndexOf("/") >= 0))
                                {
                                    String onlyFileName = info.fileName.substring(info.fileName.lastIndexOf("/") + 1);

                                    String bookDirPath = StoragePaths.getBooksDir(mActivity);
                                    String newFilePath = bookDirPath + "/" + onlyFileName;

                                    File newBookFile;
                                    newBookFile = new File(newFilePath);
                                    boolean existed = newBookFile.exists();

                                    if (existed)
                                    {
                                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.book_file) + " - " + info.fileName + getResources().getString(R.string.add_failed) + ", 文件已经存在！", Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    // Unlike the picker, this path copies and imports directly in
                                    // the click handler.
                                    if (copyFile(new File(info.fileName), newBookFile, false, false) == null)
                                    {
                                        if (mActivity != null)
                                        {
                                            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.book_file) + " - " + info.fileName + getResources().getString(R.string.add_failed) + " 原因：copy failed!", Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }

                                    // Success switches the button to the same existing state that
                                    // getView gives books already in the database.
                                    if (true == importBook(newFilePath))
                                    {
                                        if (mActivity != null)
                                        {
                                            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.ftpclinet_filedown_import_success),
                                                    Toast.LENGTH_SHORT).show();
                                            importButton.setBackgroundColor(mActivity.getResources().getColor(R.color.colorLightGray));
                                            importButton.setClickable(false);
                                            importButton.setText(mActivity.getResources().getString(R.string.book_exist));
                                            importButton.setTextColor(mActivity.getResources().getColor(R.color.colorMyDarkGray));

                                        }

                                    }
                                    else
                                    {
                                        if (mActivity != null)
                                        {
                                            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.ftpclinet_filedown_import_failed),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        // A copy made only for this refused import is removed again.
                                        if (!existed) newBookFile.delete();

                                        // Failure restores the import button so the user can try
                                        // again.
                                        importButton.setBackgroundColor(mActivity.getResources().getColor(R.color.colorMyGreen));
                                        importButton.setClickable(true);
                                        importButton.setText(mActivity.getResources().getString(R.string.import_bookshelf));
                                        importButton.setTextColor(mActivity.getResources().getColor(R.color.colorWhite));
                                    }

                                }
                            }
                        }

                    });

                }
            }

            long time5 = SystemClock.elapsedRealtime();

            // Logs the time of each stage of building the row (inflating, view lookup, sizing,
            // starting the task and the button setup) plus the total, all in milliseconds from
            // elapsedRealtime.
            LogUtil.logMessage(SystemModule.MODULE_BOOKSHELF_DATABASE, "listview update time begin " +  time + ", interval " + (time1 - time) + "," + (time2 - time1) + "," + (time3 - time2) + "," + (time4 - time3) + "," + (time5 - time4) + " finished at " + time5 + "total = " + (time5 - time));

            return row;
        }
    }

    /**
     * Loads one result row's cover through TaskExecutor and then fills the row on the main thread.
     * doTask stores the bitmap in a field; onSuccess posts a runnable that shows it together with
     * title, author, format and size.
     */
    private class BookCoverTask implements TaskExecutor.TaskCallback
    {
        private BookRecord book;
        /**
         * Written by doTask on the worker thread and read by the runnable that onSuccess posts to
         * the main thread; stays null when doTask skipped loading.
         */
        Bitmap bitmap;
        ImageView coverView;
        TextView titleView;
        TextView authorView;
        TextView formatView;
        TextView sizeView;
        int coverWidth;
        int coverHeight;

        private BookCoverTask(BookRecord book, ImageView coverView, int coverWidth, int coverHeight, TextView titleView, TextView authorView, TextView formatView, TextView sizeView)
        {
            this.book = book;
            this.coverView = coverView;
            this.titleView = titleView;
            this.authorView = authorView;
            this.formatView = formatView;
            this.sizeView = sizeView;
            this.coverWidth = coverWidth;
            this.coverHeight = coverHeight;
        }

        @Override
        public void doTask() throws Exception
        {
            StringBuilder log = new StringBuilder();
            log.append("w = ");
            log.append(coverWidth);
            log.append("' h = ");
            log.append(coverHeight);

            // Skipped once onDestroy has cleared the database, leaving bitmap null.
            if ((coverView != null) && (mBookDatabase != null))
            {
                // execute task

                AddBookFromDirsActivity.this.loadCover(book, coverWidth, coverHeight, (loadedBook, coverBitmap) -> {
                    // loadCover calls its callback before returning, so bitmap is set by the time
                    // doTask ends.
                    bitmap = coverBitmap;
                });
            }

        }

        @Override
        public void fail(Exception exception)
        {
            // executing task is failed
        }

        @Override
        public void onSuccess()
        {

            // executing task is successful
            if (coverView == null)
            {
                return;
            }

            //post call back to the main thread

            TaskExecutor.getInstance().postToMain(() -> {

                    // FIT_CENTER keeps the whole cover visible inside the sized ImageView.
                    coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    coverView.setImageBitmap(bitmap);

                    if ((titleView != null) && (authorView != null))
                    {

                        // A record carrying this fixed title is parsed again from the file, with
                        // its summary as password; if that parse fails the runnable stops, leaving
                        // the cover shown but the texts unset.
                        if ((book.title.equals("测试图书")))
                        {
                            book = parseBookInfo(book.fileName, (book.summary == null ? "" : book.summary));
                            if (book == null)
                            {
                                return;
                            }
                        }

                        // The literal "Unknown" title and author are shown as the localized
                        // unknown string.
                        if ((book.title.equals("Unknown")))
                        {
                            titleView.setText(mActivity.getResources().getString(R.string.unknown));
                        }
                        else
                        {
                            titleView.setText(book.title);
                        }

                        if ((book.author.equals("Unknown")))
                        {
                            authorView.setText(mActivity.getResources().getString(R.string.unknown));
                        }
                        else
                        {
                            authorView.setText(book.author);
                        }


                    }

                    if (formatView != null)
                    {
                        // The format label comes from the record's language field, upper-cased;
                        // "NONE" shows as unknown, and a null value leaves the view unchanged.
                        if (book.language != null)
                        {
                            if (book.language.equals("NONE"))
                            {
                                formatView.setText(mActivity.getResources().getString(R.string.unknown));
                            }
                            else
                            {
                                formatView.setText(book.language.toUpperCase());
                            }
                        }

                    }

                    if (sizeView != null)
                    {
                        // pageCount holds the file size (see parseBookInfo); 0 shows the error
                        // string, and other values are formatted by BookFileUtils.formatFileSize.
                        if (book.pageCount == 0)
                        {
                            sizeView.setText(mActivity.getResources().getString(R.string.error));
                        }
                        else
                        {
                            sizeView.setText(BookFileUtils.formatFileSize(book.pageCount));
                        }
                    }

            });
        }
    }
}
