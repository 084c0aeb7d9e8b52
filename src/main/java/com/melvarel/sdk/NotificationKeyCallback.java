/*
 * Resumes a push retrieval that had to wait for the encryption key. On success it rebuilds the
 * SMNotificationMessage from the saved bundle, now that the key has been stored. On failure it
 * logs the exception and forwards it.
 */
package com.melvarel.sdk;

import android.os.Bundle;

class NotificationKeyCallback implements SMCallback {
	public final OnSMNotificationMessageRetrieved retrieved;
	public final Bundle bundle;

	public NotificationKeyCallback(Bundle bundle, OnSMNotificationMessageRetrieved onSMNotificationMessageRetrieved) {
		this.bundle = bundle;
		this.retrieved = onSMNotificationMessageRetrieved;
	}

	@Override
	public void onSuccess(String output) {
		this.retrieved.onSuccess(new SMNotificationMessage(this.bundle));
	}

	@Override
	public void onError(int statusCode, Exception exception) {
		SMLog.e("SM_SDK", "Error while retrieving the security key", exception);
		this.retrieved.onError(exception);
	}
}
