/*
 * Cocos2d-x host activity that the Java bridge code works through. onCreate publishes the activity
 * as NativeInterFace.s_instance, which PayTools and the other bridge methods read, and registers a
 * connectivity receiver; onDestroy unregisters it. initGame installs CKPayImp as PayTools' payment
 * implementation and starts NotificationService when it is not already running.
 */
package com.ralnetra.staract;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import com.prinefen.CKPayImp;
import com.prinefen.NativeInterFace;
import com.prinefen.PayTools;
import com.ralnetra.service.LocaltoolUtils;
import com.ralnetra.service.NotificationService;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class GameUiActivity extends Cocos2dxActivity {
	public static String TAG = "GameUiActivity";

	// Tells Lua's onConnectionChange handle of each network change: "1" connected, "0" not.
	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final int fun = NativeInterFace.connectionChangeLuaFun;
			// 0 means Lua has not given a handle yet, so the change is dropped.
			if (fun == 0) {
				return;
			}
			// A true EXTRA_NO_CONNECTIVITY gives "0"; a missing extra defaults to false and gives
			// "1".
			final String connected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) ? "0" : "1";
			// Lua may only be called on the GL thread. The handle is not released, so it serves
			// every later change.
			runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(fun, connected);
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NativeInterFace.s_instance = this;
		registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onDestroy() {
		// Paired with the registration in onCreate, so the receiver does not outlive the activity.
		unregisterReceiver(connectionReceiver);
		super.onDestroy();
	}

	public void initGame() {
		// Must run before any PayTools.pay, which uses this field without a check.
		PayTools.payInterface = new CKPayImp(this);
		// Starts the service only when isServiceExisted reports it is not running.
		if (!LocaltoolUtils.isServiceExisted(this, NotificationService.class.getName())) {
			LocaltoolUtils.startService(this, NotificationService.class);
		}
	}

	public void onExit(int cpp) {
		Log.d(TAG, "onExit " + cpp);
		finish();
	}
}
