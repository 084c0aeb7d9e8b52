/*
 * Shows an in-app message as an AlertDialog. newInstance stores the message in the fragment
 * arguments, and onCreateDialog reads it back, fills the title and scrollable body of the inflated
 * layout, and calls populateButtons with a width of three quarters of the screen minus the window
 * padding. populateButtons measures the buttons through ButtonFactory and either stacks them or
 * packs them into horizontal rows, applying margins read from the button style. onResume sizes the
 * window to the same three-quarter width, and onDismiss announces the dismissal both as a local
 * broadcast and through the observer manager's live event.
 */
package com.melvarel.sdk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.Serializable;

public class SMDialogFragment extends DialogFragment {
    /**
     * Fraction of the display width used both for the button area in onCreateDialog and for the
     * window layout in onResume; for a 1080-pixel-wide display the window is 810 pixels wide.
     */
    private final float SCREEN_WIDTH_PERCENTAGE = 0.75f;
    /**
     * Bundle key under which newInstance stores the message and onCreateDialog reads it back.
     */
    private static final String NOTIFICATION_ARGUMENT = "Notification";
    private ButtonFactory buttonFactory;
    /**
     * Filled from the arguments in onCreateDialog; stays null until then.
     */
    public InternalInAppMessage inAppMessage;

    /**
     * The message travels in the arguments Bundle, which the fragment framework keeps with the
     * fragment when it is recreated.
     */
    public static SMDialogFragment newInstance(InternalInAppMessage message) {
        SMDialogFragment fragment = new SMDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(NOTIFICATION_ARGUMENT, message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds one Button per message button to the container in layout; windowWidth is the pixel
     * width available to them and decides how many share a row. Returns without adding anything if
     * the fragment has no activity.
     */
    public final void populateButtons(View layout, final InternalInAppMessage message, float windowWidth) {
        final Resources res = getResources();

        // The factory is created on the first call and reused on later calls.
        if (buttonFactory == null) {
            buttonFactory = new ButtonFactory();
        }

        final FragmentActivity act = getActivity();
        if (act == null) return;
        final SMNotificationButton [] buttons;
        // A message with a null or empty button array still gets a single button, labelled from
        // the button_ok string, with the simple action and id "#".
        if (message.buttons == null || message.buttons.length == 0) {
            buttons = new SMNotificationButton[1];
            buttons[0] = new SMNotificationButton();
            buttons[0].action = SMLinkAction.simple;
            buttons[0].id = "#";
            buttons[0].label = res.getString(R.string.button_ok);
        } else {
            buttons = message.buttons;
        }
        final LinearLayout buttonLayouts = layout.findViewById(R.id.sm_dialog_button_container);

        StyleHelper styleHelper = new StyleHelper();
        int buttonWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
        // The row width comes from layout_width in the ButtonRow style; if reading it fails, the
        // WRAP_CONTENT default is kept and the TypedArray is still recycled.
        TypedArray ta = act.obtainStyledAttributes(R.style.Melvarel_Dialog_ButtonRow, new int[]{
                android.R.attr.layout_width
        });
        try {
            buttonWidth = ta.getLayoutDimension(0, buttonWidth);
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Could not retrieve style attributes", e);
        } finally {
            ta.recycle();
        }

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                buttonWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.weight = 1.0f;
        int perRow = 0;

        if (getActivity() != null) {
            float[] buttonsLengths = buttonFactory.getButtonMaxWidths(getActivity(), R.layout.sm_dialog_button, getActivity().getLayoutInflater(), windowWidth, buttons, R.style.Melvarel_Dialog_ButtonContainer, R.style.Melvarel_Dialog_Button);

            float overallMaxButtonWidth = buttonsLengths[1];
            float maxButtonWidth = buttonsLengths[0];

            // If element 1 of the measured widths exceeds element 0, every button goes on its own
            // line; otherwise as many as fit side by side share a row, e.g. windowWidth 600 and
            // element 1 of 180 give floor(3.33) = 3 per row.
            if (overallMaxButtonWidth > maxButtonWidth) {
                perRow = 1;
            } else {
                perRow = (int) Math.floor(windowWidth / overallMaxButtonWidth);
            }
        }
        LinearLayout row = null;
        for (int i = 0; i < buttons.length; i++) {
            // With more than one button per row, a new horizontal row is started at every
            // perRow-th button, so 5 buttons with perRow 3 give rows of 3 and 2; with perRow 1 no
            // row is made and row stays null.
            if (i % perRow == 0 && perRow > 1) {
                row = new LinearLayout(getActivity(), null);
                row.setLayoutParams(rowParams);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.BOTTOM);
                buttonLayouts.addView(row);
            }
            final Button button = buttonFactory.createButton(act, R.layout.sm_dialog_button, act.getLayoutInflater(),
                    buttons[i], message, this);

            styleHelper = new StyleHelper();
            // A single layout_margin in the button style takes precedence over the per-side
            // margins read below.
            int margin = styleHelper.getDimensionAttribute(act, android.R.attr.layout_margin, R.style.Melvarel_Dialog_Button);
            if (margin != 0) {
                // buttonParams is shared by all buttons, so margins set for one button also apply to
                // the next.
                buttonParams.setMargins(margin, margin, margin, margin);
            } else {
                int marginStart = styleHelper.getDimensionAttribute(act, android.R.attr.layout_marginStart, R.style.Melvarel_Dialog_Button);
                // Start and end margins fall back to left and right when the style leaves them at
                // 0.
                if (marginStart == 0) {
                    marginStart = styleHelper.getDimensionAttribute(act, android.R.attr.layout_marginLeft, R.style.Melvarel_Dialog_Button);
                }
                int marginEnd = styleHelper.getDimensionAttribute(act, android.R.attr.layout_marginEnd, R.style.Melvarel_Dialog_Button);
                if (marginEnd == 0) {
                    marginEnd = styleHelper.getDimensionAttribute(act, android.R.attr.layout_marginRight, R.style.Melvarel_Dialog_Button);
                }
                int marginTop = styleHelper.getDimensionAttribute(act, android.R.attr.layout_marginTop, R.style.Melvarel_Dialog_Button);
                int marginBottom = styleHelper.getDimensionAttribute(act, android.R.attr.layout_marginBottom, R.style.Melvarel_Dialog_Button);
                if ((marginStart != 0 || marginTop != 0 || marginEnd != 0 || marginBottom != 0)) {
                    buttonParams.setMargins(marginStart, marginTop, marginEnd, marginBottom);
                }
            }

            button.setLayoutParams(buttonParams);
            // Each button label is limited to two lines of text.
            button.setMaxLines(2);
            // Buttons go into the current row when rows are used, otherwise straight into the
            // container.
            if (row != null) {
                row.addView(button);
            } else {
                buttonLayouts.addView(button);
            }
        }
    }

    /**
     * The layout is inflated with a null parent because the dialog has no view to attach it to
     * yet, which is what the suppressed lint check reports.
     */
    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = null;
        if (getActivity() != null) {
            inflater = getActivity().getLayoutInflater();
        }
        View view = null, decoration = null;
        // If inflation fails, the error is logged and the dialog is built without a custom view,
        // so no title, body or buttons are filled in.
        if (inflater != null) {
            try {
                view = inflater.inflate(R.layout.fragment_smdialog_material, null);
                builder.setView(view);
            } catch (Exception e) {
                SMLog.e("SM_SDK", "An error occurred while creating the layout of a message", e);
            }
        }
        // This first dialog is created so the decor view's padding can be read and subtracted from
        // the width given to the buttons.
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            decoration = dialog.getWindow().getDecorView();
        }

