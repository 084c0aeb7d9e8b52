package com.melvarel.sdk;

/**
 * Asked before the SDK shows an in-app message that a push carries; false keeps it from showing.
 */
public interface SMInAppMessageDisplay {
    /**
     * Return true to let the SDK show the message as usual.
     */
    boolean onBeforeDisplay(SMInAppMessage message);
}
