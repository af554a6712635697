/*
 * Wraps a Google Ad Manager rewarded ad as a creative adapter. loadAd requests the ad for the line
 * item's unit id. When the ad arrives, the adapter keeps it and attaches paid-event and
 * full-screen callbacks, which pass revenue, display, failure and close events to the delegate.
 * showDirectAd later shows the held ad with server-side verification data and reports earned
 * rewards. The held RewardedAd is the shared state: it is null before a load completes, after a
 * failed load, after dismissal and after destroyAd. The accessors and showDirectAd check it first.
 * The Context given to loadAd is kept and cast to Activity when showing, so it must be an
 * Activity.
 */
package com.meldelix.sdk.mobileads.gamintegration;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Locale;

/**
 * A creative adapter for an rewarded creative posted on the Ad Server.
 */
public class GAMRewardedCreativeAdapter extends BaseGAMCreativeAdapter {

    private static final String LOG_TAG = GAMRewardedCreativeAdapter.class.getSimpleName();

    private Context mContext;
    private RewardedAd mRewardedAd;
    private AdManagerAdRequest mGAMRequest;
    /**
     * Last impression-level revenue value from the paid-event listener; each paid event overwrites
     * it.
     */
    private AdValue mRevenueData;

    public GAMRewardedCreativeAdapter(LineItem creative, CreativeAdapterDelegate delegate, AdReportService reportService,
        AdConfiguration offlineAdConfig) {
        super(creative, delegate, reportService, offlineAdConfig);
    }

    @Override
    public String getNetworkType() {
        // Null until an ad has loaded, and null again once it is dismissed or destroyed; otherwise
        // the base class formats the mediation adapter class name and ":RWD" marks the rewarded
        // format.
        return (mRewardedAd != null)
            ? super.getNetworkType(mRewardedAd.getResponseInfo().getMediationAdapterClassName()) + ":RWD" : null;
    }

    @Override
    public String getNetworkRequestID() {
        return (mRewardedAd != null) ? mRewardedAd.getResponseInfo().getResponseId() : null;
    }

    @Override
    public AdValue getRevenueData() {
        return mRevenueData;
    }

    @Override
    public void loadAd(Context context) {
        // Without a delegate no request is made, since no outcome could be reported.
        if (mDelegate == null) {
            return;
        }
        AdLog.d(LOG_TAG, "loadAd");

        mContext = context;
        mGAMRequest = createGAMRequest(null);

        // The line item's vic value serves as the ad unit id, as showDirectAd also logs it; the
        // result arrives asynchronously through the callback below.
        RewardedAd.load(
            mContext,
            mContent.getVic(),
            mGAMRequest,
            new RewardedAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    String sLoadError = String.format(Locale.getDefault(),
                        "domain: %s, code: %d, message: %s", loadAdError.getDomain(), loadAdError.getCode(),
                        loadAdError.getMessage());
                    AdLog.e(LOG_TAG, "onAdFailedToLoad, error = " + sLoadError);
                    if (mDelegate == null) {
                        return;
                    }
                    // Clearing the field makes the accessors return null and showDirectAd only log
                    // until a later load succeeds.
                    mRewardedAd = null;
                    mDelegate.onFailedToLoadAd(GAMRewardedCreativeAdapter.this, sLoadError);
                }

                @Override
                public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                    AdLog.d(LOG_TAG, "onAdLoaded");
                    // The ad is stored before the delegate hears of it, so a delegate that shows
                    // right away finds it held; the paid and full-screen callbacks are attached
                    // only after that notification.
                    mRewardedAd = rewardedAd;
                    if (mDelegate != null) {
                        mDelegate.onLoadedAd(GAMRewardedCreativeAdapter.this);
                    }

                    // Catching Throwable keeps a failure to attach the paid-event listener from
                    // stopping the registration of the full-screen callback that follows.
                    try {
                        mRewardedAd.setOnPaidEventListener(adValue -> {
                            // Stored for getRevenueData before the delegate is told that revenue
                            // data arrived.
                            mRevenueData = adValue;
                            AdLog.i(LOG_TAG,
                                String.format(Locale.getDefault(),
                                    "Paid event of value %d microcents in currency %s of precision %s%n occurred for ad unit %s from ad network %s.",
                                    adValue.getValueMicros(), adValue.getCurrencyCode(), adValue.getPrecisionType(),
                                    mRewardedAd.getAdUnitId(),
                                    mRewardedAd.getResponseInfo().getMediationAdapterClassName()));
                            if (mDelegate != null) {
                                mDelegate.onReceivedIlrd();
                            }
                        });
                    } catch (Throwable e) {
                        AdLog.e(LOG_TAG, "Failed to invoke setOnPaidEventListener, e=" + e.getMessage());
                    }
                    mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {
                            AdLog.d(LOG_TAG, "onAdShowedFullScreenContent");
                            if (mDelegate != null) {
                                mDelegate.onDisplayedDirectAd(GAMRewardedCreativeAdapter.this);
                            }
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            AdLog.e(LOG_TAG, "onAdFailedToShowFullScreenContent");
                            if (mDelegate != null) {
                                mDelegate.onFailedToDisplayDirectAd(GAMRewardedCreativeAdapter.this);
                            }
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            AdLog.d(LOG_TAG, "onAdDismissedFullScreenContent");
                            // Dropping the dismissed ad means a second showDirectAd logs instead
                            // of showing, so a new loadAd is needed; the delegate gets the close
                            // request before the closed notice.
                            mRewardedAd = null;
                            if (mDelegate != null) {
                                mDelegate.onCreativeAdapterRequestClose(GAMRewardedCreativeAdapter.this);
                                mDelegate.onDirectAdClosed(GAMRewardedCreativeAdapter.this);
                            }
                        }
                    });
                }
            }
        );
    }

    @Override
    public void destroyAd() {
        if (mRewardedAd != null) {
            mRewardedAd = null;
            // Revenue is cleared only while an ad is still held, so after a dismissal the last
            // paid value stays readable until overwritten.
            mRevenueData = null;
        }
        super.destroyAd();
    }

    @Override
    public void showAd(@Nullable AdContainer container) {
    }

    @Override
    public void showDirectAd(@Nullable String extraData) {
        String adUnitId = mContent.getVic();
        AdLog.d(LOG_TAG, "showDirectAd: adUnitId=" + adUnitId);
        if (mRewardedAd != null) {
            // Options are set before show so the custom data and player id go with this
            // impression.
            ServerSideVerificationOptions ssvOptions = createSSVOptions(extraData);
            mRewardedAd.setServerSideVerificationOptions(ssvOptions);
            // mContext is the Context passed to loadAd; the cast throws ClassCastException if that
            // was not an Activity.
            mRewardedAd.show((Activity) mContext, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    if (mDelegate != null) {
                        // Reward credit is reported only through this callback, separately from
                        // display and close events.
                        mDelegate.onIncentivizedAdCredit();
                    }
                }
            });
        } else {
            AdLog.d(LOG_TAG, "The rewarded ad wasn't ready yet.");
        }
    }

    /**
     * The custom data string is derived by createCustomData from the extraData given to
     * showDirectAd, and the user id comes from getPlayerId.
     */
    private ServerSideVerificationOptions createSSVOptions(String extraData) {
        String customData = createCustomData(extraData);
        String playerID = getPlayerId();

        AdLog.d(LOG_TAG, "createSSVOptions: customData=" + customData + " and playerId=" + playerID);
        return new ServerSideVerificationOptions.Builder()
            .setCustomData(customData)
            .setUserId(playerID)
            .build();
    }

}
