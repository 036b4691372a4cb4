/*
 * Runs NotificationService against a local GameServer that serves online.json and offline.json
 * from a temp folder. The service keeps its state in the "noticeService" preferences, which the
 * tests seed and read. fetch asks the service for one config type and waits for the stored key.
 * check runs one ServerMessageCheckTask pass on the test thread, and shown reads notification id
 * 0.
 */
package com.ralnetra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralnetra.staract.GameRun;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private SharedPreferences prefs;
	private NotificationManager manager;

	@Before
	public void setUp() throws Exception {
		// Port 0 gives a free port, which create puts into noticeUrl.
		server = GameServer.start(folder.getRoot(), 0);
		// Must be the same preferences file the service reads.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("noticeService", Context.MODE_PRIVATE);
		manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Fetched an hour ago at most, seen running eight hours ago, no offline window: set per test.
		prefs.edit().putLong("FETCH_MSG_TIME", System.currentTimeMillis() / 1000)
				.putLong("LAST_ONLINE_TIME", System.currentTimeMillis() - 8 * 3600 * 1000L)
				.putString("OFFLineMsg", offline(1, "[]")).commit();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Offline config picks its text by hours away: 0–6 gives "soon" and 7–10 gives "missed". The
	 * seeded eight hours offline therefore selects "missed".
	 */
	private static String offline(int ver, String checkPoints) {
		return "{\"type\":0,\"ver\":" + ver + ",\"checkPoints\":" + checkPoints + ",\"msgList\":["
				+ "{\"min\":0,\"max\":6,\"msg\":\"soon\"},{\"min\":7,\"max\":10,\"msg\":\"missed\"}]}";
	}

	/**
	 * Online message valid until endTime, shown at most maxTime (2) times, with points as an
	 * optional "from,to" hour range.
	 */
	private static String online(int id, String points) {
		return "{\"type\":1,\"id\":" + id + ",\"startTime\":0,\"endTime\":4102444800,\"interval\":0,\"maxTime\":2,"
				+ "\"showInRunning\":true,\"msg\":\"online " + id + "\",\"points\":\"" + points + "\"}";
	}

	private NotificationService create() {
		NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
		// Set after create, so every later fetch goes to the local server.
		service.noticeUrl = "http://localhost:" + server.getAddress().getPort() + "/notice";
		return service;
	}

	private void fetch(NotificationService service, int type, String key) {
		// The request runs off the test thread. This waits up to 100 × 50 ms for the key, then 200
		// ms more; for a key that never appears, such as "none", it waits the full time.
		service.checkServerMessage(type);
		for (int i = 0; i < 100 && !prefs.contains(key); i++) {
			GameRun.idle(50);
		}
		GameRun.idle(200);
	}

	private void check(NotificationService service) {
		service.new ServerMessageCheckTask().run();
	}

	private String shown() {
		Notification notice = shadowOf(manager).getNotification(0);
		// Only id 0 is read; null when nothing was posted.
		return notice == null ? null : notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void offlineNoticeMatchesTheHoursAwayAndWaitsAnInterval() {
		// Check points 0 to 2359 cover the whole day, so the offline notice may show now.
		prefs.edit().putString("OFFLineMsg", offline(1, "[{\"t1\":0,\"t2\":2359}]")).commit();
		NotificationService service = create();
		check(service);
		Notification first = shadowOf(manager).getNotification(0);
		assertEquals("missed", shown());
		assertEquals("StarAct", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// LAST_OFF_TIME is set to the current time in seconds, within 5.
		assertEquals(System.currentTimeMillis() / 1000, prefs.getLong("LAST_OFF_TIME", 0), 5);
		check(service);
		// The same object is still there: a second check within the interval posts nothing.
		assertSame(first, shadowOf(manager).getNotification(0));
	}

	@Test
	public void onlineMessagePostsUntilMaxTimeAndKeepsItsCounters() throws Exception {
		Files.writeString(new File(folder.getRoot(), "online.json").toPath(), online(5, ""));
		NotificationService service = create();
		fetch(service, 1, "OnLineMsg");
		check(service);
		Notification first = shadowOf(manager).getNotification(0);
		assertEquals("online 5", shown());
		// times counts postings; refetching the same id keeps it at 1.
		assertEquals(1, new JSONObject(prefs.getString("OnLineMsg", "")).getInt("times"));
		fetch(service, 1, "OnLineMsg");
		assertEquals(1, new JSONObject(prefs.getString("OnLineMsg", "")).getInt("times"));
		check(service);
		Notification second = shadowOf(manager).getNotification(0);
		// The second check posts a new notice, reaching maxTime 2, so the third posts none.
		assertNotSame(first, second);
		check(service);
		assertSame(second, shadowOf(manager).getNotification(0));
	}

	@Test
	public void offlineConfigIsReplacedOnlyByANewVersion() throws Exception {
		File file = new File(folder.getRoot(), "offline.json");
		Files.writeString(file.toPath(), offline(7, "[]"));
		NotificationService service = create();
		fetch(service, 0, "none");
		// A type 0 fetch stores offline config version 7. A later file with the same ver but other
		// check points is not stored.
		assertEquals(7, service.ver);
		assertEquals(offline(7, "[]"), prefs.getString("OFFLineMsg", ""));
		Files.writeString(file.toPath(), offline(7, "[{\"t1\":0,\"t2\":2359}]"));
		fetch(service, 0, "none");
		assertEquals(offline(7, "[]"), prefs.getString("OFFLineMsg", ""));
	}

	@Test
	public void messageOutsideItsHoursIsNotShown() throws Exception {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		Files.writeString(new File(folder.getRoot(), "online.json").toPath(),
				online(6, (hour + 1) % 24 + "," + (hour + 2) % 24));
		NotificationService service = create();
		fetch(service, 1, "OnLineMsg");
		check(service);
		assertNull(shadowOf(manager).getNotification(0));
	}
}
