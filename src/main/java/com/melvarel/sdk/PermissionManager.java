/*
 * Checks and requests Android runtime permissions. hasPermissions reports whether every listed
 * permission is granted, and treats apps that target API 22 or lower as granted. The explanation
 * click path hands the permissions to ActivityCompat so the user is asked for them.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

class PermissionManager {

    public PermissionManager() {
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        PackageManager packageManager = context.getPackageManager();
        // If the package lookup fails, the target stays 0, which falls into the pre-runtime branch
        // and reports true.
        int targetSdkVersion = 0;
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), 0);
            targetSdkVersion = info.targetSdkVersion;
        } catch (Exception e) {
            SMLog.e("SM_SDK", "The app package was not found...", e);
        }
        boolean result = true;
        // Runtime permissions only apply to apps targeting API 23 or higher
        if (targetSdkVersion <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        }
        // Once one permission is missing, result stays false for the rest of the loop; for example
        // granted, denied, granted gives false. An empty array leaves result true.
        for (String permission : permissions) {
            if (!result || ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    // Entry point used by the click listener of the permission explanation
    public static void onExplanationClick(PermissionManager manager, SMMapActivity activity, String[] permissions, int requestCode, View view) {
        // The outcome arrives in the activity's permission result callback with the same
        // requestCode.
        manager.requestPermissions(activity, permissions, requestCode, view);
    }

    private void requestPermissions(Activity activity, String[] permissions, int requestCode, View layoutView) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
