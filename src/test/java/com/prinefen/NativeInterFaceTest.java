/*
 * Robolectric tests of NativeInterFace's bridge methods. Each test first launches GameUiActivity
 * through GameRun, so s_instance is set. Replies meant for Lua are read with GameRun.lua(handle),
 * which waits for the "Lua" log line for that handle. Shadows stand in for telephony, the
 * clipboard, storage and the package manager, and GameServer serves HTTP locally.
 */
package com.prinefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ralnetra.staract.GameRun;
import com.ralnetra.staract.GameUiActivity;
import com.ralnetra.staract.SysConstant;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class NativeInterFaceTest {
	/**
	 * Gives each test fresh files for the update APK and the server's root.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private GameUiActivity activity;

	@Before
	public void launch() {
		activity = GameRun.launch();
	}

	@Test
	public void nativeInfoHasTheDeviceAndTheMetaData() throws Exception {
		// Quotes and a backslash in a metaData value check that the JSON built for Lua escapes
		// them and parses back unchanged.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData.putString("motto", "say \"go\" \\ win");
		NativeInterFace.getNativeInfo(1);
		JSONObject info = new JSONObject(GameRun.lua(1));
		assertEquals(android.os.Build.MODEL, info.getString("model"));
		assertEquals("com.ralnetra.staract", info.getString("packageName"));
		assertEquals("StarAct", info.getString("appName"));
		assertEquals("say \"go\" \\ win", info.getString("motto"));
	}

	@Test
	public void imsiIsStoredAndAnEmptyOneFallsBackToIt() throws Exception {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId("460001234567890");
		// "46000" is a mobile code, so the reply's operator is "1".
		shadowOf(tm).setSimOperator("46000");
		NativeInterFace.getImsi(1);
		JSONObject first = new JSONObject(GameRun.lua(1));
		assertEquals("460001234567890", first.getString("imsi"));
		assertEquals("1", first.getString("operator"));
		// With the IMSI gone, getImsi still answers the value it kept from the first call.
		shadowOf(tm).setSubscriberId(null);
		NativeInterFace.getImsi(2);
		assertEquals("460001234567890", new JSONObject(GameRun.lua(2)).getString("imsi"));
	}

	@Test
	public void appInfoHasTheChannelsOfTheSdk() throws Exception {
		// initGame comes first so the SDK's channel values are present in the reply.
		NativeInterFace.initGame();
		NativeInterFace.getAppInfo(1);
		JSONObject info = new JSONObject(GameRun.lua(1));
		assertEquals("ck_channel_local", info.getString("currChannel"));
		assertEquals("ck_no_local", info.getString("channelId"));
		assertEquals(SysConstant.UPDATE_URL, info.getString("updateUrl"));
		assertEquals("com.ralnetra.staract", info.getString("packageName"));
	}

	@Test
	public void callAndLinkStartTheirIntents() {
		NativeInterFace.makeCall("10086");
		// No call after 900 ms, but one after 1100 ms in total: makeCall starts its intent with a
		// delay between these.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:10086", call.getDataString());
		// openLink starts its intent without any idling.
		NativeInterFace.openLink("http://localhost/x");
		assertEquals("http://localhost/x", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void updateInstallsAnExistingApkOnly() throws Exception {
		File apk = folder.newFile("game.apk");
		NativeInterFace.updateAppVersion(apk.getPath());
		Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals("file://" + apk.getPath(), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// A missing file starts nothing and logs "file not exists" once.
		NativeInterFace.updateAppVersion(folder.getRoot() + "/missing.apk");
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
		assertEquals(1, GameRun.logged("NativeInterFace", "file not exists").size());
	}

	@Test
	public void clipboardGivesTheLastItem() {
		// An empty clipboard gives "".
		NativeInterFace.copyFromClipboard(1);
		assertEquals("", GameRun.lua(1));
		ClipData clip = ClipData.newPlainText("code", "first");
		// With two items on the clip, the last item's text is returned.
		clip.addItem(new ClipData.Item("last"));
		((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
		NativeInterFace.copyFromClipboard(2);
		assertEquals("last", GameRun.lua(2));
	}

	@Test
	public void availableBlockIsZeroOnlyWhenCardAndSystemAreFull() {
		// registerStats takes the block count, free blocks and available blocks: the system
		// partition has 1 available block and the card has 50.
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 100, 1, 1);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 50);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(1, NativeInterFace.checkAvailableBlock(100000));
		// Without the card, readSDCard gives 0 and only the system partition counts: it covers
		// 4096 but not 100000.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(0, NativeInterFace.readSDCard());
		assertEquals(0, NativeInterFace.checkAvailableBlock(100000));
		assertEquals(1, NativeInterFace.checkAvailableBlock(4096));
	}

	@Test
	public void httpPostSendsThePairsAndReportsFailure() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress.
		HttpServer server = GameServer.start(folder.getRoot(), 0);
		String url = "http://localhost:" + server.getAddress().getPort() + "/login";
		// Pairs are split on ";" and then on ","; "bad" and "a,b,c" do not have exactly two parts
		// and are dropped, so the echo holds 2 keys.
		NativeInterFace.doHttpPost(url, "user,star;bad;a,b,c;level,3", 1);
		JSONObject echo = new JSONObject(GameRun.lua(1));
		assertEquals(2, echo.length());
		assertEquals("star", echo.getString("user"));
		assertEquals("3", echo.getString("level"));
		server.stop(0);
		// With the server stopped, the reply has result "1" and an error naming the failed
		// connect.
		NativeInterFace.doHttpPost(url, "", 2);
		JSONObject failure = new JSONObject(GameRun.lua(2));
		assertEquals("1", failure.getString("result"));
		assertTrue(failure.getString("error").contains("Connect"));
	}
}
