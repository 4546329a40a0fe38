/*
 * Gives an activity a thin front end to CloudSyncService: the constructor binds to the service,
 * and the binder from onServiceConnected carries every request. Each sync method first checks that
 * it has a provider and a binder. It then queues one task (two for syncAllAndShelf) under a fixed
 * numeric code with an id and an argument string; startSync registers the provider as callback
 * instead. The binder field is shared between the connection callbacks and the callers, and
 * release undoes the binding made in the constructor.
 */
package com.elbelix.myreader.cloud;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.elbelix.myreader.common.AppLogger;
import com.elbelix.myreader.common.SystemModule;
import com.elbelix.myreader.ui.bookshelf.BookRecord;

import java.util.List;

import app.cloud.drive.CloudProvider;

/**
 * Binds to CloudSyncService as soon as it is built. syncBinder stays null until onServiceConnected
 * runs later; a sync mode set before that is kept and handed on then, every other call is dropped.
 */
public class CloudSyncClient {

    private Activity activity = null;
    private CloudSyncService.SyncBinder syncBinder = null;

    /**
     * One connection object is created per client, so bindService and unbindService get the same
     * instance, which unbinding needs in order to match the earlier bind.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Both callbacks lock on the activity passed to the constructor; they can only run
            // after a bind, and bindSyncService binds nothing when that activity is null.
            synchronized (activity) {
                syncBinder = (CloudSyncService.SyncBinder) service;
                // A mode set before the binder arrived is handed on now.
                if (pendingMode >= 0) {
                    syncBinder.setConnectionState(pendingMode);
                    pendingMode = -1;
                }
                AppLogger.logMessage(SystemModule.MODULE_CLOUD_SYNC,"connected to CloudSyncService");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (activity) {
                // Once cleared, every request method returns without effect and both getters
                // return 0 until onServiceConnected supplies a binder again.
                syncBinder = null;
            }
            AppLogger.logMessage(SystemModule.MODULE_CLOUD_SYNC,"disconnected from CloudSyncService");
        }
    };

    /**
     * True only when bindService accepted the request; unbindSyncService checks it so
     * unbindService is called at most once per successful bind.
     */
    Boolean bound = false;

    /**
     * With a null activity nothing is bound, so the binder stays null and every call on this
     * client does nothing or returns 0.
     */
    public CloudSyncClient(Activity activity_) {
        activity = activity_;
        bindSyncService();
    }

    private void bindSyncService() {
        if (activity == null)
            return;
        synchronized (bound)
        {
            if (!bound)
            {
                Intent intent = new Intent(activity, CloudSyncService.class);
                // BIND_AUTO_CREATE creates the service if it is not running; a false return leaves
                // bound false, so release will not call unbindService.
                bound = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void unbindSyncService() {
        synchronized (bound)
        {
            if (bound) {
                activity.unbindService(connection);
                bound = false;
            }
        }
    }

    public void syncAll(CloudProvider cloudStorage) {
        if (cloudStorage == null || syncBinder == null)
            return;
        // Target "ALL" with argument "NONE"; fetchAll sends the same pair under code 2005.
        syncBinder.enqueueSyncTask(2009, "ALL", "NONE", cloudStorage);
    }

    public void syncItem(CloudProvider cloudStorage, String id) {
        if (cloudStorage == null || syncBinder == null)
            return;
        syncBinder.enqueueSyncTask(2006,id,"NONE",cloudStorage);
    }

    public void syncRecord(CloudProvider cloudStorage, String localId, String messageCode) {
        if (cloudStorage == null || syncBinder == null)
            return;
        syncBinder.enqueueSyncTask(2004,localId,messageCode,cloudStorage);
    }

    /**
     * Reads the service's connection state; 0 is returned while no binder is present.
     */
    public int getSyncStatus() {
        if (syncBinder == null)
            return 0;
        return syncBinder.getConnectionState();
    }

    private int pendingMode = -1;

    /**
     * Before connection the mode is only remembered; after connection it goes straight to the
     * service.
     */
    public void setSyncMode(int mode) {
        if (syncBinder == null) {
            pendingMode = mode;
            return;
        }
        syncBinder.setConnectionState(mode);
    }

    /**
     * Unlike getSyncStatus, this calls resetConnectionState on the binder and returns that result;
     * 0 when unbound.
     */
    public int getSyncState() {
        if (syncBinder == null)
            return 0;
        return syncBinder.resetConnectionState();
    }

    public void syncData(CloudProvider cloudStorage, String localId, String path) {
        if (cloudStorage == null || syncBinder == null)
            return;
        syncBinder.enqueueSyncTask(2010,localId,path,cloudStorage);
    }

    /**
     * The 2010 task is queued before the 2011 task; these are the codes syncData and syncUpload
     * use, here with fixed ids and empty arguments.
     */
    public void syncAllAndShelf(CloudProvider cloudStorage) {
        if (cloudStorage == null || syncBinder == null)
            return;
        syncBinder.enqueueSyncTask(2010,"actionSyn","",cloudStorage);
        syncBinder.enqueueSyncTask(2011,"actionSyncBookShelf","",cloudStorage);
    }

    public void startSync(CloudProvider cloudStorage) {
        if (cloudStorage == null || syncBinder == null)
            return;
        // This registers the provider as callback; the shelf then queues its due sync tasks.
        syncBinder.setCallback(cloudStorage);
    }

    public void syncActions(CloudProvider cloudStorage) {
        if (cloudStorage == null || syncBinder == null)
            return;
        syncBinder.enqueueSyncTask(2012,"actionSyn","",cloudStorage);
    }

    public void deleteRemote(CloudProvider cloudStorage, String localId) {
        if (cloudStorage == null || syncBinder == null)
            return;
        syncBinder.enqueueSyncTask(2007,localId,"NONE",cloudStorage);
    }

    /**
     * The whole local list goes to the binder in one call, not as one task per record.
     */
    public void syncBookShelf(CloudProvider cloudStorage, List<BookRecord> localList) {
        if (cloudStorage == null || syncBinder == null)
            return;
        syncBinder.enqueueBookListUpload(localList, cloudStorage);
    }

    public void syncUpload(CloudProvider cloudStorage, String localId, String path) {
        if (cloudStorage == null || syncBinder == null)
            return;
        syncBinder.enqueueSyncTask(2011,localId,path,cloudStorage);
    }

    public void fetchAll(CloudProvider cloudStorage) {
        if (cloudStorage == null || syncBinder == null)
            return;
        syncBinder.enqueueSyncTask(2005,"ALL","NONE",cloudStorage);
    }

    /**
     * Only unbinds; the constructor's bind is not undone anywhere else in this class.
     */
    public void release() {
        unbindSyncService();
    }

}
