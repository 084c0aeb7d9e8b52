package com.melvarel.sdk;

/**
 * How often in-app messages or contents are fetched; None never fetches.
 */
public enum SMInAppRefreshType {
    /**
     * None turns fetching off; the others set the fetch interval.
     */
    None, Minutely, Hourly, Daily
}
