// Stand-in for Huawei AppGallery AGD's AdSlot (not served by any registry here): the ad request parameters, kept as given.
package com.huawei.appgallery.agd.core.api;

/**
 * Immutable ad request parameters, copied from the Builder once at build time. darkMode defaults
 * to -1 here. Only the slot id can be read back; the other fields are stored but not exposed.
 */
public class AdSlot {
    private final String slotId;
    private final int darkMode;
    private final String mediaExtra;
    private final int orientation;
    private final boolean disableSdkCountDown;

    private AdSlot(Builder builder) {
        this.slotId = builder.slotId;
        this.darkMode = builder.darkMode;
        this.mediaExtra = builder.mediaExtra;
        this.orientation = builder.orientation;
        this.disableSdkCountDown = builder.disableSdkCountDown;
    }

    public String getSlotId() {
        return slotId;
    }

    public static class Builder {
        private String slotId;
        private int darkMode = -1;
        private String mediaExtra;
        private int orientation;
        private boolean disableSdkCountDown;

        public Builder slotId(String slotId) {
            this.slotId = slotId;
            return this;
        }

        public Builder darkMode(int darkMode) {
            this.darkMode = darkMode;
            return this;
        }

        public Builder mediaExtra(String mediaExtra) {
            this.mediaExtra = mediaExtra;
            return this;
        }

        public Builder orientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder disableSdkCountDown(boolean disable) {
            this.disableSdkCountDown = disable;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
