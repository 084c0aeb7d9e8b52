package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import f.n_2;

import o0.E_2;
import o0.t_2;

/**
 * This class handles the opening of the notification from the push
 */
class NotificationMessageDisplayer {

    /**
     * Opens the viewer for a message on the given activity: broadcast and observer first, then the
     * type-specific screen or dialog, then the opened event and read marking.
     */
    public static void displayMessage(Activity activity, InternalInAppMessage message) {

        Context context = activity.getApplicationContext();

        // Notify the app that a message is about to be displayed
        Intent willDisplayIntent = new Intent("SMEventWillDisplayNotification");
        SMLog.i("SM_SDK", "Sending broadcast SMEventWillDisplayNotification");
        SMLocalBroadcastManager.sendLocalBroadcast(context, willDisplayIntent);

        SMObserverManager observerManager = SMManager.getInstance().getObserverManager();
        // The observer event is created lazily, so the first display must create it before
        // posting.
        if (observerManager.willDisplayNotification == null) {
            observerManager.willDisplayNotification = SMObserverManager.createLiveEvent();
        }
        observerManager.willDisplayNotification.postValue(null);

        // Display the right in-app message.
        switch (message.messageType) {
            case Url:
            case Html:
            case Image:
            case Passbook:
                Intent viewIntent = new Intent(context, SMViewActivity.class);
                viewIntent.putExtra("Notification", message);
                // Request code 1 is shared by the view and map activities.
                activity.startActivityForResult(viewIntent, 1);
                break;
            case Map:
                // With Huawei services a map message shows nothing, yet the opened event below is
                // still sent.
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
                t_2 dialogFragment = SMDialogFragment.newInstance(message);
                // Only E_2 activities give a fragment manager; n_2 activities use SMDialogKt
                // instead, and others show nothing.
                if( activity instanceof E_2) {
                    dialogFragment.show(((E_2) activity).getSupportFragmentManager(), "dialog");
                } else if (activity instanceof n_2){
                    SMDialogKt.openDialog(message);
                } else {
                    SMLog.d("SM_SDK", "Could not show the dialog as the activity is not compatible with androidx");
                }
                break;
        }

        //Send analytics event
        WebServiceManager webService = new WebServiceManager();
        // The opened event is sent whatever branch ran, even when nothing was shown.
        webService.sendEvent(context, new SMEventPushOpened(message.messageBody, message.logicalType, message.properties));

        //Mark the notification as read as the user has viewed it
        if(message.logicalType == BaseMessage.LogicalType.inAppMessage) {
            InAppMessageManager inAppMessageManager = new InAppMessageManager();
            inAppMessageManager.markAsRead(context, (SMInAppMessage) message);
        }
    }
}
