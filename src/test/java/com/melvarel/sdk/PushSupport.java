package com.melvarel.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Pushes as FCM delivers them, and what a test reads back from the device and the stand-in. */
public abstract class PushSupport extends SdkTest {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A started SDK with a registered FCM token (as FCM's onNewToken gives it) and the OS permission. */
    static String readyDevice() {
        String deviceId = registeredDeviceId();
        SMManager.getInstance().setFirebaseToken("fcm-token-0001");
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return deviceId;
    }

    /** The data of a push as the platform sends it: every value a JSON string (gaps/push.md E.2). */
    static Bundle push(String id, String title, String body) {
        Bundle data = new Bundle();
        data.putString("aps", "{\"alert\":{\"title\":\"" + title + "\",\"body\":\"" + body + "\"},\"badge\":1}");
        data.putString("sm", "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"body\":\"" + body + "\",\"type\":0}");
        return data;
    }

    static String button(String id, String label, String action, String value) {
        return "{\"id\":\"" + id + "\",\"label\":\"" + label + "\",\"action\":\"" + action + "\",\"value\":\"" + value + "\"}";
    }

    /** FCM hands the push to the app's manifest receiver. */
    static void receive(Bundle data) {
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app().getPackageName()).putExtras(data));
        ShadowLooper.idleMainLooper();
    }

    /** WorkManager as the app's process has it; its network constraint wants a validated network, as a phone's is. */
    static void startWorkManager() {
        WorkManager.initialize(app(), new Configuration.Builder().build());
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity.getNetworkCapabilities(connectivity.getActiveNetwork()))
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    static long count(String deviceId, String action) {
        return server.events(deviceId).stream().filter(e -> e.get("Action").getAsString().equals(action)).count();
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static Notification posted(String id) {
        waitFor("notification " + id, () -> shadowOf(notifications()).getNotification(id, 0) != null);
        return shadowOf(notifications()).getNotification(id, 0);
    }

    static String text(Notification n, String key) {
        CharSequence value = n.extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    /** Local broadcasts of the given action received from now on. */
    static List<Intent> localBroadcasts(String action) {
        List<Intent> received = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }
}
