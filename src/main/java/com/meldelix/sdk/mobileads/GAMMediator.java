/*
 * Starts the mobile ads SDK through MobileAds, then reports how each mediation adapter came up.
 * initializeSdkIfNecessary applies GDPR consent first, records the start time and calls
 * MobileAds.initialize. The completion callback turns the adapter status map into per-class
 * version metadata through networksMetaData and hands it, with the elapsed time, to the inherited
 * reportService before telling adsDelegate. Version strings come from reflection: each adapter
 * class is loaded by its name, created through its no-argument constructor and asked for its
 * VersionInfo.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.meldelix.sdk.mobileads.mediator.BaseMediator;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class GAMMediator extends BaseMediator {

    private static final String GAM_MOBILE_ADS_CLASS_NAME = "com.google.android.gms.ads.MobileAds";
    private static final String DOT_SEPARATOR = ".";
    private static final String LOG_TAG = GAMMediator.class.getSimpleName();

    @Override
    public void initializeSdkIfNecessary() {
        // Catches failures from consent setup or from the initialize call itself and only logs
        // them, so adsDelegate is not notified in that case.
        try {

            MeldelixMediationSettingsManager.getInstance().setGDPRConsent(context.getApplicationContext());

            // Taken before initialize so the reported duration covers the whole start-up; for
            // example, a start at 1000 ms and completion at 1450 ms report 450.
            final long initTime = System.currentTimeMillis();

            MobileAds.initialize(context, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                    // Report the state of each adapter from the AdapterStatus map.
                    Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                    reportService.reportNetworksInitialized(networksMetaData(statusMap),
                                                            System.currentTimeMillis() - initTime, MediatorType.GAM, false);

                    // adsDelegate may be unset; reporting still happens without it.
                    if(adsDelegate != null) {
                        adsDelegate.mediatorSdkInitializationFinished(MediatorType.GAM.toString(), "Mediator initialized.");
                    }
                }
            });
        } catch (Exception exception) {
            AdLog.e(LOG_TAG, "GAM SDK failed to initialize. Reason:" + exception.getMessage(), exception);
        }
    }

    @Override
    public void disableMediationAdapterInitialization(Context context) {
        // Uses the context passed in rather than the inherited field; MobileAds only honours this
        // when it is called before initialization starts.
        MobileAds.disableMediationAdapterInitialization(context);
    }

    /**
     * Return meta data for the mediation networks.
     */
    private static Map<String, Map<String, String>> networksMetaData(Map<String, AdapterStatus> statusMap) {
        // A TreeMap keeps the result sorted by class name, so the report order does not depend on
        // how the status map iterates.
        Map<String, Map<String, String>> metaDataMap = new TreeMap<String, Map<String, String>>();

        // The core SDK gets its own entry holding only sdkVersion; the double-brace HashMap is an
        // anonymous subclass filled in its initializer.
        metaDataMap.put(GAM_MOBILE_ADS_CLASS_NAME, new HashMap<String, String>() {{
            put("sdkVersion", MobileAds.getVersionString());
        }});

        for (String adapterClass : statusMap.keySet()) {

            // Skips empty keys and the core SDK's own key, so the entry written above is not
            // replaced by one built through reflection.
            if (TextUtils.isEmpty(adapterClass) || adapterClass.equals(GAM_MOBILE_ADS_CLASS_NAME)) {
                continue;
            }

            AdapterStatus status = statusMap.get(adapterClass);
            String adapterVersion = "";
            String sdkVersion = "";
            int latency = 0;
            AdapterStatus.State initializationState = AdapterStatus.State.NOT_READY;

            // A ReflectiveOperationException or ClassCastException leaves this adapter out of the
            // result; only its name, state and latency are logged.
            try {
                latency = status.getLatency();
                initializationState = status.getInitializationState();
                // The status map key is used as a fully qualified class name; a key naming no
                // loadable class throws ClassNotFoundException.
                Class<?> clazz = getGAMClass(adapterClass);

                // Each call creates a fresh adapter instance; a class without a public no-argument
                // constructor, or one that is not an Adapter, lands in the catch below.
                adapterVersion = getVersionInfoString(getAdapterVersion(clazz));
                sdkVersion = getVersionInfoString(getSDKVersion(clazz));
                AdLog.i(LOG_TAG, String.format("Adapter name: %s, Descriptions: %s, Latency: %d, Adapter version: %s, SDK version:  %s",
                                               adapterClass,
                        initializationState, latency, adapterVersion, sdkVersion));

                // Copied into finals so the anonymous HashMap initializer can capture them.
                final String finalSdkVersion = sdkVersion;
                final String finalAdapterVersion = adapterVersion;

                metaDataMap.put(adapterClass, new HashMap<String, String>() {{
                    put("sdkVersion", finalSdkVersion);
                    put("adapterVersion", finalAdapterVersion);
                }});

            } catch (ReflectiveOperationException | ClassCastException e) {
                AdLog.i(LOG_TAG, String.format("Adapter name: %s, Descriptions: %s, Latency: %d",
                                               adapterClass,
                        initializationState, latency));
                AdLog.e(LOG_TAG, "getNetworksMetadata failed for " + adapterClass + " with message: " + e.getMessage());

            }
        }
        return metaDataMap;
    }

    private static Class<?> getGAMClass(String adapterClass) throws ClassNotFoundException {
        return Class.forName(adapterClass);
    }

    /**
     * Joins major, minor and micro with dots; for example, 20, 6 and 0 give "20.6.0".
     */
    private static String getVersionInfoString(VersionInfo adapterVersion) {
        StringBuilder build = new StringBuilder();
        build.append(adapterVersion.getMajorVersion());
        build.append(DOT_SEPARATOR);
        build.append(adapterVersion.getMinorVersion());
        build.append(DOT_SEPARATOR);
        build.append(adapterVersion.getMicroVersion());
        return build.toString();
    }

    private static VersionInfo getAdapterVersion(Class<?> clazz) throws ReflectiveOperationException, ClassCastException {
        return ((Adapter)clazz.getConstructor().newInstance()).getVersionInfo();
    }

    private static VersionInfo getSDKVersion(Class<?> clazz) throws ReflectiveOperationException, ClassCastException {
        return ((Adapter)clazz.getConstructor().newInstance()).getSDKVersionInfo();
    }
}
