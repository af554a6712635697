/*
 * Runs one Robolectric test that sets up an Activity as Unity's current one, then drives Google
 * Play billing, Amazon billing and the ads manager in turn, as a game would. Each store's
 * catalogue is set before its service is created. After each step awaitReply blocks on
 * UnityPlayer.messages until a reply on the named method arrives or five seconds pass, then drops
 * those replies.
 */
package com.meldelix.example;

import android.app.Activity;
import android.view.ViewGroup;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.UserData;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.unity.UnityAdsDelegate;
import com.unity3d.player.UnityPlayer;

import inapppurchase.meldelix.com.androidbillingpluginlibrary.AmazonBillingService;
import inapppurchase.meldelix.com.androidbillingpluginlibrary.GooglePlayBillingBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Unity's part, and no more: makes an Activity the current one, then calls the plug-in's
 * classes the way a game does. Every message Unity would receive is printed by the UnityPlayer
 * stand-in as "Unity <- object.method(message)". Run it with `mvn -q -B test -Pexample`.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Names of the Unity objects that replies are addressed to; both store classes reply to the
     * same IAP object.
     */
    private static final String IAP_OBJECT = "IAPManager";
    private static final String ADS_OBJECT = "AdsManager";

    @Test
    public void run() throws Exception {
        // setup() takes the Activity through its create, start and resume steps, so the ads part
        // can add views to its content.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any section runs, so the billing and ads parts all use this one Activity.
        UnityPlayer.currentActivity = activity;

        googlePlay();
        amazon();
        ads(activity);
    }

    private static void googlePlay() throws Exception {
        System.out.println("\n== Google Play billing ==");
        // The store's catalogue, as a developer fills it in the store's console.
        BillingClient.setCatalogue(
                new ProductDetails("gems_100", "inapp", "100 Gems", "A pouch of gems", "$0.99"),
                new ProductDetails("vip_month", "subs", "VIP", "Monthly VIP pass", "$4.99", "vip-monthly-offer"));

        // The game's own Play Console key goes here; purchases are checked against it.
        GooglePlayBillingBridge bridge = new GooglePlayBillingBridge(IAP_OBJECT, "YOUR_BASE64_PLAY_PUBLIC_KEY", "{}");
        bridge.startServiceConnection();
        awaitReply("OnIAPInitializationCallback");
        // The product ids go as a JSON array inside one string.
        bridge.getProductDetailsAsync("[\"gems_100\",\"vip_month\"]");
        awaitReply("OnIAPGetProductsCallback");
        bridge.purchase("{\"product_id\":\"gems_100\",\"request_id\":\"order-1\"}", "gems_100", "inapp");
        awaitReply("OnIAPPurchaseCallback");
        bridge.getPurchases();
        // awaitReply already removed the earlier OnIAPPurchaseCallback message, so this waits for
        // a new one from getPurchases.
        awaitReply("OnIAPPurchaseCallback");
        bridge.reclaim();
        awaitReply("OnIAPRestorePurchaseCallback");
        bridge.destroy();
    }

    private static void amazon() throws Exception {
        System.out.println("\n== Amazon billing ==");
        PurchasingService.setCatalogue(
                new Product("coins_50", ProductType.CONSUMABLE, "50 Coins", "A bag of coins", "$0.99", null));
        // The signed-in tester of the store's sandbox.
        PurchasingService.setUserData(new UserData("sandbox-tester", "US"));

        AmazonBillingService service = new AmazonBillingService(IAP_OBJECT);
        service.setCallback("{}");
        service.bindService();
        service.getItemSkus("[\"coins_50\",\"unknown_sku\"]");
        service.getUserData();
        service.purchase("{\"product_id\":\"coins_50\"}");
        service.getPurchases("{\"reset\":true}");
        // The Amazon calls are made back to back and only the initialization reply is awaited;
        // replies on other methods stay in UnityPlayer.messages.
        awaitReply("OnIAPInitializationCallback");
    }

    private static void ads(Activity activity) throws Exception {
        System.out.println("\n== Ads ==");
        MeldelixAdsManager ads = MeldelixAdsManager.getInstance();
        ads.setAlternatePlayerId("player-42");
        ads.start(activity, new UnityAdsDelegate(ADS_OBJECT), "gam", "{}");
        awaitReply("OnSessionStartSuccess");

        String banner = ads.loadAd("{\"type\":\"image_banner\",\"creative_id\":\"banner-1\","
                + "\"payload\":\"https://cdn.example.com/ads/banner.png\"}");
        ads.showAd(banner, null);
        // Ad.show adds its container with addContentView, so the newest child of the content view
        // shows what the banner was placed in.
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("Image ad " + banner + " shown in "
                + content.getChildAt(content.getChildCount() - 1).getClass().getSimpleName());

        String rewarded = ads.loadAd("{\"type\":\"gam_rewarded\",\"creative_id\":\"video-1\","
                + "\"vic\":\"/1234/rewarded\"}");
        // The extra data reaches the adapter through showDirectAd only when the ad is direct; a
        // container ad does not use it.
        ads.showAd(rewarded, "{\"level\":3}");
        awaitReply("OnCreditAvailable");
    }

    /** Waits (5 s at most) until Unity has received a message on the method. */
    private static void awaitReply(String method) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        synchronized (UnityPlayer.messages) {
            // m[1] holds a message's method name. wait(100) gives up the lock while it sleeps and
            // wakes at least every 100 ms, so the deadline is checked even if nothing notifies. On
            // timeout the method just returns.
            while (UnityPlayer.messages.stream().noneMatch(m -> m[1].equals(method))
                    && System.currentTimeMillis() < end) {
                UnityPlayer.messages.wait(100);
            }
            // Every message on the method is dropped, so a later wait on the same method needs a
            // new message.
            UnityPlayer.messages.removeIf(m -> m[1].equals(method));
        }
    }
}
