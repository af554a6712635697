/*
 * Tests GooglePlayBillingBridge against a stub BillingClient whose catalogue, owned purchases,
 * response codes and next purchase result each test sets. setUp resets the stub, loads two
 * one-time products and two subscriptions, only one of them with an offer, and creates the RSA key
 * pair once. connected builds a bridge, starts the connection and consumes the initialization and
 * log replies, so later takes see only the replies to the call under test. Purchases are signed
 * with the test key, so the bridge's signature check passes for them and fails once their JSON is
 * changed. Acknowledgement can happen after the reply, so tests poll for it instead of asserting
 * at once.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;
import static inapppurchase.meldelix.com.androidbillingpluginlibrary.GooglePlayBillingBridge.*;
import static inapppurchase.meldelix.com.androidbillingpluginlibrary.UnityReplies.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingBridgeTest {
    /**
     * Callback method names that the replies arrive on.
     */
    private static final String INIT = "OnIAPInitializationCallback", LOG = "OnIAPNativeLogCallback",
            PRODUCTS = "OnIAPGetProductsCallback", PURCHASE = "OnIAPPurchaseCallback",
            FINISH = "OnIAPFinishPurchaseCallback", RESTORE = "OnIAPRestorePurchaseCallback";
    /**
     * Purchase arguments for the one-time product "gems".
     */
    private static final String GEMS = "{\"product_id\":\"gems\",\"request_id\":\"r1\"}";
    /**
     * Expected product JSON; it is compared as a string, so key order matters.
     */
    private static final String GEMS_JSON = "{\"title\":\"Gems\",\"description\":\"100 gems\",\"price\":\"$0.99\",\"product_id\":\"gems\",\"product_type\":\"inapp\"}";
    private static final String VIP_JSON = "{\"title\":\"VIP\",\"description\":\"Monthly\",\"price\":\"$4.99\",\"product_id\":\"vip\",\"product_type\":\"subs\"}";
    /**
     * The only subscription with an offer; "club" has none, which the purchase tests rely on.
     */
    private static final ProductDetails VIP = new ProductDetails("vip", "subs", "VIP", "Monthly", "$4.99", "offer-1");
    private static KeyPair keys;

    @Before
    public void setUp() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        clear();
        BillingClient.reset();
        BillingClient.setCatalogue(new ProductDetails("gems", "inapp", "Gems", "100 gems", "$0.99"), VIP,
                new ProductDetails("club", "subs", "Club", "No offer", "$1.99"));
        // Generating an RSA key is slow, so the static pair is made once and shared by all tests.
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        }
    }

    private static String publicKey() {
        // The public key in its standard X.509 encoding, as Base64 text.
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    private static GooglePlayBillingBridge connected(String publicKey) throws Exception {
        GooglePlayBillingBridge bridge = new GooglePlayBillingBridge(GO, publicKey, "{}");
        bridge.startServiceConnection();
        // A successful connection replies with null data, then logs with code 10013 under the tag
        // GooglePlayBilling.
        assertTrue(take(INIT, "success", 0).isNull("data"));
        assertEquals("GooglePlayBilling", take(LOG, "log", 10013).getJSONObject("data").getString("tag"));
        return bridge;
    }

    /** A purchase signed by the test's own key, as the store would sign it. */
    private static Purchase signed(String token, int state, boolean acknowledged) throws Exception {
        String json = "{\"productId\":\"gems\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":" + state
                + ",\"acknowledged\":" + acknowledged + "}";
        // Signs the exact UTF-8 bytes of the JSON, so changing any character breaks verification.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
    }

    private static void awaitAcknowledged(String token) throws Exception {
        // Polls for up to 100 × 50 ms = 5 s, matching the reply timeout in UnityReplies.
        for (int i = 0; i < 100 && !BillingClient.getAcknowledgedTokens().contains(token); i++) {
            Thread.sleep(50);
        }
        // Exactly this token: none acknowledged more than once and no other purchase acknowledged.
        assertEquals(Set.of(token), BillingClient.getAcknowledgedTokens());
    }

    /** One reply, holding the products of both types. */
    private static void assertOneReplyOfGemsAndVip() throws Exception {
        JSONArray products = data(PRODUCTS).getJSONArray("products");
        Set<String> sent = new HashSet<>();
        // The order of products is not fixed, so the set compares content and the length check
        // catches duplicates.
        for (int i = 0; i < products.length(); i++) {
            sent.add(products.getJSONObject(i).toString());
        }
        assertEquals(Set.of(GEMS_JSON, VIP_JSON), sent);
        assertEquals(2, products.length());
    }

    @Test
    public void connectionLogsDisconnectReconnectAndDestroy() throws Exception {
        GooglePlayBillingBridge bridge = connected(publicKey());
        // A dropped connection is logged with 10011, and every request afterwards is refused with
        // 10010.
        BillingClient.disconnectAll();
        take(LOG, "log", 10011);
        bridge.getProductDetailsAsync("[\"gems\"]"); // refused while disconnected, not left unanswered
        take(PRODUCTS, "error", 10010);
        bridge.getPurchases();
        take(PURCHASE, "error", 10010);
        bridge.reclaim();
        take(RESTORE, "error", 10010);
        // Reconnecting logs 10012 instead of the 10013 of the first connection.
        bridge.startServiceConnection();
        take(INIT, "success", 0);
        take(LOG, "log", 10012);
        bridge.startServiceConnection(); // already connected: the reply again, no log
        take(INIT, "success", 0);
        assertEquals(0, count(LOG));
        // After destroy, requests are refused until the connection is started again.
        bridge.destroy();
        bridge.consumeAsync("{\"token\":\"t\",\"itemType\":\"inapp\"}");
        take(FINISH, "error", 10010);
        bridge.startServiceConnection();
        take(INIT, "success", 0);
        take(LOG, "log", 10012);

        UnityPlayer.currentActivity = null; // before Unity has an activity: refused, no crash
        bridge = new GooglePlayBillingBridge(GO, publicKey(), "{}");
        bridge.startServiceConnection();
        bridge.getProductDetailsAsync("[\"gems\"]");
        take(PRODUCTS, "error", 10010);
        assertEquals(0, count(INIT));
    }

    @Test
    public void productsAnswerOnceForBothTypes() throws Exception {
        // Checks the conversion on its own first, so a wrong format is not mistaken for a wrong
        // query.
        assertEquals(VIP_JSON, BillingUtils.ProductDetailsToJSONObject(VIP).toString());
        GooglePlayBillingBridge bridge = connected(publicKey());
        // Run twice, so a second query still gives one combined reply.
        for (int call = 0; call < 2; call++) {
            bridge.getProductDetailsAsync("[\"gems\",\"vip\",\"unknown\"]");
            assertOneReplyOfGemsAndVip();
        }
        // An empty list still answers with success, with products null.
        bridge.getProductDetailsAsync("[]");
        assertTrue(data(PRODUCTS).isNull("products"));
        bridge.getProductDetailsAsync("gems");
        take(PRODUCTS, "exception", 10001);
        // A malformed list gives an exception and no products reply besides it.
        assertEquals(0, count(PRODUCTS));
    }

    @Test
    public void skuDetailsPathWhenProductDetailsUnsupported() throws Exception {
        // With product details unsupported, the bridge falls back to the older sku query and must
        // still give one combined reply.
        BillingClient.setFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS, false);
        GooglePlayBillingBridge bridge = connected(publicKey());
        bridge.getProductDetailsAsync("[\"gems\",\"vip\"]");
        assertOneReplyOfGemsAndVip();
        // No purchase result is set, so the stub's flow ends with USER_CANCELED.
        bridge.purchase(GEMS, "gems", "inapp"); // found among the skus, launched, ends unpaid
        take(PURCHASE, "error", USER_CANCELED);
        // On this path the offerless subscription is refused with code 5.
        bridge.purchase("{\"product_id\":\"club\",\"request_id\":\"r1\"}", "club", "subs");
        take(PURCHASE, "error", 5);
    }

    @Test
    public void paidPurchaseIsVerifiedSentAndAcknowledged() throws Exception {
        GooglePlayBillingBridge bridge = connected(publicKey());
        bridge.getProductDetailsAsync("[\"gems\"]");
        take(PRODUCTS, "success", 0);
        Purchase paid = signed("tok-1", Purchase.PurchaseState.PURCHASED, false);
        // The stub's flow returns OK with this signed purchase.
        BillingClient.setNextPurchaseResult(OK, paid);
        bridge.purchase(GEMS, "gems", "inapp");
        JSONObject data = data(PURCHASE);
        // The reply carries the store's JSON and signature unchanged, for Unity to verify again.
        assertFields(data, KEY_INAPP_PURCHASE_DATA, paid.getOriginalJson(), KEY_INAPP_DATA_SIGNATURE, paid.getSignature());
        assertEquals(Purchase.PurchaseState.PURCHASED, data.getInt(KEY_INAPP_PURCHASE_STATE));
        awaitAcknowledged("tok-1");
    }

    @Test
    public void unpaidFailedOrForgedPurchasesAreRefused() throws Exception {
        GooglePlayBillingBridge bridge = connected(publicKey());
        bridge.getProductDetailsAsync("[\"gems\",\"vip\"]");
        take(PRODUCTS, "success", 0);
        bridge.purchase(GEMS, "gems", "inapp");
        take(PURCHASE, "error", USER_CANCELED);
        // The subscription with an offer reaches the flow and is canceled like the one-time
        // product.
        bridge.purchase("{\"product_id\":\"vip\",\"request_id\":\"r1\"}", "vip", "subs"); // with its offer
        take(PURCHASE, "error", USER_CANCELED);
        BillingClient.setNextPurchaseResult(SERVICE_UNAVAILABLE);
        bridge.purchase(GEMS, "gems", "inapp");
        take(PURCHASE, "error", SERVICE_UNAVAILABLE);
        Purchase paid = signed("tok-2", Purchase.PurchaseState.PURCHASED, false);
        // The signature is kept but the JSON is changed after signing, so verification fails and
        // nothing is acknowledged.
        BillingClient.setNextPurchaseResult(OK, new Purchase(paid.getOriginalJson().replace("gems", "vip"), paid.getSignature()));
        bridge.purchase(GEMS, "gems", "inapp");
        take(PURCHASE, "error", GooglePlayBillingListener.SIGNATURE_VERIFICATION_FAILED);
        assertTrue(BillingClient.getAcknowledgedTokens().isEmpty());
    }

    @Test
    public void purchaseRefusedBeforeTheFlow() throws Exception {
        // Without a connection, a purchase is refused before the flow.
        GooglePlayBillingBridge bridge = new GooglePlayBillingBridge(GO, publicKey(), "{}");
        bridge.purchase(GEMS, "gems", "inapp");
        take(PURCHASE, "error", 10010);
        bridge = connected(publicKey());
        bridge.purchase(GEMS, "gems", "inapp"); // products not queried yet
        take(PURCHASE, "error", 5);
        bridge.getProductDetailsAsync("[\"club\"]");
        take(PRODUCTS, "success", 0);
        // After its query, the offerless subscription is refused with 10000, not the 5 of the sku
        // path.
        bridge.purchase("{\"product_id\":\"club\",\"request_id\":\"r1\"}", "club", "subs");
        take(PURCHASE, "error", 10000);
        // Arguments that are not JSON give an exception reply.
        bridge.purchase("gems", "gems", "inapp");
        take(PURCHASE, "exception", 10001);
        // A bridge built with a null public key and no products queried is also refused with code
        // 5.
        connected(null).purchase(GEMS, "gems", "inapp");
        take(PURCHASE, "error", 5);
    }

    @Test
    public void consumeAnswersFinishPurchase() throws Exception {
        new GooglePlayBillingBridge(GO, publicKey(), "{}").consumeAsync("{\"token\":\"tok-9\",\"itemType\":\"subs\"}");
        assertFields(data(FINISH), "token", "tok-9"); // subscriptions: at once, even unconnected
        GooglePlayBillingBridge bridge = connected(publicKey());
        // Owned by the stub, so the first consume succeeds; after that the token is gone and the
        // second gets ITEM_NOT_OWNED.
        BillingClient.setOwnedPurchases("inapp", signed("tok-3", Purchase.PurchaseState.PURCHASED, true));
        bridge.consumeAsync("{\"token\":\"tok-3\",\"itemType\":\"inapp\"}");
        assertFields(data(FINISH), "token", "tok-3");
        bridge.consumeAsync("{\"token\":\"tok-3\",\"itemType\":\"inapp\"}");
        take(FINISH, "error", ITEM_NOT_OWNED);
        // Without itemType the request fails with an exception.
        bridge.consumeAsync("{\"token\":\"tok-3\"}");
        take(FINISH, "exception", 10001);
    }

    @Test
    public void restoreSendsOwnedPurchasesAndReclaimReceipts() throws Exception {
        GooglePlayBillingBridge bridge = connected(publicKey());
        bridge.getPurchases();
        // With nothing owned, a single success reply flags no_transaction.
        assertTrue(data(PURCHASE).getBoolean("no_transaction"));
        bridge.reclaim();
        assertEquals(0, data(RESTORE).getJSONObject("receipts").length());
        Purchase[] owned = {signed("tok-5", Purchase.PurchaseState.PURCHASED, false),
                signed("tok-6", Purchase.PurchaseState.PENDING, false), signed("tok-7", Purchase.PurchaseState.PURCHASED, true)};
        BillingClient.setOwnedPurchases("inapp", owned[0], owned[1]);
        BillingClient.setOwnedPurchases("subs", owned[2]);
        bridge.getPurchases();
        Set<String> sent = new HashSet<>();
        // One reply for each owned purchase of either type, pending ones included.
        for (int i = 0; i < 3; i++) {
            sent.add(data(PURCHASE).getString(KEY_INAPP_PURCHASE_DATA));
        }
        bridge.reclaim();
        JSONObject receipts = data(RESTORE).getJSONObject("receipts");
        for (Purchase purchase : owned) {
            assertTrue(sent.contains(purchase.getOriginalJson()));
            // Reclaim receipts map each signature to its purchase JSON.
            assertEquals(purchase.getOriginalJson(), receipts.getString(purchase.getSignature()));
        }
        awaitAcknowledged("tok-5"); // only the purchased, unacknowledged one
    }

    @Test
    public void failedStatusesCarryTheirCode() throws Exception {
        BillingClient.setResponseCode(SERVICE_UNAVAILABLE);
        new GooglePlayBillingBridge(GO, publicKey(), "{}").startServiceConnection();
        // A failed connection sends an error reply carrying the stub's response code.
        take(INIT, "error", SERVICE_UNAVAILABLE);
        BillingClient.setResponseCode(OK);
        GooglePlayBillingBridge bridge = connected(publicKey());
        BillingClient.setResponseCode(SERVICE_UNAVAILABLE);
        bridge.getProductDetailsAsync("[\"gems\"]");
        take(PRODUCTS, "error", SERVICE_UNAVAILABLE); // each type's query reports its failure
        take(PRODUCTS, "error", SERVICE_UNAVAILABLE);
        bridge.getPurchases();
        // The error reply still flags no_transaction, so Unity can end a restore.
        assertTrue(take(PURCHASE, "error", SERVICE_UNAVAILABLE).getJSONObject("data").getBoolean("no_transaction"));
        bridge.reclaim();
        // The failing code is repeated as RESPONSE_CODE inside the data.
        assertEquals(SERVICE_UNAVAILABLE, take(RESTORE, "error", SERVICE_UNAVAILABLE).getJSONObject("data").getInt("RESPONSE_CODE"));

        BillingClient.setResponseCode(OK);
        // Runs each request synchronously only once ready, so the two queries finish in a fixed
        // order.
        bridge = new GooglePlayBillingBridge(GO, publicKey(), "{}") {
            @Override
            protected void executeServiceRequest(Runnable runnable) { // in turn: a call ends before the next
                if (isReady()) {
                    runnable.run();
                }
            }
        };
        bridge.startServiceConnection();
        BillingClient.setQueryResponseCode("subs", SERVICE_UNAVAILABLE);
        bridge.getProductDetailsAsync("[\"gems\",\"vip\"]");
        take(PRODUCTS, "error", SERVICE_UNAVAILABLE); // only one type's query failed
        BillingClient.setQueryResponseCode("subs", OK);
        bridge.getProductDetailsAsync("[\"gems\",\"vip\"]");
        assertOneReplyOfGemsAndVip();
        // Nothing is left over after the combined reply.
        assertEquals(0, count(PRODUCTS));
    }
}
