package com.meldelix.sdk.mobileads.gamintegration;

import android.text.TextUtils;

import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.BaseCreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;

/**
 * Shared base for Google Ad Manager adapters: full-screen (direct) ads whose revenue comes from
 * the paid event.
 */
public abstract class BaseGAMCreativeAdapter extends BaseCreativeAdapter {

    private static final String AD_NETWORK_TYPE_GAM = "GAM";
    private static final String ADAPTER_SUFFIX = "Adapter";

    BaseGAMCreativeAdapter(LineItem creative, CreativeAdapterDelegate delegate, AdReportService reportService,
                           AdConfiguration offlineAdConfig) {
        super(creative, delegate, reportService, null, offlineAdConfig);
    }

    /**
     * The last paid event's value, or null before the first one.
     */
    public abstract AdValue getRevenueData();

    /**
     * The network of a mediation adapter class: its simple name without "Adapter", e.g.
     * "com.google.ads.mediation.admob.AdMobAdapter" gives "AdMob". No class name gives "GAM".
     */
    protected String getNetworkType(String adapterClassName) {
        if (TextUtils.isEmpty(adapterClassName)) {
            return AD_NETWORK_TYPE_GAM;
        }
        String name = adapterClassName.substring(adapterClassName.lastIndexOf('.') + 1);
        return name.endsWith(ADAPTER_SUFFIX) ? name.substring(0, name.length() - ADAPTER_SUFFIX.length()) : name;
    }

    /**
     * Builds the ad request from the given builder, or from a new one when it is null.
     */
    protected AdManagerAdRequest createGAMRequest(AdManagerAdRequest.Builder builder) {
        return (builder != null ? builder : new AdManagerAdRequest.Builder()).build();
    }

    @Override
    public boolean isDirect() {
        return true;
    }

    /**
     * The paid event's value in currency units (micros / 1,000,000).
     */
    @Override
    public Double getRevenue() {
        AdValue revenue = getRevenueData();
        return revenue == null ? null : revenue.getValueMicros() / 1_000_000d;
    }

    @Override
    public String getPrecision() {
        AdValue revenue = getRevenueData();
        if (revenue == null) {
            return null;
        }
        switch (revenue.getPrecisionType()) {
            case AdValue.PrecisionType.ESTIMATED:
                return "estimated";
            case AdValue.PrecisionType.PUBLISHER_PROVIDED:
                return "publisher_provided";
            case AdValue.PrecisionType.PRECISE:
                return "precise";
            default:
                return "unknown";
        }
    }
}