        Bundle args = getArguments();
        if (args != null) {
            Serializable serializableData = args.getSerializable(NOTIFICATION_ARGUMENT);
            // The cast relies on the argument having been stored by newInstance; a missing
            // argument leaves inAppMessage null, the field access below throws, and the catch logs
            // it.
            this.inAppMessage = (InternalInAppMessage) serializableData;
            if (view != null) {
                try {
                TextView title = view.findViewById(R.id.sm_dialog_title);
                // An empty or null messageTitle hides the title and the divider below it.
                if (inAppMessage.messageTitle != null && !inAppMessage.messageTitle.equals("")) {
                    title.setText(inAppMessage.messageTitle);
                } else {
                    title.setVisibility(View.GONE);
                    view.findViewById(R.id.sm_dialog_upper_divider).setVisibility(View.GONE);
                }

                TextView desc = view.findViewById(R.id.sm_dialog_message);
                desc.setText(inAppMessage.messageBody);

                desc.setVerticalScrollBarEnabled(true);
                // A ScrollingMovementMethod lets a long body scroll inside its TextView instead of
                // stretching the dialog.
                desc.setMovementMethod(new ScrollingMovementMethod());

                if (decoration != null) {
                    Point size = new Point();
                    if (getActivity() != null) {
                        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
                    }
                    // Width for the buttons: a 1080-pixel display and decor padding of 24 on each
                    // side give 0.75 × 1080 − 48 = 762 pixels. Buttons are added only when the
                    // first dialog has a window.
                    this.populateButtons(view, inAppMessage, (SCREEN_WIDTH_PERCENTAGE *size.x) - decoration.getPaddingLeft() - decoration.getPaddingRight());
                }
                } catch (Exception e) {
                    SMLog.e("SM_SDK", "An error occurred while creating the layout of a message", e);
                }
            }
        }
        // A second dialog is built from the same builder now that the view has been filled, and
        // this is the one returned.
        dialog = builder.create();

        // Use the rounded corner background when the app provides one
        if (getContext() != null) {
            // The drawable is looked up by name in the app's package; an id of 0 means the app
            // defines none, and the default background stays.
            int backgroundId = getContext().getResources().getIdentifier("sm_dialog_rounded_corner", "drawable", getContext().getPackageName());
            if (backgroundId != 0) {
                dialog.getWindow().setBackgroundDrawableResource(backgroundId);
            }
        }

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Listeners are told first through a local broadcast and then through the observer
        // manager.
        Intent broadcast = new Intent("SMEventWillDismissNotification");
        SMLog.i("SM_SDK", "Sending broadcast SMEventWillDismissNotification");
        SMLocalBroadcastManager.sendLocalBroadcast(getActivity(), broadcast);
        SMObserverManager observerManager = SMManager.getInstance().getObserverManager();
        // The live event is created on first use, then a null value is posted, so observers get a
        // notification with no payload.
        if (observerManager.dismissedMessage == null) {
            observerManager.dismissedMessage = SMObserverManager.createLiveEvent();
        }
        observerManager.dismissedMessage.postValue(null);
        // The superclass call comes last, after both notifications are sent.
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        if (getDialog() != null) {
            Window win = getDialog().getWindow();
            if (win != null) {
                Point screenSize = new Point();
                if (getActivity() != null)
                    getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
                // Only the width is fixed; the height wraps the content. The layout is set here,
                // before the superclass onResume runs.
                win.setLayout((int) (SCREEN_WIDTH_PERCENTAGE * screenSize.x), WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }

        super.onResume();
    }

}
