/*
 * Wraps a Helium rewarded ad for one line item and turns its callbacks into calls on the shared
 * delegate. loadAd builds a new HeliumRewardedAd whose listener sends cache results, show results,
 * close, reward and clicks to the delegate, then starts loading. showDirectAd shows the ad only
 * after it exists and reports readyToShow, so it depends on a successful didCache. The mRewardedAd
 * field is shared by all of these: each load replaces it, a failed cache clears it, and destroyAd
 * releases it before the base class cleans up.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import android.content.Context;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.ad.HeliumRewardedAd;
import com.chartboost.heliumsdk.ad.HeliumRewardedAdListener;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;

import org.json.JSONObject;

public class HeliumRewardedCreativeAdapter extends BaseHeliumCreativeAdapter {
	private static final String LOG_TAG = HeliumRewardedCreativeAdapter.class.getSimpleName();

	private HeliumRewardedAd mRewardedAd;

	public HeliumRewardedCreativeAdapter(LineItem creative, CreativeAdapterDelegate delegate, AdReportService reportService, AdConfiguration configuration) {
		super(creative, delegate, reportService, configuration);
	}

	@Override
	public void loadAd(Context context) {
		// Without a delegate no result could be reported, so nothing is loaded.
		if (mDelegate == null)
			return;

		// The ad from any earlier load, or null on the first call, goes to the base overload
		// before the field is replaced below.
		loadAd(context, mRewardedAd);

		// The listener reads mRewardedAd and mDelegate from the adapter when each callback runs,
		// so it sees the current values rather than copies taken here.
		mRewardedAd = new HeliumRewardedAd(mPlacementName, new HeliumRewardedAdListener() {

			@Override
			public void didReceiveWinningBid(String placementName, HashMap<String, String> winningBidInfo) {
				AdLog.d(LOG_TAG, placementName + "(HeliumRewardedAd) didReceiveWinningBid");
				AdLog.d(LOG_TAG, "bidInfo: " + winningBidInfo.toString());
			}

			@Override
			public void didCache(String placementName, HeliumAdError heliumAdError) {
				if (heliumAdError != null) {
					AdLog.e(LOG_TAG, placementName + "(HeliumRewardedAd) didCache failed with error: " + heliumAdError.getMessage());
					// The failed ad is destroyed, and clearing the field makes a later showDirectAd
					// log and skip instead of showing an ad that failed to cache.
					destroyHeliumAd(mRewardedAd);
					mRewardedAd = null;
					// The delegate is checked again because it may be cleared between the load and
					// this asynchronous callback.
					if (mDelegate != null) {
						mDelegate.onFailedToLoadAd(HeliumRewardedCreativeAdapter.this, heliumAdError.getMessage());
					}
				} else {
					AdLog.d(LOG_TAG, placementName + "(HeliumRewardedAd) didCache");
					if (mDelegate != null) {
						mDelegate.onLoadedAd(HeliumRewardedCreativeAdapter.this);
					}
				}
			}

			@Override
			public void didShow(String placementName, HeliumAdError heliumAdError) {
				if (heliumAdError != null) {
					// A failed show is reported to the delegate as a display failure and the ad is
					// kept.
					AdLog.d(LOG_TAG, placementName + "(HeliumRewardedAd) didShow failed with error: " + heliumAdError.getMessage());
					if (mDelegate != null) {
						mDelegate.onFailedToDisplayDirectAd(HeliumRewardedCreativeAdapter.this);
					}
				} else {
					AdLog.d(LOG_TAG, placementName + "(HeliumRewardedAd) didShow");
					if (mDelegate != null) {
						mDelegate.onDisplayedDirectAd(HeliumRewardedCreativeAdapter.this);
					}
				}
			}

			@Override
			public void didClose(String placementName, HeliumAdError heliumAdError) {
				if (heliumAdError != null) {
					AdLog.d(LOG_TAG, placementName + "(HeliumRewardedAd) didClose failed with error: " + heliumAdError.getMessage());
				} else {
					AdLog.d(LOG_TAG, placementName + "(HeliumRewardedAd) didClose");
				}

				// Destroy the Helium ad
				destroyHeliumAd(mRewardedAd);

				// The close request is sent before the closed notice, so the delegate hears both
				// in that order after the ad is destroyed.
				if (mDelegate != null) {
					mDelegate.onCreativeAdapterRequestClose(HeliumRewardedCreativeAdapter.this);
					mDelegate.onDirectAdClosed(HeliumRewardedCreativeAdapter.this);
				}
			}

			@Override
			public void didReceiveReward(String placementName, String reward) {
				AdLog.d(LOG_TAG, placementName + "(HeliumRewardedAd) didReceiveReward: " + reward);
				if (mDelegate != null) {
					// Only the fact of a reward is passed on; the reward string is just logged.
					mDelegate.onIncentivizedAdCredit();
				}
			}

			@Override
			public void didClick(String placementName, HeliumAdError heliumAdError) {

				// Click handling, including any error, is left to the base class.
				onAdClicked(heliumAdError);

			}
		});
		// Loading starts here, and the result arrives later through didCache.
		mRewardedAd.load();
	}

	@Override
	public void destroyAd() {
		AdLog.d(LOG_TAG, "destroyAd: placementName=" + mPlacementName);
		// The Helium ad is destroyed before the base class cleanup runs.
		destroyHeliumAd(mRewardedAd);
		super.destroyAd();
	}

	@Override
	public void showDirectAd(String extraData) {
		AdLog.d(LOG_TAG, "showDirectAd: placementName=" + mPlacementName);
		if (mRewardedAd != null) {
			// When the ad is not ready, the call only logs and no delegate callback fires.
			if (mRewardedAd.readyToShow()) {
				// Custom data built from extraData is set right before each show.
				mRewardedAd.setCustomData(createCustomData(extraData));
				mRewardedAd.show();
			} else {
				AdLog.d(LOG_TAG, "Rewarded ad " + mPlacementName + " not ready to show");
			}
		} else {
			AdLog.d(LOG_TAG, "The rewarded ad " + mPlacementName + " wasn't ready yet.");
		}
	}

	@Override
	protected void addCreativeId(JSONObject jsonObject) throws Exception {
		jsonObject.put("creativeId", getCreativeId());
	}

	@Override
	protected void addAdUnitId(JSONObject jsonObject) throws Exception {
		// The placement name is reported as the ad unit id.
		jsonObject.put("adUnitId", getPlacementName());
	}

	@Override
	protected String getReportingAdType() {
		return ":RWD";
	}

	/**
	 * This adapter shows its ad through showDirectAd instead of a container.
	 */
	@Override
	public void showAd(AdContainer adContainer) {
		// no-op
	}
}
