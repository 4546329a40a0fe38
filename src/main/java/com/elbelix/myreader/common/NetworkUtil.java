/*
 * Sorts current connectivity into 1 for none, 2 for Wi-Fi and 3 for mobile, using
 * ConnectivityManager's NetworkInfo queries. Wi-Fi is checked first, so if both are connected the
 * result is 2.
 */
package com.elbelix.myreader.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    // 1: no network, 2: wifi, 3: mobile
    public static int getNetworkType(Context context) {
        if (context == null) {
            return 1;
        }

        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
            // With no active network, the per-type checks are skipped.
            if (activeNetInfo == null) {
                return 1;
            }
            NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if ( wifiInfo != null && wifiInfo.isConnected() ) {
                return 2;
            }
            NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if ( mobileInfo != null && mobileInfo.isConnected() ) {
                return 3;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // An active network that is neither Wi-Fi nor mobile also counts as no network.
        return 1;
    }
}
