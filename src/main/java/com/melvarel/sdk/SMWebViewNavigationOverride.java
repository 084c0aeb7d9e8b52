package com.melvarel.sdk;

import android.app.Activity;

/**
 * Lets the app decide what happens when the SDK's web view is about to open a URL.
 */
public interface SMWebViewNavigationOverride {
    /**
     * A thrown exception is logged and treated as ResumeNavigation.
     */
    SMWebViewNavigationOption shouldHandleURL(Activity activity, String url);
}
