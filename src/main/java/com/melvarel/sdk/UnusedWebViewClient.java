/*
 * A WebViewClient whose two overrides throw a NullPointerException (throw null) whenever they are
 * called.
 */
package com.melvarel.sdk;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class UnusedWebViewClient extends WebViewClient {
    UnusedWebViewClient() {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView wv, String url) {
        throw null;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        throw null;
    }
}
