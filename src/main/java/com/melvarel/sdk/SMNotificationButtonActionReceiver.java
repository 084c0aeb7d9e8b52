/*
 * Handles a tap on a notification action button. It dismisses the notification, reports the push
 * as opened, then looks up the tapped button among the message's buttons and, if found, reports a
 * button click. The notification manager and web service manager are created on first use and kept
 * on the receiver instance.
 */
package com.melvarel.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

public class SMNotificationButtonActionReceiver extends BroadcastReceiver
{
	private NotificationManagerCompat notificationManager;
	private WebServiceManager webServiceManager;
	
	public SMNotificationButtonActionReceiver()
	{
		// Default Constructor
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();
		SMEventPushOpened pushOpenedEvent;
		NotificationMessage message = new NotificationMessage(bundle);
		String notificationId = intent.getStringExtra("NotificationId");
		String buttonId = intent.getStringExtra("buttonId");
		
		SMNotificationButton button = null;

		if (this.notificationManager == null)
		{
			this.notificationManager = NotificationManagerCompat.from(context);
		}
		
		// Cancel the notification
		this.notificationManager.cancel(notificationId, 0);
		
		// Send SMEventPushOpened
		if(webServiceManager == null)
		{
			webServiceManager = new WebServiceManager();
		}
		pushOpenedEvent = new SMEventPushOpened(message.messageId, message.logicalType, message.properties);
		webServiceManager.sendEvent(context, pushOpenedEvent);
		
		// Get the notification button if it exists
		for (SMNotificationButton notificationButton : message.buttons2)
		{
			// A missing buttonId extra never matches, because equals returns false for null, so in
			// that case only the opened event is sent.
			if(notificationButton.id.equals(buttonId))
			{
				button = notificationButton;
				break;
			}
		}
		
		// Send an event if the button exists
		if(button != null)
		{
			// Send SMEventButtonClick
			if(webServiceManager == null)
			{
				webServiceManager = new WebServiceManager();
			}
			// The click is reported with the push logical type, the button's label and data, and
			// the message's id and properties.
			webServiceManager.sendEvent(context, new SMEventButtonClick(buttonId, button.label, message.messageId, BaseMessage.LogicalType.push, message.properties, button.data));
		}
	}
}
