/*
 * Robolectric tests that launch the game activity through GameRun, call static NativeInterFace
 * entry points and check what follows: a started NotificationService, a new CKPayImp pay
 * interface, the CK SDK's init log, a value handed to Lua and a finishing activity.
 */
package com.ralnetra.staract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.prinefen.CKPayImp;
import com.prinefen.NativeInterFace;
import com.prinefen.PayTools;
import com.ralnetra.service.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameUiActivityTest {
	@Test
	public void initGameStartsRemindersAndPaySdk() {
		GameUiActivity activity = GameRun.launch();
		// Saved so the test can show that initGame puts a new object in payInterface, not the one
		// already there.
		Object before = PayTools.payInterface;
		NativeInterFace.initGame();
		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
		assertTrue(PayTools.payInterface instanceof CKPayImp);
		assertNotSame(before, PayTools.payInterface);
		// The CK SDK stub logs "init " and the package name under tag "CKSDK" only when its init
		// succeeds.
		assertEquals("com.ralnetra.staract", GameRun.logged("CKSDK", "init ").get(0));
	}

	@Test
	public void connectivityChangeReachesLua() {
		GameUiActivity activity = GameRun.launch();
		NativeInterFace.onConnectionChange(42);
		// With EXTRA_NO_CONNECTIVITY true, the Lua function given as 42 is expected to receive
		// "0".
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		assertEquals("0", GameRun.lua(42));
		NativeInterFace.onConnectionChange(0);
	}

	@Test
	public void exitGameFinishesTheActivity() {
		GameUiActivity activity = GameRun.launch();
		NativeInterFace.exitGame(0);
		assertTrue(activity.isFinishing());
	}
}
