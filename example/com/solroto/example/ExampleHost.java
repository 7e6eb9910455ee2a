/*
 * Runs a scripted session against the engine's main activity on a Robolectric device, driven by
 * lines read from standard input. main runs the Session test through JUnit and turns its outcome
 * into the exit status. run starts the device once, then for each line dispatches to click, push
 * or call, and afterwards calls settle and then report, so that queued work finishes before its
 * results are printed. The Session fields carry state from line to line: the count of background
 * tasks still running, the last dialog and keyboard state printed, and how many broadcasts were
 * already printed.
 */
package com.solroto.example;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBillingService;
import com.solroto.jpeventqueue.jpEventQueue;
import com.stonetrip.android.tools.S3DXMainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The example host: does the engine's part on a Robolectric device. It starts the engine's main
 * activity, then reads plug-in calls from standard input, one a line:
 *   Class.function arg...   calls that function as the engine's scripts do ("a b" is one arg)
 *   click text              presses the button with that text in the dialog that is showing
 *   push key=value ...      sends the GCM broadcast with those extras, as the device's GCM does
 * After each line it prints the return value, every event the plug-ins pushed, and what the
 * device showed or sent.
 */
public class ExampleHost {
	/**
	 * Patterns tried in order by call. %s takes the lower-cased class name and %2$s the name as
	 * typed, so "Shop.buy" looks first for com.solroto.shop.Shop, then for com.lorvinix.sdk.Shop.
	 */
	static final String[] PACKAGES = {"com.solroto.%s.%s", "com.lorvinix.sdk.%2$s"};

	/**
	 * Failures, including an exception thrown out of run, print their traces to standard error.
	 * The exit status is 0 only when the session test passed.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Session.class);
		for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * The runner gives the session its Android environment; run is the only test, so the whole
	 * session is one test run.
	 */
	@RunWith(RobolectricTestRunner.class)
	public static class Session {
		/**
		 * Counts AsyncTask bodies still running on their own threads; settle waits for it to reach
		 * zero.
		 */
		final AtomicInteger running = new AtomicInteger();
		Application app;
		Activity activity;
		/**
		 * The dialog that report printed last, so a dialog is printed once while it stays the
		 * latest.
		 */
		Dialog shownDialog;
		/**
		 * How many entries of the application's broadcast list report has already printed.
		 */
		int broadcastsSeen;
		/**
		 * The soft keyboard state report printed last; only a change is printed.
		 */
		boolean keyboardShown;

		@Test
		public void run() throws Exception {
			startDevice();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			for (String line; (line = in.readLine()) != null; ) {
				line = line.trim();
				// Blank lines and lines starting with # are skipped with no echo, settle or
				// report.
				if (line.isEmpty() || line.startsWith("#")) continue;
				System.out.println("> " + line);
				try {
					String[] words = words(line);
					// The text after "click " is taken from the raw line, so a button text with
					// spaces needs no quotes: "click Buy now" presses "Buy now".
					if (words[0].equals("click")) click(line.substring(6).trim());
					else if (words[0].equals("push")) push(words);
					else call(words);
				} catch (InvocationTargetException e) {
					// Prints the exception the called function threw, not the reflection wrapper
					// around it.
					System.out.println("  error: " + e.getCause());
				} catch (Exception e) {
					System.out.println("  error: " + e);
				}
				// settle and report run even after an error, so whatever the failing line already
				// did is still shown.
				settle();
				report();
			}
		}

		/** The engine's activity, and the device as a phone has it: Play services and the Play Store. */
		void startDevice() {
			// Each AsyncTask body runs on a new thread and is counted in running, so settle can
			// tell when every one has finished.
			ShadowPausedAsyncTask.overrideExecutor(task -> {
				running.incrementAndGet();
				new Thread(() -> {
					try {
						task.run();
					} finally {
						running.decrementAndGet();
					}
				}).start();
			});
			app = RuntimeEnvironment.getApplication();
			// A package with the Play services name and a Google-type account make the device look
			// like a phone to the plug-ins' checks.
			PackageInfo gms = new PackageInfo();
			gms.packageName = "com.google.android.gms";
			shadowOf(app.getPackageManager()).installPackage(gms);
			shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
			// A bind with this action and package is answered by an in-process
			// PlayStoreBillingService instance.
			Intent billing = new Intent(PlayStoreBillingService.BIND_ACTION).setPackage(PlayStoreBillingService.PACKAGE);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
					new ComponentName(PlayStoreBillingService.PACKAGE, "BillingService"), new PlayStoreBillingService());
			// setup takes the activity through create, start and resume until it is visible.
			activity = Robolectric.buildActivity(S3DXMainActivity.class).setup().get();
		}

