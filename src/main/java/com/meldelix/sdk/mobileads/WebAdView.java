package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView for HTML creatives.
 */
public class WebAdView extends WebView {

    public WebAdView(Context context) {
        super(context);
    }

    /**
     * With scrolling off, scroll bars are hidden and drag moves are consumed; taps still reach the
     * page.
     */
    public void setScrollingEnabled(boolean enabled) {
        setVerticalScrollBarEnabled(enabled);
        setHorizontalScrollBarEnabled(enabled);
        setOnTouchListener(enabled ? null : (view, event) -> event.getAction() == MotionEvent.ACTION_MOVE);
    }

    public void loadHTMLData(String baseUrl, String html) {
        loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }
}
