// Stand-in for Huawei AGConnect APMS's OkHttp3Instrumentation (not served by any registry here): passes each call to OkHttp.
package com.huawei.agconnect.apms.instrument.okhttp3;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkHttp3Instrumentation {
    private OkHttp3Instrumentation() {
    }

    public static Request build(Request.Builder builder) {
        return builder.build();
    }

    public static Call newCall(OkHttpClient client, Request request) {
        return client.newCall(request);
    }
}
