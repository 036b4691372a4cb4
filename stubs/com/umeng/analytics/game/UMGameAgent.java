// Stand-in for the Umeng game analytics SDK, which is not here: what it is given is logged under
// the tag "UMGameAgent".
package com.umeng.analytics.game;

import android.util.Log;

/**
 * Unlike the Umeng SDK, which records these game events for its analytics, this stub only writes
 * each call and its arguments to the debug log.
 */
public class UMGameAgent {
	public static final String TAG = "UMGameAgent";

	private static void log(String what, Object... values) {
		StringBuilder text = new StringBuilder(what);
		for (Object value : values) {
			text.append(' ').append(value);
		}
		Log.d(TAG, text.toString());
	}

	public static void bonus(double coin, int trigger) { log("bonus", coin, trigger); }
	public static void buy(String item, int number, double price) { log("buy", item, number, price); }
	public static void use(String item, int number, double price) { log("use", item, number, price); }
	public static void pay(double money, double coin, int source) { log("pay", money, coin, source); }

	public static void pay(double money, String item, int number, double price, int source) {
		log("pay", money, item, number, price, source);
	}

	public static void startLevel(String level) { log("startLevel", level); }
	public static void finishLevel(String level) { log("finishLevel", level); }
	public static void failLevel(String level) { log("failLevel", level); }
	public static void setPlayerLevel(int level) { log("setPlayerLevel", level); }
	public static void onProfileSignIn(String provider, String puid) { log("onProfileSignIn", provider, puid); }
	public static void onProfileSignOff() { log("onProfileSignOff"); }
}
