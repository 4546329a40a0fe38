/*
 * Runs the WebServer as a started service, apart from any activity, on port 8080 with the books
 * directory as its storage. onCreate picks the directory and builds the server, onStartCommand
 * starts its thread, and onDestroy shuts it down. onBind returns null, so clients cannot bind to
 * it.
 */
package com.elbelix.myreader.ui.networks;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.annotation.Nullable;

import com.elbelix.myreader.common.StoragePaths;

import java.io.File;

import app.net.WebServer;

public class WebService extends Service {
    private int port = 8080;
    private WebServer server;
    private Handler handler;
    private String storageDir;

    public WebService() {
        super();

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Without an app root path, files go to Download on external storage. Otherwise they go to
        // books under the root, which is made if absent, after its parent is made one level up.
        String rootPath = StoragePaths.getRootDirPath(this);
        if (rootPath == null || rootPath.length() <= 0) {
            storageDir = Environment.getExternalStorageDirectory().toString() + "/Download";
        }
        else {
            storageDir = rootPath + "/books";
            File bookDir = new File(storageDir);
            if (!bookDir.exists()) {
                if (!bookDir.getParentFile().exists()) {
                    bookDir.getParentFile().mkdir();
                }
                bookDir.mkdir();
            }
        }
        // The server is built once here but only started in onStartCommand, by the first start
        // command.
        server = new WebServer(port, storageDir, getApplicationContext(), handler);
    }

    @Override
    public void onDestroy() {
        // Stops the server thread before the handler it was given is dropped.
        server.shutdown();
        handler = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A later start command finds the server already started.
        if (server.getState() == Thread.State.NEW) server.start();
        // Keeps Service's default return value, so restart after the process is killed follows the
        // platform default.
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
