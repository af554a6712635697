package com.meldelix.sdk.mobileads;

/**
 * One tracked impression: the mediator it came from and the impression's data as JSON text.
 */
public class MeldelixImpressionData {
    private final String mSource;
    private final String mImpressionData;

    public MeldelixImpressionData(String source, String impressionData) {
        mSource = source;
        mImpressionData = impressionData;
    }

    public String getSource() {
        return mSource;
    }

    public String getImpressionData() {
        return mImpressionData;
    }
}
