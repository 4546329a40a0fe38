/*
 * Lets a user upload font files to the device over the local network through a WebServer that runs
 * only while this screen is in view. onCreate binds the status views and picks saveDirectory.
 * onResume looks up the device address, shows it, and starts a server if none is running. onStop
 * and the home button shut the server down. The server reports events through UploadHandler, which
 * writes wifiStatus, connStatus and transferCount, refreshes the views, and passes received files
 * to registerFont.
 */
package com.elbelix.myreader.ui.networks;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.elbelix.myreader.R;
import com.elbelix.myreader.common.StoragePaths;
import com.elbelix.myreader.common.AppInitializer;
import com.elbelix.myreader.ui.bookshelf.BookMangler;

import app.net.WebServer;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Runs a WebServer on port 8080 while the screen is visible, saves uploads under
 * saveDirectory and registers received font files.
 */
public class FontsUploadActivity extends AppCompatActivity {
    int wifiStatus = 0;         //0 waiting, 1 connected
    int connStatus = 0;         //0 none, 1 transferring
    /**
     * Holds the count from the latest progress message, which UploadHandler copies from its arg1.
     */
    int transferCount = 0;
    PowerManager powerManager = null;
    PowerManager.WakeLock wakeLock = null;

    /**
     * The same value is used to start the server and in the address shown to the user, so both
     * change together.
     */
    public int port = 8080;
    /**
     * Must be set in onCreate before onResume builds a server, since the server is given this
     * folder at construction.
     */
    public String saveDirectory;
    private WebServer server;
    private String ipAddress;
    private TextView wifiStatusView;
    TextView connStatusView;
    TextView transStatusView;
    private TextView serverAddressView;
    private TextView helpInfoView;
    private Activity hostActivity;

    /**
     * Created with the activity and passed to every WebServer built in onResume, so server events
     * reach this activity's fields.
     */
    private Handler handler = new UploadHandler(this);

    /**
     * Null or empty names are rejected before the regex runs; matches() must cover the whole
     * string, so "Font.ttf" passes while "font.ttf.zip" and "Font.TTF" fail.
     */
    final boolean isFontFile(String fontFile) {
        if (fontFile == null || fontFile.isEmpty()) {
            return false;
        }

        return fontFile.matches(getFontPattern());
    }

    /**
     * Status 0 shows waiting, 1 shows connected, and any other value shows the server error text;
     * onResume passes 2 to force that error.
     */
    private void updateWifiStatus(TextView view, int status) {
        if (view == null) {
            return;
        }
        if (status == 0) {
            view.setText(hostActivity.getResources().getText(R.string.wifi_connect_waiting));
        } else if (status == 1) {
            view.setText(hostActivity.getResources().getText(R.string.connection_connected));
        } else {
            view.setText(hostActivity.getResources().getText(R.string.wifi_server_error));
        }

    }

    final void updateConnStatus(TextView view, int status, String ipaddress) {
        if (view == null) {
            return;
        }
        if (status == 0) {
            view.setText(hostActivity.getResources().getText(R.string.wifi_connect_waiting));
        } else if (status == 1) {
            view.setText(ipaddress + ", " + hostActivity.getResources().getText(R.string.connection_connected));
        } else {
            view.setText(hostActivity.getResources().getText(R.string.wifi_server_error));
        }
    }

    final void updateTransStatus(TextView view, int status, int transCount) {
        if (view == null) {
            return;
        }
        if (status == 0) {
            view.setText(hostActivity.getResources().getString(R.string.wifi_transfer_none));
        }
        else if (status == 1) {
            // getString with an argument formats transCount into the transfer text, e.g. 3 files.
            view.setText(hostActivity.getResources().getString(R.string.wifi_transfer_trans, transCount));
        } else {
            view.setText(hostActivity.getResources().getText(R.string.wifi_server_error));
        }
    }

    public static String getFontPattern() {
        // Only lowercase ttf and otf extensions match.
        return ".*\\.(ttf|otf)";
    }

