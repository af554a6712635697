// Stand-in for the Helium SDK (an outside SDK not served here).
// Told of each impression's data (ILRD) once subscribed through HeliumSdk.subscribeIlrd.
package com.chartboost.heliumsdk;

public interface HeliumIlrdObserver {
    void onImpression(HeliumImpressionData impressionData);
}
