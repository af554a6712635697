package com.meldelix.sdk.mobileads.heliumintegration;

import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONObject;

/**
 * Snapshot of one impression's data for one placement, parsed once at construction.
 */
public class HeliumIlrdInfo {
    private static final String LOG_TAG = HeliumIlrdInfo.class.getSimpleName();
    /**
     * Default for absent string keys, so getters never return null once JSON was supplied.
     */
    private static final String EMPTY_STRING = "";
    private static final String NETWORK_NAME = "network_name";         //       A string identifier for the ad network
    private static final String NETWORK_TYPE = "network_type";
    private static final String PRECISION = "precision";           //    A string indicating whether this revenue value is publisher-specified or an estimate
    private static final String LINE_ITEM_NAME = "line_item_name";              //A string identifying which line item the impression was associated with in the partner reporting API.
    private static final String LINE_ITEM_ID = "line_item_id";                //A string identifying which line item the impression was associated with in the partner reporting API.
    private static final String NETWORK_PLACEMENT_ID = "network_placement_id";          //A string identifying the ad unit within the partner ad network for which this impression was reported.
    private static final String AD_REVENUE = "ad_revenue";              //The revenue as a float value, representing how much this entire impression is worth in currency_type
    private static final String CURRENCY_TYPE = "currency_type";          //A string identifier for the currency in which ad revenue is paid
    private static final String COUNTRY = "country";                //A string identifier for country in which impression occurred
    private static final String PLACEMENT_TYPE = "placement_type";

    private String mPlacementName;
    private String mNetworkName;
    private String mNetworkType;
    private String mPrecision;
    private String mLineItemName;
    private String mLineItemId;
    private String mNetworkPlacementId;
    private double mAdRevenue;
    private String mCurrencyType;
    private String mCountry;
    private String mPlacementType;

    /**
     * The placement name is kept even when the JSON is null.
     */
    public HeliumIlrdInfo(String placementName, JSONObject ilrdJson) {
        mPlacementName = placementName;
        initialize(ilrdJson);
    }

    public String getNetworkName() {
        return mNetworkName;
    }

    public String getNetworkType() {
        return mNetworkType;
    }

    public String getPrecision() {
        return mPrecision;
    }

    public String getLineItemName() {
        return mLineItemName;
    }

    public String getLineItemId() {
        return mLineItemId;
    }

    public String getNetworkPlacementId() {
        return mNetworkPlacementId;
    }

    public double getAdRevenue() {
        return mAdRevenue;
    }

    public String getCurrencyType() {
        return mCurrencyType;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getPlacementType() {
        return mPlacementType;
    }

    public String getPlacementName() {
        return mPlacementName;
    }

    private void initialize(JSONObject ilrdJson) {
        // With null JSON every string field stays null and revenue stays 0.0. Adapter getters then
        // report nulls and 0.0.
        if(ilrdJson == null) {
            AdLog.e(LOG_TAG, "null ilrd json");
            return;
        }

        AdLog.d(LOG_TAG, "ilrdJson: " + ilrdJson);
        mNetworkName = ilrdJson.optString(NETWORK_NAME, EMPTY_STRING);
        mNetworkType = ilrdJson.optString(NETWORK_TYPE, EMPTY_STRING);
        mPrecision = ilrdJson.optString(PRECISION, EMPTY_STRING);
        mLineItemName = ilrdJson.optString(LINE_ITEM_NAME, EMPTY_STRING);
        mLineItemId = ilrdJson.optString(LINE_ITEM_ID, EMPTY_STRING);
        mNetworkPlacementId = ilrdJson.optString(NETWORK_PLACEMENT_ID, EMPTY_STRING);
        // A missing or non-numeric value gives 0.0; a numeric string such as "0.25" is parsed to
        // 0.25.
        mAdRevenue = ilrdJson.optDouble(AD_REVENUE, 0.0);
        mCurrencyType = ilrdJson.optString(CURRENCY_TYPE, EMPTY_STRING);
        mCountry = ilrdJson.optString(COUNTRY, EMPTY_STRING);
        mPlacementType = ilrdJson.optString(PLACEMENT_TYPE, EMPTY_STRING);
    }
}
