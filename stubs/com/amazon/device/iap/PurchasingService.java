// Stand-in for Amazon In-App Purchasing (com.amazon.device.iap), which is not served here.
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in store. It answers unpaid: a purchase FAILS and no purchase updates come unless a
 * test's own call set a receipt; products come from a catalogue a caller sets; user data only
 * when a caller set a user. Each answer goes to the registered listener on the calling thread.
 */
public final class PurchasingService {
    /** Always true: this stand-in is no live store. */
    public static final boolean IS_SANDBOX_MODE = true;

    private static PurchasingListener listener;
    private static final Map<String, Product> catalogue = new HashMap<>();
    private static final List<Receipt> purchaseUpdates = new ArrayList<>();
    private static final Map<String, FulfillmentResult> fulfillments = new HashMap<>();
    private static Receipt nextPurchaseReceipt;
    private static UserData userData;
    private static boolean failing = false;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        Map<String, Product> products = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                products.put(sku, catalogue.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        listener.onProductDataResponse(new ProductDataResponse(id,
                failing ? ProductDataResponse.RequestStatus.FAILED : ProductDataResponse.RequestStatus.SUCCESSFUL,
                products, unavailable));
        return id;
    }

    /** FAILED (unpaid) unless a test set the receipt of the next purchase. */
    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        Receipt receipt = nextPurchaseReceipt;
        nextPurchaseReceipt = null;
        listener.onPurchaseResponse(new PurchaseResponse(id,
                failing || receipt == null ? PurchaseResponse.RequestStatus.FAILED : PurchaseResponse.RequestStatus.SUCCESSFUL,
                userData, receipt));
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id,
                failing ? PurchaseUpdatesResponse.RequestStatus.FAILED : PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                userData, new ArrayList<>(purchaseUpdates)));
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        fulfillments.put(receiptId, result);
    }

    public static RequestId getUserData() {
        RequestId id = new RequestId();
        listener.onUserDataResponse(new UserDataResponse(id,
                failing || userData == null ? UserDataResponse.RequestStatus.FAILED : UserDataResponse.RequestStatus.SUCCESSFUL,
                userData));
        return id;
    }

    // region Store set-up (a caller fills the catalogue and the user; the other hooks are for tests only)

    /** The products the store sells. */
    public static void setCatalogue(Product... products) {
        catalogue.clear();
        for (Product product : products) {
            catalogue.put(product.getSku(), product);
        }
    }

    /** The signed-in user; without one, user data requests FAIL. */
    public static void setUserData(UserData user) {
        userData = user;
    }

    /** Test only: the receipt the next purchase succeeds with. */
    public static void setNextPurchaseReceipt(Receipt receipt) {
        nextPurchaseReceipt = receipt;
    }

    /** Test only: the receipts that purchase updates answer with. */
    public static void setPurchaseUpdates(Receipt... receipts) {
        purchaseUpdates.clear();
        purchaseUpdates.addAll(Arrays.asList(receipts));
    }

    /** Test only: every later request answers FAILED. */
    public static void setFailing(boolean fail) {
        failing = fail;
    }

    /** The fulfillments notified so far, by receipt id. */
    public static Map<String, FulfillmentResult> getFulfillments() {
        return new HashMap<>(fulfillments);
    }

    /** Back to an empty store with no user that answers unpaid. */
    public static void reset() {
        listener = null;
        catalogue.clear();
        purchaseUpdates.clear();
        fulfillments.clear();
        nextPurchaseReceipt = null;
        userData = null;
        failing = false;
    }
    // endregion
}
