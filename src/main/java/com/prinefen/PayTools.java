/*
 * Java side of Lua's payment and device queries. Each pay stores the caller's Lua handle in one
 * shared static and passes the order to payInterface, which must already be set. callBack later
 * sends the result JSON to whichever handle is stored at that moment. The telephony getters read
 * from the activity in NativeInterFace.s_instance and fall back to "" or OPERATOR_NONE when it, or
 * the value, is missing.
 */
package com.prinefen;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Lua's side of paying. Lua passes its function handle last; the pay result JSON goes back to the
 * latest handle kept here, once, on the GL thread.
 */
public class PayTools {
	public static String TAG = "PayTools";
	// Operator values that Lua receives.
	public static final int OPERATOR_NONE = 0;
	public static final int OPERATOR_MOBILE = 1;
	public static final int OPERATOR_UNICOM = 2;
	public static final int OPERATOR_TELECOM = 3;
	// Set by GameUiActivity.initGame.
	public static PayInterface payInterface;
	/**
	 * Holds only the latest handle. A second pay before callBack replaces the first, so the result
	 * goes to the later handle, as PayToolsTest checks with handles 11 and 12.
	 */
	private static int luaFun = 0;

	public static void pay(String payCode, int buyNum, int fun) {
		luaFun = fun;
		payInterface.pay(payCode, buyNum);
	}

	public static void pay(String payCode, int buyNum, int price, String name, String desc, int randNum, int fun) {
		luaFun = fun;
		payInterface.pay(payCode, buyNum, price, name, desc, randNum);
	}

	public static void callBack(final String json) {
		// Copied now because the runnable runs later on the GL thread, and a pay in between would
		// change luaFun.
		final int fun = luaFun;
		NativeInterFace.s_instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(fun, json);
				// The handle is freed right after its one call, so a second callBack on the same
				// value reaches a released function.
				Cocos2dxLuaJavaBridge.releaseLuaFunction(fun);
			}
		});
	}

	/**
	 * Returns null until GameUiActivity.onCreate has set s_instance; each caller turns that into
	 * an empty or NONE answer.
	 */
	private static TelephonyManager telephony() {
		if (NativeInterFace.s_instance == null) {
			return null;
		}
		return (TelephonyManager) NativeInterFace.s_instance.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static String getImsi() {
		TelephonyManager tm = telephony();
		String imsi = tm == null ? null : tm.getSubscriberId();
		// Lua always gets a string; a missing manager or a null IMSI both become "".
		return imsi == null ? "" : imsi;
	}

	public static String getImei() {
		TelephonyManager tm = telephony();
		String imei = tm == null ? null : tm.getDeviceId();
		return imei == null ? "" : imei;
	}

	// The SIM's carrier from its MCC+MNC.
	public static int getOperator() {
		// For example, "46001" gives OPERATOR_UNICOM (2), while null or "" matches nothing and
		// gives OPERATOR_NONE. equals is called on the literals, so a null code is fine.
		TelephonyManager tm = telephony();
		String code = tm == null ? null : tm.getSimOperator();
		if ("46000".equals(code) || "46002".equals(code) || "46007".equals(code)) {
			return OPERATOR_MOBILE;
		} else if ("46001".equals(code) || "46006".equals(code)) {
			return OPERATOR_UNICOM;
		} else if ("46003".equals(code) || "46005".equals(code) || "46011".equals(code)) {
			return OPERATOR_TELECOM;
		}
		return OPERATOR_NONE;
	}
}
