/*
 * Connects a Unity game to the Google Play Billing library. Unity calls the public methods, and
 * each request is checked for readiness and then run on a three-thread pool. Every outcome goes
 * back to a named game object as a UnityHelper message, using the callback names held by
 * BillingUtils. startServiceConnection must succeed first; until then product queries, purchases,
 * non-subscription consumes, purchase queries and reclaims answer with error 10010 and a
 * diagnostics string. Product queries fill mAvailableProducts or mAvailableSkus, and purchase()
 * searches those lists by ID, so products must be fetched before they can be bought. Purchase,
 * consume and acknowledge results reach GooglePlayBillingListener, which the client is built with.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds one billing client, one worker pool and the cached product lists, and all
 * Unity-facing requests go through it. The connection flags and query handshake flags live here as
 * plain fields, shared by the pool threads and the billing callbacks.
 */
public class GooglePlayBillingBridge{
    // region +++++Members+++++
    private static final String LOG_TAG = "GooglePlayBilling";
    /**
     * Size of the fixed pool behind executeServiceRequest. The two product-query runnables of one
     * call can run side by side, and each runnable only starts an async billing call and returns.
     */
    private static final int POOL_SIZE = 3;

    /**
     * Stays null when no activity existed at construction, and isReady then reports false.
     * setBillingClient can replace it.
     */
    private BillingClient mBillingClient;
    /**
     * Built with this bridge, the game object name, the resolved public key and the shared
     * BillingUtils. It receives purchase updates, consume and acknowledge results, and the stored
     * purchases passed on by onQueryPurchasesFinished.
     */
    private GooglePlayBillingListener mGooglePlayBillingListener;

    /**
     * Target of every UnitySend call. A null or empty value sets mInitializationParametersInvalid
     * in the constructor.
     */
    private String mGameObjectName;
    private Context mContext;
    /**
     * Taken from the constructor argument, or from manifest meta-data when that is empty.
     * purchase() refuses to start while it is null or empty.
     */
    private String mPublicKey;
    private Executor mExecutor;
    /**
     * Built from callbackObject, it supplies the callback names (OnIAPPurchaseCallback,
     * OnIAPGetProductsCallback and the rest) that route each message on the Unity side.
     */
    private BillingUtils mBillingUtils;

    /**
     * -1 until the first onBillingSetupFinished, then that setup's response code.
     */
    private int mBillingClientResponseCode = -1;
    /**
     * True between a successful setup and a disconnect or destroy(). getDiagnostics reports it.
     */
    private boolean mDiagnosticIsServiceConnected = false;
    /**
     * Set by a disconnect or destroy(), and cleared when a later setup succeeds. It decides
     * whether that setup logs 10012 (reconnected) or 10013 (first connect).
     */
    private boolean mDiagnosticServiceDisconnectedCalled = false;
    /**
     * Set on any setup result, success or failure. It is only reported in diagnostics.
     */
    private boolean mDiagnosticServiceConnectedCalled = false;
    /**
     * Set only in the constructor and never cleared here. While true, isReady is false and
     * startServiceConnection returns at once.
     */
    private boolean mInitializationParametersInvalid = false;
    // There are two phases for querying products. The first is for querying inApp
    // items and the second if for subs items.
    private boolean mQueryProductsComplete = false;
    /**
     * Same two-phase handshake as mQueryProductsComplete, used only on the SkuDetails fallback
     * path.
     */
    private boolean mQuerySkusComplete = false;

    /**
     * Filled by both ProductDetails queries of the latest getProductDetailsAsync call and searched
     * by purchase(). It is cleared at the start of each non-empty query.
     */
    private List<ProductDetails> mAvailableProducts = new ArrayList<>();
    /**
     * Fallback counterpart of mAvailableProducts for clients without PRODUCT_DETAILS support.
     */
    private List<SkuDetails> mAvailableSkus = new ArrayList<>();

    public static final String KEY_INAPP_PURCHASE_STATE = "INAPP_PURCHASE_STATE";
    public static final String KEY_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String KEY_INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    // endregion

