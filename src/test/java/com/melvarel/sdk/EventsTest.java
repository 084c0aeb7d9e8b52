/*
 * Follows user events from sendSMEvent through SMUserEventService to the local test server: normal
 * delivery and order, repeated failures that hold later events back, refused events, unanswered or
 * failed events kept for the next start, and events waiting for the network. Each test sends, runs
 * the service by hand with runUserEventService, then polls the server or the event cache with
 * waitFor. Failures come from server.failWith, where 0 restores normal answers, or from stopping
 * the server.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenbetor.loyalty_program.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class EventsTest extends SdkTest {
    /**
     * Builds the single-entry Hashtable that the event constructors take as their data.
     */
    private static Hashtable<String, String> data(String key, String value) {
        Hashtable<String, String> data = new Hashtable<>();
        data.put(key, value);
        return data;
    }

    /**
     * Lists the Action field of each event the server stored for the device, in the order
     * received.
     */
    private static List<String> actions(String deviceId) {
        List<String> actions = new ArrayList<>();
        for (JsonObject event : server.events(deviceId)) actions.add(event.get("Action").getAsString());
        return actions;
    }

    @Test
    public void customAndUserEventsReachTheWebService() {
        String deviceId = registeredDeviceId();
        SMManager sdk = SMManager.getInstance();

        sdk.sendSMEvent(new SMEvent("purchase", data("points", "120"), null));
        sdk.sendSMEvent(new SMEventUserLogin("ann@example.com", data("tier", "gold"), null));
        sdk.sendSMEvent(new SMEventUserLogout("ann@example.com", null, null));
        sdk.sendSMEvent(new SMEventUserRegister("bob@example.com", null, null));
        sdk.sendSMEvent(new SMEventUserUnregister("bob@example.com", null, null));
        runUserEventService();

        // The expected list shows each event class sent under its own action name and in the order
        // the events were queued.
        waitFor("five events", () -> server.events(deviceId).size() == 5);
        assertEquals(List.of("UserCustomEvent", "UserLogin", "UserLogout", "UserRegistration", "UserUnregistration"), actions(deviceId));
        JsonObject custom = server.events(deviceId).get(0);
        assertEquals("120", custom.getAsJsonObject("Data").get("points").getAsString());
        assertEquals(deviceId, custom.get("DeviceID").getAsString());
        JsonObject login = server.events(deviceId).get(1);
        assertEquals("ann@example.com", login.get("Email").getAsString());
        assertEquals("gold", login.getAsJsonObject("Data").get("tier").getAsString());
        // Delivered events leave the in-memory event cache, so an empty cache marks all five as
        // sent.
        waitFor("the sent events off the cache", () -> sdk.getCacheManager().eventCache.isEmpty());

        // The service's thread ends with it.
        ServiceController<SMUserEventService> service = Robolectric.buildService(SMUserEventService.class).create();
        // The looper thread is captured before destroy, so the test can then wait for that thread
        // to end.
        Thread thread = service.get().mServiceHandler.getLooper().getThread();
        service.destroy();
        waitFor("the service's thread to end", () -> !thread.isAlive());
    }

    @Test
    public void eventsHeldBackAfterRepeatedFailuresGoOnceTheWaitIsOver() {
        String deviceId = registeredDeviceId();
        SMManager sdk = SMManager.getInstance();
        server.failWith(503);
        sdk.sendSMEvent(new SMEvent("visit", data("shop", "north"), null));
        runUserEventService();
        // Each round advances the main looper by one second of virtual time so the spaced retries
        // can run; requeueUserEvents turns true once the three tries have failed.
        waitFor("the three failed tries", () -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return SMManager.requeueUserEvents;
        });

        server.failWith(0);
        sdk.sendSMEvent(new SMEvent("visit", data("shop", "west"), null));
        runUserEventService();
        // Even with the server answering again, the new event is held back and nothing reaches the
        // server.
        waitFor("the new event held back", () -> SMManager.requeueUserEvents);
        assertTrue(server.events(deviceId).isEmpty());

        // Moving the start time back by 120001 ms, just over two minutes, ends the wait, so the
        // next send delivers all three events, the two held ones included.
        SMManager.startTime -= 120001;
        sdk.sendSMEvent(new SMEvent("visit", data("shop", "south"), null));
        runUserEventService();
        waitFor("the three events", () -> server.events(deviceId).size() == 3);
    }

    /**
     * Counts every POST to /Events the server saw, accepted or not, so single tries can be told
     * apart from retries.
     */
    private static long eventCalls() {
        return server.requests().stream().filter(r -> r.startsWith("POST /Events")).count();
    }

    @Test
    public void refusedEventsAreDroppedFailedOnesKeptOnDiskAndSentAtTheNextStart() throws Exception {
        String deviceId = registeredDeviceId();
        SMManager sdk = SMManager.getInstance();

        server.failWith(400);
        sdk.sendSMEvent(new SMEvent("visit", data("shop", "south"), null));
        runUserEventService();
        // A 400 answer drops the event after one call, with no retry and nothing kept in the
        // cache.
        waitFor("the refused event dropped", () -> eventCalls() == 1 && sdk.getCacheManager().eventCache.isEmpty());

        server.stop();
        sdk.sendSMEvent(new SMEvent("visit", data("shop", "east"), null));
        runUserEventService();
        // With the server stopped no answer arrives, and the event stays cached with status
        // Failed.
        waitFor("the unanswered event kept", () -> sdk.getCacheManager().eventCache.size() == 1
                && sdk.getCacheManager().eventCache.get(0).status == SMEvent.Status.Failed);

        startServer(server);
        server.failWith(503);
        sdk.sendSMEvent(new SMEvent("visit", data("shop", "north"), null));
        runUserEventService();
        // The stopped server recorded no call, so the count goes from the single refused call to
        // four after the north event's three tries.
        waitFor("the service's three tries, 2 s apart", () -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return eventCalls() == 4;
        });
        waitFor("the failed event saved", () -> SMManager.requeueUserEvents);
        // Both the unanswered east event and the failed north event remain in the cache.
        assertEquals(2, sdk.getCacheManager().eventCache.size());

        // restartApp reads the kept events back and sends them; the shops are compared as a set
        // because their order is not checked.
        restartApp();

        waitFor("the kept events sent", () -> server.events(deviceId).size() == 2);
        Set<String> shops = new HashSet<>();
        for (JsonObject event : server.events(deviceId)) shops.add(event.getAsJsonObject("Data").get("shop").getAsString());
        assertEquals(Set.of("east", "north"), shops);
    }

    @Test
    public void eventsWaitForTheNetworkAndTheConnectivityReceiverSendsThem() {
        String deviceId = registeredDeviceId();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the event is not sent; the test treats initialized turning true
        // as the sign that the event is being held.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SMManager.getInstance().sendSMEvent(new SMEvent("visit", data("shop", "west"), null));
        runUserEventService();
        waitFor("the event kept offline", () -> SMManager.getInstance().initialized);
        assertTrue(server.events(deviceId).isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The CONNECTIVITY_ACTION broadcast reaches the connectivity receiver, which sends the
        // held event; initialized is false again afterwards.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the event sent on reconnection", () -> server.events(deviceId).size() == 1);
        assertFalse(SMManager.getInstance().initialized);
    }
}
