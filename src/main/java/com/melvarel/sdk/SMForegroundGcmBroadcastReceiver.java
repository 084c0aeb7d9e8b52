/*
 * Watches connectivity changes. Once the SDK is initialized and the device is online again, it
 * either retries events that failed to send or, if the first set of device info has not gone out
 * yet, sends it. The receiver can be built with any context but keeps only the application
 * context, whose package name becomes the category of its filter. The device and web service
 * managers are created on the first broadcast that needs them and reused after that.
 */
package com.melvarel.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class SMForegroundGcmBroadcastReceiver extends BroadcastReceiver
{
    private final Context context;
    private DeviceManager deviceManager;
    private WebServiceManager webServiceManager;

    public SMForegroundGcmBroadcastReceiver(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public IntentFilter getIntentFilter()
    {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addCategory(this.context.getPackageName());
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String intentAction = intent.getAction();
        if (intentAction != null && intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            SMManager instance = SMManager.getInstance();
            if (instance.initialized)
            {
                if (deviceManager == null)
                {
                    deviceManager = new DeviceManager();
                }
                if (deviceManager.isInternetAvailable(context))
                {
                    // Clearing the flag makes later broadcasts skip this whole block for as long
                    // as it stays false.
                    instance.initialized = false;
                    if (SMManager.firstSetInfoSent)
                    {
                        SMLog.i("SM_SDK", "Connectivity is back => will check and retry sending events");
                        if (webServiceManager == null)
                        {
                            webServiceManager = new WebServiceManager();
                        }
                        webServiceManager.retryFailedEvents(context);
                        return;
                    }
                    instance.sendFirstSetInfo(null);
                }
            }
        }
    }
}
