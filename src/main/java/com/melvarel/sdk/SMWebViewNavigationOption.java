package com.melvarel.sdk;

/**
 * The app's answer to a navigation in the SDK's web view.
 */
public enum SMWebViewNavigationOption {
    /**
     * StopNavigation also finishes the activity; an exception from the override counts as
     * ResumeNavigation.
     */
    StopNavigation, ResumeNavigation, StopNavigationAndExecuteDeeplink
}
