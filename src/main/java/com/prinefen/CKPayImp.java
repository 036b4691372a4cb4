/*
 * Sends the game's purchase requests into the CK SDK and reports each result back as JSON. The
 * constructor makes a SmsIAPListener that holds this object, registers it as the SDK listener and
 * then initialises the SDK with the activity. Both pay methods build PayParams and pass them to
 * the listener's StartIap. The six-argument pay also stores payCode and randNum, which payCallback
 * adds to the result it forwards to PayTools.callBack.
 */
package com.prinefen;

import android.app.Activity;
import android.util.Log;

import com.ck.sdk.CKSDK;
import com.ck.sdk.PayParams;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CKPayImp implements PayInterface {
	public static String TAG = "CKPayImp";
	private SmsIAPListener mSmsListener = null;
	private String payCode = null;
	private Activity context = null;
	/**
	 * Set only by the six-argument pay and reset to -1 after each payCallback, so a callback that
	 * follows a two-argument pay reports -1 and the payCode stored before it.
	 */
	private int randNum = -1;
	public CKPayImp(Cocos2dxActivity context) {
		this.context = context;
		mSmsListener = new SmsIAPListener(this.context, this);
		CKSDK.getInstance().setSDKListener(mSmsListener);
		CKSDK.getInstance().init(this.context);
	}
	
	@Override
	public void pay(String payCode, int buyNum) {
		PayParams params = new  PayParams();
		// Concatenating with "" turns a null payCode into the string "null" rather than passing
		// null on.
		params.setProductId(""+payCode);
		mSmsListener.StartIap(context,params);
	}
	
	@Override
	public void pay(String payCode, int buyNum,int price,String name,String desc,int randNum){
		Log.d(TAG, Log.getStackTraceString(new Throwable()));
		this.payCode = payCode;
		this.randNum = randNum;
		Log.d(TAG,"CKPayImp:pay code" + payCode);
		Log.d(TAG,"CKPayImp:pay randNum" + randNum);
		PayParams params = new  PayParams();
		params.setProductId(""+payCode);
		params.setPrice(price);
		params.setProductName(name);
		params.setBuyNum(buyNum);
		params.setProductDesc(desc);
		mSmsListener.StartIap(context,params);
	}
	
	/**
	 * hashMapToJson writes every value as a quoted string, so a result of 0 with randNum 7 gives
	 * "result":"0" and "randNum":"7".
	 */
	public void payCallback(int result){
		Log.d(TAG, Log.getStackTraceString(new Throwable()));

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("result", result); 
		map.put("operator", PayTools.getOperator());
		map.put("randNum", randNum);  
		map.put("payType", payCode);
		Log.d(TAG,"CKPayImp:payCallback randNum" + randNum);
		Log.d(TAG,"CKPayImp:payCallback result" + result);
		PayTools.callBack(NativeInterFace.hashMapToJson(map));
		randNum = -1;
	}
}
