package com.melvarel.sdk;

/**
 * What a push does while the app is in front: Automatic shows it in the app, None shows nothing.
 */
public enum SMRemoteMessageDisplayType {
    /**
     * Renaming a constant breaks apps that set it.
     */
    Automatic, None
}
