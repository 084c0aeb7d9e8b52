/*
 * Checks that no event goes out before the first SetInfo, the device registration, has succeeded,
 * and that the next start sends that SetInfo again and then the held event.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Hashtable;

public class FirstSetInfoGateTest extends SdkTest {
    /**
     * Runs before this class's test, so the registration the app sends when it starts is answered
     * with 503.
     */
    @BeforeClass
    public static void serviceFailsWhenTheAppStarts() {
        server.failWith(503);
    }

    @Test
    public void eventsWaitForTheFirstSetInfoWhichTheNextStartSendsAgain() throws Exception {
        waitFor("the failed first SetInfo", () -> server.requests().contains("POST /Devices/Register"));
        Hashtable<String, String> data = new Hashtable<>();
        data.put("points", "80");
        server.failWith(0);

        SMManager.getInstance().sendSMEvent(new SMEvent("purchase", data, null));
        runUserEventService();
        // The event stays cached as Failed, and the server has seen nothing but the one
        // registration request.
        waitFor("the held event kept", () -> SMManager.getInstance().getCacheManager().eventCache.size() == 1
                && SMManager.getInstance().getCacheManager().eventCache.get(0).status == SMEvent.Status.Failed);
        assertFalse(SMManager.firstSetInfoSent);
        assertEquals("only the first SetInfo went out", 1, server.requests().size());

        // After the restart the registration succeeds, and only then does the held event with 80
        // points go out.
        restartApp();

        String deviceId = registeredDeviceId();
        waitFor("the held event sent after the first SetInfo", () -> server.events(deviceId).size() == 1);
        assertEquals("80", server.events(deviceId).get(0).getAsJsonObject("Data").get("points").getAsString());
        assertTrue(SMManager.firstSetInfoSent);
    }
}
