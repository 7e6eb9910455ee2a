/*
 * Reports the physical screen size of the main activity's display in inches. Width and height
 * divide the pixel counts by the horizontal and vertical dots per inch, and the diagonal combines
 * the two by Pythagoras. The three jpDeviceInfo_ entry points round their results to one decimal
 * place.
 */
package com.solroto.jpdeviceinfo;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.stonetrip.android.tools.S3DXAndroidTools;

public class jpDeviceInfo {
	public static float roundSize(float nValue) {
		// Rounds to one decimal: 4.27 becomes 42.7, rounds to 43, then 4.3.
		return Math.round(nValue * 10) / 10.0f;
	}
	
	public static float getScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		Activity oThis = S3DXAndroidTools.getMainActivity();
		oThis.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Dividing pixels by dots per inch gives inches, e.g. 1080 px at 440 dpi is about 2.45 in.
		return dm.widthPixels / dm.xdpi;
	}
	public static float getScreenHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		Activity oThis = S3DXAndroidTools.getMainActivity();
		oThis.getWindowManager().getDefaultDisplay().getMetrics(dm);

		return dm.heightPixels / dm.ydpi;
	}
	
	public static float jpDeviceInfo_getScreenWidth() {
		
		return roundSize(getScreenWidth());
	}
		
	public static float jpDeviceInfo_getScreenHeight() {
		return roundSize(getScreenHeight());
	}
	
	public static float jpDeviceInfo_getScreenSize() {
		float nWidthInInches = getScreenWidth();
		float nHeightInInches = getScreenHeight();
	    // The diagonal is built from unrounded sides, so rounding happens only once, at the end.
	    float nScreenSize = (float)Math.sqrt(Math.pow(nWidthInInches, 2) + Math.pow(nHeightInInches, 2));
	    return roundSize(nScreenSize);
	}
}
