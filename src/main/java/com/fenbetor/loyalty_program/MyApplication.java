/*
 * Sets up the SDK when the process starts. Settings are built from string resources, debug logging
 * is turned on, Firebase is initialized and the SDK is started. MainActivity is then named as the
 * SDK's notification activity.
 */
package com.fenbetor.loyalty_program;

import android.app.Application;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.melvarel.sdk.SMManager;
import com.melvarel.sdk.SMSettings;

public final class MyApplication extends Application {
    @Override
    public final void onCreate() {
        SMSettings settings = new SMSettings();
        settings.WebServiceUrl = this.getString(R.string.sdk_base_url);
        settings.ClientId = this.getString(R.string.sdk_client_id);
        settings.PrivateKey = this.getString(R.string.sdk_private_key);
        SMManager.DEBUG = true;
        Log.v("MelvarelPLugin", "Melvarel settings " + settings.WebServiceUrl + " " + settings.ClientId);
        // Firebase is set up from the google-services values before the SDK asks it for a token.
        FirebaseApp.initializeApp(this);
        SMManager.getInstance().start(settings, this);
        // Assigned after start, so this static field is set only once the SDK has its settings.
        SMManager.NOTIFICATION_ACTIVITY = MainActivity.class;
        super.onCreate();
    }
}
