package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenbetor.loyalty_program.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class StartTest extends SdkTest {
    @Test
    public void firstSetInfoRegistersTheDeviceAndTheTokenIsSent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Object> ids = new ArrayList<>();
        // ids collects every device id the observer is handed, so the later check can see the id
        // arrived exactly once.
        SMManager.getInstance().getObserverManager().observeDeviceId(activity, ids::add, true);

        String deviceId = registeredDeviceId();

        JsonObject info = server.device(deviceId);
        assertNotNull("the stand-in registered the device", info);
        assertEquals("SetInfo", info.get("Action").getAsString());
        assertEquals("Android", info.get("PlatformName").getAsString());
        assertEquals(List.of(deviceId), ids);
        assertTrue(SMManager.firstSetInfoSent);

        SMManager.getInstance().setFirebaseToken("fcm-token-1");
        waitFor("the token at the stand-in", () -> "fcm-token-1".equals(server.device(deviceId).get("DeviceToken").getAsString()));
        assertEquals("fcm-token-1", SMManager.getInstance().getGCMToken());
        assertEquals("the same device keeps its id", deviceId, SMManager.getInstance().getDeviceId());
    }
}
