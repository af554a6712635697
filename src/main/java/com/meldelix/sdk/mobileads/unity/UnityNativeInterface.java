package com.meldelix.sdk.mobileads.unity;

/**
 * Marks the classes that a Unity game creates and calls through its native bridge.
 */
public interface UnityNativeInterface {
}
