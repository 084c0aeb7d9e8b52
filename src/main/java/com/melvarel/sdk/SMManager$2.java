package com.melvarel.sdk;

import org.json.JSONObject;

/**
 * A key that fails to parse is stored as "" and still passed to onSuccess.
 */
class SMManager$2 implements SMCallback {
	public final SMManager manager;
	public final SMCallback callback;

	public SMManager$2(SMManager smManager, SMCallback pCallback) {
		this.manager = smManager;
		this.callback = pCallback;
	}

	@Override
	public void onSuccess(String output) {
		String string;
		try {
			JSONObject obj = new JSONObject(output);
			string = obj.getString("EncryptionKey");
		} catch (Exception e) {
			SMLog.e("SM_SDK", "Error while parsing the json containing the security key", e);
			string = "";
		}
		SMManager.encryptionKey = string;
		this.callback.onSuccess(string);
	}

	@Override
	public void onError(int statusCode, Exception exception) {
		SMLog.e("SM_SDK", "Could not retrieve the security key", exception);
		this.callback.onError(statusCode, exception);
	}
}
