/*
 * A single manager instance serves the whole process. start records the Activity and delegate,
 * then creates and initializes a mediator. loadAd parses a line item, wraps it in an Ad with a
 * random UUID impression id, picks an adapter by type, validates it, stores it in mAds and posts
 * its load to the UI thread. showAd and closeAd look the ad up by that id. Each Ad is its
 * adapter's delegate: failures and close requests remove it from mAds, while credits and revenue
 * data go to the AdsDelegate. start must run first, because later calls use the Activity it
 * stores.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.meldelix.sdk.mobileads.config.MediatorContext;
import com.meldelix.sdk.mobileads.gamintegration.GAMRewardedCreativeAdapter;
import com.meldelix.sdk.mobileads.heliumintegration.BaseHeliumCreativeAdapter;
import com.meldelix.sdk.mobileads.heliumintegration.HeliumInterstitialCreativeAdapter;
import com.meldelix.sdk.mobileads.heliumintegration.HeliumRewardedCreativeAdapter;
import com.meldelix.sdk.mobileads.mediator.Mediator;
import com.meldelix.sdk.mobileads.mediator.MediatorFactory;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's start: the host starts a mediator here, then loads ads from line items and shows
 * them by the impression id that loadAd returns. Adapters are loaded and shown on the UI thread.
 */
public class MeldelixAdsManager {
    private static final String LOG_TAG = MeldelixAdsManager.class.getSimpleName();
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final MeldelixAdsManager instance = new MeldelixAdsManager();

    /** The line item types loadAd accepts. */
    static final String TYPE_IMAGE_BANNER = "image_banner";
    /**
     * Besides choosing the adapter, this type alone marks a container ad as full screen in loadAd.
     */
    static final String TYPE_IMAGE_INTERSTITIAL = "image_interstitial";
    static final String TYPE_GAM_REWARDED = "gam_rewarded";
    static final String TYPE_HELIUM_INTERSTITIAL = "helium_interstitial";
    static final String TYPE_HELIUM_REWARDED = "helium_rewarded";

    private final AdReportService mReportService = new AdReportService();
    /** The ads loaded and not yet closed, by impression id. */
    final Map<String, Ad> mAds = new ConcurrentHashMap<>();
    /**
     * These fields are volatile because the host thread writes them and UI-thread code and
     * adapters read them; adapters read the player id through getPlayerId.
     */
    private volatile String mAlternatePlayerId;
    private volatile Activity mActivity;
    private volatile AdsDelegate mAdsDelegate;
    private volatile boolean mMediationAdapterInitializationDisabled;

    private MeldelixAdsManager() {
    }

    public static MeldelixAdsManager getInstance() {
        return instance;
    }

    public void setAlternatePlayerId(String alternatePlayerId) {
        mAlternatePlayerId = alternatePlayerId;
    }

    public String getAlternatePlayerId() {
        return mAlternatePlayerId;
    }

    /**
     * Called before start: the mediator then starts without initializing its mediation adapters.
     */
    public void disableMediationAdapterInitialization() {
        // Nothing clears this flag, and only start reads it, so it takes effect at the next start.
        mMediationAdapterInitializationDisabled = true;
    }

    /**
     * Creates the mediator named "gam" or "helium" and sets it going with the context JSON; the
     * delegate hears of the session's start, or of its failure for a name that gives no mediator.
     */
    public void start(Activity activity, AdsDelegate delegate, String mediatorName, String mediatorContextJson) {
        mActivity = activity;
        mAdsDelegate = delegate;

        // If the factory gives no mediator for the name, start ends with a failure and the stored
        // Activity and delegate are left in place.
        Mediator mediator = MediatorFactory.create(MediatorType.findByStringValue(mediatorName));
        if (mediator == null) {
            AdLog.e(LOG_TAG, "No mediator for name: " + mediatorName);
            if (delegate != null) {
                delegate.sessionStartFailure(mediatorName, "Unknown mediator.");
            }
            return;
        }
        // This must come before initialize so the mediator starts without initializing its
        // adapters.
        if (mMediationAdapterInitializationDisabled) {
            mediator.disableMediationAdapterInitialization(activity);
        }
        mediator.initialize(activity, delegate, mReportService, new MediatorContext(mediatorContextJson));
        mediator.initializeSdkIfNecessary();
        // Success is reported as soon as these calls return.
        if (delegate != null) {
            delegate.sessionStartSuccessful(mediatorName, "Session started.");
        }
    }

