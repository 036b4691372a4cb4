/*
 * Static helpers for the notification service: converting between formatted date strings and Unix
 * seconds, asking ActivityManager whether an app's task or a named service is running,
 * hex-encoding an MD5 digest of a UTF-8 string, scheduling a delayed relaunch of an activity
 * through AlarmManager, and starting a service by class. The methods share no state; each works
 * only from its arguments and the Context passed in.
 */
package com.ralnetra.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class LocaltoolUtils {
	public final static String TAG = LocaltoolUtils.class.getName();
	
	/**
	 * 北京时间转时间戳
	 * @param date
	 * @return
	 */
	public static long beijingTime2UnixTimestamp(String date,String format) {
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.getDefault());
		long ltime = 0;
		try {
			// Milliseconds are divided by 1000 to give whole seconds; on a ParseException the
			// stack trace is printed and 0 is returned, so callers cannot tell a failed parse from
			// the epoch.
			ltime = df.parse(date).getTime() / 1000;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ltime;
	}
	
	/**
	 * 时间戳转北京时间
	 * @param unix
	 * @return
	 */
	public static String unixTimestamp2BeijingTime(Object unix, String format) {
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.getDefault());
		// SimpleDateFormat.format accepts a Date or a Number, and a Number is read as milliseconds
		// since the epoch, so a seconds value must be multiplied by 1000 before it is passed in.
		return df.format(unix);
	}
	
	/**
	 * 判断应用程序是否在运行
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean checkAppIsRuning(Context context,String packageName){
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 100 tasks are examined. A task matches when both its top and base
		// activity belong to the package; the loop stops at the first match and returns true only
		// if that task has running activities.
		List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(100);
		Iterator<RunningTaskInfo> it = taskList.iterator();
		while(it.hasNext()){
			RunningTaskInfo task = it.next();
			if(task.topActivity.getPackageName().equals(packageName) && task.baseActivity.getPackageName().equals(packageName)){
				if(task.numRunning > 0){
					return true;
				}
				break;
			}
		}
		return false;
	}
	
	/**
	 * 服务是否在运行
	 * @param context
	 * @param className
	 * @return
	 */
	public static boolean isServiceExisted(Context context, String className) {
		boolean isExisted = false;
		List<ActivityManager.RunningServiceInfo> list = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);

		if (list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				// Compares the fully qualified class name of each running service; an empty list
				// or no match gives false.
				if (list.get(i).service.getClassName().equals(className)) {
					isExisted = true;
					break;
				}
			}
		}
		return isExisted;
	}
	
	public static String md5(String src) {
		byte[] data;
		try {
			data = MessageDigest.getInstance("MD5").digest(src.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}

		StringBuilder hash = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// Bytes below 0x10 get a leading zero so each byte yields two hex characters, e.g.
			// 0x0a becomes "0a", giving 32 characters for the 16-byte digest.
			if ((b & 0xff) < 0x10) {
				hash.append("0");
			}

			hash.append(Integer.toHexString(b & 0xff));
		}
		
		return hash.toString();
	}
	
	/**
	 * 重新启动应用
	 * @param ctx
	 */
	public static void reStartApplication(Activity ctx) {
		Log.d(TAG, "---------------------------------------------------start restart application!");
		// FLAG_ONE_SHOT lets the pending intent fire once; the RTC alarm below fires it one second
		// later by wall-clock time, relaunching the same activity class.
		PendingIntent intent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, ctx.getClass()),
				PendingIntent.FLAG_ONE_SHOT);
		AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, intent);
		Log.d(TAG, "---------------------------------------------------restart application success!");
	}
	
	public static void startService(Context context,Class<?> cls){
		Log.d(TAG, "---------------------------------------------------start a service:"+cls.getName());
		Intent service = new Intent(context,cls);
        context.startService(service);
	}
}
