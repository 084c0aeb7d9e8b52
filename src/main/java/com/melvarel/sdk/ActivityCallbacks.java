package com.melvarel.sdk;

import U.t_2;
import U.u0_2;

import android.view.View;

import h2.b_2;

/**
 * Adapter that sends these library callbacks on to static SDK handlers.
 */
public final class ActivityCallbacks implements h2.d_2, b_2, t_2 {

    @Override
    public u0_2 u(View v, u0_2 windowInsets) {
        // Window inset handling is delegated to SMBaseActivity.
        return SMBaseActivity.adaptToInsets(v,windowInsets);
    }

    @Override
    public void g(Exception e) {
        ApplicationStateHandler.onResolutionFailed(e);
    }

    @Override
    public void f() {
        ApplicationStateHandler.onResolutionCancelled();
    }
}
