package com.melvarel.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * The device's network reaches the internet, as a phone's usually does; Robolectric's default
 * network lacks that capability. A test goes offline with setActiveNetworkInfo(null).
 */
@Implements(ConnectivityManager.class)
public class ShadowOnlineConnectivityManager extends ShadowConnectivityManager {
    @Override
    @Implementation
    protected NetworkCapabilities getNetworkCapabilities(Network network) {
        NetworkCapabilities capabilities = super.getNetworkCapabilities(network);
        // Null capabilities, as with no active network, are passed on as they are. INTERNET is
        // added on every call; startWorkManager adds VALIDATED itself.
        if (capabilities != null) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        return capabilities;
    }
}
