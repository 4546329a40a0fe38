/*
 * Abstract base for a cloud storage backend: it declares the operations a subclass must supply
 * (authorize, logout, downloadFile, uploadFile and others) and gives it protected notify helpers
 * to report a transfer to a caller's Handler. Each helper posts one Message carrying a
 * DOWNLOAD_FILE_* code in what, a percentage in arg1 and the file name under the Bundle key
 * "FILENAME". CloudSyncDownloader passes its own Handler into downloadFile and uploadFile and
 * drives its state machine from these codes.
 */
package app.cloud.drive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.Fragment;

import java.util.List;

public abstract class CloudProvider {

    protected void notifyStart(String filename, Handler handler) {
        // A new Message is built on every call but sent only when handler is non-null; with a null
        // handler the notification is dropped silently, so callers may pass null when they want no
        // reports.
        Message msg = new Message();

        msg.what = DOWNLOAD_FILE_START;
        msg.arg1 = 0;

        Bundle bundle = new Bundle();
        bundle.putString("FILENAME", filename);
        msg.setData(bundle);
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    protected void notifyCancel(String filename, Handler handler) {
        Message msg = new Message();
        msg.what = DOWNLOAD_FILE_CANCELED;
        msg.arg1 = 0;

        Bundle bundle = new Bundle();
        bundle.putString("FILENAME", filename);
        msg.setData(bundle);
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    protected void notifyProgress(String filename, double ratio, Handler handler) {
        Message msg = new Message();
        msg.what = DOWNLOAD_FILE_PROCESSING;
        // The cast truncates toward zero: a ratio of 0.456 gives 45 and 0.999 gives 99, so 100
        // appears here only when ratio reaches 1.0, while notifyComplete always sends 100.
        msg.arg1 = (int)(ratio * 100);

        Bundle bundle = new Bundle();
        bundle.putString("FILENAME", filename);
        msg.setData(bundle);
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    protected void notifyComplete(String filename, Handler handler) {
        Message msg = new Message();
        msg.what = DOWNLOAD_FILE_FINISHED;
        msg.arg1 = 100;

        Bundle bundle = new Bundle();
        bundle.putString("FILENAME", filename);
        msg.setData(bundle);
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    protected void notifyConflict(String filename, Handler handler) {
        Message msg = new Message();
        msg.what = DOWNLOAD_FILE_CONFLICTED;
        msg.arg1 = 0;

        Bundle bundle = new Bundle();
        bundle.putString("FILENAME", filename);
        msg.setData(bundle);
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    protected void notifyFailed(String filename, Handler handler) {
        Message msg = new Message();
        msg.what = DOWNLOAD_FILE_FAILED;
        msg.arg1 = 0;

        Bundle bundle = new Bundle();
        bundle.putString("FILENAME", filename);
        msg.setData(bundle);
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * The Handler arguments of these operations are what the notify helpers post to;
     * CloudSyncDownloader hands its own Handler to downloadFile and uploadFile.
     */
    abstract public boolean authorize(Activity activity, Fragment fr, Handler handler);

    abstract public boolean isLoggedIn();

    abstract public void logout();

    /**
     * Stops reporting to the sign-in handler; the sync client's own state is reset by the caller.
     */
    public void stopSync() {
        logout();
    }

    abstract public boolean handleIntent(Intent intent);

    abstract public int getVersion();

    abstract public boolean downloadFile(String src, String dst, Handler handler);

    abstract public void deleteFile(List<String> items, Handler handler);

    abstract public boolean fileExists(String oldPath, Handler handler);

    abstract public boolean pushFile(String path);

    abstract public boolean uploadFile(String path, Handler handler);


    // Downloading Message Definition
    public static final int DOWNLOAD_FILE_START = 2;
    /**
     * These codes are matched by value in CloudSyncDownloader's handler next to its own codes 8, 9
     * and 9200x, so a new code here must not reuse any of those values.
     */
    public static final int DOWNLOAD_FILE_FINISHED = 1;
    public static final int DOWNLOAD_FILE_CANCELED = 3;
    public static final int DOWNLOAD_FILE_CONFLICTED = 23;
    public static final int DOWNLOAD_FILE_FAILED = 24;
    public static final int DOWNLOAD_FILE_PROCESSING = 16;
}
