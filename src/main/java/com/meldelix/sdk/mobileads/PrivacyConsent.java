/*
 * Holds the player's three privacy flags in one process-wide instance. Volatile fields make a
 * value set on one thread visible to others, but the three are not updated together as one step.
 */
package com.meldelix.sdk.mobileads;

/**
 * The player's privacy choices as the host sets them. All are false until set.
 */
public class PrivacyConsent {
    private static final PrivacyConsent instance = new PrivacyConsent();

    private volatile boolean mGDPRApplies;
    private volatile boolean mGDPRConsent;
    private volatile boolean mPlayerCCPAOptOut;

    private PrivacyConsent() {
    }

    public static PrivacyConsent getInstance() {
        return instance;
    }

    public boolean isGDPRApplies() {
        return mGDPRApplies;
    }

    public void setGDPRApplies(boolean gdprApplies) {
        mGDPRApplies = gdprApplies;
    }

    public boolean hasGDPRConsent() {
        return mGDPRConsent;
    }

    /**
     * MeldelixMediationSettingsManager writes this consent to preferences only while GDPR applies.
     */
    public void setGDPRConsent(boolean gdprConsent) {
        mGDPRConsent = gdprConsent;
    }

    public boolean isPlayerCCPAOptOut() {
        return mPlayerCCPAOptOut;
    }

    public void setPlayerCCPAOptOut(boolean optOut) {
        mPlayerCCPAOptOut = optOut;
    }
}
