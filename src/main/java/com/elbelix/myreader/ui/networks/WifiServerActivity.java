/*
 * Runs a local HTTP server on the phone's address so a browser on the same network can send books,
 * which are then added to the library. onResume finds the device IP, shows the URL and starts a
 * WebServer with the books directory, this activity's handler and the books from
 * getBooksNotUploaded; onStop shuts it down. The server reports back through the handler: a
 * connection with a client IP, a transfer count, and the path of each received file. A
 * TaskExecutor worker checks each file and adds it to BookDatabase, holding the activity's lock
 * that onDestroy and the up button also take to close the database.
 */
package com.elbelix.myreader.ui.networks;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.huawei.agconnect.apms.instrument.AppInstrumentation;
import com.huawei.agconnect.apms.instrument.Instrumented;
import com.huawei.agconnect.apms.instrument.TraceManager;
import com.elbelix.myreader.R;
import com.elbelix.myreader.common.TaskExecutor;
import com.elbelix.myreader.common.PreferenceStore;
import com.elbelix.myreader.common.StoragePaths;
import com.elbelix.myreader.common.AssetLoader;
import com.elbelix.myreader.common.FileCacheHelper;
import com.elbelix.myreader.ui.bookshelf.AddBookFromDirsActivity;
import com.elbelix.myreader.ui.bookshelf.BookRecord;
import com.elbelix.myreader.ui.bookshelf.BookDatabase;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import app.net.WebServer;

@Instrumented
public class WifiServerActivity extends AppCompatActivity {

	/**
	 * 0 shows the waiting text and 1 the connected text; handler message 1 sets it to 1, and any
	 * other value shows the server error text.
	 */
	private int connectionState = 0;
	/**
	 * Same scheme for transfers: 0 means none, 1 shows transferCount, and other values show the
	 * error text; handler message 2 sets it to 1.
	 */
	private int transferState = 0;
	private int transferCount = 0;

	private TextView wifiStatusView;
	private TextView connectionStatusView;
	private TextView transferStatusView;
	private TextView addressView;

	private String ipAddress;

	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;

	private WebServer server;
	public int port = 8080;
	public String booksDir;
	private BookDatabase bookLibrary;

	private Activity activity;

	/**
	 * Created in a field initializer on the main thread, so messages the server thread sends are
	 * handled there and may touch the views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;

			// Message 1 carries the client IP in obj, message 2 the transfer count in arg1, and
			// message 3 a received file path in obj; other codes are ignored.
			switch (what) {
				case 1:
					if (connectionStatusView != null) {
						connectionState = 1;
						String ipAddress = (String) msg.obj;
						updateConnectionStatusWithIp(connectionStatusView, connectionState, ipAddress);
					}
					break;

				case 2:
					if (transferStatusView != null) {
						transferState = 1;
						transferCount = msg.arg1;
						updateTransferStatus(transferStatusView, transferState, transferCount);
					}
					break;

				case 3:
					String path = (String) msg.obj;
					if (path != null) {
						// Book parsing and cover drawing run off the main thread; addBookFile's
						// lock keeps the database open until it returns.
						TaskExecutor.getInstance().execute(() -> addBookFromPath(path));
					}
					break;
			}
		}

		// Non-book files are deleted at once; book files go through addBookFile, which checks the
		// type again.
		private void addBookFromPath(String path) {
			if (!AddBookFromDirsActivity.isBookFile(path)) {
				// delete the file
				FileCacheHelper.deleteFile(path);
			}
			else {
				addBookFile(path);
			}
		}
	};

	/**
	 * Falls back to an empty list once the database has been closed, so the server still receives
	 * a list.
	 */
	private List<BookRecord> getBooks() {
		if (bookLibrary != null) {
			return bookLibrary.getBooksNotUploaded();
		}
		return new ArrayList<BookRecord>();
	}

