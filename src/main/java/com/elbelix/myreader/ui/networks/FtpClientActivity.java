/*
 * Browses a remote FTP directory and downloads chosen files into the book library. Each onResume
 * builds a fresh FtpController from the connection values read from the launching intent in
 * onCreate, connects it and shows a progress dialog. The controller reports back through the
 * handler with numbered messages, which drive the listing request, the file list, download
 * progress and the final import. The list adapter reads the shared ftpFiles array filled by
 * showDirectoryListing, and a row click either changes directory or opens the download popup. A
 * finished download is imported into BookDatabase and deleted if the import fails, while back
 * presses climb to the parent directory before a second press at the top closes the screen.
 */
package com.elbelix.myreader.ui.networks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;

import com.huawei.agconnect.apms.instrument.AppInstrumentation;
import com.huawei.agconnect.apms.instrument.Instrumented;
import com.huawei.agconnect.apms.instrument.TraceManager;
import com.elbelix.myreader.R;
import com.elbelix.myreader.common.MessageDialog;
import com.elbelix.myreader.common.AnimatedPopupWindow;
import com.elbelix.myreader.common.PreferenceStore;
import com.elbelix.myreader.common.StoragePaths;
import com.elbelix.myreader.ui.bookshelf.AddBookFromDirsActivity;
import com.elbelix.myreader.ui.bookshelf.BookRecord;
import com.elbelix.myreader.ui.bookshelf.BookDatabase;

import java.io.File;

import org.apache.commons.net.ftp.FTPFile;

import app.net.FtpController;

@Instrumented
public class FtpClientActivity extends AppCompatActivity {

    /**
     * Opened in onCreate and closed and cleared in onDestroy; used to look up and add imported
     * books.
     */
    private BookDatabase bookDatabase;

    /**
     * Connection values taken from the launching intent in onCreate; onResume replaces null values
     * with empty strings, and port is a decimal string parsed there.
     */
    private String address;
    private String port;
    private String userName;
    private String password;
    private String encoding;

    /**
     * Null until the first resume, then replaced on every onResume after the previous controller
     * is aborted.
     */
    private FtpController ftpClient = null;

    /**
     * Created on the first listing and reused afterwards; it holds no data of its own and reads
     * ftpFiles.
     */
    FtpFileAdapter fileAdapter = null;
    /**
     * Connect and list dialog; its dismiss listener sets this to null, so once the user cancels it
     * the handler skips dialog updates and the listing request.
     */
    ProgressDialog progressDialog = null;

    //ftp目录下的文件列表
    private FTPFile[] ftpFiles = null;

    /**
     * Set to this in onCreate so inner listeners and the adapter can build dialogs and inflate
     * views.
     */
    Activity activity = null;

    /**
     * Both are non-null only while the download popup is open; its dismiss listener clears them,
     * which is why every progress callback checks for null first.
     */
    AnimatedPopupWindow downloadPopup = null;
    ProgressBar downloadProgressBar = null;

    /**
     * Static, so shared by all instances; true sends downloads to the app root directory plus
     * /books, false to external storage plus /Download.
     */
    private static boolean useAppStorage = true;

    /**
     * 本地数据库中导入电子书
     */
    private boolean importBook(String filename) {
        // Files that are not recognised book files are rejected before any database access.
        if (!AddBookFromDirsActivity.isBookFile(filename)) {
            return false;
        }

        // When adding books is not allowed, a file counts as imported only if the database already
        // holds it, so the caller keeps it instead of deleting it.
        if (!PreferenceStore.canAddBook(this)) {
            if (bookDatabase.containsBook(filename)) {
                return true;
            }
            return false;
        }

        // The current time becomes the book's added time.
        long cutime = System.currentTimeMillis();
        return importBookAt(filename, cutime);
    }

    /**
     * Repeats the book-file and permission checks, so it gives the same answers when called
     * directly, then adds the book; a file already stored also returns true.
     */
    private boolean importBookAt(String filename, long addTime) {
        BookRecord bookInfo = new BookRecord();
        boolean result = false;

        if (!AddBookFromDirsActivity.isBookFile(filename)) {
            return result;
        }

        if (!PreferenceStore.canAddBook(this)) {
            if (bookDatabase.containsBook(filename)) {
                return true;
            }
            return result;
        }

        try {
            //判断文件是否已经在数据库中
            if (bookDatabase.containsBook(filename)) {
                return true;
            }

            // A null parse result means the metadata could not be read, and nothing is added.
            bookInfo = AddBookFromDirsActivity.parseBookInfo(filename, "");
            if (null == bookInfo) {
                return result;
            }
            // Cover size is a fifth of the screen height with width three quarters of that; for a
            // 2000 px tall screen h = 400 and w = 300.
            int h = (int) getResources().getDisplayMetrics().heightPixels / 5;
            int w = h * 3 / 4;
            byte[] bookCover = AddBookFromDirsActivity.getBookCover(filename, bookInfo, w, h);
            // Only a return value above -1 is treated as a successful insert; any exception above
            // leaves result false.
            if (bookDatabase.addBook(filename, bookInfo, bookCover, addTime) > -1) {
                result = true;
            }
        } catch (Exception e) {
            // import failed, result stays false
        }

        return result;
    }