		/** Calls a static function (or a method of a new instance) with the words converted. */
		void call(String[] words) throws Exception {
			// The last dot splits class from function, so "A.B.c" gives class "A.B" and function
			// "c".
			int dot = words[0].lastIndexOf('.');
			if (dot < 0) throw new IllegalArgumentException("expected Class.function: " + words[0]);
			String className = words[0].substring(0, dot), function = words[0].substring(dot + 1);
			Class<?> cls = null;
			for (String pattern : PACKAGES) {
				try {
					cls = Class.forName(String.format(pattern, className.toLowerCase(), className));
					break;
				} catch (ClassNotFoundException e) {
					// try the next package
				}
			}
			// Thrown only when no pattern in PACKAGES yields a loadable class.
			if (cls == null) throw new ClassNotFoundException(className);
			// A method matches by name and by how many non-Activity parameters it has; Activity
			// parameters get the session's activity and take no word. For example, buy(Activity,
			// String) with "Shop.buy sku1" gets [activity, "sku1"]. If two overloads match, the
			// one getDeclaredMethods lists first is called.
			for (Method method : cls.getDeclaredMethods()) {
				Class<?>[] types = method.getParameterTypes();
				int given = 0;
				for (Class<?> type : types) if (!Activity.class.isAssignableFrom(type)) given++;
				if (!method.getName().equals(function) || given != words.length - 1) continue;
				Object[] values = new Object[types.length];
				// w moves through the words from index 1 only when a non-Activity slot takes one.
				for (int i = 0, w = 1; i < types.length; i++) {
					values[i] = Activity.class.isAssignableFrom(types[i]) ? activity : convert(types[i], words[w++]);
				}
				// Lets non-public functions be called too.
				method.setAccessible(true);
				// An instance method gets a new object from the no-argument constructor on each
				// line, so no instance state carries over between lines.
				Object target = Modifier.isStatic(method.getModifiers()) ? null : cls.getDeclaredConstructor().newInstance();
				Object returned = method.invoke(target, values);
				// Void functions print nothing; any other return prints, including null.
				if (method.getReturnType() != void.class) System.out.println("  returned: " + returned);
				return;
			}
			throw new NoSuchMethodException(className + "." + function + " with " + (words.length - 1) + " arguments");
		}

		/**
		 * The word "null" gives null for every type. Numbers go through valueOf, so bad text
		 * throws NumberFormatException, which run prints as an error. Boolean.valueOf gives false
		 * for anything but "true" in any case. Any other type gets the word itself as a String.
		 */
		static Object convert(Class<?> type, String word) {
			if (word.equals("null")) return null;
			if (type == int.class || type == Integer.class) return Integer.valueOf(word);
			if (type == float.class || type == Float.class) return Float.valueOf(word);
			if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(word);
			return word;
		}

		/** Splits a line into words; "quoted text" is one word, also after key=. */
		static String[] words(String line) {
			List<String> words = new ArrayList<String>();
			// The first alternative is an optional run without spaces or quotes followed by quoted
			// text: group 1 is the prefix and group 2 the text inside the quotes. For example,
			// push alert="You have a gift" gives ["push", "alert=You have a gift"], and "" gives
			// an empty word. The second alternative takes plain runs, and a lone unmatched quote
			// is skipped.
			Matcher matcher = Pattern.compile("([^\\s\"]*)\"([^\"]*)\"|[^\\s\"]+").matcher(line);
			while (matcher.find()) words.add(matcher.group(2) != null ? matcher.group(1) + matcher.group(2) : matcher.group());
			return words.toArray(new String[0]);
		}

