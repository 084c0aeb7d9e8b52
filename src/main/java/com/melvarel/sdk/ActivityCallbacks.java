/*
 * Routes three callback interfaces to static handlers. Window-insets changes go to
 * SMBaseActivity.adaptToInsets. Play services task failures and cancellations go to the matching
 * ApplicationStateHandler methods, so one instance can be registered as all three listeners.
 */
package com.melvarel.sdk;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;

public final class ActivityCallbacks implements OnFailureListener, OnCanceledListener, OnApplyWindowInsetsListener {

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        // The insets returned here are whatever adaptToInsets yields.
        return SMBaseActivity.adaptToInsets(v,windowInsets);
    }

    @Override
    public void onFailure(Exception e) {
        ApplicationStateHandler.onResolutionFailed(e);
    }

    @Override
    public void onCanceled() {
        ApplicationStateHandler.onResolutionCancelled();
    }
}
