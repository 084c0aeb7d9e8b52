/*
 * Drives the SDK end to end against the test server from SdkTest: serveAndFetch publishes messages
 * and enables in-app messages, then tests list, flag and delete them, show them as a dialog
 * fragment, a Compose dialog, SMViewActivity pages or an SMMapActivity map, and check the events
 * the server records along with local broadcasts and observer callbacks. The helpers are static so
 * InAppMessageRulesTest reuses json and serveAndFetch. Activity starts are read from Robolectric
 * shadows, and asynchronous work is awaited with waitFor.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenbetor.loyalty_program.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public class InAppMessagesTest extends SdkTest {
    /**
     * An alert with one link whose action 4 opens its URL value, as the button and Compose tests
     * show through the started activity.
     */
    static final String ALERT = "{'id':'a1','title':'Hello','body':'World','type':0,"
            + "'links':[{'id':'b1','label':'Open','action':4,'value':'https://example.org/offer'}]}";
    /**
     * Used both as broadcast actions for listen and as labels that observer callbacks record.
     */
    static final String DISPLAY = "SMEventWillDisplayNotification", DISMISS = "SMEventWillDismissNotification";
    static final SMManager sdk = SMManager.getInstance();

    /**
     * Swaps every single quote for a double quote, so values written this way cannot contain an
     * apostrophe.
     */
    static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    /** Serves the messages, enables in-app messages the public way and waits until they are cached. */
    static String serveAndFetch(String... messages) {
        // Served before enabling, so the first fetch already returns these messages.
        server.setData(json("{'inAppMessages':[" + String.join(",", messages) + "]}"));
        // The server's events and the GET /IAM/ fetch requests are keyed by this device id.
        String deviceId = registeredDeviceId();
        sdk.enableInAppMessages(SMInAppRefreshType.Minutely);
        // The cache is keyed by id, so messages sharing an id would never reach this count and the
        // wait would never be met.
        waitFor("the messages", () -> cache().size() == messages.length);
        return deviceId;
    }

    /**
     * The live map, not a copy: tests change flags on it directly.
     */
    static HashMap<String, SMInAppMessage> cache() {
        return sdk.getCacheManager().inAppMessageCache;
    }

    static void waitForEvent(String deviceId, String action, String pushId) {
        // Met once any recorded event of that action carries the message id as PushID.
        waitFor(action, () -> events(deviceId, action).stream().anyMatch(e -> e.get("PushID").getAsString().equals(pushId)));
    }

    static List<String> listen(String... actions) {
        List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // The receiver stays registered, so the returned list keeps growing in arrival order for
        // the rest of the test.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
        return received;
    }

    static MainActivity mainActivity() {
        // setup runs create, start, postCreate, resume and visible, so the activity is in the
        // foreground.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static SMDialogFragment shownDialog(MainActivity activity) {
        // Runs pending main-thread work so the fragment transaction showing the dialog has
        // committed; null comes back when no dialog is shown.
        ShadowLooper.idleMainLooper();
        return (SMDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    static String opened(Activity activity) {
        // Consumes the next started intent, so each call reads a different start.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    /**
     * Shows the message, checks it starts an activity of the expected class, and builds that
     * activity from the same intent so it receives the message's extras.
     */
    static <T extends Activity> ActivityController<T> viewer(Class<T> type, Activity from, String id) {
        sdk.displayInAppMessage(id, from);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void minuteLater() {
        // 61 s back is just past the 60 s Minutely interval, so the next foreground makes a fetch
        // due.
        StorageManager.saveString(RuntimeEnvironment.getApplication(), "SMInAppMessageLastFetch", "" + (System.currentTimeMillis() - 61000));
    }

    @Test
    public void foregroundFetchesWhenDueCachesAndNotifiesUntilDisabled() throws Exception {
        // Registered before the first fetch so that fetch's broadcast is counted too.
        List<String> broadcasts = listen(SMManager.BROADCAST_EVENT_RECEIVED_IN_APP_MESSAGE);
        String deviceId = serveAndFetch(ALERT);
        // Marked seen so the next fetch can show that merging keeps the flag.
        cache().get("a1").seen = true;
        waitForEvent(deviceId, "PushReceived", "a1");
        assertTrue(events(deviceId, "PushReceived").get(0).get("IsIAM").getAsBoolean());

        minuteLater();
        // Only created: the observer must be attached before start and resume trigger the
        // foreground fetch.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        List<Object> observed = new ArrayList<>();
        sdk.getObserverManager().observeInAppMessages(controller.get(), observed::add);
        controller.start().postCreate(null).resume().visible();
        waitFor("the foreground fetch", () -> observed.size() == 1);
        assertEquals("a1", ((SMInAppMessage[]) observed.get(0))[0].id);
        assertTrue("seen kept", cache().get("a1").seen);
        // One broadcast per fetch: the enabling fetch and the foreground one.
        assertEquals(2, broadcasts.size());

        // This restart falls within the interval, so it must not fetch.
        controller.stop().start();
        sdk.disableInAppMessages();
        waitFor("the opt-out", () -> events(deviceId, "InAppOptOut").stream().anyMatch(e -> e.get("InAppOptOut").getAsString().equals("1")));
        minuteLater();
        controller.stop().start();
        // Gives a fetch that should not happen time to reach the server before the count.
        Thread.sleep(500);
        // Only the two fetches above may reach the server.
        assertEquals("not again within the interval nor once disabled", 2, server.requests().stream().filter(r -> r.equals("GET /IAM/" + deviceId)).count());
    }

    @Test
    public void listGivesUsableMessagesByCreationAndFlagsChangeIt() {
        // early sorts before late by creation though served after it; gone is deleted below, and
        // old and dated carry past expirations, so all three drop out of the list.
        String deviceId = serveAndFetch("{'id':'late','type':0,'creation':1700000002000}", "{'id':'early','title':'T','body':'B','type':0,'creation':1700000001000}",
                "{'id':'gone','type':0}", "{'id':'old','type':0,'expiration':1600000000000}",
                "{'id':'dated','type':0,'creation':1600000000,'expiration':1600000001}");
        sdk.deleteInAppMessage("gone");
        List<SMInAppMessage> list = new ArrayList<>();
        // The list is read straight after, so the callback has run by the time getInAppMessages
        // returns.
        sdk.getInAppMessages(list::addAll);
        assertEquals(List.of("early", "late"), list.stream().map(SMInAppMessage::getId).collect(Collectors.toList()));
        assertEquals("T B", list.get(0).getTitle() + " " + list.get(0).getBody());

        // Marking seen reports a PushOpened event; marking unseen clears the flag again.
        sdk.setInAppMessageAsSeen(list.get(0));
        waitForEvent(deviceId, "PushOpened", "early");
        assertTrue(cache().get("early").seen);
        sdk.setInAppMessageAsUnseen(list.get(0));
        assertFalse(cache().get("early").seen);
        sdk.deleteInAppMessages(new String[]{"early", "late"});
        list.clear();
        sdk.getInAppMessages(list::addAll);
        assertTrue(list.isEmpty());
    }

    @Test
    public void alertShowsAsDialogFragmentWithItsTitleAndBody() {
        String deviceId = serveAndFetch(ALERT);
        MainActivity activity = mainActivity();
        List<String> observed = new ArrayList<>();
        // Both observers append to one list, to check that display precedes dismissal.
        sdk.getObserverManager().observeDisplayedMessage(activity, o -> observed.add(DISPLAY));
        sdk.getObserverManager().observeDismissedMessage(activity, o -> observed.add(DISMISS));

        sdk.displayInAppMessage("a1", activity);
        SMDialogFragment dialog = shownDialog(activity);
        assertEquals("Hello", ((TextView) dialog.getDialog().findViewById(R.id.sm_dialog_title)).getText().toString());
        assertEquals("World", ((TextView) dialog.getDialog().findViewById(R.id.sm_dialog_message)).getText().toString());
        // Showing a message reports it opened and marks it seen.
        waitForEvent(deviceId, "PushOpened", "a1");
        assertTrue(cache().get("a1").seen);

        dialog.dismiss();
        waitFor("the dismissal", () -> observed.size() == 2);
        assertEquals(List.of(DISPLAY, DISMISS), observed);
    }

    @Test
    public void alertShowsAsComposeDialogOnComponentActivity() {
        String deviceId = serveAndFetch(ALERT);
        List<String> broadcasts = listen(DISPLAY, DISMISS);
        // A Compose host activity gets a Compose dialog rather than a fragment; its texts are read
        // through the helpers in ComposeHostActivityKt.
        ComposeHostActivity activity = Robolectric.buildActivity(ComposeHostActivity.class).setup().get();

        sdk.displayInAppMessage("a1", activity);
        waitFor("the compose dialog", () -> ComposeHostActivityKt.dialogTexts().containsAll(List.of("Hello", "World")));
        waitForEvent(deviceId, "PushOpened", "a1");
        // Clicking the link's label opens its URL, closes the dialog and sends a click event.
        ComposeHostActivityKt.clickDialogText("Open");
        assertEquals("https://example.org/offer", opened(activity));
        waitFor("the dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
        // Exactly one display and one dismissal broadcast, in that order.
        assertEquals(List.of(DISPLAY, DISMISS), broadcasts);
        waitFor("the click event", () -> !events(deviceId, "ClickButton").isEmpty());
    }

    @Test
    public void webMessagesShowInViewActivityWithMenuButtonsAndNavigation() {
        // Four viewer kinds: type 1 HTML, type "image", type 5 pass file, and type 2 URL with a
        // Call link of action 1.
        serveAndFetch("{'id':'h1','title':'Html','body':'<b>50% off #1</b>','type':1}", "{'id':'i1','body':'http://x/p.png','type':'image'}",
                "{'id':'p1','body':'https://x/p.pkpass','type':5}",
                "{'id':'u1','body':'https://x/page','type':2,'links':[{'id':'b1','label':'Call','action':1,'value':'123'}]}");
        MainActivity main = mainActivity();
        SMViewActivity html = viewer(SMViewActivity.class, main, "h1").get();
        assertEquals("Html", html.getTitle().toString());
        // HTML is loaded as base64 data; decoding must give the body unchanged, including its %
        // and #.
        assertEquals("<b>50% off #1</b>", new String(Base64.decode(shadowOf(html.webView).getLastLoadData().data, Base64.DEFAULT)));
        // An image message is loaded as HTML wrapping its URL in an img tag.
        assertTrue(new String(Base64.decode(shadowOf(viewer(SMViewActivity.class, main, "i1").get().webView).getLastLoadData().data, Base64.DEFAULT)).contains("<img src='http://x/p.png'/>"));
        // A pass message loads its URL directly.
        assertEquals("https://x/p.pkpass", shadowOf(viewer(SMViewActivity.class, main, "p1").get().webView).getLastLoadedUrl());

        SMViewActivity page = viewer(SMViewActivity.class, main, "u1").get();
        ShadowWebView web = shadowOf(page.webView);
        assertEquals("https://x/page", web.getLastLoadedUrl());
        // URL pages get a back item in the menu.
        assertTrue(page.menu.findItem(R.id.sm_action_navigation_back).isVisible());
        web.pushEntryToHistory("https://x/page");
        web.pushEntryToHistory("https://x/next");
        // With two history entries, back makes the web view go back once.
        shadowOf(page).clickMenuItem(R.id.sm_action_navigation_back);
        assertEquals(1, web.getGoBackInvocations());
        // The override returns StopNavigationAndExecuteDeeplink for every URL, so loading is
        // intercepted, the link is opened as an activity and the viewer finishes.
        SMManager.webViewNavigationOverride = (activity, url) -> SMWebViewNavigationOption.StopNavigationAndExecuteDeeplink;
        // The proxy answers every method with the same Uri, so the request's URL reads as the deep
        // link checked below.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(page.webView, (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("app://deep"))));
        assertEquals("app://deep", opened(page));
        assertTrue(page.isFinishing());

        SMViewActivity again = viewer(SMViewActivity.class, main, "u1").get();
        // The link becomes menu item 0 titled by its label; action 1 turns its value 123 into
        // tel:123.
        assertEquals("Call", again.menu.findItem(0).getTitle().toString());
        shadowOf(again).clickMenuItem(0);
        assertEquals("tel:123", opened(again));
        assertTrue(again.isFinishing());
    }

    @Test
    public void mapMessageShowsOneMarkerPerMapMarkerAndAsksForLocation() {
        // The type given as the string "4" still yields a map; each body entry becomes a marker
        // with a title and a description.
        String deviceId = serveAndFetch("{'id':'m1','title':'Shops','type':'4','body':[{'latitude':48.85,'longitude':2.35,"
                + "'title':'Paris','description':'Rivoli'},{'latitude':45.76,'longitude':4.83,'title':'Lyon','description':'Bellecour'}]}");
        ActivityController<SMMapActivity> controller = viewer(SMMapActivity.class, mainActivity(), "m1");
        SMMapActivity activity = controller.get();
        assertEquals("Shops", activity.getTitle().toString());
        waitForEvent(deviceId, "PushOpened", "m1");

        // Play services' renderer is a host we lack: the map it would give records the markers.
        List<MarkerOptions> markers = new ArrayList<>();
        // With a rationale required, the activity first explains in a snackbar and requests only
        // when its action is clicked.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // onMapReady is called by hand with a GoogleMap whose delegate records every addMarker
        // call.
        activity.onMapReady(new GoogleMap((IGoogleMapDelegate) recorder(IGoogleMapDelegate.class, markers)));
        // One marker per body entry, with the description as snippet and the position from
        // latitude and longitude.
        assertEquals(List.of("Paris Rivoli 48.85", "Lyon Bellecour 45.76"), markers.stream()
                .map(m -> m.getTitle() + " " + m.getSnippet() + " " + m.getPosition().latitude).collect(Collectors.toList()));

        ShadowLooper.idleMainLooper();
        TextView explanation = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.sm_permission_explanation_location), explanation.getText().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The first permission asked for is coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Listening starts only now, so just the dismissal from closing the map is counted.
        List<String> broadcasts = listen(DISMISS);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        // The dismissal broadcast arrives only after the activity pauses and stops and the main
        // looper runs.
        controller.pause().stop();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(DISMISS), broadcasts);
    }

    /**
     * A dynamic proxy for any interface: addMarker calls append their MarkerOptions to the shared
     * list, methods returning an interface return another recorder on the same list, boolean
     * methods return false, other primitives 0 and everything else null.
     */
    static Object recorder(Class<?> type, List<MarkerOptions> markers) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("addMarker")) markers.add((MarkerOptions) args[0]);
            Class<?> returned = method.getReturnType();
            return returned.isInterface() ? recorder(returned, markers) : returned == boolean.class ? false : returned.isPrimitive() ? 0 : null;
        });
    }

    @Test
    public void buttonRunsItsActionSendsClickAndClosesTheDialog() {
        String deviceId = serveAndFetch(ALERT, "{'id':'plain','title':'No buttons','type':0}");
        List<String> broadcasts = listen("SMEventButtonClicked");
        MainActivity activity = mainActivity();
        List<Object> clicked = new ArrayList<>();
        sdk.getObserverManager().observeClickedButton(activity, clicked::add);

        // Dialog buttons use the hash code of their link id as view id, hence the "b1".hashCode()
        // lookup below.
        sdk.displayInAppMessage("a1", activity);
        ((Button) shownDialog(activity).getDialog().findViewById("b1".hashCode())).performClick();
        assertEquals("https://example.org/offer", opened(activity));
        waitFor("the click event", () -> !events(deviceId, "ClickButton").isEmpty());
        JsonObject click = events(deviceId, "ClickButton").get(0);
        // The click event names the message, the button id and the button label.
        assertEquals("a1 b1 Open", click.get("PushID").getAsString() + " " + click.get("BtnID").getAsString() + " " + click.get("BtnLabel").getAsString());
        waitFor("the observer", () -> clicked.size() == 1);
        assertEquals("b1", ((SMNotificationButton) clicked.get(0)).id);
        assertEquals(List.of("SMEventButtonClicked"), broadcasts);
        // Clicking a button closes the dialog, so the tag lookup ends up null.
        waitFor("the dialog to close", () -> shownDialog(activity) == null);

        // A message without buttons gets an OK button, whose id "#" sends no click event.
        sdk.displayInAppMessage("plain", activity);
        ((Button) shownDialog(activity).getDialog().findViewById("#".hashCode())).performClick();
        // The OK click still reaches the observer, and the message is reported opened.
        waitFor("the observer", () -> clicked.size() == 2);
        waitForEvent(deviceId, "PushOpened", "plain");
        // Still one click event: only b1 sent one.
        assertEquals(1, events(deviceId, "ClickButton").size());
    }
}
