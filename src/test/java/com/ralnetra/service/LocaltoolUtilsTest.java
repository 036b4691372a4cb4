/*
 * Tests LocaltoolUtils' time conversions, md5, the running-app and service checks, and the restart
 * alarm. The checks on running state use ActivityManager shadows, and the restart test reads the
 * alarm scheduled through AlarmManager. Each test that needs a context launches GameUiActivity
 * through GameRun.
 */
package com.ralnetra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;

import com.ralnetra.staract.GameRun;
import com.ralnetra.staract.GameUiActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocaltoolUtilsTest {
	@Test
	public void timesConvertBothWays() {
		String format = "yyyy-MM-dd HH:mm:ss";
		// A round trip through both conversions returns the same text, while unparsable text gives
		// 0.
		long seconds = LocaltoolUtils.beijingTime2UnixTimestamp("2024-01-02 03:04:05", format);
		// Times 1000 because the reverse conversion takes milliseconds and
		// beijingTime2UnixTimestamp returns seconds.
		assertEquals("2024-01-02 03:04:05", LocaltoolUtils.unixTimestamp2BeijingTime(seconds * 1000, format));
		assertEquals(0, LocaltoolUtils.beijingTime2UnixTimestamp("not a time", format));
	}

	@Test
	public void md5HasThirtyTwoHexDigits() {
		// Well-known MD5 vectors, written as 32 lowercase hex digits.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", LocaltoolUtils.md5("abc"));
		assertEquals("0cc175b9c0f1b6a831c399e269772661", LocaltoolUtils.md5("a"));
	}

	@Test
	public void runningAppAndServiceAreFound() {
		GameUiActivity activity = GameRun.launch();
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		ComponentName game = new ComponentName(activity, GameUiActivity.class);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = game;
		task.baseActivity = game;
		// A task whose activities are ours but whose numRunning is 0 does not count as running;
		// setting numRunning to 1 makes it count.
		shadowOf(am).setTasks(Collections.singletonList(task));
		assertFalse(LocaltoolUtils.checkAppIsRuning(activity, activity.getPackageName()));
		task.numRunning = 1;
		assertTrue(LocaltoolUtils.checkAppIsRuning(activity, activity.getPackageName()));
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.service = new ComponentName(activity, NotificationService.class);
		// With no services registered the check is false; once a service with the class name is
		// listed, it is true.
		assertFalse(LocaltoolUtils.isServiceExisted(activity, NotificationService.class.getName()));
		shadowOf(am).setServices(Arrays.asList(service));
		assertTrue(LocaltoolUtils.isServiceExisted(activity, NotificationService.class.getName()));
	}

	@Test
	public void restartSetsAOneShotAlarmASecondAhead() {
		GameUiActivity activity = GameRun.launch();
		LocaltoolUtils.reStartApplication(activity);
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		// The trigger must be about 1000 ms from now, within 500 ms.
		assertEquals(System.currentTimeMillis() + 1000, alarm.getTriggerAtMs(), 500);
		assertEquals(GameUiActivity.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
