/*
 * Device-level helpers: heuristic emulator detection from Build properties, opening URLs or the
 * store page through implicit intents, and reading locale, notification and connectivity state.
 * The static methods need only a Context. The instance methods create a NotificationManagerCompat
 * or ConnectivityManager on first call and keep it, so one instance reuses them across calls.
 */
package com.melvarel.sdk;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

class DeviceManager {
    private ConnectivityManager connectivityManager;
    private NotificationManagerCompat notificationManager;

    public static boolean isEmulator(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Because && binds tighter than ||, the sdk_gphone_ fingerprint test counts only when all
        // six of its conditions hold together. Every other test, and a null Android ID, returns
        // true on its own.
        return    Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || Build.FINGERPRINT.startsWith("google/sdk_gphone_")
                && Build.FINGERPRINT.endsWith(":user/release-keys")
                && Build.MANUFACTURER.equals("Google")
                && Build.PRODUCT.startsWith("sdk_gphone_")
                && Build.BRAND.equals("google")
                && Build.MODEL.startsWith("sdk_gphone_")
                || Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || (Build.MANUFACTURER.contains("Genymotion"))
                || (Build.PRODUCT.contains("sdk_google")
                || Build.PRODUCT.contains("google_sdk")
                || Build.PRODUCT.contains("sdk")
                || Build.PRODUCT.contains("sdk_x86")
                || Build.PRODUCT.contains("vbox86p")
                || Build.PRODUCT.contains("emulator")
                || Build.PRODUCT.contains("simulator"))
                || ("QC_Reference_Phone".equals(Build.BOARD) && !"Xiaomi".equals(Build.MANUFACTURER))
                || Build.HOST.startsWith("Build")
                || androidId == null;
    }

    public static void openUrl(Context context, String url) {
        Intent intentOpenUrl = new Intent();
        intentOpenUrl.setAction(Intent.ACTION_VIEW);
        intentOpenUrl.setData(Uri.parse(url));
        try {
            // Any failure to start the activity, such as no app handling the URI, is logged and
            // swallowed instead of thrown.
            context.startActivity(intentOpenUrl);
        } catch (Exception ex) {
            SMLog.d("SM_SDK", "No app found to open this URL");
        }
    }

    public static void openPlayStore(Context context, String packageName) {
        try {
            // Tries the market: scheme first; if that throws, falls back to the web store page
            // through openUrl, which swallows its own start failure.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (Exception ex) {
            openUrl(context, "http://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    @TargetApi(24)
    private String getLanguageForNougatAndOver(Context context) {
        // Only the first configured locale counts, and only its language code is returned, e.g.
        // "fr" for a French-France locale.
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    @TargetApi(24)
    private String getLocaleForNougatAndOver(Context context) {
        // Locale.toString joins language and country, so a French-France locale gives "fr_FR".
        return context.getResources().getConfiguration().getLocales().get(0).toString();
    }

    public final boolean isNotificationEnabled(Context context) {
        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(context);
        }
        if (notificationManager.areNotificationsEnabled()) {
            NotificationChannel channel = notificationManager.getNotificationChannel("SMChannel001");
            // With notifications enabled, a missing SMChannel001 channel counts as enabled. An
            // existing one counts as enabled unless its importance is IMPORTANCE_NONE.
            return channel != null ? channel.getImportance() != NotificationManager.IMPORTANCE_NONE : true;
        } else {
            return false;
        }
    }

    public final String getLocale(Context context) {
        return getLocaleForNougatAndOver(context);
    }

    public final boolean isInternetAvailable(Context context) {
        if (connectivityManager == null) {
            // Uses the application context so the cached manager does not hold on to an activity.
            connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
        // With no active network the capabilities are null and the result is false. Otherwise it
        // reports whether the network declares internet capability, not whether access was
        // validated.
        return networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public DeviceManager() {}
}
