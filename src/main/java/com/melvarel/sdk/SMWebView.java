/*
 * A WebView that applies zoom, scrollbar and transparent-background settings and can show one
 * image centred and scaled to fit. Those settings are applied by init, which only the two
 * constructors taking an AttributeSet call; the single-Context constructor leaves the defaults.
 * loadImage builds the page markup, escapes the URL for the src attribute, and loads the result as
 * base64 data.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

class SMWebView extends WebView {
    public SMWebView(Context context) {
        super(context);
    }
    public SMWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }
    public SMWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public void init() {
        WebSettings settings = this.getSettings();

        settings.setBuiltInZoomControls(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDisplayZoomControls(false);

        // Stops pages from reading file: URLs.
        settings.setAllowFileAccess(false);

        this.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        this.setScrollbarFadingEnabled(true);

        this.setBackgroundColor(Color.TRANSPARENT);
    }

    public void loadImage(String url) {
        final StringBuilder imageHtml = new StringBuilder();

        // The CSS keeps the image's aspect ratio within 100% of the viewport and centres it with a
        // -50% translate from the middle.
        imageHtml.append("<!DOCTYPE html>\n")
        .append("<html>\n")
        .append("<head>\n")
        .append("<meta http-equiv='Content-Type' content='text/html' charset='UTF-8' />\n")
        .append("<style>\n")
        .append("*{padding:0px;margin:0px}\n")
        .append(" html,body{width:100%;height:100%}\n")
        .append(" div{width: 100%;height: 100%; position:relative;}\n")
        .append(" img{max-width: 100%; max-height: 100%; position:absolute; display:inline-block; top:50%; left:50%; transform:translate(-50%,-50%)}\n")
        .append("</style>\n")
        .append("</head>\n")
        .append("<body>\n")
        .append("<div>\n")
        .append("<img src='").append(escapeAttribute(url)).append("'/>\n")
        .append("</div>\n")
        .append("</body>\n")
        .append("</html>");

        // Base64, so that '%' and '#' in the URL stay part of the markup.
        this.loadData(Base64.encodeToString(imageHtml.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=UTF-8", "base64");
    }

    // Keeps the URL from breaking out of the single-quoted src attribute
    private static String escapeAttribute(String value) {
        // A null URL stays null, and StringBuilder.append then writes the text "null" into src.
        if (value == null) {
            return null;
        }
        // '&' is replaced first so the entities added afterwards are not escaped again. For
        // example, "a'b" becomes "a&#39;b" and not "a&amp;#39;b".
        return value.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
