package com.melvarel.sdk;

/**
 * Receives the notification message that an intent carries.
 */
public interface OnSMNotificationMessageRetrieved {
    void onSuccess(SMNotificationMessage message);

    /**
     * Called instead of onSuccess; no message is delivered with it.
     */
    void onError(Exception exception);
}
