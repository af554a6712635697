package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The view group a non-direct ad is shown in; it holds one ad view at a time.
 */
public class AdContainer extends FrameLayout {

    public AdContainer(Context context) {
        super(context);
    }

    public void showAd(View adView) {
        removeAllViews();
        addView(adView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
