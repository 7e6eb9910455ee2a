/*
 * Tests the LorviNix push SDK end to end against a local HTTPS LorviNixServer, on the activity
 * that EngineTestCase provides. Before each test, phone() sets the device up as a phone. Each test
 * then drives LorviNix calls or GCM broadcasts and checks the reports the server received, the
 * status string, dialogs and notifications. The server starts once for the class and stops after
 * the last test. Its received queue is cleared before each test, so nextReport sees only that
 * test's reports.
 */
package com.lorvinix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lorvinix.server.LorviNixServer;
import com.solroto.EngineTestCase;
import com.stonetrip.android.tools.S3DXMainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LorviNixTest extends EngineTestCase {
	/**
	 * Group 1 is the registration ID and group 2 the report type; the rest is fixed, including the
	 * account that phone() adds.
	 */
	static final Pattern REPORT = Pattern.compile("key=app-key id=(\\S+) type=(\\S+) tk=YOUR_LORVINIX_TOKEN ver=1.0a e=player@example.com");
	/**
	 * Static, so one server serves every test of the class.
	 */
	static com.sun.net.httpserver.HttpsServer server;
	Application app;

	@AfterClass
	public static void stopServer() {
		// Stops at once, with no delay for open exchanges.
		server.stop(0);
	}

	/** Started within the test, where its TLS comes from the same provider as LorviNix's. */
	@Before
	public void phone() throws Exception {
		// Only the first test starts the server and points lorvinix.url at it; port 0 lets the
		// system pick a free port.
		if (server == null) {
			server = LorviNixServer.start(0, System.getProperty("javax.net.ssl.trustStore"));
			System.setProperty("lorvinix.url", "https://localhost:" + server.getAddress().getPort() + "/token/");
		}
		// Taken from EngineTestCase's activity, so the setup below applies to the application that
		// LorviNix sees.
		app = activity.getApplication();
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
		// Drops reports left over from earlier tests.
		LorviNixServer.received.clear();
	}

	/** The registration ID of the next report of that type. */
	static String nextReport(String type) throws InterruptedException {
		// Waits up to 5 seconds. A missing report is null, and String.valueOf turns it into
		// "null", so the assertion fails with that message rather than a NullPointerException.
		String report = LorviNixServer.received.poll(5, TimeUnit.SECONDS);
		Matcher matcher = REPORT.matcher(String.valueOf(report));
		assertTrue(report, matcher.matches());
		assertEquals(type, matcher.group(2));
		return matcher.group(1);
	}

	/**
	 * Extras come in key, value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
	 */
	void deliverPush(String... extras) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int i = 0; i < extras.length; i += 2) push.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(push);
		// Idling delivers the broadcast; the receiver only records the service start, which the
		// next lines run by hand.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		// The wake lock taken for the push must be let go by the time the service is done.
		assertFalse("wake lock let go", ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void launchRegistersOncePerAppVersionAndReportsTheStoredId() throws Exception {
		LorviNix.launchLorviNix(activity, "123456789", "app-key", "launch");
		String id = nextReport("launch");
		assertTrue(id, id.startsWith("123456789:"));
		LorviNix.launchLorviNix(activity, "123456789", "app-key", "launch");
		assertEquals(id, nextReport("launch"));
		LorviNix.handleSession("play");
		assertEquals(id, nextReport("play"));

		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		LorviNix.launchLorviNix(activity, "123456789", "app-key", "launch");
		assertNotEquals(id, nextReport("launch"));
	}

	@Test
	public void offlineLaunchDoesNothing() {
		// A null active network makes ConnectionDetector report offline, so launch stops before
		// any report.
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		LorviNix.launchLorviNix(activity, "123456789", "app-key", "launch");
		assertTrue(LorviNixServer.received.isEmpty());
		assertEquals("LorviNix: Constructor called", LorviNix.getPWStatus());
	}

	@Test
	public void withoutPlayServicesTheStatusSaysSoAndTheErrorDialogShows() {
		// Without the Play services package, launch sets the status and shows an error dialog
		// instead of registering.
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
		LorviNix.launchLorviNix(activity, "123456789", "app-key", "launch");
		assertEquals("LorviNix: No valid Google Play Services APK found", LorviNix.getPWStatus());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(LorviNixServer.received.isEmpty());
	}

	@Test
	public void pushIsNotifiedThenShownAndReportedRead() throws Exception {
		LorviNix.launchLorviNix(activity, "123456789", "app-key", "launch");
		String id = nextReport("launch");

		// With the default handling, a push posts a notification and reports nothing until Open is
		// clicked in the dialog, which reports read.
		deliverPush("alert", "You have a gift", "mt", "Gift", "t", "Open");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("Gift", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("You have a gift", notification.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(LorviNixServer.received.isEmpty());
		click("Open");
		assertEquals(id, nextReport("read"));

		// Handling mode 0 reports read as soon as the push is handled, with no click.
		LorviNix.setPWHandleNotification(0);
		deliverPush("alert", "Another gift");
		assertEquals("mode 0 reports read at once", id, nextReport("read"));
	}

	@Test
	public void pushThatStartsTheProcessBeforeLaunchOpensTheLauncherActivity() throws Exception {
		// Clearing these static fields by reflection leaves LorviNix as in a process that a push
		// started before any launch. The notification must then open S3DXMainActivity.
		for (String name : new String[] {"pwContext", "pwActivityApp", "mainClass"}) {
			Field field = LorviNix.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		deliverPush("alert", "Welcome back");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("Welcome back", notification.extras.getString(Notification.EXTRA_TEXT));
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(S3DXMainActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void pushOfAnotherTypeOrWithoutAlertPostsNothing() {
		LorviNix.launchLorviNix(activity, "123456789", "app-key", "launch");
		// A deleted_messages push and a push without alert text both post no notification.
		deliverPush("alert", "Lost", "message_type", "deleted_messages");
		deliverPush("mt", "No text");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void jsonParserGetsAndParsesTheBody() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", exchange -> {
			byte[] body = "{\"gift\":\"100 coins\"}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		String url = "http://localhost:" + http.getAddress().getPort() + "/offer.json";
		try {
			assertEquals("{\"gift\":\"100 coins\"}", new JSONParser().getJSONFromUrl(url));
			assertEquals("100 coins", JSONParser.jObj.getString("gift"));
		} finally {
			http.stop(0);
		}
		assertEquals("no earlier body once the server is gone", "", new JSONParser().getJSONFromUrl(url));
	}
}
