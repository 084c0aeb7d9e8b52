package com.melvarel.sdk;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

/**
 * Shows a single message from infos in an SMWebView inside the sm_view_container layout. Image
 * bodies are wrapped in generated image HTML, and Html bodies are loaded as base64 data. Any other
 * type is loaded as a URL, with JavaScript and DOM storage on and UrlMessageWebViewClient handling
 * navigation. For Url messages the menu also shows back and forward items, which that client
 * enables or disables as pages load. A configuration change rebuilds the layout but reattaches the
 * same web view, and choosing a button from the menu runs it through ButtonFactory and closes the
 * activity.
 */
public class SMViewActivity extends MainActivity {
    public RelativeLayout container;
    public SMWebView webView;

    @Override
    public final void initMessage() {
        super.initMessage();

        container = findViewById(R.id.sm_view_container);

        // The view is built and loaded only once; later calls from onConfigurationChanged reattach
        // the existing view with its page and history intact.
        if (webView == null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            webView = new SMWebView(this);
            webView.setLayoutParams(params);

            if (infos != null) {
                if (infos.messageType == SMMessageType.Image) {
                    webView.loadImage(infos.messageBody);
                }
                else if (infos.messageType == SMMessageType.Html) {
                    // The body is passed as base64 bytes so that loadData does not interpret
                    // characters in the markup; the charset comes from the MIME type below.
                    final String encodedMessage = Base64.encodeToString(infos.messageBody.getBytes(), Base64.NO_PADDING);
                    final String mimeType = "text/html; charset=UTF-8";
                    webView.loadData(encodedMessage, mimeType , "base64");
                }
                else {
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(true);
                    webView.setWebChromeClient(new WebChromeClient());
                    webView.setWebViewClient(new UrlMessageWebViewClient(this));

                    webView.loadUrl(this.infos.messageBody);
                }
            }
        }

        // addView requires the view to have no parent, which is why onConfigurationChanged removes
        // it from the old container before calling this.
        container.addView(webView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = superOnCreateOptionsMenu(menu);

        if (infos != null && infos.messageType == SMMessageType.Url) {
            menu.setGroupVisible(R.id.sm_action_url_navigation_group, true);
        }

        return ret;
    }

    public final void updateMenuItem(int itemId, boolean enable) {
        // textColor and disabledColor come from MainActivity.
        int color = enable ? textColor : disabledColor;

        // menu is null until the options menu has been created, yet the web view client can call
        // this earlier while resources load.
        if ( menu != null )
        {
            MenuItem item = menu.findItem(itemId);
            item.setEnabled(enable);

            // From API 29 the ColorFilter object form is used; older versions use the (color,
            // mode) overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                item.getIcon().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
            } else {
                item.getIcon().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onConfigurationChanged(Configuration newConfig) {
        if (webView != null) {
            container.removeView(webView);
        }

        // The order matters: the view is detached, the layout is replaced, and then initMessage
        // finds the new container and adds the same view to it.
        superOnConfigurationChanged(newConfig);

        setContentView(R.layout.activity_view);
        initMessage();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (webView != null)
        {
            webView.saveState(outState);
        }
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (webView != null)
        {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        setupActivity(R.layout.activity_view, savedInstanceState);

        View containerLayout = findViewById(R.id.sm_view_container);
        // Window insets for the container are handled by ActivityCallbacks.
        ViewCompat.setOnApplyWindowInsetsListener(containerLayout, new ActivityCallbacks());
    }

    public boolean superOnCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu, R.menu.menu_view);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.sm_action_navigation_back) {
            if (webView != null) {
                webView.goBack();
            }
        }
        else if (id == R.id.sm_action_navigation_forward) {
            if (webView != null) {
                webView.goForward();
            }
        }
        else {
            if (infos != null) {
                // The menu item id is used as an index into infos.buttons, so button items must
                // have ids equal to their positions.
                SMNotificationButton btn = infos.buttons[id];

                ButtonFactory buttonFactory = new ButtonFactory();
                buttonFactory.onButtonClick(this, btn, infos);
            }

            // Any button item closes the activity after its action has run.
            finish();
        }

        // Back and forward clicks also reach this call.
        return superOnOptionsItemSelected(item);
    }
}
