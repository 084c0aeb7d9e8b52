package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * This methods is responsible for handling GCM token:
 *     - storing it in the local storage
 *     - it send the registration event to the API when there is a new token
 */
class RegistrationManager {

    /**
     * Stores the token, sets the default notifications flag, and sends the token to the platform
     * unless it is unchanged and already sent.
     */
    public static void registerToken(final Context context, String token) {
        //Set the default value for the notifications enabled flag if required
        String notificationEnabled = StorageManager.getStoredString(context, "NotificationEnabled");

        //Check if this is a new token
        String oldToken = SMManager.registrationId;
        SMManager.registrationId = token;

        // The default is written only once, when nothing was stored yet.
        if (notificationEnabled.equals("") && SMManager.notificationsEnabled) {
            StorageManager.saveString(context, "NotificationEnabled", "true");
        } else if (notificationEnabled.equals("")) {
            StorageManager.saveString(context, "NotificationEnabled", "false");
        }

        // We set this flag because we don't want other instances to come here
        // Set to true here and back to false when the call to the WebService completes
        if (SMManager.tokenBeingSent == false) {
            SMManager.tokenBeingSent = true;

            // If the entry already exists and is the same, skip sending the token
            if (oldToken != null && oldToken.equals(token)) {

                //Check if we already sent the GCM token
                SharedPreferences sharedPreferences = context.getSharedPreferences("MelvarelSDK", Context.MODE_PRIVATE);
                String tokenSent = sharedPreferences.getString("SMTokenSent", "");

                // An unchanged token is sent again if the last send did not succeed.
                if (tokenSent.equals("true")) {
                    SMLog.i("SM_SDK", "The token didn't change. Current value is "+token);

                    SMManager.tokenBeingSent = false;
                    return;
                }
            }

            //Send the webservice that the user registered
            SMEventSetInfo smEventSetInfo = new SMEventSetInfo();

            StorageManager.saveString(context, "RegistrationID", token);
            // Reset before sending, so a failed send is retried with the next call.
            StorageManager.saveString(context, "SMTokenSent", "false");
            smEventSetInfo.Callback = new SMCallback() {
                @Override
                public void onSuccess(String result) {
                    SMLog.i("SM_SDK", "Token correctly sent to the platform");

                    // Flag that the token has been sent so that we don't re-send it again
                    StorageManager.saveString(context, "SMTokenSent", "true");
                    SMManager.tokenBeingSent = false;
                }

                @Override
                public void onError(int statusCode, Exception error) {
                    SMLog.e("SM_SDK", "Token could not be sent to the platform", error);

                    SMManager.tokenBeingSent = false;
                }
            };

            //Send the event to the webservices
            new WebServiceManager().sendEvent(context, smEventSetInfo);

            // Broadcast the registration token
            Intent intent = new Intent();
            intent.setAction("SMReceivedGCMToken");
            intent.putExtra("SMDataGCMToken", token);
            SMLog.i("SM_SDK", "Sending broadcast SMReceivedGCMToken");
            SMLocalBroadcastManager.sendLocalBroadcast(context, intent);

            SMObserverManager observerManager = SMManager.getInstance().getObserverManager();
            if (observerManager.token == null) {
                observerManager.token = SMObserverManager.createLiveEvent();
            }
            observerManager.token.postValue(token);
        } else {
            // The token being sent stays current, so this one still counts as new at the next call.
            SMManager.registrationId = oldToken;
            SMLog.i("SM_SDK", "The new token is already being managed");
        }
    }
}
