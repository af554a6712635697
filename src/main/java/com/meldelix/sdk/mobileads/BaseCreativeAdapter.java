package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONObject;

/**
 * Base of every creative adapter: one ad (its LineItem) loaded, shown and reported through a
 * delegate. Reporting getters return null until a subclass has data for them.
 */
public abstract class BaseCreativeAdapter {
    private static final String LOG_TAG = BaseCreativeAdapter.class.getSimpleName();

    /** The ad's line item; mAd is the same object under the name the reports use. */
    protected final LineItem mContent;
    protected final LineItem mAd;
    protected final CreativeAdapterDelegate mDelegate;
    protected final AdReportService mReportService;
    protected AdContainer mContainer;

    protected BaseCreativeAdapter(LineItem content, CreativeAdapterDelegate delegate, AdReportService reportService) {
        this(content, delegate, reportService, null, null);
    }

    /**
     * @param configuration offline configuration; the adapters only hand it on, it is not used
     */
    protected BaseCreativeAdapter(LineItem content, CreativeAdapterDelegate delegate, AdReportService reportService,
                                  AdContainer container, AdConfiguration configuration) {
        mContent = content;
        mAd = content;
        mDelegate = delegate;
        mReportService = reportService;
        mContainer = container;
    }

    /**
     * Every ad needs a creative id; subclasses add their own checks when this one passed.
     */
    public AdValidation validateAd() {
        AdValidation validation = new AdValidation();
        if (TextUtils.isEmpty(getCreativeId())) {
            validation.errorMessage = "Creative id is missing";
        }
        return validation;
    }

    public abstract void loadAd(Context context);

    public abstract void showAd(AdContainer container);

    /**
     * Full-screen ads override this; other ads are shown through showAd.
     */
    public void showDirectAd(String extraData) {
        AdLog.w(LOG_TAG, "showDirectAd is not supported by " + getClass().getSimpleName());
    }

    public void doExplicitClick() {
        AdLog.i(LOG_TAG, "Explicit click not supported by " + getClass().getSimpleName());
    }

    /**
     * A click on the ad: the delegate is told and the click reported.
     */
    protected void doClick() {
        if (mDelegate != null) {
            mDelegate.onClickedAd(this);
        }
        mReportService.reportClick(mAd, null);
    }

    public void destroyAd() {
        mContainer = null;
    }

    public void onAdVisible() {
    }

    public void onAdHidden() {
    }

    public View getContent() {
        return null;
    }

    public boolean isDirect() {
        return false;
    }

    public boolean isSafeToReuse() {
        return false;
    }

    public boolean isSafeToRotate() {
        return false;
    }

    public String getVic() {
        return mContent.getVic();
    }

    public String getCreativeId() {
        return mContent.getCreativeId();
    }

    protected String getPlayerId() {
        return MeldelixAdsManager.getInstance().getAlternatePlayerId();
    }

    /**
     * The custom data sent with a rewarded ad: the ad's ids and, when given, the caller's extra
     * data, as JSON text.
     */
    protected String createCustomData(String extraData) {
        JSONObject customData = new JSONObject();
        try {
            addCreativeId(customData);
            addAdUnitId(customData);
            customData.put("extra_data", extraData);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "createCustomData failed: " + e.getMessage(), e);
        }
        return customData.toString();
    }

    protected void addCreativeId(JSONObject jsonObject) throws Exception {
        jsonObject.put("creative_id", getCreativeId());
    }

    protected void addAdUnitId(JSONObject jsonObject) throws Exception {
        jsonObject.put("ad_unit_id", getVic());
    }

    public String getPrecision() {
        return null;
    }

    public String getCountry() {
        return null;
    }

    public String getNetworkName() {
        return null;
    }

    public String getAdGroupId() {
        return null;
    }

    public String getAdGroupName() {
        return null;
    }

    public Double getRevenue() {
        return null;
    }

    public String getNetworkType() {
        return null;
    }

    public String getNetworkRequestID() {
        return null;
    }
}
