/*
 * Keeps the SDK's process-wide configuration in static fields and a shared instance (getInstance)
 * that owns lazily created storage, web service, cache and in-app content managers. start copies
 * SMSettings into the statics, checks them with isConfigured and loads the caches. It then sends a
 * SetInfo when the stored device attributes changed or the first one was never sent, and finally
 * fetches a push token from Huawei or Firebase. Most public methods read stored strings, send
 * events through WebServiceManager and log exceptions instead of throwing. Methods that touch
 * application need setApplication or start(settings, app) to have run first.
 */
package com.melvarel.sdk;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.agconnect.AGConnectOptionsBuilder;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.api.HuaweiApiAvailability;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMManager {

	// broadcasts
	@Deprecated(forRemoval = true, since = "3.0.0")
	public static final String BROADCAST_DATA_GCM_TOKEN = "SMDataGCMToken";
	@Deprecated(forRemoval = true, since = "3.0.0")
	public static final String BROADCAST_EVENT_RECEIVED_GCM_TOKEN = "SMReceivedGCMToken";
	@Deprecated(forRemoval = true, since = "3.0.0")
	public static final String BROADCAST_EVENT_WILL_DISPLAY_NOTIFICATION = "SMEventWillDisplayNotification";
	@Deprecated(forRemoval = true, since = "3.0.0")
	public static final String BROADCAST_EVENT_WILL_DISMISS_NOTIFICATION = "SMEventWillDismissNotification";
	@Deprecated(forRemoval = true, since = "3.0.0")
	public static final String BROADCAST_EVENT_BUTTON_CLICKED = "SMEventButtonClicked";
	@Deprecated(forRemoval = true, since = "3.0.0")
	public static final String BROADCAST_DATA_BUTTON = "SMDataButton";
	@Deprecated(forRemoval = true, since = "3.0.0")
	public static final String BROADCAST_DATA_IN_APP_CONTENTS = "SMDataInAppContents";
	@Deprecated(forRemoval = true, since = "3.0.0")
	public static final String BROADCAST_EVENT_RECEIVED_IN_APP_CONTENTS = "SMReceivedInAppContent";
	@Deprecated(forRemoval = true, since = "3.0.0")
	public static final String BROADCAST_EVENT_RECEIVED_IN_APP_MESSAGE = "SMReceivedInAppMessage";
	@Deprecated(forRemoval = true, since = "3.0.0")
	public static final String BROADCAST_DATA_IN_APP_MESSAGES = "SMDataInAppMessages";
	/**
	 * Endpoint base kept without a trailing slash. start and reload strip one slash if present,
	 * and start keeps a value that is already set and non-empty.
	 */
	public static String webServiceUrl = "";
	public static String clientId = "";
	/**
	 * isConfigured accepts this in place of privateKey. start turns an empty value into null, and
	 * reload always sets it to null.
	 */
	public static String legacyPrivateKey = "";
	/**
	 * Filled by SecurityKeyCallback after fetchSecurityKey. It stays empty until then, or when the
	 * key response could not be parsed.
	 */
	public static String encryptionKey = "";
	public static String privateKey = "";
	public static SMClearCache clearCacheInterval = SMClearCache.Auto;
	public static SMInAppRefreshType inAppContentRefreshType = SMInAppRefreshType.None;
	public static SMInAppRefreshType inAppMessageRefreshType = SMInAppRefreshType.None;
	public static SMRemoteMessageDisplayType remoteMessageDisplayType = SMRemoteMessageDisplayType.Automatic;
	public static String userAgent;
	public static boolean notificationsEnabled = true;
	/**
	 * Mirrors whether the stored "SMFirstSetInfoStatus" equals "sent". FirstSetInfoCallback sets
	 * it, reload clears it when the identity changes, and start rereads it from storage.
	 */
	public static boolean firstSetInfoSent = false;
	public static boolean inAppContentRefreshRequested = false;
	public static boolean inAppMessagesEnabled = false;
	public static boolean loadCacheAsynchronously = false;
	public static boolean doNotFetchToken=false;
	public static boolean doNotListenToPush=false;
	public static boolean addInAppMessageFromPush=false;
	public static String registrationId = "";
	public static boolean tokenBeingSent = false;
	public static SMWebViewNavigationOverride webViewNavigationOverride = null;
	/**
	 * Decided on each start by isHuaweiServicesPreferred; it selects whether the token comes from
	 * the Huawei thread or from Firebase.
	 */
	public static boolean useHuaweiServices = false;
	public static String notificationChannelId = "";
	public static String notificationChannelName = "";
	public static String notificationChannelDescription = "";
	public static final String VERSION_LIB = "4.7.0";
	public static long startTime = 0;
	public static boolean requeueUserEvents = false;
	public static boolean DEBUG = false;
	public static Class<? extends Activity> NOTIFICATION_ACTIVITY = SMNotificationActivity.class;
	public static Class<? extends Activity> MAIN_ACTIVITY = null;
	/**
	 * Set to true only after isConfigured passes in start or reload. Any exception in either
	 * method sets it back to false. enableNotifications and enableInAppMessages only log while it
	 * is false.
	 */
	public boolean started;
	public boolean initialized;
	private StorageManager storageManager;
	private WebServiceManager webServiceManager;
	private CacheManager cacheManager;
	private InAppContentManager inAppContentManager;
	private ApplicationStateHandler applicationStateHandler;
	private NotificationManagerCompat notificationManager;
	public Application application;
	/**
	 * Instance returned by getInstance. Several methods below reach the cache manager through it
	 * rather than through this.
	 */
	private static final SMManager INSTANCE = new SMManager();
	{
		initialized=false;
	}
	public int notificationSmallIcon = R.drawable.ic_stat_name;
	public int notificationIconColor;
	public int notificationLargeIcon;

	public SMManager() {
	}

	public static SMManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Created along with the instance; getObserverManager builds a new one if this field was set
	 * to null.
	 */
	public SMObserverManager observerManager = new SMObserverManager();

	/**
	 * Reads the persisted flag, not the static inAppMessagesEnabled. Any exception while reading
	 * gives false.
	 */
	public boolean areInAppMessagesEnabled() {
		try {
			return getStorageManager().getStoredString(application, "InAppMessageEnabled")
					.equals("true");
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while retrieving the In App Messages status", e);
			return false;
		}
	}

	public boolean areNotificationEnabled() {
		try {
			return getStorageManager().getStoredString(application, "NotificationEnabled")
					.equals("true");
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while retrieving the notifications status", e);
			return false;
		}
	}

	/**
	 * Asks the OS at call time through DeviceManager, unlike areNotificationEnabled, which reads
	 * the SDK's own stored opt-in.
	 */
	public boolean areNotificationsAllowedByOS() {
		try {
			return new DeviceManager().isNotificationEnabled(application);
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while retrieving the notifications status", e);
			return false;
		}
	}

	public void checkAndDisplayMessage(Intent intent, Context context) {
		checkAndDisplayMessage(intent, context, null);
	}

	/**
	 * Handles an intent opened from an SDK notification, identified by its "NotificationId" extra.
	 * The notification is cancelled first. Then either the in-app message is shown, or a
	 * push-opened event is sent, and the tapped button's action is handled in both cases. A null
	 * messageDisplay means the SDK shows the message without asking the app.
	 */
	public void checkAndDisplayMessage(Intent intent, final Context context,
			SMInAppMessageDisplay messageDisplay) {
		String messageId = intent.getStringExtra("NotificationId");
		if (messageId != null && !messageId.equals("")) {
			// Intents relaunched from the recents list carry FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY.
			// Skipping them keeps an old notification from being handled, and its events from
			// being sent, a second time.
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
					!= Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
				if (notificationManager == null) {
					notificationManager=NotificationManagerCompat.from(application);
				}
				// Cancels with the message id as tag and 0 as id, so only a notification posted
				// with that tag and id is removed.
				notificationManager.cancel(messageId, 0);
				Bundle extras = intent.getExtras();
				boolean dontSendPushOpened = false;
				try {
					if (extras != null) {
						final NotificationMessage message = new NotificationMessage(extras);
						String buttonId = extras.getString("buttonId", "");
						boolean displayMessage = extras.getBoolean("DisplayMessage");
						// Only a plain tap (no buttonId) with DisplayMessage set shows the
						// message. When the message is shown, no push-opened event is sent here.
						if (displayMessage && buttonId.equals("")) {
							SMInAppMessage smInAppMessage = new SMInAppMessage(message);
							boolean canBeDisplayed = true;
							if (messageDisplay != null) {
								SMLog.i("SM_SDK", "In-app message given to the app");
								canBeDisplayed = messageDisplay.onBeforeDisplay(smInAppMessage);
							}
							if (canBeDisplayed) {
								dontSendPushOpened = true;
								SMLog.i("SM_SDK", "In-app message displayed by the SDK");
								// context must be an Activity here; any other context makes the
								// cast throw, and the catch below only logs it.
								NotificationMessageDisplayer.displayMessage((Activity) context, message);
							} else {
								SMLog.i("SM_SDK",
										"In-app message not displayed by the SDK because onBeforeDisplay returned false");
							}
						}
						// The push-opened event goes out for button taps, for messages without
						// DisplayMessage, and when onBeforeDisplay returned false.
						if (!dontSendPushOpened) {
							SMEventPushOpened pushOpen = new SMEventPushOpened(message.messageId,
									message.logicalType, message.properties);
							getWebServiceManager().sendEvent(application, pushOpen);
						}

						// A tapped button is matched by id in buttons2, and only the first match
						// is handled. A deeplink button only reports a click event; any other
						// action runs through ButtonFactory.
						if (!buttonId.equals("") && message.buttons2 != null) {
							for (SMNotificationButton button : message.buttons2) {
								if (button.id.equals(buttonId)) {
									ButtonFactory buttonFactory;
									if (button.action == SMLinkAction.deeplink) {
										SMEventButtonClick event = new SMEventButtonClick(buttonId, button.label,
												message.messageId, BaseMessage.LogicalType.push, message.properties,
												button.data);
										getWebServiceManager().sendEvent(application, event);
									} else {
										buttonFactory = new ButtonFactory();
										buttonFactory.onButtonClick(context, button, message);
									}
									break;
								}
							}
						} else {
							// Without a button id the main button stands for the tap. A
							// non-deeplink action runs; a deeplink only reports a click with an
							// empty id and label. With no main button nothing more happens.
							if (message.mainButton != null &&
									message.mainButton.action != SMLinkAction.deeplink) {
								ButtonFactory buttonFactory = new ButtonFactory();
								buttonFactory.onButtonClick(context, message.mainButton, message);
							} else if (message.mainButton != null) {
								SMEventButtonClick event = new SMEventButtonClick("", "",
										message.messageId, BaseMessage.LogicalType.push, message.properties, null);
								getWebServiceManager().sendEvent(application, event);
							}
						}
					}
					// Removing the extras means a later call with the same intent finds no
					// NotificationId and returns at once. This step is skipped when anything above
					// throws.
					intent.replaceExtras((Bundle) null);
				} catch (Exception e) {
					SMLog.e("SM_SDK", "An error occurred while trying to display a message", e);
				}
			}
		}
	}

	/**
	 * Wrappers over the Huawei entry points, used by HuaweiTokenThread and
	 * isHuaweiServicesPreferred.
	 */
	public static AGConnectOptionsBuilder newAGConnectOptionsBuilder() {
		return new AGConnectOptionsBuilder();
	}

	public static HmsInstanceId getHmsInstanceId(Context context) {
		return HmsInstanceId.getInstance(context);
	}

	public static HuaweiApiAvailability getHuaweiApiAvailability() {
		return HuaweiApiAvailability.getInstance();
	}

	// Hands the retrieved In App Messages over to the app callback
	public static void onInAppMessagesRetrieved(SMInAppMessageReturn callback, Object result) {
		deliverInAppMessages(callback, result);
	}

	// Hands the retrieved In App Contents over to the app callback
	public static void onInAppContentsRetrieved(SMInAppContentReturn callback, Object result) {
		deliverInAppContents(callback, result);
	}

	// Retries the failed events once the events cache is loaded
	public static void onEventsCacheLoaded(WebServiceManager manager, Application application, Object result) {
		retrySendingEvents(manager, application, result);
	}

	/**
	 * The result is cast unchecked to ArrayList. A wrong type, or an exception thrown by the app's
	 * onRetrieve, is logged and not propagated; a null callback drops the result.
	 */
	private static void deliverInAppContents(SMInAppContentReturn callback, Object result) {
		if (callback != null) {
			try {
				callback.onRetrieve((ArrayList) result);
			} catch (Exception e) {
				SMLog.e("SM_SDK", "An error occurred while calling onRetrieve callback", e);
			}
		}
	}

	/**
	 * Same guard as deliverInAppContents, applied to the in-app message callback.
	 */
	private static void deliverInAppMessages(SMInAppMessageReturn callback, Object result) {
		if (callback != null) {
			try {
				callback.onRetrieve((ArrayList) result);
			} catch (Exception e) {
				SMLog.e("SM_SDK", "An error occurred while calling onRetrieve callback", e);
			}
		}
	}

	/**
	 * The loaded cache result is not used here; only the retry is triggered.
	 */
	private static void retrySendingEvents(WebServiceManager manager, Application application, Object result) {
		SMLog.i("SM_SDK", "...starting SDK => will check and retry sending events");
		manager.retryFailedEvents(application);
	}

	/**
	 * Prefers Huawei only when HMS reports a usable status and Google Play Services does not, so a
	 * device with both uses Firebase. Each check counts a status in the listed set of codes as
	 * unavailable. A missing library class (NoClassDefFoundError) or any exception leaves that
	 * side false, so a device with neither library also returns false.
	 */
	@SuppressWarnings("ALL")
	public static boolean isHuaweiServicesPreferred(Context context) {
		boolean hasHMSMobileServices = false;
		try {
			hasHMSMobileServices = !Arrays.asList(
						3,
						1,
						9
					)
					.contains(
							getHuaweiApiAvailability()
									.isHuaweiMobileServicesAvailable(context));
		} catch (NoClassDefFoundError | Exception e) {
			SMLog.d("SM_SDK", "Huawei HMS not available");
		}
		boolean hasGMSMobileServices = false;
		try {
			int gmsStatusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
			hasGMSMobileServices = !Arrays.asList(
					3,
					1,
					9
					)
					.contains(
							gmsStatusCode
					);
		} catch (NoClassDefFoundError | Exception e) {
			SMLog.e("SM_SDK",
					"Google Play Services not available", e);
		}
		// Example: HMS status 0 with GMS status 1 gives true && !false, which is true; both at 0
		// give true && !true, which is false.
		return hasHMSMobileServices && !hasGMSMobileServices;
	}

	/**
	 * Deletion only sets dismissed on the cached entry, and the message stays in
	 * inAppMessageCache. Unknown ids and messages already dismissed are ignored, and the cache is
	 * saved only when a flag actually changed.
	 */
	public void deleteInAppMessage(String messageId) {
		try {
			Application application = this.application;
			CacheManager cacheManager = SMManager.getInstance().getCacheManager();
			SMInAppMessage smInAppMessage = cacheManager.inAppMessageCache.get(messageId);
			boolean changed = false;
			if (smInAppMessage != null && !smInAppMessage.dismissed){
				changed = true;
				smInAppMessage.dismissed = true;
			}
			if (changed) {
				cacheManager.saveInAppMessagesCache(application);
			}
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while deleting the In-App message", e);
		}
	}

	/**
	 * Same soft delete for a batch, saving the cache at most once. A null array throws in the loop
	 * and is only logged.
	 */
	public void deleteInAppMessages(String[] messageIds) {
		try {
			Application application = this.application;
			CacheManager cacheManager = SMManager.getInstance().getCacheManager();
			boolean changed = false;
			for (String messageId: messageIds) {
				SMInAppMessage smInAppMessage = cacheManager.inAppMessageCache.get(messageId);
				if (smInAppMessage != null && !smInAppMessage.dismissed){
					changed = true;
					smInAppMessage.dismissed = true;
				}
			}
			if (changed) {
				cacheManager.saveInAppMessagesCache(application);
			}
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while deleting the In-App messages", e);
		}
	}

	@Deprecated(forRemoval = true, since = "4.2.0")
	public void disableGeolocation() {}

	/**
	 * Acts only when the stored flag is "true". It then persists the disabled state with refresh
	 * type None, updates the static mirrors, and sends an opt-out event followed by a SetInfo. A
	 * stored "false" or empty value only logs.
	 */
	public void disableInAppMessages() {
		try {
			StorageManager storageManager = getStorageManager();
			WebServiceManager webServiceManager = getWebServiceManager();
			if (storageManager.getStoredString(application, "InAppMessageEnabled")
					.equals("true")) {
				SMLog.i("SM_SDK", "Disabling In-App messages...");
				storageManager.saveString(application, "InAppMessageEnabled", "false");
				storageManager.saveString(application, "InAppMessageRefreshType", "None");
				inAppMessagesEnabled = false;
				inAppMessageRefreshType = SMInAppRefreshType.None;
				SMEventInAppOptOut inAppOutEvent = new SMEventInAppOptOut();
				webServiceManager.sendEvent(application, inAppOutEvent);
				SMEventSetInfo event = new SMEventSetInfo();
				webServiceManager.sendEvent(application, event);
			} else {
				SMLog.i("SM_SDK", "In-App messages already disabled.");
			}
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while disabling the In App Messages", e);
		}
	}

	/**
	 * Persists the opt-out and sends a SetInfo only on a change from "true". The stored OS
	 * permission state is left as it is.
	 */
	public void disableNotifications() {
		try {
			StorageManager storageManager = getStorageManager();
			if (storageManager.getStoredString(application, "NotificationEnabled")
					.equals("true")) {
				SMLog.i("SM_SDK", "Disabling notifications...");
				storageManager = getStorageManager();
				storageManager.saveString(application, "NotificationEnabled", "false");
				getWebServiceManager().sendEvent(application, new SMEventSetInfo());
			} else {
				SMLog.i("SM_SDK", "Notifications already disabled.");
			}
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while disabling the notifications", e);
		}
	}

	/**
	 * Display is handed to a new InAppMessageManager on each call; failures are logged, not
	 * thrown.
	 */
	public void displayInAppMessage(String messageId, Activity activity) {
		try {
			InAppMessageManager messageManager = new InAppMessageManager();
			messageManager.showMessage(activity, messageId);
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while trying to display a message", e);
		}
	}

	/**
	 * Posts the last notification bundle held by CacheManager again as a system notification. With
	 * no cached bundle only a log line is written.
	 */
	public void displayLastReceivedNotification() {
		Bundle b = getCacheManager().notificationBundle;
		if (b != null) {
			NotificationMessage message = new NotificationMessage(b);
			SMNotificationManager notificationManager = new SMNotificationManager();
			Application application = this.application;
			notificationManager.showNotificationWithoutCallback(application, message, b);
		} else {
			SMLog.i("SM_SDK", "No notification to display");
		}
	}

	/**
	 * Shows the cached notification's content inside the activity only when its display type is
	 * ShowInApp. A null bundle does nothing and writes no log.
	 */
	public void displayLastReceivedNotificationContent(Activity activity) {
		try {
			Bundle b = getCacheManager().notificationBundle;
			if (b != null) {
				NotificationMessage message = new NotificationMessage(b);
				if (message.displayType == NotificationMessage.DisplayType.ShowInApp) {
					NotificationMessageDisplayer.displayMessage(activity, message);
				} else {
					SMLog.i("SM_SDK", "No content to display");
				}
			}
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while trying to display a message", e);
		}
	}

	@Deprecated(forRemoval = true, since = "4.1.0")
	public void displayLastReceivedRemotePushNotification(Activity activity) {
		displayLastReceivedNotificationContent(activity);
	}

	@Deprecated(forRemoval = true, since = "4.1.0")
	public void displayMessage(String messageId, Activity activity) {
		displayInAppMessage(messageId, activity);
	}

	/**
	 * A missing bundle is not rejected: PushManager receives a null bundle together with a null
	 * message.
	 */
	public void displayNotification(Context context, Intent intent) {
		try {
			PushManager pushManager = new PushManager();
			Bundle bundle = intent.getExtras();
			SMNotificationMessage notificationMessage = null;
			if (bundle != null) {
				notificationMessage = new SMNotificationMessage(bundle);
			}
			pushManager.handlePush(context, bundle, notificationMessage);
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occured while treating the push.", e);
		}
	}

	@Deprecated(forRemoval = true, since = "4.2.0")
	public void enableGeolocation() {}

	/**
	 * Requires a started SDK. The enabled flag and the events are sent only on the first enabling.
	 * Every call still stores the refresh type and reloads the message cache, so calling again
	 * only changes the refresh type.
	 */
	public void enableInAppMessages(SMInAppRefreshType refreshType) {
		try {
			if (started) {
				StorageManager storageManager = getStorageManager();
				if (!storageManager.getStoredString(application, "InAppMessageEnabled")
						.equals("true")) {
					SMLog.i("SM_SDK", "Enabling In-App messages..");
					WebServiceManager webServiceManager = getWebServiceManager();
					storageManager.saveString(application, "InAppMessageEnabled", "true");
					SMEventInAppOptOut inAppEvent = new SMEventInAppOptOut();
					webServiceManager.sendEvent(application, inAppEvent);
					SMEventSetInfo event = new SMEventSetInfo();
					webServiceManager.sendEvent(application, event);
				} else {
					SMLog.i("SM_SDK", "In-App messages already enabled.");
				}
				storageManager.saveString(application, "InAppMessageRefreshType", refreshType.toString());
				inAppMessagesEnabled = true;
				inAppMessageRefreshType = refreshType;
				InAppMessageManager messageManager = new InAppMessageManager();
				Application application = SMManager.this.application;
				CacheManager cacheManager = SMManager.getInstance().getCacheManager();
				CallbackDispatcher callback = new CallbackDispatcher(
						messageManager,
						3,
						application
				);
				cacheManager.loadInAppMessageCache(application, callback);
			} else {
				SMLog.d("SM_SDK", "Marigold Engage Mobile SDK is not correctly started! Please check the documentation or contact the support.");
			}
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while enabling the In App Messages", e);
		}
	}

	/**
	 * Sends a SetInfo when the stored opt-in is not "true", or when the OS permission stored at
	 * the last send differs from the current one. Example: a stored opt-in of "true" with a stored
	 * OS status of "false", while the OS now allows notifications, gives "false" != "true", so the
	 * SetInfo is sent again.
	 */
	public void enableNotifications() {
		try {
			if (started) {
				StorageManager storageManager = getStorageManager();
				String storedNotificationStatus = storageManager.getStoredString(
						application,
						"NotificationEnabled"
				);
				storageManager = getStorageManager();
				String storedOsStatus =
						storageManager.getStoredString(application, "NotificationAllowedByOS");
				DeviceManager deviceManager = new DeviceManager();
				// Converted to "true" or "false" so it compares directly with the stored strings.
				String currentOsStatus = String.valueOf(deviceManager.isNotificationEnabled(application));
				if (storedNotificationStatus.equals("true") &&
						storedOsStatus.equals(currentOsStatus)) {
					SMLog.i("SM_SDK", "Notifications already enabled.");
				} else {
					SMLog.i("SM_SDK", "Enabling notifications...");
					storageManager = getStorageManager();
					storageManager.saveString(application, "NotificationEnabled", "true");
					storageManager = getStorageManager();
					storageManager.saveString(application, "NotificationAllowedByOS",
							currentOsStatus);
					getWebServiceManager().sendEvent(application, new SMEventSetInfo());
				}
			} else {
				SMLog.d("SM_SDK", "Marigold Engage Mobile SDK is not correctly started! Please check the documentation or contact the support.");
			}
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while enabling the notifications", e);
		}
	}

	public void executeButtonAction(
			Context context,
			SMNotificationButton smNotificationButton,
			SMInAppMessage smInAppMessage) {
		try {
			ButtonFactory buttonFactory = new ButtonFactory();
			buttonFactory.onButtonClick(context, smNotificationButton, smInAppMessage);
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while executing the action of the button", e);
		}
	}

	public void executeLinkAction(Context context, SMLink smLink, SMInAppContent smInAppContent) {
		try {
			ButtonFactory buttonFactory = new ButtonFactory();
			buttonFactory.onButtonClick(context, smLink, smInAppContent);
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while executing the action of the link", e);
		}
	}

	/**
	 * The id stored by FirstSetInfoCallback. reload writes an empty string here when the client id
	 * or key changes, and a read failure also returns "".
	 */
	public String getDeviceId() {
		try {
			return getStorageManager().getStoredString(application, "SMUniqueID");
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while retrieving the stored device id", e);
			return "";
		}
	}

	public String getGCMToken() {
		try {
			return getStorageManager().getStoredString(application, "RegistrationID");
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while retrieving the stored GCM token", e);
			return "";
		}
	}

	/**
	 * Asynchronous variant: InAppContentManager filters the usable contents and hands them to a
	 * ResultDispatcher wrapping callback. If this setup throws, the callback gets null instead of
	 * a list.
	 */
	public void getInAppContents(
			String placementId,
			SMContentType type,
			int contentIndex,
			SMInAppContentReturn callback) {

		try {
			InAppContentManager inAppContentManager = getInAppContentManager();
			Application application = this.application;
			ResultDispatcher dispatcher = new ResultDispatcher(2, callback);
			inAppContentManager.getUsableContent(
					application,
					placementId,
					type,
					contentIndex,
					dispatcher);
		} catch (Exception e) {
			SMLog.e("SM_SDK",
					"An error occurred while retrieving and filtering the In App Contents", e);
			if (callback != null) {
				callback.onRetrieve(null);
			}
		}
	}

	/**
	 * Synchronous variant that uses only what is already in inAppContentCache and loads nothing.
	 * An unknown placement filters an empty list, and any failure also returns an empty list,
	 * never null.
	 */
	public ArrayList<SMInAppContent> getInAppContents(String placementId, SMContentType type, int contentIndex) {
		try {
			InAppContentManager inAppContentManager = getInAppContentManager();
			CacheManager cacheManager = SMManager.getInstance().getCacheManager();
			ArrayList<SMInAppContent> content;
			if (cacheManager.inAppContentCache.containsKey(placementId)) {
				content = cacheManager.inAppContentCache.get(placementId);
			} else {
				content = new ArrayList<>();
			}
			return inAppContentManager.filterUsableContent(content, type, contentIndex);
		} catch (Exception e) {
			ArrayList<SMInAppContent> content = new ArrayList<>();
			SMLog.e("SM_SDK",
					"An error occurred while retrieving and filtering the In App Contents", e);
			return content;
		}
	}

	/**
	 * Loads the message cache and passes the result through an InAppMessageManager step to a
	 * ResultDispatcher wrapping callback. If this setup throws, the callback receives null.
	 */
	public void getInAppMessages(SMInAppMessageReturn callback) {
		try {
			InAppMessageManager inAppMessageManager = new InAppMessageManager();
			Application application = SMManager.this.application;
			ResultDispatcher dispatcher = new ResultDispatcher(3, callback);
			SMManager.getInstance().getCacheManager().loadInAppMessageCache(application,
					new CallbackDispatcher(inAppMessageManager, 4, dispatcher));
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while retrieving the In App Messages", e);
			if (callback != null) {
				callback.onRetrieve(null);
			}
		}
	}

	@Deprecated(forRemoval = true, since = "4.1.0")
	public HashMap<String, String> getLastRemotePushNotification() {
		HashMap<String, String> notification = null;
		try {
			Bundle b = getCacheManager().notificationBundle;
			if (b != null) {
				NotificationMessage message = new NotificationMessage(b);
				notification = new HashMap<>();
				notification.put("id", message.messageId);
				notification.put("title", message.title);
			}
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while retrieving the latest notification", e);
		}
		return notification;
	}

	public int getNotificationIconColor() {
		return notificationIconColor;
	}

	/**
	 * Decodes the resource again on every call and returns null when decoding throws.
	 */
	public Bitmap getNotificationLargeIcon() {
		try {
			return BitmapFactory.decodeResource(
					application.getResources(),
					notificationLargeIcon);
		} catch (Exception e) {
			SMLog.e("SM_SDK",
					"An error occurred while decoding the resource for the notification large icon", e);
			return null;
		}
	}

	public int getNotificationSmallIcon() {
		return notificationSmallIcon;
	}

	public SMObserverManager getObserverManager() {
		if (observerManager == null) {
			observerManager = new SMObserverManager();
		}
		return observerManager;
	}

	public SMRemoteMessageDisplayType getRemoteMessagesDisplayType() {
		return remoteMessageDisplayType;
	}

	/**
	 * Created once; start registers it for activity lifecycle callbacks when an Application is
	 * passed.
	 */
	public final ApplicationStateHandler getApplicationStateHandler() {
		if (applicationStateHandler == null) {
			applicationStateHandler =new ApplicationStateHandler();
		}
		return applicationStateHandler;
	}

	/**
	 * POST_NOTIFICATIONS is a runtime permission only above API 32 (S_V2). Older versions and any
	 * failure give false.
	 */
	@SuppressLint("InlinedApi")
	public boolean isExplanationNeededForPostNotificationPermission(Activity activity) {
		try {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
				return ActivityCompat.shouldShowRequestPermissionRationale(
						activity,
						Manifest.permission.POST_NOTIFICATIONS
				);
			}
		} catch (Exception e) {
			SMLog.e("SM_SDK", "Error while checking if an explanation is needed before requesting the notification permission", e);
		}
		return false;
	}

	@Deprecated(forRemoval = true, since = "4.2.0")
	public boolean isGeolocationEnabled() {
		return false;
	}

	/**
	 * At API 32 and below no runtime permission is needed, so it returns true. It also returns
	 * true when the check throws.
	 */
	@SuppressLint("InlinedApi")
	public boolean isPostNotificationPermissionGranted() {
		try {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
				return PermissionManager.hasPermissions(
						application,
						new String[] {
								Manifest.permission.POST_NOTIFICATIONS
						}
				);
			}
			return true;
		} catch (Exception e) {
			SMLog.e("SM_SDK", "Error while checking the post notification permission", e);
		}
		return true;
	}

	/**
	 * Each manager getter creates its manager on first use and then returns the same object to
	 * every caller of this instance.
	 */
	public final CacheManager getCacheManager() {
		if (cacheManager == null) {
			cacheManager = new CacheManager();
		}
		return cacheManager;
	}

	public final InAppContentManager getInAppContentManager() {
		if (inAppContentManager == null) {
			inAppContentManager = new InAppContentManager();
		}
		return inAppContentManager;
	}

	public final StorageManager getStorageManager() {
		if (storageManager == null) {
			storageManager = new StorageManager();
		}
		return storageManager;
	}

	public final WebServiceManager getWebServiceManager() {
		if (webServiceManager == null) {
			webServiceManager = new WebServiceManager();
		}
		return webServiceManager;
	}

	/**
	 * Checks every required setting and logs each missing one instead of stopping at the first. It
	 * needs application, the web service URL, the client id, and at least one of privateKey or
	 * legacyPrivateKey.
	 */
	public final boolean isConfigured() {
		boolean isStarted = true;
		if (application == null) {
			isStarted = false;
			SMLog.d("SM_SDK", "The instance of Application is missing, the Marigold Engage Mobile SDK will not start correctly");
		}
		if (webServiceUrl == null || webServiceUrl.equals("")) {
			isStarted = false;
			SMLog.d("SM_SDK", "The web service URL is missing, the Marigold Engage Mobile SDK will not start correctly");
		}

		if (clientId == null || clientId.equals("")) {
			isStarted = false;
			SMLog.d("SM_SDK", "The client id is missing, the Marigold Engage Mobile SDK will not start correctly");
		}
		if ((privateKey==null || privateKey.equals("")) && (legacyPrivateKey == null || legacyPrivateKey.equals(""))) {
			SMLog.d("SM_SDK", "The API key and the legacy private key are both missing, you need one of them. The Marigold Engage Mobile SDK will not start correctly");
			isStarted = false;
		}
		return isStarted;
	}

	/**
	 * Switches to new settings at runtime and, unlike start, overwrites every setting, not just
	 * the empty ones. When the identity changes, it clears the saved custom event values, the
	 * device id, the first-SetInfo status and the event cache. After a passing check it then sends
	 * a new first SetInfo whose result reaches callback. callback is called only through that
	 * first SetInfo.
	 */
	@SuppressWarnings("ALL")
	public void reload(SMSettings smSettings, final SMCallback callback) {
		SMLog.i("SM_SDK", "Reloading...");
		try {
			boolean settingsChanged = false;
			// The identity counts as unchanged only when client id and private key both match and
			// legacyPrivateKey is null. This method sets legacyPrivateKey to null below, so
			// repeating a reload with the same settings sends nothing new.
			if (clientId.equals(smSettings.ClientId) &&
					privateKey.equals(smSettings.PrivateKey)) {
				if (legacyPrivateKey == null) {
					settingsChanged = false;
				} else {
					settingsChanged = true;
				}
			} else {
				settingsChanged = true;
			}
			StorageManager storageManager = getStorageManager();
			if (settingsChanged) {
				// Clearing "SMEventParams" forgets the custom event values sent last, so
				// sendSMEvent does not drop the next custom events as unchanged.
				SharedPreferences prefs = application.getSharedPreferences(
						"SMEventParams",
						Context.MODE_PRIVATE
				);
				SharedPreferences.Editor edit = prefs.edit();
				edit.clear();
				edit.apply();
				storageManager = getStorageManager();
				storageManager.saveString(application, "SMUniqueID", "");
				// The new identity must register again before anything else is sent.
				storageManager.saveString(application, "SMFirstSetInfoStatus", "");
				firstSetInfoSent = false;
				CacheManager cacheManager = getCacheManager();
				Application application = this.application;
				// Queued events belong to the old identity and are dropped both in memory and on
				// disk.
				cacheManager.eventCache.clear();
				cacheManager.saveEventCache(application);
			}
			// Example: for "x/api/" both lastIndexOf and length-1 are 5, giving "x/api". An empty
			// URL also matches (-1 == -1), and substring(0, -1) then throws, which lands in the
			// catch and sets started to false.
			if (smSettings.WebServiceUrl.lastIndexOf("/") == smSettings.WebServiceUrl.length() - 1) {
				webServiceUrl = smSettings.WebServiceUrl.substring(0, smSettings.WebServiceUrl.length() - 1);
			} else {
				webServiceUrl = smSettings.WebServiceUrl;
			}
			clientId = smSettings.ClientId;
			legacyPrivateKey = null;
			privateKey = smSettings.PrivateKey;
			clearCacheInterval = smSettings.ClearCacheIntervalValue;
			remoteMessageDisplayType = smSettings.RemoteMessageDisplayType;
			inAppMessageRefreshType = smSettings.InAppMessageRefreshType;
			inAppContentRefreshType = smSettings.InAppContentRefreshType;
			loadCacheAsynchronously = smSettings.LoadCacheAsynchronously;
			doNotFetchToken = smSettings.DoNotFetchTheToken;
			doNotListenToPush = smSettings.DoNotListenToThePush;
			addInAppMessageFromPush=smSettings.AddInAppMessageFromPushToInAppMessageList;
			notificationChannelId = smSettings.NotificationChannelId;
			notificationChannelName = smSettings.NotificationChannelName;
			notificationChannelDescription = smSettings.NotificationChannelDescription;
			if (isConfigured()) {
				started = true;
				SMLog.i("SM_SDK", "Marigold Engage Mobile SDK started correctly.");
				if (settingsChanged) {
					// A non-null refresh type in the new settings turns in-app messages on in
					// storage; null turns them off.
					if (inAppMessageRefreshType != null) {
						storageManager.saveString(
								application,
								"InAppMessageEnabled",
								"true"
						);
						storageManager.saveString(
								application,
								"InAppMessageRefreshType",
								smSettings.InAppMessageRefreshType.toString()
						);
					} else {
						storageManager.saveString(
								application,
								"InAppMessageEnabled",
								"false"
						);
					}
					sendFirstSetInfo(callback);
				}
			} else {
				SMLog.d("SM_SDK", "Marigold Engage Mobile SDK is not correctly started! Please check the documentation or contact the support.");
				// Returns before the notification channel is created. started keeps its previous
				// value on this path.
				return;
			}
			SMNotificationManager.createNotificationChannel(application);
		} catch (Exception e) {
			started = false;
			SMLog.e("SM_SDK",
					"Marigold Engage Mobile SDK is not correctly started! Please check the documentation or contact the support.",
					e);
		}
	}

	/**
	 * Only asks above API 32; the answer comes back to the activity's onRequestPermissionsResult
	 * with requestCode. On older versions nothing happens.
	 */
	@SuppressLint("InlinedApi")
	public void requestPostNotificationPermission(Activity activity, int requestCode) {
		try {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
				ActivityCompat.requestPermissions(
						activity,
						new String[] {
								Manifest.permission.POST_NOTIFICATIONS
						},
						requestCode
				);
			}
		} catch (Exception e) {
			SMLog.e("SM_SDK", "Error while requesting the post notification permission", e);
		}
	}

	/**
	 * Turns a push intent into an SMNotificationMessage for the app. Null arguments are logged and
	 * ignored. A payload without a message body counts as not coming from this SDK and produces no
	 * callback at all. A payload whose key is missing first fetches the key, and
	 * NotificationKeyCallback then rebuilds the message.
	 */
	public void retrieveNotificationMessage(Intent intent, final OnSMNotificationMessageRetrieved notificationMessageRetrieved) {
		if (intent == null) {
			SMLog.e("SM_SDK", "The intent cannot be null", new IllegalArgumentException("The intent cannot be null"));
			return;
		}
		if (notificationMessageRetrieved == null) {
			SMLog.e("SM_SDK", "The notificationMessageRetrieved cannot be null", new IllegalArgumentException("The notificationMessageRetrieved cannot be null"));
			return;
		}
		SMNotificationMessage smNotificationMessage = null;
		try {
			final Bundle bundle = intent.getExtras();
			if (bundle != null) {
				smNotificationMessage = new SMNotificationMessage(bundle);
			}
			if (smNotificationMessage == null || smNotificationMessage.messageBody == null ||
					smNotificationMessage.messageBody.equals("")) {
				SMLog.d("SM_SDK", "Not the payload of a Marigold Engage push, nothing is done.");
				return;
			}
			if (smNotificationMessage.keyMissing) {
				SMLog.i("SM_SDK", "The message needs decrypting");
				fetchSecurityKey(new NotificationKeyCallback(bundle, notificationMessageRetrieved));
			} else {
				notificationMessageRetrieved.onSuccess(smNotificationMessage);
			}
		} catch (Exception ex) {
			notificationMessageRetrieved.onError(ex);
		}
	}

	/**
	 * Stores the external id and sends a SetInfo only when the id differs from the stored value.
	 */
	@Deprecated(forRemoval = true, since = "4.0.0")
	public void sendDeviceInfos(SMDeviceInfos deviceInfos) {
		if (deviceInfos != null) {
			try {
				HashMap<String, String> atts = new HashMap<>();
				atts.put("SMExternalId", deviceInfos.ExternalId);
				HashMap<String, String> attributesChanged = getChangedInfos(atts);
				if (attributesChanged.size()>0) {
					storeInfos(attributesChanged);
					SMEventSetInfo event = new SMEventSetInfo();
					getWebServiceManager().sendEvent(application, event);
				}
			} catch (Exception e) {
				SMLog.e("SM_SDK", "An error occurred while sending an event", e);
			}
		}
	}

	/**
	 * Custom events with data are compared value by value with the values last sent, which are
	 * kept in the "SMEventParams" preferences. The event is dropped when nothing changed, and
	 * every other event is always sent.
	 */
	public void sendSMEvent(SMEvent event) {
		try {
			boolean customEventDataSame = true;
			if (event.actionType == SMEventActionEnum.UserCustomEvent && event.Data != null) {
				SharedPreferences pref = application.getSharedPreferences(
						"SMEventParams",
						Context.MODE_PRIVATE
				);
				SharedPreferences.Editor edit = pref.edit();
				Iterator<Map.Entry<String, String>> iterator = event.Data.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> item = iterator.next();
					// Example: stored {color: red} and an event {color: red, size: L}; size
					// differs from "", so the event is sent and only size is written, and a repeat
					// is then dropped. A null value throws here and the event is not sent.
					if (!item.getValue().equals(pref.getString(item.getKey(), ""))) {
						customEventDataSame = false;
						edit.putString(item.getKey(), item.getValue());
					}
				}
				if (customEventDataSame) {
					SMLog.i("SM_SDK", "No value changed since the last time they were sent so this custom event will not be sent");
					return;
				}
				// Values are saved only once the event is going to be sent, so a dropped event
				// leaves the preferences unchanged.
				edit.apply();
			}
			getWebServiceManager().sendEvent(application, event);
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while sending an event", e);
		}
	}

	public void setApplication(Application app) {
		application = app;
	}

	/**
	 * Null arguments are logged and ignored. The click goes through sendSMEvent like any other
	 * event.
	 */
	public void setButtonAsClicked(SMNotificationMessage notificationMessage, SMNotificationButton button) {
		if (notificationMessage == null) {
			SMLog.e(
					"SM_SDK",
					"notificationMessage cannot be null",
					new IllegalArgumentException("notificationMessage cannot be null"));
			return;
		}
		if (button == null) {
			SMLog.e(
					"SM_SDK",
					"notificationButton cannot be null",
					new IllegalArgumentException("notificationButton cannot be null"));
			return;
		}
		try {
			sendSMEvent(new SMEventButtonClick(
					button.id,
					button.label,
					notificationMessage.messageId,
					notificationMessage.logicalType,
					notificationMessage.properties,
					button.data
			));
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred when sending the pushReceived event", e);
		}
	}

	/**
	 * Registers a token supplied by the app through the same RegistrationManager.registerToken
	 * call used for the SDK's own fetches.
	 */
	public void setFirebaseToken(String token) {
		try {
			RegistrationManager.registerToken(application, token);
		} catch(Exception e) {
			SMLog.e("SM_SDK", "An error occured while seeting the token", e);
		}
	}

	/**
	 * Marks the content seen for good and for this session, saves the content cache, and sends an
	 * opened event. Content already seen is left alone, so the event goes out only once per
	 * content.
	 */
	public void setInAppContentAsSeen(SMInAppContent smInAppContent) {
		try {
			if (!smInAppContent.seen) {
				Application application = SMManager.this.application;
				if (!smInAppContent.seen) {
					smInAppContent.seen = true;
					smInAppContent.seenInCurrentSession = true;
					CacheManager cacheManager = SMManager.getInstance().getCacheManager();
					cacheManager.saveInAppContentCache(application);
				}
				SMEventPushOpened pushOpenedEvent = new SMEventPushOpened(
						smInAppContent.messageBody,
						smInAppContent.properties,
						smInAppContent.displayMode
				);
				getWebServiceManager().sendEvent(
						SMManager.this.application,
						pushOpenedEvent
				);
			}
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while marking the In App Content as seen", e);
		}
	}

	/**
	 * Delegates the read marking to InAppMessageManager.markAsRead. The opened event is sent only
	 * when the passed message was not yet seen.
	 */
	public void setInAppMessageAsSeen(SMInAppMessage smInAppMessage) {
		try {
			if (!smInAppMessage.seen) {
				InAppMessageManager messageManager = new InAppMessageManager();
				Application application = this.application;
				messageManager.markAsRead(application, smInAppMessage);
				SMEventPushOpened pushOpenedEvent = new SMEventPushOpened(
						smInAppMessage.id,
						BaseMessage.LogicalType.inAppMessage,
						smInAppMessage.properties
				);
				getWebServiceManager().sendEvent(application, pushOpenedEvent);
			}
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while marking the In App message as seen", e);
		}
	}

	/**
	 * Resets seen on the cached copy found by id and on the passed object, which may be different
	 * instances. The cache is saved only when the cached copy changed, and no event is sent.
	 */
	public void setInAppMessageAsUnseen(SMInAppMessage smInAppMessage) {
		try {
			if (smInAppMessage.seen) {
				Application application = this.application;
				CacheManager cacheManager = SMManager.getInstance().getCacheManager();
				SMInAppMessage storedInAppMessage = cacheManager.inAppMessageCache.get(smInAppMessage.id);
				if (storedInAppMessage != null) {
					boolean changed = false;
					if (storedInAppMessage.seen) {
						changed = true;
						storedInAppMessage.seen = false;
					}
					if (changed) {
						cacheManager = SMManager.getInstance().getCacheManager();
						cacheManager.saveInAppMessagesCache(application);
					}
				}
				smInAppMessage.seen = false;
			}
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while marking the In App message as unseen", e);
		}
	}

	public void setNotificationIconColor(int color) {
		notificationIconColor = color;
	}

	public void setNotificationLargeIcon(int drawable) {
		notificationLargeIcon = drawable;
	}

	/**
	 * Null is logged and ignored; the received event is sent through sendSMEvent.
	 */
	public void setNotificationMessageAsReceived(SMNotificationMessage notificationMessage) {
		if (notificationMessage == null) {
			SMLog.e(
					"SM_SDK",
					"notificationMessage cannot be null",
					new IllegalArgumentException("notificationMessage cannot be null"));
			return;
		}
		try {
			sendSMEvent(new SMEventPushReceived(
					notificationMessage.messageId,
					notificationMessage.logicalType,
					notificationMessage.properties
			));
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred when sending the pushReceived event", e);
		}
	}

	public void setNotificationMessageAsSeen(SMNotificationMessage notificationMessage) {
		if (notificationMessage == null) {
			SMLog.e(
					"SM_SDK",
					"notificationMessage cannot be null",
					new IllegalArgumentException("notificationMessage cannot be null"));
			return;
		}
		try {
			sendSMEvent(new SMEventPushOpened(
					notificationMessage.messageId,
					notificationMessage.logicalType,
					notificationMessage.properties
			));
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred when sending the pushReceived event", e);
		}
	}

	public void setNotificationSmallIcon(int drawable) {
		notificationSmallIcon = drawable;
	}

	/**
	 * Returns null when no bundle is cached or the bundle cannot be parsed.
	 */
	public SMNotificationMessage retrieveLastReceivedNotificationContent() {
		Bundle b = getCacheManager().notificationBundle;
		if (b != null) {
			try {
				return new SMNotificationMessage(b);
			} catch (Exception e) {
				SMLog.e("SM_SDK",
						"An error occurred while retrieving the latest notification message", e);
			}
		}
		return null;
	}

	/**
	 * Without an Application argument, start depends on setApplication having been called before.
	 * Otherwise isConfigured fails and the SDK is not started.
	 */
	public void start(SMSettings settings) {
		start(settings, null);
	}

	public void start(SMSettings smSettings, Application application) {
		try {
			SMLog.i("SM_SDK", "Starting Marigold Engage SDK...");
			// Connection settings already set win over smSettings, whether they came from an
			// earlier start or were assigned to the statics directly; only empty ones are taken
			// from smSettings. The behaviour flags further down are always overwritten.
			if (webServiceUrl == null || webServiceUrl.equals("")) {
				if (smSettings.WebServiceUrl.lastIndexOf("/") == smSettings.WebServiceUrl.length() - 1) {
					webServiceUrl = smSettings.WebServiceUrl.substring(0, smSettings.WebServiceUrl.length() - 1);
				} else {
					webServiceUrl = smSettings.WebServiceUrl;
				}
			}
			if (clientId == null || clientId.equals("")) {
				clientId = smSettings.ClientId;
			}
			if (legacyPrivateKey == null || legacyPrivateKey.equals("")) {
				legacyPrivateKey = null;
			}
			if (privateKey == null || privateKey.equals("")) {
				privateKey = smSettings.PrivateKey;
			}
			// clearCacheInterval is replaced only while it is null or still the default Auto.
			if (clearCacheInterval == null || clearCacheInterval.equals(SMClearCache.Auto)) {
				clearCacheInterval = smSettings.ClearCacheIntervalValue;
			}
			if (smSettings.InAppMessageRefreshType != null) {
				inAppMessageRefreshType = smSettings.InAppMessageRefreshType;
			}
			if (smSettings.InAppContentRefreshType != null) {
				inAppContentRefreshType = smSettings.InAppContentRefreshType;
			}
			loadCacheAsynchronously = smSettings.LoadCacheAsynchronously;
			remoteMessageDisplayType = smSettings.RemoteMessageDisplayType;
			doNotFetchToken = smSettings.DoNotFetchTheToken;
			doNotListenToPush = smSettings.DoNotListenToThePush;
			notificationsEnabled = smSettings.EnableNotifications;
			addInAppMessageFromPush=smSettings.AddInAppMessageFromPushToInAppMessageList;
			webViewNavigationOverride = smSettings.WebViewNavigationOverride;
			notificationChannelId = smSettings.NotificationChannelId;
			notificationChannelName = smSettings.NotificationChannelName;
			notificationChannelDescription = smSettings.NotificationChannelDescription;
			if (application != null) {
				this.application = application;
				this.application.registerActivityLifecycleCallbacks(getApplicationStateHandler());
			}
			// A failed check does not clear started, so an earlier successful start keeps the SDK
			// marked as running.
			if (isConfigured()) {
				started = true;
				SMLog.i("SM_SDK", "Marigold Engage Mobile SDK started correctly.");
			} else {
				SMLog.d("SM_SDK", "Marigold Engage Mobile SDK is not correctly started! Please check the documentation or contact the support.");
			}
			if (started) {
				DeviceManager.isEmulator(this.application);
				useHuaweiServices = isHuaweiServicesPreferred(this.application);
				// initialize managers
				WebServiceManager wsManager = getWebServiceManager();
				StorageManager storageManager = getStorageManager();
				// The stored token and first-SetInfo state are read before the SetInfo decision
				// below depends on them.
				registrationId = storageManager.getStoredString(this.application, "RegistrationID");
				firstSetInfoSent = storageManager.getStoredString(this.application, "SMFirstSetInfoStatus").equals("sent");
				final Application currentApplication = this.application;
				// The asynchronous path reads the events cache in the background and the
				// notification bundle inline; it does not load the in-app caches here. The
				// synchronous path calls loadAllCaches and then retries the failed events.
				if (loadCacheAsynchronously) {
					// Load Events Cache
					final CacheManager cacheManager = getCacheManager();
					// The chain reads the events file, hands it to CacheManager, then lets
					// WebServiceManager retry. If the events were already loaded, the retry step
					// runs at once with a null result.
					CallbackDispatcher callback = new CallbackDispatcher(wsManager, 6, currentApplication);
					if (!cacheManager.eventsLoaded) {
						SMLog.i("SM_SDK", "Loading event cache...");
						cacheManager.readCacheFile(
								currentApplication,
								CopyOnWriteArrayList.class,
								"SMEventsCache",
								new CallbackDispatcher(cacheManager, 1, callback));
					} else {
						callback.onAfterProcess(null);
					}
					// Load Notification Cache
					if (!cacheManager.notificationBundleLoaded) {
						SMLog.i("SM_SDK", "Loading notification cache...");
						cacheManager.notificationBundle = cacheManager.getNotificationBundle(currentApplication);
						cacheManager.notificationBundleLoaded = true;
						SMLog.i("SM_SDK", "Notification cache loaded");
					}
				} else {
					CacheManager cacheManager = getCacheManager();
					cacheManager.loadAllCaches(this.application);
					SMLog.i("SM_SDK", "...starting SDK => will check and retry sending events");
					wsManager.retryFailedEvents(this.application);
				}
				String inAppMessageEnabled = storageManager.getStoredString(this.application, "InAppMessageEnabled");
				// A stored "true" wins over the settings, and an unparsable stored refresh type
				// falls back to the settings value and is written back. A stored "false" keeps
				// in-app messages off even when the settings ask for them. An empty value enables
				// them only when the settings give a refresh type.
				if (inAppMessageEnabled.equals("true")) {
					inAppMessagesEnabled = true;
					try {
						inAppMessageRefreshType = SMInAppRefreshType.valueOf(storageManager.getStoredString(
								this.application,
								"InAppMessageRefreshType"
						));
					} catch (Exception e) {
						inAppMessageRefreshType = smSettings.InAppMessageRefreshType;
						storageManager.saveString(this.application, "InAppMessageRefreshType", inAppMessageRefreshType.toString());
					}
				} else if (inAppMessageEnabled.equals("")) {
					if (smSettings.InAppMessageRefreshType != null) {
						inAppMessagesEnabled = true;
						inAppMessageRefreshType = smSettings.InAppMessageRefreshType;
						storageManager.saveString(this.application, "InAppMessageEnabled", "true");
						storageManager.saveString(this.application, "InAppMessageRefreshType", inAppMessageRefreshType.toString());
					}
				}
				if (smSettings.InAppContentRefreshType != null) {
					inAppContentRefreshRequested = true;
				}
				// send setInfo
				HashMap<String, String> infos = getInfoCurrentValues();
				HashMap<String, String> changedInfos = getChangedInfos(infos);
				// The changed attributes are stored before sending, so the next start compares
				// against these values.
				if (changedInfos.size() > 0 || !firstSetInfoSent) {
					storeInfos(changedInfos);
					SMLog.i("SM_SDK", "Sending setInfo...");
					if (firstSetInfoSent) {
						// When the only change is the OS notification permission, a SetInfo is
						// sent only if the user opted in through the SDK, though the new value is
						// still stored. Example: NotificationAllowedByOS goes from "true" to
						// "false" while NotificationEnabled is "false", so nothing is sent.
						if (changedInfos.size() == 1 && changedInfos.containsKey("NotificationAllowedByOS")) {
							if (storageManager.getStoredString(this.application, "NotificationEnabled").equals("true")) {
								SMEventSetInfo event = new SMEventSetInfo();
								wsManager.sendEvent(currentApplication, event);
							}
						} else {
							SMEventSetInfo event = new SMEventSetInfo();
							wsManager.sendEvent(currentApplication, event);
						}
					} else {
						// The first SetInfo goes through FirstSetInfoCallback to obtain the device
						// id, and it is sent even when no attribute changed.
						sendFirstSetInfo(null);
					}
				} else {
					SMLog.i("SM_SDK", "Infos did not change, setInfo not sent.");
					SMLog.i("SM_SDK", "Currently stored token is: " + storageManager.getStoredString(
							this.application,
							"RegistrationID"
					));
				}
				// retrieve token
				if (useHuaweiServices) {
					final Context context = this.application;
					// Huawei tokens are fetched on their own thread; with doNotFetchToken set,
					// neither service fetches a token here.
					if (!doNotFetchToken) {
						new HuaweiTokenThread(context).start();
					}
				} else {
					final Context context = this.application;
					if (!doNotFetchToken) {
						Task<String> task = null;
						try {
							// NoClassDefFoundError means the Firebase messaging classes are absent
							// at runtime; task stays null and no token is fetched.
							task = FirebaseMessaging.getInstance().getToken();
						} catch (NoClassDefFoundError e) {
							SMLog.d(
									"SM_SDK",
									"Cannot retrieve token using FirebaseMessaging.getInstance().getToken(), Firebase dependency probably too old or missing"
							);
						}
						if (task != null) {
							try {
								SMLog.i("SM_SDK", "Fetching Firebase token...");
								// The listener runs once Firebase completes the task. A failure or
								// a null token is only logged, and nothing is registered.
								task.addOnCompleteListener(result -> {
									if (!result.isSuccessful()) {
										SMLog.e(
												"SM_SDK",
												"Token not retrieved",
												result.getException()
										);
										return;
									}
									String token = result.getResult();
									if (token != null) {
										RegistrationManager.registerToken(context, token);
									} else {
										SMLog.d("SM_SDK", "Result of token fetch is null");
									}
								});
							} catch (Exception e) {
								SMLog.d(
										"SM_SDK",
										"Cannot retrieve token using Firebase"
								);
							}
						}
					}
				}
				// Created only at the end of a started run, so an exception earlier in start skips
				// the channel.
				SMNotificationManager.createNotificationChannel(this.application);
			}
		} catch (Exception e) {
			// Any exception during start, including storage reads and token setup, sets started to
			// false even if the check above passed.
			started = false;
			SMLog.e("SM_SDK",
					"Marigold Engage Mobile SDK is not correctly started! Please check the documentation or contact the support.",
					e);
		}
	}

	/**
	 * Asks the server for the encryption key. SecurityKeyCallback stores the key in encryptionKey before
	 * it calls the callback.
	 */
	public final void fetchSecurityKey(final SMCallback callback) {
		getWebServiceManager().sendRequest(
				application,
				"/Devices",
				"GET",
				"",
				"Get security key",
				new SecurityKeyCallback(this, callback),
				"",
				false
		);
	}

	/**
	 * Collects the attributes compared with storage at each start. FirstLaunch is always "false".
	 * The location permission and the OS notification state are given as "true" or "false". The
	 * list also holds the SDK and OS versions, the time zone's English display name and the
	 * locale.
	 */
	private HashMap<String, String> getInfoCurrentValues() {
		HashMap<String, String> attributes = new HashMap<>();
		// if it's first launch
		attributes.put("FirstLaunch", "false");
		// for location
		String locationPermission = PermissionManager.hasPermissions(
				application,
				new String[] {
						Manifest.permission.ACCESS_FINE_LOCATION
				}
		)?"true" : "false";
		attributes.put("SMLocationPermission", locationPermission);
		// for notification
		DeviceManager deviceManager = new DeviceManager();
		attributes.put("NotificationAllowedByOS", deviceManager.isNotificationEnabled(application)?"true" : "false");
		// other infos
		attributes.put("SMSDKVersion", VERSION_LIB);
		attributes.put("SMSystemVersion", Build.VERSION.RELEASE);
		// getDisplayName(Locale) returns the standard-time long name, so a daylight saving switch
		// does not change this value and does not trigger a SetInfo on its own.
		attributes.put("SMTimeZone", TimeZone.getDefault().getDisplayName(Locale.ENGLISH));
		attributes.put("SMCountry" ,deviceManager.getLocale(application));
		return attributes;
	}

	/**
	 * Returns only the entries whose value differs from the stored string under the same key, and
	 * leaves the input map as it is. Example: {A:1, B:2} with stored A=1 and B=3 gives {B:2}. A
	 * null value in the input throws to the caller.
	 */
	public final HashMap<String, String> getChangedInfos(HashMap<String, String> attributes) {
		HashMap<String, String> diffAtts = new HashMap<>();
		StorageManager storageManager = getStorageManager();
		for (Map.Entry<String, String> att: attributes.entrySet()) {
			if (!att.getValue().equals(storageManager.getStoredString(application, att.getKey()))) {
				diffAtts.put(att.getKey(), att.getValue());
			}
		}
		return diffAtts;
	}

	/**
	 * Writes each entry as a stored string under its key, so the next getChangedInfos compares
	 * against these values.
	 */
	public final void storeInfos(HashMap<String, String> attributes) {
		StorageManager storageManager = getStorageManager();
		for (Map.Entry<String, String> att: attributes.entrySet()) {
			storageManager.saveString(application, att.getKey(), att.getValue());
		}
	}

	/**
	 * Sends a SetInfo built with FirstSetInfoCallback, which stores the returned device id and
	 * then calls callback; callback may be null. start calls this when the first SetInfo was never
	 * stored as sent, and reload calls it after the identity changed.
	 */
	public final void sendFirstSetInfo(final SMCallback callback) {
		SMLog.d("SM_SDK", "Sending first SetInfo...");
		SMEventSetInfo event = new SMEventSetInfo(new FirstSetInfoCallback(this, callback), true);
		getWebServiceManager().sendEvent(
				application,
				event
		);
	}
}
