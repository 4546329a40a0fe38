package com.huawei.hms.mlkit.tts.eagle;

public final class R {
    private R() {
    }

    /**
     * colors
     */
    public static final class color {
        private color() {
        }

        public static final int emui_color_gray_1 = 0x7f060140;
        public static final int emui_color_gray_10 = 0x7f060141;
        public static final int emui_color_gray_7 = 0x7f060147;
    }

    /**
     * drawables
     */
    public static final class drawable {
        private drawable() {
        }

        public static final int mlkit_apk = 0x7f0800db;
    }

    /**
     * ids
     */
    public static final class id {
        private id() {
        }

        public static final int enable_service_text = 0x7f0900ec;
    }

    /**
     * layouts
     */
    public static final class layout {
        private layout() {
        }

        public static final int activity_endisable_service = 0x7f0c001c;

    }

    /**
     * strings
     */
    public static final class string {
        private string() {
        }

        public static final int hms_apk_not_installed_hints = 0x7f12018a;

        public static final int hms_bindfaildlg_message = 0x7f12018b;

        public static final int hms_bindfaildlg_title = 0x7f12018c;

        public static final int hms_confirm = 0x7f120192;

        public static final int hms_is_spoof = 0x7f12019b;

        public static final int hms_spoof_hints = 0x7f12019d;
    }

    /**
     * styles
     */
    public static final class style {
        private style() {
        }

        public static final int Base_Translucent = 0x7f1300de;

    }
}