    /**
     * Counts back presses that could not move to a parent directory; reset whenever a move up
     * succeeds, and the screen finishes on the second one in a row.
     */
    private int backPressCount = 0;

    /**
     * Created during construction on the main thread, so messages are handled there; this is the
     * handler passed to each FtpController in onResume, and details arrive in the message Bundle.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(@NonNull Message msg) {
            Bundle data = null;
            String msgStr = "";
            String filename = "";
            String percent = "-";
            String fileSize = "-";
            String filePos = "-";
            String info = "";

            switch (msg.what) {
                case 1: // connected
                    data = msg.getData();
                    msgStr = data.getString("ReturnMsg");
                    // Listing is requested only while the progress dialog is still open, so after
                    // the user cancels the dialog no listing is started.
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.ftpclient_connect_success));
                        listDirectory();
                    }
                    break;

                case 2: // connection failed
                    data = msg.getData();
                    msgStr = data.getString("ReturnMsg");
                    // A missing reason becomes an empty string so the dialog does not show the
                    // text null.
                    if (msgStr == null) msgStr = "";
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.ftpclient_connect_failed) + "\n" + msgStr);
                    }
                    break;

                case 3: // directory listed
                    data = msg.getData();
                    msgStr = data.getString("ReturnMsg");
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.ftpclient_listdir_success));
                        progressDialog.dismiss();
                    }
                    // The list is shown even when the dialog was already cancelled, because this
                    // call sits outside the dialog check.
                    showDirectoryListing();
                    break;

                case 4: // directory listing failed
                    data = msg.getData();
                    msgStr = data.getString("ReturnMsg");
                    if (msgStr == null) msgStr = "";
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.ftpclient_listdir_failed) + "\n" + msgStr);
                    }
                    break;

                case 5: // download finished
                    filename = msg.getData().getString("Filename");
                    // Hands over to the import step with the local path of the downloaded file.
                    onDownloadFinished(filename);
                    break;

                case 6: // download failed
                    data = msg.getData();
                    msgStr = data.getString("ReturnMsg");
                    if (msgStr == null) {
                        msgStr = "";
                    }
                    showDownloadFailure(msgStr);
                    break;

                case 7: // download progress
                    // Progress values arrive as strings; a missing percent becomes an empty string
                    // while missing byte counts show as -.
                    info = msg.getData().getString("percent");
                    if (info != null) {
                        percent = info;
                    } else {
                        percent = "";
                    }
                    info = msg.getData().getString("received");
                    if (info != null) {
                        filePos = info;
                    } else {
                        filePos = "-";
                    }
                    info = msg.getData().getString("total");
                    if (info != null) {
                        fileSize = info;
                    } else {
                        fileSize = "-";
                    }
                    updateDownloadProgress(percent, filePos, fileSize);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Hides the progress views, closes the popup and reports the reason in an alert; does nothing
     * once the popup is gone.
     */
    private void showDownloadFailure(String reason) {
        if (downloadPopup == null) {
            return;
        }

        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }

        TextView textViewProgress = (TextView) downloadPopup.findContentView(R.id.textViewFileDownloadProgress);
        if (textViewProgress != null) {
            textViewProgress.setVisibility(View.GONE);
        }

        // Dismissing also clears downloadPopup and downloadProgressBar through the dismiss
        // listener set in showDownloadDialog.
        downloadPopup.dismiss();

