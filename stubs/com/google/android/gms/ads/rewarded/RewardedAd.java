// Stand-in for Google Mobile Ads (an outside SDK not served here).
// A rewarded test ad: any non-empty ad unit fills, an empty one gets "No fill.". show() runs, in
// order and on the calling thread: shown, the server-side verification options logged (tag
// "RewardedAd"), the paid event, the reward (1 "reward"), then dismissed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;

import java.util.UUID;

public class RewardedAd {
    private static final String LOG_TAG = "RewardedAd";
    private static final String DOMAIN = "com.google.android.gms.ads";
    private static final String ADAPTER_CLASS_NAME = "com.google.ads.mediation.admob.AdMobAdapter";
    /** The stand-in's test ad earns 0.01 USD per showing. */
    private static final long VALUE_MICROS = 10000;

    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private OnPaidEventListener paidEventListener;
    private FullScreenContentCallback fullScreenContentCallback;
    private ServerSideVerificationOptions ssvOptions;

    private RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
        this.responseInfo = new ResponseInfo(ADAPTER_CLASS_NAME, UUID.randomUUID().toString());
    }

    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
                            RewardedAdLoadCallback loadCallback) {
        if (TextUtils.isEmpty(adUnitId)) {
            loadCallback.onAdFailedToLoad(new LoadAdError(3, "No fill.", DOMAIN));
        } else {
            loadCallback.onAdLoaded(new RewardedAd(adUnitId));
        }
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidEventListener = listener;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        ssvOptions = options;
    }

    /**
     * Here show() runs every callback before it returns and always grants the reward, unlike the
     * real SDK, which shows the ad on its own screen, reports these events later and grants the
     * reward only once the user has watched enough.
     */
    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (activity == null) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(new AdError(1, "No Activity to show the ad in.", DOMAIN));
            }
            return;
        }
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
        }
        Log.i(LOG_TAG, "ssv customData=" + (ssvOptions == null ? null : ssvOptions.getCustomData())
                + " userId=" + (ssvOptions == null ? null : ssvOptions.getUserId()));
        if (paidEventListener != null) {
            paidEventListener.onPaidEvent(new AdValue(AdValue.PrecisionType.ESTIMATED, "USD", VALUE_MICROS));
        }
        if (rewardListener != null) {
            // The reward is fixed at 1 "reward" here, whereas in the real SDK the amount and type
            // come from the ad unit's settings.
            rewardListener.onUserEarnedReward(new RewardItem(1, "reward"));
        }
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }
}
