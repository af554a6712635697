// Stand-in for Google Mobile Ads (an outside SDK not served here).
// What MobileAds.initialize hands its listener: the status of each adapter, keyed by class name.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
