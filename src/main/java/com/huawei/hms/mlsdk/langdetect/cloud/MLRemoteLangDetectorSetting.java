/*
 * Holds a single confidence threshold that is set through Factory and has no setter afterwards.
 * Its value alone drives equality and hashing, so it can serve in the detector cache key. A value
 * left at the Factory default of 0 makes the detector fall back to its own defaults.
 */
package com.huawei.hms.mlsdk.langdetect.cloud;

import com.huawei.hms.common.internal.Objects;
import com.huawei.hms.ml.common.utils.KeepOriginal;
import com.huawei.hms.ml.common.utils.SmartLog;

public class MLRemoteLangDetectorSetting {
    private float trustedThreshold;

    @KeepOriginal
    public float getTrustedThreshold() {
        return this.trustedThreshold;
    }

    private MLRemoteLangDetectorSetting(float trustedThreshold) {
        this.trustedThreshold = trustedThreshold;
    }

    @Override
    @KeepOriginal
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof MLRemoteLangDetectorSetting)) {
            return false;
        }
        MLRemoteLangDetectorSetting that = (MLRemoteLangDetectorSetting) object;
        // Compares only the threshold, matching hashCode, so settings created with the same value
        // share one cached detector.
        return Objects.equal(this.trustedThreshold, that.getTrustedThreshold());
    }

    @Override
    @KeepOriginal
    public int hashCode() {
        SmartLog.d("MLRemoteLangDetectorSetting", "get hashCode");
        return Objects.hashCode(Float.valueOf(this.trustedThreshold));
    }

    public static class Factory {
        /**
         * Any float is accepted without validation; a negative value turns off the filtering in
         * parseResponse.
         */
        private float trustedThreshold = 0.0f;

        @KeepOriginal
        public Factory setTrustedThreshold(float trustedThreshold) {
            this.trustedThreshold = trustedThreshold;
            return this;
        }

        @KeepOriginal
        public MLRemoteLangDetectorSetting create() {
            return new MLRemoteLangDetectorSetting(this.trustedThreshold);
        }
    }
}
