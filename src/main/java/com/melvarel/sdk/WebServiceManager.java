/*
 * Turns SDK events into JSON requests and keeps them in the CacheManager event cache until the
 * server settles them, retrying the failed ones. sendEvent is the entry point: user events are
 * cached, queued and handed to SMUserEventService, and all other events go through dispatchEvent.
 * dispatchEvent builds an ordered field map, caches the event, serializes it and calls
 * sendRequest. sendRequest starts a WebServiceCaller only when online and after the first SetInfo,
 * or when the call is that SetInfo. Response callbacks either remove settled events from the
 * shared cache or mark them Failed so retryFailedEvents can resend them.
 */
package com.melvarel.sdk;

import com.google.gson.GsonBuilder;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Internal use only.
 * Manage the interactions with webservice and the delay until the device's first info.
 */
class WebServiceManager {

    //region Fields

    private DeviceManager deviceManager;
    /**
     * Both helpers are created lazily by their getters, so code should use getDeviceManager and
     * getStorageManager; these fields stay null until first use.
     */
    private StorageManager storageManager;

    //endregion

    //region Public Methods

    /**
     * Internal use only.
     * Sends the dedicated request to the webservice.
     *
     * @param context          context used for the call
     * @param an_url           url to the webservice api
     * @param a_method         HTTP method asked
     * @param a_entity         Data Hashmap in JSON
     * @param a_callbackMethod Name of the called action
     * @param callback         Callback sent by app
     * @return True if the request is sent.
     */
    public final boolean sendRequest(Context context, String an_url, String a_method, String a_entity,
                                     final String a_callbackMethod, SMCallback callback, String a_DeviceID, boolean firstSetInfo) {
        boolean executed = false;
        SMManager smManager = SMManager.getInstance();

        // When offline nothing is sent: the singleton's initialized flag is set and false is
        // returned, which dispatchEvent reports to its listeners as code 0.
        if (getDeviceManager().isInternetAvailable(context)) {
            // Until the static firstSetInfoSent flag is set, only a call named SetInfo with
            // firstSetInfo true may go out. Any other call, for example an Events call made before
            // registration, is logged and returns false.
            if (SMManager.firstSetInfoSent || (a_callbackMethod.equals("SetInfo") && firstSetInfo)) {
                SMLog.d("SM_SDK", "Execute call: " + a_callbackMethod);

                WebServiceCaller webServiceCaller = new WebServiceCaller();
                // Every URL except /Devices/Register gets "/" plus the stored SMUniqueID as an
                // extra argument, while the register call gets an empty string; for example,
                // /Events with ID abc passes /abc.
                webServiceCaller.execute(an_url, a_method, a_entity, a_callbackMethod, a_DeviceID, !an_url.equals("/Devices/Register") ? "/" +
                        getStorageManager().getStoredString(context, "SMUniqueID") : "", context, callback);

                // True only means the request was handed to WebServiceCaller; the server's answer
                // arrives later through callback.
                executed = true;
            } else {
                SMLog.d("SM_SDK", "1st SetInfo not done yet. Call not executed: " + a_callbackMethod);
            }
        } else {
            smManager.initialized = true;
        }
        return executed;
    }

    /**
     * Creates the DeviceManager on the first call and returns the same instance afterwards.
     */
    public final DeviceManager getDeviceManager() {
        if (this.deviceManager == null) {
            this.deviceManager = new DeviceManager();
        }
        return this.deviceManager;
    }

    /**
     * Creates the StorageManager on the first call and returns the same instance afterwards.
     */
    public final StorageManager getStorageManager() {
        if (this.storageManager == null) {
            this.storageManager = new StorageManager();
        }
        return this.storageManager;
    }

    /**
     * Resends each cached event whose status is Failed, and only when online and after the first
     * SetInfo. The user event queue is cleared first. Each retried event has its version raised,
     * which becomes TryCount in the request, and is dispatched with skipCache true so it is not
     * cached twice. Iterating a CopyOnWriteArrayList walks a snapshot, so removals during the loop
     * do not disturb it. Saving at the end persists the new versions.
     */
    public final void retryFailedEvents(Context context) {
        if (getDeviceManager().isInternetAvailable(context) && SMManager.firstSetInfoSent) {
            CacheManager cacheManager = SMManager.getInstance().getCacheManager();
            CopyOnWriteArrayList<SMEvent> eventCache = cacheManager.eventCache;
            cacheManager.eventQueue.clear();
            SMLog.d("SM_SDK", "Retry sending " + eventCache.size() + " stored events");
            for (SMEvent event : eventCache) {
                // Retry only failed events
                if (event.status == SMEvent.Status.Failed) {
                    event.version++;
                    dispatchEvent(context, event, true, null);
                }
            }
            cacheManager.saveEventCache(context);
        }
    }

