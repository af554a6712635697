/*
 * Drives the ad manager end to end for image, Ad Manager rewarded and Helium creatives. Each test
 * starts the manager with a mediation name and a configuration, loads line item JSON through
 * loadAd, then shows or closes by the returned impression id. The checks cover the WebView the
 * shadow records, the report and adapter log text, the messages sent to Unity, and the manager's
 * mAds map. Image ads are driven through their WebViewClient; Helium ads are driven through a
 * field read by reflection and through posted impression data.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.chartboost.heliumsdk.HeliumImpressionData;
import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.ad.HeliumInterstitialAd;
import com.meldelix.sdk.mobileads.heliumintegration.HeliumInterstitialCreativeAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

public class AdsCreativeTest extends AdsTestBase {
    private static final String IMAGE = "{\"type\":\"image_banner\",\"creative_id\":\"c1\",\"payload\":\"https://cdn.example.com/ads/b.png\"}";

    /** Loads and shows an image ad, returning the WebAdView shown in its container. */
    private WebView showImage(String lineItem) {
        // loadAd returns null for a refused line item, so a bad one reaches show with a null id.
        return show(manager.loadAd(lineItem));
    }

    /** Shows a loaded ad, returning the view shown in its new container. */
    private WebView show(String id) {
        manager.showAd(id, null);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The newest container is taken as the last child of the content view, so each show must
        // add its container on top of earlier ones.
        AdContainer container = (AdContainer) content.getChildAt(content.getChildCount() - 1);
        return (WebView) container.getChildAt(0);
    }

    @Test
    public void imageAdLoadsTemplateShowsAndCountsClick() {
        start("gam", "{}");
        WebView web = showImage(IMAGE);

        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("https://cdn.example.com/ads/", loaded.baseUrl);
        assertTrue(loaded.data.contains("<img src=\"https://cdn.example.com/ads/b.png\""));
        assertTrue(loaded.data.contains("href=\"zyngaads://redirect\""));
        assertTrue(loaded.data.contains("class=\"top\""));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The page is marked as finished first. An ordinary link then returns false, leaving the
        // WebView to load it with no click report. The redirect URL returns true and reports a
        // click carrying the type, the empty vic and the creative id.
        client.onPageFinished(web, loaded.baseUrl);
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/"));
        assertFalse(logs("AdReportService").contains("\"click\""));
        assertTrue(client.shouldOverrideUrlLoading(web, "zyngaads://redirect"));
        assertTrue(logs("AdReportService").contains("\"event\":\"click\",\"type\":\"image_banner\",\"vic\":\"\",\"creative_id\":\"c1\""));

        // An interstitial is shown over the banner. Closing it pauses and destroys its WebView and
        // detaches both the view and its container, while the banner stays attached and is left as
        // the only entry in mAds.
        String id = manager.loadAd(IMAGE.replace("image_banner", "image_interstitial"));
        WebView interstitial = show(id);
        ViewGroup container = (ViewGroup) interstitial.getParent();
        manager.closeAd(id);
        assertTrue(shadowOf(interstitial).wasOnPauseCalled());
        assertTrue(shadowOf(interstitial).wasDestroyCalled());
        assertNull(interstitial.getParent());
        assertNull(container.getParent());
        assertNotNull(web.getParent().getParent());
        assertEquals(1, manager.mAds.size());
        // The id is already gone from mAds, so a second close only logs.
        manager.closeAd(id);
        assertTrue(logs("MeldelixAdsManager").contains("No ad to close for impression id: " + id));
    }

    @Test
    public void loadRefusesInvalidAdsAndImageReportsOnlyItsFirstLoad() {
        start("gam", "{}");
        // In order, these are refused: a payload with no scheme or host, a missing creative id, a
        // Helium type with an empty vic under gam, a type the manager does not load, and text that
        // is not JSON. None of them is added to mAds.
        assertNull(manager.loadAd("{\"type\":\"image_banner\",\"creative_id\":\"c1\",\"payload\":\"b.png\"}"));
        assertNull(manager.loadAd("{\"type\":\"image_banner\",\"payload\":\"https://cdn.example.com/b.png\"}"));
        assertNull(manager.loadAd("{\"type\":\"helium_rewarded\",\"creative_id\":\"c1\",\"vic\":\"\"}"));
        assertNull(manager.loadAd("{\"type\":\"video\",\"creative_id\":\"c1\",\"vic\":\"v\"}"));
        assertNull(manager.loadAd("not json"));
        assertTrue(manager.mAds.isEmpty());

        WebView first = showImage(IMAGE);
        WebViewClient client = shadowOf(first).getWebViewClient();
        // An error that arrives after the page has finished leaves the banner shown and still
        // kept.
        client.onPageFinished(first, "");
        client.onReceivedError(first, -2, "later error", "");
        assertNotNull(first.getParent());
        assertEquals(1, manager.mAds.size());

        WebView second = showImage(IMAGE.replace("image_banner", "image_interstitial"));
        assertTrue(shadowOf(second).getLastLoadDataWithBaseURL().data.contains("class=\"center\""));
        // An error that arrives before the page finishes removes the interstitial's view and keeps
        // nothing, so mAds still holds just the banner.
        shadowOf(second).getWebViewClient().onReceivedError(second, -2, "no network", "");
        assertNull(second.getParent());
        assertEquals(1, manager.mAds.size());
    }

    @Test
    public void gamRewardedShowsWithVerificationCreditsAndTracks() throws Exception {
        start("gam", "{}");
        // A gam_rewarded item with an empty vic still gets an id, but nothing is kept in mAds.
        assertNotNull(manager.loadAd("{\"type\":\"gam_rewarded\",\"creative_id\":\"c2\",\"vic\":\"\"}"));
        assertTrue(manager.mAds.isEmpty());

        String id = manager.loadAd("{\"type\":\"gam_rewarded\",\"creative_id\":\"c2\",\"vic\":\"unit-2\"}");
        // The extra data "level=3" ends up in the server-side verification custom data, next to
        // the creative id and the ad unit id.
        manager.showAd(id, "level=3");

        assertTrue(logs("RewardedAd").contains("ssv customData={\"creative_id\":\"c2\",\"ad_unit_id\":\"unit-2\","
                + "\"extra_data\":\"level=3\"} userId=player-7"));
        assertEquals("{\"impressionId\":\"" + id + "\"}", await("OnCreditAvailable", ""));
        String impression = await("OnDidTrackImpression", "");
        assertTrue(impression.startsWith("gam:{"));
        // substring(4) drops the "gam:" prefix. The network type "AdMob" comes from dropping the
        // "Adapter" suffix, and a revenue of 0.01 matches 10,000 micros divided by 1,000,000.
        JSONObject data = new JSONObject(impression.substring(4));
        assertEquals(id, data.getString("impression_id"));
        assertEquals("AdMob:RWD", data.getString("network_type"));
        assertEquals("estimated", data.getString("precision"));
        assertEquals(0.01, data.getDouble("revenue"), 1e-9);
        assertTrue(manager.mAds.isEmpty());
    }

    @Test
    public void heliumAdsShowReportCloseAndCredit() throws Exception {
        start("helium", "{\"helium\":{\"app_id\":\"app\",\"app_signature\":\"sig\"}}");
        String id = manager.loadAd("{\"type\":\"helium_interstitial\",\"creative_id\":\"c3\",\"vic\":\"inter-1\"}");
        // The adapter's private mInterstitialAd is read by reflection to fire a click. Before any
        // impression data arrives, the click report carries the network type "Helium".
        Field ad = HeliumInterstitialCreativeAdapter.class.getDeclaredField("mInterstitialAd");
        ad.setAccessible(true);
        ((HeliumInterstitialAd) ad.get(manager.mAds.get(id).adapter)).click();
        String reports = logs("AdReportService");
        assertTrue(reports.contains("\"event\":\"click\",\"type\":\"helium_interstitial\",\"vic\":\"inter-1\""));
        assertTrue(reports.contains("\"network_type\":\"Helium\""));

        manager.showAd(id, null);
        String impression = await("OnDidTrackImpression", "HStandInNetwork:I12");
        assertTrue(impression.startsWith("helium:"));
        assertTrue(impression.contains("\"impression_id\":\"" + id + "\""));
        assertTrue(manager.mAds.isEmpty());

        String rewarded = manager.loadAd("{\"type\":\"helium_rewarded\",\"creative_id\":\"c4\",\"vic\":\"rew-1\"}");
        manager.showAd(rewarded, "x");
        // Helium custom data uses the keys creativeId and adUnitId, where the Ad Manager custom
        // data uses creative_id and ad_unit_id.
        assertTrue(logs("HeliumRewardedAd").contains("{\"creativeId\":\"c4\",\"adUnitId\":\"rew-1\",\"extra_data\":\"x\"}"));
        assertNotNull(await("OnDidTrackImpression", "HStandInNetwork:RWD"));
        assertEquals("{\"impressionId\":\"" + rewarded + "\"}", await("OnCreditAvailable", ""));
        assertTrue(manager.mAds.isEmpty());
    }

    @Test
    public void heliumIlrdRoutesTheFirstImpressionToItsPlacement() throws Exception {
        start("helium", "{\"helium\":{\"app_id\":\"app\",\"app_signature\":\"sig\"}}");
        String id = manager.loadAd("{\"type\":\"helium_interstitial\",\"creative_id\":\"c5\",\"vic\":\"p-ilrd\"}");
        BaseCreativeAdapter adapter = manager.mAds.get(id).adapter;
        assertEquals("Helium", adapter.getNetworkType());
        assertNull(adapter.getRevenue());
        assertNull(adapter.getAdGroupId());

        // Impression data for another placement leaves this adapter unchanged.
        HeliumSdk.postImpression(new HeliumImpressionData("other", new JSONObject("{\"network_name\":\"X\"}")));
        assertEquals("Helium", adapter.getNetworkType());
        // Data for the ad's own placement fills in the network type built from network_name "Net".
        // Revenue is parsed from the string "0.25", the ad group comes from line_item_id, and the
        // precision is an empty string.
        HeliumSdk.postImpression(new HeliumImpressionData("p-ilrd", new JSONObject(
                "{\"network_name\":\"Net\",\"line_item_id\":\"li\",\"ad_revenue\":\"0.25\",\"country\":\"FR\"}")));
        assertEquals("HNet:I12", adapter.getNetworkType());
        assertEquals(0.25, adapter.getRevenue(), 1e-9);
        assertEquals("li", adapter.getAdGroupId());
        assertEquals("FR", adapter.getCountry());
        assertEquals("", adapter.getPrecision());
        assertTrue(await("OnDidTrackImpression", "HNet:I12").contains("\"revenue\":0.25"));

        // Only the first impression for the placement counts; a later one leaves "HNet:I12" in
        // place.
        HeliumSdk.postImpression(new HeliumImpressionData("p-ilrd", new JSONObject("{\"network_name\":\"Late\"}")));
        assertEquals("HNet:I12", adapter.getNetworkType());
    }
}
