package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Reads the consent values of {@link PrivacyConsent} for the mediators and writes them to the
 * default SharedPreferences under the IAB keys, where the ad SDKs read them.
 */
public class MeldelixMediationSettingsManager {
    private static final String LOG_TAG = MeldelixMediationSettingsManager.class.getSimpleName();
    private static final MeldelixMediationSettingsManager instance = new MeldelixMediationSettingsManager();

    static final String IAB_GDPR_APPLIES = "IABTCF_gdprApplies";
    static final String IAB_PURPOSE_CONSENTS = "IABTCF_PurposeConsents";
    static final String IAB_US_PRIVACY = "IABUSPrivacy_String";

    private MeldelixMediationSettingsManager() {
    }

    public static MeldelixMediationSettingsManager getInstance() {
        return instance;
    }

    public boolean isSubjectToGDPR() {
        return PrivacyConsent.getInstance().isGDPRApplies();
    }

    public boolean getGDPRValueFromPrivacyConsent() {
        return PrivacyConsent.getInstance().hasGDPRConsent();
    }

    /**
     * Writes gdprApplies (1/0), the purpose consents (all ten purposes given or refused) while GDPR
     * applies, and the US privacy string (version 1, notice given, opt-out Y/N, no LSPA).
     */
    public void setGDPRConsent(Context context) {
        boolean optOut = PrivacyConsent.getInstance().isPlayerCCPAOptOut();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(IAB_GDPR_APPLIES, isSubjectToGDPR() ? 1 : 0);
        if (isSubjectToGDPR()) {
            editor.putString(IAB_PURPOSE_CONSENTS, getGDPRValueFromPrivacyConsent() ? "1111111111" : "0000000000");
        } else {
            editor.remove(IAB_PURPOSE_CONSENTS);
        }
        editor.putString(IAB_US_PRIVACY, optOut ? "1YYN" : "1YNN");
        editor.apply();
        AdLog.d(LOG_TAG, "setGDPRConsent: applies=" + isSubjectToGDPR() + " consent="
                + getGDPRValueFromPrivacyConsent() + " ccpaOptOut=" + optOut);
    }
}
