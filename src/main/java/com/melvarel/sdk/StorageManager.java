/*
 * Static helpers that read and write string values in the app-private "MelvarelSDK" shared
 * preferences, logging each value as it is saved.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

class StorageManager {
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("MelvarelSDK", Context.MODE_PRIVATE);
    }

    public static String getStoredString(Context context, String key) {
        SharedPreferences preferences = getPreferences(context);

        // A missing key yields "", so callers cannot tell an unset key from an empty value.
        return preferences.getString(key, "");
    }

    public static void saveString(Context context, String key, String value) {
        SharedPreferences preferences = getPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();

        SMLog.d("SM_SDK", "Saving " + key + ": " + value);
        editor.putString(key, value);
        // apply() updates memory at once and writes to disk in the background.
        editor.apply();
    }

    public static void saveBundle(Context context, Bundle bundle, String [] keys) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        // With no key list, every key in the bundle is saved; getString yields null for keys that
        // hold non-String values.
        if (keys == null)
            keys = bundle.keySet().toArray(new String[0]);

        for (String key : keys) {
            String value = bundle.getString(key);

            SMLog.d("SM_SDK", "Saving " + key + ": " + value);
            editor.putString(key, value);
        }
        editor.apply();
    }
}
