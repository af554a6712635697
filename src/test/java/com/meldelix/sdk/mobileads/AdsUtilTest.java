/*
 * Checks the size and path helpers of the mobile ads module under Robolectric screen
 * configurations. activityWith sets the qualifiers before building the activity, so BannerAdSizes
 * sees that screen's width, height and orientation. The banner test pairs the standard size for
 * each client id with the boundaries that isValidBannerAdSize accepts or refuses. The second test
 * covers string splitting in ZMobileAdUtils and reading a text file from the test assets.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.meldelix.sdk.mobileads.util.BannerAdSizes;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsUtilTest {
    /**
     * Client ids as BannerAdSizes takes them; 99 is used as an id that none of these match.
     */
    private static final int UNKNOWN = 0, PHONE = 1, TABLET = 2;

    private static Activity activityWith(String qualifiers) {
        // Has to come before the activity is built, or the activity keeps the previous
        // configuration.
        RuntimeEnvironment.setQualifiers(qualifiers);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void bannerSizesFollowClientIdAndOrientation() {
        Activity portrait = activityWith("w360dp-h640dp-port");
        assertArrayEquals(new int[] {320, 50}, BannerAdSizes.setStandardBanner(portrait, PHONE));
        assertArrayEquals(new int[] {728, 90}, BannerAdSizes.setStandardBanner(portrait, TABLET));
        // An unmatched id gets the phone size in portrait.
        assertArrayEquals(new int[] {320, 50}, BannerAdSizes.setStandardBanner(portrait, 99));
        // On a 360x640 dp portrait screen the phone limit is 96 dp high, which is 15% of 640, and
        // 360 dp wide, so 97 high or 361 wide is refused.
        assertTrue(BannerAdSizes.isValidBannerAdSize(portrait, PHONE, 320, 96));
        assertFalse(BannerAdSizes.isValidBannerAdSize(portrait, PHONE, 320, 97));
        assertFalse(BannerAdSizes.isValidBannerAdSize(portrait, PHONE, 361, 50));
        // The unknown id is refused in portrait, while 99 is accepted in the landscape case below.
        assertFalse(BannerAdSizes.isValidBannerAdSize(portrait, UNKNOWN, 300, 50));
        assertTrue(BannerAdSizes.isValidBannerAdSize(portrait, TABLET, 320, 50));

        Activity landscape = activityWith("w1280dp-h800dp-land");
        assertArrayEquals(new int[] {300, 250}, BannerAdSizes.setStandardBanner(landscape, TABLET));
        assertTrue(BannerAdSizes.isValidBannerAdSize(landscape, TABLET, 300, 250)); // above 15% of 800 dp
        assertArrayEquals(new int[] {320, 50}, BannerAdSizes.setStandardBanner(landscape, PHONE));
        // The tablet's portrait banner is refused in landscape, while the unmatched id accepts it.
        assertFalse(BannerAdSizes.isValidBannerAdSize(landscape, TABLET, 728, 90));
        assertTrue(BannerAdSizes.isValidBannerAdSize(landscape, 99, 728, 90));
    }

    @Test
    public void adUtilsPathsAndAssets() {
        assertEquals("c.txt", ZMobileAdUtils.basename("a/b/c.txt"));
        // A trailing slash leaves nothing after it, and the whole path comes back unchanged.
        assertEquals("a/b/", ZMobileAdUtils.basename("a/b/"));
        assertEquals("c", ZMobileAdUtils.basename("c"));
        assertNull(ZMobileAdUtils.basename(null));
        // The base keeps everything up to and including the last slash, and is empty when there is
        // none.
        assertEquals("https://h.example/a/", ZMobileAdUtils.getBaseUrl("https://h.example/a/b.png"));
        assertEquals("", ZMobileAdUtils.getBaseUrl("b.png"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String format = ZMobileAdUtils.readAssetTextFile(activity, "format.html");
        // format.html must exist in the test assets with this placeholder; the trailing newline
        // shows that each line read keeps a newline.
        assertTrue(format.contains("%%IMAGE_URL%%") && format.endsWith("</html>\n"));
        // Both a missing file and a null name give null rather than throwing.
        assertNull(ZMobileAdUtils.readAssetTextFile(activity, "missing.html"));
        assertNull(ZMobileAdUtils.readAssetTextFile(activity, null));
    }
}
