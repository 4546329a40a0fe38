// Stand-in for Huawei ML Kit's MLModelDownloadStrategy (not served by any registry here): the conditions for a model download.
package com.huawei.hms.mlsdk.model.download;

public class MLModelDownloadStrategy {
    private final boolean wifiNeeded;

    private MLModelDownloadStrategy(boolean wifiNeeded) {
        this.wifiNeeded = wifiNeeded;
    }

    boolean isWifiNeeded() {
        return wifiNeeded;
    }

    public static class Factory {
        private boolean wifiNeeded;

        public Factory needWifi() {
            wifiNeeded = true;
            return this;
        }

        public MLModelDownloadStrategy create() {
            return new MLModelDownloadStrategy(wifiNeeded);
        }
    }
}
