/*
 * Drives in-app content end to end against the local test server. The server data is a list of
 * content objects built by content(); created and fetched bring MainActivity to the front so the
 * SDK fetches /IAC for the device, and refetched forces another fetch by backdating the stored
 * last fetch time. The fragment tests place the HTML, image and URL fragments in a layout or show
 * them as dialogs, then check views, started activities and the PushOpened and ClickButton events
 * the server got. The last tests call the filtering, grouping and due-time rules directly.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenbetor.loyalty_program.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/** In-app content and its observer and broadcast, each run from the app's start. */
public class InAppContentTest extends SdkTest {
    /**
     * Two links shared by several contents: l1 has a numeric action and a web URL, l2 the action
     * name "phone" with a number, which the links test sees opened as a tel: URI.
     */
    private static final String LINKS = ",\"links\":[{\"id\":\"l1\",\"label\":\"Open\",\"action\":4,\"value\":\"https://example.org/a\"},"
            + "{\"id\":\"l2\",\"label\":\"Call\",\"action\":\"phone\",\"value\":\"123\"}]";
    /**
     * The image server that imageUrl starts for the current test; stopImages shuts it down
     * afterwards.
     */
    private HttpServer images;
    /**
     * The controller of the MainActivity that created builds, kept so refetched and the due-time
     * test can move it through its lifecycle.
     */
    private ActivityController<MainActivity> main;

    /** One element of the /IAC reply; the title is "T " + id. */
    static String content(String id, int type, String category, String body, long creation, String more) {
        // Fields are joined without escaping, so body must contain no quotes, and more is placed
        // inside the object, so it must start with a comma, as in ",\"download\":1".
        return "{\"id\":\"" + id + "\",\"title\":\"T " + id + "\",\"body\":\"" + body + "\",\"type\":" + type
                + ",\"category\":\"" + category + "\",\"creation\":" + creation + more + "}";
    }

    /**
     * MyApplication starts the SDK before any test code and sets no refresh type. All that
     * start(settings, app) does with a settings' InAppContentRefreshType is to copy it into these
     * two statics; a second start would register the lifecycle callbacks twice and send another
     * SetInfo, so the test sets them as that start would have, and then MainActivity comes to the
     * front as Android brings it. Returns the activity created, not yet started.
     */
    MainActivity created(String... contents) {
        // The server's data is replaced by exactly these contents before any fetch happens.
        server.setData("{\"inAppContents\": [" + String.join(",", contents) + "]}");
        // Waits for the device registration, so the fetch has a device id to ask for.
        registeredDeviceId();
        SMManager.inAppContentRefreshType = SMInAppRefreshType.Minutely;
        SMManager.inAppContentRefreshRequested = true;
        // Only create runs here, so a caller can register observers before the activity starts and
        // triggers the fetch.
        main = Robolectric.buildActivity(MainActivity.class).create();
        return main.get();
    }

    MainActivity fetched(String... contents) {
        created(contents);
        // Starting, resuming and showing the activity brings it to the front, which makes the SDK
        // fetch; the wait ends once any category is cached.
        main.start().postCreate(null).resume().visible();
        waitFor("the contents", () -> !cache().inAppContentCache.isEmpty());
        return main.get();
    }

    /** New contents arrive: the last fetch is long past and MainActivity returns to the front. */
    void refetched(String id, String... contents) {
        server.setData("{\"inAppContents\": [" + String.join(",", contents) + "]}");
        // A last fetch stored as 1 lies far beyond the minutely interval, so the following resume
        // fetches again.
        StorageManager.saveString(main.get(), "SMInAppContentLastFetch", "1");
        // The full pause, stop, restart, start and resume cycle is how the activity returns to the
        // front; the wait ends when a content with the given id is cached in any category.
        main.pause().stop().restart().start().resume();
        waitFor("the new contents", () -> cache().inAppContentCache.values().stream().anyMatch(l -> l.stream().anyMatch(c -> c.getId().equals(id))));
    }

    static CacheManager cache() {
        return SMManager.getInstance().getCacheManager();
    }