    // region +++++Constructor+++++
    public GooglePlayBillingBridge(String gameObjectName, String googlePublicKey, String callbackObject)
    {
        // Bad arguments do not throw. They only set the flag, and construction still completes.
        if (gameObjectName == null || gameObjectName.length() == 0) {
            mInitializationParametersInvalid = true;
        }
        // getContext reads UnityPlayer.currentActivity, so this is null when no Unity activity
        // exists yet.
        if (getContext() == null){
            mInitializationParametersInvalid = true;
        }

        Log.d(LOG_TAG, "Google Public key passed to constructor = " + googlePublicKey + ", callbacks = " + callbackObject);

        mGameObjectName = gameObjectName;
        mPublicKey = googlePublicKey;
        // The activity current at construction is kept for getMetadata and for building the
        // client.
        mContext = getContext();
        // Each bridge makes its own pool, and every request from executeServiceRequest runs on it.
        mExecutor = Executors.newFixedThreadPool(POOL_SIZE);
        mBillingUtils = new BillingUtils(callbackObject);

        // The key comes from the argument first and the manifest second. If both are empty,
        // mPublicKey stays null and every purchase() answers with error 5.
        if(isPublicKeyEmpty())
        {
            Log.w(LOG_TAG, "GooglePublicKey is undefined. Falling back to GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY in androidmanifest.xml");
            // getMetadata reads through mContext, which is why mContext is assigned above. With no
            // activity, the NullPointerException is caught and this yields null.
            mPublicKey = getMetadata("GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY");
            Log.d(LOG_TAG, "Public key from android manifest = " + mPublicKey);
        }

        // Create the client with PurchasesUpdatedListener
        mGooglePlayBillingListener = new GooglePlayBillingListener(this, gameObjectName, mPublicKey, mBillingUtils);
        // The billing library requires pending-purchase support to be enabled before build(). All
        // purchase, consume and acknowledge results go to the same listener. Without an activity
        // no client is built, and the invalid-initialization flag refuses every request.
        if (mContext != null) {
            mBillingClient = BillingClient.newBuilder(mContext).setListener(mGooglePlayBillingListener).enablePendingPurchases().build();
        }
    }
    // endregion

    // region +++++JSON objects wrapper.+++++
    void setBillingClient(BillingClient billingClient)
    {
        // Replaces the constructor's client, and isReady and every request use the replacement
        // from then on. It does not clear mInitializationParametersInvalid, so an invalid bridge
        // stays unready.
        mBillingClient = billingClient;
    }

    JSONObject toJSONObject(String jsonString) throws JSONException
    {
        // A malformed string throws JSONException. The callers' catch blocks report it to Unity as
        // a native exception.
        return new JSONObject(jsonString);
    }

    JSONArray toJSONArray(String jsonArrayString) throws JSONException
    {
        // A payload that is not a JSON array throws JSONException here, and getProductDetailsAsync
        // reports it as a native exception on the products callback.
        return new JSONArray(jsonArrayString);
    }
    // endregion

