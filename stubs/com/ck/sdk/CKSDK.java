// Stand-in for the CK channel/billing SDK, which is not here. Its channel values come from the
// app's manifest meta-data, read at init. Billing is not here either: every pay is reported unpaid.
package com.ck.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CKSDK {
	public static final String TAG = "CKSDK";
	public static final int PAY_SUCCESS = 0;
	public static final int PAY_FAILED = 1;
	private static final CKSDK instance = new CKSDK();
	private CKSDKListener listener;
	private SDKParams params;

	public static CKSDK getInstance() {
		return instance;
	}

	public void setSDKListener(CKSDKListener listener) {
		this.listener = listener;
	}

	public void init(Activity activity) {
		try {
			params = new SDKParams(activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA).metaData);
			Log.d(TAG, "init " + activity.getPackageName());
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "init failed: " + e);
		}
	}

	public void pay(PayParams order) {
		Log.d(TAG, "pay " + order + ": unpaid, no billing here");
		listener.onPayResult(PAY_FAILED, "unpaid");
	}

	public SDKParams getSDKParams() {
		return params;
	}

	private String param(String key) {
		return params == null ? null : params.getString(key);
	}

	public String getChannelNo() {
		return param("CK_CHANNELNO");
	}

	public String getCurrChannel() {
		return param("CK_CURRCHANNEL");
	}

	public String getCarriersSubfix() {
		return param("CK_CARRIERSSUBFIX");
	}

	// The game's own settings, a JSON object in the meta-data CK_GAMECFG; null when there is none.
	public JSONObject getGamePersonalCfg() throws JSONException {
		String cfg = param("CK_GAMECFG");
		return cfg == null ? null : new JSONObject(cfg);
	}

	public void moreGame() {
		Log.d(TAG, "moreGame");
	}
}
