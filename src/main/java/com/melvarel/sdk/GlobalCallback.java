package com.melvarel.sdk;

/**
 * Internal use only. Called once a background step (a cache read, a fetch) has its result.
 */
public interface GlobalCallback {
    /**
     * result is untyped; each receiver casts it to what its step sends.
     */
    void onAfterProcess(Object result);
}
