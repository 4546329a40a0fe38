/*
 * Launch activity that prepares the app's storage, keeps the user on the protocol screen until it
 * is handled, and passes an incoming VIEW intent to the bookshelf before building the
 * bottom-navigation UI. onCreate runs its steps in a fixed order: create the data directories,
 * copy bundled assets, empty the temp tree, check protocol state, start services, then resolve any
 * opened file into BookShelfFragment's static fields. Navigation is set up either at the end of
 * onCreate or, when storage permissions must be asked for first, in onRequestPermissionsResult.
 * resolveFilePath turns file and content URIs into local paths, and the two copy methods mirror
 * asset folders onto the storage root.
 */
package com.elbelix.myreader;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.huawei.agconnect.apms.instrument.AppInstrumentation;
import com.huawei.agconnect.apms.instrument.Instrumented;
import com.huawei.agconnect.apms.instrument.TraceManager;
import com.elbelix.myreader.common.ProtocolActivity;
import com.elbelix.myreader.common.ProtocolPrefs;
import com.elbelix.myreader.common.SystemModule;
import com.elbelix.myreader.common.LogUtil;
import com.elbelix.myreader.common.PreferenceStore;
import com.elbelix.myreader.common.StoragePaths;
import com.elbelix.myreader.ui.bookshelf.BookMangler;
import com.elbelix.myreader.ui.bookshelf.BookShelfFragment;
import com.elbelix.myreader.ui.bookshelf.BookFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.services.ReaderServiceManager;

@Instrumented
public class MainActivity extends AppCompatActivity {
	private AppCompatActivity activity;
	private boolean started = false;
	/**
	 * Reads the stored book total and writes it back, with a negative value stored as 0; e.g. -1
	 * becomes 0, while 5 stays 5.
	 */
	private void restoreLastTab() {
		int total = PreferenceStore.getBookTotalCount(this);
		if (total >= 0) {
			PreferenceStore.applyBookTotalCount(this, total);
		} else {
			PreferenceStore.applyBookTotalCount(this, 0);
		}
	}
	
	/**
	 * Picks the storage root: the app's external files directory when media is mounted and that
	 * directory is available, otherwise the internal files directory. The root is stored through
	 * StoragePaths, and books, books/converts, docs and temp are created under the path
	 * StoragePaths then reports; mkdirs also creates any missing parent directories.
	 */
	private void createDataDirectories() {
		String rootDir = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File dir = this.getExternalFilesDir(null);
			if (dir == null) {
				rootDir = this.getFilesDir().getAbsolutePath();
			} else {
				rootDir = dir.getAbsolutePath();
			}
		} else {
			rootDir = this.getFilesDir().getAbsolutePath();
		}
		if (rootDir != null) {
			StoragePaths.setRootDir(rootDir, this);
			String dirPath = StoragePaths.getRootDirPath(this) + "/books";
			if (null != dirPath && !dirPath.isEmpty()) {
				File dir = new File(dirPath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
			}
			dirPath = StoragePaths.getRootDirPath(this) + "/books/converts";
			if (null != dirPath && !dirPath.isEmpty()) {
				File dir = new File(dirPath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
			}
			dirPath = StoragePaths.getRootDirPath(this) + "/docs";
			if (null != dirPath && !dirPath.isEmpty()) {
				File dir = new File(dirPath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
			}
			dirPath = StoragePaths.getRootDirPath(this) + "/temp";
			if (null != dirPath && !dirPath.isEmpty()) {
				File dir = new File(dirPath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
			}
		} else {
			// Without a root the activity shows a long toast and closes itself.
			Toast.makeText(this, "无法获取应用数据目录，请查看设备设置！", Toast.LENGTH_LONG).show();
			this.finish();
		}
	}
	
	private void setupNavigation() {
		setContentView(R.layout.activity_main);
		BottomNavigationView navView = findViewById(R.id.nav_view);
		// The three destinations given here count as top-level, so none of them shows an Up arrow
		// in the action bar.
		AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
				R.id.navigation_bookshelf, R.id.navigation_library, R.id.navigation_settings).build();
		NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
		NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
		NavigationUI.setupWithNavController(navView, navController);
		navView.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
	}

	/**
	 * Returns true when the caller may go on at once; false means a permission dialog was started
	 * and onRequestPermissionsResult finishes the setup. manageRequest only picks the request
	 * code, 4334 or 4333, and the callback treats both codes alike.
	 */
	private boolean requestStoragePermissions(boolean manageRequest) {
		// From API 33 on these two permissions are never granted, so asking would always end in
		// finish(); the file is opened with the access the VIEW intent grants.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return true;
		}
		int readResult = ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		int writeResult = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (readResult == PackageManager.PERMISSION_GRANTED
				&& writeResult == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE},
				manageRequest ? 4334 : 4333);
		return false;
	}

