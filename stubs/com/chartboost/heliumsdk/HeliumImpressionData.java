// Stand-in for the Helium SDK (an outside SDK not served here).
// One impression's data: the placement it was shown on and its details as JSON.
package com.chartboost.heliumsdk;

import org.json.JSONObject;

public class HeliumImpressionData {
    private final String placementId;
    private final JSONObject ilrdInfo;

    public HeliumImpressionData(String placementId, JSONObject ilrdInfo) {
        this.placementId = placementId;
        this.ilrdInfo = ilrdInfo;
    }

    public String getPlacementId() {
        return placementId;
    }

    public JSONObject getIlrdInfo() {
        return ilrdInfo;
    }
}
