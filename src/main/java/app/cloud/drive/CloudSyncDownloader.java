/*
 * Runs one download-then-check cycle for a single remote file as a message-driven state machine.
 * start builds the local path, deletes any old copy there and posts CLOUD_SYNC_START;
 * handleMessage then steps through the states, handing each slow step (provider transfer,
 * SyncCallback checks) to TaskExecutor and getting the outcome back as a message on the same
 * handler. The provider answers with CloudProvider's DOWNLOAD_FILE_* codes, the callback steps
 * with the private CLOUD_SYNC_* codes. Ending outcomes call reset, which calls onFinished and
 * clears provider, callback and fileId, so an instance cannot be started again afterwards.
 */
package app.cloud.drive;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.elbelix.myreader.common.FileUtils2;
import com.elbelix.myreader.common.LogUtil;
import com.elbelix.myreader.common.SystemModule;
import com.elbelix.myreader.common.TaskExecutor;

public class CloudSyncDownloader {

    private int state = CLOUD_SYNC_IDLE;
    private String basePath;
    private CloudProvider provider;
    private SyncCallback callback;
    /**
     * The Handler runs on the main looper, as the constructing thread (a TaskExecutor worker when
     * a catalog sync starts the next one) may have none. State is only changed there, while
     * provider and callback work runs on TaskExecutor.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        // Runs on a TaskExecutor thread after CLOUD_SYNC_LOCAL_OK and gives localPath and this
        // handler to provider.uploadFile; in the running state only codes 8 and 9 end the cycle.
        private void fetchContent() {
            provider.uploadFile(localPath, handler);
        }

        // fileId is the source and localPath the destination; this handler receives the provider's
        // DOWNLOAD_FILE_* codes.
        private void startDownload() {
            provider.downloadFile(fileId, localPath, handler);
        }

        // Asks the callback off the main thread whether the downloaded target is valid and turns
        // the boolean into a REMOTE_OK or REMOTE_INVALID message instead of acting on it here.
        private void verifyTarget() {
            boolean ok = callback.onRemoteCheck(true, localPath);

            if (ok) {
                sendEmptyMessage(CLOUD_SYNC_REMOTE_OK);
            } else {
                sendEmptyMessage(CLOUD_SYNC_REMOTE_INVALID);
            }
        }

        private void checkCacheReady() {
            boolean ok = callback.onLocalCheck(false, localPath);

            if (ok) {
                sendEmptyMessage(CLOUD_SYNC_LOCAL_OK);
            } else {
                sendEmptyMessage(CLOUD_SYNC_LOCAL_INVALID);
            }
        }

        // Same as checkCacheReady but with syncFlag true; it follows a passed remote check, while
        // the two false variants follow a cancel or a failed remote check.
        private void checkCacheSynced() {
            boolean ok = callback.onLocalCheck(true, localPath);

            if (ok) {
                sendEmptyMessage(CLOUD_SYNC_LOCAL_OK);
            } else {
                sendEmptyMessage(CLOUD_SYNC_LOCAL_INVALID);
            }
        }

        private void checkCacheRetry() {
            boolean ok = callback.onLocalCheck(false, localPath);

            if (ok) {
                sendEmptyMessage(CLOUD_SYNC_LOCAL_OK);
            } else {
                sendEmptyMessage(CLOUD_SYNC_LOCAL_INVALID);
            }
        }

        @Override
        public void handleMessage(@NonNull Message message) {
            super.handleMessage(message);

            SystemModule md = SystemModule.MODULE_CLOUD_SYNC_FSM;
            LogUtil.i(md, "cloudSyncDownloadHandler : Message = " + message.what);

            // Dispatch is on the current state first and the message second; a message not listed
            // for the current state is dropped (and logged only in CLOUD_SYNC_REMOTE_VALIDATING),
            // so late or duplicate replies cannot move the machine.
            switch (state) {
                case CLOUD_SYNC_IDLE:
                    switch (message.what) {
                        case CLOUD_SYNC_START:
                            if (null == provider || null == localPath) {
                                reset();
                                break;
                            }
                            // From here the provider's code decides the path: FINISHED leads to
                            // the remote check, CANCELED straight to a local check with syncFlag
                            // false, START resets, and PROCESSING or FAILED are only logged.
                            state = CLOUD_SYNC_REMOTE_VALIDATING;
                            TaskExecutor.getInstance().execute(() -> startDownload());
                            break;
                    }
                    break;
                case CLOUD_SYNC_REMOTE_VALIDATING:
                    switch (message.what) {
                        case CloudProvider.DOWNLOAD_FILE_FINISHED:
                            if (null != callback) {
                                state = CLOUD_SYNC_REMOTE_VALIDATION_FAILED;
                                TaskExecutor.getInstance().execute(() -> verifyTarget());
                            }
                            break;
                        case CloudProvider.DOWNLOAD_FILE_START:
                            reset();
                            break;
                        case CloudProvider.DOWNLOAD_FILE_CANCELED:
                            if (null != callback) {
                                state = CLOUD_SYNC_LOCAL_VALIDATING;
                                TaskExecutor.getInstance().execute(() -> checkCacheReady());
                            }
                            break;
                        default:
                            LogUtil.i(md, "cloudSyncDownloadHandler : Unknown Message = " + message.what);
                            break;
                    }
                    break;
                case CLOUD_SYNC_REMOTE_VALIDATION_FAILED:
                    // Both remote outcomes lead to a local check; a passed remote check asks with
                    // syncFlag true, a failed one with false.
                    switch (message.what) {
                        case CLOUD_SYNC_REMOTE_OK:
                            if (null != callback) {
                                state = CLOUD_SYNC_LOCAL_VALIDATING;
                                TaskExecutor.getInstance().execute(() -> checkCacheSynced());
                            }
                            break;
                        case CLOUD_SYNC_REMOTE_INVALID:
                            if (null != callback) {
                                state = CLOUD_SYNC_LOCAL_VALIDATING;
                                TaskExecutor.getInstance().execute(() -> checkCacheRetry());
                            }
                            break;
                    }
                    break;
                case CLOUD_SYNC_LOCAL_VALIDATING:
                    switch (message.what) {
                        case CLOUD_SYNC_LOCAL_OK:
                            state = CLOUD_SYNC_FSM_RUNNING;
                            if (null != provider && null != localPath) {
                                TaskExecutor.getInstance().execute(() -> fetchContent());
                            }
                            break;
                        case CLOUD_SYNC_LOCAL_INVALID:
                            reset();
                            break;
                    }
                    break;
                case CLOUD_SYNC_FSM_RUNNING:
                    switch (message.what) {
                        // Codes 8 and 9 are the only ones accepted here, and both end the cycle
                        // the same way.
                        case CLOUD_SYNC_DOWNLOAD_COMPLETE:
                            reset();
                            break;
                        case CLOUD_SYNC_DOWNLOAD_FAILED:
                            reset();
                            break;
                    }
                    break;
            }
        }
    };
    private String localPath;
    private String fileId;

    public CloudSyncDownloader(CloudProvider provider, SyncCallback callback, String basePath, String fileId) {
        this.basePath = basePath;
        this.provider = provider;
        this.callback = callback;
        this.fileId = fileId;
    }

    public boolean start() {
        // After reset fileId is null, so a reused instance returns false here without calling
        // onFinished again.
        if (fileId == null) {
            return false;
        }

        if (null == provider || null == basePath || null == fileId || null == handler ) {
            reset();
            return false;
        }

        // Example: basePath "/data/books" and fileId "abc" give "/data/books/abc"; any stale file
        // or directory at that path is deleted before the download starts.
        localPath = basePath + "/" + fileId;

        // 删除本地缓存文件或目录
        FileUtils2.deleteFile(localPath);

        // State is forced back to idle first because CLOUD_SYNC_START is acted on only in
        // CLOUD_SYNC_IDLE.
        state = CLOUD_SYNC_IDLE;
        handler.sendEmptyMessage(CLOUD_SYNC_START);
        return true;
    }

    /**
     * Notifies the callback at most once, since it is nulled right after; localPath and basePath
     * stay set. It runs on the main looper from handleMessage and on the caller's thread from
     * start.
     */
    public void reset() {
        state = CLOUD_SYNC_IDLE;
        if (callback != null) {
            callback.onFinished();
        }
        provider = null;
        callback = null;
        fileId = null;
    }

    /* Cloud Sync Downloading Message Definition **/

    // Remote Path Validation
    private static final int CLOUD_SYNC_START = 92002;
    private static final int CLOUD_SYNC_LOCAL_OK = 92008;
    private static final int CLOUD_SYNC_LOCAL_INVALID = 92009;
    private static final int CLOUD_SYNC_REMOTE_OK = 92006;
    private static final int CLOUD_SYNC_REMOTE_INVALID = 92007;

    // Messages ending the running state
    private static final int CLOUD_SYNC_DOWNLOAD_COMPLETE = 8;
    private static final int CLOUD_SYNC_DOWNLOAD_FAILED = 9;

    // State Definition
    private static final int CLOUD_SYNC_IDLE = 91001;
    private static final int CLOUD_SYNC_REMOTE_VALIDATING = 91002;
    private static final int CLOUD_SYNC_REMOTE_VALIDATION_FAILED = 91003;
    private static final int CLOUD_SYNC_LOCAL_VALIDATING = 91004;
    private static final int CLOUD_SYNC_FSM_RUNNING = 91005;
}
