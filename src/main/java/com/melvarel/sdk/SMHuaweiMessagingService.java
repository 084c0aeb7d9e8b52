/*
 * Receives push messages and new tokens from Huawei's messaging service. The data string of a
 * message is parsed twice: once into an SMNotificationMessage and once into a Bundle of selected
 * keys, and both then go to PushManager.handlePush. A new token is passed to RegistrationManager
 * only when token fetching is allowed and Huawei services are selected.
 */
package com.melvarel.sdk;

import android.os.Bundle;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import org.json.JSONObject;

public class SMHuaweiMessagingService extends HmsMessageService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        final String messageData = message.getData();
        final PushManager pushManager = new PushManager();
        final SMNotificationMessage pushMessage = new SMNotificationMessage(messageData);
        final Bundle bundle = new Bundle();
        // The keys aps and sm must be present. If either is missing, or the data is not JSON, the
        // exception is logged and handlePush still runs with whatever keys were copied so far,
        // possibly none.
        try {
            final JSONObject pushData = new JSONObject(messageData);
            bundle.putString("aps", pushData.getString("aps"));
            bundle.putString("sm", pushData.getString("sm"));
            // The optional keys are copied only when they are present and not JSON null.
            if (!pushData.isNull("pushType")) {
                bundle.putString("pushType", pushData.getString("pushType"));
            }
            if (!pushData.isNull("pushMedia")) {
                bundle.putString("pushMedia", pushData.getString("pushMedia"));
            }
            if (!pushData.isNull("btn")) {
                bundle.putString("btn", pushData.getString("btn"));
            }
            if (!pushData.isNull("mainAction")) {
                bundle.putString("mainAction", pushData.getString("mainAction"));
            }
        }
        catch (Exception e) {
            SMLog.e("SM_SDK", "Could not create a bundle from the json string", e);
        }
        pushManager.handlePush(this, bundle, pushMessage);
    }

    @Override
    public void onNewToken(String token, Bundle bundle) {
        if (!SMManager.doNotFetchToken && SMManager.useHuaweiServices) {
            SMLog.i("SM_SDK", "Token retrieved by HmsMessageService");
            RegistrationManager.registerToken(this, token);
        }
    }
}
