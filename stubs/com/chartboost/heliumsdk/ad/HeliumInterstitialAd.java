// Stand-in for the Helium SDK (an outside SDK not served here).
// An interstitial test ad, callbacks on the calling thread. load(): a non-empty placement fills
// (winning bid, then cached), an empty one gets "No fill". show(): shown, the impression data to
// HeliumSdk's observers, then closed.
// Test-driving addition: click(), the user's tap on a filled ad (until cleared or destroyed).
package com.chartboost.heliumsdk.ad;

import android.text.TextUtils;

import com.chartboost.heliumsdk.HeliumImpressionData;
import com.chartboost.heliumsdk.HeliumSdk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class HeliumInterstitialAd implements HeliumAd {
    /** The stand-in's test ad wins every auction at this price, in USD. */
    static final String PRICE = "0.01";

    final String placementName;
    private final HeliumInterstitialAdListener listener;
    private boolean loaded;
    private boolean shown;
    private boolean destroyed;

    public HeliumInterstitialAd(String placementName, HeliumInterstitialAdListener listener) {
        this.placementName = placementName;
        this.listener = listener;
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
        listener.didReceiveWinningBid(placementName, bidInfo());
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
        listener.didShow(placementName, null);
        if (destroyed) {
            return;
        }
        HeliumSdk.postImpression(impression(placementName, placementType()));
        if (!destroyed) {
            reward();
        }
        if (!destroyed) {
            listener.didClose(placementName, null);
        }
    }

    /** The placement type named in the impression data. */
    String placementType() {
        return "interstitial";
    }

    /** Runs between the impression and the close; an interstitial gives no reward. */
    void reward() {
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

    static HashMap<String, String> bidInfo() {
        HashMap<String, String> bidInfo = new HashMap<>();
        bidInfo.put("price", PRICE);
        return bidInfo;
    }

    /** The stand-in's own impression data for one showing of its test ad. */
    static HeliumImpressionData impression(String placementName, String placementType) {
        Map<String, Object> ilrd = new LinkedHashMap<>();
        ilrd.put("network_name", "StandInNetwork");
        ilrd.put("network_type", "bidding");
        ilrd.put("precision", "estimated");
        ilrd.put("line_item_name", "StandInLineItem");
        ilrd.put("line_item_id", "standin-line-item-1");
        ilrd.put("ad_revenue", Double.valueOf(PRICE));
        ilrd.put("currency_type", "USD");
        ilrd.put("country", "US");
        ilrd.put("placement_type", placementType);
        return new HeliumImpressionData(placementName, new JSONObject(ilrd));
    }
}
