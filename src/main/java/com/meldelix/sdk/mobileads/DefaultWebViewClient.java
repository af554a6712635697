/*
 * Extends WebViewClient only to log each page load error through AdLog.e, giving its code,
 * description and failing URL.
 */
package com.meldelix.sdk.mobileads;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * The SDK's base WebViewClient: logs load errors.
 */
public class DefaultWebViewClient extends WebViewClient {
    private static final String LOG_TAG = DefaultWebViewClient.class.getSimpleName();

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Only logs; it does not retry or show any error page.
        AdLog.e(LOG_TAG, "Load error " + errorCode + " (" + description + ") for " + failingUrl);
    }
}
