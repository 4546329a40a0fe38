// Stand-in for Huawei AGConnect APMS's URLConnectionInstrumentation (not served by any registry here): hands the connection back as it is.
package com.huawei.agconnect.apms.instrument;

import java.net.URLConnection;

public class URLConnectionInstrumentation {
    private URLConnectionInstrumentation() {
    }

    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
