/*
 * Shows an online book catalogue in a WebView, downloads book files from it into the books folder
 * under the storage root, and adds them to the bookshelf database. onCreate reads the catalogue
 * address, credentials and options from the intent. onResume sets up the WebView, its clients and
 * a download listener, then loads the address. A download starts in the listener, runs in
 * DownloadTask on a background thread into a ".part" file, shows progress in the popup built by
 * showDownloadPopup, and ends in onPostExecute, which imports the file through checkAndImport or
 * deletes it. The downloading flag, the byte counters, the popup fields and downloadedFilePath are
 * shared by these steps; a null bookDatabase after onDestroy tells a late task to stop.
 */
package com.elbelix.myreader.ui.networks;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;

import com.albroco.barebonesdigest.DigestAuthentication;
import com.huawei.agconnect.apms.instrument.AppInstrumentation;
import com.huawei.agconnect.apms.instrument.Instrumented;
import com.huawei.agconnect.apms.instrument.TraceManager;
import com.huawei.agconnect.apms.instrument.URLConnectionInstrumentation;
import com.elbelix.myreader.R;
import com.elbelix.myreader.common.AnimatedPopupWindow;
import com.elbelix.myreader.common.BannerAdController;
import com.elbelix.myreader.common.BannerAdFactory;
import com.elbelix.myreader.common.MessageDialog;
import com.elbelix.myreader.common.PreferenceStore;
import com.elbelix.myreader.common.StoragePaths;
import com.elbelix.myreader.common.TaskExecutor;
import com.elbelix.myreader.ui.bookshelf.AddBookFromDirsActivity;
import com.elbelix.myreader.ui.bookshelf.BookRecord;
import com.elbelix.myreader.ui.bookshelf.BookDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The annotation and the begin/end calls in onCreate, onRestart, onStart and onResume feed the
 * performance instrumentation library; they do not change what the screen does.
 */
@Instrumented
public class GutenbergActivity extends AppCompatActivity {
	
	/**
	 * Opened in onCreate and closed and set to null in onDestroy, so a null value here means the
	 * activity is gone.
	 */
	private BookDatabase bookDatabase;
	private String url, rootUrl, currentUrl, userName, password, encoding;
	private boolean jsEnabled;
    /**
     * Back or Up presses on the root page: 1 shows the exit hint and 2 closes the screen. It is
     * reset to 0 whenever a press is made on a page other than the root.
     */
    private int exitPressCount = 0;
    private BannerAdController adHelper;
    /**
     * Set by the download listener and cleared in onPostExecute or when a file is refused, so a
     * second download offered while one runs is ignored.
     */
    private boolean downloading = false;
    Activity activity;
    /**
     * Both are null while no download popup is shown. The popup's dismiss listener sets them back
     * to null, so code that runs later checks them before use.
     */
    AnimatedPopupWindow downloadPopup = null;
    ProgressBar downloadProgressBar = null;
    /**
     * contentLength starts with the length the download listener reports. downloadedBytes counts
     * what DownloadTask has written so far. Both are read by the progress bar and the progress
     * text.
     */
    private long contentLength = 0;
    private long downloadedBytes = 0;
    /**
     * Set by DownloadTask only after the ".part" file has been renamed into place. It is cleared
     * when the popup is dismissed.
     */
    private String downloadedFilePath = null;
	/**
	 * Assigned in onResume from the layout. It can stay null when the layout has no such view, and
	 * Back, Up and the WebView clients check for that.
	 */
	WebView webView;