        new MessageDialog(activity).showAlertMessage(
                getResources().getString(R.string.ftpclient_filedown_failed) + " : " + reason);
    }

    /**
     * Writes received and total sizes into the text view and moves the bar to the percentage;
     * updates that arrive after the popup closed are ignored.
     */
    private void updateDownloadProgress(String percent, String filePos, String fileSize) {
        if (downloadPopup == null) {
            return;
        }

        TextView textViewProgress = (TextView) downloadPopup.findContentView(R.id.textViewFileDownloadProgress);
        if (textViewProgress != null) {
            textViewProgress.setText(
                    getResources().getString(R.string.ns_download_progress, filePos, fileSize));
        }

        int progress = 0;
        if (downloadProgressBar != null) {
            // Percent is parsed as a whole number and capped at 100, so a report of 120 shows a
            // full bar.
            progress = Integer.parseInt(percent);
            if (progress > 100) {
                progress = 100;
            }
            // The animated setProgress overload exists only from API level 24 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                downloadProgressBar.setProgress(progress, true);
            } else {
                downloadProgressBar.setProgress(progress);
            }
        }
    }

    /**
     * Hides the progress views and imports the file; if the popup was already dismissed, the file
     * is neither imported nor removed.
     */
    private void onDownloadFinished(String filename) {
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
        if (downloadPopup == null) {
            return;
        }
        TextView textViewProgress = (TextView) downloadPopup.findContentView(R.id.textViewFileDownloadProgress);
        if (textViewProgress != null) {
            textViewProgress.setVisibility(View.GONE);
        }
        importDownloadedFile(filename);
    }

    /**
     * A file that cannot be imported is deleted from local storage, so only files accepted into
     * the library stay on disk; the popup is then closed and the outcome shown.
     */
    private void importDownloadedFile(String filename) {
        boolean importResult = importBook(filename);
        if (!importResult) {
            if (filename != null && filename.length() > 0) {
                File file = new File(filename);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        if (downloadPopup != null) {
            downloadPopup.dismiss();
        }
        MessageDialog messageDialog = new MessageDialog(activity);
        if (importResult) {
            messageDialog.showAlertMessage(getResources().getString(R.string.ftpclinet_filedown_import_success));
        } else {
            messageDialog.showAlertMessage(getResources().getString(R.string.ftpclinet_filedown_import_failed));
        }
    }

    /**
     * Wraps the drawable so a single-colour tint can be applied; colorStr must be a string
     * Color.parseColor accepts, such as #FFFFFF.
     */
    private Drawable createTintedIcon(int iconResId, String colorStr) {
        Drawable d = DrawableCompat.wrap(getResources().getDrawable(iconResId));
        DrawableCompat.setTintList(d, ColorStateList.valueOf(Color.parseColor(colorStr)));
        return d;
    }

    /**
     * 文件下载对话框
     */
    private void showDownloadDialog(FTPFile ftpFile) {
        downloadPopup = new AnimatedPopupWindow(activity,
                R.layout.networks_ftp_filedown, true, true);

        downloadPopup.setFocusable(true);
        downloadPopup.showAtGravity(Gravity.CENTER_VERTICAL);
        // Clearing both fields on dismiss is what tells the handler callbacks that no popup is
        // open.
        downloadPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                downloadProgressBar = null;
                downloadPopup = null;
            }
        });

        // 设置文件名
        TextView textViewName = (TextView) downloadPopup.findContentView(R.id.textViewDownloadFilename);
        if (textViewName != null) {
            textViewName.setText(getResources().getString(R.string.download_file) + " " + ftpFile.getName());
        }

        // Progress text and bar stay hidden until the user confirms, so the popup first shows only
        // the confirmation hint and buttons.
        TextView textViewProcessing = (TextView) downloadPopup.findContentView(R.id.textViewFileDownloadProgress);
        if (textViewProcessing != null) {
            textViewProcessing.setVisibility(View.GONE);
        }

        downloadProgressBar = (ProgressBar) downloadPopup.findContentView(R.id.progressBarFileDownload);
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }

        TextView textViewHint = (TextView) downloadPopup.findContentView(R.id.textViewFileDownHint);
        if (textViewHint != null) {
            textViewHint.setText(getResources().getString(R.string.ftpclient_filedown_confirm, ftpFile.getName()));
        }

        Button buttonCancel = (Button) downloadPopup.findContentView(R.id.buttonFileDownloadCancel);
        if (buttonCancel != null) {
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadPopup.dismiss();
                }
            });
        }

        Button buttonConfirm = (Button) downloadPopup.findContentView(R.id.buttonFileDownloadConfirm);
        if (buttonConfirm != null) {
            buttonConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches the popup into progress mode: the hint says processing, both
                    // buttons disappear so the download cannot be started again from this popup,
                    // and the bar starts at zero.
                    if (textViewHint != null) {
                        textViewHint.setVisibility(View.VISIBLE);
                        textViewHint.setText(getResources().getString(R.string.ftpclinet_filedown_processing));
                    }
                    if (buttonCancel != null) {
                        buttonCancel.setVisibility(View.GONE);
                    }
                    if (buttonConfirm != null) {
                        buttonConfirm.setVisibility(View.GONE);
                    }
                    TextView textViewProgress = (TextView) downloadPopup.findContentView(R.id.textViewFileDownloadProgress);
                    if (textViewProgress != null) {
                        textViewProgress.setVisibility(View.VISIBLE);
                        textViewProgress.setText("");
                    }
                    if (downloadProgressBar != null) {
                        downloadProgressBar.setVisibility(View.VISIBLE);
                        downloadProgressBar.setProgress(0);
                    }
                    if (ftpClient != null) {
                        // The target folder depends on the static useAppStorage flag; both calls
                        // pass the remote file name along with the folder.
                        if (useAppStorage) {
                            ftpClient.download(StoragePaths.getRootDirPath(activity) + "/books",
                                    ftpFile.getName());
                        } else {
                            // 设置默认下载路径. <--- 使用外部公共存储文件夹
                            ftpClient.download(Environment.getExternalStorageDirectory() + "/Download",
                                    ftpFile.getName());
                        }
                    }
                }
            });
        }
    }

    /**
     * Asks the controller to re-read the current remote directory.
     */
    private void listDirectory() {
        ftpClient.refresh();
    }

    /**
     * Copies the controller's sorted entries into ftpFiles, which the adapter reads, then updates
     * the title with the host and rebinds the list.
     */
    private void showDirectoryListing() {
        if (ftpClient == null) {
            return;
        }
        ftpFiles = ftpClient.sortedFiles();
        TextView textViewTitle = (TextView) findViewById(R.id.textViewFTPListDirTitle);
        if (textViewTitle != null) {
            textViewTitle.setText(
                    getResources().getString(R.string.connection_connected) + " " + ftpClient.getHost());
        }
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LayoutFTPDirListTitle);
        if (linearLayout != null) {
            linearLayout.setVisibility(View.GONE);
        }
        // The adapter is kept across listings; notifyDataSetChanged makes the list pick up the new
        // ftpFiles array.
        if (fileAdapter == null) {
            fileAdapter = new FtpFileAdapter();
        }
        ListView listView = (ListView) findViewById(R.id.listViewFTPDirList);
        if (listView != null) {
            listView.setAdapter(fileAdapter);
        }
        fileAdapter.notifyDataSetChanged();
        // Directory rows are opened on the server; any other row offers a download.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FTPFile ftpFile = fileAdapter.getItem(position);
                if (ftpFile.isDirectory()) {
                    ftpClient.changeDirectory(ftpFile);
                } else {
                    showDownloadDialog(ftpFile);
                }
            }
        });
    }

    /**
     * Only prepares the UI and reads the intent extras; connecting is left to onResume so it
     * happens on every return to the screen.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        TraceManager.startActivityTrace(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.networks_ftp_listdir);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            // The up arrow icon is tinted white before use.
            Drawable arrow = createTintedIcon(R.mipmap.icons8_back_96, "#FFFFFF");
            actionBar.setHomeAsUpIndicator(arrow);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        activity = this;
        bookDatabase = new BookDatabase(this);

        // The listing title row stays hidden; showDirectoryListing hides it again after each
        // listing.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LayoutFTPDirListTitle);
        if (linearLayout != null) {
            linearLayout.setVisibility(View.GONE);
        }

        // Any of these extras may be absent; the nulls are handled in onResume.
        Intent intent = getIntent();
        address = intent.getStringExtra("ADDRESS");
        port = intent.getStringExtra("PORT");
        userName = intent.getStringExtra("NAME");
        password = intent.getStringExtra("PASSWORD");
        encoding = intent.getStringExtra("ENCODING");

        if (address != null) {
            setTitle(getResources().getString(R.string.storage_type_ftp_name) + "  " + address);
        } else {
            setTitle(getResources().getString(R.string.storage_type_ftp_name));
        }

        // Keeps the display on while this activity's window is visible, so the screen does not
        // turn off during a long listing or download.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppInstrumentation.onActivityCreateEnd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.exit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Nullable
    @Override
    public View onCreateView(@Nullable View parent, @NonNull String name,
                             @NonNull Context context, @NonNull AttributeSet attrs) {
        // Only delegates to the superclass.
        return super.onCreateView(parent, name, context, attrs);
    }

    /**
     * Closes the FTP connection and the database opened in onCreate.
     */
    @Override
    protected void onDestroy() {
        // The connection is closed when the screen finishes, whichever way it is left.
        if (ftpClient != null) {
            ftpClient.abort();
        }
        if (bookDatabase != null) {
            bookDatabase.close();
            bookDatabase = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first tries to move up one remote directory; only when that fails does the
        // double-press exit apply, e.g. at the top the first press shows a toast and sets the
        // count to 1, the second finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (ftpClient != null) {
                if (true == ftpClient.changeToParent()) {
                    backPressCount = 0;
                } else {
                    backPressCount++;
                    if (backPressCount < 2) {
                        Toast.makeText(this,
                                getResources().getString(R.string.string_key_press_exit),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        finish();
                    }
                }
            }
            // Back is always consumed here, so when no controller exists the press does nothing.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up button follows the same rules as back, but aborts the controller itself
            // before finishing and finishes at once when there is no controller.
            case android.R.id.home:
                if (ftpClient != null) {
                    if (true == ftpClient.changeToParent()) {
                        backPressCount = 0;
                    } else {
                        backPressCount++;
                        if (backPressCount < 2) {
                            Toast.makeText(this,
                                    getResources().getString(R.string.string_key_press_exit),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            ftpClient.abort();
                            finish();
                        }
                    }
                } else {
                    finish();
                }
                break;
            // Exit aborts the connection and closes the screen whatever the current directory.
            case R.id.operation_exit:
                if (ftpClient != null) {
                    ftpClient.abort();
                }
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        AppInstrumentation.onActivityResumeBegin(this.getClass().getName());
        super.onResume();

        if (address == null) {
            address = "";
        }

        // Port -1 is passed when no PORT extra was given.
        int portValue = -1;
        if (port != null) {
            portValue = (int) Integer.valueOf(port);
        }
        if (userName == null) {
            userName = "";
        }
        if (password == null) {
            password = "";
        }
        if (encoding == null) {
            encoding = "";
        }

        // Each resume builds a new controller and connects again, after closing the old one.
        if (ftpClient != null) {
            ftpClient.abort();
        }
        ftpClient = new FtpController(address, portValue, userName, password, encoding,
                handler);
        ftpClient.connect();
        // A new dialog is shown on every resume, after connect has been called.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(getString(R.string.ftpclient_connect_inform));
        progressDialog.setMessage(getString(R.string.ftpclient_connect_waiting));
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                progressDialog = null;
            }
        });
        progressDialog.show();

        AppInstrumentation.onActivityResumeEnd();
    }

    @Override
    protected void onRestart() {
        // Only tracing hooks around the superclass call.
        AppInstrumentation.onActivityRestartBegin(this.getClass().getName());
        super.onRestart();
        AppInstrumentation.onActivityRestartEnd();
    }

    @Override
    protected void onStart() {
        // Only tracing hooks around the superclass call.
        AppInstrumentation.onActivityStartBegin(this.getClass().getName());
        super.onStart();
        AppInstrumentation.onActivityStartEnd();
    }

    /**
     * Binds ftpFiles to rows; it keeps no copy, so each new listing changes what it shows once
     * notifyDataSetChanged is called.
     */
    public class FtpFileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return ftpFiles == null ? 0 : ftpFiles.length;
        }

        @Override
        public FTPFile getItem(int position) {
            // Returns null for a missing array or an index outside 0 to length-1.
            if (ftpFiles == null) {
                return null;
            }
            if (position < 0 || position >= ftpFiles.length) {
                return null;
            }
            return ftpFiles[position];
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, so ids refer to slots rather than files and change
            // between listings.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given and inflates a new one only otherwise.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.fs_listview_item, parent,
                        false);
            }

            if (convertView == null) {
                return convertView;
            }

            ImageView imageViewFileIcon = (ImageView) convertView
                    .findViewById(R.id.imageViewFileIcon);
            TextView textViewFileName = (TextView) convertView
                    .findViewById(R.id.textViewFileName);
            textViewFileName.setGravity(Gravity.CENTER_VERTICAL);

            if (imageViewFileIcon != null) {

                FTPFile newFile = getItem(position);

                String filename = newFile.getName();

                if (newFile.isDirectory()) {
                    // An entry named .. is shown with the return icon and the localized
                    // parent-directory label instead of its name.
                    if (filename == "..") {
                        imageViewFileIcon.setImageResource(R.mipmap.icons8_return);
                        textViewFileName.setText(
                                getResources().getString(R.string.dir_parent));
                    } else {
                        imageViewFileIcon.setImageResource(R.mipmap.icons8_folder);
                        textViewFileName.setText(filename);
                    }
                } else {
                    imageViewFileIcon.setImageResource(R.mipmap.icons8_file);
                    textViewFileName.setText(filename);
                }
            }
            return convertView;
        }
    }
}
