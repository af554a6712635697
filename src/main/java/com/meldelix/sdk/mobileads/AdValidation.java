package com.meldelix.sdk.mobileads;

/**
 * The result of validating an ad: valid until a check sets an error message.
 */
public class AdValidation {
    public String errorMessage;

    public boolean isValid() {
        return errorMessage == null;
    }
}
