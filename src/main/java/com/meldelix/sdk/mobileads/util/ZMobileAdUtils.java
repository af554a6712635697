package com.meldelix.sdk.mobileads.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ZMobileAdUtils {

	private static final String LOG_TAG = ZMobileAdUtils.class.getSimpleName();
	
	/**
	 * Closes an open reader. Any I/O exception that occurs during close is
	 * logged and otherwise ignored.
	 * 
	 * @param stream is the reader to attempt to close.
	 */
	protected static void close(final Closeable stream) {
		// A null stream is ignored, and close failures are logged, never rethrown.
		if (stream != null) {
			try {
				stream.close();
				
			} catch (IOException e) {
				if (AdLog.isEnabled()) {
				    AdLog.e(LOG_TAG, "reader I/O exception occurred when closing: " + e);
		        }
			}
		}
	}

	
	/**
	 * Reads a raw text file.
	 * 
	 * @param reader to read from 
	 * @return the contents of the buffer or null if there was an error
	 */
	protected static String readRawTextFile(BufferedReader reader) {
		try {
			StringBuilder data = new StringBuilder();
			String line;
			// Every line, including the last, gets '\n', so any original line terminators become
			// '\n' and an empty file gives an empty string.
			while ((line = reader.readLine()) != null) {
				data.append(line);
				data.append('\n');
			}
			return data.toString();
			
		} catch (IOException e) {
			if (AdLog.isEnabled()) {
			    AdLog.e(LOG_TAG, "could not read raw text file:" + e);
	        }
			// On an I/O error the caller gets null, never partial text.
			return null;
		}
	}
	
	/**
	 * Reads an asset text file.
	 * 
	 * @param context to use when reading
	 * @param fileName of the text file to read
	 * @return the contents of the buffer or null if there was an error
	 */
	public static String readAssetTextFile(final Context context, final String fileName) {
		BufferedReader reader = null;
		if (fileName == null) {
			AdLog.e(LOG_TAG,"fileName specified is null!");
			return null;
		}
		
		InputStream inputStream = null;
		AssetManager manager = context.getAssets();
	
		try {
			inputStream = manager.open(fileName);
			reader = new BufferedReader(new InputStreamReader(inputStream));
		} catch(IOException e) {
			// An open failure is only logged; reader stays null and the method returns null below.
			AdLog.e(LOG_TAG, "InputStream is invalid!");
		}

		if (reader == null) {
			return null;
		}

		try {
			return readRawTextFile(reader);
			
		} finally {
			// The reader is closed even when reading fails, and closing it also closes the asset
			// stream underneath.
			close(reader);
		}
	}
	
	/**
	 * Reads a raw text file.
	 * 
	 * @param context to use when reading
	 * @param resourceId of the text file to read
	 * @return the contents of the buffer or null if there was an error
	 */
	public static String readRawTextFile(final Context context, final int resourceId) {
		// Nothing is caught here, so a missing resource id throws out of this method instead of
		// returning null.
		InputStream inputStream = context.getResources().openRawResource(resourceId);
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		try {
			return readRawTextFile(reader);
		} finally {
			close(reader);
		}
	}
	
	/**
	 * Gets the base name from a given string. If no path is specified or the
	 * path ends with a separator then the provided string is returned as is.
	 * If the provided string is null then null is returned.
	 * 
	 * @param path is the path sample to extract the base name from.
	 * @return the basename from the provided path on success or path itself on error.
	 */
	public static String basename(final String path) {
		if (path == null) {
			return null;
		}
		
		// File.separator is "/" on Android. For example, "a/b/c.txt" gives "c.txt", while "a/b/"
		// is returned unchanged.
		final int lastSepIdx = path.lastIndexOf(File.separator);
		
		// if separator is not found return path as is
		if (lastSepIdx == -1) {
			return path;
		}
		
		// if separator is found at the end of the path then treat it as directory name, return path as is
		if (lastSepIdx == (path.length() - 1)) {
			return path;
		}
		
		// return right most non-separator, non-empty string
		return path.substring(lastSepIdx + 1);
	}
	
	/**
	 * Retrieves the base url from a specified url.
	 * 
	 * @param url to retrieve the base url from
	 * @return the url up to and including its last '/'
	 */
	public static String getBaseUrl(String url) {
		// With no '/', lastIndexOf gives -1 and the result is empty; "a/b/c" gives "a/b/". A null
		// url throws NullPointerException.
		return url.substring(0, url.lastIndexOf("/")+1);
	}
	
	/**
	 * Retrieves the screen size on the device for a given dimension.
	 * 
	 * @param activity using the activity context
	 * @param isWidth true if retrieving screen width otherwise false
	 * 
	 * @return screen size of dimension
	 */
	public static int getDeviceSize(Activity activity, boolean isWidth) {
		int screenWidth, screenHeight;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics(); 
        display.getMetrics(outMetrics);

        float density  = outMetrics.density;
        // Pixels are converted to dp and truncated, so 1080 px at density 3.0 gives 360 dp. The
        // metrics follow the current rotation, so width and height swap when the device turns.
        screenWidth = (int) (outMetrics.widthPixels / density);
        screenHeight = (int) (outMetrics.heightPixels / density);
        
		return isWidth ? screenWidth : screenHeight;
	}
	
	/**
	 * Checks whether the current device orientation is in
	 * portrait mode or not.
	 * 
	 * @param activity  use the activity context
	 * @return true if it's in portrait proportions
	 */
	public static boolean isDeviceInPortrait(Activity activity) {
	    // Undefined and landscape orientations both return false.
	    return activity.getResources().getConfiguration()
	            .orientation == Configuration.ORIENTATION_PORTRAIT;
	}
}
