/*
 * Tests AmazonBillingService against a stub PurchasingService whose catalogue, user data, receipts
 * and failure flag each test sets. setUp resets the stub, creates the service for the game object
 * GO, renames the purchase callback with setCallback and binds, which already sends the
 * initialization reply. Each request is then checked through UnityReplies: take removes a reply
 * and checks its status and code, data expects success and returns its payload. Error codes differ
 * by request, so they show which path answered.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import static inapppurchase.meldelix.com.androidbillingpluginlibrary.UnityReplies.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AmazonBillingServiceTest {
    // Unity names the purchase callback; the other callbacks keep their default names.
    private static final String PURCHASE = "OnBought";
    /**
     * Default name of the products callback.
     */
    private static final String PRODUCTS = "OnIAPGetProductsCallback";
    private AmazonBillingService service;

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        clear();
        // The stub keeps state in static fields, so it is reset before each test.
        PurchasingService.reset();
        service = new AmazonBillingService(GO);
        // The setCallback JSON maps a default callback name to the one Unity uses.
        service.setCallback("{\"OnIAPPurchaseCallback\":\"" + PURCHASE + "\"}");
        service.bindService();
    }

    private static Receipt receipt(String id, Date date) {
        // Every receipt is for the consumable "coins"; only the id and date vary.
        return new Receipt(id, "coins", ProductType.CONSUMABLE, date);
    }

    @Test
    public void bindServiceReportsSandboxMode() throws Exception {
        assertTrue(data("OnIAPInitializationCallback").getBoolean("sandbox_mode"));
    }

    @Test
    public void getItemSkusSendsCatalogueProducts() throws Exception {
        PurchasingService.setCatalogue(new Product("coins", ProductType.CONSUMABLE, "Coins", "50 coins", "$0.99", "icon.png"));
        // "gone" is not in the catalogue and is left out of the reply.
        service.getItemSkus("[\"coins\",\"gone\"]");
        JSONArray products = data(PRODUCTS).getJSONArray("products");
        assertEquals("[{\"title\":\"Coins\",\"description\":\"50 coins\",\"price\":\"$0.99\",\"product_id\":\"coins\","
                + "\"sm_icon_url\":\"icon.png\",\"product_type\":\"CONSUMABLE\"}]", products.toString());
        // A plain string instead of a JSON array is answered with an exception reply.
        service.getItemSkus("coins");
        take(PRODUCTS, "exception", 10001);
    }

    @Test
    public void purchaseSendsReceiptOrError() throws Exception {
        service.purchase("{\"product_id\":\"coins\"}");
        // With no user data set, the purchase is refused with its own error code.
        take(PURCHASE, "error", 10008);
        PurchasingService.setUserData(new UserData("u1", "US"));
        PurchasingService.setNextPurchaseReceipt(receipt("rc1", new Date(0)));
        service.purchase("{\"product_id\":\"coins\"}");
        JSONObject receipt = data(PURCHASE);
        // Date 0 is formatted as an ISO-8601 UTC instant, and the user id and marketplace are
        // copied from the user data.
        assertFields(receipt, "receipt_id", "rc1", "product_id", "coins", "product_type", "CONSUMABLE",
                "purchase_date", "1970-01-01T00:00:00Z", "user_id", "u1", "market_place", "US");
        assertTrue(receipt.getString("request_id").length() > 0);
        service.purchase("{}");
        take(PURCHASE, "exception", 10001);
    }

    @Test
    public void getPurchasesSendsEachReceipt() throws Exception {
        // With no purchase updates, a reset request sends no purchase reply at all.
        service.getPurchases("{\"reset\":true}");
        assertEquals(0, count(PURCHASE));
        PurchasingService.setUserData(new UserData("u1", "US"));
        PurchasingService.setPurchaseUpdates(receipt("r1", new Date()), receipt("r2", new Date()), receipt("r3", null));
        service.getPurchases("{\"reset\":false}");
        Set<String> ids = new HashSet<>();
        // The two receipts may arrive in either order, so their ids are collected in a set.
        ids.add(data(PURCHASE).getString("receipt_id"));
        ids.add(data(PURCHASE).getString("receipt_id"));
        assertEquals(Set.of("r1", "r2"), ids);
        take(PURCHASE, "exception", 10001); // the receipt without a date
        // A JSON array where an object is expected gives an exception reply.
        service.getPurchases("[]");
        take(PURCHASE, "exception", 10001);
    }

    @Test
    public void consumeNotifiesFulfillment() throws Exception {
        service.consume("{\"receipt_id\":\"rc1\",\"fulfillment_result\":\"FULFILLED\"}");
        assertFields(data("OnIAPFinishPurchaseCallback"), "receipt_id", "rc1");
        // The fulfillment result is passed on to the store under the receipt id.
        assertEquals(FulfillmentResult.FULFILLED, PurchasingService.getFulfillments().get("rc1"));
        // Without fulfillment_result the request fails with an exception instead of notifying the
        // store.
        service.consume("{\"receipt_id\":\"rc2\"}");
        take("OnIAPFinishPurchaseCallback", "exception", 10001);
    }

    @Test
    public void getUserDataSendsUserOrError() throws Exception {
        service.getUserData();
        take("OnIAPGetUserDataCallback", "error", 10014);
        PurchasingService.setUserData(new UserData("u1", "US"));
        service.getUserData();
        assertFields(data("OnIAPGetUserDataCallback"), "userId", "u1", "marketplace", "US");
    }

    @Test
    public void failedRequestsCarryTheirCodes() throws Exception {
        // With the stub failing, each request type reports its own code: 10007 for products and
        // 10009 for purchases.
        PurchasingService.setFailing(true);
        service.getItemSkus("[\"coins\"]");
        take(PRODUCTS, "error", 10007);
        service.getPurchases("{\"reset\":true}");
        take(PURCHASE, "error", 10009);
    }
}
