/*
 * Navigation client for URL messages. For each link it lets SMManager.webViewNavigationOverride,
 * if set, decide whether to close the activity, keep loading in the web view, or hand the URL to
 * another app as an ACTION_VIEW intent. It also refreshes the activity's back and forward menu
 * items whenever a resource loads.
 */
package com.melvarel.sdk;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class UrlMessageWebViewClient extends WebViewClient {
    public final SMViewActivity activity;

    public UrlMessageWebViewClient(SMViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest request) {
        String url = request.getUrl().toString();
        SMWebViewNavigationOverride navigationOverride = SMManager.webViewNavigationOverride;
        if ( navigationOverride != null )
        {
            SMWebViewNavigationOption decision;
            // If the override throws, navigation continues as if it had chosen ResumeNavigation.
            try {
                decision = navigationOverride.shouldHandleURL(activity, url);
            }
            catch ( Exception e )
            {
                SMLog.e("SM_SDK","An error occured while handling the URL", e);
                decision = SMWebViewNavigationOption.ResumeNavigation;
            }

            switch (decision) {
                case StopNavigation:
                    activity.finish();
                    return true;
                case ResumeNavigation:
                    // Defers to the default handling, which lets the web view load the URL itself.
                    return super.shouldOverrideUrlLoading(wv, request);
                case StopNavigationAndExecuteDeeplink:
                    // Redirect to deeplink manually.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    activity.startActivity(intent);
                    activity.finish();
                    return true;
            }
        }

        return super.shouldOverrideUrlLoading(wv, request);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        // webView is assigned in initMessage, so it can still be null when this first runs.
        if (activity.webView != null) {
            activity.updateMenuItem(R.id.sm_action_navigation_back, activity.webView.canGoBack());
            activity.updateMenuItem(R.id.sm_action_navigation_forward, activity.webView.canGoForward());
        }
    }
}
