// Stand-in for Google Mobile Ads (an outside SDK not served here).
// Starts the "SDK" at once and reports the mediation adapters the app ships.
// Test-driving addition: registerAdapter, the stand-in's way for a test or the example to say which
// mediation adapters are installed (none by default).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MobileAds {
    private static final Map<String, AdapterStatus> adapters = new LinkedHashMap<>();
    private static boolean adapterInitializationDisabled;

    public static synchronized void registerAdapter(String adapterClassName, AdapterStatus status) {
        adapters.put(adapterClassName, status);
    }

    /** Calls the listener at once; while adapter initialization is disabled every adapter is NOT_READY. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Map<String, AdapterStatus> statusMap = new HashMap<>();
        synchronized (MobileAds.class) {
            for (Map.Entry<String, AdapterStatus> entry : adapters.entrySet()) {
                AdapterStatus status = entry.getValue();
                statusMap.put(entry.getKey(), adapterInitializationDisabled
                        ? AdapterStatus.of(AdapterStatus.State.NOT_READY, status.getLatency(), status.getDescription())
                        : status);
            }
        }
        Map<String, AdapterStatus> result = Collections.unmodifiableMap(statusMap);
        if (listener != null) {
            listener.onInitializationComplete(() -> result);
        }
    }

    public static String getVersionString() {
        return "23.0.0";
    }

    public static synchronized void disableMediationAdapterInitialization(Context context) {
        adapterInitializationDisabled = true;
    }
}