    /**
     * Creates the ad of a line item ({"type","vic","payload","creative_id"}) and loads it when it is
     * valid.
     *
     * @return the new ad's impression id, or null when the line item is refused
     */
    public String loadAd(String lineItemJson) {
        LineItem lineItem;
        try {
            // Malformed JSON ends here with null; what LineItem does with missing keys is up to
            // LineItem.
            lineItem = new LineItem(new JSONObject(lineItemJson));
        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "Invalid line item: " + e.getMessage());
            return null;
        }

        // Example: {"type":"image_interstitial"} gives fullScreen true, while "image_banner" gives
        // false, so a banner's container wraps its content height.
        Ad ad = new Ad(UUID.randomUUID().toString(), TYPE_IMAGE_INTERSTITIAL.equals(lineItem.getType()));
        ad.adapter = createAdapter(lineItem, ad);
        if (ad.adapter == null) {
            AdLog.e(LOG_TAG, "Unknown line item type: " + lineItem.getType());
            return null;
        }
        // A refused ad is never put in mAds, so its adapter is dropped without being loaded.
        AdValidation validation = ad.adapter.validateAd();
        if (!validation.isValid()) {
            AdLog.e(LOG_TAG, "Invalid ad: " + validation.errorMessage);
            return null;
        }

        // The ad is stored before its load is posted, so a failure callback's close() finds it and
        // removes it.
        mAds.put(ad.impressionId, ad);
        // A local copy keeps the lambda on the Activity read here, even if start replaces
        // mActivity later.
        final Activity activity = mActivity;
        // The load runs later on the UI thread; the id returned now is already valid for showAd.
        activity.runOnUiThread(() -> ad.adapter.loadAd(activity));
        return ad.impressionId;
    }

    /**
     * Shows a loaded ad: a direct ad full screen with the extra data, any other in a new
     * AdContainer added to the Activity.
     */
    public void showAd(String impressionId, String extraData) {
        Ad ad = mAds.get(impressionId);
        if (ad == null) {
            AdLog.e(LOG_TAG, "No ad to show for impression id: " + impressionId);
            return;
        }
        // The lookup happens on the caller's thread. If the ad is closed before the posted show
        // runs, the show still goes ahead with the captured Ad.
        mActivity.runOnUiThread(() -> ad.show(extraData));
    }

    /**
     * Takes a shown ad off the screen when the host is done with it: the ad is hidden, then closed
     * and destroyed.
     */
    public void closeAd(String impressionId) {
        Ad ad = mAds.get(impressionId);
        if (ad == null) {
            AdLog.e(LOG_TAG, "No ad to close for impression id: " + impressionId);
            return;
        }
        // The ad is hidden before close destroys the adapter and removes its container.
        mActivity.runOnUiThread(() -> {
            ad.adapter.onAdHidden();
            ad.close();
        });
    }

    /**
     * GAM and Helium rewarded adapters get a null configuration, and any other type string gives
     * null.
     */
    private BaseCreativeAdapter createAdapter(LineItem lineItem, Ad ad) {
        switch (lineItem.getType()) {
            case TYPE_IMAGE_BANNER:
                return new ImageCreativeAdapter(lineItem, ImageCreativeAdapter.PlacementType.Banner, ad, mReportService);
            case TYPE_IMAGE_INTERSTITIAL:
                return new ImageCreativeAdapter(lineItem, ImageCreativeAdapter.PlacementType.Interstitial, ad, mReportService);
            case TYPE_GAM_REWARDED:
                return new GAMRewardedCreativeAdapter(lineItem, ad, mReportService, null);
            case TYPE_HELIUM_INTERSTITIAL:
                return new HeliumInterstitialCreativeAdapter(lineItem, ad, mReportService);
            case TYPE_HELIUM_REWARDED:
                return new HeliumRewardedCreativeAdapter(lineItem, ad, mReportService, null);
            default:
                return null;
        }
    }

    /**
     * One ad: its adapter, its container once shown, and the adapter's delegate.
     */
    class Ad implements CreativeAdapterDelegate {
        final String impressionId;
        final boolean fullScreen;
        BaseCreativeAdapter adapter;
        AdContainer container;

        Ad(String impressionId, boolean fullScreen) {
            this.impressionId = impressionId;
            this.fullScreen = fullScreen;
        }

        void show(String extraData) {
            // A direct ad presents itself, so no container is made and the container field stays
            // null.
            if (adapter.isDirect()) {
                adapter.showDirectAd(extraData);
                return;
            }
            container = new AdContainer(mActivity);
            // The width always matches the parent; the height matches it only for a full-screen
            // ad.
            mActivity.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
            adapter.showAd(container);
            // onAdVisible comes after showAd, once the adapter's view is in the container.
            adapter.onAdVisible();
        }

        /** Removes the ad from the manager, destroys it and takes its container off the screen. */
        void close() {
            // remove(key, value) succeeds only while the id still maps to this Ad, so a repeated
            // close from closeAd, a load failure or a close callback returns here and the adapter
            // is destroyed once.
            if (!mAds.remove(impressionId, this)) {
                return;
            }
            adapter.destroyAd();
            // The container is null for direct ads and for ads never shown, and has no parent if
            // it was already taken off.
            if (container != null && container.getParent() != null) {
                ((ViewGroup) container.getParent()).removeView(container);
            }
        }

        @Override
        public void onCreatedView(View view, BaseCreativeAdapter adapter) {
            AdLog.d(LOG_TAG, impressionId + " created its view");
        }

        @Override
        public void onLoadedAd(BaseCreativeAdapter adapter) {
            AdLog.d(LOG_TAG, impressionId + " loaded");
        }

        @Override
        public void onFailedToLoadAd(BaseCreativeAdapter adapter, String error) {
            AdLog.e(LOG_TAG, impressionId + " failed to load: " + error);
            // A failed load drops the ad, so its id no longer works with showAd or closeAd.
            close();
        }

        @Override
        public void onDisplayedDirectAd(BaseCreativeAdapter adapter) {
            AdLog.d(LOG_TAG, impressionId + " shown");
        }

        @Override
        public void onFailedToDisplayDirectAd(BaseCreativeAdapter adapter) {
            // A failure to display is only logged; the ad stays in mAds.
            AdLog.e(LOG_TAG, impressionId + " failed to show");
        }

        @Override
        public void onClickedAd(BaseCreativeAdapter adapter) {
            AdLog.d(LOG_TAG, impressionId + " clicked");
        }

        @Override
        public void onCreativeAdapterRequestClose(BaseCreativeAdapter adapter) {
            close();
        }

        @Override
        public void onDirectAdClosed(BaseCreativeAdapter adapter) {
            AdLog.d(LOG_TAG, impressionId + " closed");
            close();
        }

        @Override
        public void onIncentivizedAdCredit() {
            // A local copy makes the null check and the call use the same delegate, even if start
            // swaps it in between.
            AdsDelegate delegate = mAdsDelegate;
            if (delegate != null) {
                delegate.processCredit(new IncentivizedCredit(impressionId));
            }
        }

        @Override
        public void onReceivedIlrd() {
            AdsDelegate delegate = mAdsDelegate;
            if (delegate == null) {
                return;
            }
            // Values from the base class getters are null unless the adapter overrides them.
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("impression_id", impressionId);
            data.put("creative_id", adapter.getCreativeId());
            data.put("vic", adapter.getVic());
            data.put("network_name", adapter.getNetworkName());
            data.put("network_type", adapter.getNetworkType());
            data.put("network_request_id", adapter.getNetworkRequestID());
            data.put("ad_group_id", adapter.getAdGroupId());
            data.put("ad_group_name", adapter.getAdGroupName());
            data.put("precision", adapter.getPrecision());
            data.put("country", adapter.getCountry());
            data.put("revenue", adapter.getRevenue());
            // Helium adapters are reported as HELIUM; every other adapter, including the image
            // adapters, is reported as GAM.
            String source = (adapter instanceof BaseHeliumCreativeAdapter ? MediatorType.HELIUM : MediatorType.GAM).toString();
            delegate.didTrackImpression(new MeldelixImpressionData(source, new JSONObject(data).toString()));
        }
    }
}
