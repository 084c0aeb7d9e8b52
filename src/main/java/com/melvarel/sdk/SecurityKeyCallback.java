/*
 * Parses the "EncryptionKey" field from the server response, stores it in SMManager.encryptionKey
 * and passes it to the wrapped callback. A parse failure stores and passes the empty string, still
 * through onSuccess. Errors are logged and forwarded. Both paths call the callback without a null
 * check, so it must be non-null.
 */
package com.melvarel.sdk;

import org.json.JSONObject;

class SecurityKeyCallback implements SMCallback {
	public final SMManager manager;
	public final SMCallback callback;

	public SecurityKeyCallback(SMManager smManager, SMCallback callback) {
		this.manager = smManager;
		this.callback = callback;
	}

	@Override
	public void onSuccess(String output) {
		String key;
		try {
			JSONObject obj = new JSONObject(output);
			key = obj.getString("EncryptionKey");
		} catch (Exception e) {
			SMLog.e("SM_SDK", "Error while parsing the json containing the security key", e);
			key = "";
		}
		SMManager.encryptionKey = key;
		this.callback.onSuccess(key);
	}

	@Override
	public void onError(int statusCode, Exception exception) {
		SMLog.e("SM_SDK", "Could not retrieve the security key", exception);
		this.callback.onError(statusCode, exception);
	}
}
