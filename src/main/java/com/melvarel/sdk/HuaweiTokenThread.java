/*
 * Fetches the Huawei push token on a background thread and registers a non-empty result through
 * RegistrationManager.registerToken. The app id comes from the AGConnect options of the given
 * context. Every failure is caught and logged by its kind, so run never throws.
 */
package com.melvarel.sdk;

import android.content.Context;

import com.huawei.agconnect.AGConnectOptions;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;

class HuaweiTokenThread extends Thread {
	public final Context context;

	public HuaweiTokenThread(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void run() {
		try {
			SMLog.i("SM_SDK", "Fetching Huawei token...");
			AGConnectOptions options = SMManager.newAGConnectOptionsBuilder().build(context);
			String appId = options.getString("client/app_id");
			HmsInstanceId hmsInstanceId = SMManager.getHmsInstanceId(context);
			// The token is requested for the configured app id with scope "HCM". A null or empty
			// result is only logged below and is not registered.
			String token = hmsInstanceId.getToken(appId, "HCM");
			SMLog.i("SM_SDK", "Huawei token:" + token);
			if (token != null && !token.equals("")) {
				RegistrationManager.registerToken(context, token);
			} else {
				SMLog.d("SM_SDK", "Result of Huawei token fetch is empty");
			}
		} catch (NoClassDefFoundError e) {
			SMLog.e("SM_SDK",
					"Huawei token retrieval failed, a dependency might be missing", e);
		} catch (NullPointerException e) {
			SMLog.e("SM_SDK",
					"Huawei token retrieval failed, this can happen when \"apply plugin: 'com.huawei.agconnect'\" is missing from the app gradle file",
					e);
		} catch (ApiException e) {
			SMLog.e("SM_SDK",
					"Huawei token retrieval failed, this can happen when you are not connected in AppGallery on the device you are using",
					e);
		} catch (Exception e) {
			SMLog.e("SM_SDK", "Huawei token retrieval failed", e);
		}
	}
}
