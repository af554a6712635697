// Stand-in for Google Mobile Ads (an outside SDK not served here).
// Told when a full-screen ad is shown, fails to show, or is dismissed; override what you need.
package com.google.android.gms.ads;

public class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
