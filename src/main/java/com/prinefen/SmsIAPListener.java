/*
 * Connects the game to the CK SDK. StartIap posts the pay request to the activity's UI thread, and
 * the SDK's result callback logs the message and passes only the code on to CKPayImp.payCallback.
 */
package com.prinefen;

import android.app.Activity;
import android.util.Log;

import com.ck.sdk.CKSDK;
import com.ck.sdk.CKSDKListener;
import com.ck.sdk.PayParams;

/**
 * Asks the CK SDK to pay, and hands the SDK's pay result to CKPayImp.
 */
public class SmsIAPListener implements CKSDKListener {
	public static String TAG = "SmsIAPListener";
	private CKPayImp payImp;

	/**
	 * The activity passed in is not stored; only payImp is kept.
	 */
	public SmsIAPListener(Activity context, CKPayImp payImp) {
		this.payImp = payImp;
	}

	public void StartIap(Activity activity, final PayParams params) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread whichever thread called StartIap.
				CKSDK.getInstance().pay(params);
			}
		});
	}

	@Override
	public void onPayResult(int code, String msg) {
		Log.d(TAG, "onPayResult " + code + " " + msg);
		payImp.payCallback(code);
	}
}
