/*
 * Checks whether all given runtime permissions are already granted, and asks the system for
 * missing ones. The request returns nothing here; the user's answer comes back later under the
 * same request code.
 */
package com.obromex.ubi.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/** Runtime permission checks and requests; results arrive in the activity's onRequestPermissionsResult. */
public class PermissionHelper {

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            // Stops at the first permission not granted; an empty array gives true because the
            // loop never runs.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public static void requestPermissions(Activity activity, int requestCode, String[] permissions) {
        // ActivityCompat takes the permissions before the code, the reverse of this method's
        // order.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
