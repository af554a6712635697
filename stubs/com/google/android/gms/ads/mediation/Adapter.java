// Stand-in for Google Mobile Ads (an outside SDK not served here).
// Base of a mediation adapter: it reports its own version and its network SDK's version.
package com.google.android.gms.ads.mediation;

public abstract class Adapter {
    public Adapter() {
    }

    public abstract VersionInfo getVersionInfo();

    public abstract VersionInfo getSDKVersionInfo();
}
