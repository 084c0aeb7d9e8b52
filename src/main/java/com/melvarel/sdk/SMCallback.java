package com.melvarel.sdk;

/**
 * Result of a call to the SDK's web service; a status code of 0 means that nothing was sent.
 */
public interface SMCallback {
    /**
     * result may be an empty string even on success.
     */
    void onSuccess(String result);

    void onError(int statusCode, Exception exception);
}
