package com.melvarel.sdk;

import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.fenbetor.loyalty_program.MyApplication;
import com.google.gson.JsonObject;
import com.huawei.hms.api.HuaweiApiAvailability;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import webservice.SdkWebService;

/**
 * Runs each test against the web service stand-in on the port of the app's sdk_base_url. The app
 * (MyApplication) starts the SDK before each test, as Android starts it; since the SDK keeps its
 * state in statics, that state is put back as it was before the first start after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOnlineConnectivityManager.class)
public abstract class SdkTest {
    public static final String CLIENT_ID = "loyalty-client-0001";
    public static final String PRIVATE_KEY = "loyalty-private-key-0001";
    protected static SdkWebService server;
    private static Map<Field, Object> initialState;

    @BeforeClass
    public static void startServer() throws Exception {
        // Taken once, on the first test class; later classes put back the same snapshot.
        if (initialState == null) {
            initialState = new HashMap<>();
            for (Field field : SMManager.class.getDeclaredFields()) {
                // Final fields can't be set back by reflection, so they are left out.
                if (Modifier.isFinal(field.getModifiers())) continue;
                field.setAccessible(true);
                // Static fields are read with null, instance fields from the singleton.
                initialState.put(field, field.get(Modifier.isStatic(field.getModifiers()) ? null : SMManager.getInstance()));
            }
        }
        // 8765 must match the port of the app's sdk_base_url; serviceKey's URL uses it too.
        server = new SdkWebService(8765, CLIENT_ID, PRIVATE_KEY);
        startServer(server);
    }

    /** Starts the stand-in; another run on this machine may hold the port for a while. */
    public static void startServer(SdkWebService service) throws Exception {
        // Tries every 500 ms for up to 300000 ms, five minutes, then rethrows the BindException.
        for (long end = System.currentTimeMillis() + 300000; ; Thread.sleep(500)) {
            try {
                service.start();
                return;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void resetSdk() throws Exception {
        // Taken off before the reset because restartApp calls onCreate again on this same
        // Application object.
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(SMManager.getInstance().getApplicationStateHandler());
        for (Map.Entry<Field, Object> entry : initialState.entrySet()) {
            Field field = entry.getKey();
            field.set(Modifier.isStatic(field.getModifiers()) ? null : SMManager.getInstance(), entry.getValue());
        }
        // The snapshot holds references, so a restored object is the same one with whatever it
        // gathered; the observers get a new manager instead.
        SMManager.getInstance().observerManager = new SMObserverManager();
        HuaweiApiAvailability.setServicesPresent(false);
        server.failWith(0);
    }

    /**
     * A new process of the app: the SDK forgets all but what it keeps on disk, and starts again.
     * The old process ends once the event cache that it saves in the background is on disk.
     */
    public void restartApp() throws Exception {
        CacheManager cache = SMManager.getInstance().getCacheManager();
        // Compares the cache in memory with the copy read back from disk under SMEventsCache.
        waitFor("the event cache saved", () -> cache.eventCache.equals(
                cache.readCacheObject(RuntimeEnvironment.getApplication(), CopyOnWriteArrayList.class, "SMEventsCache")));
        resetSdk();
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
    }

    /** Android's part: one SMUserEventService gets each start that the SDK asked for. */
    public static void runUserEventService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<SMUserEventService> service = null;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // One instance, created with the first intent, gets every start, each with start id 1.
            if (service == null) service = Robolectric.buildService(SMUserEventService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Runs the main looper until the condition holds, as the device's main thread would. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // 10 s in all; the condition is checked before each idle of the main looper and each 10 ms
        // sleep.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The events of this action that the stand-in received from the device. */
    public static List<JsonObject> events(String deviceId, String action) {
        // Every event must have an Action field.
        return server.events(deviceId).stream().filter(e -> e.get("Action").getAsString().equals(action)).collect(Collectors.toList());
    }

    /** Waits for the first SetInfo of the app's start to register the device; returns its id. */
    public static String registeredDeviceId() {
        waitFor("the device id", () -> !SMManager.getInstance().getDeviceId().isEmpty());
        return SMManager.getInstance().getDeviceId();
    }
}
