// Stand-in for Amazon In-App Purchasing (com.amazon.device.iap), which is not served here.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
