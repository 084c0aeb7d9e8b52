package com.melvarel.sdk;

import K2.b_2;

import Z1.A_2;

import android.content.Context;
import android.os.Bundle;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import y.l;

/**
 * Worker that displays a push notification.
 * When the payload needs to be decrypted, the decryption key is fetched asynchronously first.
 * The asynchronous callbacks are bridged to the future of the worker through the completer.
 */
public class SMNotificationListenableWorker extends ListenableWorker {


    /**
     * Created by WorkManager with the scheduled work parameters; the input data must hold the push
     * payload read back in startWork.
     */
    public SMNotificationListenableWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }


    @Override
    public b_2 startWork() {

        // The returned object is only a label for the future: the fetch callback, the download
        // callback, or an empty string when nothing is shown.
        return A_2.y(completer -> {
            SMLog.d("SM_SDK", "The worker scheduled to display the notification started");
            Data inputData = this.getInputData();
            // When decryption is needed, the payload is only read after the security key arrives,
            // so the message is built inside onSuccess.
            if (inputData.getBoolean("NeedsDecryption", false)) {
                SMCallback callback = new SMCallback() {

                    @Override
                    public void onSuccess(String key) {

                        Bundle pushDataBundle = NotificationMessage.toBundle(inputData);
                        SMNotificationMessage message = new SMNotificationMessage(pushDataBundle);
                        PushManager.processNotificationMessage(SMNotificationListenableWorker.this.getApplicationContext(), pushDataBundle, message);

                        // A non-null AfterDownload means an image download is pending and that
                        // callback completes the future, so returning here avoids completing it
                        // twice.
                        if (message.getId() != null && !message.getId().isEmpty() && new SMNotificationManager().showNotification(SMNotificationListenableWorker.this.getApplicationContext(), message, pushDataBundle, completer) != null) {
                            return;
                        }

                        // Reached for an empty or missing id, a denied permission, or a
                        // notification posted synchronously.
                        completer.a(Result.success());

                    }

                    @Override
                    public void onError(int error, Exception e) {
                        SMLog.e("SM_SDK", "An error occured while fetching the encryption key", e);
                        // The completer fields are set directly, so this order must stay: the flag
                        // is set first, then the future is failed, and the references are cleared
                        // only if that failure was accepted.
                        completer.d = true;

                        l j = completer.b;
                        if (j != null && j.m.k(e)) {

                            completer.a = null;
                            completer.b = null;
                            completer.c = null;
                        }
                    }

                };

                SMManager.getInstance().fetchSecurityKey(callback);
                return callback;
            } else {

                NotificationMessage message = new NotificationMessage(inputData);

                // Without a message id nothing is shown and the future is never completed here.
                if (message.messageId != null && !message.messageId.isEmpty()) {
                    AfterDownload afterDownload = new SMNotificationManager().showNotification(getApplicationContext(), message, NotificationMessage.toBundle(inputData), completer);
                    if (afterDownload == null) {
                        completer.a(Result.success());
                    }
                    return afterDownload;
                }
            }
            // Reached only when the id is missing, leaving the future open.
            return "";
        });

    }
}
