package com.melvarel.sdk;

import static org.junit.Assert.fail;

import com.huawei.hms.api.HuaweiApiAvailability;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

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
        if (initialState == null) {
            initialState = new HashMap<>();
            for (Field field : SMManager.class.getDeclaredFields()) {
                if (Modifier.isFinal(field.getModifiers())) continue;
                field.setAccessible(true);
                initialState.put(field, field.get(Modifier.isStatic(field.getModifiers()) ? null : SMManager.getInstance()));
            }
        }
        server = new SdkWebService(8765, CLIENT_ID, PRIVATE_KEY);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void resetSdk() throws Exception {
        for (Map.Entry<Field, Object> entry : initialState.entrySet()) {
            Field field = entry.getKey();
            field.set(Modifier.isStatic(field.getModifiers()) ? null : SMManager.getInstance(), entry.getValue());
        }
        SMManager.getInstance().observerManager = new SMObserverManager();
        HuaweiApiAvailability.setServicesPresent(false);
        server.failWith(0);
    }

    /** Runs the main looper until the condition holds, as the device's main thread would. */
    public static void waitFor(String what, BooleanSupplier condition) {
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

    /** Waits for the first SetInfo of the app's start to register the device; returns its id. */
    public static String registeredDeviceId() {
        waitFor("the device id", () -> !SMManager.getInstance().getDeviceId().isEmpty());
        return SMManager.getInstance().getDeviceId();
    }
}