    /**
     * Adds one file to the bookshelf. Returns true when the book ends up in the database,
     * including when it was already there. Returns false for non-book files, unreadable metadata,
     * a failed insert or any exception. When PreferenceStore forbids adding, nothing is written
     * and the result is whether the book is already present.
     */
    private boolean importBook(String itemPath, long addedTime) {
        if (!AddBookFromDirsActivity.isBookFile(itemPath)) {
            return false;
        }
        if (!PreferenceStore.canAddBook(this)) {
            return bookDatabase.containsBook(itemPath);
        }
        try {
            if (bookDatabase.containsBook(itemPath)) {
                return true;
            }
            BookRecord bookinfo = AddBookFromDirsActivity.parseBookInfo(itemPath, "");
            if (bookinfo == null) {
                return false;
            }
            // The cover thumbnail is one fifth of the screen height with a 3:4 width. For example,
            // a 2000 pixel high screen gives 400 × 300.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int pageheight = dm.heightPixels / 5;
            int pagewidth = (pageheight * 3) / 4;
            long rowId = bookDatabase.addBook(itemPath, bookinfo, AddBookFromDirsActivity.getBookCover(itemPath, bookinfo, pagewidth, pageheight), addedTime);
            // addBook returns a row id, and -1 means the insert failed.
            return rowId > -1;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Repeats importBook's file type and permission checks and stamps the book with the current
     * time. onPostExecute uses the result to decide whether to keep the downloaded file.
     */
    private boolean checkAndImport(String fileName) {
        if (!AddBookFromDirsActivity.isBookFile(fileName)) {
            return false;
        }
        if (!PreferenceStore.canAddBook(this)) {
            return bookDatabase.containsBook(fileName);
        }
        return importBook(fileName, System.currentTimeMillis());
    }

    /**
     * Does nothing while PreferenceStore reports a storage mismatch. In that case onCreate never
     * creates adHelper either, so the null check covers both paths.
     */
    private void showBanner() {
	    if (PreferenceStore.isStorageMismatch(this)) {
            return;
        }
        if (this.adHelper != null) {
            this.adHelper.refreshAdFor(this);
        }
    }
    /**
     * Wraps the drawable so the tint does not touch other users of the same resource.
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as one
     * without the leading "#".
     */
    private Drawable getTintedDrawable(int drawableId, String strcolor) {
        Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(drawableId));
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(Color.parseColor(strcolor)));
        return drawable;
    }
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Starts the creation trace that onActivityCreateEnd at the end of this method closes, so
        // any early return added here would leave the trace open.
        TraceManager.startActivityTrace(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView((int) R.layout.networks_calibre_content);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(getTintedDrawable(R.mipmap.icons8_back_96, "#FFFFFF"));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        this.activity = this;
        // The database lives as long as the activity. onDestroy closes it, and
        // DownloadTask.onPostExecute tests it for null before importing.
        bookDatabase = new BookDatabase(this);
        // The shared layout's list title row is hidden, since this screen shows its content only
        // in the WebView.
        LinearLayout listtitle = (LinearLayout) findViewById(R.id.LayoutCalibreContentListTitle);
        if (listtitle != null) {
            listtitle.setVisibility(View.GONE);
        }
        Intent intent = getIntent();
        this.url = intent.getStringExtra("URL");
        // A catalogue address given as host:port (Calibre) is loaded over http.
        if (this.url != null && !this.url.contains("://")) this.url = "http://" + this.url;
        // NAME and PASSWORD are used both for WebView HTTP authentication and for the digest
        // challenge in DownloadTask. JSENABLE defaults to false when the extra is absent.
        this.userName = intent.getStringExtra("NAME");
        this.password = intent.getStringExtra("PASSWORD");
        this.encoding = intent.getStringExtra("ENCODING");
        this.jsEnabled = intent.getBooleanExtra("JSENABLE", false);
        // The row that opened this screen names its catalogue in TITLE; Gutenberg is the default.
        setTitle(intent.getStringExtra("TITLE") != null ? intent.getStringExtra("TITLE") : getResources().getString(R.string.storage_type_gutenberg));
        getWindow().setFlags(128, 128);

	    // The banner controller is created once per activity instance, and only when there is no
	    // storage mismatch. showBanner refreshes it on each resume, and onDestroy releases it.
	    if (!PreferenceStore.isStorageMismatch(this.activity) && this.adHelper == null) {
            this.adHelper = BannerAdFactory.createBannerAd(this);
        }
        AppInstrumentation.onActivityCreateEnd();
    }

