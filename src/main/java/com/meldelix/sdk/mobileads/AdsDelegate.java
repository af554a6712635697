package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

/**
 * Receives the SDK's events for the host: session start, mediator start, credits and tracked
 * impressions.
 */
public interface AdsDelegate {
    void processCredit(IncentivizedCredit credit);

    void sessionStartSuccessful(String source, String payload);

    void sessionStartFailure(String source, String payload);

    void mediatorSdkInitializationFinished(String source, String payload);

    void didTrackImpression(MeldelixImpressionData data);
}
