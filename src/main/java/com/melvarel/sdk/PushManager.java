/*
 * Decides what happens to an incoming push payload. handlePush drops payloads without a body,
 * reports reception, and stops on hidden or disabled pushes. It caches and publishes the message
 * when its content is readable. A plain message arriving while the app is open with automatic
 * display is shown at once, after a key fetch if it is encrypted; a message with media or a
 * missing key goes to a network-bound worker, and the rest become a system notification.
 * processNotificationMessage and displayNotification are shared with the key-fetch callback, and
 * the static helpers build the work requests.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * This class handles the push messages. It can receive message from GCM.
 * It breaks down the message and display the push if needed.
 * It tracks push received events.
 */
class PushManager {

    public final void handlePush(Context context, Bundle extras, SMNotificationMessage message) {

        SMLog.i("SM_SDK", "Push about to be treated");

        // This is captured before any work, so the choice between in-app display and a system
        // notification reflects the state when the push arrived; zero started activities counts as
        // the app not being open.
        boolean appNotOpened = SMManager.getInstance().getApplicationStateHandler().startedActivityCount == 0;

        WebServiceManager webservice = new WebServiceManager();
        // A null message, which the receiver passes when the intent has no extras, ends here with
        // nothing sent.
        if(message == null || message.messageBody == null || message.messageBody.equals("")) {
            SMLog.d("SM_SDK", "Not the payload of a Pushline push, nothing is done.");
            return;
        }

        //Send the analytics event
        webservice.sendEvent(context, new SMEventPushReceived(message.messageId, message.logicalType, message.properties));

        // The push not displayable, just stop here
        if (message.displayType == NotificationMessage.DisplayType.Hidden) {
            return;
        }

        if (message.messageType == SMMessageType.Hidden || message.messageType == SMMessageType.Undefined) {
            return;
        }

        if (!SMManager.getInstance().areNotificationEnabled()) {
            return;
        }

        // An encrypted message is not cached here; on the in-app path it is processed in the
        // key-fetch callback below.
        if(!message.keyMissing) {
            processNotificationMessage(context, extras, message);
        }

        // The immediate in-app path needs all of these: an open app, a display type other than
        // NotificationOnly, automatic display, an absent or simple main button, no secondary
        // buttons and no media URL. Failing any one falls through to the notification branch
        // below.
        if (!appNotOpened && message.displayType != NotificationMessage.DisplayType.NotificationOnly && SMManager.remoteMessageDisplayType == SMRemoteMessageDisplayType.Automatic) {
            if (message.mainButton == null || message.mainButton.action == SMLinkAction.simple) {
                if (message.buttons2 == null || message.buttons2.length <= 0) {
                    if (message.mediaUrl == null || message.mediaUrl.equals("")) {
                        // We need to decrypt the message, so fetch the security key to decrypt the content
                        if (message.keyMissing) {
                            SMLog.i("SM_SDK", "The message needs decrypting");
                            SMManager.getInstance().fetchSecurityKey(new SMCallback() {
                                @Override
                                public void onSuccess(String result) {
                                    // Once the key fetch succeeds, the message is rebuilt from the
                                    // original extras, then cached and displayed.
                                    SMNotificationMessage message = new SMNotificationMessage(extras);
                                    processNotificationMessage(context, extras, message);
                                    displayNotification(context, extras, message);
                                }

                                @Override
                                public void onError(int statusCode, Exception error) {
                                    SMLog.e("SM_SDK", "Error while retrieving the security key", error);
                                    // A worker fetches the key again once the network allows it.
                                    Data.Builder data = NotificationMessage.toData(extras);
                                    // The raw extras become the worker input, flagged so the
                                    // worker knows the content is still encrypted.
                                    data.putBoolean("NeedsDecryption", true);
                                    getWorkManager(context).enqueue(newOneTimeWorkRequestBuilder().setInputData(data.build())
                                            .setConstraints(newConstraintsBuilder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build());
                                }
                            });
                            // Returning here keeps the message from also reaching the notification
                            // branch while the key fetch is pending.
                            return;
                        }
                        // Just display the message
                        displayNotification(context, extras, message);

                        return;
                    }
                }
            }
        }

        // Reached when the app is closed or when the in-app conditions above failed; with the app
        // open and a display type of None, nothing is shown.
        if (appNotOpened || SMManager.remoteMessageDisplayType != SMRemoteMessageDisplayType.None) {
            // Media must be downloaded and a missing key must be fetched, so both go through a
            // worker that waits for a network connection.
            if (!(message.mediaUrl == null || message.mediaUrl.equals("")) || message.keyMissing) {
                WorkManager workManager = null;

                try {
                    workManager = getWorkManager(context);
                }
                catch (NoClassDefFoundError error) {
                    // Catching NoClassDefFoundError makes a missing WorkManager library end in a
                    // log entry instead of a crash, and the push is then dropped.
                    SMLog.e("SM_SDK", "WARNING: The Pushline SDK cannot instantiate the androidx.work.WorkManager class, are you missing the 'androidx.work:work-runtime' dependency?", error);
                }

                if (workManager != null) {
                    try {
                        SMLog.d("SM_SDK", "Schedule a worker to create the notification");

                        OneTimeWorkRequest.Builder oneTimeWorkRequestBuilder = newOneTimeWorkRequestBuilder();
                        Constraints.Builder constraintsBuilder = newConstraintsBuilder();

                        Data.Builder data = NotificationMessage.toData(extras);
                        data.putBoolean("NeedsDecryption", message.keyMissing);

                        //Set the network as the constraint
                        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);

                        oneTimeWorkRequestBuilder.setInputData(data.build());
                        oneTimeWorkRequestBuilder.setConstraints(constraintsBuilder.build());
                        oneTimeWorkRequestBuilder.setInitialDelay(0, TimeUnit.MILLISECONDS);
                        // Failed runs retry after a delay that grows linearly from 3 seconds, for
                        // example 3 s, then 6 s, then 9 s.
                        oneTimeWorkRequestBuilder.setBackoffCriteria(BackoffPolicy.LINEAR, 3000L, TimeUnit.MILLISECONDS);

                        // The message body is the unique work name, so a repeat of the same body
                        // is chained after the pending request instead of replacing it.
                        workManager.enqueueUniqueWork(message.messageBody, ExistingWorkPolicy.APPEND, oneTimeWorkRequestBuilder.build());
                        SMLog.d("SM_SDK", "Worker enqueued");
                    }
                    catch (Exception error) {
                        SMLog.e("SM_SDK", "Error while creating a worker", error);
                    }
                }

                return;
            }
            // Messages with no media and no missing key become a system notification directly.
            new SMNotificationManager().showNotificationWithoutCallback(context, message, extras);
        }
    }

