// Stand-in for Huawei ML Kit's MLModelDownloadListener (not served by any registry here): download progress of an on-device model.
package com.huawei.hms.mlsdk.model.download;

public interface MLModelDownloadListener {
    void onProcess(long alreadyDownLength, long totalLength);
}
