package com.huawei.hms.mlkit.langdetect;

public final class R {

    private R() {
    }

    public static final class array {
        public static final int huawei_module_network_services = 2130903042;

        private array() {
        }
    }

    public static final class color {
        public static final int emui_color_gray_1 = 2131099968;
        public static final int emui_color_gray_10 = 2131099969;
        public static final int emui_color_gray_7 = 2131099975;

        private color() {
        }
    }

    public static final class drawable {
        public static final int mlkit_apk = 2131230939;

        private drawable() {
        }
    }

    public static final class id {
        public static final int enable_service_text = 2131296492;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_endisable_service = 2131492892;

        private layout() {
        }
    }

    public static final class string {
        public static final int ERROR_MESSAGE_AUTHENTICATION_REQUIRED = 2131886080;
        public static final int ERROR_MESSAGE_CLOUD_EMPTY = 2131886081;
        public static final int ERROR_MESSAGE_CREDIT_GRACE = 2131886082;
        public static final int ERROR_MESSAGE_EMPTY = 2131886083;
        public static final int ERROR_MESSAGE_INCORRECT_PARAMETER = 2131886084;
        public static final int ERROR_MESSAGE_INTERNAL_ERROR = 2131886085;
        public static final int ERROR_MESSAGE_INVOKE_FAIL = 2131886086;
        public static final int ERROR_MESSAGE_IS_MAX_LENGTH = 2131886087;
        public static final int ERROR_MESSAGE_LANGUAGE_SUPPORTED = 2131886088;
        public static final int ERROR_MESSAGE_MAXIMUM = 2131886089;
        public static final int ERROR_MESSAGE_MAX_LENGTH = 2131886090;
        public static final int ERROR_MESSAGE_PARAMETER = 2131886091;
        public static final int ERROR_MESSAGE_QUOTA_UP = 2131886092;
        public static final int ERROR_MESSAGE_QUOTA_UPGRADE = 2131886093;
        public static final int ERROR_MESSAGE_QUOTA_UP_ON = 2131886094;
        public static final int ERROR_MESSAGE_SUBSCRIBE_FIRST = 2131886095;
        public static final int ERROR_MESSAGE_TRANSLATED_REACHED = 2131886096;
        public static final int app_name = 2131886220;
        public static final int hms_apk_not_installed_hints = 2131886474;
        public static final int hms_bindfaildlg_message = 2131886475;
        public static final int hms_bindfaildlg_title = 2131886476;
        public static final int hms_confirm = 2131886482;
        public static final int hms_is_spoof = 2131886491;
        public static final int hms_spoof_hints = 2131886493;
        public static final int networkkit_httpdns_domain = 2131886599;
        public static final int spec_ip_0 = 2131886718;
        public static final int spec_ip_1 = 2131886719;
        public static final int spec_ip_2 = 2131886720;

        private string() {
        }
    }

    public static final class style {
        public static final int Base_Translucent = 2131951838;

        private style() {
        }
    }
}
