package com.melvarel.sdk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class SMInAppContentUrlFragment extends SMInAppContentFragment
{
	// ==========================================
	// Factory Methods
	// ==========================================
	
	/**
	 * Creates a new instance of the {@code SMInAppContentUrlFragment} class with a specific category
	 * @param category	The category to display in this fragment
	 * @return			A new instance of the {@code SMInAppContentUrlFragment} class or null if an unexpected error occurred
	 */
	public static SMInAppContentUrlFragment newInstance(String category)
	{
		// Stays null when the category is null or setup throws, so callers must check the result.
		SMInAppContentUrlFragment fragment = null;
		
		try
		{
			if (category == null)
			{
				SMLog.d("SM_SDK", "Argument 'category' cannot be null");
			}
			else
			{
				fragment = new SMInAppContentUrlFragment();
				// The trailing 1 is passed through to the shared setup unchanged.
				setupFragment(fragment, SMContentType.Url, category, 1);
			}
		}
		catch (Exception e)
		{
			SMLog.e("SM_SDK", "An error occurred while initializing the fragment", e);
		}
		
		return fragment;
	}
		
	// ==========================================
	// Overrides
	// ==========================================
	
	@Override
	public final View createContentView(LayoutInflater inflater, ViewGroup container)
	{
		// Attach is left to the caller, so the view is inflated without being added to the
		// container.
		View rootView = inflater.inflate(R.layout.fragment_sm_inappcontent_web_view, container, false);
		if (hasContent())
		{
			// Only the first content of the category is shown, even if more were loaded.
			SMInAppContent currentContent = content.get(0);
			
			WebView webView = rootView.findViewById(R.id.sm_inappcontent_web_view);
			webView.setWebChromeClient(new WebChromeClient());
			// JavaScript is enabled because the page is a remote URL rendered as-is.
			webView.getSettings().setJavaScriptEnabled(true);
			
			webView.loadUrl(currentContent.getBody());
			
			// The open is tracked only when there is content to load.
			this.trackContentOpened(currentContent);
		}
		
		return rootView;
	}
	
	@Override
	public final void populateView(View rootView)
	{
		WebView webView = rootView.findViewById(R.id.sm_inappcontent_web_view);
		if (hasContent())
		{
			SMInAppContent currentContent = content.get(0);
			// Reloads the URL and tracks another open on each call, so repeated calls count
			// repeated opens.
			webView.loadUrl(currentContent.getBody());
			this.trackContentOpened(currentContent);
		}
	}
}
