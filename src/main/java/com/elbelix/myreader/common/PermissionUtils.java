/*
 * Runtime permission helpers, with a fixed required list that holds READ_PHONE_STATE. Below
 * Marshmallow, permissions count as granted: getDeniedPermissions returns null, hasPermissions
 * returns true and requestPermissions does nothing.
 */
package com.elbelix.myreader.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PermissionUtils {
    private static final String[] requiredPermissions =
            new String[]{
                    Manifest.permission.READ_PHONE_STATE,
            };

    /**
     * An unmodifiable view of the array above, so callers cannot add to the required set.
     */
    public static final List<String> requiredPermissionList =
            Collections.unmodifiableList(Arrays.asList(requiredPermissions));

    /**
     * Returns null, not an empty array, when nothing is denied, the list is empty, the activity is
     * null or the device is older than Marshmallow; callers must check for null. A null list
     * throws.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static String[] getDeniedPermissions(Activity activity, List<String> permissions) {
        if (activity == null
                || permissions.size() == 0
                || !isAtLeastMarshmallow()) {
            return null;
        }
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            int granted = activity.checkSelfPermission(permission);
            if (PackageManager.PERMISSION_DENIED == granted) {
                deniedPermissions.add(permission);
            }
        }
        if (deniedPermissions.isEmpty()) {
            return null;
        }
        // Keeps the order of the input list, with only the denied entries.
        return deniedPermissions.toArray(new String[deniedPermissions.size()]);
    }

    private static boolean isAtLeastMarshmallow() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Results come back to the activity's onRequestPermissionsResult with the same requestCode; on
     * Marshmallow and later a null activity throws.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (isAtLeastMarshmallow()) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    /**
     * A null activity gives false, but an empty list gives true, which is the opposite of
     * getDeniedPermissions returning null in both cases.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasPermissions(Activity activity, List<String> permissions) {
        if (activity == null) {
            return false;
        }
        if (permissions.size() == 0
                || !isAtLeastMarshmallow()) {
            return true;
        }
        // Stops at the first denied permission.
        for (String permission : permissions) {
            int granted = activity.checkSelfPermission(permission);
            if (PackageManager.PERMISSION_DENIED == granted) {
                return false;
            }
        }
        return true;
    }

}
