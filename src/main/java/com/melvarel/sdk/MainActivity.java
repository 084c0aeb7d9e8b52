/*
 * Base screen that shows a message passed in its launch intent. setupActivity applies the SDK
 * theme, runs onCreate, sets the given layout, reads the message and resolves the text colors that
 * subclasses use. onCreateOptionsMenu adds one menu item per message button. onStop announces the
 * coming dismissal both as a local broadcast and through the observer manager's live event.
 */
package com.melvarel.sdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

class MainActivity extends SMBaseActivity {

    public Menu menu;
    public InternalInAppMessage infos;
    public int textColor;
    public int disabledColor;

    public void initMessage() {
        ActionBar actionBar = getSupportActionBar();

        // Message passed through the intent
        Intent intent = getIntent();
        // The extra must be an InternalInAppMessage or a subclass of it. A missing extra leaves
        // infos null, in which case the title is left as is and no button items are added.
        this.infos = (InternalInAppMessage)intent.getSerializableExtra("Notification");
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (null != infos)
            setTitle(this.infos.messageTitle);
    }

    public final void setupActivity(int layoutId, Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, so the inflated views pick it
        // up.
        setTheme(R.style.Theme_SMTheme);
        super.onCreate(savedInstanceState);

        setContentView(layoutId);
        initMessage();

        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        // A resourceId of 0 means the attribute resolved to a literal color held in data.
        // Otherwise it names a color resource that must be looked up in the current theme.
        if (typedValue.resourceId == 0)
            textColor = typedValue.data;
        else
            textColor = getResources().getColor(typedValue.resourceId, getTheme());
        disabledColor = getResources().getColor(R.color.sm_disabled, getTheme());
    }

    public final void superOnConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public final boolean superOnOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calling the super method synchronizes the user interface with the resources of the configuration changes
        super.onConfigurationChanged(newConfig);
    }

    public boolean onCreateOptionsMenu(Menu menu, int menuResId) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (null != menu)
            getMenuInflater().inflate(menuResId, menu);
        if (null != infos && null != menu && null != infos.buttons) {
            for (int i = 0; i < this.infos.buttons.length; i++) {
                // Each item's id and order equal the button index, so a selected item's id indexes
                // straight back into infos.buttons.
                menu.add(0, i, i, this.infos.buttons[i].label);
            }
        }
        this.menu = menu;
        return true;
    }

    @Override
    public void onStop() {
        Intent willDismissIntent = new Intent("SMEventWillDismissNotification");
        SMLog.i("SM_SDK", "Sending broadcast SMEventWillDismissNotification");
        SMLocalBroadcastManager.sendLocalBroadcast(this, willDismissIntent);
        SMObserverManager observerManager = SMManager.getInstance().getObserverManager();
        if (observerManager.dismissedMessage == null) {
            observerManager.dismissedMessage = SMObserverManager.createLiveEvent();
        }
        // Posts null as a signal with no payload; the live event is created lazily so that the
        // post always has a target.
        observerManager.dismissedMessage.postValue(null);
        super.onStop();
    }

    public MainActivity() {}

}
