/*
 * Receives push broadcasts and, unless listening is switched off, turns the intent extras into a
 * notification message and passes both to a new PushManager.
 */
package com.melvarel.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SMBackgroundGcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (!SMManager.doNotListenToPush) {
            PushManager pushManager = new PushManager();
            Bundle extras = intent.getExtras();

            // We get the NotificationMessage from the intent extras
            SMNotificationMessage message = null;
            // Without extras the message stays null, which handlePush treats as a foreign push and
            // ignores.
            if(extras != null) {
                message = new SMNotificationMessage(extras);
            }

            pushManager.handlePush(context, extras, message);
        }
    }
}
