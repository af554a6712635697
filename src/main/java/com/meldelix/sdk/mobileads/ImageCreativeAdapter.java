/*
 * Displays an image line item by loading an HTML template into a WebAdView. loadAd builds the
 * view, hands it to the delegate and loads the asset template with the image URL, the bridge
 * redirect URL and a vertical position filled in. The nested web view client reports the first
 * page finish or error to the delegate and turns navigations to the bridge scheme into clicks.
 * destroyAd detaches and destroys the view.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

class ImageCreativeAdapter extends BaseCreativeAdapter {

    enum PlacementType {
        Banner,
        Interstitial
    }

    /**
     * Created in loadAd and set to null in destroyAd; getContent, onAdVisible and onAdHidden see
     * null outside that span.
     */
    private WebAdView mWebView;

    private final String TOP = "top";
    private final String CENTER = "center";
    /**
     * Makes the delegate hear about loading once: whichever of page finish or error comes first
     * reports, and later page events are ignored.
     */
    private boolean mFirstLoad = true;
    private final PlacementType mPlacementType;

    ImageCreativeAdapter(LineItem pContent, PlacementType placementType,
                         CreativeAdapterDelegate pDelegate, AdReportService reportService) {
        super(pContent, pDelegate, reportService);
        mPlacementType = placementType;
    }

    public AdValidation validateAd() {
        AdValidation result = super.validateAd();

        // A failed base validation is returned unchanged so its message is kept.
        if (!result.isValid()) {
            return result;
        }

        // The message is set on the same result object the base returned.
        if (!URLUtil.isValidUrl(mContent.getPayload())) {
            result.errorMessage = "IMAGE payload is not a valid URL";
        }
        return result;
    }

    @Override
    public View getContent() {
        return mWebView;
    }

    public void loadAd(Context context) {
        mWebView = new WebAdView(context);
        // The delegate receives the view before any content loads, so it can attach it early.
        mDelegate.onCreatedView(mWebView, this);

        mWebView.setScrollingEnabled(false);
        // The client is set before loading so the first page event reaches it.
        mWebView.setWebViewClient(new ImageCreativeAdapterWebViewClient());
        mWebView.loadHTMLData(mContent.getPayloadBaseUrl(), getHTMLData(context));
    }

    @Override
    public void showAd(AdContainer pContainer) {
        mContainer = pContainer;
        mContainer.showAd(mWebView);
    }

    @Override
    public void destroyAd() {
        if (mWebView != null) {
            // Removing the view from its parent before destroy leaves no destroyed WebView in the
            // hierarchy.
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }

        super.destroyAd();
    }

    public void onAdVisible() {
        // onResume and onPause are called only on API level HONEYCOMB or higher and only while a
        // view exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (mWebView != null) {
                mWebView.onResume();
            }
        }
    }

    public void onAdHidden() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (mWebView != null) {
                mWebView.onPause();
            }
        }
    }

    private String getHTMLData(Context context) {

        String format = ZMobileAdUtils.readAssetTextFile(context, "format.html");
        // Interstitials centre the image vertically and banners pin it to the top; for example, a
        // Banner fills %%VERTICAL_POSITION%% with "top".
        String verticalPosition = mPlacementType == PlacementType.Interstitial ? CENTER : TOP;
        String replaceFrom[] = {"%%IMAGE_URL%%", "%%REDIRECT_URL%%", "%%VERTICAL_POSITION%%"};
        // The redirect placeholder receives the bridge command URL, so a tap in the page navigates
        // there and is caught by shouldOverrideUrlLoading.
        String replaceTo[] = {mContent.getPayload(), Bridge.Command.REDIRECT.mCommandUrl, verticalPosition};

        return TextUtils.replace(format, replaceFrom, replaceTo).toString();
    }

    private class ImageCreativeAdapterWebViewClient extends DefaultWebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {

            if (mFirstLoad && mDelegate != null) {
                mDelegate.onLoadedAd(ImageCreativeAdapter.this);
            }
            mFirstLoad = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (mFirstLoad && mDelegate != null) {
                mDelegate.onFailedToLoadAd(ImageCreativeAdapter.this, description);
            }
            mFirstLoad = false;

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Any URL starting with the bridge scheme is consumed, even one whose host is not a
            // known command; other URLs return false and the WebView loads them itself.
            if (url != null && url.startsWith(Bridge.SCHEME)) {

                Uri uri = Uri.parse(url);
                String command = uri.getHost();

                if (Bridge.Command.REDIRECT.matches(command)) {
                    doClick();
                }

                return true;
            }

            return false;
        }
    }

    @Override
    public void doExplicitClick() {
        doClick();
    }

    interface Bridge {
        String SCHEME = "zyngaads";

        enum Command {
            REDIRECT("redirect");

            final String mCommand;
            final String mCommandUrl;

            Command(String command) {
                mCommand = command;
                // The URL is the scheme, "://" and the command, so for REDIRECT Uri.getHost
                // returns "redirect", which matches compares exactly.
                mCommandUrl = SCHEME + "://" + command;
            }

            boolean matches(String other) {
                return mCommand.equals(other);
            }
        }
    }
}
