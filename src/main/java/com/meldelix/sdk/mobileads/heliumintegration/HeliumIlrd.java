/*
 * Routes Helium impression-level revenue data to the adapter registered for that placement. A
 * single instance is created when the class initializes, and it registers itself with HeliumSdk as
 * the observer. Adapters subscribe under a placement id. Each impression is looked up by its
 * placement id and handed to that adapter as a HeliumIlrdInfo.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import com.chartboost.heliumsdk.HeliumIlrdObserver;
import com.chartboost.heliumsdk.HeliumImpressionData;
import com.chartboost.heliumsdk.HeliumSdk;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.concurrent.ConcurrentHashMap;

public class HeliumIlrd implements HeliumIlrdObserver {
    private static final String LOG_TAG = HeliumIlrd.class.getSimpleName();
    private static final HeliumIlrd instance = new HeliumIlrd();

    /**
     * At most one adapter per placement id; the latest subscribe wins.
     */
    private ConcurrentHashMap<String, BaseHeliumCreativeAdapter> subscriberMap = new ConcurrentHashMap<>();

    private HeliumIlrd() {
        HeliumSdk.subscribeIlrd(this);
    }

    public static HeliumIlrd getInstance() {
        return instance;
    }

    @Override
    public void onImpression(HeliumImpressionData heliumImpressionData) {
        String placementId = heliumImpressionData.getPlacementId();
        AdLog.d(LOG_TAG, "onImpression implacementId " + placementId);
        // Impressions for placements with no current subscriber are only logged and then dropped.
        BaseHeliumCreativeAdapter subscriber = subscriberMap.get(placementId);
        if (subscriber != null) {
            subscriber.setIlrdInfo(new HeliumIlrdInfo(placementId, heliumImpressionData.getIlrdInfo()));
        } else {
            AdLog.w(LOG_TAG, "Subscriber " + placementId + " not found");
        }
    }

    public void subscribe(String placementId, BaseHeliumCreativeAdapter subscriber) {
        // ConcurrentHashMap rejects nulls, so a null placementId or subscriber throws
        // NullPointerException. replace only succeeds if the entry still holds currentSubscriber.
        BaseHeliumCreativeAdapter currentSubscriber = subscriberMap.get(placementId);
        if(currentSubscriber == null) {
            subscriberMap.put(placementId, subscriber);
        } else {
            subscriberMap.replace(placementId, currentSubscriber, subscriber);
        }

        AdLog.d(LOG_TAG, "subscribe: " + placementId);
    }

    public void unsubscribe(String placementId) {
        // Removes the entry no matter which adapter currently holds it.
        subscriberMap.remove(placementId);
        AdLog.d(LOG_TAG, "unsubscribe: " + placementId);
    }
}
