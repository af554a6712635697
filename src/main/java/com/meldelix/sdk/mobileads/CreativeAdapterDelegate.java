package com.meldelix.sdk.mobileads;

import android.view.View;

/**
 * Receives the events of one creative adapter.
 */
public interface CreativeAdapterDelegate {
    void onCreatedView(View view, BaseCreativeAdapter adapter);

    void onLoadedAd(BaseCreativeAdapter adapter);

    void onFailedToLoadAd(BaseCreativeAdapter adapter, String error);

    void onDisplayedDirectAd(BaseCreativeAdapter adapter);

    void onFailedToDisplayDirectAd(BaseCreativeAdapter adapter);

    void onClickedAd(BaseCreativeAdapter adapter);

    void onCreativeAdapterRequestClose(BaseCreativeAdapter adapter);

    void onDirectAdClosed(BaseCreativeAdapter adapter);

    /** The user earned the ad's reward. */
    void onIncentivizedAdCredit();

    /** Impression-level revenue data arrived; the adapter's reporting getters now hold it. */
    void onReceivedIlrd();
}
