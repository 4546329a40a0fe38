/*
 * Works out and caches the app's storage root, the books, docs, temp and tests paths beneath it,
 * and a per-device id. The root is held in a static field. When that field is empty,
 * resolveRootDir fills it from PreferenceStore, or else falls back to a fixed external path.
 * initRootDir chooses external or internal files storage and saves the choice through setRootDir.
 * The device id is built once and then cached, and its marker file is only written into docs when
 * a root path is available.
 */
package com.elbelix.myreader.common;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class StoragePaths {
    /**
     * Cached root path shared by every getter; while it is null or empty, resolveRootDir consults
     * PreferenceStore again on each call.
     */
    private static String rootDir = null;
    /**
     * Only a non-null result is kept, so a failed attempt is retried on the next getDeviceId call.
     */
    private static String deviceId = null;
    /**
     * Public and mutable. PreferenceStore reads it on every limit check.
     */
    public static int bookLimit = 50;

    /**
     * Prefers the app's external files directory when external storage is mounted and
     * getExternalFilesDir returns non-null; otherwise it uses internal files storage. The chosen
     * path is cached and persisted through setRootDir.
     */
    public static void initRootDir(Context context) {
        String filesRootDir = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File appDir = context.getExternalFilesDir(null);
            if (appDir == null)
                filesRootDir = context.getFilesDir().getAbsolutePath();
            else
                filesRootDir = appDir.getAbsolutePath();
        } else {
            filesRootDir = context.getFilesDir().getAbsolutePath();
        }
        if (filesRootDir != null)
            setRootDir(filesRootDir, context);
    }

    /**
     * Encodes the Wi-Fi adapter's MAC address in Base64 with no line breaks. When a root path is
     * known, it also creates an empty file named after the id under docs if that file is not
     * already there. Returns null when no WifiManager is available.
     */
    private static String createDeviceId(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            String macAddress = wifiManager.getConnectionInfo().getMacAddress();
            String id = Base64.encodeToString(macAddress.getBytes(), Base64.NO_WRAP);
            if (getDefaultRootDir() != null && !getDefaultRootDir().isEmpty()) {
                if (!new File(getDefaultRootDir() + "/docs/" + id).exists()) {
                    try {
                        FileWriter stream = new FileWriter(getDefaultRootDir() + "/docs/" + id);
                        stream.write("");
                        stream.flush();
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return id;
        } else {
            return null;
        }
    }

    public static File getDefaultDirFile() {
        return new File(getDefaultRootDir());
    }

    public static File getRootDirFile(Context context) {
        if (resolveRootDir(context) == null) {
            rootDir = PreferenceStore.getAppRootDir(context);
            if (rootDir.length() <= 0)
                initRootDir(context);
        }
        return new File(resolveRootDir(context));
    }

    public static String getRootDirPath(Context context) {
        if (resolveRootDir(context) == null) {
            rootDir = PreferenceStore.getAppRootDir(context);
            if (rootDir.length() <= 0)
                initRootDir(context);
        }
        return resolveRootDir(context);
    }

    /**
     * Unlike resolveRootDir, this never reads preferences. Before anything is cached, it returns
     * the fixed path even if a different root is stored.
     */
    public static String getDefaultRootDir() {
        String defDir;
        if (rootDir != null && !rootDir.isEmpty())
            defDir = StoragePaths.rootDir;
        else
            defDir = "/storage/emulated/0/Android/data/com.elbelix.myreader/files";
        return defDir;
    }


    /**
     * Never returns null. With an empty cache, it reloads the root from PreferenceStore, but only
     * when context is non-null. If that is still empty, it returns the fixed path without caching
     * it.
     */
    public static String resolveRootDir(Context context) {
        String defDir = null;
        if (rootDir != null && !rootDir.isEmpty())
            defDir = StoragePaths.rootDir;
        else {
            if (context != null)
                StoragePaths.rootDir = PreferenceStore.getAppRootDir(context);

            if (rootDir != null && !rootDir.isEmpty())
                defDir = StoragePaths.rootDir;
            else
                defDir = "/storage/emulated/0/Android/data/com.elbelix.myreader/files";
        }

        return defDir;
    }

    public static String getBooksDir(Context context) {
        if (resolveRootDir(context) == null) {
            rootDir = PreferenceStore.getAppRootDir(context);
            if (rootDir.length() <= 0)
                initRootDir(context);
        }
        return resolveRootDir(context) + "/books";
    }

    public static String getDefaultDocsDir() {
        return getDefaultRootDir() + "/docs";
    }

    public static String getDocsDir(Context context) {
        if (resolveRootDir(context) == null) {
            rootDir = PreferenceStore.getAppRootDir(context);
            if (rootDir.length() <= 0)
                initRootDir(context);
        }
        return resolveRootDir(context) + "/docs";
    }

    public static String getTempDir(Context context) {
        if (resolveRootDir(context) == null) {
            rootDir = PreferenceStore.getAppRootDir(context);
            if (rootDir.length() <= 0)
                initRootDir(context);
        }
        return resolveRootDir(context) + "/temp";
    }

    public static String getDefaultTestsDir() {
        return getDefaultRootDir() + "/tests";
    }

    public static String getDeviceId(Context context) {
        if (deviceId != null)
            return deviceId;

        deviceId = createDeviceId(context);
        // Callers get an empty string rather than null when no id could be built.
        return deviceId == null ? "" : deviceId;
    }

    /**
     * Only a path containing "/temp/" with both slashes counts. For example, root + "/temp/a.pdf"
     * returns true, while the bare temp directory root + "/temp" returns false.
     */
    public static boolean isTempPath(String path) {
        if (path == null) {
            return false;
        }
        if (path.contains("/temp/")) {
            return true;
        }
        return false;
    }

    /**
     * Rejects a null or empty dir and returns false without changing anything. With a null
     * context, the root is cached only for this process and is not persisted.
     */
    public static boolean setRootDir(String dir, Context context) {
        if (dir != null && !dir.isEmpty()) {
            StoragePaths.rootDir = dir;
            if (context != null)
                PreferenceStore.setAppRootDir2(context, dir);
            return true;
        }
        return false;
    }



    /** The app's data root (books/, docs/, temp/ live under it). */
    public static String getDataDirPath(Context context) {
        return getRootDirPath(context);
    }

    public static File getDataDirFile(Context context) {
        return getRootDirFile(context);
    }

    /** The app's root folder, where MainActivity copies fonts/, docs/ and the other assets. */
    public static String getAppPath(Context context) {
        return getRootDirPath(context);
    }
}
