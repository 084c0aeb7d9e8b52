package com.melvarel.sdk;

import android.util.Log;

/**
 * The SDK's logger: debug and info lines only when {@link SMManager#DEBUG} is set, errors always.
 */
public final class SMLog {
    private SMLog() {}

    public static void d(String tag, String msg) {
        // String.valueOf passes a null message on as the text null.
        if (SMManager.DEBUG) Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (SMManager.DEBUG) Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable throwable) {
        // Errors ignore DEBUG, so they are logged in every build.
        Log.e(tag, String.valueOf(msg), throwable);
    }
}
