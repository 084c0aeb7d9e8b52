/*
 * Builds and posts push notifications and keeps the notification channel in step with the
 * configured id, name and description. displayNotification fills one NotificationCompat builder
 * per instance with title, big-text body, icons, up to three button actions and a tap action from
 * createPendingIntent. It then either posts at once or, for media type "3" with a media URL,
 * starts an image download and posts from the download callback. The returned AfterDownload tells
 * the caller which case happened: non-null means the callback sets the completer later, null means
 * nothing is pending. The callback reads the builder from a field, so each notification needs its
 * own instance.
 */
package com.melvarel.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.ListenableWorker;

class SMNotificationManager {
    /**
     * Written by displayNotification and read again by the download callback through
     * getNotifBuilder; a second displayNotification call on the same instance replaces it before a
     * pending callback reads it.
     */
    private NotificationCompat.Builder notifBuilder;

    public SMNotificationManager() {

    }


    /**
     * Exceptions from build or notify are caught and logged, so the caller never learns that
     * posting failed; notificationId only appears in the log.
     */
    public static void postNotification(Context context, NotificationCompat.Builder notifBuilder, String tag, int notificationId) {
        try {

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            Notification notification = notifBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            SMLog.d("SM_SDK", "Displaying the notification " + notificationId);
            // The system identifies a notification by tag plus id, so with the message id as tag
            // and a fixed id of 0, posting the same message again replaces the earlier
            // notification instead of adding a second one.
            notificationManager.notify(tag, 0, notification);
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Error while trying to display the notification", e);
        }
    }

    /**
     * As of Android API level 26 it is mandatory to define a notification channel to display a notification
     * The default notification channel will only be used if the SMManager.notificationChannelId variable isn't set
     *
     * @param context the current context
     */
    public static void createNotificationChannel(Context context) {
        // If the NotificationChannel class can't be loaded, as on platforms before API 26, no
        // channel is needed and the method returns.
        try {
            Class.forName("android.app.NotificationChannel");
        } catch (Exception e) {
            return;
        }

        String channelId;
        // A non-null, non-empty configured id wins, else "SMChannel001"; displayNotification makes
        // the same choice, so its notifications target the channel set up here.
        if (SMManager.notificationChannelId != null && !"".equals(SMManager.notificationChannelId)) {
            channelId = SMManager.notificationChannelId;
        } else {
            channelId = "SMChannel001";
        }
        NotificationChannel defaultChannel;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        defaultChannel = notificationManager.getNotificationChannel(channelId);
        //If the channel doesn't exist
        if (defaultChannel == null) {
            CharSequence channelName;
            if (SMManager.notificationChannelName != null && !"".equals(SMManager.notificationChannelName)) {
                channelName = SMManager.notificationChannelName;
            } else {
                channelName = "SMDefaultChannel";
            }
            defaultChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            //Configure the notification channel.
            defaultChannel.enableLights(true);
            defaultChannel.setLightColor(Color.GREEN);
            defaultChannel.enableVibration(true);
            // The pattern alternates off and on durations in milliseconds: 0 ms wait, then 250 ms
            // of vibration.
            defaultChannel.setVibrationPattern(new long[]{0, 250});
            defaultChannel.setDescription(SMManager.notificationChannelDescription);
            notificationManager.createNotificationChannel(defaultChannel);
            // Returning here limits the name and description sync below to channels that were
            // already registered.
            return;
        }

        //If the SM channel already exists we want to make sure that the name and description
        //aren't different from the one defined by the user
        boolean changedValues = false;
        String name = defaultChannel.getName() != null ? defaultChannel.getName().toString() : "";
        String description = defaultChannel.getDescription();
        // The name is pushed only when the configured one is non-empty, isn't the default
        // "SMDefaultChannel" and differs; an existing channel named "Promo" with
        // "SMDefaultChannel" configured keeps "Promo".
        if (SMManager.notificationChannelName != null && !"".equals(SMManager.notificationChannelName) && !"SMDefaultChannel".equals(SMManager.notificationChannelName) && !name.equals(SMManager.notificationChannelName)) {
            defaultChannel.setName(SMManager.notificationChannelName);
            changedValues = true;
        }


        // An existing description of null counts as different, so any non-empty configured
        // description is applied.
        if (SMManager.notificationChannelDescription != null && !"".equals(SMManager.notificationChannelDescription) && (description == null || !description.equals(SMManager.notificationChannelDescription))) {
            defaultChannel.setDescription(SMManager.notificationChannelDescription);
            changedValues = true;
        }
        //If the notification channel changed we will update it
        if (changedValues) {
            // Registering a channel under an existing id updates its name and description, leaving
            // the channel's other settings as they are.
            notificationManager.createNotificationChannel(defaultChannel);
        }
    }

