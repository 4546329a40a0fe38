/*
 * Receives the web server's event messages and applies them to the upload activity's status fields
 * and views. Font files it is told about are registered on a background task.
 */
package com.elbelix.myreader.ui.networks;

import android.os.Handler;
import android.os.Message;

import com.elbelix.myreader.common.TaskExecutor;
import com.elbelix.myreader.common.ErrorLogger;

class UploadHandler extends Handler {
    final FontsUploadActivity activity;

    UploadHandler(FontsUploadActivity activity) {
        super();

        this.activity = activity;
    }

    // 1: client connected, 2: transfer progress, 3: file received
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                // If the views are not bound yet, the message is dropped without changing the
                // status fields.
                if (activity.connStatusView == null) {
                    return;
                }
                activity.wifiStatus = 1;
                String ipAddress = (String) msg.obj;

                activity.updateConnStatus(activity.connStatusView, activity.wifiStatus, ipAddress);
                break;
            }
            case 2:
                if (activity.transStatusView == null) {
                    return;
                }
                activity.connStatus = 1;
                // The transfer count arrives in arg1 and replaces the stored count.
                activity.transferCount = msg.arg1;

                activity.updateTransStatus(activity.transStatusView, activity.connStatus, activity.transferCount);
                break;
            case 3: {
                final String filePath = (String) msg.obj;
                if (filePath == null) {
                    break;
                }

                // Registration runs through TaskExecutor, off this handler's thread. Non-font
                // paths are only logged, and registerFont checks the name again.
                TaskExecutor.getInstance().execute(() -> {
                    if (!activity.isFontFile(filePath)) {
                        ErrorLogger.log(filePath);
                        return;
                    }

                    activity.registerFont(filePath);
                });

                break;
            }
            default:
                break;
        }
    }
}
