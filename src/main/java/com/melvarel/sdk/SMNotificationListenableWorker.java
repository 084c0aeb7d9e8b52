package com.melvarel.sdk;

import android.content.Context;
import android.os.Bundle;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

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
    public ListenableFuture<Result> startWork() {

        // The returned object is only a label for the future: the fetch callback, the download
        // callback, or an empty string when nothing is shown.
        return CallbackToFutureAdapter.getFuture(completer -> {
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
                        completer.set(Result.success());

                    }

                    @Override
                    public void onError(int statusCode, Exception e) {
                        SMLog.e("SM_SDK", "An error occured while fetching the encryption key", e);
                        // The future is failed with the error; the completer ignores it if the
                        // future was already completed.
                        completer.setException(e);
                    }

                };

                SMManager.getInstance().fetchSecurityKey(callback);
                return callback;
            } else {

                NotificationMessage message = new NotificationMessage(inputData);

                // Without a message id nothing is shown.
                if (message.messageId != null && !message.messageId.isEmpty()) {
                    AfterDownload afterDownload = new SMNotificationManager().showNotification(getApplicationContext(), message, NotificationMessage.toBundle(inputData), completer);
                    if (afterDownload == null) {
                        completer.set(Result.success());
                    }
                    return afterDownload;
                }
            }
            // Reached only when the id is missing: nothing to show, the work is done.
            completer.set(Result.success());
            return "";
        });

    }
}