    /**
     * Adds the exit item that onOptionsItemSelected handles with finish().
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.exit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Releases the banner and closes the database. Nulling bookDatabase is the signal a
     * DownloadTask that finishes later uses to skip its dialogs and import.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (this.adHelper != null) {
            this.adHelper.releaseAds();
            this.adHelper = null;
        }
        if (this.bookDatabase != null) {
            bookDatabase.close();
            this.bookDatabase = null;
        }
    }

    /**
     * goBack is asynchronous and the history callback runs later on this same thread, so the URL
     * comparison below still sees the page that was shown when Back was pressed. If either URL is
     * still unknown, the press counts toward exit. On a page other than the root, the press only
     * navigates back and resets the count. On the root, the first press shows the hint and the
     * second closes the screen.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null) {
                webView.goBack();
                if (this.rootUrl == null || this.currentUrl == null) {
                        // With no history recorded yet there is nothing to go back to, so the
                        // press counts toward exit just as on the root page.
                        int i = this.exitPressCount + 1;
                        this.exitPressCount = i;
                        if (i < 2) {
                            Toast.makeText(this, getResources().getString(R.string.string_key_press_exit), Toast.LENGTH_SHORT).show();
                        } else {
                            finish();
                        }
                        return true;
                } else if (!this.rootUrl.equals(this.currentUrl)) {
                    this.exitPressCount = 0;
                    return true;
                }else {
                    int i2 = this.exitPressCount + 1;
                    this.exitPressCount = i2;
                    if (i2 < 2) {
                        Toast.makeText(this, getResources().getString(R.string.string_key_press_exit), Toast.LENGTH_SHORT).show();
                    } else {
                        finish();
                    }
                }
            }
            // Back is consumed even when there is no WebView, so this key alone never hands the
            // event to the default handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The exit item closes the screen at once. Up mostly mirrors Back, but it finishes immediately
     * when the URLs are unknown or the WebView is missing, instead of needing two presses. The
     * method returns the superclass result for every item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.operation_exit:
                finish();
                break;
            case android.R.id.home:
                if (webView != null) {
                    webView.goBack();
                    if (this.rootUrl == null || this.currentUrl == null) {
                        finish();
                        break;
                    } else if (!this.rootUrl.equals(this.currentUrl)) {
                        this.exitPressCount = 0;
                        break;
                    } else {
                        int i = this.exitPressCount + 1;
                        this.exitPressCount = i;
                        if (i < 2) {
                            Toast.makeText(this, getResources().getString(R.string.string_key_press_exit), Toast.LENGTH_SHORT).show();
                        } else {
                            finish();
                        }
                        break;
                    }
                } else {
                    finish();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * onRestart and onStart only wrap the superclass call in the instrumentation begin/end hooks.
     */
    protected void onRestart() {
        AppInstrumentation.onActivityRestartBegin(getClass().getName());
        super.onRestart();
        AppInstrumentation.onActivityRestartEnd();
    }

    protected void onStart() {
        AppInstrumentation.onActivityStartBegin(getClass().getName());
        super.onStart();
        AppInstrumentation.onActivityStartEnd();
    }

