/*
 * Holds fixed string constants: a client version label and three short source identifiers.
 */
package com.meldelix.sdk.mobileads.resource;

public class ZAPConstants {
    public static final String ClientVersion = "10.2.2";
    public static final String GAM_SDK = "gam";
    public static final String ZADE_SDK = "zade";
    public static final String STANDIN_AD = "standInAd";
}
