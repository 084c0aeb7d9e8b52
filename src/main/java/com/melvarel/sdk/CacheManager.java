/*
 * Keeps in-memory caches of in-app content grouped by category, in-app messages keyed by id,
 * tracked events and the last notification bundle. Content, messages and events are saved to
 * private files as serialized objects, while the bundle and the last clear time go to preferences.
 * loadAllCaches reads everything synchronously. The per-cache loaders read in the background,
 * queue every caller that arrives while a read is running and call them all when it ends, with
 * loaded and loading flags preventing a second read. After a message load, messages past their
 * expiration or older than the clear policy's age are dropped, once more than a day has passed
 * since the last clear.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

class CacheManager {
    /**
     * Each category's list is kept newest first by groupInAppContent.
     */
    public HashMap<String, ArrayList<SMInAppContent>> inAppContentCache = new HashMap<>();
    public HashMap<String, SMInAppMessage> inAppMessageCache = new HashMap<>();
    public Bundle notificationBundle;
    /**
     * Preference keys for the notification bundle. An empty "aps" value means no bundle is stored.
     */
    private final String[] NOTIFICATION_PROPERTIES = { "aps", "btn", "mainAction", "pushMedia", "pushType", "sm" };
    private StorageManager storageManager;
    /**
     * Copy-on-write, so events can be added while the list is being iterated or copied for saving.
     */
    public CopyOnWriteArrayList<SMEvent> eventCache = new CopyOnWriteArrayList<>();
    public final ConcurrentLinkedQueue<SMEvent> eventQueue = new ConcurrentLinkedQueue<>();
    /**
     * Callbacks waiting for the in-app load to finish. Both lists are set to null once they have
     * run, and later requests take the already-loaded branch instead.
     */
    public ArrayList inAppContentCallbacks = new ArrayList();
    public ArrayList inAppMessageCallbacks = new ArrayList();
    public boolean inAppMessagesLoaded = false, inAppMessagesLoading = false, inAppContentLoaded = false, inAppContentLoading = false, eventsLoaded = false, notificationBundleLoaded = false;

    public CacheManager() {
    }

    /**
     * Auto picks Week when in-app messages are enabled, otherwise Day; any explicit setting is
     * used as is. Decided at each use from the stored setting, since start loads and clears the
     * cache before it sets inAppMessagesEnabled.
     */
    public SMClearCache clearPolicy() {
        return SMManager.clearCacheInterval == SMClearCache.Auto ? (SMManager.getInstance().areInAppMessagesEnabled() ? SMClearCache.Week : SMClearCache.Day) : SMManager.clearCacheInterval;
    }

    /**
     * Orders by creationDate, newest first. For 200 against 100 it returns -1, so 200 sorts
     * earlier, and equal dates return 0.
     */
    static int compareInAppContent(SMInAppContent a, SMInAppContent b) {
        if (a.creationDate > b.creationDate) {
            return -1;
        } else {
            return a.creationDate == b.creationDate ? 0 : 1;
        }
    }

    private CopyOnWriteArrayList<SMEvent> convertArrayListToCopyOnWriteArrayList(ArrayList<SMEvent> arrayList) {
        return new CopyOnWriteArrayList<>(arrayList);
    }

    /**
     * Wraps each InternalInAppMessage in an SMInAppMessage under the same id.
     */
    private HashMap<String, SMInAppMessage> convertInternalInAppMessagesToSMInAppMessages(HashMap<String, InternalInAppMessage> internalInAppMessages) {
        HashMap<String, SMInAppMessage> smInAppMessages = new HashMap();
        for (String id : internalInAppMessages.keySet()) {
            smInAppMessages.put(id, new SMInAppMessage(internalInAppMessages.get(id)));
        }
        return smInAppMessages;
    }

    /**
     * Appends to existing groups without clearing them or removing duplicates, then re-sorts every
     * group.
     */
    public void groupInAppContent(ArrayList<SMInAppContent> contentList) {
        for (SMInAppContent content : contentList) {
            if (!inAppContentCache.containsKey(content.category))
                inAppContentCache.put(content.category, new ArrayList());
            inAppContentCache.get(content.category).add(content);
        }
        for (Map.Entry<String, ArrayList<SMInAppContent>> entry : inAppContentCache.entrySet()) {
            Collections.sort(entry.getValue(), CacheManager::compareInAppContent);
        }
    }

    /**
     * Known messages keep their cached reception date, seen and dismissed state, while new ones
     * are stamped with the current time. Cached messages missing from newMessages stay. Under the
     * None policy nothing is merged or saved.
     */
    public void mergeInAppMessages(Context context, ArrayList<SMInAppMessage> newMessages) {
        if (clearPolicy() != SMClearCache.None) {
            long referenceTime = System.currentTimeMillis();
            for (SMInAppMessage m : newMessages) {
                if (inAppMessageCache.containsKey(m.id)) {
                    SMInAppMessage cachedMessage = inAppMessageCache.get(m.id);
                    m.receptionDate = cachedMessage.receptionDate;
                    m.seen = cachedMessage.seen;
                    m.dismissed = cachedMessage.dismissed;
                } else {
                    m.receptionDate = referenceTime;
                }
                inAppMessageCache.put(m.id, m);
            }
            saveInAppMessagesCache(context);
        }
    }

    /**
     * Events recorded before the file finished loading are appended after the loaded ones.
     * Example: 5 from the file and 2 in the meantime give 7, with the file's events first.
     */
    void onEventCacheLoaded(GlobalCallback callback, Object result) {
        if (eventCache.isEmpty()) {
            eventCache = (CopyOnWriteArrayList)result;
            SMLog.d("SM_SDK", "Cache finished loading (" + eventCache.size() + "), no event sent in the meantime");
        } else {
            CopyOnWriteArrayList tmpEventList = eventCache;
            eventCache = (CopyOnWriteArrayList)result;
            SMLog.d("SM_SDK", "Cache finished loading (" + eventCache.size() + "), " + tmpEventList.size() + " event(s) sent in the meantime");
            eventCache.addAll(tmpEventList);
            SMLog.d("SM_SDK", "Total events in cache: " + eventCache.size());
        }
        eventsLoaded = true;
        SMLog.i("SM_SDK", "Event cache loaded");
        if (callback != null)
            callback.onAfterProcess(null);
    }

    void onInAppContentCacheLoaded(Object result) {
        // The loaded map is used only if nothing was cached in the meantime. Otherwise the file's
        // content is dropped in favour of the in-memory map.
        if (inAppContentCache.isEmpty())
            inAppContentCache = (HashMap)result;
        inAppContentLoading = false;
        inAppContentLoaded = true;
        SMLog.i("SM_SDK", "In-App content cache loaded");
        for (GlobalCallback callback : (ArrayList<GlobalCallback>) inAppContentCallbacks) {
            try {
                callback.onAfterProcess(null);
            } catch (Exception e) {
                SMLog.e("SM_SDK", "Error while executing callback", e);
            }
        }
        inAppContentCallbacks = null;
    }

    void onInAppMessageCacheLoaded(Context context, Object result) {
        if (inAppMessageCache.isEmpty())
            inAppMessageCache = (HashMap)result;
        inAppMessagesLoaded = true;
        inAppMessagesLoading = false;
        SMLog.i("SM_SDK", "In-App message cache loaded");
        // Expired messages are pruned before the waiting callbacks run, so they see the pruned
        // cache.
        if (isClearDue(context)) {
            clearExpiredMessages(context);
        }
        for (GlobalCallback callback : (ArrayList<GlobalCallback>) inAppMessageCallbacks) {
            try {
                callback.onAfterProcess(null);
            } catch (Exception e) {
                SMLog.e("SM_SDK", "Error while executing callback", e);
            }
        }
        inAppMessageCallbacks = null;
    }

    public void saveInAppContentCache(Context context) {
        try {
            getStorageManager();
            // A shallow copy is handed to the writer, so later changes to the live map do not
            // affect this save.
            new FileWriter().execute(context, "SMInAppContentCache", new HashMap<>(inAppContentCache));
        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while writing the cache", e);
        }
    }

    public void saveInAppMessagesCache(Context context) {
        try {
            getStorageManager();
            new FileWriter().execute(context, "SMInAppMessagesCache", new HashMap<>(inAppMessageCache));
        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while writing the cache", e);
        }
    }

    /**
     * A null conversion result is replaced by a new empty instance of the expected class. If that
     * instantiation fails, the error is logged and the callback is never called.
     */
    void onSingleCacheLoaded(String cacheKey, Class<?> expectedClass, GlobalCallback callback, Object result) {
        Object o = convertCachedObject(result, cacheKey);
        if (o == null) {
            try {
                o = expectedClass.newInstance();
                callback.onAfterProcess(o);
            } catch (Exception e) {
                SMLog.e("SM_SDK", "An error occurred while instantiating a cache object", e);
            }
        } else {
            callback.onAfterProcess(o);
        }
    }

    /**
     * Reads every cache on the calling thread and marks each as loaded, so the background loaders
     * afterwards answer callers at once. A failed bundle read leaves the bundle null but still
     * marked loaded.
     */
    public void loadAllCaches(Context context) {
        SMLog.i("SM_SDK", "All cache loading...");
        getStorageManager();
        inAppMessageCache = (HashMap)readCacheObject(context, HashMap.class, "SMInAppMessagesCache");
        inAppMessagesLoaded = true;
        inAppContentCache = (HashMap)readCacheObject(context, HashMap.class, "SMInAppContentCache");
        inAppContentLoaded = true;
        eventCache = (CopyOnWriteArrayList)readCacheObject(context, CopyOnWriteArrayList.class, "SMEventsCache");
        eventsLoaded = true;
        try {
            notificationBundle = getNotificationBundle(context);
        } catch (Exception e) {
            notificationBundle = null;
            SMLog.e("SM_SDK", "An error occurred while reading the cache", e);
        }
        notificationBundleLoaded = true;
        SMLog.i("SM_SDK", "All cache loaded");
        if(isClearDue(context)) {
            clearExpiredMessages(context);
        }
    }

    /**
     * There are three states. If the cache is neither loaded nor loading, the caller is queued and
     * the read starts. If it is loading, the caller is only queued. If it is loaded, the caller is
     * answered at once with null.
     */
    public void loadInAppContentCache(Context context, GlobalCallback daemonCallback) {
        if (!inAppContentLoaded && !inAppContentLoading) {
            inAppContentLoading = true;
            inAppContentCallbacks.add(daemonCallback);
            SMLog.i("SM_SDK", "Loading In-App content cache...");
            readCacheFile(context, HashMap.class, "SMInAppContentCache", result -> onInAppContentCacheLoaded(result));
        } else if (!inAppContentLoaded) {
            inAppContentCallbacks.add(daemonCallback);
        } else {
            if (inAppContentLoaded) {
                daemonCallback.onAfterProcess(null);
            }
        }
    }

    /**
     * Same three-state scheme as loadInAppContentCache, for the message cache.
     */
    public void loadInAppMessageCache(Context context, GlobalCallback daemonCallback) {
        if (!inAppMessagesLoaded && !inAppMessagesLoading) {
            inAppMessagesLoading = true;
            inAppMessageCallbacks.add(daemonCallback);
            SMLog.i("SM_SDK", "Loading In-App message cache...");
            readCacheFile(context, HashMap.class, "SMInAppMessagesCache", result -> onInAppMessageCacheLoaded(context, result));
        } else if (!inAppMessagesLoaded) {
            inAppMessageCallbacks.add(daemonCallback);
        } else {
            if (inAppMessagesLoaded) {
                daemonCallback.onAfterProcess(null);
            }
        }
    }

    public Bundle getNotificationBundle(Context context) {
        Bundle bundle;
        // The in-memory bundle wins. Otherwise a bundle is rebuilt from preferences on every call
        // and is not stored in the field here.
        if (notificationBundle != null) {
            bundle = notificationBundle;
        } else {
            getStorageManager();
            SharedPreferences preferences = StorageManager.getPreferences(context);
            bundle = new Bundle();
            for (String property : NOTIFICATION_PROPERTIES) {
                bundle.putString(property, preferences.getString(property, ""));
            }
            // A missing key reads as "", so an absent or empty "aps" yields a null bundle.
            if (bundle.getString("aps").equals("")) {
                bundle = null;
            }
        }
        return bundle;
    }

    public void readCacheFile(Context context, Class<?> expectedClass, String cacheKey, GlobalCallback daemonCallback) {
        try {
            getStorageManager();
            // Wraps the caller's callback so the raw file result is converted first and never
            // reaches it as null.
            GlobalCallback readCallback = result -> onSingleCacheLoaded(cacheKey, expectedClass, daemonCallback, result);
            new FileReader().execute(context, cacheKey, readCallback);
        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while reading the cache", e);
        }
    }

    public void saveEventCache(Context context) {
        try {
            // Skipped until the file is loaded, because before then the list holds only events
            // recorded in the meantime and would overwrite the stored ones.
            if (eventsLoaded) {
                getStorageManager();
                new FileWriter().execute(context, "SMEventsCache", new ArrayList(eventCache));
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while writing the cache", e);
        }
    }

    /**
     * Due when no clear time is stored, or when more than a day has passed. A last clear 25 hours
     * ago is due, while one 23 hours ago is not.
     */
    public boolean isClearDue(Context context) {
        getStorageManager();
        String savedTime = StorageManager.getStoredString(context, "SMLastClearTime");
        if(!TextUtils.isEmpty(savedTime)) {
            return System.currentTimeMillis() - Long.parseLong(savedTime) > DateUtils.DAY_IN_MILLIS;
        }
        return true;
    }

    public void clearExpiredMessages(Context context) {
        long currentTimeMillis = System.currentTimeMillis();
        // maxAge stays 0 for other policies, leaving expiryDate at 0. Then only messages with an
        // explicit expirationDate in the past get removed.
        long maxAge = 0L;
        if (clearPolicy() == SMClearCache.Day) {
            maxAge = DateUtils.DAY_IN_MILLIS;
        }
        else if (clearPolicy() == SMClearCache.Week) {
            maxAge = DateUtils.WEEK_IN_MILLIS;
        }
        else if (clearPolicy() == SMClearCache.Month) {
            // Thirty days in milliseconds.
            maxAge = 2592000000L;
        }
        else if (clearPolicy() == SMClearCache.Quarter) {
            // Ninety days in milliseconds.
            maxAge = 7776000000L;
        }
        long expiryDate = 0L;
        if(maxAge > 0L)
            expiryDate = currentTimeMillis - maxAge;
        boolean persistCache = false;
        Iterator<Map.Entry<String, SMInAppMessage>> it = inAppMessageCache.entrySet().iterator();
        while(it.hasNext()) {
            SMInAppMessage message = it.next().getValue();
            // Under the Week policy, a message received 8 days ago with no expirationDate is
            // removed. One with an expirationDate still in the future is kept however old it is.
            if ((message.expirationDate > 0L && message.expirationDate < currentTimeMillis) || (message.expirationDate == 0L && message.receptionDate < expiryDate)) {
                it.remove();
                persistCache = true;
            }
        }
        if(persistCache) {
            saveInAppMessagesCache(context);
        }
        getStorageManager();
        // The time is saved even when nothing was removed, so the next check waits another day.
        StorageManager.saveString(context, "SMLastClearTime", String.valueOf(currentTimeMillis));
    }

    public void saveNotificationBundle(Context context, Bundle bundle) {
        // The field is set before writing, so the bundle stays available in memory even if the
        // write fails.
        notificationBundle = bundle;
        try {
            getStorageManager();
            StorageManager.saveBundle(context, notificationBundle, NOTIFICATION_PROPERTIES);
        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while writing the cache", e);
        }
    }

    /**
     * Many methods call this only to make sure the instance exists before using StorageManager's
     * static methods.
     */
    public StorageManager getStorageManager() {
        if (storageManager == null)
            storageManager = new StorageManager();
        return storageManager;
    }

    public Object convertCachedObject(Object cachedObject, String _key) {
        // Events stored as a plain ArrayList become copy-on-write again. A message map is
        // converted when its first value is not an SMInAppMessage, and only that first value is
        // checked.
        if (_key.equals("SMEventsCache") && cachedObject instanceof ArrayList) {
            cachedObject = convertArrayListToCopyOnWriteArrayList((ArrayList<SMEvent>)cachedObject);
        } else if (_key.equals("SMInAppMessagesCache")) {
            HashMap map = (HashMap)cachedObject;
            if (map != null && !map.isEmpty() && !(map.get(map.keySet().toArray()[0]) instanceof SMInAppMessage))
                cachedObject = convertInternalInAppMessagesToSMInAppMessages(map);
        }
        return cachedObject;
    }

    /**
     * Reads the serialized object on the calling thread. A missing file, an out-of-memory error or
     * any read failure yields null, which is then replaced by a new empty instance of the expected
     * class.
     */
    public Object readCacheObject(Context context, Class<?> expectedInstance, String cacheKey) {
        Object result = null;
        try {
            getStorageManager();
            Object o = null;
            try {
                File file = context.getFileStreamPath(cacheKey);
                if (file != null && file.exists()) {
                    try (FileInputStream fileInputStream = context.openFileInput(cacheKey);
                         ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
                        o = objectInputStream.readObject();
                    }
                }
            } catch (OutOfMemoryError e) {
                SMLog.e("SM_SDK", "File too big", e);
            } catch (Exception e) {
                SMLog.e("SM_SDK", "Failed to read the file", e);
            }
            result = convertCachedObject(o, cacheKey);
        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while reading the cache", e);
        }
        if(result == null) {
            try {
                result = expectedInstance.newInstance();
            } catch (Exception e) {
                SMLog.e("SM_SDK", "An error occurred while instantiating a cache object", e);
            }
        }
        return result;
    }
}
