package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;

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
			v0.a_2.a(context).b(intent);
		}
		catch (Exception | NoClassDefFoundError e)
		{
			SMLog.e("SM_SDK", "Error while trying to send a local broadcast", e);
		}
	}
}