    // region +++++Initialization helpers.+++++
    public void startServiceConnection() {
        // An invalid bridge only logs. Unity gets no initialization message in this case.
        if (mInitializationParametersInvalid) {
            Log.e(LOG_TAG, "Either gameObjectName is null or there is no activity present. startServiceConnection failed.");
            return;
        }

        // When the client is already connected, no new connection is started. The success message
        // is sent again, so each call produces one initialization reply.
        if (isReady())
        {
            // Service is already Running
            Log.i(LOG_TAG, "Service is already connected. Attempting to send sendInitializationMessage()");
            sendInitializationMessage();
            return;
        }

        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        mBillingClient.startConnection(new BillingClientStateListener()
        {
            // Runs once per startConnection, carrying the setup result code.
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                int responseCode = result.getResponseCode();
                Log.d(LOG_TAG, "Setup finished. Response code: " + responseCode);

                // Recorded whatever the response code, so the diagnostics can tell whether setup
                // ever finished.
                mDiagnosticServiceConnectedCalled = true;
                if (responseCode == BillingClient.BillingResponseCode.OK)
                {
                    mDiagnosticIsServiceConnected = true;
                    Log.d(LOG_TAG, "Setup successful. Billing Response OK. Calling sendInitializationMessage().");
                    sendInitializationMessage();

                    // A success after a recorded disconnect (or destroy) is logged as 10012. A
                    // first success is logged as 10013, and both carry the diagnostics string.
                    if (mDiagnosticServiceDisconnectedCalled) {
                        UnityHelper.UnitySendLogMessage(mGameObjectName, mBillingUtils.OnIAPNativeLogCallback, LOG_TAG,
                                Log.DEBUG, 10012, getDiagnostics());

                        mDiagnosticServiceDisconnectedCalled = false; // reset to be sure
                    } else {
                        UnityHelper.UnitySendLogMessage(mGameObjectName, mBillingUtils.OnIAPNativeLogCallback, LOG_TAG,
                                Log.DEBUG, 10013, getDiagnostics());
                    }
                }
                else
                {
                    // Any non-OK setup code goes to the initialization callback as an error.
                    // Nothing here retries.
                    UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPInitializationCallback, responseCode);
                }

                // Kept after the messages are sent.
                mBillingClientResponseCode = responseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                mDiagnosticIsServiceConnected = false;
                mDiagnosticServiceDisconnectedCalled = true;

                UnityHelper.UnitySendLogMessage(mGameObjectName, mBillingUtils.OnIAPNativeLogCallback, LOG_TAG,
                        Log.DEBUG, 10011, getDiagnostics());
            }
        });
    }

    /**
     * Read fresh on each call, so it follows whichever Unity activity is current.
     */
    public static Context getContext() {
        return UnityPlayer.currentActivity;
    }
    // endregion

    // region +++++Query products and Skus.+++++
    public void getProductDetailsAsync(String payload){

        Log.d(LOG_TAG, "getProductDetailsAsync:: payload = " + payload);

        // Answers with 10010 and the diagnostics, leaving the cached product lists as they were.
        if (!isReady()) {
            Log.d(LOG_TAG, "getProductDetailsAsync:: Billing client is null or not ready");
            UnityHelper.UnitySendErrorWithDiagnostics(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback,
                    10010,
                    getDiagnostics());
            return;
        }

        try{
            Log.d(LOG_TAG, "getProductDetailsAsync:: Inside try block");

            final List<String> productIdsList = new ArrayList<String>();
            // The payload is a JSON array of product IDs, for example ["coins_100","vip_month"].
            // Each entry goes into productIdsList, which both queries share.
            JSONArray productIds = toJSONArray(payload);

            for(int i = 0;i < productIds.length(); i++){
                Log.d(LOG_TAG, "getProductDetailsAsync:: current product id: " + productIds.getString(i));
                productIdsList.add(productIds.getString(i));
            }

            // If productIds list is empty, no need to query, return.
            if(productIdsList.size() == 0){
                Log.d(LOG_TAG, "getProductDetailsAsync: nothing to query");
                Map<String, Object> eventData = new HashMap<>();
                // The empty case returns before the clear below, so it replies with "products" set
                // to null and keeps the previous cache, which purchase() can still use.
                eventData.put("products", null);
                UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, eventData);
                return;
            }

            // Clear previous product details, and the handshake flags that an earlier call left
            // set when one of its two queries failed.
            mAvailableProducts.clear();
            // The SKU list and its flag are reset too, so a later fallback query starts from
            // empty.
            mAvailableSkus.clear();
            mQueryProductsComplete = false;
            mQuerySkusComplete = false;

            // The same ID list is queried once as INAPP and once as SUBS. IDs of the other type
            // just come back absent from that query's result.
            BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
            // If Product Details are not supported on this version of play library, fall back to Skudetails.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                // Fallback INAPP query. It only posts querySkuDetailsAsync, and the result arrives
                // in the callback below.
                Runnable querySkuProductsRequest = () -> {
                    SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
                    skuDetailsParams.setSkusList(productIdsList).setType(BillingClient.SkuType.INAPP);

                    // query the iap skus
                    mBillingClient.querySkuDetailsAsync(skuDetailsParams.build(),
                            (skuBillingResult, skuDetailsList) -> {
                                final int responseCode = skuBillingResult.getResponseCode();
                                if (responseCode == BillingClient.BillingResponseCode.OK) {
                                    // Both fallback callbacks append to the same list, so the
                                    // message built next holds every SKU found so far, not just
                                    // this query's.
                                    mAvailableSkus.addAll(skuDetailsList);
                                    JSONArray jsonProducts = new JSONArray();
                                    Log.d(LOG_TAG, "getItemSkus:: Response OK.");
                                    for (SkuDetails currentSkuDetails : mAvailableSkus) {
                                        JSONObject skuDetails = BillingUtils.SkuDetailsToJSONObject(currentSkuDetails);
                                        Log.d(LOG_TAG, "getItemSkus: CurrentSkuDetails description =  " + currentSkuDetails.getDescription());

                                        // A SKU that SkuDetailsToJSONObject cannot convert is left
                                        // out of the reply but stays in mAvailableSkus for
                                        // purchase().
                                        if (skuDetails != null) {
                                            jsonProducts.put(skuDetails);
                                        }
                                    }

                                    Map<String, Object> eventData = new HashMap<>();
                                    eventData.put("products", jsonProducts);

                                    Log.d(LOG_TAG, "INAPP items = " + skuDetailsList.toString());

                                    // Same first-sets, second-sends handshake as the
                                    // ProductDetails path. The first OK callback sets the flag and
                                    // sends nothing, and the second clears it and sends the
                                    // combined list.
                                    if (mQuerySkusComplete) {
                                        mQuerySkusComplete = false;
                                        Log.d(LOG_TAG, "getItemSkusquery::Inside queryInAppRequest. Request 2 out of 2. Available skus = " + mAvailableSkus.toString());
                                        UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, eventData);
                                    } else {
                                        mQuerySkusComplete = true;
                                        Log.d(LOG_TAG, "getItemSkus:: Inside queryInAppRequet. Request 1 out of" +
                                                " 2. Items for INAPP = " + skuDetailsList.toString());
                                    }
                                } else {
                                    Log.d(LOG_TAG, "getItemSkus:: Response not OK. responseCode = " + responseCode);
                                    // The error is sent at once and the flag is left unchanged. If
                                    // INAPP fails and SUBS then succeeds, SUBS finds the flag
                                    // false, sets it and sends nothing, so Unity gets only this
                                    // error. If both fail, Unity gets two errors.
                                    UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, responseCode);
                                }

                            }
                    );};


                // Fallback SUBS query over the same ID list. IDs that are not subscriptions are
                // absent from its result.
                Runnable querySkuSubscriptionRequest = () -> {
                    SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
                    skuDetailsParams.setSkusList(productIdsList).setType(BillingClient.SkuType.SUBS);

                    // query the subs skus
                    mBillingClient.querySkuDetailsAsync(skuDetailsParams.build(),
                            (skuBillingResult, skuDetailsList) -> {
                                final int responseCode = skuBillingResult.getResponseCode();
                                if (responseCode == BillingClient.BillingResponseCode.OK) {
                                    mAvailableSkus.addAll(skuDetailsList);
                                    JSONArray jsonProducts = new JSONArray();
                                    Log.d(LOG_TAG, "getItemSkus:: Response OK.");
                                    for (SkuDetails currentSkuDetails : mAvailableSkus) {
                                        JSONObject skuDetails = BillingUtils.SkuDetailsToJSONObject(currentSkuDetails);
                                        Log.d(LOG_TAG, "getItemSkus: CurrentSkuDetails description =  " + currentSkuDetails.getDescription());

                                        if (skuDetails != null) {
                                            jsonProducts.put(skuDetails);
                                        }
                                    }

                                    Map<String, Object> eventData = new HashMap<>();
                                    eventData.put("products", jsonProducts);

                                    if (mQuerySkusComplete) {
                                        Log.d(LOG_TAG, "getItemSkus:: Inside querySubsRequest." +
                                                " Request 2 out of 2 finished. Available skus = " + mAvailableSkus.toString());
                                        UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, eventData);
                                    } else {
                                        Log.d(LOG_TAG, "getStemSkus:: Inside querySubsRequest." +
                                                " Request 1 out of 2 finished. Items for SUBS = " + skuDetailsList.toString());
                                    }
                                    // Toggling after the check has the same effect as the INAPP
                                    // branch. The first finisher moves false to true, and the
                                    // second moves true to false after sending.
                                    mQuerySkusComplete = !mQuerySkusComplete;
                                } else {
                                    Log.d(LOG_TAG, "getItemSkus:: Response not OK. responseCode = " + responseCode);

                                    UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, responseCode);
                                }
                            }
                    );
                };

                // Both runnables go to the pool, and their callbacks may finish in either order.
                // The shared flag makes whichever finishes second send the one success reply.
                executeServiceRequest(querySkuProductsRequest);
                executeServiceRequest(querySkuSubscriptionRequest);
            } else {
                // Query product details asynchronously
                // Need to query INAPP and SUBS as two different query calls.
                Runnable queryInAppRequest = () -> {
                    // Each requested ID is tagged INAPP. The SUBS runnable below tags the same IDs
                    // SUBS.
                    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                    for (String productId : productIdsList) {
                        products.add(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.INAPP).build());
                    }
                    QueryProductDetailsParams.Builder queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder();
                    queryProductDetailsParams.setProductList(products);

                    // query the iap/subs skus
                    mBillingClient.queryProductDetailsAsync(queryProductDetailsParams.build(),
                            (productBillingResult, productDetailsList) -> {
                                final int responseCode = productBillingResult.getResponseCode();
                                if (responseCode == BillingClient.BillingResponseCode.OK) {
                                    // The INAPP and SUBS callbacks both append here, so after both
                                    // finish the list holds matches of both types, in completion
                                    // order.
                                    mAvailableProducts.addAll(productDetailsList);
                                    JSONArray jsonProducts = new JSONArray();
                                    Log.d(LOG_TAG, "getProductDetailsAsync:: Response OK.");
                                    // The reply is built from the whole cache, not just
                                    // productDetailsList, so the second callback's message covers
                                    // both queries.
                                    for (ProductDetails currentProductDetails : mAvailableProducts) {
                                        JSONObject productDetails = BillingUtils.ProductDetailsToJSONObject(currentProductDetails);
                                        Log.d(LOG_TAG, "getProductDetailsAsync: currentProductDetails description =  " + currentProductDetails.getDescription());

                                        // A product that ProductDetailsToJSONObject cannot convert
                                        // is left out of the reply but stays cached for
                                        // purchase().
                                        if (productDetails != null) {
                                            jsonProducts.put(productDetails);
                                        }
                                    }

                                    Map<String, Object> eventData = new HashMap<>();
                                    eventData.put("products", jsonProducts);

                                    Log.d(LOG_TAG, "INAPP items = " + String.valueOf(productDetailsList));

                                    // The INAPP and SUBS callbacks share this flag. Whichever
                                    // finishes first finds it false, sets it and sends nothing.
                                    // The second finds it true, clears it and sends the success
                                    // message, so Unity gets one reply per call. eventData holds
                                    // the products of both types, gathered in mAvailableProducts,
                                    // which purchase() also reads.
                                    if (mQueryProductsComplete) {
                                        mQueryProductsComplete = false;
                                        Log.d(LOG_TAG, "getProductDetailsAsyncQuery::Inside queryInAppRequest. Request 2 out of 2. Available productIds = " + mAvailableProducts.toString());
                                        UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, eventData);
                                    } else {
                                        mQueryProductsComplete = true;
                                        Log.d(LOG_TAG, "getProductDetailsAsync:: Inside queryInAppRequest. Request 1 out of" +
                                                " 2. Items for INAPP = " + String.valueOf(productDetailsList));
                                    }
                                } else {
                                    // A failed query sends its error at once and does not touch
                                    // the shared flag; the next call clears it.
                                    Log.d(LOG_TAG, "getProductDetailsAsync:: Response not OK. responseCode = " + responseCode);
                                    UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, responseCode);
                                }

                            }
                    );};


                // Same as queryInAppRequest, but each ID is tagged SUBS.
                Runnable querySubscriptionRequest = () -> {
                    List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                    for (String productId : productIdsList) {
                        products.add(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.SUBS).build());
                    }

                    QueryProductDetailsParams.Builder queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder();
                    queryProductDetailsParams.setProductList(products);
                    // query the iap/subs skus
                    mBillingClient.queryProductDetailsAsync(queryProductDetailsParams.build(),
                            (productBillingResult, productDetailsList) -> {
                                final int responseCode = productBillingResult.getResponseCode();
                                if (responseCode == BillingClient.BillingResponseCode.OK) {
                                    mAvailableProducts.addAll(productDetailsList);
                                    JSONArray jsonProducts = new JSONArray();
                                    Log.d(LOG_TAG, "getProductDetailsAsync:: Response OK.");
                                    for (ProductDetails currentProductDetails : mAvailableProducts) {
                                        JSONObject productDetails = BillingUtils.ProductDetailsToJSONObject(currentProductDetails);
                                        Log.d(LOG_TAG, "getProductDetailsAsync: currentProductDetails description =  " + currentProductDetails.getDescription());

                                        if (productDetails != null) {
                                            jsonProducts.put(productDetails);
                                        }
                                    }

                                    Map<String, Object> eventData = new HashMap<>();
                                    eventData.put("products", jsonProducts);

                                    // A true flag means the INAPP callback finished first, so this
                                    // callback sends the combined list.
                                    if (mQueryProductsComplete) {
                                        Log.d(LOG_TAG, "getProductDetailsAsync:: Inside querySubsRequest." +
                                                " Request 2 out of 2 finished. Available productIds = " + mAvailableProducts.toString());
                                        UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, eventData);
                                    } else {
                                        Log.d(LOG_TAG, "getProductDetailsAsync:: Inside querySubsRequest." +
                                                " Request 1 out of 2 finished. Items for SUBS = " + String.valueOf(productDetailsList));
                                    }
                                    // Toggling resets the flag to false after the second finisher
                                    // sends. If this callback came first, it sets the flag for the
                                    // INAPP one.
                                    mQueryProductsComplete = !mQueryProductsComplete;
                                } else {
                                    Log.d(LOG_TAG, "getProductDetailsAsync:: Response not OK. responseCode = " + responseCode);

                                    UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, responseCode);
                                }
                            }
                    );
                };

                // executeServiceRequest checks readiness again. A runnable it does not run sends
                // no message, so Unity gets no reply if the client dropped in between.
                executeServiceRequest(queryInAppRequest);
                executeServiceRequest(querySubscriptionRequest);
            }
        }
        catch(Exception e){
            // This covers parse errors and anything thrown while setting up the runnables.
            // Exceptions inside the runnables happen later on pool threads and are not caught
            // here.
            Log.e(LOG_TAG, "getProductDetailsAsync::Inside catch block. Exception code = Exception occurred during purchase", e);
            UnityHelper.UnitySendNativeException(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, e, getDiagnostics());
        }

    }
    // endregion

    // region +++++Purchasing+++++
    public void purchase(String payload, String sku, String itemType)
    {
        // region +++++Take in arguments & verify the native Android library is all good.+++++
        // region +++++Preverify public key.+++++
        if (isPublicKeyEmpty()) {
            // The key is checked before readiness, so a missing key gives error 5 even when the
            // client is disconnected.
            Log.d(LOG_TAG, "purchase:: Inside purchase. Public key is empty or null.");
            UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback,
                    5, "Google Public Key is either null or empty.");
            return;
        }

        Log.d(LOG_TAG, "purchase:: Initializing purchase flow.");

        // Only the readiness failure gets 10010. Everything after this point runs on a pool
        // thread, and the call returns before the billing flow starts.
        if (!isReady())
        {
            Log.d(LOG_TAG, "purchase:: Aborting purchase flow. Billing Client is null.");
            UnityHelper.UnitySendErrorWithDiagnostics(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback,
                    10010, getDiagnostics());
            return;
        }
        // endregion

        executeServiceRequest(() -> {
            // region ++++++++++Extract product ID and request ID from payload.+++++
            try {
                // The payload is an object such as {"product_id":"coins_100","request_id":"r1"}. A
                // missing key throws JSONException, which the catch below reports as a native
                // exception.
                final JSONObject jsonPayload = toJSONObject(payload);
                final String productID = jsonPayload.getString("product_id");
                final String requestID = jsonPayload.getString("request_id");
                // endregion

                // region +++++Verify product is good.+++++
                Log.d(LOG_TAG, "purchase:: Inside try block.");

                // The activity is read when the runnable runs, not from mContext. If it is null,
                // setIntent throws and the catch below reports the exception.
                Activity activity = UnityPlayer.currentActivity;
                // Reset the activity intent before launching the billing flow.
                activity.setIntent(new Intent());

                BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder();
                BillingFlowParams billingFlowParams;

                // The same feature check as getProductDetailsAsync, so the cache searched here is
                // the one that query filled on this client.
                BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
                // If Product Details are not supported on this version of play library, fall back to Skudetails.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // The match ignores case. If the products were never queried, or the ID was
                    // not returned, this is null and Unity gets error 5.
                    SkuDetails productDetail = getSkuDetailsFromList(mAvailableSkus, productID);

                    if (productDetail == null) {
                        Log.d(LOG_TAG, "purchase:: Inside try block. Skudetails is null. Something went wrong creating instance of Skudetails");
                        UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback,
                                5);
                        return;
                    }
                    paramsBuilder.setSkuDetails(productDetail);
                    // request_id is attached to the purchase as its account identifier.
                    paramsBuilder.setObfuscatedAccountId(requestID);
                    billingFlowParams = paramsBuilder.build();

                } else {
                    // The lookup ignores case and returns the first match in completion order of
                    // the INAPP and SUBS queries.
                    ProductDetails productDetail = getProductDetailsFromList(mAvailableProducts, productID);

                    if (productDetail == null) {
                        Log.d(LOG_TAG, "purchase:: Inside try block. ProductDetails is null. Something went wrong creating instance of ProductDetails");
                        UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback,
                                5);
                        return;
                    }
                    BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetail);

                    // Subscriptions need an offer token
                    if (productDetail.getProductType().equalsIgnoreCase(BillingClient.ProductType.SUBS)) {
                        // A null offer list gives error 10000 with the product ID. A non-null
                        // empty list makes get(0) below throw, and the catch reports that as a
                        // native exception.
                        if (productDetail.getSubscriptionOfferDetails() == null) {
                            UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback,
                                    10000,
                                    "Could not find any subscription offers for product: " + productID);
                            return;
                        }
                        // todo add support to be able to pass in offerId rather than getting the default first item.

                        productDetailsParamsBuilder.setOfferToken(productDetail.getSubscriptionOfferDetails().get(0).getOfferToken());
                    }

                    // Exactly one product goes into each billing flow.
                    billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(Collections.singletonList(productDetailsParamsBuilder.build()))
                            .setObfuscatedAccountId(requestID)
                            .build();
                }

                // Launch purchase flow.
                int responseCode = mBillingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
                // An OK launch sends nothing here. The purchase outcome arrives later at the
                // PurchasesUpdatedListener the client was built with.
                Log.d(LOG_TAG, "purchase:: Inside try block after launchBillingFlow. Response code = " + responseCode);
                // A failed launch reports its response code on the purchase callback.
                if( responseCode != BillingClient.BillingResponseCode.OK) {
                    UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, responseCode);
                }
                // endregion
            } catch (Exception e) {
                // Runs on the pool thread. JSON, lookup and launch exceptions all become
                // native-exception messages on the purchase callback.
                Log.d(LOG_TAG, "purchase:: Inside catch block");
                Log.e(LOG_TAG, "Exception occurred during purchase", e);
                UnityHelper.UnitySendNativeException(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, e, getDiagnostics());
            }
        });
    }

    public void acknowledgeUserPurchase(AcknowledgePurchaseParams params)
    {
        Log.d(LOG_TAG, "acknowledgeUserPurchase:: acknowledging user purchase");
        // No readiness message is sent. If the client is not ready, executeServiceRequest drops
        // the runnable, and Unity hears nothing from this call. The result goes to the listener as
        // its acknowledge response.
        executeServiceRequest(() -> mBillingClient.acknowledgePurchase(params, mGooglePlayBillingListener));
    }

    public void consumeAsync(String payload)
    {
        try
        {
            Log.d(LOG_TAG, "Consuming products with payload=" + payload);
            // The payload is an object such as {"token":"...","itemType":"inapp"}. A missing key
            // throws and is reported on the finish-purchase callback.
            JSONObject jsonMessage = toJSONObject(payload);

            final String token = jsonMessage.getString("token");
            final String itemType = jsonMessage.getString("itemType");

            // This check comes before readiness, so subscriptions report success with their token
            // even while disconnected.
            if(BillingClient.SkuType.SUBS.equals(itemType)){
                // Subscriptions are not consumed, so just report success here.
                Log.d(LOG_TAG, "consumeAsync:: Item is of type SUBS. Returning success to c#.");
                Map<String, Object> eventData = new HashMap<>();
                eventData.put("token", token);
                UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, eventData);
                return;
            }

            // Only non-subscription items need the connection. A not-ready client gets 10010 with
            // diagnostics.
            if (!isReady())
            {
                UnityHelper.UnitySendErrorWithDiagnostics(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback,
                        10010, getDiagnostics());
                return;
            }

            executeServiceRequest(() -> {
                    // The consume result, including the token, reaches the listener as its consume
                    // response.
                    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
                    mBillingClient.consumeAsync(consumeParams, mGooglePlayBillingListener);
            });
        }
        catch (Exception exp)
        {
            Log.e(LOG_TAG, "Exception occurred during purchase", exp);
            UnityHelper.UnitySendNativeException(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, exp, getDiagnostics());
        }
    }
    // endregion

    // region +++++Query past transactions+++++
    public void getPurchases()
    {
        // Both the INAPP and SUBS purchases end up in mGooglePlayBillingListener.processPurchases.
        // If the client is not ready, nothing is queried and the error is sent.
        if (!isReady()) {
            UnityHelper.UnitySendErrorWithDiagnostics(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback,
                    10010, getDiagnostics());
            return;
        }
        // The combined INAPP and SUBS result goes to onQueryPurchasesFinished, which forwards it
        // or reports the error.
        executeServiceRequest(() -> getPurchasesResult(this::onQueryPurchasesFinished));
    }
    // endregion

    // region +++++Reclaim+++++
    public void reclaim()
    {
        // Not ready gives 10010 on the restore callback, and no query runs.
        if (!isReady()) {
            UnityHelper.UnitySendErrorWithDiagnostics(mGameObjectName, mBillingUtils.OnIAPRestorePurchaseCallback,
                    10010, getDiagnostics());
            return;
        }
        executeServiceRequest(() ->
                getPurchasesResult((purchasesResult) -> {
                    Map<String, Object> eventData = new HashMap<>();
                    // This is the INAPP query's code. A SUBS failure does not change it (see
                    // getPurchasesResult).
                    eventData.put("RESPONSE_CODE", purchasesResult.getResponseCode());

                    Map<String, String> receipts = new HashMap<>();
                    // Receipts are keyed by signature, with each purchase's original JSON as the
                    // value.
                    for (Purchase purchase : purchasesResult.getPurchasesList()) {
                        receipts.put(purchase.getSignature(), purchase.getOriginalJson());
                    }

                    eventData.put("receipts", receipts);
                    // The receipts map goes out on both paths. An error reply still carries
                    // whatever purchases came back.
                    if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPRestorePurchaseCallback, eventData);
                    }
                    else
                    {
                        UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPRestorePurchaseCallback, purchasesResult.getResponseCode(), eventData);
                    }
                })
        );
    }
    // endregion

    // region +++++Helper methods+++++

    protected void executeServiceRequest(Runnable runnable)
    {
        // Requests only run while the billing client is ready.
        if (isReady()) {
            // The runnable runs later on a pool thread, so the caller returns before the billing
            // call is made. When not ready, nothing runs and nothing is reported from here.
            mExecutor.execute(runnable);
        }
    }

    private boolean isPublicKeyEmpty()
    {
        // Null and "" both count as empty. Whitespace does not.
        return mPublicKey == null || mPublicKey.length() == 0;
    }

    /**
     * Interface that defines the response of iap and subs product queries.
     */
    private interface GetPurchaseResultListener {
        /**
         * Called exactly once per getPurchasesResult, with the INAPP code and the combined
         * purchase list.
         */
        void onGetPurchaseResultResponse(final PurchasesResult purchasesResult);
    }

    /**
     * For Retrieving in App and Subscription Product purchases.
     */
    private void getPurchasesResult(GetPurchaseResultListener getPurchaseResultListener){
        // The start time lets both callbacks log the elapsed time since the INAPP query began.
        final long queryPurchaseResultStartTimeMillis = System.currentTimeMillis();
        // INAPP is queried first. The SUBS query starts only from inside its callback, so the two
        // run one after the other.
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        mBillingClient.queryPurchasesAsync(queryPurchasesParams, (result, purchases) -> {
            Log.i(LOG_TAG, "getPurchaseResultForPurchases::Querying purchases elapsed time: " + (System.currentTimeMillis() - queryPurchaseResultStartTimeMillis) + "ms");

            // If there are subscriptions supported, we add subscription rows as well
            if (areSubscriptionsSupported()) {
                QueryPurchasesParams querySubscriptionsParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
                mBillingClient.queryPurchasesAsync(querySubscriptionsParams, (subscriptionResult, subscriptionPurchaseList) -> {
                    Log.i(LOG_TAG, "getPurchaseResultForPurchases::Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - queryPurchaseResultStartTimeMillis) + "ms");
                    Log.i(LOG_TAG, "getPurchaseResultForPurchases::Querying subscriptions result code: " + subscriptionResult.getResponseCode());

                    if (subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // SUBS purchases are appended to the INAPP list. A SUBS error is only
                        // logged, so Unity sees INAPP purchases with an OK code.
                        purchases.addAll(subscriptionPurchaseList);
                    } else {
                        Log.e(LOG_TAG, "getPurchaseResultForPurchases::Got an error response trying to query subscription purchases. Response code = " + subscriptionResult.getResponseCode());
                    }

                    // The code passed on is always the INAPP one. For example, INAPP OK plus SUBS
                    // error gives OK with only the INAPP purchases.
                    getPurchaseResultListener.onGetPurchaseResultResponse(new PurchasesResult(result.getResponseCode(), purchases));
                });
            } else if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.i(LOG_TAG, "getPurchaseResultForPurchases::Skipped subscription purchases query since they are not supported");
                // Without subscription support, the INAPP result goes through as it is. This
                // branch and the else below differ only in their log line.
                getPurchaseResultListener.onGetPurchaseResultResponse(new PurchasesResult(result.getResponseCode(), purchases));
            } else {
                Log.w(LOG_TAG, "getPurchaseResultForPurchases:: Got an error response code: " + result.getResponseCode());
                getPurchaseResultListener.onGetPurchaseResultResponse(new PurchasesResult(result.getResponseCode(), purchases));
            }
        });


    }

    protected boolean isReady()
    {
        // All three must hold: a client exists, the client reports ready, and the constructor
        // found valid arguments.
        boolean isReady = mBillingClient != null && mBillingClient.isReady() && !mInitializationParametersInvalid;

        if(!isReady){
                // Every false check logs the full diagnostics string, which itself queries
                // subscription support on the client.
                Log.w(LOG_TAG, getDiagnostics());
        }

        return isReady;
    }

    private ProductDetails getProductDetailsFromList(List<ProductDetails> productDetailsList, String productId)
    {
        // An empty cache, as before any product query, returns null, and purchase() turns that
        // into error 5.
        if(productDetailsList.isEmpty())
        {
            return null;
        }

        for (ProductDetails currentProductDetails : productDetailsList)
        {
            // IDs match ignoring case, so "Coins_100" finds "coins_100". If a product appears
            // twice, the first in list order wins.
            if(currentProductDetails.getProductId().equalsIgnoreCase(productId))
            {
                return currentProductDetails;
            }
        }

        return null;
    }

    private SkuDetails getSkuDetailsFromList(List<SkuDetails> skuDetailsList, String productId)
    {
        if(skuDetailsList.isEmpty())
        {
            return null;
        }

        for (SkuDetails currentSkuDetails : skuDetailsList)
        {
            // Same rule as getProductDetailsFromList: ignore case, first match wins.
            if(currentSkuDetails.getSku().equalsIgnoreCase(productId))
            {
                return currentSkuDetails;
            }
        }

        return null;
    }

    private void onQueryPurchasesFinished(PurchasesResult result) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(LOG_TAG, "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("no_transaction", true);

            UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback,
                    result.getResponseCode(), eventData);
            return;
        }

        Log.d(LOG_TAG, "Query inventory was successful.");
        // The code passed is fixed to OK, since only OK results reach this line, together with the
        // combined INAPP and SUBS list.
        mGooglePlayBillingListener.processPurchases(BillingClient.BillingResponseCode.OK, result.getPurchasesList());
    }

    /**
     * Checks support for subscriptions.
     */
    public boolean areSubscriptionsSupported()
    {
        // It reads mBillingClient directly, so callers must already have a client. Here it is only
        // reached from inside a billing callback.
        final BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(LOG_TAG, "areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    private void sendInitializationMessage() {
        // It checks the client itself rather than isReady, so no diagnostics are logged here.
        // Callers have already returned when the arguments were invalid.
        if(mBillingClient != null && mBillingClient.isReady()) {
            Log.d(LOG_TAG, "'INAPP' purchase is supported = true");
            UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPInitializationCallback, null);
        } else {
            // A client that is not ready gets 10003 with a fixed message.
            UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPInitializationCallback,
                    10003, "Billing is not supported.");
        }
    }

    private String getDiagnostics()
    {
        boolean isBillingClientNull = mBillingClient == null;
        // Builds one bracketed line. The subscription entry prints the BillingResult returned by
        // isFeatureSupported, and entries needing a client print false when it is null.
        return "[onServiceConnected invoked: " + mDiagnosticServiceConnectedCalled +
                ", onServiceDisconnected invoked: " + mDiagnosticServiceDisconnectedCalled +
                ", serviceConnected: " + mDiagnosticIsServiceConnected +
                ", initializationParametersInvalid: " + mInitializationParametersInvalid +
                ", subscription supported check: " + (isBillingClientNull ? false : mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)) +
                ", Billing client is null: " + isBillingClientNull +
                ", Billing client is ready: " + (isBillingClientNull ? false : mBillingClient.isReady()) + "]";
    }

    public void destroy()
    {
        Log.d(LOG_TAG, "Destroying the billing client.");
        // Marking a disconnect means a later successful setup logs 10012 instead of 10013.
        mDiagnosticServiceDisconnectedCalled = true;

        // The connection is ended only when the client reports ready. A client that is absent or
        // not ready is left as it is.
        if (mBillingClient != null && mBillingClient.isReady())
        {
            mBillingClient.endConnection();
            mDiagnosticIsServiceConnected = false;
        }
    }

    private String getMetadata(String key) {
        try {
            // Reads the application's meta-data bundle through mContext, so it needs the activity
            // stored at construction.
            ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            // An app without a meta-data block has a null bundle. The NullPointerException below
            // then makes this return null, and a missing key also gives null.
            return bundle.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Failed to load meta-data, NameNotFound", e);
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "Failed to load meta-data, NullPointer", e);
        }
        return null;
    }

    /**
     * Holds the INAPP response code and the combined INAPP and SUBS purchase list, so one value
     * reaches the result listener.
     */
    private static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        public PurchasesResult(int responseCode, List<Purchase> purchaseList) {
            this.responseCode = responseCode;
            this.purchasesList = purchaseList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
    // endregion
}