    @SuppressLint("LaunchActivityFromNotification")
    private AfterDownload displayNotification(Context context, NotificationMessage message, Bundle pushDataBundle, String imgUrl, CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {


        // On API 33 and above without POST_NOTIFICATIONS, returning null before building makes the
        // worker complete with success, with nothing shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionManager.hasPermissions(context, new String[]{Manifest.permission.POST_NOTIFICATIONS})) {
            SMLog.d("SM_SDK", "The permission to post notifications was not granted, therefore the notification will not be created as it will not display anyway");
            return null;
        }


        SMManager manager = SMManager.getInstance();
        final Bitmap largeIcon = manager.getNotificationLargeIcon();
        // This hash is the request code of the tap intent; messageId must be non-null because this
        // line runs outside every try block.
        final int id = message.messageId.hashCode();
        int color = manager.getNotificationIconColor();
        AfterDownload callback = null;


        try {
            Class<?>[] channelConstructorArgs = new Class[2];
            channelConstructorArgs[0] = Context.class;
            channelConstructorArgs[1] = String.class;


            try {
                // Reflection checks for the Builder(Context, String) constructor; when it is
                // missing, the exception path builds without a channel id.
                NotificationCompat.Builder.class.getConstructor(channelConstructorArgs);

                // A non-null image URL selects "SMChannel002"; both public entry points pass null,
                // so the configured or default channel is the one used.
                if (imgUrl != null) {
                    notifBuilder = new NotificationCompat.Builder(context, "SMChannel002");
                } else {
                    String channelId = "SMChannel001";
                    if (SMManager.notificationChannelId != null && !"".equals(SMManager.notificationChannelId)){
                        channelId = SMManager.notificationChannelId;
                    }
                    notifBuilder = new NotificationCompat.Builder(context, channelId);
                }
            } catch (Exception e) {
                notifBuilder = new NotificationCompat.Builder(context, (String) null);
            }


            try {
                notifBuilder.setSmallIcon(manager.getNotificationSmallIcon());
                if (largeIcon != null) {
                    notifBuilder.setLargeIcon(largeIcon);
                }
                // The body is set both as big text, shown when expanded, and as content text,
                // shown when collapsed.
                notifBuilder.setContentTitle(message.title);
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(message.body);
                notifBuilder.setStyle(bigTextStyle);
                notifBuilder.setContentText(message.body);

                // A color of 0 means none is configured and the builder keeps its own.
                if (color != 0) {
                    notifBuilder.setColor(color);
                }

            } catch (Exception e) {
                SMLog.e("SM_SDK", "An error occurred while creating the notification", e);
                // The callback is still null here, so the caller treats the failure as nothing
                // pending and completes the work.
                return callback;
            }


            //Add an action for each of the first three buttons
            int i = 0;
            try {

                // Only the first three buttons become actions while i keeps counting; with five
                // buttons, three are added and i ends at 5. Each request code is the hash of the
                // button id, so buttons with different ids get separate PendingIntents.
                if (message.buttons2 != null) {
                    for (SMNotificationButton button : message.buttons2) {
                        if (i < 3) {
                            notifBuilder.addAction(new NotificationCompat.Action(0, button.label, createPendingIntent(context, true, button.id.hashCode(), button, message, pushDataBundle)));
                        }
                        i++;
                    }
                }
                //The content intent handles a touch on the notification itself
                notifBuilder.setContentIntent(createPendingIntent(context, false, id, message.mainButton, message, pushDataBundle));

                //setAutoCancel allows to remove the notification after it has been touched
                notifBuilder.setAutoCancel(true);

                // mediaType must be non-null whenever mediaUrl is non-empty, since toLowerCase is
                // called on it; only "3" starts a download, any other value falls through to the
                // immediate post.
                if (message.mediaUrl != null && !message.mediaUrl.equals("")) { //If a URL has been defined we will download it and display it

                    switch (message.mediaType.toLowerCase()) {
                        case "3":
                            callback = new AfterDownload() {
                                @Override
                                public void onAfterDownload(Bitmap image) {
                                    SMLog.i("SM_SDK", "onAfterDownload...");
                                    if (image != null) {
                                        SMLog.i("SM_SDK", "Image downloaded correctly");
                                        NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();

                                        pictureStyle.bigPicture(image);

                                        pictureStyle.bigLargeIcon(largeIcon);

                                        // The downloaded image also becomes the collapsed large
                                        // icon, while the expanded picture keeps the configured
                                        // large icon.
                                        getNotifBuilder(SMNotificationManager.this).setLargeIcon(image);

                                        getNotifBuilder(SMNotificationManager.this).setStyle(pictureStyle);
                                    }
                                    // Without an image the notification is posted as text.
                                    postNotification(context, getNotifBuilder(SMNotificationManager.this), message.messageId, id);
                                    // The completer is null when reached through
                                    // showNotificationWithoutCallback; otherwise this is where the
                                    // worker's future completes.
                                    if (completer != null) {
                                        completer.set(ListenableWorker.Result.success());
                                    }
                                }
                            };
                            // The URL and the callback go to the download; posting waits for
                            // onAfterDownload.
                            new DownloadImage().execute(message.mediaUrl, callback);

                            break;
                    }
                }
                // A non-null return tells the caller the completer will be set by the callback, so
                // the worker returns without setting success itself.
                if (callback != null) {
                    return callback;
                }
                postNotification(context, notifBuilder, message.messageId, id);
                // Null here means the notification is already posted and the caller must complete
                // the work.
                return null;

            } catch (Exception e) {
                SMLog.e("SM_SDK", "An error occurred while creating the notification", e);
                // Returns whatever callback exists: null if the failure came before the download
                // started, so the caller completes; non-null if after, so the caller keeps waiting
                // on the callback.
                return callback;
            }

        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while creating the notification", e);
            return null;
        }


    }