    /** The events of this action received by the web service: "PushID [IAC] [DisplayMode] [BtnID]". */
    static List<String> events(String action) {
        // Each event becomes its PushID, plus " IAC" when IsIAC is present, the JSON DisplayMode
        // when present and the BtnID when present, giving for example "h1 IAC 1" or "h1 IAC l1".
        return events(registeredDeviceId(), action).stream()
                .map(e -> e.get("PushID").getAsString() + (e.has("IsIAC") ? " IAC" : "") + (e.has("DisplayMode") ? " " + e.get("DisplayMode") : "")
                        + (e.has("BtnID") ? " " + e.get("BtnID").getAsString() : "")).collect(Collectors.toList());
    }

    /** Serves a 4x3 PNG from its own local server; returns its URL. */
    String imageUrl() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The 4 by 3 PNG is held in memory, and the response length given is its exact byte count.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system choose a free loopback port, which the returned URL then reads
        // back.
        images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/", ex -> {
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        images.start();
        return "http://127.0.0.1:" + images.getAddress().getPort() + "/a.png";
    }

    @After
    public void stopImages() {
        if (images != null) images.stop(0);
    }

    static void laidOut(View view) {
        // Exact 1000 by 2000 pixel specs give the view a fixed size, so a RecyclerView lays out
        // its cards and their child views exist to be checked.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 2000);
    }

    static <F extends SMInAppContentFragment> F inLayout(FragmentActivity activity, F fragment) {
        // commitNow adds the fragment synchronously, so its view exists at once for the layout
        // pass.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        laidOut(fragment.getView());
        return fragment;
    }

    /** Full-screen dialog mode: shown with its close button, which closes it. */
    static void inDialog(FragmentActivity activity, SMInAppContentFragment fragment) {
        // show only schedules the dialog; executePendingTransactions makes it appear before the
        // checks.
        fragment.show(activity.getSupportFragmentManager(), "iac");
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(fragment.getDialog().isShowing());
        laidOut(fragment.getView());
        View close = fragment.getView().findViewById(R.id.sm_close_button);
        assertEquals(View.VISIBLE, close.getVisibility());
        // The click dismisses the dialog, and once pending transactions run the fragment is no
        // longer added.
        close.performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(fragment.isAdded());
    }

    @Test
    public void firstActivityFetchesGroupsPerCategoryKeepsTheImageAndNotifies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Object> broadcasts = new ArrayList<>();
        List<Object> observed = new ArrayList<>();
        // Both listeners are registered before the activity starts, so they catch the notification
        // of its first fetch.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getSerializableExtra("SMDataInAppContents"));
            }
        }, new IntentFilter("SMReceivedInAppContent"));
        MainActivity activity = created(content("h1", 1, "home", "old", 1700000000000L, ""),
                content("h2", 1, "home", "new", 1700000005000L, ""),
                content("i1", 3, "banner", imageUrl(), 1700000000000L, ",\"download\":1"));
        SMManager.getInstance().getObserverManager().observeInAppContents(activity, observed::add);
        main.start().postCreate(null).resume().visible();

        // Exactly one broadcast and one observer call are expected, each carrying the number of
        // contents per category: two for home, one for banner.
        waitFor("the notifications", () -> broadcasts.size() == 1 && observed.size() == 1);
        assertTrue(server.requests().contains("GET /IAC/" + registeredDeviceId()));
        HashMap<String, Integer> counts = new HashMap<>();
        counts.put("home", 2);
        counts.put("banner", 1);
        assertEquals(counts, broadcasts.get(0));
        assertEquals(counts, observed.get(0));
        // h2 was created 5000 ms after h1, so it comes first in the home list.
        assertEquals(Arrays.asList("h2", "h1"), cache().inAppContentCache.get("home").stream().map(SMInAppContent::getId).collect(Collectors.toList()));
        // The image is downloaded into the cache and read back with it when the app starts again.
        waitFor("the image kept on disk", () -> {
            // A new CacheManager knows only what loadAllCaches reads back from storage, so a
            // non-null image there shows the bitmap was saved with its content.
            CacheManager restarted = new CacheManager();
            restarted.loadAllCaches(app);
            ArrayList<SMInAppContent> banner = restarted.inAppContentCache.get("banner");
            return banner != null && banner.get(0).getImage() != null;
        });
    }

    @Test
    public void getInAppContentsGivesTheUsableContentsOfACategoryAndType() {
        fetched(content("h1", 1, "home", "a", 1700000000000L, ""), content("h2", 1, "home", "b", 1700000005000L, ""),
                content("u1", 2, "home", "https://example.org", 1700000009000L, ""), content("h3", 1, "other", "c", 1700000000000L, ""));
        // For home and Html with no count limit, u1 drops out by type and h3 by category, leaving
        // h2 then h1.
        assertEquals(Arrays.asList("h2", "h1"), ids(SMManager.getInstance().getInAppContents("home", SMContentType.Html, -1)));
        List<ArrayList<SMInAppContent>> async = new ArrayList<>();
        // The callback form delivers asynchronously; for home and Url it holds only u1.
        SMManager.getInstance().getInAppContents("home", SMContentType.Url, -1, async::add);
        waitFor("the contents", () -> !async.isEmpty());
        assertEquals(Arrays.asList("u1"), ids(async.get(0)));
    }

    static List<String> ids(List<SMInAppContent> contents) {
        return contents.stream().map(SMInAppContent::getId).collect(Collectors.toList());
    }

    @Test
    public void htmlFragmentListsCardsInLayoutAndDialogTracksOpensOnceAndRefreshes() {
        // h1 has display_mode 1 and both links, h2 has display_mode "once" and no links; h2 is
        // newer, so it is the first card.
        MainActivity activity = fetched(content("h1", 1, "home", "<b>Hi</b>", 1700000000000L, ",\"display_mode\":1" + LINKS),
                content("h2", 1, "home", "plain", 1700000005000L, ",\"display_mode\":\"once\""));
        // Opened in the dialog, then in the layout: one PushOpened each, with its display mode.
        inDialog(activity, SMInAppContentHtmlFragment.newInstance("home"));
        // The dialog showed both home contents, so two opens are awaited before the layout is
        // built.
        waitFor("the opens", () -> events("PushOpened").size() == 2);
        SMInAppContentHtmlFragment fragment = inLayout(activity, SMInAppContentHtmlFragment.newInstance("home"));
        RecyclerView list = fragment.getView().findViewById(R.id.sm_inappcontent_recycler_view);
        // Child 1 is h1's card, since h2 fills child 0.
        View card = list.getChildAt(1);
        assertEquals("T h1", ((TextView) card.findViewById(R.id.sm_iac_html_title)).getText().toString());
        // The body is rendered from HTML, so the bold tags do not appear in the text.
        assertEquals("Hi", ((TextView) card.findViewById(R.id.sm_iac_html_body)).getText().toString());
        assertEquals("Call", ((TextView) card.findViewById(R.id.sm_iac_html_second_button)).getText().toString());
        // h2 has no links, so its first button is hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.sm_iac_html_first_button).getVisibility());
        // Showing the same contents in the layout adds no opens: the events stay the two from the
        // dialog, with h2's "once" reported as 0 and h1's mode as 1.
        assertEquals(Arrays.asList("h2 IAC 0", "h1 IAC 1"), events("PushOpened"));
        // The first cached home content, h2, is now marked seen.
        assertTrue(cache().inAppContentCache.get("home").get(0).hasBeenSeen());
        // A card scrolled away is bound again to another content: h1's card now shows h2, which has no links.
        ((IACHtmlLayoutAdapter) list.getAdapter()).onBindViewHolder((IACHtmlLayoutAdapter.IACHtmlViewHolder) list.getChildViewHolder(card), 0);
        assertEquals(View.GONE, card.findViewById(R.id.sm_iac_html_second_button).getVisibility());

        // The server now serves h4 and h5, the latter with both links.
        refetched("h4", content("h4", 1, "home", "newer", 1700000009000L, ""), content("h5", 1, "home", "dated in seconds", 1700000001L, LINKS));
        fragment.refresh(); // as the app does when its inAppContents observer fires
        laidOut(fragment.getView());
        // After refresh and a new layout pass, h4 heads the list and the second card's first
        // button reads Open.
        assertEquals("T h4", ((TextView) list.getChildAt(0).findViewById(R.id.sm_iac_html_title)).getText().toString());
        assertEquals("Open", ((TextView) list.getChildAt(1).findViewById(R.id.sm_iac_html_first_button)).getText().toString());
    }

    @Test
    public void imageFragmentShowsTheBitmapOrTheUrlOpensItsLinkAndRefreshes() throws Exception {
        // download 1 makes the SDK fetch the image into the cache, which lets the image fragment
        // show a bitmap.
        MainActivity activity = fetched(content("i1", 3, "banner", imageUrl(), 1700000000000L, ",\"download\":1" + LINKS));
        // The bitmap arrives after the content itself, so the test waits for it before building
        // the fragment.
        waitFor("the image", () -> cache().inAppContentCache.get("banner").get(0).getImage() != null);
        SMInAppContentImageFragment fragment = inLayout(activity, SMInAppContentImageFragment.newInstance("banner"));
        ImageView image = fragment.getView().findViewById(R.id.sm_inappcontent_image_view);
        SMWebView web = fragment.getView().findViewById(R.id.sm_inappcontent_web_view);
        assertEquals(View.VISIBLE, image.getVisibility());
        // Releasing a touch on the image runs the content's first link, which starts an activity
        // for its URL.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("https://example.org/a", shadowOf(activity).getNextStartedActivity().getDataString());

        refetched("i2", content("i2", 3, "banner", "https://example.org/b.png", 1700000005000L, LINKS));
        fragment.refresh();
        // i2 has no downloaded bitmap, so the fragment hides the ImageView and loads base64 HTML
        // holding the image URL into the web view.
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, image.getVisibility());
        assertTrue(new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT)).contains("https://example.org/b.png"));
        // A touch on the web view runs the same first link.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("https://example.org/a", shadowOf(activity).getNextStartedActivity().getDataString());
        inDialog(activity, SMInAppContentImageFragment.newInstance("banner"));
        waitFor("the opens", () -> events("PushOpened").size() == 2);
        // Neither content sets a display mode, so each event holds only the id and IAC.
        assertEquals(Arrays.asList("i1 IAC", "i2 IAC"), events("PushOpened"));
    }

    @Test
    public void urlFragmentLoadsThePageAndSetInAppContentAsSeenSendsTheOpen() {
        MainActivity activity = fetched(content("u1", 2, "page", "https://example.org/p", 1700000000000L, ",\"display_mode\":0"),
                content("u2", 2, "more", "https://example.org/q", 1700000000000L, ",\"display_mode\":1"));
        SMInAppContentUrlFragment fragment = inLayout(activity, SMInAppContentUrlFragment.newInstance("page"));
        SMWebView web = fragment.getView().findViewById(R.id.sm_inappcontent_web_view);
        // The URL fragment loads the content's URL straight into its web view.
        assertEquals("https://example.org/p", shadowOf(web).getLastLoadedUrl());
        inDialog(activity, SMInAppContentUrlFragment.newInstance("page"));
        SMInAppContent u2 = cache().inAppContentCache.get("more").get(0);
        // Two calls for the same content still yield a single open for u2; together with u1's open
        // from the dialog, exactly two events are expected.
        SMManager.getInstance().setInAppContentAsSeen(u2);
        SMManager.getInstance().setInAppContentAsSeen(u2);
        assertTrue(u2.hasBeenSeen());
        waitFor("the opens", () -> events("PushOpened").size() == 2);
        assertEquals(Arrays.asList("u1 IAC 0", "u2 IAC 1"), events("PushOpened"));

        refetched("u3", content("u3", 2, "page", "https://example.org/r", 1700000005000L, ""));
        fragment.refresh();
        // refresh reloads the web view with the page of the newer u3.
        assertEquals("https://example.org/r", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void linksRunTheirActionAndSendClickButtonWithTheContentId() {
        MainActivity activity = fetched(content("h1", 1, "home", "x", 1700000000000L, LINKS));
        SMInAppContentHtmlFragment fragment = inLayout(activity, SMInAppContentHtmlFragment.newInstance("home"));
        View card = ((RecyclerView) fragment.getView().findViewById(R.id.sm_inappcontent_recycler_view)).getChildAt(0);
        // Each button runs its own link: l1 opens its URL, l2 dials 123 through a tel: URI.
        card.findViewById(R.id.sm_iac_html_first_button).performClick();
        assertEquals("https://example.org/a", shadowOf(activity).getNextStartedActivity().getDataString());
        card.findViewById(R.id.sm_iac_html_second_button).performClick();
        assertEquals("tel:123", shadowOf(activity).getNextStartedActivity().getDataString());

        List<Object> clicked = new ArrayList<>();
        // The observer is added after the two clicks, so only the third click, made through
        // executeLinkAction, reaches it.
        SMManager.getInstance().getObserverManager().observeClickedButton(activity, clicked::add);
        SMInAppContent content = SMManager.getInstance().getInAppContents("home", SMContentType.Html, 1).get(0);
        SMManager.getInstance().executeLinkAction(activity, content.getLinks()[0], content);
        assertEquals("https://example.org/a", shadowOf(activity).getNextStartedActivity().getDataString());
        waitFor("the clicks", () -> events("ClickButton").size() == 3 && clicked.size() == 1);
        // Each click sends ClickButton with the content id, IAC and the link's id as button id.
        assertEquals(Arrays.asList("h1 IAC l1", "h1 IAC l2", "h1 IAC l1"), events("ClickButton"));
    }

    // The rules these rest on.

    static SMInAppContent made(String id, SMContentType type, long creation, long expiration, SMInAppContent.DisplayMode mode, boolean seen, boolean seenNow) {
        // Builds a content from JSON in category c with the given type, creation and expiration,
        // then sets display mode and the seen flags directly; the filter test keeps contents with
        // expiration 0.
        SMInAppContent content = new SMInAppContent(content(id, type.getValue(), "c", "b", creation, ",\"expiration\":" + expiration));
        content.displayMode = mode;
        content.seen = seen;
        content.seenInCurrentSession = seenNow;
        return content;
    }

    @Test
    public void filterKeepsMatchingTypeUnexpiredUnseenOrUntilReplacedUpToTheCount() {
        long now = System.currentTimeMillis();
        ArrayList<SMInAppContent> all = new ArrayList<>(Arrays.asList(
                made("never", SMContentType.Html, 1L << 40, 0L, SMInAppContent.DisplayMode.OnlyOnce, false, false),
                made("url", SMContentType.Url, 1L << 40, 0L, SMInAppContent.DisplayMode.OnlyOnce, false, false),
                made("expired", SMContentType.Html, 1L << 40, now - 1000, SMInAppContent.DisplayMode.UntilReplaced, false, false),
                made("later", SMContentType.Html, 1L << 40, now + 100000, SMInAppContent.DisplayMode.OnlyOnce, false, false),
                made("seenBefore", SMContentType.Html, 1L << 40, 0L, SMInAppContent.DisplayMode.OnlyOnce, true, false),
                made("seenNow", SMContentType.Html, 1L << 40, 0L, SMInAppContent.DisplayMode.OnlyOnce, true, true),
                made("always", SMContentType.Html, 1L << 40, 0L, SMInAppContent.DisplayMode.UntilReplaced, true, false)));
        // With no limit, url drops out by type, expired because its expiration passed a second
        // ago, and seenBefore because an OnlyOnce content seen in an earlier session is used up;
        // seenNow, seen in this session, and always, UntilReplaced though seen, stay with never
        // and later.
        assertEquals(Arrays.asList("never", "later", "seenNow", "always"), ids(InAppContentManager.filterUsableContent(all, SMContentType.Html, -1)));
        // A count of 2 keeps the first two usable contents in list order; a count of 0 keeps none.
        assertEquals(Arrays.asList("never", "later"), ids(InAppContentManager.filterUsableContent(all, SMContentType.Html, 2)));
        assertEquals(Arrays.asList(), ids(InAppContentManager.filterUsableContent(all, SMContentType.Html, 0)));
    }

    @Test
    public void groupingPutsEachCategoryNewestFirst() {
        CacheManager cacheManager = new CacheManager();
        // All three go to category c; creations of 1, 3 and 2 shifted left by 40 are sorted newest
        // first.
        cacheManager.groupInAppContent(new ArrayList<>(Arrays.asList(
                made("a1", SMContentType.Html, 1L << 40, 0L, null, false, false),
                made("a3", SMContentType.Html, 3L << 40, 0L, null, false, false),
                made("a2", SMContentType.Html, 2L << 40, 0L, null, false, false))));
        SMInAppContent other = made("b1", SMContentType.Url, 1L << 40, 0L, null, false, false);
        other.category = "d";
        // A second call merges into the existing map: a4, the newest, goes to the front of c, and
        // b1 starts category d.
        cacheManager.groupInAppContent(new ArrayList<>(Arrays.asList(other, made("a4", SMContentType.Html, 4L << 40, 0L, null, false, false))));
        assertEquals(Arrays.asList("a4", "a3", "a2", "a1"), ids(cacheManager.inAppContentCache.get("c")));
        assertEquals(Arrays.asList("b1"), ids(cacheManager.inAppContentCache.get("d")));
    }

    @Test
    public void firstSetInfoFetchesWhenDueAndNotAgainWithinTheInterval() {
        // Set before the app's first SetInfo returns, so its success fetches.
        SMManager.inAppContentRefreshType = SMInAppRefreshType.Minutely;
        String deviceId = registeredDeviceId();
        // The stored last fetch time stops being empty once the fetch has run.
        waitFor("the fetch", () -> !StorageManager.getStoredString(RuntimeEnvironment.getApplication(), "SMInAppContentLastFetch").isEmpty());
        assertTrue(server.requests().contains("GET /IAC/" + deviceId));
        Application app = RuntimeEnvironment.getApplication();
        InAppContentManager manager = new InAppContentManager();
        long fetchedAt = Long.parseLong(StorageManager.getStoredString(app, "SMInAppContentLastFetch"));
        // Right after a fetch nothing is due, so getLastFetchIfDue returns -1.
        assertEquals(-1, manager.getLastFetchIfDue(app, SMInAppRefreshType.Minutely));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Bringing MainActivity to the front within the minute fetches nothing more: there is
        // still one request.
        assertEquals(1, server.requests().stream().filter(("GET /IAC/" + deviceId)::equals).count());

        // Stored 61000 ms back, the last fetch is past the minutely interval and comes back as
        // due, while an hour has not passed and None never fetches, both giving -1.
        StorageManager.saveString(app, "SMInAppContentLastFetch", String.valueOf(fetchedAt - 61000));
        assertEquals(fetchedAt - 61000, manager.getLastFetchIfDue(app, SMInAppRefreshType.Minutely));
        assertEquals(-1, manager.getLastFetchIfDue(app, SMInAppRefreshType.Hourly));
        assertEquals(-1, manager.getLastFetchIfDue(app, SMInAppRefreshType.None));
        // 86401000 ms is a day plus one second, so the daily interval is due as well.
        StorageManager.saveString(app, "SMInAppContentLastFetch", String.valueOf(fetchedAt - 86401000));
        assertEquals(fetchedAt - 86401000, manager.getLastFetchIfDue(app, SMInAppRefreshType.Daily));
        // With a due time stored, returning to the front makes the SDK fetch a second time.
        main.pause().stop().restart().start().resume();
        waitFor("the second fetch", () -> server.requests().stream().filter(("GET /IAC/" + deviceId)::equals).count() == 2);
    }
}