    /**
     * Builds, caches and sends one event, returning silently if the SDK has not started. Fields
     * are filled by action type, then the common fields are added, and the event is stored unless
     * skipCache is set or it is the first SetInfo. Results reach both event.Callback and callback,
     * each guarded so a throwing listener is only logged.
     */
    public final void dispatchEvent(Context context, SMEvent event, boolean skipCache, SMCallback callback) {
        // verify the Melvarel SDK is correctly started
        if (!SMManager.getInstance().started) {
            SMLog.d("SM_SDK", "The SDK is not correctly started! No event was sent. " +
                    "Please check the documentation or contact the support.");
            return;
        }

        // The cast to SMEventSetInfo runs only for SetInfo events, because && stops at a false
        // first test. A value of true marks the first SetInfo, which is never cached and passes
        // the gate in sendRequest.
        boolean firstSetInfo = event.actionType == SMEventActionEnum.SetInfo && ((SMEventSetInfo) event).value;
        // Insertion order is kept, so the JSON lists Data, then the type-specific fields, then
        // Action, DeviceID, Time, LastTry and TryCount.
        LinkedHashMap<String, Object> eventRequestMap = new LinkedHashMap<>();
        String webServiceAction = "/Events";

        SMEventActionEnum actionType = event.actionType;
        StorageManager storageManager = getStorageManager();
        DeviceManager deviceManager = getDeviceManager();

        // Handle Data and constraints
        if (event.Data != null) {
            eventRequestMap.put("Data", event.Data);
        }
        // Action types with no case here send only Data, when present, and the common fields.
        switch (actionType) {
            // SetInfo registers the device, so it targets /Devices/Register instead of /Events and
            // carries device, locale, time zone and opt-out details.
            case SetInfo: {
                eventRequestMap.put("PlatformName", "Android");
                eventRequestMap.put("ProviderName", SMManager.useHuaweiServices ? "Huawei" : "Google");
                eventRequestMap.put("DeviceToken", SMManager.registrationId != null ? SMManager.registrationId : "");
                eventRequestMap.put("Identity", "" + Build.MODEL);
                eventRequestMap.put("SystemVersion", "" + Build.VERSION.RELEASE);
                eventRequestMap.put("DeviceType", Build.MANUFACTURER + " " + Build.MODEL);
                eventRequestMap.put("Country", deviceManager.getLocale(context));
                eventRequestMap.put("SDKVersion", "4.7.0");
                eventRequestMap.put("TimeZone", TimeZone.getDefault().getDisplayName(Locale.ENGLISH));
                // Opt-out flags use "0" for enabled and "1" for disabled. Notifications count as
                // enabled only when the stored NotificationEnabled is "true" and the device also
                // reports them enabled.
                eventRequestMap.put("OptOut", (storageManager.getStoredString(context, "NotificationEnabled")
                        .equals("true") && deviceManager.isNotificationEnabled(context)) ? "0" : "1");
                // Read straight from the shared preferences file with an empty default, so a
                // missing key gives "1".
                eventRequestMap.put("IAMOptOut", context.getSharedPreferences("MelvarelSDK", Context.MODE_PRIVATE)
                        .getString("InAppMessageEnabled", "").equals("true") ? "0" : "1");
                eventRequestMap.put("IACOptOut", SMManager.inAppContentRefreshRequested ? "0" : "1");
                eventRequestMap.put("GeofencingOptOut", SMManager.getInstance().isGeolocationEnabled() ? "0" : "1");
                // Unlike the opt-out fields, "1" here means the stored permission flag is "true".
                eventRequestMap.put("LocationPermission", context.getSharedPreferences("MelvarelSDK", Context.MODE_PRIVATE)
                        .getString("SMLocationPermission", "").equals("true") ? "1" : "0");
                eventRequestMap.put("ExternalId", context.getSharedPreferences("MelvarelSDK", Context.MODE_PRIVATE)
                        .getString("SMExternalId", ""));
                webServiceAction = "/Devices/Register";
                break;
            }
            case ClickButton:
            case ClickButtonCancel: {
                // Only ClickButton sends the label; both button types send BtnData when present,
                // and BtnID.
                if (actionType == SMEventActionEnum.ClickButton) {
                    eventRequestMap.put("BtnLabel", ((SMEventButtonClick) event).BtnLabel);
                }
                if (((SMEventButtonClick) event).BtnData != null) {
                    eventRequestMap.put("BtnData", ((SMEventButtonClick) event).BtnData);
                }
                eventRequestMap.put("BtnID", ((SMEventButtonClick) event).BtnID); // SMEventButtonCancel extends SMEventButtonClick
            }
            // The button cases have no break and fall through here, so they also send PushID and
            // the logical-type flags. The cast below therefore requires every event reaching it to
            // be an SMEventAction.
            case PushReceived:
            case PushOpened: {
                eventRequestMap.put("PushID", ((SMEventAction) event).PushID);

                // Only inAppMessage and inAppContent add flags; any other logical type sends
                // PushID alone.
                switch (((SMEventAction) event).logicalType) {
                    case inAppMessage: {
                        eventRequestMap.put("IsIAM", true);
                        break;
                    }
                    case inAppContent: {
                        eventRequestMap.put("IsIAC", true);

                        // DisplayMode is sent as the enum's ordinal, so reordering that enum
                        // changes the numbers the server receives.
                        if (actionType.equals(SMEventActionEnum.PushOpened) &&
                                ((SMEventPushOpened) event).displayMode != null) {
                            eventRequestMap.put("DisplayMode", ((SMEventPushOpened) event).displayMode.ordinal());
                        }
                    }
                }
                break;
            }
            case UserRegistration:
            case UserUnregistration:
            case UserLogin:
            case UserLogout: {
                // Profile is used when it is not empty; with an empty Profile, the Email value is
                // sent under the same Email key.
                eventRequestMap.put("Email", !((SMEventUser) event).Profile.equals("") ? ((SMEventUser) event).Profile : ((SMEventUser) event).Email);
                break;
            }
            // A stored InAppMessageEnabled of "true" gives "0"; any other stored value gives "1".
            case InAppOptOut: {
                eventRequestMap.put("InAppOptOut", storageManager.getStoredString(context, "InAppMessageEnabled")
                        .equals("true") ? "0" : "1");
                break;
            }
        }

        // Default data fields
        eventRequestMap.put("Action", actionType.toString());
        // The device ID is read from storage on every build, so a retried event carries the
        // current ID rather than one saved with the event.
        eventRequestMap.put("DeviceID", storageManager.getStoredString(context, "SMUniqueID"));
        eventRequestMap.put("Time", event.timestamp);
        // Add sending fields
        eventRequestMap.put("LastTry", System.currentTimeMillis());
        // TryCount is event.version, which retryFailedEvents increments before each resend.
        eventRequestMap.put("TryCount", event.version);

        // The constructor order is url, deviceId, method, data, so the empty string is the device
        // ID and POST is the method.
        RequestProperties requestProperties = new RequestProperties(
                webServiceAction,
                "",
                "POST",
                eventRequestMap);

        // Caching before the send means a failed or unanswered call leaves the event stored for
        // retryFailedEvents. Retries pass skipCache true, so no second copy is added.
        if (!skipCache) {
            // If the call didn't come from the cached event list or the SetInfo of User, save event
            if (!firstSetInfo) {
                CacheManager cacheManager = SMManager.getInstance().getCacheManager();
                cacheManager.eventCache.add(event);
                cacheManager.saveEventCache(context);
            }
        }

        // Send the data as JSON
        GsonBuilder jsonBuilder = new GsonBuilder();
        // The builder flag is set before create() builds the serializer, because settings changed
        // afterwards are not applied.
        jsonBuilder.serializeNulls();
        // With serializeNulls, map entries whose value is null, such as a null PushID, are written
        // as JSON null instead of being left out.
        String data = jsonBuilder.create().toJson(requestProperties.data);

        // perform the  call
        SMLog.d("SM_SDK", "Sending event " + actionType.toString() + " with data : " + data);
        // sendRequest returns false without invoking this callback when offline or before the
        // first SetInfo; that path is handled after the call.
        boolean sent = sendRequest(context, requestProperties.url, requestProperties.method, data, actionType.toString(),
                new SMCallback() {
                    @Override
                    public void onSuccess(String a_returnResult) {
                        // removing from the stored events
                        CacheManager cacheManager = SMManager.getInstance().getCacheManager();
                        CopyOnWriteArrayList<SMEvent> eventCache = cacheManager.eventCache;
                        // remove drops the first element equal to event, and saving persists the
                        // shorter cache.
                        eventCache.remove(event);
                        cacheManager.saveEventCache(context);

                        // Each listener gets its own try block, so one that throws neither blocks
                        // the other nor escapes into the response handling.
                        if (event.Callback != null) {
                            // Call callback of event
                            try {
                                event.Callback.onSuccess(a_returnResult);
                            } catch (Exception ex) {
                                SMLog.e("SM_SDK", "Error while executing event callback", ex);

                            }
                        }
                        if (callback != null) {
                            // Call callback passed as parameter
                            try {
                                callback.onSuccess(a_returnResult);
                            } catch (Exception ex) {
                                SMLog.e("SM_SDK", "Error while executing callback", ex);
                            }
                        }
                    }

                    // For example, a 404 removes the event and saves the cache, while a 503 or
                    // code 0 leaves it cached with status Failed for retryFailedEvents.
                    @Override
                    public void onError(int a_responseCode, Exception a_ex) {
                        // Responses below 500 are treated as final and the event is dropped; 500
                        // and above, or no answer at all (code 0), stay cached for a retry.
                        if (a_responseCode > 0 && a_responseCode < 500) {
                            // Delete events from caches if we can't resolve this error
                            CacheManager cacheManager = SMManager.getInstance().getCacheManager();
                            CopyOnWriteArrayList<SMEvent> eventCache = cacheManager.eventCache;
                            eventCache.remove(event);
                            cacheManager.saveEventCache(context);
                        } else {
                            // Events will be kept in cache for further retries.
                            event.status = SMEvent.Status.Failed;
                        }
                        if (event.Callback != null) {
                            // Call callback of event
                            try {
                                event.Callback.onError(a_responseCode, a_ex);
                            } catch (Exception ex) {
                                SMLog.e("SM_SDK", "Error while executing event callback", ex);
                            }
                        }
                        if (callback != null) {
                            // Call callback passed as parameter
                            try {
                                callback.onError(a_responseCode, a_ex);
                            } catch (Exception ex) {
                                SMLog.e("SM_SDK", "Error while executing callback", ex);
                            }
                        }
                    }
                }, requestProperties.deviceId, firstSetInfo);

        // An unsent event stays in the cache if it was added above, so retryFailedEvents can send
        // it later. Listeners get code 0, the code the error path also keeps for retry.
        if (!sent) {
            // The call was not executed: mark the event as failed and notify the callbacks
            event.status = SMEvent.Status.Failed;
            if (event.Callback != null) {
                try {
                    event.Callback.onError(0, new Exception("Event not sent"));
                } catch (Exception ex) {
                    SMLog.e("SM_SDK", "Error while executing event callback", ex);
                }
            }
            if (callback != null) {
                try {
                    callback.onError(0, new Exception("Event not sent"));
                } catch (Exception ex) {
                    SMLog.e("SM_SDK", "Error while executing callback", ex);
                }
            }
        }
    }

