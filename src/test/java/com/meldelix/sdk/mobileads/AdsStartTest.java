/*
 * Runs MeldelixAdsManager.start through the shared base with each mediator name and checks what
 * reaches Unity, what is logged under AdReportService, the consent values written to the default
 * shared preferences, and the Helium SDK state. Each test sets consent and adapter state before
 * calling start. It then blocks on await for a Unity callback before reading logs, because replies
 * may arrive after start returns. The last test drives UnityAdsDelegate directly to check which
 * calls send messages and which send nothing.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.chartboost.heliumsdk.HeliumSdk;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.unity.UnityAdsDelegate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdsStartTest extends AdsTestBase {

    /**
     * Adapter with fixed versions, so the report's adapterVersion and sdkVersion can be matched as
     * "1.2.3" and "4.5.6".
     */
    public static class TestAdapter extends Adapter {
        @Override
        public VersionInfo getVersionInfo() {
            return new VersionInfo(1, 2, 3);
        }

        @Override
        public VersionInfo getSDKVersionInfo() {
            return new VersionInfo(4, 5, 6);
        }
    }

    @Test
    public void gamStartAppliesConsentReportsNetworksAndTellsUnity() throws Exception {
        AdapterStatus ready = AdapterStatus.of(AdapterStatus.State.READY, 5, "ok");
        MobileAds.registerAdapter(TestAdapter.class.getName(), ready);
        // A class that cannot be found, a class that is not an adapter and MobileAds itself are
        // registered too; the networks count below shows that the first two are left out of the
        // report.
        MobileAds.registerAdapter("com.example.MissingAdapter", ready);
        MobileAds.registerAdapter("java.lang.String", ready);
        MobileAds.registerAdapter("com.google.android.gms.ads.MobileAds", ready);
        PrivacyConsent.getInstance().setGDPRApplies(true);
        PrivacyConsent.getInstance().setGDPRConsent(true);
        PrivacyConsent.getInstance().setPlayerCCPAOptOut(true);

        // An empty context is enough for GAM, unlike Helium, which needs its own keys.
        start("gam", "{}");

        assertEquals("gam:Mediator initialized.", await("OnMediatorSdkInitializationFinished", ""));
        assertEquals("gam:Session started.", await("OnSessionStartSuccess", ""));
        // The whole AdReportService log must parse as one JSON object, so the service is expected
        // to log exactly one report here.
        JSONObject report = new JSONObject(logs("AdReportService").trim());
        assertEquals("gam", report.getString("mediator"));
        JSONObject networks = report.getJSONObject("networks");
        assertEquals("{\"sdkVersion\":\"23.0.0\"}", networks.getJSONObject("com.google.android.gms.ads.MobileAds").toString());
        JSONObject adapter = networks.getJSONObject(TestAdapter.class.getName());
        assertEquals("1.2.3", adapter.getString("adapterVersion"));
        assertEquals("4.5.6", adapter.getString("sdkVersion"));
        // Only TestAdapter and the MobileAds entry remain.
        assertEquals(2, networks.length());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // With GDPR applying, consent given and CCPA opt-out set, the stored values are 1, ten '1'
        // purpose flags and "1YYN".
        assertEquals(1, prefs.getInt("IABTCF_gdprApplies", -1));
        assertEquals("1111111111", prefs.getString("IABTCF_PurposeConsents", null));
        assertEquals("1YYN", prefs.getString("IABUSPrivacy_String", null));
    }

    @Test
    public void heliumStartAppliesPrivacyAndPlayerIdThenTellsUnity() throws Exception {
        PrivacyConsent.getInstance().setGDPRApplies(true);
        PrivacyConsent.getInstance().setGDPRConsent(true);
        PrivacyConsent.getInstance().setPlayerCCPAOptOut(true);

        start("helium", "{\"helium\":{\"app_id\":\"app\",\"app_signature\":\"sig\"}}");

        assertEquals("helium:Mediator initialized.", await("OnMediatorSdkInitializationFinished", ""));
        assertTrue(HeliumSdk.isStarted());
        assertEquals(Boolean.TRUE, HeliumSdk.getSubjectToGDPR());
        assertEquals(Boolean.TRUE, HeliumSdk.getUserHasGivenConsent());
        // CCPA consent is the inverse of the player's opt-out, so an opt-out of true reads back as
        // FALSE.
        assertEquals(Boolean.FALSE, HeliumSdk.getCCPAConsent());
        // The identifier comes from setAlternatePlayerId in the base set-up.
        assertEquals("player-7", HeliumSdk.getUserIdentifier());
        assertTrue(logs("AdReportService").contains("\"mediator\":\"helium\""));
    }

    @Test
    public void heliumContextWithoutBothKeysDoesNotStartHelium() throws Exception {
        // Covers no context, an empty object, a block for another mediator and a Helium block that
        // has app_id but no app_signature.
        String[] contexts = {null, "{}", "{\"gam\":{}}", "{\"helium\":{\"app_id\":\"app\"}}"};
        for (String context : contexts) {
            // Logs are cleared for each context, so each log assertion sees only that start.
            ShadowLog.clear();
            start("helium", context);
            // flushedMethods waits until every earlier message has reached Unity, so an absent
            // callback is proved rather than merely not yet arrived.
            assertFalse(context, flushedMethods().contains("OnMediatorSdkInitializationFinished"));
            assertTrue(context, logs("HeliumMediator").contains("Invalid appId or appSignature."));
            assertFalse(logs("AdReportService").contains("networks_initialized"));
        }
    }

    @Test
    public void gamStartsAdaptersUninitializedOnceDisabled() throws Exception {
        MobileAds.registerAdapter(TestAdapter.class.getName(), AdapterStatus.of(AdapterStatus.State.READY, 5, "ok"));
        // Disabling must happen before start; the GAM log then shows NOT_READY even though the
        // adapter was registered as READY.
        manager.disableMediationAdapterInitialization();
        start("gam", "{}");
        assertEquals("gam:Mediator initialized.", await("OnMediatorSdkInitializationFinished", ""));
        assertTrue(logs("GAMMediator").contains("Descriptions: NOT_READY"));
    }

    @Test
    public void unknownMediatorFailsTheSession() throws Exception {
        start("mopub", "{}");
        // The reply text is the mediator name and the reason, joined by a colon.
        assertEquals("mopub:Unknown mediator.", await("OnSessionStartFailure", ""));
    }

    @Test
    public void unityAdsDelegateRules() throws Exception {
        // A delegate with no game object must accept every call without throwing and send nothing.
        UnityAdsDelegate silent = new UnityAdsDelegate(null);
        silent.processCredit(new IncentivizedCredit("imp-0"));
        silent.sessionStartSuccessful("gam", "x");
        silent.sessionStartFailure("gam", "x");
        silent.mediatorSdkInitializationFinished("gam", "x");
        silent.didTrackImpression(null);
        UnityAdsDelegate delegate = new UnityAdsDelegate("Ads");
        // A credit with no impression id sends nothing either, so the Flush marker is the only
        // message.
        delegate.processCredit(new IncentivizedCredit(null));
        assertEquals("[Flush]", flushedMethods().toString());

        delegate.didTrackImpression(null);
        // A null impression still sends a reply, with ":" as its text.
        assertEquals(":", await("OnDidTrackImpression", ""));
        delegate.processCredit(new IncentivizedCredit("imp-1"));
        assertEquals("{\"impressionId\":\"imp-1\"}", await("OnCreditAvailable", ""));
        // Besides going to Unity, the credit is stored in the "meldelix_ads_credits" preferences
        // under its impression id.
        assertEquals("{\"impressionId\":\"imp-1\"}", activity.getSharedPreferences("meldelix_ads_credits", 0)
                .getString("imp-1", null));
    }
}
