/*
 * Background service that posts local notifications from two server-configurable schedules.
 * onCreate reads the app name and fetch URL from manifest meta-data, loads the offline config
 * (HHMM check windows plus messages keyed by hours since the app was last seen) and any saved
 * online message from SharedPreferences, then starts a Timer. Every half hour
 * ServerMessageCheckTask records whether the app is running, refetches both configs at most
 * hourly, shows the online message if its rules allow, and otherwise may show an offline message.
 * dealResp applies server responses and persists them so later starts reuse them.
 */
package com.ralnetra.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {
	private Timer messageCheckTimer;
	/**
	 * Seconds (one hour plus one minute) that must pass between offline notifications, compared
	 * with lastOffTime in the timer task.
	 */
	private final static long OFFLINE_INTERVAL = 3600 + 60;
	private static String title = "星际兵团";
	public final static String TAG = NotificationService.class.getName();
	/**
	 * Seconds timestamp of the last offline notification, restored from LAST_OFF_TIME in
	 * initOfflineMsg.
	 */
	private static long lastOffTime = 0l;
	private OnLineMsg onLineMsg;
	/**
	 * Timer period in milliseconds: 1,800,000 ms is 30 minutes.
	 */
	private final static int SERVER_TIME_INTERVAL = 1800000;
	/**
	 * Version of the loaded offline config; sent with type 0 fetches and compared in dealResp to
	 * decide whether to replace the config.
	 */
	int ver = 0;
	/**
	 * Used until the server supplies a config: check points are HHMM windows (830 is 08:30), and
	 * each message covers an inclusive range of hours since the app was last seen running.
	 */
	String defaultOfflineMsg = "{\"type\":0,\"ver\":0,\"checkPoints\":[{\"t1\":830,\"t2\":930},{\"t1\":2000,\"t2\":2100}],"
			+ "\"msgList\":["
			+ "{\"min\":0,\"max\":6,\"msg\":\"主人，才没见多久，就好想你啦^_^。\"},"
			+ "{\"min\":7,\"max\":10,\"msg\":\"虫子好狡猾，等我主人上来教训你们，哼！\"},"
			+ "{\"min\":11,\"max\":24,\"msg\":\"主人，您的体力满了，赶紧上来打虫吧。\"},"
			+ "{\"min\":25,\"max\":48,\"msg\":\"主人，主人，你在吗，我好寂寞，快来陪陪人家嘛。\"},"
			+ "{\"min\":49,\"max\":72,\"msg\":\"您都好久没来看人家了，晚上寂寞的时候好想好想你。\"},"
			+ "{\"min\":73,\"max\":99999,\"msg\":\"地球即将被虫子占领，主人你的枪枪生锈了吗\"}]"
			+ "}";
	
	/**
	 * Each entry is a HashMap with Integer "min", "max" and String "msg", filled by initOfflineMsg
	 * and read by showOffLineNotice.
	 */
	private ArrayList<Object> msgList = new ArrayList<Object>();
	/**
	 * Each entry is a HashMap with Integer "t1" and "t2" in HHMM form.
	 */
	private ArrayList<Object> checkPoints = new ArrayList<Object>();
	/**
	 * Refreshed on every timer run; showOnLineNotice uses it to suppress messages not marked
	 * showInRunning.
	 */
	private boolean isRunning = false;
	
	private SharedPreferences prefs;

	/**
	 * Server-defined online message: startTime, endTime and lastTime are Unix seconds, interval is
	 * the minimum gap in seconds between showings, maxTime caps how often it is shown, and points
	 * lists allowed hours of day.
	 */
	class OnLineMsg {
		private long startTime;
		private long endTime;
		private int interval;
		private int maxTime;
		private boolean showInRunning;
		private String msg;
		private int id;
		private int times;
		private long lastTime;
		private ArrayList<Integer> points = new ArrayList<Integer>();
		
		protected void setValues(JSONObject obj){
			try {
				this.id = obj.getInt("id");
				this.endTime = obj.getLong("endTime");
				this.interval = obj.getInt("interval");
				this.startTime = obj.getLong("startTime");
				this.showInRunning = obj.getBoolean("showInRunning");
				this.maxTime = obj.getInt("maxTime");
				this.msg = obj.getString("msg");
				// lastTime and times are optional so a fresh server message starts at zero, while
				// a copy saved by showOnLineNotice keeps its counters.
				if(obj.has("lastTime"))
					this.lastTime = obj.getLong("lastTime");
				if(obj.has("times"))
					this.times = obj.getInt("times");
				// points is a comma-separated list of hours such as "9,20"; an empty string leaves
				// the list empty, meaning any hour. Exceptions are caught, so a bad field leaves
				// the object partly filled.
				String points = obj.getString("points");
				if(!"".equals(points)){
					String point[] = points.split(",");
					for(int i=0;i<point.length;i++){
						this.points.add(Integer.valueOf(point[i]));
					}
				}
				
				System.out.println("json:"+toJson());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		protected String toJson() throws JSONException{
			JSONObject json = new JSONObject();
			json.put("id", this.id);
			json.put("endTime", this.endTime);
			json.put("startTime", this.startTime);
			json.put("maxTime", this.maxTime);
			json.put("interval", this.interval);
			json.put("lastTime", this.lastTime);
			json.put("showInRunning", this.showInRunning);
			json.put("msg", this.msg);
			json.put("times", this.times);
			// points is written only when non-empty.
			if(points.size()>0){
				StringBuffer buffer = new StringBuffer();
				for(int i=0;i<points.size();i++){
					if(buffer.length()>0)
						buffer.append(",");
					buffer.append(points.get(i));
				}
				json.put("points",buffer.toString());
			}
			return json.toString();
		}
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	String noticeUrl;
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Everything here is in one try block, so any failure, such as missing meta-data,
			// still lets checkTimer run with whatever config was loaded so far.
			prefs = getBaseContext().getSharedPreferences("noticeService", MODE_PRIVATE);
			ApplicationInfo appInfo = getBaseContext().getPackageManager().getApplicationInfo(getBaseContext().getPackageName(), PackageManager.GET_META_DATA);
			title = appInfo.metaData.get("appName").toString();
			noticeUrl = appInfo.metaData.get("NoticeFetchURL").toString();
			System.out.println(title);
			// A saved server config takes precedence over the built-in default.
			String offMsg = prefs.getString("OFFLineMsg", defaultOfflineMsg);
			JSONObject ret = new JSONObject(offMsg);
			initOfflineMsg(ret);
			String onMsg = prefs.getString("OnLineMsg","");
			
			if(!"".equals(onMsg)){
				JSONObject retOn = new JSONObject(onMsg);
				initOnlineMsg(retOn);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		checkTimer();
		Log.d(TAG, "--------------------------------------------------- Create NotificationService~");
	}
	
	private void checkTimer(){
		if (messageCheckTimer == null) {
			messageCheckTimer = new Timer();
			// First run 10 seconds after creation, then every 30 minutes; the null check keeps a
			// second call from creating another timer.
			messageCheckTimer.schedule(new ServerMessageCheckTask(), 10000, SERVER_TIME_INTERVAL);// half hour
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "--------------------------------------------------- Create onDestroy~");
		if (messageCheckTimer != null) {
			messageCheckTimer.cancel();
		}
		stopSelf();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "--------------------------------------------------- Start Command~");
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again and restarts the timer.
		return START_STICKY;
	}

	protected synchronized boolean showOffLineNotice() {
		Calendar calendar = Calendar.getInstance();
		// Current time in HHMM form, e.g. 20:35 gives 2035, comparable with the check-point
		// bounds.
		int time = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
		
		long lastTime = prefs.getLong("LAST_ONLINE_TIME",0);
		if(lastTime == 0){
			prefs.edit().putLong("LAST_ONLINE_TIME", System.currentTimeMillis()).commit();
		}
		// Whole hours since LAST_ONLINE_TIME, truncated: 90 minutes gives 1.
		int beforeHours = (int) ((System.currentTimeMillis() -lastTime)/(3600 * 1000));
		
		int pointCount = checkPoints.size();
		int msgCount = msgList.size();
		if (pointCount > 0 && msgCount > 0) {
			// Windows and messages are scanned in list order; the first window containing now and
			// the first message whose inclusive range holds beforeHours win, e.g. 30 hours at
			// 20:30 picks the 25 to 48 message in the default config.
			for (int i = 0; i < pointCount; i++) {
				HashMap<String, Integer> point = (HashMap<String, Integer>) checkPoints.get(i);
				if (time < point.get("t1") || time > point.get("t2")) {
					continue;
				}
				for (int m = 0; m < msgCount; m++) {
					HashMap<String, Object> msg = (HashMap<String, Object>) msgList.get(m);
					int min = (Integer) msg.get("min");
					int max = (Integer) msg.get("max");
					if (beforeHours < min || beforeHours > max) {
						continue;
					}
					String msgStr = (String) msg.get("msg");
					sendNotification(msgStr);
					return true;// 只发送第一条
				}
			}
		}

		return false;
	}
	
	private synchronized boolean showOnLineNotice() {
		// Checks run in order: a message must exist and not be used up, now must lie within
		// startTime..endTime, interval seconds must have passed since lastTime, the app must not
		// be running unless showInRunning, and any listed hour must match.
		if (onLineMsg == null || onLineMsg.maxTime <= onLineMsg.times){
			return false;
		}
		long timestamp = System.currentTimeMillis()/1000;        //秒
		if(timestamp < onLineMsg.startTime || timestamp > onLineMsg.endTime){
			return false;
		}
		
		// E.g. with interval 7200, a message shown at 10:00 can appear again from 12:00.
		int t =(int) (timestamp - onLineMsg.lastTime);
		
		if(t < onLineMsg.interval){
			return false;
		}
		
		// running
		if(isRunning && !onLineMsg.showInRunning){
			return false;
		}
		
		if(onLineMsg.points.size() > 0){
			boolean canDeal = false;
			Calendar calendar = Calendar.getInstance();
			int hour = calendar.get(Calendar.HOUR_OF_DAY);

			for(int i=0;i<onLineMsg.points.size();i++){
				int d = onLineMsg.points.get(i);
				if(hour == d){
					canDeal = true;
					break;
				}
			}
			
			if(!canDeal){
				return false;
			}
		}
		
		sendNotification(onLineMsg.msg);
		//save
		try {
			// Counters are updated after sending and written back as JSON so times and lastTime
			// survive restarts; setValues reads them back.
			onLineMsg.lastTime = timestamp;
			onLineMsg.times += 1;
			prefs.edit().putString("OnLineMsg", onLineMsg.toJson()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
        return true;
	}

	private void sendNotification(String msgStr) {
		// The app's launch intent is the tap target; without one nothing is posted.
		Intent notificationIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());

		if (notificationIntent != null) {
			// 此处拼凑notification构造函数种的参数
			Notification notification = new Notification(getBaseContext().getApplicationInfo().icon, msgStr, System.currentTimeMillis());
			// Tapping opens the launch activity in a new task, clearing any activities above it.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.ledOnMS = 300;  
			notification.ledARGB = 0xffffff;  
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.ledOffMS = 1000;
			
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			// 设置信息到notification中
			notification.setLatestEventInfo(getBaseContext(), title, msgStr, pendingIntent);

			NotificationManager notificationManager = (NotificationManager) getBaseContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			// Fixed id 0 means each notification replaces the previous one.
			notificationManager.notify(0, notification);
		}
	}

	private void initOfflineMsg(JSONObject ret){
		try {
			// Both lists are cleared before parsing; ver is read last, so a malformed response
			// leaves ver unchanged.
			checkPoints.clear();
			JSONArray points = ret.getJSONArray("checkPoints");
			for (int i = 0; i < points.length(); i++) {
				JSONObject point = (JSONObject) points.get(i);
				HashMap<String, Integer> p = new HashMap<String, Integer>();
				p.put("t1", point.getInt("t1"));
				p.put("t2", point.getInt("t2"));
				checkPoints.add(p);
				System.out.println(point.getInt("t1") + ":" + point.getInt("t2"));
			}

			msgList.clear();
			JSONArray msgs = ret.getJSONArray("msgList");
			for (int i = 0; i < msgs.length(); i++) {
				JSONObject msg = (JSONObject) msgs.get(i);
				HashMap<String, Object> m = new HashMap<String, Object>();
				m.put("max", msg.getInt("max"));
				m.put("min", msg.getInt("min"));
				m.put("msg", msg.getString("msg"));
				msgList.add(m);
				System.out.println(msg.getInt("min") + ":" + msg.getInt("max"));
			}
			ver = ret.getInt("ver");
			lastOffTime = prefs.getLong("LAST_OFF_TIME",0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean initOnlineMsg(JSONObject ret){
		boolean isChanged  = false;
		try {
			// A response without id clears the online message; isChanged is true only if one
			// existed before.
			if(!ret.has("id")){
				isChanged = onLineMsg != null;
				onLineMsg = null;
				
			}else{
				int id = ret.getInt("id");
				// The message is replaced only when the id differs, so a repeated id keeps the
				// local times and lastTime counters.
				if(onLineMsg == null || id != onLineMsg.id){
					onLineMsg = new OnLineMsg();
					onLineMsg.setValues(ret);
					isChanged = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isChanged;
	}
	
	class ServerMessageCheckTask extends TimerTask{

		@Override
		public void run() {
			Log.d(TAG, "--------------------------------------------------- Create ServerMessageCheckTask~");
			// While the app is seen running, LAST_ONLINE_TIME is refreshed, so offline messages
			// count hours from the last run observed.
			isRunning = LocaltoolUtils.checkAppIsRuning(getBaseContext(), getBaseContext().getPackageName());
			if(isRunning){
				prefs.edit().putLong("LAST_ONLINE_TIME", System.currentTimeMillis()).commit();
			}
			
			long lastFetchTime = prefs.getLong("FETCH_MSG_TIME", 0l);
			long nowTimestamp = System.currentTimeMillis()/1000;
			System.out.println("fetching msg....:"+lastFetchTime+":"+nowTimestamp);
			// Fetching is throttled to once per hour in seconds; both requests are asynchronous,
			// so their responses are applied later and do not affect this run's checks.
			if(nowTimestamp - lastFetchTime > 3600l){//1 hour check once
				System.out.println("do fetching msg....");
				checkServerMessage(1);
				checkServerMessage(0);
	            prefs.edit().putLong("FETCH_MSG_TIME", nowTimestamp).commit();
			}
			
			// on line msg first
			if(showOnLineNotice()){
				return;
			}
			
			if(isRunning){
				return;
			}
			// Offline messages need the app not running and more than 3660 s since the last one;
			// lastOffTime advances only when a notice was actually sent.
			if((nowTimestamp - lastOffTime) > OFFLINE_INTERVAL && showOffLineNotice()){
				lastOffTime = nowTimestamp;
				prefs.edit().putLong("LAST_OFF_TIME", lastOffTime).commit();
			}
		}
		
	}
	
	private synchronized void dealResp(String resp) {
		System.out.println("resp:"+resp);
		
		try {
			JSONObject res = new JSONObject(resp);
			
			// type 0 carries the offline config, type 1 the online message.
			int type = res.getInt("type");//0:offline,1:online
			
			// 0 or 1
			if (type == 0) {
				if(!res.has("ver"))
					return;
				int newVer = res.getInt("ver");
				
				// The offline config is replaced only on a version change; the raw response is
				// stored so onCreate reloads it, once it parsed whole (ver is set last).
				if (newVer != ver) {
					initOfflineMsg(res);
					// save
					if (newVer == ver) {
						prefs.edit().putString("OFFLineMsg", resp).commit();
					}
				}
			} else if (type == 1) {
				boolean isChanged = initOnlineMsg(res);
				// The raw response is saved only on a change, so onCreate can rebuild the message;
				// it holds no counters until showOnLineNotice overwrites it.
				if(isChanged){
					prefs.edit().putString("OnLineMsg", resp).commit();
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void checkServerMessage(int type) {
		try {
			// noticeUrl comes only from onCreate's meta-data read; without it no request is made.
			if (noticeUrl == null) {
				return;
			}
			/**
			 * type:
			 *  0 or 1
			 *  ver
			 *  id
			 */
			RequestParams params = new RequestParams();
			// Type 0 sends the loaded config version, type 1 the current online message id, or 0
			// when there is none.
			if (type == 0) {
				params.put("type", "0");
				params.put("ver", String.valueOf(ver));
			} else {
				params.put("type", "1");
				params.put("id", String.valueOf(onLineMsg == null ? 0 : onLineMsg.id));
			}

			AsyncHttpClient client = new AsyncHttpClient();

			AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String ret) {
					// An empty body or a lone newline means no update.
					if("".equals(ret)|| "\n".equals(ret))
						return;
					// dealResp and both notice methods are synchronized on the service, so a
					// config swap cannot interleave with a notice check.
					dealResp(ret);
				}

				@Override
				public void onFailure(Throwable paramThrowable, String paramString) {
					System.out.println("fail:"+paramThrowable.toString());
				}
			};
			client.post(noticeUrl, params, handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void unbindService(ServiceConnection conn) {
		Log.d(TAG, "--------------------------------------------------- Create unbindService~");
		super.unbindService(conn);
	}
}
