/*
 * Tests the payment path from PayTools through CKPayImp and the CK SDK to Lua. @Before launches
 * the activity and calls initGame, so payInterface is a CKPayImp. Results are read as Lua's JSON
 * reply on the handle passed last to pay.
 */
package com.prinefen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ck.sdk.CKSDK;
import com.ck.sdk.CKSDKListener;
import com.ralnetra.staract.GameRun;
import com.ralnetra.staract.GameUiActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayToolsTest {
	private GameUiActivity activity;

	@Before
	public void startGame() {
		activity = GameRun.launch();
		NativeInterFace.initGame();
	}

	@Test
	public void unpaidOrderReachesLua() throws Exception {
		// "46001" makes the reply's operator "2".
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
		// Handle 9 gets the reply; with no SDK success it reports result "1", echoing payType and
		// randNum.
		PayTools.pay("1001", 1, 600, "gold", "100 gold", 7, 9);
		JSONObject result = new JSONObject(GameRun.lua(9));
		assertEquals("1", result.getString("result"));
		assertEquals("2", result.getString("operator"));
		assertEquals("7", result.getString("randNum"));
		assertEquals("1001", result.getString("payType"));
	}

	@Test
	public void secondPayBeforeThePaidCallbackReportsTheLaterOrder() throws Exception {
		// The SDK holds both orders and reports them paid later: test code only.
		final SmsIAPListener sdkListener = new SmsIAPListener(activity, (CKPayImp) PayTools.payInterface);
		final List<Integer> held = new ArrayList<Integer>();
		// This listener only records codes, so neither order is answered until onPayResult is
		// called below.
		CKSDK.getInstance().setSDKListener(new CKSDKListener() {
			@Override
			public void onPayResult(int code, String msg) {
				held.add(code);
			}
		});
		PayTools.pay("A", 1, 100, "a", "a", 1, 11);
		PayTools.pay("B", 1, 200, "b", "b", 2, 12);
		assertEquals(2, held.size());
		// The first success goes to handle 12 and describes order B: the later pay replaced both
		// the stored handle and the order.
		sdkListener.onPayResult(CKSDK.PAY_SUCCESS, "paid");
		JSONObject first = new JSONObject(GameRun.lua(12));
		assertEquals("0", first.getString("result"));
		assertEquals("B", first.getString("payType"));
		assertEquals("2", first.getString("randNum"));
		// A second success after the order was reported gives randNum "-1" on the same handle.
		sdkListener.onPayResult(CKSDK.PAY_SUCCESS, "paid");
		GameRun.idle(50);
		assertEquals("-1", new JSONObject(GameRun.lua(12)).getString("randNum"));
	}

	@Test
	public void operatorTellsTheCarriersApart() {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// "" matches no carrier code, so it expects OPERATOR_NONE.
		String[] codes = { "46007", "46006", "46011", "" };
		int[] operators = { PayTools.OPERATOR_MOBILE, PayTools.OPERATOR_UNICOM, PayTools.OPERATOR_TELECOM, PayTools.OPERATOR_NONE };
		for (int i = 0; i < codes.length; i++) {
			shadowOf(tm).setSimOperator(codes[i]);
			// The code is the assertion message, so a failure names the code.
			assertEquals(codes[i], operators[i], PayTools.getOperator());
		}
	}

	@Test
	public void levelReportsReachCKUserInTheSdkOrder() {
		// Arguments are logged in the SDK's order, e.g. toLevel("L3", 2) becomes "gameType=2
		// levelId=L3".
		NativeInterFace.toLevel("L3", 2);
		NativeInterFace.exitLevel("L3", true, 1);
		assertEquals("gameType=2 levelId=L3", GameRun.logged("CKUser", "toLevel ").get(0));
		assertEquals("levelType=1 levelId=L3 isWin=true", GameRun.logged("CKUser", "exitLevel ").get(0));
	}
}