    /**
     * Saves the raw extras and publishes the message to observers only while an activity is
     * started. It also copies the message into the in-app cache when that option is on, unless the
     * message is NotificationOnly or the clear policy is None.
     */
    public static void processNotificationMessage(Context context, Bundle extras, SMNotificationMessage message){

        CacheManager cacheManager = SMManager.getInstance().getCacheManager();
        cacheManager.saveNotificationBundle(context, extras);

        if (SMManager.getInstance().getApplicationStateHandler().startedActivityCount != 0) {
            SMObserverManager observerManager = SMManager.getInstance().getObserverManager();
            if (observerManager.pushReceived == null) {
                observerManager.pushReceived = SMObserverManager.createLiveEvent();
            }
            observerManager.pushReceived.postValue(message);
        }

        if (message.displayType != NotificationMessage.DisplayType.NotificationOnly) {
            if (SMManager.addInAppMessageFromPush) {
                SMInAppMessage inAppMessage = new SMInAppMessage(message);

                // Add the in-app message in the cache
                SMLog.i("SM_SDK", "In-app message from push notification copied to In-app message cache");
                if (cacheManager.clearPolicy() != SMClearCache.None) {
                    // The reception date is set to now; entries are keyed by id, so a message with
                    // the same id replaces the older one, and the cache is written back at once.
                    inAppMessage.receptionDate = System.currentTimeMillis();
                    cacheManager.inAppMessageCache.put(inAppMessage.id, inAppMessage);
                    cacheManager.saveInAppMessagesCache(context);
                }
            }
        }
    }

    /**
     * Uses the given context when it is an activity, otherwise the activity the state handler
     * records as current; with neither, it falls back to a system notification.
     */
    public static void displayNotification(Context context, Bundle extras, SMNotificationMessage message){
        Activity activity = null;
        if(context instanceof Activity) {
            activity = (Activity) context;
        }else{
            SMLog.d("SM_SDK", "Retrieving current activity from ApplicationStateHandler");
            activity = SMManager.getInstance().getApplicationStateHandler().currentActivity;
        }

        if(activity != null) {
            NotificationMessageDisplayer.displayMessage(activity, message);
        }
        else {
            // show as a notification
            new SMNotificationManager().showNotificationWithoutCallback(context, message, extras);
        }
    }

    public static Constraints.Builder newConstraintsBuilder() {
        return new Constraints.Builder();
    }

    public static OneTimeWorkRequest.Builder newOneTimeWorkRequestBuilder() {
        // Every request built here runs SMNotificationListenableWorker.
        return new OneTimeWorkRequest.Builder(SMNotificationListenableWorker.class);
    }

    public static WorkManager getWorkManager(Context context){
        // The instance is looked up with the application context whatever context the caller
        // passes.
        return WorkManager.getInstance(context.getApplicationContext());
    }
}