    /**
     * @param context          The current context
     * @param forButton        true if the intent is created for one of the notification buttons, false for the notification itself
     * @param notificationRequestCode     The request code of the PendingIntent
     * @param button           The button the intent is created for
     * @param notificationMessage     The push message received
     * @param pushDataBundle     The Bundle received from the push payload
     * @return a PendingIntent to execute the action of the button
     */
    public static PendingIntent createPendingIntent(Context context, boolean forButton, int notificationRequestCode, SMNotificationButton button, NotificationMessage notificationMessage, Bundle pushDataBundle) {
        PendingIntent pendingIntent = null;
        Intent intent = new Intent();

        // True for a tap on the body with no display type, or for any intent whose display type is
        // ShowInApp; a button whose message has a null display type gets false.
        intent.putExtra("DisplayMessage", ((!forButton && notificationMessage.displayType == null) || notificationMessage.displayType == NotificationMessage.DisplayType.ShowInApp));
        intent.putExtra("NotificationId", notificationMessage.messageId);

        // The whole push payload is copied so the receiving activity or receiver gets the original
        // data alongside the extras above.
        intent.putExtras(pushDataBundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);


        if (forButton && button != null) {
            intent.putExtra("buttonId", button.id);
        }


        // A simple action is delivered as a broadcast to SMNotificationButtonActionReceiver, so no
        // activity starts.
        if (forButton && button != null && button.action == SMLinkAction.simple) {
            //A simple button action is handled by a broadcast receiver so that no UI is shown
            intent.setClass(context, SMNotificationButtonActionReceiver.class);
            // FLAG_ONE_SHOT lets the intent fire once and FLAG_IMMUTABLE stops the sender from
            // changing its extras; distinct request codes keep PendingIntents from overwriting
            // each other's extras.
            pendingIntent = PendingIntent.getBroadcast(context, notificationRequestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            // A deeplink gets ACTION_VIEW on button.value with no explicit class, so the system
            // resolves the target; this holds for the tap action too when the main button is a
            // deeplink.
            if (button != null && button.action == SMLinkAction.deeplink) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(button.value));
            } else {
                intent.setClass(context, SMManager.NOTIFICATION_ACTIVITY);
            }

            // When the handler counts no started activity, TaskStackBuilder adds the parent
            // activities so Back leads into the app rather than out of it.
            if (SMManager.getInstance().getApplicationStateHandler().startedActivityCount == 0) {
                //Build the back stack of the parent activities
                pendingIntent = TaskStackBuilder.create(context).addNextIntentWithParentStack(intent).getPendingIntent(notificationRequestCode, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(context, notificationRequestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            }


        }


        return pendingIntent;
    }

    /**
     * Static accessor through which the anonymous download callback reaches the builder of its
     * manager.
     */
    public static NotificationCompat.Builder getNotifBuilder(SMNotificationManager manager) {
        return manager.notifBuilder;
    }


    /**
     * A non-null result means posting waits for an image download and the callback sets the
     * completer; the caller must not complete the work then.
     */
    public final AfterDownload showNotification(Context context, NotificationMessage message, Bundle pushDataBundle, CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        return displayNotification(context, message, pushDataBundle, null, completer);
    }

    /**
     * With a null completer the result is dropped; a download still posts the notification later
     * without notifying anyone.
     */
    public final void showNotificationWithoutCallback(Context context, NotificationMessage message, Bundle pushDataBundle) {
        displayNotification(context, message, pushDataBundle, null, null);
    }


}
