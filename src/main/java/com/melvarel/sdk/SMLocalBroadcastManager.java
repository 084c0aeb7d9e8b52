package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class SMLocalBroadcastManager
{
	/**
	 * Sends a local broadcast, catching any exception and
	 * java.lang.NoClassDefFoundError
	 * 
	 * @param context	The context used to get the local broadcast manager
	 * @param intent	The intent to broadcast
	 */
	public static void sendLocalBroadcast(Context context, Intent intent)
	{
		try
		{
			// The try also covers NoClassDefFoundError, raised when the broadcast library is not
			// on the classpath.
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
		catch (Exception | NoClassDefFoundError e)
		{
			SMLog.e("SM_SDK", "Error while trying to send a local broadcast", e);
		}
	}
}
