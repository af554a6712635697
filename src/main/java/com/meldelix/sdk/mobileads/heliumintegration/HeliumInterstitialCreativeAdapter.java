/*
 * Drives a Helium interstitial for a line item. loadAd prepares the shared base state, builds a
 * HeliumInterstitialAd for the placement with a listener, and starts loading. The listener turns
 * cache, show and close callbacks into delegate load, display and close events, and clicks go to
 * the base class for reporting. showDirectAd shows the held ad only when it exists and reports
 * itself ready. After a close the ad is destroyed and dropped, so each display needs a new loadAd.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.ad.HeliumInterstitialAd;
import com.chartboost.heliumsdk.ad.HeliumInterstitialAdListener;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;

public class HeliumInterstitialCreativeAdapter extends BaseHeliumCreativeAdapter {

    private static final String LOG_TAG = HeliumInterstitialCreativeAdapter.class.getSimpleName();

    private Context mContext;
    private HeliumInterstitialAd mInterstitialAd;

    public HeliumInterstitialCreativeAdapter(@NonNull LineItem creative, @NonNull CreativeAdapterDelegate delegate, @NonNull AdReportService reportService) {
        super(creative, delegate, reportService);
    }

    @Override
    public void loadAd(@NonNull Context context) {
        if (mDelegate == null) {
            return;
        }

        // Must run before the ad is built: it destroys the previously held ad and sets
        // mPlacementName, which the new ad is created with.
        loadAd(context, mInterstitialAd);
        mInterstitialAd = new HeliumInterstitialAd(mPlacementName, new HeliumInterstitialAdListener() {
            @Override
            public void didReceiveWinningBid(String placementName, HashMap<String, String> bidInfo) {
                AdLog.d(LOG_TAG, placementName + "(HeliumInterstitialAd) didReceiveWinningBid");
                AdLog.d(LOG_TAG, "bidInfo: " + bidInfo.toString());
            }

            @Override
            public void didCache(String placementName, HeliumAdError heliumAdError) {
                // A non-null error marks a failed load; null means the ad is cached and can be
                // shown.
                if (heliumAdError != null) {
                    AdLog.e(LOG_TAG, placementName + "(HeliumInterstitialAd) didCache failed with error: " + heliumAdError.getMessage());
                    if (mDelegate != null) {
                        mDelegate.onFailedToLoadAd(HeliumInterstitialCreativeAdapter.this, heliumAdError.getMessage());
                    }
                } else {
                    AdLog.d(LOG_TAG, placementName + "(HeliumInterstitialAd) didCache");
                    if (mDelegate != null) {
                        mDelegate.onLoadedAd(HeliumInterstitialCreativeAdapter.this);
                    }
                }
            }

            @Override
            public void didShow(String placementName, HeliumAdError heliumAdError) {
                // Show failures are reported as display failures, and the ad stays held.
                if (heliumAdError != null) {
                    AdLog.d(LOG_TAG, placementName + "(HeliumInterstitialAd) didShow failed with error: " + heliumAdError.getMessage());
                    if (mDelegate != null) {
                        mDelegate.onFailedToDisplayDirectAd(HeliumInterstitialCreativeAdapter.this);
                    }
                } else {
                    AdLog.d(LOG_TAG, placementName + "(HeliumInterstitialAd) didShow");
                    if (mDelegate != null) {
                        mDelegate.onDisplayedDirectAd(HeliumInterstitialCreativeAdapter.this);
                    }
                }
            }

            @Override
            public void didClose(String placementName, HeliumAdError heliumAdError) {
                if (heliumAdError != null) {
                    AdLog.d(LOG_TAG, placementName + "(HeliumInterstitialAd) didClose failed with error: " + heliumAdError.getMessage());
                } else {
                    AdLog.d(LOG_TAG, placementName + "(HeliumInterstitialAd) didClose");
                }
                // Closed is reported to the delegate whether or not didClose carried an error. The
                // shown ad is destroyed and cleared, so showDirectAd only logs until another loadAd.
                destroyHeliumAd(mInterstitialAd);
                mInterstitialAd = null;
                if (mDelegate != null) {
                    mDelegate.onDirectAdClosed(HeliumInterstitialCreativeAdapter.this);
                }
            }

            @Override
            public void didClick(String placementName, HeliumAdError error) {
                // Click reporting is shared with the base class, which only logs the error.
                onAdClicked(error);
            }
        });

        // Loading starts after the listener has been handed to the ad, so the cache result reaches
        // this listener.
        mInterstitialAd.load();
    }

    @Override
    public void destroyAd() {
        // Destroys the held ad before the base class does its own cleanup.
        destroyHeliumAd(mInterstitialAd);
        super.destroyAd();
    }

    @Override
    public void showAd(@Nullable AdContainer container) {
    }

    @Override
    public void showDirectAd(@Nullable String extraData) {
        AdLog.d(LOG_TAG, "showDirectAd: placementName=" + mPlacementName);
        // A null ad means none was built yet or the last one closed; readyToShow guards an ad that
        // is still loading.
        if (mInterstitialAd != null) {
            if (mInterstitialAd.readyToShow()) {
                mInterstitialAd.show();
            } else {
                AdLog.d(LOG_TAG, "Interstitial ad " + mPlacementName + " not ready to show");
            }
        } else {
            AdLog.d(LOG_TAG, "The interstitial ad " + mPlacementName + " wasn't ready yet.");
        }
    }

    @Override
    protected String getReportingAdType() {
        // Appended by getNetworkType after the network name.
        return ":I12";
    }
}
