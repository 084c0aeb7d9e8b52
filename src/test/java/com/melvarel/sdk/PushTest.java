/*
 * End-to-end tests of push handling. They cover pushes that arrive with the app in the background
 * or in front, image pushes downloaded through WorkManager, sending tokens, the HMS path, taps and
 * button actions, encrypted payloads, showing the last push again, and notification settings and
 * permission. Pushes come in as FCM receive broadcasts or as calls on the HMS service. Results are
 * read from Robolectric's tray, its queue of started activities and local broadcasts, and from the
 * device records and events the server holds. The SMManager statics encryptionKey, tokenBeingSent
 * and useHuaweiServices are read or set directly to observe or steer the SDK.
 */
package com.melvarel.sdk;

import static android.app.Notification.EXTRA_BIG_TEXT;
import static android.app.Notification.EXTRA_TITLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.fenbetor.loyalty_program.MainActivity;
import com.fenbetor.loyalty_program.R;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.push.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class PushTest extends PushSupport {
    @Test
    public void pushInBackgroundIsPostedAsNotification() {
        String deviceId = readyDevice();
        // Pausing and stopping the activity puts the app in the background, so the push goes to
        // the tray instead of a dialog.
        open(null).pause().stop();
        receive(push("m1", "Hello", "A long body", "btn", "[" + button("1", "A", "phone", "1") + ","
                + button("2", "B", "simple", "") + "," + button("3", "Web", "url", "x") + "," + button("4", "D", "url", "y") + "]"));

        Notification n = posted("m1");
        assertEquals("Hello", text(n, EXTRA_TITLE));
        assertEquals("A long body", text(n, EXTRA_BIG_TEXT));
        // Notifications are expected on the SDK's channel with the app's icon and color.
        assertEquals("SMChannel001", n.getChannelId());
        assertEquals(R.drawable.ic_notification_icon, n.getSmallIcon().getResId());
        assertEquals(ContextCompat.getColor(app(), R.color.melvarel_turquoise), n.color);
        // Four buttons are sent but only three actions are expected, and "Web" at index 2 shows
        // that the first three keep their order.
        assertEquals(3, n.actions.length);
        assertEquals("Web", n.actions[2].title);
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        sent(deviceId, 1, "PushReceived");
        // The first recorded event carries the push's id as PushID.
        assertEquals("m1", server.events(deviceId).get(0).get("PushID").getAsString());
    }

    @Test
    public void imagePushGetsTheDownloadedPicture() throws Exception {
        // The app's own icon is served from a loopback server on a port the OS picks, because port
        // 0 lets it choose.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_notification_icon.png"));
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/sale.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        try {
            // WorkManager must be set up before the push, because the picture is downloaded by
            // work that WorkManager runs.
            startWorkManager();
            readyDevice();
            // pushMedia type 3 with a URL asks for a picture notification.
            receive(push("m2", "Sale", "Look", "pushMedia", "{\"url\":\"http://127.0.0.1:" + images.getAddress().getPort() + "/sale.png\",\"type\":3}"));

            Notification n = posted("m2");
            assertEquals("Sale", text(n, EXTRA_TITLE));
            // BigPictureStyle confirms that the downloaded picture was attached.
            assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
            // The downloaded icon also becomes the large icon; 24 is its width once loaded.
            assertEquals(24, n.getLargeIcon().loadDrawable(app()).getIntrinsicWidth());

            // A picture that can't be had: the text is posted all the same.
            receive(push("m2b", "Sale", "No picture", "pushMedia", "{\"url\":\"http://127.0.0.1:" + images.getAddress().getPort() + "/gone.png\",\"type\":3}"));
            // No context is registered for /gone.png, so the server answers 404.
            assertEquals("No picture", text(posted("m2b"), EXTRA_BIG_TEXT));
            // Without a message id nothing is shown, and the work is done.
            receive(push("", "Sale", "No id", "pushMedia", "{\"url\":\"http://127.0.0.1:" + images.getAddress().getPort() + "/sale.png\",\"type\":3}"));
            // SUCCEEDED shows that the work finished normally even though nothing was posted. It
            // is looked up under the unique name "No id".
            waitFor("the id-less work done", () -> {
                try {
                    return WorkManager.getInstance(app()).getWorkInfosForUniqueWork("No id").get().stream().anyMatch(w -> w.getState() == WorkInfo.State.SUCCEEDED);
                } catch (Exception e) {
                    // Future.get throws checked exceptions, so they are wrapped to fail the wait.
                    throw new AssertionError(e);
                }
            });
        } finally {
            // stop(0) closes the server at once; being in finally, it also runs when an assertion
            // fails.
            images.stop(0);
        }
    }

    @Test
    public void pushWithAppInFrontIsShownInApp() {
        String deviceId = readyDevice();
        MainActivity activity = open(null).get();
        List<Object> received = new ArrayList<>();
        // Kept in a variable so the same observer can be removed later.
        Observer<Object> observer = received::add;
        SMManager.getInstance().getObserverManager().observePushReceived(activity, observer);
        // Registered before the push so the broadcast is caught.
        List<Intent> willDisplay = localBroadcasts("SMEventWillDisplayNotification");
        receive(push("m3", "Hi", "In front"));

        dialogShown(activity);
        assertEquals(1, willDisplay.size());
        assertEquals("m3", ((SMNotificationMessage) received.get(0)).getId());
        // With the activity in front, the push is shown only as a dialog and not in the tray.
        assertTrue(tray().getAllNotifications().isEmpty());
        // Showing the dialog counts as an open, so each event is recorded once.
        sent(deviceId, 1, "PushReceived", "PushOpened");

        // With the observer removed, a second push still reaches the server but not the list.
        SMManager.getInstance().getObserverManager().pushReceived.removeObserver(observer);
        receive(push("m3b", "Hi", "Again"));
        sent(deviceId, 2, "PushReceived");
        assertEquals(1, received.size());
    }

    @Test
    public void aTokenThatArrivesWhileAnotherIsSentIsSentAtTheNextCall() {
        String deviceId = readyDevice();
        // Waits for the first token's send to finish, so the next call starts a new send.
        waitFor("the first token's send", () -> !SMManager.tokenBeingSent);
        SMManager.getInstance().setFirebaseToken("fcm-token-0002");
        // fcm-token-0003 arrives while fcm-token-0002 is still being sent.
        SMManager.getInstance().setFirebaseToken("fcm-token-0003");
        waitFor("the second token's send", () -> !SMManager.tokenBeingSent);
        // The server holds fcm-token-0002: the token that arrived during the send was not sent on
        // its own.
        assertEquals("fcm-token-0002", server.device(deviceId).get("DeviceToken").getAsString());
        // Passing the same token again is what makes it go out.
        SMManager.getInstance().setFirebaseToken("fcm-token-0003");
        waitFor("the third token", () -> server.device(deviceId).get("DeviceToken").getAsString().equals("fcm-token-0003"));
    }

    @Test
    public void huaweiStartFetchesItsTokenAndHandlesPushes() {
        // readyDevice is not used, so no FCM token is set here.
        String deviceId = registeredDeviceId();
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        HuaweiApiAvailability.setServicesPresent(true);
        // The SDK's start again with HMS present (Play services are absent here); it keeps the app's URL, id and key.
        SMManager.getInstance().start(new SMSettings());

        assertTrue(SMManager.useHuaweiServices);
        // Waits until the token starting with "IQAAAACy" is stored and no send is still running.
        waitFor("the HMS token's send", () -> server.device(deviceId).get("DeviceToken").getAsString().startsWith("IQAAAACy") && !SMManager.tokenBeingSent);
        assertEquals("Huawei", server.device(deviceId).get("ProviderName").getAsString());

        SMHuaweiMessagingService service = Robolectric.setupService(SMHuaweiMessagingService.class);
        // A new token from the HMS service replaces the stored one on the server.
        service.onNewToken("IQAAAACy-new", null);
        waitFor("the new token", () -> server.device(deviceId).get("DeviceToken").getAsString().equals("IQAAAACy-new"));
        Bundle data = push("h1", "Hms", "Hi");
        // An HMS message is a single JSON string, so aps and sm go in as objects and btn as an
        // array rather than as bundle strings.
        service.onMessageReceived(new RemoteMessage("{\"aps\":" + data.getString("aps")
                + ",\"sm\":" + data.getString("sm") + ",\"btn\":[" + button("b1", "Open", "url", "x") + "]}"));
        Notification n = posted("h1");
        assertEquals("Hms", text(n, EXTRA_TITLE));
        assertEquals("Open", n.actions[0].title);
        sent(deviceId, 1, "PushReceived");
    }

    @Test
    public void tapOnNotificationStartsMainActivity() {
        String deviceId = readyDevice();
        // The main action is a button JSON with the url action, which the tap should run.
        receive(push("m4", "Sale", "Tap me", "mainAction", button("main", "", "url", "https://shop.example/sale")));

        // Opening MainActivity with the tap's saved intent stands for the user tapping the
        // notification.
        MainActivity activity = open(shadowOf(posted("m4").contentIntent).getSavedIntent()).get();
        dialogShown(activity);
        // Opening the push removes its notification.
        assertNull(tray().getNotification("m4", 0));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop.example/sale", view.getDataString());
        // MainActivity exposes the main action's value as actionValue.
        assertEquals("https://shop.example/sale", activity.actionValue);
        // A tap on a push with a main action counts both as an open and as a button click.
        sent(deviceId, 1, "PushOpened", "ClickButton");
        // A main action without a value is ignored.
        assertNull(open(new Intent().putExtra("mainAction", "{\"action\":\"url\"}")).get().actionValue);
    }

    @Test
    public void notificationButtonsRunTheirActions() throws Exception {
        String deviceId = readyDevice();
        ActivityController<MainActivity> main = open(null);
        // Listens for the local broadcasts the app sends under its eventName.
        List<Intent> links = localBroadcasts(main.get().eventName);
        Bundle data = push("m5", "Offer", "Choose", "mainAction", button("main", "", "url", "https://shop.example/offer"), "btn", "["
                + button("call", "Call", "phone", "555") + "," + button("later", "Later", "simple", "") + "," + button("deal", "See", "deeplink", "loyalty://offers/42") + "]");
        receive(data);
        Notification n = posted("m5");
        // The app goes to the background before the buttons are pressed.
        main.pause().stop();

        // Android brings the singleTop MainActivity back: onNewIntent, then onRestart and onStart.
        main.newIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).restart().resume();
        // The phone action dials the button's value.
        assertEquals("tel:555", started().getDataString());
        assertNull(tray().getNotification("m5", 0));
        // After a button tap, the main action's URL also reaches actionValue.
        assertEquals("https://shop.example/offer", main.get().actionValue);
        sent(deviceId, 1, "PushOpened", "ClickButton");

        // The tray entry was removed, so sending the same data again posts m5 anew.
        receive(data);
        // The "Later" simple action is sent as it stands: it dismisses the notification and starts
        // no activity.
        posted("m5").actions[1].actionIntent.send();
        sent(deviceId, 2, "PushOpened", "ClickButton");
        assertNull(tray().getNotification("m5", 0));
        assertNull(started());

        // A deep link goes to the app, which hands it to its ActionReceiver.
        receive(data);
        // The deep link's saved intent reaches the running activity through onNewIntent.
        main.newIntent(shadowOf(posted("m5").actions[2].actionIntent).getSavedIntent());
        waitFor("the link", () -> links.size() == 1);
        assertEquals("loyalty://offers/42", links.get(0).getStringExtra("link"));
        sent(deviceId, 3, "PushOpened", "ClickButton");
    }

    @Test
    public void encryptedPushIsShownDecryptedWithTheServicesKey() throws Exception {
        // Needed for the worker that later fetches the key again.
        startWorkManager();
        String deviceId = readyDevice();
        // Reads the device, so the server holds this device's key, which is then used to encrypt.
        String key = serviceKey(deviceId);
        // Exactly 16 bytes, as CBC needs; it is sent Base64-encoded as the "encrypt" token.
        byte[] iv = "0123456789abcdef".getBytes();
        Bundle data = new Bundle();
        data.putString("aps", "{\"alert\":{\"title\":\"" + encrypt(key, iv, "Secret") + "\",\"body\":\"" + encrypt(key, iv, "Hidden") + "\"}}");
        data.putString("sm", "{\"id\":\"e1\",\"body\":\"" + encrypt(key, iv, "Hidden") + "\",\"type\":0,\"encrypt\":{\"token\":\""
                + Base64.getEncoder().encodeToString(iv) + "\"}}");
        // The button's label and its phone value are both encrypted.
        data.putString("btn", "[" + button("call", encrypt(key, iv, "Call"), "phone", encrypt(key, iv, "555")) + "]");
        receive(data);

        Notification n = posted("e1");
        // The SDK fetched the same key the server holds and decrypted with it.
        assertEquals(key, SMManager.encryptionKey);
        assertEquals("Secret", text(n, EXTRA_TITLE));
        assertEquals("Hidden", text(n, EXTRA_BIG_TEXT));
        assertEquals("Call", n.actions[0].title);
        // Running the decrypted button from MainActivity dials the plain number.
        open(shadowOf(n.actions[0].actionIntent).getSavedIntent());
        assertEquals("tel:555", started().getDataString());
        SMManager.encryptionKey = ""; // as in a new process: the key is kept in memory only
        assertEquals("Secret", retrieve(new Intent().putExtras(data)).getNotificationTitle());

        // In front, the key's fetch fails: a worker fetches it again and shows the push.
        data.remove("btn");
        // A new id, so a fresh notification is posted instead of the old one being reused.
        data.putString("sm", data.getString("sm").replace("\"e1\"", "\"e2\""));
        SMManager.encryptionKey = "";
        // The app comes to the front, where the key is fetched while the push is being handled.
        open(null);
        ShadowLooper.idleMainLooper();
        String keyFetch = "GET /Devices/" + deviceId;
        // Counts the key fetches made so far, so the failed one can be spotted.
        long fetches = server.requests().stream().filter(keyFetch::equals).count();
        server.failWith(503);
        // Sent directly instead of through receive, because receive would idle the whole looper.
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName()).putExtras(data));
        shadowOf(Looper.getMainLooper()).runOneTask(); // the push; the failed answer waits behind it
        while (server.requests().stream().filter(keyFetch::equals).count() == fetches) Thread.sleep(10);
        // Normal answers come back, so the worker's later fetch can succeed and post e2.
        server.failWith(0);
        assertEquals("Secret", text(posted("e2"), EXTRA_TITLE));
    }

    @Test
    public void lastNotificationCanBeReadAndShownAgain() {
        String deviceId = readyDevice();
        SMManager manager = SMManager.getInstance();
        // Before any push there is no last push.
        assertNull(manager.getLastRemotePushNotification());
        receive(push("m7", "Last", "The last one", "pushType", "1"));
        // Keeps the tap intent so it can be read back at the end.
        Intent tap = shadowOf(posted("m7").contentIntent).getSavedIntent();

        assertEquals("Last", manager.getLastRemotePushNotification().get("title"));
        assertEquals("The last one", manager.retrieveLastReceivedNotificationContent().getNotificationBody());
        // Clearing the tray proves that m7 is posted again rather than still there.
        app().getSystemService(NotificationManager.class).cancelAll();
        manager.displayLastReceivedNotification();
        assertEquals("Last", text(posted("m7"), EXTRA_TITLE));
        MainActivity activity = open(null).get();
        // Shows the last push in the activity as a dialog, which records one open.
        manager.displayLastReceivedNotificationContent(activity);
        dialogShown(activity);
        sent(deviceId, 1, "PushOpened");
        // The kept tap intent still gives back m7.
        assertEquals("m7", retrieve(tap).getId());
    }

    @Test
    public void notificationSettingsAndPermission() {
        // Registered only: there is no token and no permission yet.
        String deviceId = registeredDeviceId();
        SMManager manager = SMManager.getInstance();
        ActivityController<MainActivity> main = open(null);
        // Notifications count as enabled only once a token is set.
        assertFalse(manager.areNotificationEnabled());
        manager.setFirebaseToken("fcm-token-0001");
        assertTrue(manager.areNotificationEnabled());
        String permission = Manifest.permission.POST_NOTIFICATIONS;
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        assertTrue(manager.isExplanationNeededForPostNotificationPermission(main.get()));
        // The request code 7 is passed on to the permission request.
        manager.requestPostNotificationPermission(main.get(), 7);
        assertEquals(permission, shadowOf(main.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(manager.isPostNotificationPermissionGranted());
        main.pause().stop();
        // Without the permission, a push in the background posts nothing.
        receive(push("m8", "Denied", "No permission"));
        assertEquals(0, tray().size());

        shadowOf(app()).grantPermissions(permission);
        assertTrue(manager.isPostNotificationPermissionGranted());
        // After the grant, the server is expected to show OptOut "0"; disabling then sets it to
        // "1".
        optOut(deviceId, "0");
        manager.disableNotifications();
        assertFalse(manager.areNotificationEnabled());
        optOut(deviceId, "1");
        receive(push("m9", "Disabled", "Not shown"));
        assertEquals(0, tray().size());

        manager.enableNotifications();
        optOut(deviceId, "0");
        // The custom small icon, color and large icon set here must appear on the next
        // notification.
        manager.setNotificationSmallIcon(R.drawable.ic_stat_name);
        manager.setNotificationIconColor(0xFF336699);
        manager.setNotificationLargeIcon(R.drawable.ic_notification_icon);
        receive(push("m10", "Enabled", "Shown"));
        Notification n = posted("m10");
        assertEquals(R.drawable.ic_stat_name, n.getSmallIcon().getResId());
        assertEquals(0xFF336699, n.color);
        assertNotNull(n.getLargeIcon());
        // m8, m9 and m10 each count as received, even those that were never shown.
        sent(deviceId, 3, "PushReceived");
        assertTrue(manager.areNotificationsAllowedByOS());
        // Blocking notifications in the OS is read back as not allowed.
        tray().setNotificationsEnabled(false);
        assertFalse(manager.areNotificationsAllowedByOS());
    }
}
