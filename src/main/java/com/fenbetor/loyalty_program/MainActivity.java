/*
 * Connects the messaging SDK to this screen. onStart creates the foreground receiver once, sets
 * the notification icon and colour, registers the receiver and has the SDK show any message in the
 * current intent. It then reads the "mainAction" JSON extra and stores its "value" string in
 * actionValue. onStop unregisters the receiver, so it listens only between onStart and onStop. The
 * SMCallback results are only logged.
 */
package com.fenbetor.loyalty_program;

import receiver.ActionReceiver;

import ui.BaseActivity;

import android.content.Intent;
import android.os.BaseBundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.melvarel.sdk.SMCallback;
import com.melvarel.sdk.SMForegroundGcmBroadcastReceiver;
import com.melvarel.sdk.SMManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends BaseActivity implements SMCallback {

    /**
     * Created in the first onStart and reused afterwards, so each onStart registers the same
     * instance that onStop unregisters.
     */
    public SMForegroundGcmBroadcastReceiver foregroundReceiver;
    public static final int UNSET = 0;

    public final String eventName = "Melvarel_sdk_event";
    public final String channelName = "Melvarel_sdk_channel";

    /**
     * Built when the activity is constructed, with eventName as its argument; it is only called
     * for VIEW intents in onNewIntent.
     */
    public ActionReceiver actionHandler = new ActionReceiver(eventName);

    /**
     * Holds the last parsed "value"; for example, mainAction {"value":"offers"} gives "offers". It
     * is not cleared when a later start has no extras or bad JSON, so an old value can remain.
     */
    public String actionValue;

    @Override
    public final void onError(int errorCode, Exception exception) {
        Log.e("MelvarelPLugin", "onError " + exception);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("Melvarel Intent Action Type", intent.getAction() != null ? intent.getAction() : "no type");
        Log.e("MelvarelPLugin", "onNewIntent");
        // Every new intent goes to the SDK first; only VIEW intents are then forwarded to
        // actionHandler.
        // The check clears the extras, so mainAction is put back for onStart to read.
        String mainAction = intent.getStringExtra("mainAction");
        SMManager.getInstance().checkAndDisplayMessage(intent, this);
        setIntent(intent.putExtra("mainAction", mainAction));
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (actionHandler != null) {
                actionHandler.onReceive(this.getApplicationContext(), intent);
            }

        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        Log.e("MelvarelPLugin", "onStart");
        if (foregroundReceiver == null) {
            Log.e("MelvarelPLugin", "receiver null");
            foregroundReceiver = new SMForegroundGcmBroadcastReceiver(this);
        }

        SMManager.getInstance().setNotificationSmallIcon(R.drawable.ic_notification_icon);
        SMManager.getInstance().setNotificationIconColor(ContextCompat.getColor(this, R.color.melvarel_turquoise));
        // The extras are read before the SDK check below, which clears them from the intent.
        BaseBundle extras = getIntent().getExtras();

        // Paired with unregisterReceiver in onStop; the receiver must be registered here before
        // onStop runs.
        registerReceiver(foregroundReceiver, foregroundReceiver.getIntentFilter());
        SMManager.getInstance().checkAndDisplayMessage(this.getIntent(), this);

        if (extras == null) {
            Log.e("MelvarelPLugin", "EXTRAS IS NULL");
            return;
        } else {
            String mainAction = extras.getString("mainAction");
            if (mainAction != null && !mainAction.isEmpty()) {
                JSONObject json = null;


                try {
                    json = new JSONObject(mainAction);
                } catch (JSONException e) {
                    Log.e("MelvarelPLugin", "Error parsing mainAction JSON", e);
                }

                // A parsed object without a "value" key is only logged as well.
                try {
                    if (json != null) {
                        Log.e("MelvarelPLugin", json.getString("value"));
                        actionValue = json.getString("value");
                    }
                } catch (JSONException e) {
                    Log.e("MelvarelPLugin", "No value in mainAction JSON", e);
                }

            } else {
                Log.e("MelvarelPLugin", "MAIN IS NULL");
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Assumes onStart registered this receiver.
        unregisterReceiver(foregroundReceiver);
    }


    @Override
    public final void onSuccess(String message) {
        Log.e("MelvarelPLugin", "onSuccess " + message);
    }
}
