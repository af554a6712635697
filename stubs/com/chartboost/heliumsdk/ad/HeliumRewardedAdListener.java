// Stand-in for the Helium SDK (an outside SDK not served here).
// Told what happens to a HeliumRewardedAd; a null error means success.
package com.chartboost.heliumsdk.ad;

import java.util.HashMap;

public interface HeliumRewardedAdListener {
    void didReceiveWinningBid(String placementName, HashMap<String, String> bidInfo);

    void didCache(String placementName, HeliumAdError error);

    void didShow(String placementName, HeliumAdError error);

    void didClose(String placementName, HeliumAdError error);

    void didReceiveReward(String placementName, String reward);

    void didClick(String placementName, HeliumAdError error);
}
