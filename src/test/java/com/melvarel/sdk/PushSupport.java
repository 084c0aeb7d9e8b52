/*
 * Shared helpers for push tests: they build data bundles shaped like FCM pushes, deliver them
 * through the app's receiver, and read back what Robolectric's shadows and the server record.
 * Tests call readyDevice first. It registers the device, sets an FCM token, grants
 * POST_NOTIFICATIONS and waits until the server shows OptOut "0". The optOut, sent, posted,
 * dialogShown and retrieve helpers all wait through waitFor, because the work they check can
 * finish after the call that starts it. encrypt builds AES-CBC ciphertext that the SDK should be
 * able to decrypt with the key that serviceKey returns.
 */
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

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.fenbetor.loyalty_program.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Pushes as FCM delivers them, and what the device and the stand-in show of them. */
public abstract class PushSupport extends SdkTest {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The started app with an FCM token, as FCM's onNewToken gives it, and the OS permission. */
    static String readyDevice() {
        // registeredDeviceId comes from SdkTest and returns the id the server knows this device
        // by.
        String deviceId = registeredDeviceId();
        SMManager.getInstance().setFirebaseToken("fcm-token-0001");
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Returning only after OptOut is "0" means the server has recorded the device as not opted
        // out before any push is sent.
        optOut(deviceId, "0");
        return deviceId;
    }

    static void optOut(String deviceId, String value) {
        // Compares the device record's OptOut field as a string, so the value must be passed as
        // "0" or "1".
        waitFor("OptOut " + value, () -> server.device(deviceId).get("OptOut").getAsString().equals(value));
    }

    static ActivityController<MainActivity> open(Intent intent) {
        // setup() runs create, start and resume. A null intent opens MainActivity with no push
        // extras.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** A push's data, each value a JSON string, with more keys and values if given. */
    static Bundle push(String id, String title, String body, String... more) {
        Bundle data = new Bundle();
        // Values are pasted into the JSON as they are, without escaping, so id, title and body
        // must not contain quotes or backslashes. For example, push("m1", "Hello", "Body") stores
        // aps as {"alert":{"title":"Hello","body":"Body"}}.
        data.putString("aps", "{\"alert\":{\"title\":\"" + title + "\",\"body\":\"" + body + "\"}}");
        data.putString("sm", "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"body\":\"" + body + "\",\"type\":0}");
        // more is read as key and value pairs and needs an even length; an odd one throws on its
        // last key. A key in more replaces the default, as when a test supplies its own "sm".
        for (int i = 0; i < more.length; i += 2) data.putString(more[i], more[i + 1]);
        return data;
    }

    static String button(String id, String label, String action, String value) {
        // Builds the JSON without escaping, like push. Tests put the result into a "btn" array or
        // use it alone as "mainAction".
        return "{\"id\":\"" + id + "\",\"label\":\"" + label + "\",\"action\":\"" + action + "\",\"value\":\"" + value + "\"}";
    }

    static void receive(Bundle data) {
        // setPackage limits the FCM receive intent to this app's receiver. Idling the main looper
        // runs the receiver and the tasks it posts before returning, but work on other threads may
        // still be running.
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName()).putExtras(data));
        ShadowLooper.idleMainLooper();
    }

    // As WorkManager.initialize (once per JVM) makes it, on a validated network as a phone's is.
    static void startWorkManager() {
        Configuration configuration = new Configuration.Builder().build();
        // setDelegate makes this instance the one that WorkManager.getInstance returns.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app(), configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        // Marks the active network as validated, so work that requires a network connection is
        // allowed to run.
        shadowOf(connectivity.getNetworkCapabilities(connectivity.getActiveNetwork())).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    static long count(String deviceId, String action) {
        return events(deviceId, action).size();
    }

    /** Waits until the stand-in holds n events of each action. */
    static void sent(String deviceId, long n, String... actions) {
        // Each action is checked on its own against the same n. For example, sent(id, 1,
        // "PushReceived", "PushOpened") waits for exactly one event of each.
        for (String action : actions) waitFor(n + " " + action, () -> count(deviceId, action) == n);
    }

    static ShadowNotificationManager tray() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }

    static Notification posted(String id) {
        // The SDK's notifications are found with the push id as the tag and 0 as the notification
        // id.
        waitFor("notification " + id, () -> tray().getNotification(id, 0) != null);
        return tray().getNotification(id, 0);
    }

    static String text(Notification n, String extra) {
        // The extra must be present, because a missing one throws on toString.
        return n.extras.getCharSequence(extra).toString();
    }

    static Intent started() {
        // Removes the intent from the queue and returns null when nothing was started, which tests
        // use to assert that no activity started.
        return shadowOf(app()).getNextStartedActivity();
    }

    static void dialogShown(FragmentActivity activity) {
        // The in-app push is expected to be an SMDialogFragment added under the tag "dialog".
        waitFor("the in-app dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof SMDialogFragment);
    }

    /** retrieveNotificationMessage's message, which may wait for the key. */
    static SMNotificationMessage retrieve(Intent intent) {
        // A thread-safe list, because onSuccess may be called from another thread while waitFor
        // reads the list.
        List<SMNotificationMessage> retrieved = new CopyOnWriteArrayList<>();
        SMManager.getInstance().retrieveNotificationMessage(intent, new OnSMNotificationMessageRetrieved() {
            @Override
            public void onSuccess(SMNotificationMessage message) {
                retrieved.add(message);
            }

            @Override
            public void onError(Exception exception) {
            }
        });
        waitFor("the message", () -> !retrieved.isEmpty());
        return retrieved.get(0);
    }

    static List<Intent> localBroadcasts(String action) {
        List<Intent> received = new CopyOnWriteArrayList<>();
        // The receiver stays registered and fills the returned list as broadcasts arrive, so call
        // this before the step that sends the broadcast.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    static String serviceKey(String deviceId) throws Exception {
        String url = "http://127.0.0.1:8765/Devices/" + deviceId;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The request is signed with a JWT built from PRIVATE_KEY and CLIENT_ID for this exact URL
        // and the GET method.
        connection.setRequestProperty("Authorization", "Bearer " + CryptographyHelper.createJwtToken(PRIVATE_KEY, CLIENT_ID, url, "GET"));
        // Reading the response code makes the request run; the body is not used.
        connection.getResponseCode();
        // After the GET, the key is read from the server's side rather than from the response.
        return server.encryptionKey(deviceId);
    }

    static String encrypt(String key, byte[] iv, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The AES key is the SHA-256 digest of the key's ASCII bytes, which gives 32 bytes and so
        // AES-256.
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.US_ASCII));
        // CBC needs a 16-byte IV.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        // The ciphertext, padded with PKCS5, is returned as standard Base64, the form the pushes
        // carry.
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
