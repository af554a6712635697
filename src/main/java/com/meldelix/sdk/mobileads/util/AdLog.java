/*
 * Forwards the SDK's log calls to android.util.Log at debug, info, warning and error levels,
 * passing tag, message and any throwable through unchanged, but only while sEnabled is true.
 */
package com.meldelix.sdk.mobileads.util;

import android.util.Log;

/**
 * The SDK's logging: each call goes to android.util.Log under the caller's tag while logging is
 * enabled.
 */
public class AdLog {
    /**
     * A constant, so logging can only be turned off here; set to false, every method returns
     * without writing anything and isEnabled reports false.
     */
    private static final boolean sEnabled = true;

    public static boolean isEnabled() {
        return sEnabled;
    }

    public static void d(String tag, String message) {
        if (sEnabled) {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (sEnabled) {
            Log.i(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (sEnabled) {
            Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (sEnabled) {
            Log.e(tag, message);
        }
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (sEnabled) {
            Log.e(tag, message, throwable);
        }
    }
}
