package com.meldelix.sdk.mobileads.model;

import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import org.json.JSONObject;

/**
 * One ad as the host hands it in: {"type":..., "vic":..., "payload":..., "creative_id":...}.
 * vic is the ad unit or placement name, payload the creative's content (an image URL for image
 * ads). Missing fields read as empty strings.
 */
public class LineItem {
    private final String mType;
    private final String mVic;
    private final String mPayload;
    private final String mCreativeId;

    public LineItem(JSONObject json) {
        mType = json.optString("type");
        mVic = json.optString("vic");
        mPayload = json.optString("payload");
        mCreativeId = json.optString("creative_id");
    }

    public String getType() {
        return mType;
    }

    public String getVic() {
        return mVic;
    }

    public String getPayload() {
        return mPayload;
    }

    public String getCreativeId() {
        return mCreativeId;
    }

    /**
     * The payload URL up to its last '/', so relative references in the creative resolve there.
     */
    public String getPayloadBaseUrl() {
        return ZMobileAdUtils.getBaseUrl(mPayload);
    }
}
