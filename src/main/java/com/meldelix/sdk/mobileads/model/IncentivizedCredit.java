package com.meldelix.sdk.mobileads.model;

/**
 * A reward earned by watching an ad, identified by the impression id of that ad.
 */
public class IncentivizedCredit {
    private final String mImpressionId;

    public IncentivizedCredit(String impressionId) {
        mImpressionId = impressionId;
    }

    public String getImpressionId() {
        return mImpressionId;
    }
}
