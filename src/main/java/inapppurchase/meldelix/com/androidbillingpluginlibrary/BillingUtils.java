package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Holds the names of the Unity methods that receive each kind of reply, and turns store products
 * into the product JSON Unity reads (the same keys AmazonBillingService sends).
 */
public class BillingUtils {
    private static final String LOG_TAG = "BillingUtils";

    public String OnIAPInitializationCallback = "OnIAPInitializationCallback";
    public String OnIAPGetProductsCallback = "OnIAPGetProductsCallback";
    public String OnIAPPurchaseCallback = "OnIAPPurchaseCallback";
    public String OnIAPFinishPurchaseCallback = "OnIAPFinishPurchaseCallback";
    public String OnIAPGetUserDataCallback = "OnIAPGetUserDataCallback";
    public String OnIAPNativeLogCallback = "OnIAPNativeLogCallback";
    public String OnIAPRestorePurchaseCallback = "OnIAPRestorePurchaseCallback";

    /**
     * The callbacks text is a JSON object that maps each field name above to a Unity method name,
     * for example {"OnIAPPurchaseCallback":"OnPurchase"}. A missing key, or text that is not a
     * JSON object, keeps the field's own name as the method name.
     */
    public BillingUtils(String callbacks) {
        JSONObject names;
        try {
            names = new JSONObject(callbacks);
        } catch (JSONException | NullPointerException e) {
            Log.w(LOG_TAG, "Callbacks are not a JSON object, using the default method names. Callbacks=" + callbacks);
            names = new JSONObject();
        }
        OnIAPInitializationCallback = names.optString("OnIAPInitializationCallback", OnIAPInitializationCallback);
        OnIAPGetProductsCallback = names.optString("OnIAPGetProductsCallback", OnIAPGetProductsCallback);
        OnIAPPurchaseCallback = names.optString("OnIAPPurchaseCallback", OnIAPPurchaseCallback);
        OnIAPFinishPurchaseCallback = names.optString("OnIAPFinishPurchaseCallback", OnIAPFinishPurchaseCallback);
        OnIAPGetUserDataCallback = names.optString("OnIAPGetUserDataCallback", OnIAPGetUserDataCallback);
        OnIAPNativeLogCallback = names.optString("OnIAPNativeLogCallback", OnIAPNativeLogCallback);
        OnIAPRestorePurchaseCallback = names.optString("OnIAPRestorePurchaseCallback", OnIAPRestorePurchaseCallback);
    }

    /** The product JSON of a SkuDetails, or null if it cannot be built. */
    public static JSONObject SkuDetailsToJSONObject(SkuDetails skuDetails) {
        try {
            JSONObject object = new JSONObject();
            object.put("title", skuDetails.getTitle());
            object.put("description", skuDetails.getDescription());
            object.put("price", skuDetails.getPrice());
            object.put("product_id", skuDetails.getSku());
            object.put("product_type", skuDetails.getType());
            return object;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to convert SkuDetails to JSON", e);
            return null;
        }
    }

    /**
     * The product JSON of a ProductDetails, or null if it cannot be built. The price is the
     * one-time offer's, else the first pricing phase of the first subscription offer; a product
     * with neither has a null price.
     */
    public static JSONObject ProductDetailsToJSONObject(ProductDetails productDetails) {
        try {
            Object price = JSONObject.NULL;
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
            } else if (offers != null && !offers.isEmpty()) {
                price = offers.get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
            }
            JSONObject object = new JSONObject();
            object.put("title", productDetails.getTitle());
            object.put("description", productDetails.getDescription());
            object.put("price", price);
            object.put("product_id", productDetails.getProductId());
            object.put("product_type", productDetails.getProductType());
            return object;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to convert ProductDetails to JSON", e);
            return null;
        }
    }
}
