package com.melvarel.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.fenbetor.loyalty_program.MainActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class PushRulesTest extends PushSupport {
    @Test
    public void displayTypeHiddenAndForeignPushes() {
        String deviceId = readyDevice();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Bundle notificationOnly = push("d1", "Only", "As a notification");
        notificationOnly.putString("pushType", "0");
        receive(notificationOnly);
        Bundle withButtons = push("d2", "Buttons", "Need a notification");
        withButtons.putString("btn", "[" + button("b", "Ok", "simple", "") + "]");
        receive(withButtons);
        Bundle hidden = push("d3", "Hidden", "Silent");
        hidden.putString("pushType", "-1");
        receive(hidden);
        Bundle hiddenType = push("d4", "", "");
        hiddenType.putString("sm", "{\"id\":\"d4\",\"body\":\"Silent\",\"type\":-1}");
        receive(hiddenType);
        Bundle foreign = new Bundle();
        foreign.putString("message", "another SDK's push");
        receive(foreign);
        SMManager.remoteMessageDisplayType = SMRemoteMessageDisplayType.None;
        receive(push("d5", "None", "Not shown in front"));

        posted("d1");
        posted("d2");
        sent(deviceId, "PushReceived", 5);
        ShadowLooper.idleMainLooper();
        assertEquals(2, shadowOf(notifications()).size());
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals("d5", SMManager.getInstance().getLastRemotePushNotification().get("id"));
        main.pause().stop();
        receive(push("d6", "None", "Shown when closed"));
        posted("d6");
        assertEquals(0, count(deviceId, "PushOpened"));
    }

    @Test
    public void buttonActionsStartTheirIntents() {
        String deviceId = readyDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ComponentName otherApp = new ComponentName("com.other.app", "com.other.app.Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(otherApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(otherApp, launcher);
        NotificationMessage message = new NotificationMessage(push("bf", "Buttons", "All of them"));
        String[][] cases = {
                {"sms", "555", Intent.ACTION_VIEW, "sms:555"},
                {"mail", "a@b.c", Intent.ACTION_SEND, null},
                {"url", "https://x.org", Intent.ACTION_VIEW, "https://x.org"},
                {"deeplink", "loyalty://offers/1", Intent.ACTION_VIEW, "loyalty://offers/1"},
                {"externalApp", "com.other.app", Intent.ACTION_MAIN, null},
                {"externalApp", "com.missing.app", Intent.ACTION_VIEW, "market://details?id=com.missing.app"},
                {"passbook", "https://x.org/p.pkpass", Intent.ACTION_VIEW, "https://x.org/p.pkpass"}};
        for (String[] c : cases) {
            new ButtonFactory().onButtonClick(activity, new Gson().fromJson(button(c[0], c[0], c[0], c[1]), SMNotificationButton.class), message);
            Intent intent = started();
            assertEquals(c[0], c[2], intent.getAction());
            assertEquals(c[0], c[3], intent.getDataString());
        }
        List<Object> events = new ArrayList<>();
        SMManager.getInstance().getObserverManager().observeEvent(activity, events::add);
        List<Intent> broadcasts = localBroadcasts("loyalty.points");
        new ButtonFactory().onButtonClick(activity, new Gson().fromJson(button("ev", "Ev", "broadcastEvent", "loyalty.points"), SMNotificationButton.class), message);
        waitFor("the broadcast and the event", () -> broadcasts.size() == 1 && events.equals(List.of("loyalty.points")));
        sent(deviceId, "ClickButton", cases.length + 1);
    }

    @Test
    public void encryptedContentIsMaskedWithoutAWorkingKey() throws Exception {
        String deviceId = readyDevice();
        Bundle data = push("x1", "not base64!", "not base64 either");
        data.putString("sm", "{\"id\":\"x1\",\"body\":\"zzz\",\"type\":0,\"encrypt\":{\"token\":\""
                + Base64.getEncoder().encodeToString("fedcba9876543210".getBytes()) + "\"}}");
        data.putString("btn", "[" + button("b", "secret label", "phone", "555") + "]");
        SMNotificationMessage keyless = new SMNotificationMessage(data);
        assertTrue(keyless.keyMissing);
        assertEquals("(Encrypted)", keyless.getNotificationTitle());
        assertEquals("(Encrypted)", keyless.getIAMBody());
        assertEquals("(Encrypted)", keyless.getNotificationButtons()[0].getLabel());

        SMManager.encryptionKey = serviceKey(deviceId);
        receive(data);
        Notification n = posted("x1");
        assertEquals("(Encrypted)", text(n, Notification.EXTRA_TITLE));
        assertEquals("(Encrypted)", text(n, Notification.EXTRA_BIG_TEXT));
        assertEquals("(Encrypted)", n.actions[0].title);
    }
}
