package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives the billing client's purchase, consume and acknowledge results for a
 * GooglePlayBillingBridge and answers Unity. Each purchase is sent to Unity only once its
 * signature checks out against the public key the bridge hands in.
 */
public class GooglePlayBillingListener implements PurchasesUpdatedListener, ConsumeResponseListener,
        AcknowledgePurchaseResponseListener {
    private static final String LOG_TAG = "GooglePlayBillingListener";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /** The code of a purchase refused because its signature does not match the public key. */
    public static final int SIGNATURE_VERIFICATION_FAILED = 10002;

    private final GooglePlayBillingBridge mBridge;
    private final String mGameObjectName;
    private final String mPublicKey;
    private final BillingUtils mBillingUtils;

    public GooglePlayBillingListener(GooglePlayBillingBridge bridge, String gameObjectName, String publicKey,
                                     BillingUtils billingUtils) {
        mBridge = bridge;
        mGameObjectName = gameObjectName;
        mPublicKey = publicKey;
        mBillingUtils = billingUtils;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(LOG_TAG, "onPurchasesUpdated:: response code = " + billingResult.getResponseCode());
        processPurchases(billingResult.getResponseCode(), purchases);
    }

    /**
     * Answers the purchase callback for a purchase result or a query of owned purchases. A code
     * other than OK is sent as an error with that code. With OK, each purchase with a valid
     * signature is sent on its own success reply (and acknowledged if it is purchased and not yet
     * acknowledged), each other purchase is refused with SIGNATURE_VERIFICATION_FAILED, and an
     * empty list gets one success reply with {"no_transaction": true}.
     */
    public void processPurchases(int code, List<Purchase> purchases) {
        if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(LOG_TAG, "processPurchases:: user cancelled the purchase flow.");
            UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, code,
                    "User cancelled the purchase.");
            return;
        }
        if (code != BillingClient.BillingResponseCode.OK) {
            Log.w(LOG_TAG, "processPurchases:: purchase failed. Response code = " + code);
            UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, code);
            return;
        }
        if (purchases == null || purchases.isEmpty()) {
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("no_transaction", true);
            UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, eventData);
            return;
        }

        for (Purchase purchase : purchases) {
            if (!verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                Log.w(LOG_TAG, "processPurchases:: signature verification failed. Purchase=" + purchase.getOriginalJson());
                UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback,
                        SIGNATURE_VERIFICATION_FAILED, "Purchase signature verification failed.");
                continue;
            }

            Map<String, Object> eventData = new HashMap<>();
            eventData.put(GooglePlayBillingBridge.KEY_INAPP_PURCHASE_DATA, purchase.getOriginalJson());
            eventData.put(GooglePlayBillingBridge.KEY_INAPP_DATA_SIGNATURE, purchase.getSignature());
            eventData.put(GooglePlayBillingBridge.KEY_INAPP_PURCHASE_STATE, purchase.getPurchaseState());
            UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, eventData);

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                mBridge.acknowledgeUserPurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build());
            }
        }
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        int code = billingResult.getResponseCode();
        Log.d(LOG_TAG, "onConsumeResponse:: response code = " + code + ", token = " + purchaseToken);
        if (code == BillingClient.BillingResponseCode.OK) {
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("token", purchaseToken);
            UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, eventData);
        } else {
            UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, code);
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Unity is not told: the purchase itself was already sent. A failed acknowledge is logged.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(LOG_TAG, "onAcknowledgePurchaseResponse:: purchase acknowledged.");
        } else {
            Log.w(LOG_TAG, "onAcknowledgePurchaseResponse:: acknowledge failed. Response code = "
                    + billingResult.getResponseCode());
        }
    }

    /**
     * The RSA (SHA1withRSA) check of the signed data against the base64 X.509 public key. A
     * missing key or signature, or one that cannot be decoded, fails the check.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(LOG_TAG, "verifyPurchase:: the signature could not be checked", e);
            return false;
        }
    }
}
