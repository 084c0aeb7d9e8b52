/*
 * Base for in-app managers, keyed by the inAppType string passed in by the subclass. It stores the
 * last fetch time under inAppType plus "LastFetch" through StorageManager and decides from an
 * SMInAppRefreshType whether a new fetch is due. It also creates its WebServiceManager on first
 * use and offers a static local-broadcast helper.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import java.io.Serializable;

abstract class InAppManager {
    private final String inAppType;
    private final String LAST_FETCH = "LastFetch";
    private WebServiceManager webServiceManager;

    public InAppManager(String inAppType) {
        this.inAppType = inAppType;
    }

    /**
     * Returns the web service manager, created on first use.
     *
     * @return the web service manager.
     */
    public final WebServiceManager getWebServiceManager() {
        if (webServiceManager == null) {
            webServiceManager = new WebServiceManager();
        }
        return this.webServiceManager;
    }

    public static void sendBroadcast(Context context, String broadcast, String key, Serializable obj) {
        Intent intentMessages = new Intent(broadcast);
        intentMessages.putExtra(key, obj);
        SMLog.i("SM_SDK", "Sending broadcast ".concat(broadcast));
        SMLocalBroadcastManager.sendLocalBroadcast(context, intentMessages);
    }

    /**
     * Check if a fetch is due and return the last fetch time (0 if never fetched) or -1.
     */
    public final long getLastFetchIfDue(Context context, SMInAppRefreshType refreshType) {
        if (refreshType != null && refreshType != SMInAppRefreshType.None) {
            long refreshInterval = 0;
            switch (refreshType) {
                case Minutely:
                    refreshInterval = DateUtils.MINUTE_IN_MILLIS;
                    break;
                case Hourly:
                    refreshInterval = DateUtils.HOUR_IN_MILLIS;
                    break;
                case Daily:
                    refreshInterval = DateUtils.DAY_IN_MILLIS;
                    break;
            }
            long lastFetch = 0;
            String lastFetchStr = StorageManager.getStoredString(context, inAppType + LAST_FETCH);
            // An empty stored value means never fetched, which returns 0 so a fetch is due at
            // once.
            if (!"".equals(lastFetchStr)) {
                lastFetch = Long.parseLong(lastFetchStr);
            }
            if (lastFetch == 0) {
                return 0;
            }
            // Example with Hourly: a fetch stored 90 minutes ago is 5,400,000 ms old, above
            // 3,600,000, so its time is returned; one 30 minutes ago gives -1. None or a null type
            // always gives -1.
            if ((System.currentTimeMillis() - lastFetch) > refreshInterval) {
                return lastFetch;
            }
        }
        return -1;
    }

    /**
     * Store the last fetch time.
     */
    public final void saveLastFetch(Context context, long lastFetch) {
        // Stored as decimal text, which getLastFetchIfDue parses back with Long.parseLong.
        StorageManager.saveString(context, inAppType + LAST_FETCH, String.valueOf(lastFetch));
    }
}
