package com.melvarel.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.fenbetor.loyalty_program.MainActivity;
import com.fenbetor.loyalty_program.R;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.push.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class PushTest extends PushSupport {
    @Test
    public void pushInBackgroundPostsNotification() {
        String deviceId = readyDevice();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop();
        Bundle data = push("m1", "Hello", "A long body");
        data.putString("btn", "[" + button("b1", "Call", "phone", "123") + "," + button("b2", "Ok", "simple", "")
                + "," + button("b3", "Web", "url", "https://x.org") + "," + button("b4", "Mail", "mail", "a@b.c") + "]");
        receive(data);

        Notification n = posted("m1");
        waitFor("PushReceived", () -> count(deviceId, "PushReceived") == 1);
        assertEquals("m1", server.events(deviceId).get(0).get("PushID").getAsString());
        assertEquals("Hello", text(n, Notification.EXTRA_TITLE));
        assertEquals("A long body", text(n, Notification.EXTRA_BIG_TEXT));
        assertEquals("SMChannel001", n.getChannelId());
        assertEquals(R.drawable.ic_notification_icon, n.getSmallIcon().getResId());
        assertEquals(ContextCompat.getColor(app(), R.color.melvarel_turquoise), n.color);
        assertEquals(3, n.actions.length);
        assertEquals("Web", n.actions[2].title.toString());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(data.getString("btn"), SMManager.getInstance().getCacheManager().notificationBundle.getString("btn"));
    }

    @Test
    public void imagePushGetsTheDownloadedPicture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/sale.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        try {
            startWorkManager();
            readyDevice();
            Bundle data = push("m2", "Sale", "Look");
            data.putString("pushMedia", "{\"url\":\"http://127.0.0.1:" + images.getAddress().getPort() + "/sale.png\",\"type\":3}");
            receive(data);

            Notification n = posted("m2");
            assertEquals("Sale", text(n, Notification.EXTRA_TITLE));
            assertEquals("android.app.Notification$BigPictureStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
            assertNotNull(n.extras.get(Notification.EXTRA_PICTURE) != null ? n.extras.get(Notification.EXTRA_PICTURE) : n.extras.get(Notification.EXTRA_PICTURE_ICON));
        } finally {
            images.stop(0);
        }
    }

    @Test
    public void pushWithAppInFrontIsShownInApp() {
        String deviceId = readyDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Object> received = new ArrayList<>();
        SMManager.getInstance().getObserverManager().observePushReceived(activity, received::add);
        List<Intent> willDisplay = localBroadcasts("SMEventWillDisplayNotification");
        receive(push("m3", "Hi", "In front"));

        waitFor("PushOpened", () -> count(deviceId, "PushOpened") == 1);
        assertEquals(1, willDisplay.size());
        assertEquals("m3", ((SMNotificationMessage) received.get(0)).getId());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof SMDialogFragment);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertEquals(1, count(deviceId, "PushReceived"));
    }

    @Test
    public void huaweiStartFetchesItsTokenAndHandlesPushes() {
        String deviceId = registeredDeviceId();
        shadowOf(app()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        HuaweiApiAvailability.setServicesPresent(true);
        SMSettings settings = new SMSettings();
        settings.WebServiceUrl = app().getString(R.string.sdk_base_url);
        settings.ClientId = app().getString(R.string.sdk_client_id);
        settings.PrivateKey = app().getString(R.string.sdk_private_key);
        SMManager.getInstance().start(settings);

        assertTrue(SMManager.useHuaweiServices);
        waitFor("the Huawei token", () -> server.device(deviceId).get("DeviceToken").getAsString().startsWith("IQAAAACy"));
        assertEquals("Huawei", server.device(deviceId).get("ProviderName").getAsString());
        assertEquals(server.device(deviceId).get("DeviceToken").getAsString(), SMManager.getInstance().getGCMToken());

        Robolectric.setupService(SMHuaweiMessagingService.class).onMessageReceived(new RemoteMessage(
                "{\"aps\":{\"alert\":{\"title\":\"Hms\",\"body\":\"From Huawei\"}},\"sm\":{\"id\":\"h1\",\"body\":\"From Huawei\",\"type\":0},"
                        + "\"btn\":[" + button("b1", "Open", "url", "https://x.org") + "]}"));
        Notification n = posted("h1");
        assertEquals("Hms", text(n, Notification.EXTRA_TITLE));
        assertEquals("Open", n.actions[0].title.toString());
        waitFor("PushReceived", () -> count(deviceId, "PushReceived") == 1);
        assertEquals("h1", SMManager.getInstance().getLastRemotePushNotification().get("id"));
    }

    @Test
    public void tapOnNotificationOpensMainActivity() {
        String deviceId = readyDevice();
        Bundle data = push("m4", "Sale", "Tap me");
        data.putString("mainAction", button("main", "", "url", "https://shop.example/sale"));
        receive(data);
        Intent tap = shadowOf(posted("m4").contentIntent).getSavedIntent();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        waitFor("ClickButton", () -> count(deviceId, "ClickButton") == 1);
        assertNull(shadowOf(notifications()).getNotification("m4", 0));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof SMDialogFragment);
        assertEquals(1, count(deviceId, "PushOpened"));
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop.example/sale", view.getDataString());
        assertEquals("https://shop.example/sale", activity.actionValue);
    }

    @Test
    public void notificationButtonsRunTheirActions() throws Exception {
        String deviceId = readyDevice();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Bundle data = push("m5", "Offer", "Choose");
        data.putString("btn", "[" + button("call", "Call us", "phone", "555") + "," + button("later", "Later", "simple", "") + "]");
        data.putString("mainAction", button("main", "", "url", "https://shop.example/offer"));
        receive(data);
        Notification n = posted("m5");
        main.pause().stop();

        // Android brings the singleTop MainActivity back: onNewIntent, then onRestart and onStart.
        main.newIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).restart().resume();
        waitFor("ClickButton", () -> count(deviceId, "ClickButton") == 1);
        Intent dial = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555", dial.getDataString());
        assertNull(shadowOf(notifications()).getNotification("m5", 0));
        assertEquals(1, count(deviceId, "PushOpened"));
        assertEquals("https://shop.example/offer", main.get().actionValue);
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("dialog"));

        receive(data);
        posted("m5").actions[1].actionIntent.send();
        waitFor("ClickButton of the simple button", () -> count(deviceId, "ClickButton") == 2);
        assertEquals("later", server.events(deviceId).stream().filter(e -> e.has("BtnID")).reduce((a, b) -> b).get().get("BtnID").getAsString());
        assertEquals(2, count(deviceId, "PushOpened"));
        assertNull(shadowOf(notifications()).getNotification("m5", 0));
    }

    @Test
    public void deepLinkButtonReachesTheAppsActionReceiver() {
        String deviceId = readyDevice();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        List<Intent> links = localBroadcasts(main.get().eventName);
        Bundle data = push("m6", "Deal", "Open it");
        data.putString("btn", "[" + button("deal", "See", "deeplink", "loyalty://offers/42") + "]");
        receive(data);
        Intent view = shadowOf(posted("m6").actions[0].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());

        main.newIntent(view);
        waitFor("the link", () -> links.size() == 1);
        assertEquals("loyalty://offers/42", links.get(0).getStringExtra("link"));
        waitFor("ClickButton", () -> count(deviceId, "ClickButton") == 1);
    }
}
