/*
 * Builds notification buttons and carries out their clicks. A click first reports a button-click
 * event through the web service, unless the button id is "#". It then announces the button by
 * local broadcast and by posting it to the observer manager. Last, it performs the button's
 * action: dial, SMS, email, URL or deep link, app launch, custom broadcast, store rating or pass.
 * A separate helper reads padding and margins from two styles and returns an upper and a lower
 * width bound for laying out buttons.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

class ButtonFactory {
    public void onButtonClick(Context context, SMNotificationButton button, BaseMessage message) {
        WebServiceManager webServiceManager = new WebServiceManager();
        // Buttons with id "#" skip only the event report. They still broadcast and run their
        // action.
        if (!button.id.equals("#")) {
            // In-app content is identified by getId(), every other message by messageId.
            webServiceManager.sendEvent(context, new SMEventButtonClick(button.id, button.label, message instanceof SMInAppContent ? ((SMInAppContent) message).getId() : message.messageId,
                    message.logicalType, message.properties, button.data));
        }

        Intent intent = new Intent("SMEventButtonClicked");
        intent.putExtra("SMDataButton", button);

        SMLog.i("SM_SDK", "Sending broadcast SMEventButtonClicked");
        SMLocalBroadcastManager.sendLocalBroadcast(context, intent);

        SMObserverManager observerManager = SMManager.getInstance().getObserverManager();
        // The live event is created on first use and reused afterwards.
        if (observerManager.clickedButton == null)
            observerManager.clickedButton = SMObserverManager.createLiveEvent();
        observerManager.clickedButton.postValue(button);

        String value = button.value;
        // An action with no case below gets only the report and the announcements.
        switch (button.action) {
            case phone:
                Intent phoneIntent = new Intent();
                phoneIntent.setAction(Intent.ACTION_DIAL);
                // ACTION_DIAL opens the dialer with the number filled in. It does not place the
                // call.
                phoneIntent.setData(Uri.parse("tel:" + value));
                try {
                    context.startActivity(phoneIntent);
                } catch (Exception e) {
                    SMLog.d("SM_SDK", "No app found to execute a phone call");
                }
                break;
            case sms:
                Intent smsIntent = new Intent();
                smsIntent.setAction(Intent.ACTION_VIEW);
                smsIntent.setData(Uri.parse("sms:" + value));
                try {
                    context.startActivity(smsIntent);
                } catch (Exception e) {
                    SMLog.d("SM_SDK", "No app found to send an SMS");
                }
                break;
            case mail:
                // The single recipient is the button value.
                String[] recipients = {button.value};
                Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                // This flag lets the email chooser start from a context that is not an activity.
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(emailIntent);
                } catch (Exception e) {
                    SMLog.d("SM_SDK", "No app found to send an email");
                }
                break;
            case url:
            case deeplink:
                DeviceManager.openUrl(context, button.value);
                break;
            case externalApp:
                // If the package has a launch intent the app opens. Otherwise its Play Store page
                // opens for the same package name.
                Intent packageIntent = context.getPackageManager().getLaunchIntentForPackage(value);
                if (packageIntent != null)
                    context.startActivity(packageIntent);
                else
                    DeviceManager.openPlayStore(context, value);
                break;
            case broadcastEvent:
                // The button value is the broadcast action name. The same string is also posted to
                // the observer manager's event value.
                Intent broadcastIntent = new Intent(button.value);
                SMLog.i("SM_SDK", "Sending broadcast " + button.value);
                SMLocalBroadcastManager.sendLocalBroadcast(context, broadcastIntent);

                SMObserverManager observers = SMManager.getInstance().getObserverManager();
                if (observers.event == null)
                    observers.event = SMObserverManager.createLiveEvent();
                observers.event.postValue(button.value);
                break;
            case rateApp:
                // A null or empty value opens the store page of this app itself.
                DeviceManager.openPlayStore(context, (value != null && !value.equals("")) ? button.value : context.getPackageName());
                break;
            case passbook:
                Intent passbookIntent = new Intent();
                passbookIntent.setAction(Intent.ACTION_VIEW);
                // If no app handles the pass MIME type, the same URI is opened as a plain URL
                // instead.
                passbookIntent.setDataAndType(Uri.parse(value), "application/vnd-com.apple.pkpass");
                try {
                    context.startActivity(passbookIntent);
                } catch (Exception e) {
                    DeviceManager.openUrl(context, value);
                }
                break;
        }
    }

    public Button createButton(Context context, int layoutId, LayoutInflater layoutInflater, SMNotificationButton inAppButton, BaseMessage inAppMessage, DialogFragment dialog) {
        Button button = (Button) layoutInflater.inflate(layoutId, null);
        // The view id comes from the hash of the button id, so two different ids can hash to the
        // same view id.
        button.setId(inAppButton.id.hashCode());
        button.setText(inAppButton.label);
        button.setOnClickListener(view -> {
            onButtonClick(context, inAppButton, inAppMessage);
            // The dialog closes only after the action has run.
            if (dialog != null)
                dialog.dismiss();
        });

        return button;
    }

    /**
     * Returns {maxButtonWidth, minButtonWidth}. Example: a container 1000 wide with margin 20 and
     * padding 10 gives (1000 - 40 - 20) / 2 = 470 as the max. A longest label measuring 100
     * becomes 135, and with button padding 8 (16) and margins 4 left and 4 right (8) the min is
     * 159.
     */
    public float[] getButtonMaxWidths(Context context, int layoutId, LayoutInflater layoutInflater, float maxInstanceWidth,
            SMNotificationButton[] buttons, int inAppDrawableRes, int drawableRes) {
        StyleHelper styleHelper = new StyleHelper();
        // Inflated only to borrow its text paint, so labels are measured with the button's own
        // font.
        Button button = (Button) layoutInflater.inflate(layoutId, null);
        Paint buttonTextPaint = button.getPaint();

        int padding = styleHelper.getDimensionFromStyle(context, android.R.attr.padding, inAppDrawableRes);
        int paddingLeft = styleHelper.getDimensionFromStyle(context, android.R.attr.paddingLeft, inAppDrawableRes);
        int paddingRight = styleHelper.getDimensionFromStyle(context, android.R.attr.paddingRight, inAppDrawableRes);

        int margin = styleHelper.getDimensionFromStyle(context, android.R.attr.layout_margin, inAppDrawableRes);
        int marginLeft = styleHelper.getDimensionFromStyle(context, android.R.attr.layout_marginLeft, inAppDrawableRes);
        int marginRight = styleHelper.getDimensionFromStyle(context, android.R.attr.layout_marginRight, inAppDrawableRes);

        int buttonPadding = styleHelper.getDimensionFromStyle(context, android.R.attr.padding, drawableRes);
        int buttonPaddingLeft = styleHelper.getDimensionFromStyle(context, android.R.attr.paddingLeft, drawableRes);
        int buttonPaddingRight = styleHelper.getDimensionFromStyle(context, android.R.attr.paddingRight, drawableRes);

        int buttonMargin = styleHelper.getDimensionFromStyle(context, android.R.attr.layout_margin, drawableRes);
        int buttonMarginLeft = styleHelper.getDimensionFromStyle(context, android.R.attr.layout_marginLeft, drawableRes);
        int buttonMarginRight = styleHelper.getDimensionFromStyle(context, android.R.attr.layout_marginRight, drawableRes);

        // A positive uniform margin counts twice. Otherwise the left and right values are added.
        // The same rule applies to every padding and margin below.
        float instanceMarginOffset = margin > 0 ? (float) (margin * 2) : (float) (marginLeft + marginRight);
        float instancePaddingOffset = padding > 0 ? (float) (padding * 2) : (float) (paddingLeft + paddingRight);

        float maxButtonWidth = (maxInstanceWidth - instanceMarginOffset - instancePaddingOffset) / 2;
        float maxTextWidth = 0;
        for (SMNotificationButton measuredButton : buttons) {
            float textWidth = buttonTextPaint.measureText(measuredButton.label);
            // Adds a fixed 35 to every measured label width.
            textWidth += 35;
            if (textWidth > maxTextWidth)
                maxTextWidth = textWidth;
        }

        float buttonPaddingOffset = buttonPadding > 0 ? (float) (buttonPadding * 2) : (float) (buttonPaddingLeft + buttonPaddingRight);
        float buttonMarginOffset = buttonMargin > 0 ? (float) (buttonMargin * 2) : (float) (buttonMarginLeft + buttonMarginRight);
        float minButtonWidth = maxTextWidth + buttonPaddingOffset + buttonMarginOffset;

        return new float[]{ maxButtonWidth, minButtonWidth };
    }
}
