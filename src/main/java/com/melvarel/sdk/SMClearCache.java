package com.melvarel.sdk;

/**
 * How long in-app messages without an expiration date are kept; Auto is Week with in-app
 * messages on, else Day; None keeps no in-app message.
 */
public enum SMClearCache {
    /**
     * None keeps no in-app message; Day to Quarter keep them for that long.
     */
    Auto, None, Day, Week, Month, Quarter
}
