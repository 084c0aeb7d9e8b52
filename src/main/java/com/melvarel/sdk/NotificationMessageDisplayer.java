/*
 * Shows an in-app message on top of a given activity and records that it was opened. It first
 * announces the display through a local broadcast and a live event. It then picks a screen by
 * message type: one viewer activity for web, HTML, image and pass content, a map activity unless
 * Huawei services are in use, and a dialog for every other type. After that it sends an opened
 * event and, for in-app messages, marks the message read.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * This class handles the opening of the notification from the push
 */
class NotificationMessageDisplayer {

    /**
     * The activity hosts the display; its application context is used for the broadcast, the
     * intents and the web call.
     */
    public static void displayMessage(Activity activity, InternalInAppMessage message) {

        Context context = activity.getApplicationContext();

        // Notify the app that a message is about to be displayed
        Intent willDisplayIntent = new Intent("SMEventWillDisplayNotification");
        SMLog.i("SM_SDK", "Sending broadcast SMEventWillDisplayNotification");
        SMLocalBroadcastManager.sendLocalBroadcast(context, willDisplayIntent);

        SMObserverManager observerManager = SMManager.getInstance().getObserverManager();
        // The live event is created on first use; posting null only signals that a message is
        // being shown and carries no payload.
        if (observerManager.displayedMessage == null) {
            observerManager.displayedMessage = SMObserverManager.createLiveEvent();
        }
        observerManager.displayedMessage.postValue(null);

        // Display the right in-app message.
        switch (message.messageType) {
            case Url:
            case Html:
            case Image:
            case Passbook:
                // Four content types share one viewer activity; the message travels as the
                // "Notification" extra and request code 1 is used for the result.
                Intent viewIntent = new Intent(context, SMViewActivity.class);
                viewIntent.putExtra("Notification", message);
                activity.startActivityForResult(viewIntent, 1);
                break;
            case Map:
                // With Huawei services the map case only logs, so no screen opens, but the opened
                // event below is still sent.
                if (SMManager.useHuaweiServices) {
                    SMLog.d("SM_SDK", "Maps are not supported with Huawei services");
                }
                else {
                    Intent mapIntent = new Intent(context, SMMapActivity.class);
                    mapIntent.putExtra("Notification", message);
                    activity.startActivityForResult(mapIntent, 1);
                }
                break;
            default:
                DialogFragment dialogFragment = SMDialogFragment.newInstance(message);
                // Only a FragmentActivity gives a fragment manager; a ComponentActivity uses SMDialogKt
                // instead, and others show nothing.
                if( activity instanceof FragmentActivity) {
                    dialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), "dialog");
                } else if (activity instanceof ComponentActivity){
                    SMDialogKt.openDialog(message);
                } else {
                    SMLog.d("SM_SDK", "Could not show the dialog as the activity is not compatible with androidx");
                }
                break;
        }

        //Send analytics event
        WebServiceManager webService = new WebServiceManager();
        // This runs after whichever branch was taken, including the ones that showed nothing.
        webService.sendEvent(context, new SMEventPushOpened(message.messageId, message.logicalType, message.properties));

        //Mark the notification as read as the user has viewed it
        if(message.logicalType == BaseMessage.LogicalType.inAppMessage) {
            InAppMessageManager inAppMessageManager = new InAppMessageManager();
            // The cast requires any message with the in-app logical type to be an SMInAppMessage
            // instance.
            inAppMessageManager.markAsRead(context, (SMInAppMessage) message);
        }
    }
}
