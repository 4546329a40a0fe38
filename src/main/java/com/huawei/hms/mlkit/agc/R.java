package com.huawei.hms.mlkit.agc;

public final class R {

    private R() {
    }

    public static final class array {
        public static final int huawei_module_network_services = 2130903042;

        private array() {
        }
    }

    public static final class string {
        public static final int networkkit_httpdns_domain = 2131886599;
        public static final int spec_ip_0 = 2131886718;
        public static final int spec_ip_1 = 2131886719;
        public static final int spec_ip_2 = 2131886720;

        private string() {
        }
    }
}
