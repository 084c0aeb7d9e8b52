/*
 * Binds a list of SMInAppContent items to RecyclerView cards showing a title, an HTML-rendered
 * body and up to two link buttons. onCreateViewHolder inflates the card and records the parent's
 * width in the holder. onBindViewHolder fills the views, lays out the buttons with a lazily
 * created ButtonFactory shared by all click listeners, and reports the item as opened to the
 * SMInAppContentFragment in containerId. The content list is held by reference, not copied.
 */
package com.melvarel.sdk;

import android.content.ContextWrapper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class IACHtmlLayoutAdapter extends RecyclerView.Adapter<IACHtmlLayoutAdapter.IACHtmlViewHolder> {
    public final int containerId;
    public final ArrayList<SMInAppContent> content;
    /**
     * Created on the first bind of an item with links and reused for every later bind and
     * listener.
     */
    private ButtonFactory buttonFactory;

    public IACHtmlLayoutAdapter(int containerId, ArrayList<SMInAppContent> content) {
        this.containerId = containerId;
        this.content = content;
    }

    @Override
    public IACHtmlViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.iac_html_card_layout, parent, false);
        // The parent's width at creation time is kept in the holder and later passed to
        // ButtonFactory to size the buttons.
        final int width = parent.getWidth();
        return new IACHtmlViewHolder(view, width);
    }

    @Override
    public void onBindViewHolder(IACHtmlViewHolder holder, final int position) {
        final SMInAppContent item = this.content.get(position);
        // The item view's context is the FragmentActivity, or in full-screen dialog mode the
        // dialog's theme wrapper around it.
        final FragmentActivity activity = (FragmentActivity) (holder.itemView.getContext() instanceof FragmentActivity ? holder.itemView.getContext() : ((ContextWrapper) holder.itemView.getContext()).getBaseContext());
        // When containerId holds no fragment, the item still shows but its open is not tracked.
        SMInAppContentFragment fragment = (SMInAppContentFragment) activity.getSupportFragmentManager().findFragmentById(this.containerId);
        holder.titleView.setText(item.getTitle());
        holder.bodyView.setText(Html.fromHtml(item.getBody(), Html.FROM_HTML_MODE_LEGACY));
        // A recycled holder may show an earlier item's buttons; only this item's links show again.
        holder.firstButton.setVisibility(View.GONE);
        holder.secondButton.setVisibility(View.GONE);
        if (item.links != null) {
            if (buttonFactory == null) {
                buttonFactory = new ButtonFactory();
            }
            // Cases fall through. Two or more links run default and then case 1, so with three
            // links the buttons show links[0] and links[1] and the third gets none. One link runs
            // case 1 only.
            switch (item.links.length) {
                default:
                    final int buttonLayoutId = R.layout.sm_iac_link;
                    float[] widths = buttonFactory.getButtonMaxWidths(
                        activity,
                        buttonLayoutId,
                        activity.getLayoutInflater(),
                        holder.width,
                        item.links,
                        R.style.Melvarel_InAppContents_Html_CardLinkContainer,
                        R.style.Melvarel_InAppContents_Html_CardLink);
                    // Both branches set the orientation, so a recycled holder never keeps a
                    // previous card's layout.
                    if (widths[1] > widths[0]) {
                        // Stack the buttons vertically when the second width exceeds the first.
                        holder.buttonContainer.setOrientation(LinearLayout.VERTICAL);
                    } else {
                        holder.buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
                    }
                    holder.secondButton.setVisibility(View.VISIBLE);
                    holder.secondButton.setOnClickListener(new IACHtmlSecondLinkClickListener(buttonFactory, activity, item));
                    holder.secondButton.setText(item.links[1].label);
                case 1:
                    holder.firstButton.setVisibility(View.VISIBLE);
                    holder.firstButton.setOnClickListener(new IACHtmlFirstLinkClickListener(buttonFactory, activity, item));
                    holder.firstButton.setText(item.links[0].label);
                // Empty case so zero links leaves both buttons hidden.
                case 0:
            }
        }
        // Track open
        if (fragment != null) {
            // Runs on every bind, so a card scrolled away and back is reported again.
            fragment.trackContentOpened(item);
        }
    }

    @Override
    public int getItemCount() {
        return this.content.size();
    }

    public static class IACHtmlViewHolder extends RecyclerView.ViewHolder {
        public final TextView bodyView;
        public final LinearLayout buttonContainer;
        public final Button firstButton;
        public final Button secondButton;
        public final TextView titleView;
        public final int width;

        /**
         * Looks the views up once per holder so binding does not repeat findViewById.
         */
        public IACHtmlViewHolder(View itemView, int width) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.sm_iac_html_title);
            this.bodyView = itemView.findViewById(R.id.sm_iac_html_body);
            this.width = width;
            this.buttonContainer = itemView.findViewById(R.id.sm_iac_html_button_container);
            this.firstButton = itemView.findViewById(R.id.sm_iac_html_first_button);
            this.secondButton = itemView.findViewById(R.id.sm_iac_html_second_button);
        }
    }
}
