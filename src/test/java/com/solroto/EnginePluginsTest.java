/*
 * Runs the smaller engine plugins against a live S3DXMainActivity and checks what each one leaves
 * behind: events on jpEventQueue, broadcasts, soft keyboard state, dialogs and started activities.
 * Most of it exercises jpRateMe. Its prompt appears only once the launch, significant-event and
 * day thresholds are all met. Each answer the player gives ends in a DidDisappear event, and
 * rating or declining stops later prompts. The rate-me settings are set through static calls, and
 * the tests change them midway to get past a threshold instead of waiting for real days to pass.
 */
package com.solroto;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;

import com.solroto.jpdeviceinfo.jpDeviceInfo;
import com.solroto.jpeventqueue.jpAIVariableWrapper;
import com.solroto.jpeventqueue.jpEventQueue;
import com.solroto.jprateme.jpRateMe;
import com.solroto.jpshortcuticon.jpShortcutIcon;
import com.solroto.jpvirtualkeyboard.jpVirtualKeyboard;
import com.stonetrip.android.tools.S3DXMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class EnginePluginsTest extends EngineTestCase {

	/**
	 * JUnit runs EngineTestCase.startEngine before this, so the engine is already up when the
	 * thresholds are reset. With these values the prompt needs two launches and one significant
	 * event, waits no days, and holds back a reminded prompt for five days.
	 */
	@Before
	public void resetRateMe() {
		jpRateMe.jpRateMe_setDebug(false);
		jpRateMe.jpRateMe_setAppId("com.solroto.example");
		jpRateMe.jpRateMe_setDaysUntilPrompt(0);
		jpRateMe.jpRateMe_setDaysBeforeReminding(5);
		jpRateMe.jpRateMe_setLaunchesUntilPrompt(2);
		jpRateMe.jpRateMe_setSignificantEventsUntilPrompt(1);
		jpRateMe.jpRateMe_setCustomUrl("");
		jpRateMe.jpRateMe_setCustomTitle("");
		jpRateMe.jpRateMe_setCustomRateButtonText("");
	}

	@Test
	public void eventsReachTheEngineInOrderFromAnyThread() throws InterruptedException {
		// join() makes the worker's push happen before the pushes from the test thread, so the
		// expected order is fixed.
		Thread worker = new Thread(() -> jpEventQueue.push("onFirst", "LOCATION_QUIT", new jpAIVariableWrapper(5)));
		worker.start();
		worker.join();
		jpEventQueue.push("onSecond", new jpAIVariableWrapper("a"), new jpAIVariableWrapper(-2));
		jpEventQueue.push("onThird");
		assertEquals(asList("onFirst LOCATION_QUIT 5", "onSecond a -2", "onThird"), events());
		// events() has already drained the queue, so pop gives null once nothing is left.
		assertNull(jpEventQueue.pop());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void deviceInfoGivesInchesRoundedOnce() {
		// 1080 x 1920 px at 480 dpi: 2.25 x 4 inches, diagonal 4.589
		assertEquals(2.3f, jpDeviceInfo.jpDeviceInfo_getScreenWidth(), 0f);
		assertEquals(4.0f, jpDeviceInfo.jpDeviceInfo_getScreenHeight(), 0f);
		assertEquals(4.6f, jpDeviceInfo.jpDeviceInfo_getScreenSize(), 0f);
		// 4.96 rounds to 5.0, which carries into the units digit.
		assertEquals(5.0f, jpDeviceInfo.roundSize(4.96f), 0f);
	}

	@Test
	public void shortcutIsRequestedOncePerInstallation() {
		jpShortcutIcon.jpShortcutIcon_applicationStart();
		// The second start must not send a second request.
		jpShortcutIcon.jpShortcutIcon_applicationStart();

		List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
		assertEquals(1, sent.size());
		Intent request = sent.get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", request.getAction());
		assertEquals("Solroto Example", request.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = request.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals("com.solroto.example:drawable/app_icon", icon.resourceName);
		Intent relaunch = request.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(S3DXMainActivity.class.getName(), relaunch.getComponent().getClassName());
	}

	@Test
	public void keyboardShowsAndHidesOnTheGlView() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		jpVirtualKeyboard.jpVirtualKeyboard_Show();
		assertTrue(shadowOf(imm).isSoftInputVisible());
		jpVirtualKeyboard.jpVirtualKeyboard_Hide();
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void rateMeShowsOnceThresholdsAreMetAndRatingEndsIt() {
		jpRateMe.jpRateMe_appLaunched(true);
		jpRateMe.jpRateMe_appLaunched(true);
		// Two launches meet the launch threshold, but no significant event has come yet.
		assertEquals("no event yet", emptyList(), events());
		jpRateMe.jpRateMe_userDidSignificantEvent(true);
		assertEquals(asList("onRateMeDidAppear"), events());
		assertEquals("Rate Solroto Example", shadowOf(ShadowDialog.getLatestDialog()).getTitle());

		// Rating opens the market link for the app ID set in resetRateMe and closes the dialog. It
		// also stops any later prompt, as the significant event below shows.
		click("Rate Solroto Example");
		assertEquals(asList("onRateMeUserDidOptToRate", "onRateMeDidDisappear"), events());
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.solroto.example", store.getDataString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		jpRateMe.jpRateMe_userDidSignificantEvent(true);
		assertEquals(emptyList(), events());
	}

	@Test
	public void rateMeWaitsForDaysAndRemindDelayAndNoThanksIsFinal() {
		jpRateMe.jpRateMe_setDaysUntilPrompt(1);
		jpRateMe.jpRateMe_appLaunched(true);
		// This event counts toward the threshold even though nothing may show yet; the later
		// launch prompts with no further event.
		jpRateMe.jpRateMe_userDidSignificantEvent(false);
		jpRateMe.jpRateMe_appLaunched(true);
		assertEquals("first launch is less than a day ago", emptyList(), events());

		// With the day wait lifted, the third launch meets every threshold and the prompt shows.
		jpRateMe.jpRateMe_setDaysUntilPrompt(0);
		jpRateMe.jpRateMe_appLaunched(true);
		click("Remind me later");
		assertEquals(asList("onRateMeDidAppear", "onRateMeUserDidOptToRemindLater", "onRateMeDidDisappear"), events());
		jpRateMe.jpRateMe_appLaunched(true);
		assertEquals("reminded less than 5 days ago", emptyList(), events());

		jpRateMe.jpRateMe_setDaysBeforeReminding(0);
		jpRateMe.jpRateMe_appLaunched(true);
		click("No, Thanks");
		assertEquals(asList("onRateMeDidAppear", "onRateMeUserDidDeclineToRate", "onRateMeDidDisappear"), events());
		jpRateMe.jpRateMe_appLaunched(true);
		// After No, Thanks, no launch brings the prompt back, even with the reminder wait at zero.
		assertEquals(emptyList(), events());

		jpRateMe.jpRateMe_setDebug(true);
		jpRateMe.jpRateMe_appLaunched(true);
		assertEquals("debug skips every check", asList("onRateMeDidAppear"), events());
	}

	@Test
	public void rateMeClosedWithBackOrWithNoAppForTheLinkStillEnds() {
		jpRateMe.jpRateMe_setDebug(true);
		jpRateMe.jpRateMe_appLaunched(true);
		// Backing out gives only DidDisappear, with no choice event.
		ShadowDialog.getLatestDialog().onBackPressed();
		assertEquals(asList("onRateMeDidAppear", "onRateMeDidDisappear"), events());

		// From here on, startActivity throws when no activity resolves the intent, so the market
		// link finds no app. The choice still counts as rated, and the dialog still closes.
		shadowOf(activity.getApplication()).checkActivities(true);
		jpRateMe.jpRateMe_appLaunched(true);
		click("Rate Solroto Example");
		assertEquals(asList("onRateMeDidAppear", "onRateMeUserDidOptToRate", "onRateMeDidDisappear"), events());
		jpRateMe.jpRateMe_setDebug(false);
		jpRateMe.jpRateMe_userDidSignificantEvent(true);
		assertEquals("rated", emptyList(), events());
	}

	@Test
	public void rateMeCustomTextsAndUrl() {
		jpRateMe.jpRateMe_setDebug(true);
		// %@ in a custom title is replaced with the app name.
		jpRateMe.jpRateMe_setCustomTitle("Enjoying %@?");
		jpRateMe.jpRateMe_setCustomRateButtonText("Sure");
		jpRateMe.jpRateMe_setCustomUrl("https://example.com/rate");
		jpRateMe.jpRateMe_appLaunched(true);
		assertEquals("Enjoying Solroto Example?", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		click("Sure");
		assertEquals("https://example.com/rate", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
