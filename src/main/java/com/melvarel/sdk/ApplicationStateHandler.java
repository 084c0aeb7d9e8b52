/*
 * Counts started activities and remembers the current one, and on each move from zero to one
 * started activity it asks the shared cache manager to load the in-app content and in-app message
 * caches. Each load gets a CallbackDispatcher wrapping a manager that is created once and reused.
 * On every create and resume it runs a Google Play Services availability check, unless Huawei
 * services are in use or the activity is not of the configured main activity class. Listeners of
 * type ActivityCallbacks are attached on the main thread to the cancel and failure results of that
 * check.
 */
package com.melvarel.sdk;


import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.util.concurrent.Executor;

class ApplicationStateHandler implements Application.ActivityLifecycleCallbacks {
    /**
     * Activities between start and stop. Zero means none is visible, so the next start counts as a
     * return to the foreground.
     */
    public int startedActivityCount;
    /**
     * Last started activity. On stop it is cleared only if it is still the one stopping, so a late
     * stop of an older activity keeps the newer one.
     */
    public Activity currentActivity;
    private InAppContentManager inAppContentManager = null;
    private InAppMessageManager inAppMessageManager = null;
    private StorageManager storageManager = null;
    private WebServiceManager webServiceManager = null;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        checkGoogleServices(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
        // Only the step from zero to one started activity loads the caches. Switching between
        // activities of the app keeps the count above zero and skips the loads.
        if (startedActivityCount == 0) {
            if (inAppContentManager == null) {
                inAppContentManager = new InAppContentManager();
            }
            SMManager.getInstance().getCacheManager().loadInAppContentCache(activity, new CallbackDispatcher(inAppContentManager, 2, activity));
            if (inAppMessageManager == null) {
                inAppMessageManager = new InAppMessageManager();
            }
            SMManager.getInstance().getCacheManager().loadInAppMessageCache(activity, new CallbackDispatcher(inAppMessageManager, 3, activity));
        }
        // Incremented after the check, so the first start sees zero and later starts see a
        // positive count.
        startedActivityCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        checkGoogleServices(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public static void checkGoogleServices(Activity activity) {
        // A null main activity class lets every activity run the check. Otherwise only instances
        // of that class do.
        if (!SMManager.useHuaweiServices && (SMManager.MAIN_ACTIVITY == null || SMManager.MAIN_ACTIVITY.isInstance(activity))) {
            GoogleApiAvailability googleApi = null;
            try {
                googleApi = GoogleApiAvailability.getInstance();
            } catch (NoClassDefFoundError error) {
                SMLog.e("SM_SDK", "Firebase dependecies missing", error);
            }
            if (googleApi != null) {
                Task<Void> task = googleApi.makeGooglePlayServicesAvailable(activity);
                // Both listeners run on the main thread.
                Executor executor = TaskExecutors.MAIN_THREAD;
                task.addOnCanceledListener(executor, new ActivityCallbacks());
                task.addOnFailureListener(executor, new ActivityCallbacks());
            }
        }
    }

    public static void onResolutionCancelled() {
        SMLog.d("SM_SDK", "Google Play Services problem resolution dialog was cancelled");
    }

    public static void onResolutionFailed(Exception e) {
        SMLog.d("SM_SDK", "Google Play Services problem resolution failed");
    }

}
