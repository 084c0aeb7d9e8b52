// Stand-in for Huawei HMS Core (not served by any registry here): gives the app a push token as
// HMS Core would, one per app id, kept for the app until it is reinstalled.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;

import java.security.SecureRandom;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    /**
     * HMS Core's getToken must not run on the main thread; this stub doesn't check.
     */
    public String getToken(String appId, String scope) throws ApiException {
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) != 0) {
            throw new ApiException(907135000, "HMS Core is not available");
        }
        if (appId == null || appId.isEmpty()) {
            throw new ApiException(907135001, "missing app id");
        }
        SharedPreferences prefs = context.getSharedPreferences("hms_instance_id", Context.MODE_PRIVATE);
        String key = appId + "/" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            byte[] bytes = new byte[48];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder("IQAAAACy");
            for (byte b : bytes) hex.append(String.format("%02x", b));
            token = hex.toString();
            prefs.edit().putString(key, token).apply();
        }
        return token;
    }
}
