// Stand-in for the Helium SDK (an outside SDK not served here).
// Starts at once (an error only for an empty app id or signature), keeps the privacy settings and
// user id it is given, and hands each impression to the subscribed observers.
// Test-driving additions: the getters getSubjectToGDPR, getUserHasGivenConsent, getCCPAConsent,
// getUserIdentifier and isStarted, so a test can read what the app set.
package com.chartboost.heliumsdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HeliumSdk {
    public interface HeliumSdkListener {
        void didInitialize(Error error);
    }

    private static final List<HeliumIlrdObserver> ilrdObservers = new CopyOnWriteArrayList<>();
    private static volatile boolean started;
    private static volatile Boolean subjectToGDPR;
    private static volatile Boolean userHasGivenConsent;
    private static volatile Boolean ccpaConsent;
    private static volatile String userIdentifier;

    public static void start(Context context, String appId, String appSignature, HeliumSdkListener listener) {
        Error error = null;
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSignature)) {
            error = new Error("Helium needs a non-empty app id and app signature.");
        } else {
            started = true;
        }
        if (listener != null) {
            listener.didInitialize(error);
        }
    }

    public static boolean isStarted() {
        return started;
    }

    public static void setSubjectToGDPR(boolean value) {
        subjectToGDPR = value;
    }

    public static Boolean getSubjectToGDPR() {
        return subjectToGDPR;
    }

    public static void setUserHasGivenConsent(boolean value) {
        userHasGivenConsent = value;
    }

    public static Boolean getUserHasGivenConsent() {
        return userHasGivenConsent;
    }

    public static void setCCPAConsent(boolean value) {
        ccpaConsent = value;
    }

    public static Boolean getCCPAConsent() {
        return ccpaConsent;
    }

    public static void setUserIdentifier(String value) {
        userIdentifier = value;
    }

    public static String getUserIdentifier() {
        return userIdentifier;
    }

    public static void subscribeIlrd(HeliumIlrdObserver observer) {
        ilrdObservers.add(observer);
    }

    /** Used by the ad stand-ins when an ad is shown. */
    public static void postImpression(HeliumImpressionData impressionData) {
        for (HeliumIlrdObserver observer : ilrdObservers) {
            observer.onImpression(impressionData);
        }
    }
}
