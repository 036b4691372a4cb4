/*
 * Checks that analytics calls from NativeInterFace and UMeng reach the agents, by reading what
 * each agent logs through GameRun.logged. The prefix given to logged selects one kind of agent
 * call and is cut from each result.
 */
package com.prinefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnetra.staract.GameRun;
import com.ralnetra.umeng.UMeng;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	@Test
	public void eventMapPassesEachFieldAndOnlyLogsBadJson() {
		// The JSON object arrives at the agent as a map, printed as {n=3}.
		NativeInterFace.tdgaEventMap("buy", "{\"n\":3}");
		assertEquals(Arrays.asList("buy {n=3}"), GameRun.logged("TalkingData", "onEvent "));
		// Malformed JSON sends no event: the onEvent count stays at 1 and only an error line is
		// logged.
		NativeInterFace.tdgaEventMap("buy", "{bad");
		assertEquals(1, GameRun.logged("TalkingData", "onEvent ").size());
		assertEquals(1, GameRun.logged("NativeInterFace", "tdgaEventMap error").size());
	}

	@Test
	public void chargeRequestSendsTheOrderAndTheIapId() {
		NativeInterFace.tdgaOnChargeRequest("o1", "iap1", 650, 60);
		assertTrue(GameRun.logged("TalkingData", "onChargeRequest ").get(0)
				.startsWith("orderId=o1 iapId=iap1 currencyAmount=6.0 CNY"));
	}

	@Test
	public void accountKeepsTheChannelAsGameServer() {
		// The launch sets s_instance, which initGame needs.
		GameRun.launch();
		NativeInterFace.initGame();
		NativeInterFace.tdgaSetAccount("p1");
		List<String> server = GameRun.logged("TalkingData", "account p1 gameServer=");
		// The last account line must carry ck_curr_local as its gameServer value.
		assertEquals("ck_curr_local", server.get(server.size() - 1));
	}

	@Test
	public void umengCallsReachTheAgent() {
		UMeng.umengBonus(5, 1);
		UMeng.umengBuy("gun", 2, 1.5f);
		UMeng.umengUse("gun", 1, 1.5f);
		UMeng.umengPayForCoin(6, 60, 2);
		UMeng.umengPayForItem(6, "gun", 1, 6, 2);
		UMeng.umengStartLevel("L1");
		UMeng.umengFinishLevel("L1");
		UMeng.umengFailLevel("L2");
		UMeng.umengSetPlayerLevel(4);
		UMeng.umengUserLogin("qq", "p1");
		UMeng.umengUserExit("p1");
		// One agent line per call, in call order; float arguments print in Java's float form, such
		// as 5 as "5.0".
		assertEquals(Arrays.asList("bonus 5.0 1", "buy gun 2 1.5", "use gun 1 1.5", "pay 6.0 60.0 2", "pay 6.0 gun 1 6.0 2",
				"startLevel L1", "finishLevel L1", "failLevel L2", "setPlayerLevel 4", "onProfileSignIn qq p1",
				"onProfileSignOff"), GameRun.logged("UMGameAgent", ""));
	}
}