	/**
	 * Empties the temp tree on each onCreate; a null or missing path means there is nothing to
	 * clear.
	 */
	private void clearTempDirectory() {
		String tempDirPath = StoragePaths.getTempDir(this);
		if (tempDirPath == null) {
			return;
		}
		File tempDir = new File(tempDirPath);
		if (!tempDir.exists()) {
			return;
		}
		deleteRecursively(tempDir);
	}

	/**
	 * Walks the tree depth first and deletes only regular files, so directories, including the
	 * starting one, stay in place. A null result from listFiles is skipped.
	 */
	private static void deleteRecursively(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursively(child);
				}
			}
		} else {
			file.delete();
		}
	}

	/**
	 * Maps a VIEW URI to an existing local path, or returns null when no candidate exists; schemes
	 * other than file and content also give null. A path may carry an "@/" marker, and only the
	 * part before the marker has to exist.
	 */
	private String resolveFilePath(Uri uri) {
		if (uri == null) {
			return null;
		}

		String scheme = uri.getScheme();
		String authority = uri.getHost();
		String resolvedPath = null;

		if ("file".equals(scheme)) {
			resolvedPath = uri.getPath();
			if (resolvedPath != null && resolvedPath.contains("%2F")) {
				resolvedPath = resolvedPath.replace("%2F", "/");
			}
		} else if ("content".equals(scheme)) {
			// When the encoded path holds %00 it is kept encoded so the marker survives; each %00
			// becomes "@/" and the rest is then decoded.
			String rawPath = uri.getEncodedPath().contains("%00")
					? uri.getEncodedPath() : uri.getPath();

			if (rawPath != null) {
				if (rawPath.contains("%00")) {
					rawPath = Uri.decode(rawPath.replace("%00", "@/"));
				}

				if ("com.android.externalstorage.documents".equals(authority)) {
					// E.g. /document/primary:Books/a.epub gives the shortcut primary, and with a
					// known mount root M the result is M/Books/a.epub; an unknown shortcut keeps
					// the raw path.
					if (rawPath.matches("^/document/.*:.*$")) {
						String shortcut = rawPath.replaceFirst("^/document/(.*):.*$", "$1");
						String mountRoot = BookMangler.getMountRootByShortcut(shortcut);
						if (mountRoot != null) {
							resolvedPath = rawPath.replaceFirst("^/document/.*:(.*)$", mountRoot + "/$1");
						} else {
							resolvedPath = rawPath;
						}
					} else {
						resolvedPath = rawPath;
					}
				} else if ("com.google.android.apps.nbu.files.provider".equals(authority)) {
					if (rawPath.startsWith("/1////")) {
						resolvedPath = Uri.decode(rawPath.substring(5));
					} else if (rawPath.startsWith("/1/file:///")) {
						resolvedPath = Uri.decode(rawPath.substring(10));
					} else {
						resolvedPath = rawPath;
					}
				} else {
					// The prefix is 14 characters long, so /file%3A%2F%2F/sdcard/x becomes
					// /sdcard/x after decoding; any %20 still present afterwards is turned into a
					// space.
					if (rawPath.startsWith("/file%3A%2F%2F")) {
						resolvedPath = Uri.decode(rawPath.substring(14));
						if (resolvedPath.contains("%20")) {
							resolvedPath = resolvedPath.replace("%20", " ");
						}
					} else {
						resolvedPath = rawPath;
					}
				}
			}
		}

		if (resolvedPath != null) {
			int markerIndex = resolvedPath.indexOf("@/");
			// markerIndex > 0 ensures that a marker at position 0 does not produce an empty path.
			File resolvedFile = markerIndex > 0
					? new File(resolvedPath.substring(0, markerIndex))
					: new File(resolvedPath);

			if (!resolvedFile.exists()) {
				// Retries without a leading /root, so /root/sdcard/x becomes /sdcard/x; this
				// second check uses the whole path, marker included.
				if (resolvedPath.startsWith("/root/")) {
					resolvedPath = resolvedPath.substring(5);
				}
				if (!new File(resolvedPath).exists()) {
					return null;
				}
			}
		}

		return resolvedPath;
	}

	/**
	 * Copies bundled asset folders under the current storage root, each in its own try so that one
	 * failed folder does not stop the rest. The fonts, poppler, docs and tests folders keep files
	 * already present, while wfs goes to books/.wfs and is refreshed when its contents differ.
	 * Always returns true.
	 */
	private boolean copyAssetsToStorage() {
		String saved_dir = StoragePaths.getRootDirPath(this);
		if (saved_dir != null) {
			// The saved root is written back only when it differs from the default root.
			if(!StoragePaths.getDefaultRootDir().equals(saved_dir)){
				StoragePaths.setRootDir(saved_dir, this);
			}
			try {
				copyAssetDir("fonts", StoragePaths.getRootDirPath(this) + "/fonts");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				copyAssetDir("poppler", StoragePaths.getRootDirPath(this) + "/poppler");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				copyAssetDir("docs", StoragePaths.getRootDirPath(this) + "/docs");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				copyAssetDirIfChanged("wfs", StoragePaths.getRootDirPath(this) + "/books/.wfs");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				copyAssetDir("tests", StoragePaths.getRootDirPath(this) + "/tests");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return true;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TraceManager.startActivityTrace(getClass().getName());

		super.onCreate(savedInstanceState);
		activity = this;

		ActionBar abar = getSupportActionBar();
		abar.setElevation(0);

		// Order matters here: the root and directories must exist before assets are copied into
		// them and before the temp tree is cleared.
		createDataDirectories();
		copyAssetsToStorage();
		clearTempDirectory();
		ProtocolPrefs protocolPrefs = ProtocolPrefs.getInstance(this);
		// Either book flag sends the user to the protocol screen in update mode and ends this
		// activity; otherwise a protocol that is not yet accepted opens that screen in normal
		// mode. Each early return still closes the create trace.
		if (PreferenceStore.hasLocalBooks(this) || PreferenceStore.hasImportedBooks(this)) {
			Intent it = new Intent(this, ProtocolActivity.class);
			it.putExtra("UPDATE", true);
			startActivity(it);
			finish();
			AppInstrumentation.onActivityCreateEnd();
			return;
		}
		if (!protocolPrefs.isAccepted()) {
			Intent it = new Intent(this, ProtocolActivity.class);
			it.putExtra("UPDATE", false);
			startActivity(it);
			finish();
			AppInstrumentation.onActivityCreateEnd();
			return;
		}
		ReaderServiceManager.initSdks(this);

		// Lifecycle registration uses myreader.instance, which the Application's onCreate sets
		// before any activity starts; registration is skipped when the store reports a storage
		// mismatch.
		if (!PreferenceStore.isStorageMismatch(this)) {
			ReaderServiceManager lifecycleManager = new ReaderServiceManager();
			lifecycleManager.registerLifecycle(this, myreader.instance);
		}

		final Intent intent = getIntent();
		// For a VIEW intent the file comes from the resolved URI first, then from the FILE_TO_OPEN
		// extra, and is handed to the bookshelf through a static field. If neither gives a path,
		// the raw URI string becomes the bookshelf's category filter.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			String targetFile = null;
			if (uri != null) {
				targetFile = resolveFilePath(uri);
			}
			if (targetFile == null && intent.getExtras() != null) {
				targetFile = intent.getExtras().getString("FILE_TO_OPEN");
			}
			if (targetFile != null) {
				LogUtil.logMessage(SystemModule.MODULE_BOOKSHELF, "Open file " + targetFile);
				BookShelfFragment.pendingFilePath = targetFile;
			} else if (uri != null) {
				BookShelfFragment.categoryFilter = uri.toString();
			}
			// If a permission dialog is shown, navigation waits for the result callback, and the
			// cloud flag reset and restoreLastTab below are skipped for this start.
			if (!requestStoragePermissions(false)) {
				AppInstrumentation.onActivityCreateEnd();
				return;
			}
		}

		// The cloud-books flag is cleared once it has been seen.
		if (PreferenceStore.hasCloudBooks(this)) {
			PreferenceStore.setCloudBooksFlag(this, false);
		}
		restoreLastTab();
		setupNavigation();
		AppInstrumentation.onActivityCreateEnd();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds the TTS service whenever the activity is destroyed, including after an early
		// finish().
		ReaderServiceManager.safeUnbindTtsService(this);
	}
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked: a grant builds the UI, while a denial clears the
		// pending file and closes the activity.
		if ((requestCode == 4333
				|| requestCode == 4334)
				&& grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setupNavigation();
			} else {
				BookShelfFragment.pendingFilePath = "";
				finish();
			}
		}
    }

	/**
	 * An asset path with no children is treated as a file and copied only when the target is
	 * missing; otherwise each child is copied recursively, e.g. fonts/a.ttf goes to
	 * target/fonts/a.ttf. The 1 KB loop writes until read returns -1.
	 */
	public void copyAssetDir(String children_dir, String target_dir) throws IOException{
		String[] results = getAssets().list( children_dir);
		if(results.length == 0){
			File target_file = new File(target_dir);
			if(!target_file.exists()) {
				InputStream input = getAssets().open(children_dir);
				target_file.getParentFile().mkdirs();
				target_file.createNewFile();
				FileOutputStream output = new FileOutputStream(target_file);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = input.read(buffer)) != -1) {
					output.write(buffer, 0, len);
					output.flush();
				}
				input.close();
				output.close();
			}
		} else {
			for(String result : results){
				copyAssetDir(children_dir +"/"+ result, target_dir  +"/"+result);
			}
		}
	}

	/**
	 * Same walk as copyAssetDir, but an existing file is also rewritten when
	 * BookFileUtils.isSameAsAsset reports that it differs from the asset.
	 */
	public void copyAssetDirIfChanged(String children_dir, String target_dir) throws IOException{
		String[] results = getAssets().list( children_dir);
		if(results.length == 0){
			File target_file = new File(target_dir);
			if(!target_file.exists() || !BookFileUtils.isSameAsAsset(children_dir, target_dir)) {
				InputStream input = getAssets().open(children_dir);
				target_file.getParentFile().mkdirs();
				target_file.createNewFile();
				FileOutputStream output = new FileOutputStream(target_file);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = input.read(buffer)) != -1) {
					output.write(buffer, 0, len);
					output.flush();
				}
				input.close();
				output.close();
			}
		} else {
			for(String result : results){
				copyAssetDirIfChanged(children_dir +"/"+ result, target_dir  +"/"+result);
			}
		}
	}

	/**
	 * These lifecycle overrides only wrap the superclass call in begin and end instrumentation
	 * hooks.
	 */
	@Override
	protected void onRestart() {
		AppInstrumentation.onActivityRestartBegin(this.getClass().getName());
		super.onRestart();
		AppInstrumentation.onActivityRestartEnd();
	}
	
	@Override
	protected void onResume() {
		AppInstrumentation.onActivityResumeBegin(this.getClass().getName());
		super.onResume();
		AppInstrumentation.onActivityResumeEnd();
	}
	
	@Override
	protected void onStart()
	{
		AppInstrumentation.onActivityStartBegin(this.getClass().getName());
		super.onStart();
		AppInstrumentation.onActivityStartEnd();
	}
}
