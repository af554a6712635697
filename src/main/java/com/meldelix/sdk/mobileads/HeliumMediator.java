/*
 * Starts HeliumSdk with an app id and signature read from the mediator context JSON, then passes
 * privacy and user settings to it once it reports success. initializeSdkIfNecessary first fills
 * appId and appSignature through setFieldsForHeliumSDK and stops if either is still null.
 * Otherwise it applies GDPR consent and calls HeliumSdk.start. Only when the error is null does
 * the listener report an empty network map with the elapsed time, set GDPR, consent, CCPA and user
 * id, and notify adsDelegate.
 */
package com.meldelix.sdk.mobileads;

import com.chartboost.heliumsdk.HeliumSdk;
import com.meldelix.sdk.mobileads.mediator.BaseMediator;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HeliumMediator extends BaseMediator {

    private static final String APP_ID = "app_id";
    private static final String APP_SIGNATURE = "app_signature";
    private static final String LOG_TAG = HeliumMediator.class.getSimpleName();

    /**
     * Both stay null until the context JSON supplies them; they are never cleared, so values from
     * an earlier successful parse remain for later calls.
     */
    private String appId = null;
    private String appSignature = null;

    @Override
    public void initializeSdkIfNecessary() {

        final long initTime = System.currentTimeMillis();

        // sets keys fields with values present in context json.
        setFieldsForHeliumSDK();

        // A missing key or malformed JSON leaves a field null, so the SDK is not started and
        // adsDelegate is never told.
        if (!areFieldsForHeliumSDKValid()) {
            AdLog.e(LOG_TAG, "Invalid appId or appSignature.");
            return;
        }

        try {
            MeldelixMediationSettingsManager.getInstance().setGDPRConsent(context.getApplicationContext());

            HeliumSdk.start(context, appId, appSignature, new HeliumSdk.HeliumSdkListener() {
                @Override
                public void didInitialize(Error initializationError) {
                    if (initializationError == null) {
                        AdLog.d(LOG_TAG, "Helium SDK Initialized.");

                        // No per-network metadata is collected here, so an empty map is reported
                        // along with the elapsed milliseconds.
                        reportService.reportNetworksInitialized(new HashMap<>(), System.currentTimeMillis() - initTime, MediatorType.HELIUM);

                        // Tell Helium whether the user is subject to GDPR.
                        boolean subjectToGDPR = MeldelixMediationSettingsManager.getInstance().isSubjectToGDPR();
                        HeliumSdk.setSubjectToGDPR(subjectToGDPR);
                        AdLog.d(LOG_TAG, "setSubjectToGDPR: "+subjectToGDPR);

                        // We need to specify whether the user has given consent if they are subject to GDPR.
                        if (subjectToGDPR) {
                            boolean userHasGivenConsent = MeldelixMediationSettingsManager.getInstance().getGDPRValueFromPrivacyConsent();
                            HeliumSdk.setUserHasGivenConsent(userHasGivenConsent);
                            AdLog.d(LOG_TAG, "setUserHasGivenConsent: "+userHasGivenConsent);
                        }
                        // Consent is the inverse of opt-out: a player who opted out yields false.
                        HeliumSdk.setCCPAConsent(!PrivacyConsent.getInstance().isPlayerCCPAOptOut());
                        AdLog.d(LOG_TAG, "setCCPAConsent: "+!PrivacyConsent.getInstance().isPlayerCCPAOptOut());

                        String playerId = MeldelixAdsManager.getInstance().getAlternatePlayerId();
                        HeliumSdk.setUserIdentifier(playerId);

                        AdLog.d(LOG_TAG, "setUserIdentifier: "+playerId);
                        if(adsDelegate != null) {
                            adsDelegate.mediatorSdkInitializationFinished(MediatorType.HELIUM.toString(), "Mediator initialized.");
                        }
                    } else {
                        // On an error the listener only logs; adsDelegate is not notified, so
                        // nothing signals completion.
                        AdLog.e(LOG_TAG,"Helium SDK failed to initialize. Error:" + initializationError.getMessage());
                    }

                }
            });
        } catch (Exception exception) {
            AdLog.e(LOG_TAG, "Helium SDK failed to initialize. Reason:" + exception.getMessage(), exception);
        }
    }

    private void setFieldsForHeliumSDK() {
        String contextJson = mediatorContext.getContextJsonString();

        // Null or a bare empty object means no mediator settings; the fields keep whatever they
        // held before.
        if (contextJson == null || contextJson.equalsIgnoreCase("{}")) {
            AdLog.e(LOG_TAG, "Empty Helium context json string");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(contextJson);
            // The HELIUM entry is read as a string and parsed again as its own object; org.json's
            // getString throws JSONException when the key is absent, and the catch below logs it.
            String mediatorJsonString = jsonObject.getString(MediatorType.HELIUM.toString());
            if (mediatorJsonString != null && !mediatorJsonString.equalsIgnoreCase("{}")) {
                JSONObject heliumJson = new JSONObject(mediatorJsonString);
                // appId is assigned before appSignature is read, so a missing signature can leave
                // a new appId next to the previous appSignature.
                appId = heliumJson.getString(APP_ID);
                appSignature = heliumJson.getString(APP_SIGNATURE);
            }
        } catch (JSONException exception) {
            AdLog.e(LOG_TAG, "Helium context json parsing error: " + exception.getLocalizedMessage(), exception);
        }
    }

    private boolean areFieldsForHeliumSDKValid() {
        return (appId != null && appSignature != null);
    }
}
