// Stand-in for the Helium SDK (an outside SDK not served here).
// Told what happens to a HeliumRewardedAd: what an interstitial's listener hears, and the reward.
package com.chartboost.heliumsdk.ad;

public interface HeliumRewardedAdListener extends HeliumInterstitialAdListener {
    void didReceiveReward(String placementName, String reward);
}
