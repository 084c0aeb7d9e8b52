/*
 * Tests the rules that decide whether and how a received push is shown, what each notification
 * button action launches, and how encrypted text is masked when it cannot be decrypted. Each test
 * starts from readyDevice, then sends pushes through receive. It checks the notification tray, the
 * started intents and the events the server records. The static fields
 * SMManager.remoteMessageDisplayType and SMManager.encryptionKey are set directly and stay set for
 * the rest of the test.
 */
package com.melvarel.sdk;

import static org.junit.Assert.*;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import com.fenbetor.loyalty_program.MainActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

public class PushRulesTest extends PushSupport {
    @Test
    public void displayTypeHiddenAndForeignPushes() {
        String deviceId = readyDevice();
        ActivityController<MainActivity> main = open(null);
        // pushType "0" goes to the tray even though MainActivity is in front.
        receive(push("d1", "Only", "As a notification", "pushType", "0"));
        // A push with buttons is also expected in the tray, not in an in-app dialog.
        receive(push("d2", "Buttons", "Need a notification", "btn", "[" + button("b", "Ok", "simple", "") + "]"));
        // pushType "-1" marks the push as hidden, so nothing is posted or shown.
        receive(push("d3", "Hidden", "Silent", "pushType", "-1"));
        // This push has no pushType key; its "sm" payload carries type -1 instead and is expected
        // to stay silent too.
        receive(push("d4", "", "", "sm", "{\"id\":\"d4\",\"body\":\"Silent\",\"type\":-1}"));
        Bundle foreign = new Bundle();
        foreign.putString("message", "another SDK's push");
        // A bundle without the "aps" and "sm" keys belongs to another sender and must be ignored.
        receive(foreign);
        // With display type None and the activity in front, d5 is neither posted nor shown as a
        // dialog, but it is still stored as the last push.
        SMManager.remoteMessageDisplayType = SMRemoteMessageDisplayType.None;
        receive(push("d5", "None", "Not shown in front"));

        posted("d1");
        posted("d2");
        // d1 to d5 give five PushReceived events; the foreign bundle adds none.
        sent(deviceId, 5, "PushReceived");
        ShadowLooper.idleMainLooper();
        // Only d1 and d2 reach the tray, so its size is 2.
        assertEquals(2, tray().size());
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals("d5", SMManager.getInstance().getLastRemotePushNotification().get("id"));
        // Once the activity is stopped, display type None no longer blocks the tray.
        main.pause().stop();
        receive(push("d6", "None", "Shown when closed"));
        posted("d6");
        assertEquals(0, count(deviceId, "PushOpened"));
    }

    @Test
    public void buttonActionsStartTheirIntents() {
        String deviceId = readyDevice();
        MainActivity activity = open(null).get();
        NotificationMessage message = new NotificationMessage(push("bf", "Buttons", "All of them"));
        // Each row holds a button action, its value, the expected intent action and the expected
        // data string. The mail action sends ACTION_SEND with no data. For externalApp, an
        // installed package gives its launch intent (ACTION_MAIN), while an unknown package gives
        // a store link.
        String[][] cases = {
                {"sms", "555", Intent.ACTION_VIEW, "sms:555"},
                {"mail", "a@b.c", Intent.ACTION_SEND, null},
                {"url", "https://x.org", Intent.ACTION_VIEW, "https://x.org"},
                {"deeplink", "loyalty://offers/1", Intent.ACTION_VIEW, "loyalty://offers/1"},
                {"externalApp", app().getPackageName(), Intent.ACTION_MAIN, null},
                {"externalApp", "com.missing.app", Intent.ACTION_VIEW, "market://details?id=com.missing.app"},
                {"passbook", "https://x.org/p.pkpass", Intent.ACTION_VIEW, "https://x.org/p.pkpass"}};
        for (String[] c : cases) {
            // The action name also serves as the button's id and label.
            new ButtonFactory().onButtonClick(activity, new Gson().fromJson(button(c[0], c[0], c[0], c[1]), SMNotificationButton.class), message);
            // started() takes the next started intent off the queue, so each case reads only the
            // intent its own click started.
            Intent intent = started();
            assertEquals(c[0], c[2], intent.getAction());
            assertEquals(c[0], c[3], intent.getDataString());
        }
        List<Object> events = new ArrayList<>();
        SMManager.getInstance().getObserverManager().observeEvent(activity, events::add);
        List<Intent> broadcasts = localBroadcasts("loyalty.points");
        new ButtonFactory().onButtonClick(activity, new Gson().fromJson(button("ev", "Ev", "broadcastEvent", "loyalty.points"), SMNotificationButton.class), message);
        // broadcastEvent is expected both to send a local broadcast whose action is the button's
        // value and to hand that value to the event observer.
        waitFor("the broadcast and the event", () -> broadcasts.size() == 1 && events.equals(List.of("loyalty.points")));
        // Seven table cases plus the broadcast button give eight ClickButton events.
        sent(deviceId, cases.length + 1, "ClickButton");
    }

    @Test
    public void encryptedContentIsMaskedWithoutAWorkingKey() throws Exception {
        readyDevice();
        // The title and body are not valid Base64, and the "encrypt" token supplies the IV. No key
        // can turn this text into plain text.
        Bundle data = push("x1", "not base64!", "not base64 either", "btn", "[" + button("b", "secret", "phone", "555") + "]", "sm",
                "{\"id\":\"x1\",\"body\":\"zzz\",\"type\":0,\"encrypt\":{\"token\":\"ZmVkY2JhOTg3NjU0MzIxMA==\"}}");
        // The message is built before any key is set, so keyMissing is expected to be true.
        SMNotificationMessage keyless = new SMNotificationMessage(data);
        assertTrue(keyless.keyMissing);
        assertEquals("(Encrypted)", keyless.getNotificationTitle());
        assertEquals("(Encrypted)", keyless.getIAMBody());
        assertEquals("(Encrypted)", keyless.getNotificationButtons()[0].getLabel());

        // Even with a key set, the content cannot be decrypted, so the posted notification shows
        // the same mask.
        SMManager.encryptionKey = "a key";
        receive(data);
        Notification n = posted("x1");
        assertEquals("(Encrypted)", text(n, Notification.EXTRA_TITLE));
        assertEquals("(Encrypted)", text(n, Notification.EXTRA_BIG_TEXT));
        assertEquals("(Encrypted)", n.actions[0].title);
    }
}
