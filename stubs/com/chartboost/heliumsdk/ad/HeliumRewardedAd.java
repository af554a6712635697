// Stand-in for the Helium SDK (an outside SDK not served here).
// A rewarded test ad: the interstitial stand-in's load, show and click(), with the custom data
// logged (tag "HeliumRewardedAd") when shown and the reward "1" after the impression, before the
// close.
package com.chartboost.heliumsdk.ad;

import android.util.Log;

public class HeliumRewardedAd extends HeliumInterstitialAd {
    private static final String LOG_TAG = "HeliumRewardedAd";

    private final HeliumRewardedAdListener listener;
    private String customData;

    public HeliumRewardedAd(String placementName, HeliumRewardedAdListener listener) {
        super(placementName, listener);
        this.listener = listener;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    @Override
    public void show() {
        if (readyToShow()) {
            Log.i(LOG_TAG, "customData=" + customData);
        }
        super.show();
    }

    @Override
    String placementType() {
        return "rewarded";
    }

    @Override
    void reward() {
        listener.didReceiveReward(placementName, "1");
    }
}
