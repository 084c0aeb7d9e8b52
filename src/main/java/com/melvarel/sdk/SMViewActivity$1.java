package com.melvarel.sdk;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class SMViewActivity$1 extends WebViewClient {
    SMViewActivity$1() {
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
