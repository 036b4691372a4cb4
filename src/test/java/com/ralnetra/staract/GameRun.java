/*
 * Test harness and shared helpers, driven by Robolectric's shadows. launch, idle, lua and logged
 * are static and used by the other tests. lua and logged read everything from ShadowLog. run
 * replays the calls file: each line is either "wait N" or a call, followed by a report of the new
 * log lines, started activities and notices. report needs the instance counters, so they live in
 * the object run uses.
 */
package com.ralnetra.staract;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android's part (launch GameUiActivity, create the services the app starts) and the Lua
 * scripts' part (the bridge calls read from -Dcalls=FILE, one a line: Class|method|arg|...).
 * Run: mvn -q test -Dtest=GameRun -Dcalls=FILE. The tests use its helpers too.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRun {
	/**
	 * Tried in order, and the first class that loads wins; the trailing "" lets a fully qualified
	 * name work.
	 */
	private static final String[] PACKAGES = { "com.prinefen.", "com.ralnetra.umeng.", "com.ralnetra.service.", "" };
	/**
	 * Each service that idle builds is kept here, in a static list shared by all callers.
	 */
	public static final List<Service> services = new ArrayList<Service>();
	/**
	 * logsShown is the next ShadowLog index to print. Notices are keyed by identity, so two
	 * equal-looking notices are each reported.
	 */
	private int logsShown = 0;
	private final Map<Notification, Boolean> noticesShown = new IdentityHashMap<Notification, Boolean>();

	/** Launches GameUiActivity as Android does, from the launcher's intent. */
	public static GameUiActivity launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup runs create, start and resume, as a real launch would.
		return Robolectric.buildActivity(GameUiActivity.class, intent).setup().get();
	}

	/** Lets the main looper and real time run for ms milliseconds, creating each service started. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			// Works in 20 ms slices and always runs at least one. Services started in each slice
			// are built, created and given startCommand(0, 1), so their code runs as on a device.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Intent started;
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
					services.add(Robolectric.buildService(type, started).create().startCommand(0, 1).get());
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
			}
			try {
				// Real sleep lets background threads, such as HTTP requests, make progress. An
				// interrupt ends the wait early.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** What Lua got on this handle, waiting up to five seconds for it; null when nothing came. */
	public static String lua(int handle) {
		// 100 tries of idle(50) is about five seconds. The last entry is returned, so repeated
		// calls on one handle give the latest reply.
		for (int i = 0; i < 100; i++) {
			List<String> got = logged("Lua", "call " + handle + ": ");
			if (!got.isEmpty()) {
				return got.get(got.size() - 1);
			}
			idle(50);
		}
		return null;
	}

	/** The messages logged under tag that start with prefix, with the prefix cut off. */
	public static List<String> logged(String tag, String prefix) {
		List<String> found = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// An empty prefix matches every message.
			if (item.msg.startsWith(prefix)) {
				found.add(item.msg.substring(prefix.length()));
			}
		}
		return found;
	}

	@Test
	public void run() throws Exception {
		Activity activity = launch();
		report();
		// Needs -Dcalls to name the file. Blank lines and lines starting with "#" are skipped.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("wait ")) {
				System.out.println("> " + line);
				// "wait 3" idles 3000 ms.
				idle(Long.parseLong(line.substring(5).trim()) * 1000);
			} else {
				// The -1 limit keeps trailing empty fields, so an empty last argument still
				// counts; after each call, 1.5 s of idling lets the replies arrive.
				System.out.println("> " + line + " returned " + call(activity, line.split("\\|", -1)));
				idle(1500);
			}
			report();
		}
	}

	private static Object call(Activity activity, String[] parts) throws Exception {
		Class<?> type = null;
		for (String pkg : PACKAGES) {
			try {
				type = Class.forName(pkg + parts[0].trim());
				break;
			} catch (ClassNotFoundException e) {
			}
		}
		if (type == null) {
			throw new ClassNotFoundException(parts[0]);
		}
		for (Method method : type.getMethods()) {
			Class<?>[] params = method.getParameterTypes();
			// Picks the first public static method in getMethods order whose name and argument
			// count match.
			if (Modifier.isStatic(method.getModifiers()) && method.getName().equals(parts[1].trim())
					&& params.length == parts.length - 2) {
				Object[] args = new Object[params.length];
				for (int i = 0; i < params.length; i++) {
					args[i] = convert(parts[i + 2], params[i], activity);
				}
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(parts[0] + "." + parts[1] + " with " + (parts.length - 2) + " arguments");
	}

	/**
	 * Turns each text argument into the parameter's type. For example, "7" becomes 7 for an int.
	 * Any parameter the activity fits, such as a Context, gets the activity whatever the text. For
	 * Object, integer text becomes a Long, and any other text stays a String.
	 */
	private static Object convert(String text, Class<?> type, Activity activity) throws Exception {
		if (type == int.class) return Integer.parseInt(text.trim());
		if (type == long.class) return Long.parseLong(text.trim());
		if (type == float.class) return Float.parseFloat(text.trim());
		if (type == double.class) return Double.parseDouble(text.trim());
		if (type == boolean.class) return Boolean.parseBoolean(text.trim());
		if (type == Class.class) return Class.forName(text.trim());
		// Object is excluded here, since the activity is an instance of Object and would otherwise
		// match every Object parameter.
		if (type != Object.class && type.isInstance(activity)) return activity;
		if (type == Object.class && text.trim().matches("-?\\d+")) return Long.parseLong(text.trim());
		return text;
	}

	/** Prints the device log lines, activity intents and notices that came since the last report. */
	private void report() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (; logsShown < logs.size(); logsShown++) {
			ShadowLog.LogItem item = logs.get(logsShown);
			// Only the first line of each message is printed, so stack traces take one line.
			System.out.println("  log " + item.tag + ": " + item.msg.split("\n")[0]);
		}
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			System.out.println("  activity " + intent + (intent.getData() == null ? "" : " " + intent.getData()));
		}
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notice : shadowOf(manager).getAllNotifications()) {
			// put returns null only the first time a notice is seen, so each is printed once.
			if (noticesShown.put(notice, true) == null) {
				System.out.println("  notice \"" + notice.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
						+ notice.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", icon " + notice.icon + ", tap opens "
						+ shadowOf(notice.contentIntent).getSavedIntent());
			}
		}
	}
}
