/*
 * Checks the rules behind the in-app message cache: when InAppMessageManager considers a fetch
 * due, how CacheManager.mergeInAppMessages keeps per-message flags and saves the map, which
 * messages clearExpiredMessages drops under each SMClearCache policy, what Auto resolves to, and
 * how map messages parse. The tests share the singleton's CacheManager and read its saved copy
 * back through readCacheObject. Saves are awaited with waitFor rather than assumed.
 */
package com.melvarel.sdk;

import static com.melvarel.sdk.InAppMessagesTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class InAppMessageRulesTest extends SdkTest {
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86_400_000L;
    final Context context = RuntimeEnvironment.getApplication();
    final CacheManager cache = SMManager.getInstance().getCacheManager();

    /**
     * Takes JSON written with single quotes, which json turns into real JSON, so messages can be
     * written inline.
     */
    static SMInAppMessage message(String singleQuoted) {
        return new SMInAppMessage(json(singleQuoted));
    }

    /**
     * The saved copy of the message map, as stored under the cache key SMInAppMessagesCache.
     */
    HashMap<?, ?> savedMessages() {
        return (HashMap<?, ?>) cache.readCacheObject(context, HashMap.class, "SMInAppMessagesCache");
    }

    @Test
    public void refreshTypeSetsTheIntervalAfterWhichAFetchIsDue() {
        InAppMessageManager manager = new InAppMessageManager();
        // A null or None refresh type never makes a fetch due (-1), while a real type with no
        // saved fetch returns 0.
        assertEquals(-1, manager.getLastFetchIfDue(context, null));
        assertEquals(-1, manager.getLastFetchIfDue(context, SMInAppRefreshType.None));
        assertEquals("never fetched", 0, manager.getLastFetchIfDue(context, SMInAppRefreshType.Daily));
        long[] intervals = {60_000L, 3_600_000L, DAY};
        for (SMInAppRefreshType type : List.of(SMInAppRefreshType.Minutely, SMInAppRefreshType.Hourly, SMInAppRefreshType.Daily)) {
            // Relies on Minutely, Hourly and Daily having ordinals 1 to 3: Hourly, ordinal 2,
            // picks index 1, 3_600_000.
            long interval = intervals[type.ordinal() - 1];
            // A fetch saved 5 s inside the interval is not yet due; one saved 5 s beyond it is,
            // and the saved time itself comes back.
            manager.saveLastFetch(context, System.currentTimeMillis() - interval + 5000);
            assertEquals(type.name(), -1, manager.getLastFetchIfDue(context, type));
            long lastFetch = System.currentTimeMillis() - interval - 5000;
            manager.saveLastFetch(context, lastFetch);
            assertEquals(type.name(), lastFetch, manager.getLastFetchIfDue(context, type));
        }
    }

    @Test
    public void mergeKeepsReceptionSeenAndDismissedOfKnownMessagesAndSavesThem() {
        SMInAppMessage known = message("{'id':'k','title':'Old','type':0}");
        cache.mergeInAppMessages(context, new ArrayList<>(List.of(known)));
        waitFor("the first save", () -> savedMessages().size() == 1);
        // The flags are set on the instance handed to the first merge; the second merge must keep
        // them for id k while taking title and body from the incoming copy.
        known.seen = known.dismissed = true;
        known.receptionDate = 123;
        cache.mergeInAppMessages(context, new ArrayList<>(List.of(message("{'id':'k','title':'New','body':'Text','type':0}"), message("{'id':'n','type':0}"))));
        // An unknown id gets a fresh reception date and starts unseen.
        assertTrue(cache.inAppMessageCache.get("n").receptionDate > 123 && !cache.inAppMessageCache.get("n").seen);
        waitFor("the saved merge", () -> savedMessages().size() == 2);
        // Both the in-memory map and the saved copy must hold the merged values.
        for (SMInAppMessage merged : List.of(cache.inAppMessageCache.get("k"), (SMInAppMessage) savedMessages().get("k"))) {
            assertEquals("New Text 123", merged.getTitle() + " " + merged.getBody() + " " + merged.receptionDate);
            assertTrue(merged.seen && merged.dismissed);
        }
        // With policy None, merging keeps no message at all.
        SMManager.clearCacheInterval = SMClearCache.None;
        cache.mergeInAppMessages(context, new ArrayList<>(List.of(message("{'id':'x','type':0}"))));
        assertFalse("policy None keeps no message", cache.inAppMessageCache.containsKey("x"));
    }

    @Test
    public void clearPolicyDropsExpiredMessagesAndThoseOlderThanItsAge() {
        long[] days = {1, 7, 30, 90};
        for (SMClearCache policy : List.of(SMClearCache.Day, SMClearCache.Week, SMClearCache.Month, SMClearCache.Quarter)) {
            SMManager.clearCacheInterval = policy;
            // days is indexed by ordinal minus 2, so Day to Quarter sit at ordinals 2 to 5; for
            // Week, age is 7 days.
            long now = System.currentTimeMillis(), age = days[policy.ordinal() - 2] * DAY;
            cache.inAppMessageCache.clear();
            // Rows are {receptionDate, expirationDate}, 0 meaning no expiration: young is half a
            // day inside the age, old half a day past it, expired ran out a second ago, and dated
            // is 200 days old but expires tomorrow, so a future expiration keeps it beyond every
            // policy age.
            long[][] dates = {{now - age + DAY / 2, 0}, {now - age - DAY / 2, 0}, {now, now - 1000}, {now - 200 * DAY, now + DAY}};
            String[] ids = {"young", "old", "expired", "dated"};
            for (int i = 0; i < ids.length; i++) {
                SMInAppMessage m = message("{'id':'" + ids[i] + "','type':0}");
                m.receptionDate = dates[i][0];
                m.expirationDate = dates[i][1];
                cache.inAppMessageCache.put(m.id, m);
            }
            cache.clearExpiredMessages(context);
            // Sorting through a TreeSet makes the comparison independent of HashMap order.
            assertEquals(policy.name(), List.of("dated", "young"), new ArrayList<>(new TreeSet<>(cache.inAppMessageCache.keySet())));
        }
        SMManager.clearCacheInterval = SMClearCache.Auto;
        // Here in-app messages were never enabled and Auto resolves to Day; compare the Week seen
        // once they are.
        assertEquals(SMClearCache.Day, cache.clearPolicy());
    }

    @Test
    public void autoPolicyAtAColdStartKeepsAWeekOfMessagesWhileInAppMessagesAreOn() throws Exception {
        InAppMessagesTest.serveAndFetch("{'id':'m','type':0}");
        // With in-app messages enabled, Auto resolves to Week.
        assertEquals(SMClearCache.Week, cache.clearPolicy());
        // Backdated 3 days: older than a Day policy keeps, younger than a Week.
        cache.inAppMessageCache.get("m").receptionDate = System.currentTimeMillis() - 3 * DAY;
        cache.saveInAppMessagesCache(context);
        // Waits until the backdated date is on disk, since the restart reloads from there.
        waitFor("the saved cache", () -> savedMessages().get("m") instanceof SMInAppMessage
                && ((SMInAppMessage) savedMessages().get("m")).receptionDate < System.currentTimeMillis() - DAY);
        // A last clear two days back, saved as a decimal string of milliseconds.
        StorageManager.saveString(context, "SMLastClearTime", "" + (System.currentTimeMillis() - 2 * DAY));

        // The app starts again, as after its process was killed, with its files and preferences.
        restartApp();
        // The 3-day-old message surviving the restart shows Auto kept more than a day at the cold
        // start.
        assertTrue(SMManager.getInstance().getCacheManager().inAppMessageCache.containsKey("m"));
    }

    @Test
    public void mapMessagesParseTheirMarkersWhateverTheTypeSpelling() {
        // Numeric 4, string "4" and "map" must all map to SMMessageType.Map.
        for (String type : List.of("4", "'4'", "'map'")) {
            SMInAppMessage map = message("{'id':'m','type':" + type + ",'body':[{'latitude':1.5,'longitude':2.5,'title':'A'}]}");
            assertEquals(type, SMMessageType.Map, map.getType());
            assertEquals(type, 2.5, map.getMarkers()[0].getLongitude(), 0);
            // A map message's body is its marker array, so the text body comes back empty.
            assertEquals("", map.getBody());
        }
    }
}
