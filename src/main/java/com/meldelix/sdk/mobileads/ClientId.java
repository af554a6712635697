package com.meldelix.sdk.mobileads;

/**
 * The kind of client device the host runs on, as an int the host passes.
 */
public enum ClientId {
    Unknown(0),
    AndroidPhone(1),
    AndroidTablet(2);

    private final int intValue;

    ClientId(int intValue) {
        this.intValue = intValue;
    }

    /**
     * Any value that is not a known client id gives Unknown.
     */
    public static ClientId findByIntValue(int intValue) {
        for (ClientId clientId : values()) {
            if (clientId.intValue == intValue) {
                return clientId;
            }
        }
        return Unknown;
    }
}
