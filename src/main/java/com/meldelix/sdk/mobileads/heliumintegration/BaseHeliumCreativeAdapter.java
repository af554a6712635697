/*
 * Shared base for Helium-mediated creative adapters. It marks them as direct, reusable and
 * rotatable, and supplies common load preparation, click reporting, validation and
 * impression-level revenue data. A subclass must call loadAd(Context, HeliumAd) before building
 * its ad, since that call destroys the previous ad, fixes mPlacementName and subscribes this
 * adapter with HeliumIlrd under that name. When an impression arrives, HeliumIlrd calls
 * setIlrdInfo, which stores the data, unsubscribes and notifies the delegate. Until then the
 * revenue-data getters return null and getNetworkType returns plain "Helium".
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.ad.HeliumAd;
import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdValidation;
import com.meldelix.sdk.mobileads.BaseCreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

public abstract class BaseHeliumCreativeAdapter extends BaseCreativeAdapter {
    private static final String LOG_TAG = BaseHeliumCreativeAdapter.class.getSimpleName();

    private static final String HELIUM_PREFIX = "H";
    private static final String AD_NETWORK_TYPE_HELIUM = "Helium";

    protected Context mContext;
    protected String mPlacementName;
    /**
     * Impression data from the last setIlrdInfo call; null until the first impression for this
     * adapter's placement.
     */
    protected HeliumIlrdInfo mIlrdInfo;

    BaseHeliumCreativeAdapter(@NonNull LineItem creative, @NonNull CreativeAdapterDelegate delegate, @NonNull AdReportService reportService) {
        this(creative, delegate, reportService, null);
    }

    BaseHeliumCreativeAdapter(@NonNull LineItem creative, @NonNull CreativeAdapterDelegate delegate, @NonNull AdReportService reportService, AdConfiguration offlineAdConfig) {
        super(creative, delegate, reportService, null, offlineAdConfig);
    }

    @Override
    public void doExplicitClick() {
        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Explicit click not supported by Helium creative adapters");
        }
    }

    @Override
    public boolean isDirect() {
        return true;
    }

    @Override
    public boolean isSafeToReuse() {
        return true;
    }

    @Override
    public boolean isSafeToRotate() {
        return true;
    }

    @Override
    public @Nullable String getPrecision() {
        return mIlrdInfo == null ? null : mIlrdInfo.getPrecision();
    }

    @Override
    public @Nullable String getCountry() {
        return mIlrdInfo == null ? null : mIlrdInfo.getCountry();
    }

    @Override
    public @Nullable String getNetworkName() {
        return mIlrdInfo == null ? null : mIlrdInfo.getNetworkName();
    }

    @Override
    public @Nullable String getAdGroupId() {
        return mIlrdInfo == null ? null : mIlrdInfo.getLineItemId();
    }

    @Override
    public @Nullable String getAdGroupName() {
        return mIlrdInfo == null ? null : mIlrdInfo.getLineItemName();
    }

    @Override
    public @Nullable
    Double getRevenue() {
        return mIlrdInfo == null ? null : mIlrdInfo.getAdRevenue();
    }

    @Override
    public @Nullable
    String getNetworkType() {
        // Before impression data arrives this is "Helium"; afterwards it is "H" + network name +
        // subclass suffix, e.g. network name "abc" with the interstitial suffix ":I12" gives
        // "Habc:I12".
        return (mIlrdInfo == null)
                ? AD_NETWORK_TYPE_HELIUM
                : new StringBuffer()
                .append(HELIUM_PREFIX)
                .append(getNetworkName())
                .append(getReportingAdType()).toString();
    }

    /**
     * The Helium error is only logged; the click is still passed to the delegate and reported
     * twice to the report service, once plainly and once with request id, network type and line
     * item id.
     */
    protected void onAdClicked(HeliumAdError error) {
        AdLog.d(LOG_TAG, mPlacementName + " Received didClick. Error: " + error);

        if (mDelegate != null) {
            mDelegate.onClickedAd(this);
        }
        mReportService.reportClick(mAd, null);
        mReportService.reportClickDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
    }

    @Override
    public AdValidation validateAd() {
        AdValidation validation = super.validateAd();
        if (!validation.isValid()) {
            return validation;
        }

        // Reached only when base validation passed; an empty placement name adds an error message
        // to that same result object.
        if (TextUtils.isEmpty(getVic())) {
            validation.errorMessage = "Helium placement name is missing";
        }
        return validation;
    }

    protected void loadAd(@NonNull Context context, HeliumAd heliumAd) {
        // The previous ad is destroyed before mPlacementName changes, so its log line still names
        // the old placement.
        destroyHeliumAd(heliumAd);
        mContext = context;
        mPlacementName = getPlacementName();
        // Subscribing after mPlacementName is set keys the registration by the new placement; a
        // later adapter subscribing to the same placement replaces this one.
        subscribeIlrd();
        AdLog.d(LOG_TAG, "loadAd " + mPlacementName);
    }

    protected void subscribeIlrd() {
        HeliumIlrd.getInstance().subscribe(mPlacementName, this);
    }

    protected void unsubscribeIlrd() {
        HeliumIlrd.getInstance().unsubscribe(mPlacementName);
    }

    protected void setIlrdInfo(HeliumIlrdInfo ilrdInfo) {
        AdLog.d(LOG_TAG, "setIlrdInfo: " + ilrdInfo);

        mIlrdInfo = ilrdInfo;
        // Unsubscribing after the first delivery means later impressions for this placement are
        // logged as having no subscriber until loadAd subscribes again.
        unsubscribeIlrd();
        if (mDelegate != null) {
            mDelegate.onReceivedIlrd();
        }
    }

    protected String getPlacementName() {
        return getVic();
    }

    protected void destroyHeliumAd(HeliumAd heliumAd) {
        if (heliumAd != null) {
            AdLog.d(LOG_TAG, "Destroyed an existing Helium Ad " + mPlacementName);
            heliumAd.clearLoaded();
            heliumAd.destroy();
        }
    }

    /**
     * Suffix appended by getNetworkType; empty here and overridden per ad format.
     */
    protected String getReportingAdType() {
        return "";
    }

    @Override
    public void onAdHidden() {
    }

    @Override
    public void onAdVisible() {
    }
}
