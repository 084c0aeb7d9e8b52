/*
 * Checks that the app starts the SDK from its resources with the URL, client id and private key
 * the test base expects, and that MainActivity reaches RESUMED with its connectivity receiver
 * registered and becomes the SDK's current activity. The Play services check is observed through
 * the latest dialog Robolectric recorded.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.lifecycle.Lifecycle;

import com.fenbetor.loyalty_program.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

public class AppStartTest extends SdkTest {
    @Test
    public void appStartsTheSdkFromItsResourcesAndMainActivityResumes() {
        // Nothing here starts the SDK: the application object has already started it before the
        // test body runs.
        assertTrue(SMManager.getInstance().started);
        assertEquals("http://127.0.0.1:8765", SMManager.webServiceUrl);
        assertEquals(CLIENT_ID, SMManager.clientId);
        assertEquals(PRIVATE_KEY, SMManager.privateKey);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        boolean registered = false;
        // Walks every receiver registered with the application and ORs in whether it is the
        // activity's foregroundReceiver, so a single match sets the flag.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            registered |= wrapper.broadcastReceiver == activity.foregroundReceiver;
        }
        assertTrue("connectivity receiver registered", registered);
        // ApplicationStateHandler's Play services check ran and shows Play services' own dialog.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertSame(activity, SMManager.getInstance().getApplicationStateHandler().currentActivity);
    }
}
