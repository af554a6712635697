/*
 * Connects a Unity game to the Amazon in-app purchasing service. Public methods take JSON string
 * payloads, parse them and start PurchasingService requests. The inner listener receives the
 * asynchronous responses and forwards the results to the Unity object named at construction. Every
 * message goes through UnityHelper, using a callback name read from the BillingUtils built in
 * setCallback. So setCallback must run before bindService and before any request whose response or
 * error path reads billingUtils. JSON parse failures are reported as native exceptions, while
 * failed store responses are reported as error messages with fixed numeric codes.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonBillingService {
    private static final String LOG_TAG = "AmazonBillingService";
    /**
     * Supplies the callback names that address each Unity message; it stays null until setCallback
     * runs.
     */
    private BillingUtils billingUtils;
    /**
     * Name of the Unity object that receives every message sent from this class.
     */
    private String gameObjectName;
    /**
     * Captured from UnityPlayer.currentActivity once, in the constructor, so it is the activity
     * that was current then, not at bind time.
     */
    private Context context;
    /**
     * A single listener instance, registered in bindService, that handles all four kinds of store
     * response.
     */
    private PurchasingListener purchasingListener;

    public AmazonBillingService(String gameObjectName) {
        this.gameObjectName = gameObjectName;
        context = UnityPlayer.currentActivity;
        purchasingListener = new PurchasingListenerImpl();
    }

    /**
     * Must be called before any method that messages Unity, because those methods dereference
     * billingUtils.
     */
    public void setCallback(String callbacks) {
        billingUtils = new BillingUtils(callbacks);
    }

    /**
     * Reports success to Unity right after registration and always returns true. The registration
     * call sits outside the try, so the exception path only covers building or sending the success
     * message.
     */
    public boolean bindService() {
        PurchasingService.registerListener(context, purchasingListener);
        Log.d(LOG_TAG, "Amazon IS_SANDBOX_MODE=" + PurchasingService.IS_SANDBOX_MODE);
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("sandbox_mode", PurchasingService.IS_SANDBOX_MODE);
            UnityHelper.UnitySendSuccessMessage(gameObjectName, billingUtils.OnIAPInitializationCallback, map);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to bind service", e);
            UnityHelper.UnitySendNativeException(gameObjectName, billingUtils.OnIAPInitializationCallback, e);
        }
        return true;
    }

    /**
     * Expects a JSON array of SKU strings such as ["gem_pack","coins_100"]. The HashSet drops
     * duplicates. The product list arrives later in onProductDataResponse, not as a result of this
     * call.
     */
    public void getItemSkus(String payload) {
        try {
            HashSet<String> set = new HashSet<>();
            JSONArray array = new JSONArray(payload);
            for (int i = 0; i < array.length(); i++) {
                set.add(array.getString(i));
            }
            PurchasingService.getProductData(set);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "An error occurred when parsing payload. Payload=" + payload);
            UnityHelper.UnitySendNativeException(gameObjectName, billingUtils.OnIAPGetProductsCallback, e);
        }
    }

    public void purchase(String payload) {
        try {
            // Expects an object with a product_id key; the outcome is delivered later to
            // onPurchaseResponse.
            PurchasingService.purchase(new JSONObject(payload).getString("product_id"));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "An error occurred when parsing payload. Payload=" + payload);
            UnityHelper.UnitySendNativeException(gameObjectName, billingUtils.OnIAPPurchaseCallback, e);
        }
    }

    public void getPurchases(String payload) {
        try {
            // The reset flag is read from the payload. The receipts come back through
            // onPurchaseUpdatesResponse, each one as a separate purchase message.
            PurchasingService.getPurchaseUpdates(new JSONObject(payload).getBoolean("reset"));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "An error occurred when parsing payload. Payload=" + payload);
            UnityHelper.UnitySendNativeException(gameObjectName, billingUtils.OnIAPPurchaseCallback, e);
        }
    }

    /**
     * Expects receipt_id and fulfillment_result keys. The result string must exactly match a
     * FulfillmentResult constant name, such as FULFILLED, because valueOf matches names exactly.
     */
    public void consume(String payload) {
        try {
            JSONObject object = new JSONObject(payload);
            String receiptId = object.getString("receipt_id");
            PurchasingService.notifyFulfillment(receiptId,
                    FulfillmentResult.valueOf(object.getString("fulfillment_result")));
            // The success message is sent immediately after notifying the store and echoes only
            // the receipt id; no store reply is awaited.
            Map<String, Object> map = new HashMap<>();
            map.put("receipt_id", receiptId);
            UnityHelper.UnitySendSuccessMessage(gameObjectName, billingUtils.OnIAPFinishPurchaseCallback, map);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "An error occurred when parsing payload. Payload=" + payload);
            UnityHelper.UnitySendNativeException(gameObjectName, billingUtils.OnIAPFinishPurchaseCallback, e);
        }
    }

    /**
     * The result arrives in onUserDataResponse.
     */
    public void getUserData() {
        PurchasingService.getUserData();
    }

    /**
     * Returns false for every request code, so activity results are left to other handlers.
     */
    public boolean handleActivity(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void unbindService() {}

    /**
     * Each handler sends a success message with a map payload when the status is SUCCESSFUL, and
     * otherwise sends an error message with a fixed code.
     */
    public class PurchasingListenerImpl implements PurchasingListener {
        @Override
        public void onUserDataResponse(UserDataResponse response) {
            UserDataResponse.RequestStatus requestStatus = response.getRequestStatus();
            switch (requestStatus) {
                case SUCCESSFUL:
                    {
                        // userId and marketplace both come from the response's UserData and are
                        // sent under those same key names.
                        String userId = response.getUserData().getUserId();
                        String marketplace = response.getUserData().getMarketplace();
                        Log.i(LOG_TAG,
                                "UserDataResponse with userId=" + userId + " marketplace=" + marketplace);
                        Map<String, Object> map = new HashMap<>();
                        map.put("userId", userId);
                        map.put("marketplace", marketplace);
                        UnityHelper.UnitySendSuccessMessage(gameObjectName,
                                billingUtils.OnIAPGetUserDataCallback, map);
                        break;
                    }
                default:
                    {
                        // Every non-successful status maps to error code 10014, with the status
                        // appended to the message text.
                        String message = "onUserDataResponse failed with status" + requestStatus;
                        Log.v(LOG_TAG, message);
                        UnityHelper.UnitySendErrorMessage(gameObjectName,
                                billingUtils.OnIAPGetUserDataCallback, 10014, message);
                        break;
                    }
            }
        }

        @Override
        public void onProductDataResponse(ProductDataResponse response) {
            ProductDataResponse.RequestStatus requestStatus = response.getRequestStatus();
            switch (requestStatus) {
                case SUCCESSFUL:
                    {
                        // Unavailable SKUs are only logged; Unity receives just the products that
                        // were returned.
                        Iterator<String> iterator = response.getUnavailableSkus().iterator();
                        while (iterator.hasNext()) {
                            Log.v(LOG_TAG, "Unavailable SKU:" + iterator.next());
                        }
                        try {
                            JSONArray array = new JSONArray();
                            Map<String, Product> productData = response.getProductData();
                            // Each product becomes one JSON object. The array order follows the
                            // map's iteration order, not the order in which the SKUs were
                            // requested.
                            for (String sku : productData.keySet()) {
                                Product product = productData.get(sku);
                                JSONObject object = new JSONObject();
                                object.put("title", product.getTitle());
                                object.put("description", product.getDescription());
                                object.put("price", product.getPrice());
                                object.put("product_id", product.getSku());
                                object.put("sm_icon_url", product.getSmallIconUrl());
                                object.put("product_type", product.getProductType());
                                array.put(object);
                            }
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("products", array);
                            UnityHelper.UnitySendSuccessMessage(gameObjectName,
                                    billingUtils.OnIAPGetProductsCallback, map);
                            // This break, and the one in the catch, end the switch. That keeps a
                            // successful status from falling into the default error branch.
                            break;
                        } catch (JSONException e) {
                            UnityHelper.UnitySendNativeException(gameObjectName,
                                    billingUtils.OnIAPGetProductsCallback, e);
                            break;
                        }
                    }
                default:
                    {
                        // Code 10007 marks a failed product query.
                        String message = "onProductDataResponse failed with status " + requestStatus;
                        Log.v(LOG_TAG, message);
                        UnityHelper.UnitySendErrorMessage(gameObjectName,
                                billingUtils.OnIAPGetProductsCallback, 10007, message);
                        break;
                    }
            }
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            PurchaseResponse.RequestStatus requestStatus = response.getRequestStatus();
            switch (requestStatus) {
                case SUCCESSFUL:
                    // A successful purchase carries one receipt, which is formatted by
                    // processReceipt in the same way as receipts from an update query.
                    processReceipt(response.getReceipt(), response.getRequestId(), response.getUserData());
                    break;
                default:
                    {
                        String message = "onPurchaseResponse failed with status " + requestStatus;
                        Log.v(LOG_TAG, message);
                        UnityHelper.UnitySendErrorMessage(gameObjectName,
                                billingUtils.OnIAPPurchaseCallback, 10008, message);
                        break;
                    }
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            PurchaseUpdatesResponse.RequestStatus requestStatus = response.getRequestStatus();
            switch (requestStatus) {
                case SUCCESSFUL:
                    // Each receipt is sent as its own message on the purchase callback. An empty
                    // receipt list sends nothing at all.
                    for (Receipt receipt : response.getReceipts()) {
                        processReceipt(receipt, response.getRequestId(), response.getUserData());
                    }
                    break;
                default:
                    {
                        String message = "onPurchaseUpdatesResponse failed with status " + requestStatus;
                        Log.v(LOG_TAG, message);
                        // Update failures share the purchase callback but use code 10009, whereas
                        // a direct purchase failure uses 10008.
                        UnityHelper.UnitySendErrorMessage(gameObjectName,
                                billingUtils.OnIAPPurchaseCallback, 10009, message);
                        break;
                    }
            }
        }

        /**
         * Flattens one receipt into a map and sends it on the purchase callback. Any exception,
         * including one from a null receipt field or null user data, is reported as a native
         * exception and does not escape the listener.
         */
        private void processReceipt(Receipt receipt, RequestId requestId, UserData userData) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                // Setting UTC makes the literal Z suffix accurate. Without it, the time would be
                // formatted in the device's local zone but still be labelled Z.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                HashMap<String, Object> map = new HashMap<>();
                map.put("receipt_id", receipt.getReceiptId());
                map.put("product_id", receipt.getSku());
                map.put("product_type", receipt.getProductType());
                map.put("purchase_date", format.format(receipt.getPurchaseDate()));
                // The request id is sent as its string form, so Unity can pair a receipt with the
                // response that carried it.
                map.put("request_id", requestId.toString());
                map.put("user_id", userData.getUserId());
                map.put("market_place", userData.getMarketplace());
                UnityHelper.UnitySendSuccessMessage(gameObjectName,
                        billingUtils.OnIAPPurchaseCallback, map);
            } catch (Exception e) {
                UnityHelper.UnitySendNativeException(gameObjectName,
                        billingUtils.OnIAPPurchaseCallback, e);
            }
        }
    }
}
