// Stand-in for the Helium SDK (an outside SDK not served here).
// What every Helium ad can do to be dropped: forget its loaded ad, and stop for good.
package com.chartboost.heliumsdk.ad;

public interface HeliumAd {
    void clearLoaded();

    void destroy();
}
