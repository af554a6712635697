/*
 * Defines the lifecycle that each mediator implements, from initialize with its context, delegate
 * and report service to its SDK setup hooks.
 */
package com.meldelix.sdk.mobileads.mediator;

import android.content.Context;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.config.MediatorContext;

public interface Mediator {
	void initialize(Context context, AdsDelegate adsDelegate, AdReportService reportService, MediatorContext mediatorContext);
	void disableMediationAdapterInitialization(Context context);
	void initializeSdkIfNecessary();
	void preInitializeNetworkSdks();
}
