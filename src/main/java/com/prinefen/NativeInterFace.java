/*
 * Static bridge between the game's Lua side and Android, built on Cocos2dxLuaJavaBridge, with
 * every call going through s_instance. Query methods take a Lua function handle, fill a HashMap,
 * turn it into a string with hashMapToJson, call the handle with that string on the GL thread and
 * then release it. Each handle therefore serves one reply. The other methods start intents for
 * calls, links and APK installs, read storage and clipboard, post HTTP forms, and forward events
 * to TalkingData and the CK SDK.
 */
package com.prinefen;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ck.sdk.CKSDK;
import com.ck.sdk.plugin.CKUser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;
import com.ralnetra.staract.GameUiActivity;
import com.ralnetra.staract.LogSenderThread;
import com.ralnetra.staract.SysConstant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeInterFace {
	public static String TAG = "NativeInterFace";
	/**
	 * Must be set before these methods are called; only initGame checks it for null.
	 */
	public static GameUiActivity s_instance;
	/**
	 * Holds the handle given to onConnectionChange and stays 0 until that is called.
	 */
	public static int connectionChangeLuaFun = 0;

	// 拨打电话接口
	public static void makeCall(final String phoneNumber) {
		// The Handler is created inside the UI-thread runnable, so it binds to the main looper and
		// runs the call intent about 1000 ms later.
		s_instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// ACTION_CALL places the call itself instead of only opening the dialer.
						Intent intent = new Intent("android.intent.action.CALL",
				                Uri.parse("tel:" + phoneNumber));
						s_instance.startActivity(intent);
					}
				}, 1 * 1000);
			}
		});
	}

	public static void initGame() {
		if (s_instance != null) {
			s_instance.initGame();
		}
	}

	// 打开网页接口
	public static void openLink(String url) {
		Uri uri = Uri.parse(url);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		s_instance.startActivity(it);
	}

	public static void startLogSender(final String logUrl,
			final int maxNum, final int maxInterval,
			final int maxCount, final int maxErr) {
		// Each call starts a new thread, and its parameters are set before start.
		LogSenderThread senderThread = new LogSenderThread(s_instance);
		senderThread
				.setParams(logUrl, maxNum, maxInterval, maxCount, maxErr);
		senderThread.start();
	}

	// 获得设备信息的接口
	public static void getNativeInfo(final int fun) {
		// Runs on the GL thread, so the Lua handle is called on the thread that owns Lua.
		s_instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> nativeInfo = new HashMap<String, Object>();
				TelephonyManager tm = (TelephonyManager) s_instance.getSystemService(Context.TELEPHONY_SERVICE);
				PackageInfo packageInfo = null;
				try {
					packageInfo = s_instance.getPackageManager().getPackageInfo(s_instance.getPackageName(),
							PackageManager.GET_META_DATA);

				} catch (Exception e) {
					e.printStackTrace();
				}

				// CPU 内存
				String[] cpuInfo = { "", "" };
				String[] words;
				BufferedReader reader = null;
				try {
					// Only the first two lines of /proc/cpuinfo are read, and only IOException is
					// caught. For a first line "Processor : ARMv7 rev 1", the whitespace split
					// gives five words, and words 2 onward make "ARMv7 rev 1 ".
					reader = new BufferedReader(new FileReader("/proc/cpuinfo"), 8192);
					words = reader.readLine().split("\\s+");
					for (int i = 2; i < words.length; i++) {
						cpuInfo[0] = cpuInfo[0] + words[i] + " ";
					}
					words = reader.readLine().split("\\s+");
					// The third word of the second line, which is empty unless the read got this
					// far.
					cpuInfo[1] += words[2];
				} catch (IOException e) {
				} finally {
					try {
						if (reader != null) reader.close();
					} catch (IOException e) {
					}
				}
				ActivityManager am = (ActivityManager) s_instance.getSystemService(Context.ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
				am.getMemoryInfo(info);

				// ROM存储
				File path = Environment.getDataDirectory();
				// Sizes are block counts times block size, e.g. 1000 free blocks of 4096 bytes
				// gives freeROM 4096000.
				StatFs stat = new StatFs(path.getPath());
				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				long totalBlocks = stat.getBlockCount();

				nativeInfo.put("cpu", cpuInfo[0] + " " + cpuInfo[1]);
				nativeInfo.put("totalROM", totalBlocks * blockSize);
				nativeInfo.put("freeROM", availableBlocks * blockSize);
				nativeInfo.put("freeRAM", info.availMem);
				nativeInfo.put("model", Build.MODEL);
				nativeInfo.put("brand", Build.BRAND);
				nativeInfo.put("serviceName", tm.getSimOperatorName());
				nativeInfo.put("telephone", tm.getLine1Number());
				nativeInfo.put("systemVersion", Build.VERSION.RELEASE);

				// 应用信息
				if (packageInfo != null) {
					nativeInfo.put("packageName", packageInfo.packageName);
					nativeInfo.put("versionName", packageInfo.versionName);
					nativeInfo.put("versionCode", packageInfo.versionCode);
					Log.d(TAG,"------------------------------------------------appInfo.versionCode:"+packageInfo.versionCode);

					// Meta-data is copied after the device keys, so a meta-data key with the same
					// name, such as "model", replaces the earlier value.
					Bundle metaData = packageInfo.applicationInfo.metaData;
					if (metaData != null) {
						Set<String> keySet = metaData.keySet();
						for(String key : keySet){
							nativeInfo.put(key, metaData.get(key));
						}
					}
				}
				
				String ret = hashMapToJson(nativeInfo);
				Log.d(TAG, "------------------------------------------------return nativeInfo:" + ret);
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(fun, ret);
				// The handle is released right after its one call; calling it again afterwards is
				// not possible.
				Cocos2dxLuaJavaBridge.releaseLuaFunction(fun);
			}
		});
	}
	
	public static void getImsi(final int fun) {
		s_instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> imsiMap = new HashMap<String, Object>();
				String imsi = PayTools.getImsi();
				String imei = PayTools.getImei();
				SharedPreferences shared = s_instance.getSharedPreferences("gameConf", 0);
				// An empty IMSI falls back to the copy cached in the "gameConf" preferences. A
				// non-empty one is written there with commit, which saves before returning.
				if("".equals(imsi)) {
					imsi = shared.getString("imsi", "");
				} else {
					shared.edit().putString("imsi", imsi).commit();
				}
				imsiMap.put("imsi", imsi);
				imsiMap.put("imei", imei);
				imsiMap.put("operator", PayTools.getOperator());
				String ret = hashMapToJson(imsiMap);
				Log.d(TAG, "------------------------------------------------return nativeInfo:" + ret);
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(fun, ret);
				Cocos2dxLuaJavaBridge.releaseLuaFunction(fun);
			}
		});
	}

	public static void getAppInfo(final int fun) {
		s_instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> nativeInfo = new HashMap<String, Object>();
				boolean sdCardExist = Environment.getExternalStorageState()
						.equals(Environment.MEDIA_MOUNTED);

				// basePath is present only when external storage is mounted, and it always ends
				// with a separator.
				if (!sdCardExist) {
					nativeInfo.put("hasSDCard", false);
				} else {
					String basePath = Environment.getExternalStorageDirectory().getAbsolutePath()
							+ File.separator;
					nativeInfo.put("hasSDCard", true);
					nativeInfo.put("basePath", basePath);
				}
				// 应用信息
				try {
					// Everything from here on sits in one try, so a failure keeps the keys already
					// added, skips the rest, and still sends the map to Lua.
					PackageInfo packageInfo = s_instance.getPackageManager().getPackageInfo(
							s_instance.getPackageName(), PackageManager.GET_META_DATA);
					nativeInfo.put("packageName", packageInfo.packageName);
					nativeInfo.put("versionName", packageInfo.versionName);
					nativeInfo.put("versionCode", packageInfo.versionCode);
					nativeInfo.put("channelId",CKSDK.getInstance().getChannelNo());
					System.out.println("getAppInfo channelId "+ CKSDK.getInstance().getChannelNo());
					nativeInfo.put("currChannel",CKSDK.getInstance().getCurrChannel());
					System.out.println("getAppInfo currChannel "+ CKSDK.getInstance().getCurrChannel());
					nativeInfo.put("comName", "ckgame");
					nativeInfo.put("carriersSubfix",CKSDK.getInstance().getCarriersSubfix());
					System.out.println("getAppInfo carriersSubfix "+ CKSDK.getInstance().getCarriersSubfix());
					nativeInfo.put("appID", "");
					nativeInfo.put("updateUrl", SysConstant.UPDATE_URL);

					String sourceDir = s_instance.getApplicationInfo().sourceDir;
					System.out.println("<<<<<<<<<>>>>>>>>>>>>>>"+sourceDir);
					nativeInfo.put("apkPath", sourceDir);
					
					// Personal config keys are copied as strings and can replace any key set
					// above.
					JSONObject json = CKSDK.getInstance().getGamePersonalCfg();
					if (json != null) {

						for (Iterator iter = json.keys(); iter.hasNext();) {
							String key = (String) iter.next();
							nativeInfo.put(key, json.getString(key));
						}
					}
					// Set last on purpose: when SDK params exist, CK_CHANNELID replaces the
					// currChannel value added earlier.
					if(CKSDK.getInstance().getSDKParams() != null){
						nativeInfo.put("currChannel", CKSDK.getInstance().getSDKParams().getString("CK_CHANNELID"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				String ret = hashMapToJson(nativeInfo);
				Log.d(TAG, "------------------------------------------------return nativeInfo:" + ret);
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(fun, ret);
				Cocos2dxLuaJavaBridge.releaseLuaFunction(fun);
			}
		});
	}

	/**
	 * Builds a flat JSON object by hand. Every value, numbers and booleans included, is written as
	 * a quoted string, and null becomes "": {a=1, b=null} gives {"a":"1","b":""}. Backslashes and
	 * quotes in keys and values are escaped. The map must
	 * hold at least one entry, because the closing step cuts at the last comma and an empty map
	 * has none.
	 */
	public static String hashMapToJson(HashMap<String, Object> nativeInfo) {
		String hashMapString = "{";
		Iterator iter = nativeInfo.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = entry.getKey().toString().replace("\\", "\\\\").replace("\"", "\\\"");
			String value = (entry.getValue()==null?"": entry.getValue().toString()).replace("\\", "\\\\").replace("\"", "\\\"");
			hashMapString = hashMapString + "\"" + key + "\"" + ":"
					+ '"' + value + '"' + ",";
		}
		hashMapString = hashMapString.substring(0,
				hashMapString.lastIndexOf(","))
				+ "}";
		return hashMapString;
	}

	// 退出游戏接口
	public static void exitGame(int cpp) {
		// The argument is passed through to the activity's onExit unchanged.
		s_instance.onExit(cpp);
	}

	public static void updateAppVersion(String path) {
		Log.d(TAG, path);
		File file = new File(path);
		// If the file is missing, the method only logs and returns, so no install screen appears.
		if (!file.exists()) {
			Log.d(TAG, "file not exists");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// 执行动作
		intent.setDataAndType(Uri.parse("file://" + file.toString()),
				"application/vnd.android.package-archive");
		// 执行的数据类型
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Starting an activity from the base context rather than the activity needs
		// FLAG_ACTIVITY_NEW_TASK, which is why it is added above.
		s_instance.getBaseContext().startActivity(intent);
		Log.d(TAG,"---------------------------------------------------ExitGame!");
	}
	
	public static void onConnectionChange(int cb) {
		connectionChangeLuaFun = cb;
	}
	
	public static void tdgaEventMap(String eventId, String eventDataJson) {
		HashMap<String, Object> eventData = new HashMap<String, Object>();
		try {
			// Each JSON value is read with getString and flattened into the map. If the JSON
			// cannot be parsed, the error is logged and no event is sent.
			JSONObject json = new JSONObject(eventDataJson);
			for (Iterator iter = json.keys(); iter.hasNext();) {
				String key = (String) iter.next();
				eventData.put(key, json.getString(key));
			}
			TalkingDataGA.onEvent(eventId,eventData);
		} catch (JSONException e) {
			Log.d(TAG, "tdgaEventMap error!!!!!!!!!!!!!!!!!!!");
		}
		
	}
	
	public static void tdgaOnBegin(String missionId) {
		TDGAMission.onBegin(missionId);
	}
	
	public static void tdgaOnChargeRequest(String orderId, String iapId, int currencyAmount, int virtualAmount) 
	{
		// Integer division drops the remainder, so 199 becomes 1 and 99 becomes 0.
		TDGAVirtualCurrency.onChargeRequest(orderId,  iapId, currencyAmount / 100, "CNY", virtualAmount, "短代");
	}

	public static void tdgaOnChargeSuccess(String orderId) {
		TDGAVirtualCurrency.onChargeSuccess(orderId);
	}
	
	public static void tdgaOnCompleted(String missionId) {
		TDGAMission.onCompleted(missionId);
	}
	
	public static void tdgaOnFailed(String missionId, String cause) {
		TDGAMission.onFailed(missionId, cause);
	}
	
	public static void tdgaSetAccount(String accountId) {
		TDGAAccount account = TDGAAccount.setAccount(accountId);
		// setGameServer is called twice, and the later call with the current channel number is the
		// one set last.
		account.setAccountType(TDGAAccount.AccountType.REGISTERED);
		account.setGameServer("板斧");
		account.setAccountName(accountId);
		account.setLevel(1);
		account.setGender(TDGAAccount.Gender.MALE);
		account.setAge(6);
		account.setGameServer("" +  CKSDK.getInstance().getCurrChannel());
	}
	
	
	/**
	 * Returns free bytes on external storage, or 0 when it is not mounted; the logs show the sizes
	 * in KB.
	 */
	public static long readSDCard() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long blockSize = sf.getBlockSize();
			long blockCount = sf.getBlockCount();
			long availCount = sf.getAvailableBlocks();
			Log.d("", "block大小:" + blockSize + ",block数目:" + blockCount + ",总大小:"
					+ blockSize * blockCount / 1024 + "KB");
			Log.d("", "可用的block数目：:" + availCount + ",剩余空间:" + availCount
					* blockSize / 1024 + "KB");
			return blockSize * availCount;
		}
		return 0;
	}

	/**
	 * Returns free bytes on the system partition in the same way as readSDCard.
	 */
	public static long readSystem() {
		File root = Environment.getRootDirectory();
		StatFs sf = new StatFs(root.getPath());
		long blockSize = sf.getBlockSize();
		long blockCount = sf.getBlockCount();
		long availCount = sf.getAvailableBlocks();
		Log.d("", "block大小:" + blockSize + ",block数目:" + blockCount + ",总大小:"
				+ blockSize * blockCount / 1024 + "KB");
		Log.d("", "可用的block数目：:" + availCount + ",可用大小:" + availCount
				* blockSize / 1024 + "KB");
		return blockSize * availCount;
	}
	
	/**
	 * minSize is compared with byte counts. The result is 0 only when both partitions fall short:
	 * with minSize 10000000, an unmounted card (0) and 5000000 free on system give 0.
	 */
	public static int checkAvailableBlock(int minSize) {
		if (readSDCard() < minSize && readSystem() < minSize) {
			return 0;
		} else {
			return 1;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void copyFromClipboard(final int fun) {
		s_instance.runOnUiThread(new Runnable() {
			private String ret = "";
			@Override
			public void run() {
				try {
					// Reads the last item of the primary clip, coerced to text, and leaves ret
					// empty when there is no clip.
					if(android.os.Build.VERSION.SDK_INT > 11) {
						//android 版本高于11获取系统剪切板方法
						ClipboardManager clipboard = (ClipboardManager) s_instance.getSystemService(Context.CLIPBOARD_SERVICE);
						
						if (clipboard.hasPrimaryClip()) {
							ClipData clip = clipboard.getPrimaryClip();
					        ClipData.Item item = clip.getItemAt(clip.getItemCount() - 1);
					        ret = item.coerceToText(s_instance).toString();
						}
					} else {
						//低于11版本获取剪切板方法
						android.text.ClipboardManager cmb = (android.text.ClipboardManager) s_instance.getSystemService(Context.CLIPBOARD_SERVICE);
				        // The older clipboard API is used on the other branch.
				        ret = cmb.getText().toString(); 
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// ret is a field so this inner Runnable can read the value set above. If
				// anything above throws, fun still gets what was read, "" at first.
				s_instance.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(fun, ret);
						Cocos2dxLuaJavaBridge.releaseLuaFunction(fun);
					}
				});
			}
		});
	}
	
	public static void gamePause() {
	}
	
	public static void toMainView() {
		CKUser.getInstance().toMainView();
	}
	public static void exitMainView() {
		CKUser.getInstance().exitMainView();
	}
	public static void toStore() {
		CKUser.getInstance().toStore();
	}
	public static void exitStore() {
		CKUser.getInstance().exitStore();
	}
	public static void toLevel(String levelId, int gameType) {
		// The arguments are passed to CKUser in the opposite order, gameType first.
		CKUser.getInstance().toLevel(gameType, levelId);
	}
	
	public static void exitLevel(String levelId, boolean isWinLevels,
			int levelType) {
		// Again the order changes: levelType, then levelId, then the win flag.
		CKUser.getInstance().exitLevel(levelType, levelId, isWinLevels);	
	}
	
	public static void toSettlement() {
		CKUser.getInstance().toSettlement();
	}
	
	public static void exitSettlement() {
		CKUser.getInstance().exitSettlement();
	}
	
	public static void moreGame() {
		CKSDK.getInstance().moreGame();
	}
	
	/**
	 * The Lua handle receives the raw response body on success. On failure it receives
	 * {"result":"1","error":...}. Either way the handle is called on the GL thread and then
	 * released.
	 */
	public static void doHttpPost(String url, String content, final int luaCallbackFunction) {
		AsyncHttpClient client = new AsyncHttpClient();

		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
			private void callback(final String s) {
				s_instance.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, s);
						Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
					}
				});
			}

			@Override
			public void onFailure(Throwable throwable) {
				System.out.println("send failed");
				HashMap<String,Object> result = new HashMap<String, Object>();
				result.put("result", 1);
				result.put("error", throwable.toString());
				callback(NativeInterFace.hashMapToJson(result));
			}

			@Override
			public void onSuccess(String response) {
				System.out.println("send success");
				callback(response);
			}
		};

		// content holds "key,value" pairs separated by ';'
		RequestParams param = new RequestParams();
		// For example "a,1;b,2" posts a=1 and b=2. Pieces that do not split into exactly two
		// parts, such as "c" or "d,1,2", are dropped.
		if (!"".equals(content)) {
			String[] paramPairs = content.split(";");
			for (int i = 0; i < paramPairs.length; i++) {
				String[] pair = paramPairs[i].split(",");
				if (pair.length == 2) {
					System.out.println(pair[0] + pair[1]);
					param.put(pair[0], pair[1]);
				}
			}
		}
		// Requests give up after 4000 ms, which then goes to onFailure.
		client.setTimeout(4 * 1000);
		client.post(url, param, handler);
	}

}
