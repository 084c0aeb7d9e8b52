// Stand-in for Huawei HMS Core (not served by any registry here): HMS is missing (1) unless a
// test's own call sets it present (0).
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();
    private static boolean present;

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public static void setServicesPresent(boolean isPresent) {
        present = isPresent;
    }

    /**
     * Context ignored here; HMS checks the device.
     */
    public int isHuaweiMobileServicesAvailable(Context context) {
        return present ? 0 : 1;
    }
}
