// Stand-in for Google Mobile Ads (an outside SDK not served here).
// Told when a shown ad has earned money.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