    /**
     * With getWifiAddress true, the Wi-Fi adapter's address is returned whatever the active
     * network is. Otherwise a mobile network yields the first non-loopback IPv4 address found
     * across all interfaces, and Wi-Fi yields the adapter's address. Other network types, no
     * connection, or a socket error give null.
     */
    public static String getLocalIpAddress(Context context, boolean getWifiAddress) {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        if (getWifiAddress) {
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            return Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        } else if (activeNetInfo != null && activeNetInfo.isConnected()) {
            if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                try {
                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                        NetworkInterface networkInterface = en.nextElement();
                        for (Enumeration<InetAddress> enumIpAddress = networkInterface.getInetAddresses(); enumIpAddress.hasMoreElements(); ) {
                            InetAddress inetAddress = enumIpAddress.nextElement();
                            // IPv6 and loopback addresses are passed over so the shown URL is a
                            // dotted IPv4 address.
                            if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                inetAddress.getHostAddress().toString();
                                return getWifiAddress? null : inetAddress.getHostAddress();
                            }
                        }
                    }
                } catch (SocketException eSocketException) {
                    eSocketException.printStackTrace();
                }

            } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                return Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
            }
        }

        // onResume treats null as no network and does not start the server.
        return null;
    }

    /**
     * Non-font paths return false without reaching BookMangler; UploadHandler calls this from a
     * background task.
     */
    final boolean registerFont(String filePath) {

        if (!isFontFile(filePath)) {
            return false;
        }

        BookMangler.registerFonts(filePath);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation does not follow the sensor, so turning the device does not rotate the
        // screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // The screen is kept on because the server stops in onStop once this screen is out of
        // view.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.networks_wifi_server);

        ActionBar actionBar = this.getSupportActionBar(); // get the actionbar
        if (actionBar != null) {
            // showing the back button in action bar
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.mipmap.icons8_stop);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set before onResume runs, which reads resources through this reference and the update
        // methods.
        hostActivity = this;

        wifiStatusView = (TextView) findViewById(R.id.textViewWifiStatus);
        connStatusView = findViewById(R.id.textViewConStatus);
        transStatusView = findViewById(R.id.textViewTransStatus);
        serverAddressView = (TextView) findViewById(R.id.textViewWifiServerAddress);

        helpInfoView = findViewById(R.id.textViewServerHelpInfo);

        if (helpInfoView != null && this.getResources() != null) {
            helpInfoView.setTextColor(this.getResources().getColor(R.color.colorMyRed));
            helpInfoView.setTypeface(Typeface.DEFAULT_BOLD);
            helpInfoView.setText(this.getResources().getString(R.string.ns_fonts_upload_help));
        }

        new AppInitializer(this).init();

        String appPath = StoragePaths.getAppPath(this);
        if (appPath != null && appPath.length() > 0) {
            // Uploaded fonts go into a fonts folder under the app path.
            appPath += "/fonts";
            saveDirectory = appPath;

            File destDir = new File(appPath);
            if (!destDir.exists()) {
                // The parent is made first because mkdir creates only one level.
                destDir.getParentFile().mkdir();
                destDir.mkdir();
            }
        } else {
            // With no app path, uploads go to the Download folder on external storage.
            saveDirectory = Environment.getExternalStorageDirectory().toString() + "/Download";
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home button, shown with a stop icon, stops the server before finishing; onStop then
        // finds server null and skips its own shutdown.
        if (id == android.R.id.home) {

            if (server != null) {
                server.shutdown();
                server = null;
            }

            handler = null;

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Passing false picks the address by active network type.
        ipAddress = getLocalIpAddress(this.hostActivity, false);

        if (wifiStatusView != null) {

            if (ipAddress != null) {
                wifiStatusView.setText(this.hostActivity.getResources().getText(R.string.wifi_status_on));
                serverAddressView.setText("http://" + ipAddress + ":" + port);

                // connStatusView shows wifiStatus here: waiting until UploadHandler receives a
                // connect message, connected after.
                updateWifiStatus(connStatusView, wifiStatus);
                updateTransStatus(transStatusView, connStatus, transferCount);

                // A new server is built on a resume after onStop, which stops it and clears the
                // reference; a resume without a stop keeps the running one.
                if (server == null) {
                // The server gets the activity and handler so it can post connect, progress and
                // file messages back.
                server = new WebServer(port, saveDirectory, this, handler);
                server.setWebRoot(ipAddress);
                server.start();
                }
            } else {
                wifiStatusView.setText(hostActivity.getResources().getText(R.string.wifi_status_off));
                updateWifiStatus(connStatusView, 2);
                // With no address, the transfer line still shows the transfer text with the
                // current count.
                updateTransStatus(transStatusView, 1, this.transferCount);
            }
        }
    }


    @Override
    protected void onStop() {

        super.onStop();

        // The server stops once the screen is no longer visible. The handler is kept for the
        // server that onResume builds when the screen comes back.
        if (server != null) {
            server.shutdown();
            server = null;
        }
    }

}