	/**
	 * With isOnlyWifiInterface true, returns the Wi-Fi address without checking any connection.
	 * Otherwise only a connected active network counts: on mobile data it returns the first
	 * non-loopback IPv4 address over all interfaces, and on Wi-Fi the address from WifiManager.
	 * Other network types, no network or a socket error give null.
	 */
	public static String getLocalIpAddress(Context context, boolean isOnlyWifiInterface) {
		ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeInfo = conMan.getActiveNetworkInfo();
		if (!isOnlyWifiInterface) {
			if (activeInfo != null && activeInfo.isConnected()) {
				if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					try {
						for (Enumeration<NetworkInterface> en = NetworkInterface
								 .getNetworkInterfaces(); en.hasMoreElements(); ) {
							NetworkInterface intf = en.nextElement();
							for (Enumeration<InetAddress> enumIpAddr = intf
									 .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
								InetAddress inetAddress = enumIpAddr.nextElement();
								if (!inetAddress.isLoopbackAddress()&&inetAddress instanceof Inet4Address) {
									if (!isOnlyWifiInterface)
										return inetAddress.getHostAddress();
									else
										return null;
								}
							}
						}
					} catch (SocketException e) {
						e.printStackTrace();
					}
				}
				else if (activeInfo.getType()==ConnectivityManager.TYPE_WIFI) {
					WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					String ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());

					return ipAddress;
				}
			}
		}
		else {
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			String ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
			return ipAddress;
		}

		return null;
	}

	/**
	 * When PreferenceStore forbids adding books, a file already in the library counts as success;
	 * otherwise the uploaded file is deleted. The current time in ms becomes the book's time id.
	 * It runs on a worker and holds the activity's lock, which onDestroy and Home take to close
	 * the database, so the database is never closed in the middle of an add.
	 */
	private synchronized boolean addBookFile(String filePath) {
		if (!AddBookFromDirsActivity.isBookFile(filePath)) {
			return false;
		}

		if (bookLibrary == null) {
			return false;
		}

		if (!PreferenceStore.canAddBook(this)) {
			if (bookLibrary.containsBook(filePath)) {
				return true;
			}
			else {
				// delete the file
				FileCacheHelper.deleteFile(filePath);
				return false;
			}
		}

		long idTime = System.currentTimeMillis();
		return insertBookFile(filePath, idTime);
	}

	/**
	 * Repeats the type, database and permission checks. When adding is blocked it only reports
	 * whether the book is already present and leaves the file in place. A file already in the
	 * library returns true without a second row, and a file that fails to parse is deleted. Any
	 * exception from the lookup, parse, cover or insert returns false.
	 */
	private boolean insertBookFile(String filePath, long timeId) {
		if (!AddBookFromDirsActivity.isBookFile(filePath)) {
			return false;
		}

		if (bookLibrary == null) {
			return false;
		}

		if (!PreferenceStore.canAddBook(this)) {
			if (bookLibrary.containsBook(filePath)) {
				return true;
			}
			else {
				return false;
			}
		}

		BookRecord bookRecord = new BookRecord();

		try {
			if (bookLibrary.containsBook(filePath)) {
				return true;
			}

			bookRecord = AddBookFromDirsActivity.parseBookInfo(filePath, "");
			if (bookRecord == null) {
				// delete the file
				FileCacheHelper.deleteFile(filePath);

				return false;
			}
			else {
				DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
				// The cover is a fifth of the screen height with a 3:4 width; a screen 1920 px
				// tall gives 384 by 288.
				int coverHeight = metrics.heightPixels / 5;
				int coverWidth = coverHeight * 3 / 4;

				byte[] bookCover = AddBookFromDirsActivity.getBookCover(filePath, bookRecord, coverWidth, coverHeight);
				long bookId = bookLibrary.addBook(filePath, bookRecord, bookCover, timeId);
				// Only an id of 0 or more counts as added; a negative id falls through to false.
				if (bookId > -1) {
					return true;
				}
			}
		}
		catch (Exception e) {
			return false;
		}

		return false;
	}

	private void updateConnectionStatus(TextView connectionStatusView, int connectionState) {
		if (connectionStatusView != null) {
			switch (connectionState) {
				case 0:
					connectionStatusView.setText(activity.getResources().getText(R.string.wifi_connect_waiting));
					break;

				case 1:
					connectionStatusView.setText(activity.getResources().getText(R.string.connection_connected));
					break;

				default:
					connectionStatusView.setText(activity.getResources().getText(R.string.wifi_server_error));
					break;
			}
		}
	}

	private void updateConnectionStatusWithIp(TextView connectionStatusView, int connectionState, String ipAddress) {
		if (connectionStatusView != null) {
			switch (connectionState) {
				case 0:
					connectionStatusView.setText(activity.getResources().getText(R.string.wifi_connect_waiting));
					break;

				case 1:
					connectionStatusView.setText(ipAddress + ", " + activity.getResources().getText(R.string.connection_connected));
					break;

				default:
					connectionStatusView.setText(activity.getResources().getText(R.string.wifi_server_error));
					break;
			}
		}
	}

	/**
	 * getString fills transferCount into the wifi_transfer_trans format string.
	 */
	private void updateTransferStatus(TextView transferStatusView, int transferState, int transferCount) {
		if (transferStatusView != null) {
			switch (transferState) {
				case 0:
					transferStatusView.setText(activity.getResources().getString(R.string.wifi_transfer_none));
					break;

				case 1:
					transferStatusView.setText(activity.getResources().getString(R.string.wifi_transfer_trans, transferCount));
					break;

				default:
					transferStatusView.setText(activity.getResources().getText(R.string.wifi_server_error));
					break;
			}
		}
	}


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		TraceManager.startActivityTrace(this.getClass().getName());
		super.onCreate(savedInstanceState);

		// Turning off sensor-driven rotation keeps the activity from being recreated when the
		// phone turns, and the keep-screen-on flag holds the window awake while this screen is
		// shown.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
							 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.networks_wifi_server);

		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setHomeAsUpIndicator(R.mipmap.icons8_stop);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Kept so the status methods and insertBookFile can reach resources through the activity.
		activity = this;

		wifiStatusView = (TextView)this.findViewById(R.id.textViewWifiStatus);
		connectionStatusView = (TextView)this.findViewById(R.id.textViewConStatus);
		transferStatusView = (TextView)this.findViewById(R.id.textViewTransStatus);
		addressView = (TextView)this.findViewById(R.id.textViewWifiServerAddress);

		// Opened here and closed by onDestroy or the up button, whichever runs first; after that,
		// addBookFile returns false and getBooks returns an empty list.
		bookLibrary = new BookDatabase(this);
		AssetLoader assetLoader = new AssetLoader(this);
		assetLoader.isReady();

		// Same directory rule as WebService: Download on external storage when there is no root
		// path, otherwise books under the root, created if absent.
		String rootPath = StoragePaths.getRootDirPath(this);
		if (rootPath == null || rootPath.length() <= 0) {
			booksDir = Environment.getExternalStorageDirectory().toString() + "/Download";
		}
		else {
			booksDir = rootPath + "/books";
			File bookDir = new File(booksDir);
			if (!bookDir.exists()) {
				bookDir.getParentFile().mkdir();
				bookDir.mkdir();
			}
		}

		AppInstrumentation.onActivityCreateEnd();
	}

	@Override
	protected void onDestroy() {
		// Takes the lock that addBookFile holds, so a worker in the middle of an add finishes
		// before the database closes.
		synchronized (this) {
		if (bookLibrary != null) {
			bookLibrary.close();
			bookLibrary = null;
		}
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The up button, shown with a stop icon, shuts the server and the database down at once
		// rather than waiting for onStop and onDestroy, and drops the handler before finishing.
		if (id == android.R.id.home) {
			if (server != null) {
				server.shutdown();
				server = null;
			}

			synchronized (this) {
			if (bookLibrary != null) {
				bookLibrary.close();
				bookLibrary = null;
			}
			}

			handler = null;
			finish();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		AppInstrumentation.onActivityResumeBegin(this.getClass().getName());
		super.onResume();

		// Looked up on each resume, so a network change while the screen was away shows the new
		// address.
		ipAddress = getLocalIpAddress(activity, false);

		if (wifiStatusView != null) {
			if (ipAddress != null) {
				wifiStatusView.setText(activity.getResources().getText(R.string.wifi_status_on));
				addressView.setText("http://" + ipAddress + ":" + port);
				updateConnectionStatus(connectionStatusView, connectionState);
				updateTransferStatus(transferStatusView, transferState, transferCount);

				// A resume without a stop keeps the running server, so the port is bound once.
				if (server == null) {
				server = new WebServer(port, booksDir, this, handler);
				server.setWebRoot(ipAddress);
				server.setBooks(getBooks());
				server.start();
				}
			}
			else {
				wifiStatusView.setText(activity.getResources().getText(R.string.wifi_status_off));
				// With no address, the connection line shows the error text, the transfer line
				// shows the current count, and no server is started.
				updateConnectionStatus(connectionStatusView, 2);
				updateTransferStatus(transferStatusView, 1, transferCount);
			}
		}

		AppInstrumentation.onActivityResumeEnd();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The server stops whenever the activity leaves the foreground. onResume builds a new one,
		// with the same handler.
		if (server != null) {
			server.shutdown();
			server = null;
		}
	}

	@Override
	protected void onRestart() {
		AppInstrumentation.onActivityRestartBegin(this.getClass().getName());
		super.onRestart();

		AppInstrumentation.onActivityRestartEnd();
	}

	@Override
	protected void onStart() {
		AppInstrumentation.onActivityStartBegin(this.getClass().getName());
		super.onStart();

		AppInstrumentation.onActivityStartEnd();
	}
}
