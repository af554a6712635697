// Stand-in for the Helium SDK (an outside SDK not served here).
// A rewarded test ad, callbacks on the calling thread. load(): a non-empty placement fills
// (winning bid, then cached), an empty one gets "No fill". show(): the custom data logged (tag
// "HeliumRewardedAd"), shown, the impression data to HeliumSdk's observers, the reward "1", then
// closed.
// Test-driving addition: click(), the user's tap on a filled ad (until cleared or destroyed).
package com.chartboost.heliumsdk.ad;

import android.text.TextUtils;
import android.util.Log;

import com.chartboost.heliumsdk.HeliumSdk;

public class HeliumRewardedAd implements HeliumAd {
    private static final String LOG_TAG = "HeliumRewardedAd";

    private final String placementName;
    private final HeliumRewardedAdListener listener;
    private String customData;
    private boolean loaded;
    private boolean shown;
    private boolean destroyed;

    public HeliumRewardedAd(String placementName, HeliumRewardedAdListener listener) {
        this.placementName = placementName;
        this.listener = listener;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public void load() {
        if (destroyed) {
            return;
        }
        if (TextUtils.isEmpty(placementName)) {
            loaded = false;
            listener.didCache(placementName, new HeliumAdError("No fill", 1));
            return;
        }
        listener.didReceiveWinningBid(placementName, HeliumInterstitialAd.bidInfo());
        loaded = true;
        shown = false;
        if (!destroyed) {
            listener.didCache(placementName, null);
        }
    }

    public boolean readyToShow() {
        return loaded && !shown && !destroyed;
    }

    public void show() {
        if (destroyed) {
            return;
        }
        if (!readyToShow()) {
            listener.didShow(placementName, new HeliumAdError("Not ready", 2));
            return;
        }
        shown = true;
        Log.i(LOG_TAG, "customData=" + customData);
        listener.didShow(placementName, null);
        if (destroyed) {
            return;
        }
        HeliumSdk.postImpression(HeliumInterstitialAd.impression(placementName, "rewarded"));
        if (destroyed) {
            return;
        }
        listener.didReceiveReward(placementName, "1");
        if (!destroyed) {
            listener.didClose(placementName, null);
        }
    }

    public void click() {
        if (loaded && !destroyed) {
            listener.didClick(placementName, null);
        }
    }

    @Override
    public void clearLoaded() {
        loaded = false;
    }

    @Override
    public void destroy() {
        destroyed = true;
        loaded = false;
    }
}
