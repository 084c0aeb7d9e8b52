package com.melvarel.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

/**
 * Base activity that shows messages carried by its intents and listens for pushes while started.
 */
public class SMBaseActivity extends AppCompatActivity {
    private SMForegroundGcmBroadcastReceiver foregroundGcmBroadcastReceiver = null;

    public SMBaseActivity() {
    }

    /**
     * This method adapts your content to the android device insets, thus the elements are not
     * on the system bars (Status bar, Navbar, toolbar, etc.)
     *
     * @param view to be adapted to the android device insets
     * @return the WindowInsetsCompat created after adapting the insets
     */
    public static WindowInsetsCompat adaptToInsets(View view, WindowInsetsCompat wic) {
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
        if (!(this instanceof MainActivity))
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

        if (!(this instanceof MainActivity))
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
     * using the {@link WindowInsetsCompat} class
     *
     * @param view this is the root view of your layout
     * @param wic  the insets received from  {@link View#setOnApplyWindowInsetsListener} method
     */
    private static WindowInsetsCompat applyInsets(View view, WindowInsetsCompat wic) {

        // 135 = system bars | display cutout
        Insets barsAndCutoutInsets = wic.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

        view.setPadding(
                barsAndCutoutInsets.left,
                barsAndCutoutInsets.top,
                barsAndCutoutInsets.right,
                barsAndCutoutInsets.bottom
        );
        return WindowInsetsCompat.CONSUMED;
    }
}
