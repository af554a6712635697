// Stand-in for the Helium SDK (an outside SDK not served here).
// An error handed to a Helium ad listener; its text is the message.
package com.chartboost.heliumsdk.ad;

public class HeliumAdError {
    private final String message;
    private final int code;

    public HeliumAdError(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
