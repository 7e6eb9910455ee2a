/*
 * Stand-in for the 3D engine's Android tools, which come with the engine and can't be had here.
 * Only the members that the plug-ins call; S3DXMainActivity registers itself and its view.
 */
package com.stonetrip.android.tools;

import android.app.Activity;
import android.opengl.GLSurfaceView;

public class S3DXAndroidTools {
	private static Activity oMainActivity;
	private static GLSurfaceView oMainView;

	static void register(Activity oActivity, GLSurfaceView oView) {
		oMainActivity = oActivity;
		oMainView = oView;
	}

	public static Activity getMainActivity() {
		return oMainActivity;
	}

	public static GLSurfaceView getMainView() {
		return oMainView;
	}

	/**
	 * The application's resource id of that type ("drawable", "string", ...) and name, 0 if none.
	 */
	public static int getResourceIdByName(String sType, String sName) {
		return oMainActivity.getResources().getIdentifier(sName, sType, oMainActivity.getPackageName());
	}
}
