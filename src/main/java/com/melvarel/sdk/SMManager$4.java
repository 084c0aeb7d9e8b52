package com.melvarel.sdk;

import android.os.Bundle;

/**
 * The bundle is parsed again after the key arrives, so SMNotificationMessage can decrypt it with
 * SMManager.encryptionKey.
 */
class SMManager$4 implements SMCallback {
	public final OnSMNotificationMessageRetrieved retrieved;
	public final Bundle bundle;

	public SMManager$4(Bundle bundle, OnSMNotificationMessageRetrieved onSMNotificationMessageRetrieved) {
		this.bundle = bundle;
		this.retrieved = onSMNotificationMessageRetrieved;
	}

	@Override
	public void onSuccess(String output) {
		SMNotificationMessage smNotificationMessage = new SMNotificationMessage(this.bundle);
		this.retrieved.onSuccess(smNotificationMessage);
	}

	@Override
	public void onError(int statusCode, Exception exception) {
		SMLog.e("SM_SDK", "Error while retrieving the security key", exception);
		this.retrieved.onError(exception);
	}
}
