// Stand-in for Google Mobile Ads (an outside SDK not served here).
// An ad request; it carries nothing, as the stand-in fills any request for a non-empty ad unit.
package com.google.android.gms.ads.admanager;

public class AdManagerAdRequest {
    private AdManagerAdRequest() {
    }

    public static class Builder {
        public Builder() {
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
