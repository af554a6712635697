package com.meldelix.sdk.mobileads;

/**
 * Offline configuration a creative adapter may be created with. The adapters only hand it on to
 * their base class; the SDK's start creates adapters without one (null).
 */
public class AdConfiguration {
}
