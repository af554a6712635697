/*
 * Gives mediators a shared base that stores the objects passed to initialize in protected fields
 * for subclasses, and turns the three setup hooks into empty defaults that subclasses may
 * override.
 */
package com.meldelix.sdk.mobileads.mediator;

import android.content.Context;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.config.MediatorContext;

public abstract class BaseMediator implements Mediator {

	protected Context context;
	protected AdsDelegate adsDelegate;
	protected AdReportService reportService;
	protected MediatorContext mediatorContext;

	@Override
	public void initialize(Context context, AdsDelegate adsDelegate, AdReportService reportService, MediatorContext mediatorContext) {
		this.adsDelegate = adsDelegate;
		this.context = context;
		this.reportService = reportService;
		this.mediatorContext = mediatorContext;
	}

	/**
	 * This hook and the two after it do nothing unless a subclass overrides them.
	 */
	@Override
	public void disableMediationAdapterInitialization(Context context) {
	}

	@Override
	public void initializeSdkIfNecessary() {
	}

	@Override
	public void preInitializeNetworkSdks() {
	}
}
