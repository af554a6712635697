package com.meldelix.sdk.mobileads.util;

import android.app.Activity;

import com.meldelix.sdk.mobileads.ClientId;

/**
 * BannerAdSizes holds constant values and calculated values for
 * banner ad size functions.
 *
 */
public class BannerAdSizes {
	
	/**
	 * Returns whether the given width and height are equivalent
	 * to ZAP's standard banner size.
	 * 
	 * @param width      width of the banner
	 * @param height     height of the banner
	 * 
	 * @return true when set to standard banner otherwise false
	 */
	public static boolean isSetToStandardBanner(int width, int height) {
	    // True only when both dimensions equal STANDARD_BANNER_SIZE, which is -1, so it works as a
	    // sentinel rather than a real size.
	    return width == STANDARD_BANNER_SIZE && 
	            height == STANDARD_BANNER_SIZE;
	}
	
	/**
     * Returns whether the given size is too small for a standard banner 
     * in portrait.
     * 
     * @param width 	 width of the banner
     * @param height     height of the banner
     * 
     * @return  true when the size is below the standard portrait banner otherwise false.
     */
	public static boolean isInvalidBannerSizeInPortrait(int width, int height) {
		// The minimum is 320x50 dp, and either dimension below it rejects the size; for example,
		// 300x250 fails on width.
		return width < STANDARD_PHONE_BANNER_WIDTH_IN_PORTRAIT ||
				height < STANDARD_PHONE_BANNER_HEIGHT_IN_PORTRAIT;
	}
	
	/**
	 * Returns whether the given size is too small for a tablet banner 
	 * in landscape.
	 * 
	 * @param width   width of the banner
	 * @param height  height of the banner
	 * @return        true when the size is below the landscape tablet banner otherwise false.
     */
	public static boolean isInvalidBannerSizeInLandscape(int width, int height) {
		// The minimum is 300x250 dp; 320x50 fails here on height.
		return width < STANDARD_TABLET_BANNER_WIDTH_IN_LANDSCAPE ||
				height < STANDARD_TABLET_BANNER_HEIGHT_IN_LANDSCAPE;
	}
	
	/**
	 * Returns whether the given size is valid for a given ad size.
	 * 
	 * @param activity using the activity context
	 * @param clientId the client id integer value from the ClientId enumeration.
	 * 
	 * @param width  width of ad size
     * @param height height of ad size
     * 
     * @return true if a banner ad is valid otherwise false
     */
	public static boolean isValidBannerAdSize(Activity activity, 
			int clientId, int width, int height) {
		ClientId clientIdType = ClientId.findByIntValue(clientId);
		// The height cap is 15% of the screen height in dp, rounded, so a 640 dp tall screen
		// allows at most 96 dp. A tablet in landscape may still take its 250 dp minimum height.
		int maxAdSize = (int) Math.round(ZMobileAdUtils
				.getDeviceSize(activity, false) * ScreenSizeRestriction);
		if (clientIdType == ClientId.AndroidTablet && !ZMobileAdUtils.isDeviceInPortrait(activity)) {
			maxAdSize = Math.max(maxAdSize, STANDARD_TABLET_BANNER_HEIGHT_IN_LANDSCAPE);
		}

		// Width is compared with the full screen width in dp, so callers must pass sizes in dp as
		// well.
		if ((width > ZMobileAdUtils.getDeviceSize(activity, true)) || 
				height > maxAdSize) {
			// Dimensions are either outside of screen width or
			// above the allowed share of the screen height.
			return false;
		}
		
		switch (clientIdType) {
			case AndroidTablet:
				// Any orientation other than portrait is checked against the landscape tablet
				// minimum.
				if (ZMobileAdUtils.isDeviceInPortrait(activity)) {
					// Portrait tablets are held to the phone minimum, not to the 728x90 tablet
					// default.
					if (isInvalidBannerSizeInPortrait(width, height)) {
						return false;
					}	
				} else {
					if (isInvalidBannerSizeInLandscape(width, height)) {
						return false;
					}
				}
			break;
			case AndroidPhone:
				if (isInvalidBannerSizeInPortrait(width, height)) {
					return false;
				}
			break;
			// Unrecognised client types fall back to the phone rules.
			default:
				if (isInvalidBannerSizeInPortrait(width, height)) {
					return false;
				}
			break;
		}
		
		return true;
	}
	
	/**
     * Return a standard banner size that matches the requirements
     * 
     * @param activity  using the activity context
     * @param clientId  the client id integer value from the ClientId enumeration.
     * 
     * @return default banner size
     */
	public static int[] setStandardBanner(Activity activity, int clientId) {
        // Index 0 holds the width and index 1 the height.
        int[] defaultSize = new int[2];
        
        ClientId clientIdType = ClientId.findByIntValue(clientId);
        
        switch (clientIdType) {
            case AndroidTablet:
                if (ZMobileAdUtils.isDeviceInPortrait(activity)) {
                    defaultSize[0] = STANDARD_TABLET_BANNER_WIDTH_IN_PORTRAIT;
                    defaultSize[1] = STANDARD_TABLET_BANNER_HEIGHT_IN_PORTRAIT;
                } else {
                    defaultSize[0] = STANDARD_TABLET_BANNER_WIDTH_IN_LANDSCAPE;
                    defaultSize[1] = STANDARD_TABLET_BANNER_HEIGHT_IN_LANDSCAPE;
                }
            break;
            case AndroidPhone:
                defaultSize[0] = STANDARD_PHONE_BANNER_WIDTH_IN_PORTRAIT;
                defaultSize[1] = STANDARD_PHONE_BANNER_HEIGHT_IN_PORTRAIT;
            break;
            default:
                defaultSize[0] = STANDARD_PHONE_BANNER_WIDTH_IN_PORTRAIT;
                defaultSize[1] = STANDARD_PHONE_BANNER_HEIGHT_IN_PORTRAIT;
            break;
        }
        
        return defaultSize;
    }
	
	/**
	 * Converts width and height (any format) to into a Long to a specified format.
	 * 
	 * @param width  width of the banner
	 * @param height height of the banner
	 * 
	 * @return Long containing ad size (either 4 decimal spaces or 3).
	 */
	public static Long convertAdSizeToLong(int width, int height) {
        // The width value of the ad should either begin a four-digit number or a three-digit
        return (long) (width * (height < 100 ? 100 : 1000) + height);
    }
	
	// Constants defining default banner ad sizes based on the ad's location.
	public static int STANDARD_BANNER_SIZE = -1;
	
	/**
	 * All sizes below are in dp, matching what getDeviceSize returns.
	 */
	public static int STANDARD_PHONE_BANNER_WIDTH_IN_PORTRAIT = 320;
	public static int STANDARD_PHONE_BANNER_HEIGHT_IN_PORTRAIT = 50;
	
	public static int STANDARD_TABLET_BANNER_WIDTH_IN_PORTRAIT = 728;
	public static int STANDARD_TABLET_BANNER_HEIGHT_IN_PORTRAIT = 90;
	
	public static int STANDARD_TABLET_BANNER_WIDTH_IN_LANDSCAPE = 300;
	public static int STANDARD_TABLET_BANNER_HEIGHT_IN_LANDSCAPE = 250;

	private static final double ScreenSizeRestriction = 0.15;
}