		void click(String text) {
			// Only the most recently created dialog is searched, and only for buttons that are
			// shown.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog == null || !dialog.isShowing()) throw new IllegalStateException("no dialog is showing");
			for (View view : views(dialog.getWindow().getDecorView(), new ArrayList<View>())) {
				if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().equals(text)) {
					view.performClick();
					return;
				}
			}
			throw new IllegalArgumentException("no button \"" + text + "\" in the dialog");
		}

		void push(String[] words) {
			// Every extra is a String. A word without = gets "", and the split limit of 2 keeps
			// later = signs in the value: "url=a=b" sets url to "a=b".
			Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
			for (int i = 1; i < words.length; i++) {
				String[] pair = words[i].split("=", 2);
				intent.putExtra(pair[0], pair.length > 1 ? pair[1] : "");
			}
			// The broadcast is only queued here; the receiver runs when settle idles the main
			// looper, and settle then runs the service that the receiver started.
			app.sendBroadcast(intent);
		}

		/** Runs the main looper, background tasks and started services until all are done. */
		void settle() throws InterruptedException {
			// Each pass idles the main looper, then takes at most one started service. It returns
			// only when no service is queued, no background task is counted and the looper is
			// idle. Otherwise it sleeps 10 ms so that background threads can post their results,
			// then loops, since a handled service may post more work.
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				Intent service = shadowOf(app).getNextStartedService();
				if (service != null) {
					// bindService records its intent here too, without a component
					if (service.getComponent() != null) {
						// Runs the service's intent handling on this thread; the class is loaded
						// by the component's class name.
						Robolectric.buildIntentService(classOf(service.getComponent()), service).create().handleIntent();
					}
				} else if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
					return;
				} else {
					Thread.sleep(10);
				}
			}
		}

		@SuppressWarnings("unchecked")
		static Class<? extends IntentService> classOf(ComponentName component) {
			try {
				return (Class<? extends IntentService>) Class.forName(component.getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}

		/** Prints the events, then what the device showed or sent since the last line. */
		void report() {
			// Draining the queue prints each event once. Number arguments that are whole print
			// without decimals, through jpAIVariableWrapper.toString.
			for (jpEventQueue.jpEvent event; (event = jpEventQueue.pop()) != null; ) {
				StringBuilder text = new StringBuilder("  event: " + event.sName);
				for (Object arg : event.aArgs) text.append(" | ").append(arg);
				System.out.println(text);
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Only the latest dialog is considered, and it is printed once per dialog object while
			// it shows.
			if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
				shownDialog = dialog;
				StringBuilder text = new StringBuilder("  dialog:");
				for (View view : views(dialog.getWindow().getDecorView(), new ArrayList<View>())) {
					if (view instanceof TextView && view.isShown()) text.append(" [").append(((TextView) view).getText()).append(']');
				}
				System.out.println(text);
			}
			// getNextStartedActivity takes each start off the queue, so each one prints once.
			for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
				System.out.println("  activity started: " + started.getAction() + " " + started.getData());
			}
			List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
			// The broadcast list keeps every entry, so the index carries on from the last report;
			// broadcasts sent by push itself show up here too.
			for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
				Intent broadcast = broadcasts.get(broadcastsSeen);
				System.out.println("  broadcast: " + broadcast.getAction() + " " + broadcast.getExtras());
			}
			NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			for (Notification notification : shadowOf(notifications).getAllNotifications()) {
				System.out.println("  notification: " + notification.extras.get(Notification.EXTRA_TITLE)
						+ " / " + notification.extras.get(Notification.EXTRA_TEXT));
			}
			// Cancelling after printing makes each notification print once; a later post under the
			// same id prints again.
			notifications.cancelAll();
			InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (shadowOf(imm).isSoftInputVisible() != keyboardShown) {
				keyboardShown = !keyboardShown;
				System.out.println("  keyboard: " + (keyboardShown ? "shown" : "hidden"));
			}
		}

		/**
		 * Collects the tree depth first, each view before its children, and returns into so
		 * callers can loop over it directly.
		 */
		static List<View> views(View view, List<View> into) {
			into.add(view);
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), into);
			}
			return into;
		}
	}
}
