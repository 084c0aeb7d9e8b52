/*
 * Shows the first usable Image content of a category, either as its downloaded bitmap or, when
 * there is none, by loading the content body into an SMWebView. Both views forward touches to
 * onTouch, which opens the content's first link. Building or refilling the view reports the
 * content as opened.
 */
package com.melvarel.sdk;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * This fragment displays an image.
 *
 */
public class SMInAppContentImageFragment extends SMInAppContentFragment implements View.OnTouchListener
{
	/**
	 * Create a new instance of the fragment
	 *
	 * @param category
	 * 		The non-null name of the category
	 * @return the fragment to display or null
	 */
	public static SMInAppContentImageFragment newInstance(String category)
	{
		SMInAppContentImageFragment fragment = null;
		try
		{
			if (category == null)
			{
				SMLog.d("SM_SDK", "Argument \'category\' cannot be null");
				return null;
			}

			fragment = new SMInAppContentImageFragment();

			// Image fragments ask for a single item.
			SMInAppContentFragment.setupFragment(fragment, SMContentType.Image, category, 1);

			return fragment;
		}
		catch (Exception e)
		{
			SMLog.e("SM_SDK", "An error occurred while initializing the fragment", e);
			return fragment;
		}
	}

	@Override
	public final void populateView(View currentView)
	{
		SMWebView webView = currentView.findViewById(R.id.sm_inappcontent_web_view);

		// With no content, the view is left as it was.
		if (hasContent())
		{
			SMInAppContent currentContent = content.get(0);

			if (currentContent != null)
			{
				// As createContentView does: a downloaded bitmap in place of the web view, each
				// opening the link on tap.
				ImageView imageView = currentView.findViewById(R.id.sm_inappcontent_image_view);
				imageView.setImageBitmap(currentContent.getImage());
				imageView.setVisibility(currentContent.getImage() != null ? View.VISIBLE : View.GONE);
				imageView.setOnTouchListener(this);
				webView.setVisibility(currentContent.getImage() != null ? View.GONE : View.VISIBLE);
				webView.setOnTouchListener(this);
				if (currentContent.getImage() == null) webView.loadImage(currentContent.getBody());
				trackContentOpened(currentContent);
			}
		}
	}
	@Override
	public final View createContentView(LayoutInflater inflater, ViewGroup container)
	{
		View layout = inflater.inflate(R.layout.fragment_sm_inappcontent_web_view, container, false);

		// When the list is empty, as in async mode before loading, the bare layout is returned and
		// populateView fills it later.
		if (hasContent())
		{
			SMInAppContent currentContent = content.get(0);
			SMWebView webView = layout.findViewById(R.id.sm_inappcontent_web_view);

			// A downloaded bitmap takes the place of the web view, which stays hidden.
			if (currentContent.getImage() != null)
			{
				ImageView imageView = layout.findViewById(R.id.sm_inappcontent_image_view);
				webView.setVisibility(View.GONE);
				imageView.setImageBitmap(currentContent.getImage());
				imageView.setVisibility(View.VISIBLE);
				imageView.setOnTouchListener(this);
			}
			else
			{
				webView.loadImage(currentContent.getBody());
				webView.setOnTouchListener(this);
			}

			trackContentOpened(currentContent);
		}

		return layout;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		// Acts only when the finger is lifted; content without links does nothing.
		if (event.getAction() == MotionEvent.ACTION_UP && hasContent())
		{
			SMInAppContent content = this.content.get(0);

			if (content.getLinks() != null && content.getLinks().length > 0)
			{
				ButtonFactory factory = new ButtonFactory();

				SMLink link = content.getLinks()[0];
				factory.onButtonClick(this.getActivity(), link, content);
			}
		}
		// Every touch is consumed, so the image and web views do not handle taps themselves.
		return true;
	}
}
