/*
 * Shows the notification screen with the SDK theme, the notification layout and the notification
 * options menu, and forwards window insets on the root layout.
 */
package com.melvarel.sdk;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.core.view.ViewCompat;

public class SMNotificationActivity extends SMBaseActivity
{
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so it is in force when the window and views are
		// created.
		this.setTheme(R.style.Theme_SMTheme);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_notification);
		
		View layout = findViewById(R.id.sm_notification_activity_layout);
		ViewCompat.setOnApplyWindowInsetsListener(layout, new ActivityCallbacks());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_notification, menu);
		return true;
	}
}
