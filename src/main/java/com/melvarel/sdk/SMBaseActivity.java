package com.melvarel.sdk;

import U.u0_2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import k.h_2;
import k.i_2;

/**
 * Base activity that shows messages carried by its intents and listens for pushes while started.
 */
public class SMBaseActivity extends i_2 {
    private SMForegroundGcmBroadcastReceiver foregroundGcmBroadcastReceiver = null;

    public SMBaseActivity() {
        // Registers the saved state provider and the context available listener
        getSavedStateRegistry().c("androidx:appcompat", new E0.a_2(this));
        addOnContextAvailableListener(new h_2(this));
    }

    /**
     * This method adapts your content to the android device insets, thus the elements are not
     * on the system bars (Status bar, Navbar, toolbar, etc.)
     *
     * @param view to be adapted to the android device insets
     * @return the WindowInsetsCompat created after adapting the insets
     */
    public static u0_2 adaptToInsets(View view, u0_2 wic) {
        return applyInsets(view, wic);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sell_base);

        // The check also runs in onStart, so a message intent may be checked twice on first
        // launch.
        SMManager.getInstance().checkAndDisplayMessage(getIntent(), this);

        // Records this activity class as the one notifications open.
        SMManager.NOTIFICATION_ACTIVITY = this.getClass();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sell_base, menu);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SMManager.getInstance().checkAndDisplayMessage(intent, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        if(foregroundGcmBroadcastReceiver == null) {
            foregroundGcmBroadcastReceiver = new SMForegroundGcmBroadcastReceiver(this);
        }

        // Registered on each start and unregistered in onStop, so the receiver is active only
        // while the activity is visible.
        registerReceiver(foregroundGcmBroadcastReceiver, foregroundGcmBroadcastReceiver.getIntentFilter());

        SMManager.getInstance().checkAndDisplayMessage(getIntent(), this);

        SMManager.NOTIFICATION_ACTIVITY = this.getClass();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Keeps unregisterReceiver from getting null, though onStart always creates it first.
        if(foregroundGcmBroadcastReceiver == null) {
            foregroundGcmBroadcastReceiver = new SMForegroundGcmBroadcastReceiver(this);
        }

        unregisterReceiver(foregroundGcmBroadcastReceiver);
    }

    /**
     * This method is responsible of adapting the layout of your activities to the insets of the device
     * using the {@link u0_2} class
     *
     * @param view this is the root view of your layout
     * @param wic  the insets received from  {@link View#setOnApplyWindowInsetsListener} method
     */
    private static u0_2 applyInsets(View view, u0_2 wic) {

        // 135 = system bars | display cutout
        L.c_2 tappableElementInsets = wic.a.f(135);

        view.setPadding(
                tappableElementInsets.a,
                tappableElementInsets.b,
                tappableElementInsets.c,
                tappableElementInsets.d
        );
        return u0_2.b;
    }
}
