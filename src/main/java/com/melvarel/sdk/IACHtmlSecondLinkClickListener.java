/*
 * Click handler for a card's second button: it passes the content's second link, with the activity
 * and content, to ButtonFactory.onButtonClick.
 */
package com.melvarel.sdk;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

class IACHtmlSecondLinkClickListener implements View.OnClickListener {
    public final FragmentActivity activity;
    public final ButtonFactory buttonFactory;
    public final SMInAppContent content;

    public IACHtmlSecondLinkClickListener(ButtonFactory buttonFactory, FragmentActivity activity, SMInAppContent content) {
        this.buttonFactory = buttonFactory;
        this.activity = activity;
        this.content = content;
    }

    @Override
    public void onClick(View view) {
        // Needs at least two links; the adapter attaches this listener only then.
        SMLink link = this.content.links[1];
        this.buttonFactory.onButtonClick(this.activity, link, this.content);
    }
}
