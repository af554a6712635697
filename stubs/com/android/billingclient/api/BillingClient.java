// Stand-in for Google Play Billing (com.android.billingclient), which is not served here.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The client of the stand-in store. It answers unpaid: the store sells the products of a
 * catalogue that a caller sets, a billing flow ends USER_CANCELED and nothing is owned, unless a
 * test's own call says otherwise (setNextPurchaseResult, setOwnedPurchases). Every feature is
 * supported unless a test turns it off. Callbacks run on the calling thread, one at a time (the
 * store's state and every callback share one lock, as if delivered on a single thread).
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String PRODUCT_DETAILS = "productDetails";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    // The store's state, shared by every client.
    private static final List<ProductDetails> catalogue = new ArrayList<>();
    private static final Map<String, List<Purchase>> ownedPurchases = new HashMap<>();
    private static final Set<String> knownTokens = new HashSet<>();
    private static final Set<String> acknowledgedTokens = new HashSet<>();
    private static final Set<String> unsupportedFeatures = new HashSet<>();
    private static final List<BillingClient> connectedClients = new ArrayList<>();
    private static int nextPurchaseCode = BillingResponseCode.USER_CANCELED;
    private static List<Purchase> nextPurchases = null;
    private static int responseCode = BillingResponseCode.OK;
    private static final Map<String, Integer> queryResponseCodes = new HashMap<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private BillingClientStateListener stateListener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled = false;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Pending purchases must be enabled.");
            }
            return new BillingClient(listener);
        }
    }

    // region Store set-up (a caller fills the catalogue; the other hooks are for tests only)

    /** The products the store sells. */
    public static synchronized void setCatalogue(ProductDetails... products) {
        catalogue.clear();
        catalogue.addAll(Arrays.asList(products));
    }

    /** Test only: how the next billing flow ends, in place of USER_CANCELED with no purchases. */
    public static synchronized void setNextPurchaseResult(int code, Purchase... purchases) {
        nextPurchaseCode = code;
        nextPurchases = new ArrayList<>(Arrays.asList(purchases));
    }

    /** Test only: the purchases of one product type that the user owns. */
    public static synchronized void setOwnedPurchases(String productType, Purchase... purchases) {
        ownedPurchases.put(productType, new ArrayList<>(Arrays.asList(purchases)));
        for (Purchase purchase : purchases) {
            knownTokens.add(purchase.getPurchaseToken());
        }
    }

    /** Test only: turns a feature off (or on again). */
    public static synchronized void setFeatureSupported(String feature, boolean supported) {
        if (supported) {
            unsupportedFeatures.remove(feature);
        } else {
            unsupportedFeatures.add(feature);
        }
    }

    /** Test only: the code every later setup and request answers with, in place of OK. */
    public static synchronized void setResponseCode(int code) {
        responseCode = code;
    }

    /** Test only: the code that product queries of one type answer with, in place of OK. */
    public static synchronized void setQueryResponseCode(String productType, int code) {
        queryResponseCodes.put(productType, code);
    }

    /** Test only: the store's service drops every connected client. */
    public static synchronized void disconnectAll() {
        for (BillingClient client : new ArrayList<>(connectedClients)) {
            client.ready = false;
            connectedClients.remove(client);
            client.stateListener.onBillingServiceDisconnected();
        }
    }

    /** The tokens acknowledged so far. */
    public static synchronized Set<String> getAcknowledgedTokens() {
        return new HashSet<>(acknowledgedTokens);
    }

    /** Back to an empty store that answers unpaid. */
    public static synchronized void reset() {
        catalogue.clear();
        ownedPurchases.clear();
        knownTokens.clear();
        acknowledgedTokens.clear();
        unsupportedFeatures.clear();
        connectedClients.clear();
        nextPurchaseCode = BillingResponseCode.USER_CANCELED;
        nextPurchases = null;
        responseCode = BillingResponseCode.OK;
        queryResponseCodes.clear();
    }
    // endregion

    public void startConnection(BillingClientStateListener listener) {
        synchronized (BillingClient.class) {
            stateListener = listener;
            ready = responseCode == BillingResponseCode.OK;
            if (ready) {
                connectedClients.add(this);
            }
            listener.onBillingSetupFinished(new BillingResult(responseCode));
        }
    }

    public void endConnection() {
        synchronized (BillingClient.class) {
            ready = false;
            connectedClients.remove(this);
        }
    }

    public boolean isReady() {
        synchronized (BillingClient.class) {
            return ready;
        }
    }

    public BillingResult isFeatureSupported(String feature) {
        synchronized (BillingClient.class) {
            if (!ready) {
                return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
            }
            return new BillingResult(unsupportedFeatures.contains(feature)
                    ? BillingResponseCode.FEATURE_NOT_SUPPORTED : BillingResponseCode.OK);
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        synchronized (BillingClient.class) {
            List<SkuDetails> found = new ArrayList<>();
            int code = queryCode(params.getSkuType());
            if (code == BillingResponseCode.OK) {
                for (ProductDetails product : catalogue) {
                    if (params.getSkusList().contains(product.getProductId())
                            && product.getProductType().equals(params.getSkuType())) {
                        found.add(product.toSkuDetails());
                    }
                }
            }
            listener.onSkuDetailsResponse(new BillingResult(code), found);
        }
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        synchronized (BillingClient.class) {
            List<ProductDetails> found = new ArrayList<>();
            int code = queryCode(params.getProductList().get(0).getProductType());
            if (code == BillingResponseCode.OK) {
                for (ProductDetails product : catalogue) {
                    for (QueryProductDetailsParams.Product wanted : params.getProductList()) {
                        if (product.getProductId().equals(wanted.getProductId())
                                && product.getProductType().equals(wanted.getProductType())) {
                            found.add(product);
                            break;
                        }
                    }
                }
            }
            listener.onProductDetailsResponse(new BillingResult(code), found);
        }
    }

    /**
     * The flow is launched (OK) and its outcome goes to the purchases-updated listener: unpaid
     * (USER_CANCELED, no purchases) unless a test set the next result.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        synchronized (BillingClient.class) {
            int code = requestCode();
            if (code != BillingResponseCode.OK) {
                return new BillingResult(code);
            }
            int purchaseCode = nextPurchaseCode;
            List<Purchase> purchases = nextPurchases;
            nextPurchaseCode = BillingResponseCode.USER_CANCELED;
            nextPurchases = null;
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    knownTokens.add(purchase.getPurchaseToken());
                }
            }
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(purchaseCode), purchases);
            return new BillingResult(BillingResponseCode.OK);
        }
    }

    /** A known token is consumed: it answers OK and the purchase is no longer owned. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        synchronized (BillingClient.class) {
            String token = params.getPurchaseToken();
            int code = tokenRequestCode(token);
            if (code == BillingResponseCode.OK) {
                knownTokens.remove(token);
                for (List<Purchase> owned : ownedPurchases.values()) {
                    owned.removeIf(purchase -> purchase.getPurchaseToken().equals(token));
                }
            }
            listener.onConsumeResponse(new BillingResult(code), token);
        }
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        synchronized (BillingClient.class) {
            int code = tokenRequestCode(params.getPurchaseToken());
            if (code == BillingResponseCode.OK) {
                acknowledgedTokens.add(params.getPurchaseToken());
            }
            listener.onAcknowledgePurchaseResponse(new BillingResult(code));
        }
    }

    /** The owned purchases of the requested type, in a list the caller may change. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        synchronized (BillingClient.class) {
            List<Purchase> purchases = new ArrayList<>();
            int code = requestCode();
            if (code == BillingResponseCode.OK && ownedPurchases.containsKey(params.getProductType())) {
                purchases.addAll(ownedPurchases.get(params.getProductType()));
            }
            listener.onQueryPurchasesResponse(new BillingResult(code), purchases);
        }
    }

    private int requestCode() {
        return ready ? responseCode : BillingResponseCode.SERVICE_DISCONNECTED;
    }

    private int queryCode(String productType) {
        int code = requestCode();
        return code == BillingResponseCode.OK ? queryResponseCodes.getOrDefault(productType, code) : code;
    }

    private int tokenRequestCode(String token) {
        int code = requestCode();
        if (code == BillingResponseCode.OK && !knownTokens.contains(token)) {
            return BillingResponseCode.ITEM_NOT_OWNED;
        }
        return code;
    }
}
