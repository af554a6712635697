package com.meldelix.sdk.mobileads.config;

/**
 * The mediator context JSON the host passes at start, e.g. {"helium":{"app_id":..,"app_signature":..}}.
 */
public class MediatorContext {
    private final String mContextJsonString;

    public MediatorContext(String contextJsonString) {
        mContextJsonString = contextJsonString;
    }

    public String getContextJsonString() {
        return mContextJsonString;
    }
}
