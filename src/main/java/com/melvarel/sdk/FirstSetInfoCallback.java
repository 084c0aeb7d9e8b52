/*
 * Handles the server's reply to the first SetInfo event. It parses the device id from the JSON.
 * For a non-empty id it stores the id, marks the first SetInfo as sent, posts the id to the
 * observers, retries the failed events, and reloads the in-app content and message caches. The
 * wrapped callback then gets onSuccess with an empty string in every case, even when parsing
 * failed. Errors pass straight through to it.
 */
package com.melvarel.sdk;

import android.app.Application;

import org.json.JSONObject;

class FirstSetInfoCallback implements SMCallback {
	public final SMManager manager;
	public final SMCallback callback;

	public FirstSetInfoCallback(SMManager smManager, SMCallback callback) {
		this.manager = smManager;
		this.callback = callback;
	}

	@Override
	public void onSuccess(String output) {
		SMManager smManager = this.manager;
		StorageManager storageManager = smManager.getStorageManager();
		String id;
		try {
			JSONObject obj = new JSONObject(output);
			id = obj.getString("Id");
		} catch (Exception e) {
			SMLog.e("SM_SDK", "Error while parsing the json returned by the SetInfo", e);
			// A body that does not parse, or that lacks an "Id" field, falls back to the empty
			// string, which skips all of the registration work below.
			id = "";
		}
		if (!id.equals("")) {
			SMManager.firstSetInfoSent = true;
			storageManager.saveString(smManager.application, "SMUniqueID", id);
			storageManager.saveString(smManager.application, "SMFirstSetInfoStatus", "sent");
			SMObserverManager observerManager = smManager.getObserverManager();
			if (observerManager.deviceId == null) {
				observerManager.deviceId = SMObserverManager.createLiveEvent();
			}
			observerManager.deviceId.postValue(id);
			WebServiceManager webServiceManager = smManager.getWebServiceManager();
			Application application = smManager.application;
			webServiceManager.retryFailedEvents(application);
			InAppContentManager contentManager = smManager.getInAppContentManager();
			CacheManager cacheManager = SMManager.getInstance().getCacheManager();
			CallbackDispatcher callback = new CallbackDispatcher(
					contentManager,
					2,
					application
			);
			cacheManager.loadInAppContentCache(application, callback);
			InAppMessageManager messageManager = new InAppMessageManager();
			SMManager.getInstance().getCacheManager().loadInAppMessageCache(application,
					new CallbackDispatcher(messageManager, 3, application));
		}
		if (callback != null) {
			callback.onSuccess("");
		}
	}

	@Override
	public void onError(int statusCode, Exception exception) {
		if (callback != null) {
			callback.onError(statusCode, exception);
		}
	}
}
