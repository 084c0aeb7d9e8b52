/*
 * Fetches in-app messages from the server, keeps them in the shared cache, and serves the cached
 * ones to callers and to the message displayer. fetchMessagesFromServer sends a request only when
 * the refresh interval says a fetch is due. On success it parses the JSON array and reports a
 * received event for each message. It then merges the batch into the cache and announces it both
 * by local broadcast and through the observer manager's live event. sendUsableMessages,
 * showMessage and markAsRead all read that same cache, so they only see messages a fetch has
 * already merged.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

class InAppMessageManager extends InAppManager {

    // region Constructors

    public InAppMessageManager() {
        super("SMInAppMessage");
    }

    // endregion

    // region Private methods

    public static int compareByCreation (SMInAppMessage first, SMInAppMessage second) {
        // Public entry point for ordering messages by creation date; used as a comparator it puts
        // the oldest first.
        return InAppMessageManager.compareCreationTimes(first, second);
    }

    private void fetchMessagesFromServer(final Context context, Object extra) {
        // A result of -1 means the last fetch for this refresh type is still recent enough, so no
        // request is sent at all.
        long fetchTime = getLastFetchIfDue(context, SMManager.inAppMessageRefreshType);
        // Captured before the request is sent, so the fetch time saved in the callback marks when
        // the fetch started rather than when the response arrived.
        final long currentTime = System.currentTimeMillis();
        if (fetchTime == -1) {
            SMLog.d("SM_SDK", "In-App messages: no fetch needed");
            return;
        }

        SMCallback inAppCallback = new SMCallback() {
            @Override
            public void onSuccess(String result) {
                SMLog.i("SM_SDK", "Messages retrieved from the server");
                // Saved on every successful response, including an empty body, so an empty answer
                // from the server still postpones the next fetch.
                saveLastFetch(context, currentTime);
                if (result != null && !"".equals(result)) {

                    ArrayList<SMInAppMessage> messages = new ArrayList<>();
                    try {
                        JSONArray jsonMessages = new JSONArray(result);
                        // The array mirrors the list: the list feeds the cache merge, while the
                        // array carries the same messages to the broadcast extra and the live
                        // event.
                        SMInAppMessage[] messageArray = new SMInAppMessage[jsonMessages.length()];
                        for (int i = 0; i < jsonMessages.length(); i++) {
                            SMInAppMessage message = new SMInAppMessage(jsonMessages.get(i).toString());
                            messages.add(message);

                            messageArray[i] = message;
                            // If parsing fails partway through, the events already sent for
                            // earlier messages stay sent, but nothing is merged, broadcast or
                            // posted.
                            getWebServiceManager().sendEvent(context, new SMEventPushReceived(message.id, BaseMessage.LogicalType.inAppMessage, message.properties));
                        }
                        SMManager.getInstance().getCacheManager().mergeInAppMessages(context, messages);

                        InAppManager.sendBroadcast(context, "SMReceivedInAppMessage", "SMDataInAppMessages", messageArray);

                        SMObserverManager observerManager = SMManager.getInstance().getObserverManager();
                        // The live event is created lazily, so the post below has a target even
                        // when no observer has registered yet.
                        if (observerManager.inAppMessages == null) {
                            observerManager.inAppMessages = SMObserverManager.createLiveEvent();
                        }
                        // postValue hands the value over to the main thread, so this callback does
                        // not itself need to run there.
                        observerManager.inAppMessages.postValue(messageArray);
                    } catch (Exception e) {
                        SMLog.e("SM_SDK", "An error occurred while parsing the messages", e);
                    }
                }
            }

            @Override
            public void onError(int errorCode, Exception e) {
                // Failures are only logged and the fetch time is not saved, so the next call tries
                // the request again.
                SMLog.d("SM_SDK", "Could not retrieve the messages from the server");
            }
        };

        WebServiceManager webServiceManager = getWebServiceManager();
        webServiceManager.sendRequest(context, "/IAM", "GET", "", "Get In-App messages", inAppCallback, "", false);
    }

    private static int compareCreationTimes(SMInAppMessage first, SMInAppMessage second) {
        // Uses comparisons rather than a subtraction cast to int, which could overflow for long
        // timestamps. For example, dates 1000 and 2000 give -1, and equal dates give 0.
        return first.getCreationDate() < second.getCreationDate() ? -1 : (first.getCreationDate() == second.getCreationDate() ? 0 : 1);
    }

    private void sendUsableMessages(GlobalCallback callback, Object object) {
        if (callback == null) return;

        CacheManager cacheManager = SMManager.getInstance().getCacheManager();
        // Copies the cache values, so the filtering and sorting below never change the cache map.
        List<SMInAppMessage> messages = new ArrayList(cacheManager.inAppMessageCache.values());

        List<SMInAppMessage> finalMessages = new ArrayList<>();
        long currentTime = System.currentTimeMillis();
        for (SMInAppMessage message : messages) {
            // An expiration of 0 means the message never expires. Otherwise the message stays
            // usable up to and including that instant: with an expiration of 5000 it is kept at
            // time 5000 and dropped at 5001.
            if (!message.dismissed && (message.getExpirationDate() == 0 || message.getExpirationDate() >= currentTime))
                finalMessages.add(message);
        }
        Collections.sort(finalMessages, new SortComparator(1));

        callback.onAfterProcess(finalMessages);
    }

    // endregion

    // region Public methods

    public static void fetchNewMessages(InAppMessageManager inAppMessageManager, Context context, Object extra) {
        inAppMessageManager.fetchMessagesFromServer(context, extra);
    }

    public static void getUsableMessages(InAppMessageManager inAppMessageManager, ResultDispatcher callback, Object object) {
        inAppMessageManager.sendUsableMessages(callback, object);
    }

    public static void showMessage(Activity activity, String id) {
        // Null and empty ids are both rejected before the cache is looked up.
        if (id == null || id.equals("")) {
            SMLog.i("SM_SDK", "Message id is null, nothing will be done");
            return;
        }

        CacheManager cacheManager = SMManager.getInstance().getCacheManager();
        SMInAppMessage message = cacheManager.inAppMessageCache.get(id);
        if (message != null) {
            NotificationMessageDisplayer.displayMessage(activity, message);
        } else {
            SMLog.i("SM_SDK", "The InApp Message '" + id + "' was not found in the SDK cache");
        }
    }

    public static void markAsRead(Context context, SMInAppMessage message) {
        CacheManager cacheManager = SMManager.getInstance().getCacheManager();
        String id = message.id;
        SMInAppMessage cacheMessage = cacheManager.inAppMessageCache.get(id);
        // The cache is written back only when the flag actually changes, so marking an
        // already-seen message costs no save.
        if (cacheMessage != null && !cacheMessage.seen) {
            cacheMessage.seen = true;
            cacheManager.saveInAppMessagesCache(context);
        }
        // The passed object may be a different instance from the cached one, so its flag is set
        // too and the caller sees it as read either way.
        message.seen = true;
    }

    // endregion
}
