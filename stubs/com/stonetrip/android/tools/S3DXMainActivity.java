/*
 * Stand-in for the engine's main activity: it shows the engine's GL view (here with no renderer)
 * and forwards to the plug-ins what an app built with them forwards.
 */
package com.stonetrip.android.tools;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.solroto.jpplaystore.jpPlayStore;

public class S3DXMainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GLSurfaceView oView = new GLSurfaceView(this);
		oView.setFocusableInTouchMode(true);
		setContentView(oView);
		oView.requestFocus();
		S3DXAndroidTools.register(this, oView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!jpPlayStore.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		jpPlayStore.onDestroy();
		super.onDestroy();
	}
}