    /**
     * Builds the modal progress popup for a download. Its dismiss listener clears
     * downloadProgressBar, downloadPopup and downloadedFilePath, so a progress update or
     * onPostExecute that runs after dismissal finds them null. The bar starts at 0 with an empty
     * byte text, and both buttons are hidden, so the popup offers no cancel or confirm action.
     */
    private void showDownloadPopup(String fileName) {
        this.downloadPopup = new AnimatedPopupWindow(this.activity, R.layout.networks_ftp_filedown, true, true);
        this.downloadPopup.setFocusable(true);
        this.downloadPopup.showAtGravity(16);
        this.downloadPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                downloadProgressBar = null;
                downloadPopup = null;
                downloadedFilePath = null;
            }
        });
        this.downloadProgressBar = (ProgressBar) this.downloadPopup.findContentView(R.id.progressBarFileDownload);
        if (this.downloadProgressBar != null) {
            this.downloadProgressBar.setVisibility(View.VISIBLE);
            this.downloadProgressBar.setProgress(0);
        }
        TextView nameView = (TextView) this.downloadPopup.findContentView(R.id.textViewDownloadFilename);
        if (nameView != null) {
            nameView.setText(fileName);
        }
        TextView hint = (TextView) this.downloadPopup.findContentView(R.id.textViewFileDownHint);
        if (hint != null) {
            hint.setText(getResources().getString(R.string.ftpclinet_filedown_processing));
        }
        TextView progresstext = (TextView) this.downloadPopup.findContentView(R.id.textViewFileDownloadProgress);
        if (progresstext != null) {
            progresstext.setVisibility(View.VISIBLE);
            progresstext.setText("");
        }
        Button button = (Button) this.downloadPopup.findContentView(R.id.buttonFileDownloadCancel);
        if (button != null) {
            button.setVisibility(View.GONE);
        }
        Button button2 = (Button) this.downloadPopup.findContentView(R.id.buttonFileDownloadConfirm);
        if (button2 != null) {
            button2.setVisibility(View.GONE);
        }
    }

    /**
     * Downloads one file on a background thread and then imports it on the main thread. The failed
     * flag carries the outcome from doInBackground to onPostExecute. A file is shown as completed
     * only when doInBackground sets downloadedFilePath, which it does after a successful rename.
     */
    @Instrumented
    private class DownloadTask  extends AsyncTask<Void, Void, Void> {
        private String sourceUrl, destPath;
        /**
         * Set by every error path in doInBackground. When it is true, onPostExecute shows the
         * failure alert and skips the import.
         */
        private boolean failed = false;
        public DownloadTask(String destUrl, String filePath) {
            this.sourceUrl = destUrl;
            this.destPath = filePath;
        }
        protected void onPreExecute() {
        }
        /**
         * First request: a reply other than 401 is read directly. On 401, one digest-authenticated
         * retry is made on a new connection. The body is streamed to destPath + ".part" and
         * renamed to destPath. An IOException deletes the partial file and marks the task failed.
         * Any other Throwable is rethrown after the connection and stream are closed.
         */
        protected Void doInBackground(Void... aVoid) {
            HttpURLConnection urlConnection = null;
            OutputStream outputStream = null;
            InputStream in;

            URL url = null;
            try {
                // A malformed address marks the task failed and returns before any connection is
                // opened.
                url = new URL(this.sourceUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                this.failed = true;
            }
            if (url == null) {
                return null;
            }
            try {
                urlConnection = (HttpURLConnection) URLConnectionInstrumentation.openConnection(url.openConnection());
                // getResponseCode sends the request and reads the status line. A 401 reply carries
                // the server's digest challenge in its headers.
                if (urlConnection.getResponseCode() == 401) {
                    // The challenge is parsed from the 401 reply. Credentials are attached only
                    // when both NAME and PASSWORD were given.
                    DigestAuthentication auth = DigestAuthentication.fromResponse(urlConnection);
                    if (userName != null && password != null) {
                        auth.username(userName).password(password);
                    }
                    // Without credentials, for a host other than the configured one, or when
                    // canRespond is false, the challenge is not answered; the task then fails
                    // without retrying.
                    if (userName != null && password != null && auth.canRespond()
                            && url.getHost().equalsIgnoreCase(Uri.parse(String.valueOf(GutenbergActivity.this.url)).getHost())) {
                        // The retry needs a new connection, because the first one has already been
                        // used for the 401 exchange.
                        urlConnection = (HttpURLConnection) URLConnectionInstrumentation.openConnection(url.openConnection());
                        try {
                            // The digest is computed for a GET of the URL path and query, so it must
                            // match the method and request URI the new connection sends.
                            urlConnection.setRequestProperty("Authorization", auth.getAuthorizationForRequest("GET", urlConnection.getURL().getFile()));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.failed = true;
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                            if (outputStream != null) {
                                try {
                                    outputStream.flush();
                                    outputStream.close();
                                    return null;
                                } catch (IOException e2) {
                                    this.failed = true;
                                    return null;
                                }
                            } else {
                                return null;
                            }
                        } catch (Throwable th) {
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                            if (outputStream != null) {
                                try {
                                    outputStream.flush();
                                    outputStream.close();
                                } catch (IOException e3) {
                                    this.failed = true;
                                }
                            }
                            throw th;
                        }
                    }else {
                        // Challenge not answered: the task fails without reading the 401 body.
                        this.failed = true;
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                        if (outputStream != null) {
                            try {
                                outputStream.flush();
                                outputStream.close();
                            } catch (IOException e4) {
                                this.failed = true;
                            }
                        }
                        return null;
                    }
                }
                // Connect and read timeouts of 15 seconds each.
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);
                in = urlConnection.getInputStream();
                // A length the download listener did not know (0 or -1) is taken from the reply.
                if (contentLength <= 0) contentLength = urlConnection.getContentLength();
                // The body goes to a ".part" file that replaces destPath only once complete.
                outputStream = new FileOutputStream(this.destPath + ".part");
                // Each read takes at most 262144 bytes (256 KiB). The loop ends when read returns
                // -1 at end of stream, or 0.
                byte[] buffer = new byte[262145];
                // Reset per download, because the field is shared with the activity and the
                // progress text reads it.
                downloadedBytes = 0;
                while (true) {
                    int bytesRead = in.read(buffer, 0, 262144);
                    if (bytesRead <= 0) {
                        break;
                    } else {
                        outputStream.write(buffer, 0, bytesRead);
                        downloadedBytes += (long) bytesRead;
                        if (GutenbergActivity.this.downloadProgressBar != null) {
                            // Multiplying before dividing keeps whole-percent accuracy. For
                            // example, 524288 of 1048576 bytes gives 50.
                            // With the length still unknown (0 or -1) the bar stays at 0.
                            int percent = contentLength > 0 ? (int) ((GutenbergActivity.this.downloadedBytes*100)/contentLength) : 0;
                            GutenbergActivity.this.downloadProgressBar.setProgress(percent);
                        }
                        // The byte-count text is updated through TaskExecutor after every chunk.
                        // It reads the shared counters when it runs, so it may show a later count
                        // than this chunk.
                        TaskExecutor.getInstance().post(()->updateDownloadProgress());
                    }
                }
                // The file is renamed only after both streams are closed, so destPath never holds
                // a partial body. A failed rename goes to the IOException handler below, which
                // deletes the ".part" file.
                in.close();
                outputStream.close();
                if (!new File(this.destPath + ".part").renameTo(new File(this.destPath))) {
                    throw new IOException("rename failed");
                }
                downloadedFilePath = this.destPath;
            } catch (IOException e5) {
                e5.printStackTrace();
                this.failed = true;
                new File(this.destPath + ".part").delete();
            } catch (Throwable th2) {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e7) {
                        this.failed = true;
                    }
                }
                throw th2;
            }

            // Common cleanup for the success path and the IOException path.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e6) {
                    this.failed = true;
                }
            }
            return null;
        }

        /**
         * Runs on the main thread. It clears downloading first, so a new download can start even
         * when an early return follows. It stops silently if the activity was destroyed. On
         * failure it closes the popup and shows an alert. Otherwise it switches the hint to the
         * import message, imports a book file through checkAndImport, deletes the file when the
         * import fails or the type is unsupported, closes the popup and reports the result.
         */
        protected void onPostExecute(Void result) {
            GutenbergActivity.this.downloading = false;
            // Nothing more is done once the activity has been destroyed.
            if (GutenbergActivity.this.bookDatabase == null) {
                return;
            }
            if (this.failed) {
                if (GutenbergActivity.this.downloadPopup != null) {
                    GutenbergActivity.this.downloadPopup.dismiss();
                }
                new MessageDialog(GutenbergActivity.this.activity).showAlertMessage(GutenbergActivity.this.getResources().getString(R.string.ftpclient_filedown_failed));
                return;
            }
            if (GutenbergActivity.this.downloadPopup != null) {
                TextView hint = (TextView) GutenbergActivity.this.downloadPopup.findContentView(R.id.textViewFileDownHint);
                if (hint != null) {
                    hint.setText(GutenbergActivity.this.getResources().getString(R.string.ftpclinet_filedown_import));
                }
            }
            // Null when the popup was dismissed before this point, or when no file was completed.
            // In that case the popup is left as it is and no result message is shown.
            if (GutenbergActivity.this.downloadedFilePath != null) {
                // The download listener already checked the guessed file name. This checks the
                // final path again before importing.
                if (AddBookFromDirsActivity.isBookFile(downloadedFilePath)) {
                    boolean result2 = GutenbergActivity.this.checkAndImport(downloadedFilePath);
                    // A book that could not be added is deleted, so it does not stay in the books
                    // folder unlisted.
                    if (!result2 && downloadedFilePath != null && downloadedFilePath.length() > 0) {
                        File file = new File(downloadedFilePath);
                        if(file.exists()) {
                            file.delete();
                        }
                    }
                    if (GutenbergActivity.this.downloadPopup != null) {
                        GutenbergActivity.this.downloadPopup.dismiss();
                    }
                    MessageDialog msgDlg = new MessageDialog(GutenbergActivity.this.activity);
                    if (result2) {
                        msgDlg.showAlertMessage(GutenbergActivity.this.getResources().getString(R.string.ftpclinet_filedown_import_success));
                    }else {
                        msgDlg.showAlertMessage(GutenbergActivity.this.getResources().getString(R.string.ftpclinet_filedown_import_failed));
                    }
                }else {
                    if (GutenbergActivity.this.downloadPopup != null) {
                        GutenbergActivity.this.downloadPopup.dismiss();
                    }
                    if (downloadedFilePath != null && downloadedFilePath.length() > 0) {
                        File file = new File(downloadedFilePath);
                        if(file.exists()) {
                            file.delete();
                        }
                    }
                    new MessageDialog(GutenbergActivity.this.activity).showAlertMessage(GutenbergActivity.this.getResources().getString(R.string.ftpclinet_filedown_formate_unsupport));
                }
            }
        }
	}
    
    /**
     * Runs on every resume. It shows the load bar, hides the WebView until the first page
     * finishes, reapplies the settings and the clients, and loads the start address again,
     * resetting rootUrl to it. Returning to this screen therefore starts the catalogue from its
     * start address.
     */
    protected void onResume() {
        AppInstrumentation.onActivityResumeBegin(getClass().getName());
        super.onResume();

        ProgressBar loadbar = (ProgressBar) findViewById(R.id.progressBarWebViewLoad);
        if (loadbar != null) {
            loadbar.setVisibility(View.VISIBLE);
        }
        webView = (WebView) findViewById(R.id.webViewCalibreContent);
        if (webView != null) {
            webView.setVisibility(View.INVISIBLE);
            // Text zoom is fixed at 100 percent, and zooming is turned off below, so the page
            // scale stays constant.
            webView.getSettings().setTextZoom(100);
            rootUrl = this.url;
            webView.getSettings().setMixedContentMode(0);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setBlockNetworkImage(false);
            // JavaScript stays off unless the JSENABLE extra was true.
            if (this.jsEnabled) {
                webView.getSettings().setJavaScriptEnabled(true);
            }
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            // UTF-8 is used only for pages that declare no encoding of their own. The cache is
            // bypassed, so each load fetches the page from the network.
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            // A final copy, so the inner client classes can reach the load bar.
            final ProgressBar finalLoadbar = loadbar;
            webView.setWebViewClient(new WebViewClient() {
                // Records every navigation, including goBack, so Back and Up can tell whether the
                // root page is showing.
                public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                    currentUrl = url;
                    // The first page of the history is the root, as the WebView names it (a
                    // trailing "/" added, or where the start address redirected).
                    if (!view.canGoBack()) rootUrl = url;
                    super.doUpdateVisitedHistory(view, url, isReload);
                }

                public void onFormResubmission(WebView view, Message doNotResend, Message resend) {
                    super.onFormResubmission(view, doNotResend, resend);
                }

                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                }

                public void onPageCommitVisible(WebView view, String url) {
                    super.onPageCommitVisible(view, url);
                }

                // The WebView hidden at the start of onResume is revealed after the first finished
                // load. Later loads leave it visible and only toggle the load bar.
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (finalLoadbar != null) {
                        finalLoadbar.setVisibility(View.GONE);
                    }
                    if (webView != null) {
                        webView.setVisibility(View.VISIBLE);
                    }
                }

                // Each new page load shows the load bar again until onPageFinished hides it.
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if (finalLoadbar != null) {
                        finalLoadbar.setVisibility(View.VISIBLE);
                    }
                }

                public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                    super.onReceivedClientCertRequest(view, request);
                }

                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                }

                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                    // When both credentials are set and the host is the configured one, the
                    // challenge is answered automatically. Otherwise (no user name configured: the
                    // extras are "", or another host) the default handling applies, which cancels
                    // the request.
                    if (userName == null || userName.length() == 0 || password == null || host == null
                            || !host.equalsIgnoreCase(Uri.parse(String.valueOf(GutenbergActivity.this.url)).getHost())) {
                        super.onReceivedHttpAuthRequest(view, handler, host, realm);
                    }else {
                        handler.proceed(userName, password);
                    }
                }

                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                }

                public void onReceivedLoginRequest(WebView view, String arg1, @Nullable String arg2, String arg3) {
                    super.onReceivedLoginRequest(view, arg1, arg2, arg3);
                }

                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                }

                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    return super.onRenderProcessGone(view, detail);
                }

                public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
                    super.onSafeBrowsingHit(view, request, threatType, callback);
                }

                public void onScaleChanged(WebView view, float oldScale, float newScale) {
                    super.onScaleChanged(view, oldScale, newScale);
                }

                public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
                    super.onTooManyRedirects(view, cancelMsg, continueMsg);
                }

                public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                    super.onUnhandledKeyEvent(view, event);
                }

                @Nullable
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    return super.shouldInterceptRequest(view, request);
                }

                @Nullable
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    if (url.contains("mobile.css")) {
                        try {
                            InputStream byteinstream = activity.getAssets().open("css/mobile.css");
                            return new WebResourceResponse("text/css", "utf-8", byteinstream);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return super.shouldInterceptRequest(view, url);
                }

                public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                    return super.shouldOverrideKeyEvent(view, event);
                }

                // Links are loaded into this same WebView rather than handed to another app.
                // Returning true tells the WebView that the navigation was handled here.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

                // The default implementation of this overload forwards the URL string to the
                // override above, so it gets the same in-view loading.
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Nullable
                public Bitmap getDefaultVideoPoster() {
                    return super.getDefaultVideoPoster();
                }

                @Nullable
                public View getVideoLoadingProgressView() {
                    return super.getVideoLoadingProgressView();
                }

                public void getVisitedHistory(ValueCallback<String[]> callback) {
                    super.getVisitedHistory(callback);
                }

                public void onCloseWindow(WebView window) {
                    super.onCloseWindow(window);
                }

                // Returning true marks console messages as handled.
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    super.onConsoleMessage(consoleMessage);
                    return true;
                }

                public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                    new StringBuilder().append("onConsoleMessage, message = ").append(message).append(", linenumber = ")
                            .append(lineNumber).append(", sourceId = ").append(sourceID);
                    super.onConsoleMessage(message, lineNumber, sourceID);
                }

                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
                }

                public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
                    super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
                }

                public void onGeolocationPermissionsHidePrompt() {
                    super.onGeolocationPermissionsHidePrompt();
                }

                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    super.onGeolocationPermissionsShowPrompt(origin, callback);
                }

                public void onHideCustomView() {
                    super.onHideCustomView();
                }

                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    return super.onJsAlert(view, url, message, result);
                }

                public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                    return super.onJsBeforeUnload(view, url, message, result);
                }

                public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                    return super.onJsConfirm(view, url, message, result);
                }

                public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                    return super.onJsPrompt(view, url, message, defaultValue, result);
                }

                public boolean onJsTimeout() {
                    return super.onJsTimeout();
                }

                public void onPermissionRequest(PermissionRequest request) {
                    super.onPermissionRequest(request);
                }

                public void onPermissionRequestCanceled(PermissionRequest request) {
                    super.onPermissionRequestCanceled(request);
                }

                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                }

                public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                    super.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
                }

                public void onReceivedIcon(WebView view, Bitmap icon) {
                    super.onReceivedIcon(view, icon);
                }

                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                }

                public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
                    super.onReceivedTouchIconUrl(view, url, precomposed);
                }

                public void onRequestFocus(WebView view) {
                    super.onRequestFocus(view);
                }

                // Full-screen custom views, such as video players, are refused at once by
                // reporting them hidden.
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    callback.onCustomViewHidden();
                }

                public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                    super.onShowCustomView(view, requestedOrientation, callback);
                }

                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                }
            });
            webView.setDownloadListener(new DownloadListener() {
                // A task instance can be executed only once, so each download builds a new
                // DownloadTask.
                private void startDownloadTask(DownloadTask task) {
                    task.execute();
                }

                // Ignored while a download is running. A file name is guessed from the URL, the
                // Content-Disposition header and the MIME type, and only names that isBookFile
                // accepts are downloaded. For example, a guessed "book.epub" is saved as <storage
                // root>/books/book.epub, provided that extension is accepted. Other names show the
                // unsupported-format alert and clear the flag, because no task will do it.
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    if (!downloading) {
                        downloading = true;
                        new StringBuilder().append("onDownloadStart url = ").append(url).append(", userAgent = ")
                                .append(userAgent).append(", contentDisposition = ").append(contentDisposition)
                                .append(", mimetype = ").append(mimetype).append(", length = ").append(contentLength);
                        // May be 0 or -1 when the server gave no length. DownloadTask then takes
                        // the length from its own reply.
                        GutenbergActivity.this.contentLength = contentLength;
                        String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                        if (filename != null && AddBookFromDirsActivity.isBookFile(filename)) {
                            String destpath = StoragePaths.getRootDirPath(GutenbergActivity.this.activity) + "/books/" + filename;
                            DownloadTask task = new DownloadTask(url, destpath);
                            // The task is started through TaskExecutor, and the popup is built
                            // right after. Progress updates that arrive before the popup exists
                            // are skipped by the null checks.
                            TaskExecutor.getInstance().post(()->startDownloadTask(task));

                            GutenbergActivity.this.showDownloadPopup(filename);
                        }else {
                            MessageDialog msgDlg = new MessageDialog(activity);
                            msgDlg.showAlertMessage(getResources().getString(R.string.ftpclinet_filedown_formate_unsupport));
                            downloading = false;
                        }
                    }
                }
            });
            // Loaded once the settings, clients and listener above are in place.
            webView.loadUrl(this.url);
        }
        // The banner is refreshed on every resume, unless there is a storage mismatch.
        showBanner();
        AppInstrumentation.onActivityResumeEnd();
    }
    /**
     * Fills the popup text with the downloaded and total byte counts, for example "524288" and
     * "1048576". While the total is unknown, the second value is whatever contentLength holds (0
     * or -1). It does nothing once the popup has been dismissed.
     */
    private void updateDownloadProgress() {
        if (GutenbergActivity.this.downloadPopup != null) {
            TextView progresstext = (TextView) GutenbergActivity.this.downloadPopup.findContentView(R.id.textViewFileDownloadProgress);
            if (progresstext != null) {
                progresstext.setText(getResources().getString(R.string.ns_download_progress, String.valueOf(downloadedBytes), String.valueOf(contentLength)));
            }
        }
    }
}