    /**
     * Immutable holder for one request's URL path, method, device ID and raw field map.
     */
    public static class RequestProperties {
        public final String url;
        public final String method;
        public final String deviceId;
        public final LinkedHashMap data;

        public RequestProperties(String url, String deviceId, String method, LinkedHashMap data) {
            this.url = url;
            this.method = method;
            this.deviceId = deviceId;
            this.data = data;
        }
    }

    /**
     * Action names starting with "User" take the queue path. Any other event goes to dispatchEvent
     * with skipCache false, so it is cached unless it is the first SetInfo.
     */
    public final void sendEvent(Context context, SMEvent event) {
        // User events are queued for SMUserEventService, which sends them one at a time with its
        // own retries; they stay in the event cache until sent.
        if (event.actionType.toString().startsWith("User")) {
            CacheManager cacheManager = SMManager.getInstance().getCacheManager();
            cacheManager.eventCache.add(event);
            cacheManager.saveEventCache(context);
            cacheManager.eventQueue.add(event);
            // The explicit intent names SMUserEventService directly, and the service is started
            // for every user event after the event is saved and queued.
            startRetryService(context, new Intent(context, SMUserEventService.class));
            return;
        }
        dispatchEvent(context, event, false, null);
    }

    //endregion

    //region Private Methods

    private static void startRetryService(Context context, Intent smWebServiceRetry) {
        context.startService(smWebServiceRetry);
    }

    //endregion
}
