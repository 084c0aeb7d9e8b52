/*
 * Exercises device-level SDK calls against the local test server: fetching and storing the
 * security key, reloading with a second client, and sending the external id. Each test starts from
 * the registered device id and polls with waitFor, since the SDK answers asynchronously.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class DeviceTest extends SdkTest {
    @Test
    public void securityKeyIsFetchedAndStored() {
        String deviceId = registeredDeviceId();
        List<String> results = new ArrayList<>();

        SMManager.getInstance().fetchSecurityKey(new SMCallback() {
            @Override
            public void onSuccess(String result) {
                results.add(result);
            }

            @Override
            public void onError(int statusCode, Exception exception) {
                results.add("error " + statusCode);
            }
        });

        // Both the callback's result and the stored SMManager.encryptionKey must equal the key the
        // server computes for this device.
        waitFor("the key", () -> !results.isEmpty());
        assertEquals(server.encryptionKey(deviceId), results.get(0));
        assertEquals(server.encryptionKey(deviceId), SMManager.encryptionKey);
    }

    @Test
    public void reloadWithAnotherClientRegistersAgain() {
        String oldId = registeredDeviceId();
        Context app = RuntimeEnvironment.getApplication();
        // One event parameter is stored first, so the last assertion can show that reload empties
        // the SMEventParams preferences.
        app.getSharedPreferences("SMEventParams", Context.MODE_PRIVATE).edit().putString("points", "120").commit();
        // The second client and its key are registered with the server before reload sends
        // requests under them.
        server.addClient("loyalty-client-0002", "loyalty-private-key-0002");
        SMSettings settings = new SMSettings();
        settings.WebServiceUrl = "http://127.0.0.1:8765/";
        settings.ClientId = "loyalty-client-0002";
        settings.PrivateKey = "loyalty-private-key-0002";
        List<String> results = new ArrayList<>();

        SMManager.getInstance().reload(settings, new SMCallback() {
            @Override
            public void onSuccess(String result) {
                results.add("success");
            }

            @Override
            public void onError(int statusCode, Exception exception) {
                results.add("error " + statusCode);
            }
        });

        waitFor("the reload's callback", () -> !results.isEmpty());
        assertEquals(List.of("success"), results);
        String newId = SMManager.getInstance().getDeviceId();
        // Reloading under another client yields a new device id, which the server also holds as a
        // registered device.
        assertNotEquals(oldId, newId);
        assertTrue(server.device(newId) != null);
        assertEquals("loyalty-client-0002", SMManager.clientId);
        assertTrue(app.getSharedPreferences("SMEventParams", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void deviceInfosSendTheExternalId() {
        String deviceId = registeredDeviceId();
        SMDeviceInfos infos = new SMDeviceInfos();
        infos.ExternalId = "member-4711";

        SMManager.getInstance().sendDeviceInfos(infos);

        // sendDeviceInfos takes no callback, so the test polls the server's device record until
        // its ExternalId holds the sent value.
        waitFor("the external id at the stand-in", () -> "member-4711".equals(server.device(deviceId).get("ExternalId").getAsString()));
    }
}
