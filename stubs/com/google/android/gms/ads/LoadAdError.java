// Stand-in for Google Mobile Ads (an outside SDK not served here).
// The error handed to a load callback when no ad could be loaded.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
