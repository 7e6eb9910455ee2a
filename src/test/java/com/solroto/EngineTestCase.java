/*
 * Base class for engine tests under Robolectric. Before each test it makes AsyncTasks run inline,
 * drains events left over from earlier tests, and builds the activity through setup(), which takes
 * it through create, start and resume. Subclasses then drive the plugins, read what those queued
 * with events(), and press dialog buttons with click().
 */
package com.solroto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.solroto.jpeventqueue.jpAIVariableWrapper;
import com.solroto.jpeventqueue.jpEventQueue;
import com.stonetrip.android.tools.S3DXMainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's activity running, background tasks run on the calling thread, and the events that
 * the engine would take out of jpEventQueue, each as "name arg arg".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestCase {
	protected ActivityController<S3DXMainActivity> engine;
	protected S3DXMainActivity activity;

	@Before
	public void startEngine() {
		// Work handed to an AsyncTask finishes inside the call that starts it, so its events are
		// already queued when a test asserts.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		events();
		engine = Robolectric.buildActivity(S3DXMainActivity.class).setup();
		activity = engine.get();
	}

	/** Presses the button with that text in the dialog that is showing, as the player would. */
	protected static void click(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("a dialog is showing", dialog != null && dialog.isShowing());
		assertTrue("button " + text, click(dialog.getWindow().getDecorView(), text));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean click(View view, String text) {
		// Searches the view tree depth-first, and the first button whose text matches exactly gets
		// the click. A false from performClick counts as not found.
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return view.performClick();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (click(((ViewGroup) view).getChildAt(i), text)) return true;
		}
		return false;
	}

	protected static List<String> events() {
		// Idling first runs work posted to the main thread, so the events it queues are counted
		// too.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> events = new ArrayList<String>();
		for (jpEventQueue.jpEvent event; (event = jpEventQueue.pop()) != null; ) {
			StringBuilder text = new StringBuilder(event.sName);
			for (jpAIVariableWrapper arg : event.aArgs) text.append(' ').append(arg);
			events.add(text.toString());
		}
		return events;
	}
}
