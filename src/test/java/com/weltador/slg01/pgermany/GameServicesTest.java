/*
 * Drives MainGame through the static entry points the native game calls, under Robolectric, with
 * GameHarness supplying the launched activity, its controller and a fresh SDK server for each
 * test. Each test first calls launch(), then checks one service end to end: the in-game web
 * overlay, the resumable update download and install, scheduled notifications, the back-key quit
 * dialog, and small device helpers. Blocking work is waited on with the harness's await, which
 * idles the main looper for up to ten seconds. The quit and update paths are judged by
 * Robolectric's record of the process being killed.
 */
package com.weltador.slg01.pgermany;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Process;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.lansavel.gamesdk.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowProcess;

public class GameServicesTest extends GameHarness {

	/**
	 * Presses a button on the most recent alert dialog, then runs the main looper's pending tasks
	 * so that the handler's effects are in place before the next assertion.
	 */
	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Reports whether the game asked to kill its own process, which Robolectric records instead of
	 * doing.
	 */
	private static boolean killed() {
		return ShadowProcess.wasKilled(Process.myPid());
	}

	@Test
	public void webOverlayOpensFollowsLinksAndCloses() {
		launch();
		// A scheme other than http is expected to be refused: the done flag stays 0 and no WebView
		// is created.
		MainGame.static_OpenUrl("ftp://game.test/news", "0,0,0,0,-1,-1");
		assertEquals(0, MainGame.static_IsOpenWebDone());
		assertNull(game.m_webView);

		// The six numbers become the top, bottom, left and right margins, then the width and
		// height, in the order the assertion below reads them back.
		MainGame.static_OpenUrl("http://game.test/news", "10,20,30,40,300,200");
		assertEquals(11, MainGame.static_IsOpenWebDone());
		WebView web = game.m_webView;
		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) web.getLayoutParams();
		assertEquals(Arrays.asList(10, 20, 30, 40, 300, 200),
				Arrays.asList(p.topMargin, p.bottomMargin, p.leftMargin, p.rightMargin, p.width, p.height));
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A tel: link is expected to start no activity at all.
		client.shouldOverrideUrlLoading(web, "tel:110");
		assertNull(shadowOf(game).getNextStartedActivity());
		client.shouldOverrideUrlLoading(web, "http://game.test/shop");
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://game.test/shop", view.getAction() + " " + view.getDataString());
		// a link that no app takes is dropped, and the game goes on
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities(true), Robolectric throws when no app resolves the intent, so this
		// call only returns true if the game catches that failure.
		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=game.test"));
		// Loading about:blank first means the last-loaded URL can only equal the news page if the
		// next call loaded it inside the overlay.
		web.loadUrl("about:blank");
		client.shouldOverrideUrlLoading(web, "http://game.test/news");
		assertEquals("http://game.test/news", shadowOf(web).getLastLoadedUrl());

		// Closing is expected to drop the WebView reference and take it out of the overlay's
		// layout.
		MainGame.static_CloseUrl();
		assertNull(game.m_webView);
		assertEquals(0, game.m_webLayout.getChildCount());
	}

	@Test
	public void updateResumesTheDownloadAndInstallsIt() throws Exception {
		// The seeded random bytes make every byte position distinct enough to detect a wrongly
		// spliced resume when the file is compared.
		byte[] apk = new byte[300000];
		new java.util.Random(1).nextBytes(apk);
		List<String> ranges = new ArrayList<>();
		HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		files.createContext("/game.apk", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			ranges.add(range);
			// "bytes=1000-" with its non-digits stripped leaves "1000"; a request without Range is
			// served from byte 0.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			// A ranged reply is a 206 with only the remaining length, for example 300000 - 1000 =
			// 299000 bytes.
			exchange.sendResponseHeaders(range == null ? 200 : 206, apk.length - from);
			exchange.getResponseBody().write(apk, from, apk.length - from);
			exchange.close();
		});
		files.start();
		try {
			launch();
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			File download = new File(Environment.getExternalStorageDirectory(), "download");
			download.mkdirs();
			// The first 1000 bytes already on disk should make the game resume from byte 1000
			// rather than start over.
			try (FileOutputStream partial = new FileOutputStream(new File(download, "game.apk"))) {
				partial.write(apk, 0, 1000);
			}
			// The nested patch folder lets the test check that the update wipes the whole downRes
			// folder, not just its contents.
			File downRes = new File(Cocos2dxHelper.getCocos2dxWritablePath() + "/downRes/patch");
			downRes.mkdirs();

			MainGame.static_ShowNoticeUpdate("Update,A new version,Yes,No",
					"http://127.0.0.1:" + files.getAddress().getPort() + "/game.apk", "game.apk");
			click(AlertDialog.BUTTON_POSITIVE);
			// The install intent is followed by the process kill, so waiting for the kill also
			// waits for the download to finish.
			await(GameServicesTest::killed);
			assertArrayEquals(apk, Files.readAllBytes(new File(download, "game.apk").toPath()));
			// Two requests are expected, the first without a Range header and the second resuming
			// at byte 1000.
			assertEquals(Arrays.asList(null, "bytes=1000-"), ranges);
			assertFalse(downRes.getParentFile().exists());
			Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals("file://" + new File(download, "game.apk"), install.getDataString());
			assertEquals("application/vnd.android.package-archive", install.getType());
		} finally {
			files.stop(0);
		}
	}

	@Test
	public void updateRefusedOrFailedInstallsNothing() throws Exception {
		launch();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The URL points at a port nothing listens on, so the connection is refused.
		MainGame.static_ShowNoticeUpdate("Update,A new version,Yes,No", closedUrl(), "game.apk");
		click(AlertDialog.BUTTON_POSITIVE);
		// The progress dialog is expected to close when the download fails, without starting an
		// install.
		AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Downloading", shadowOf(progress).getTitle().toString());
		await(() -> !progress.isShowing());
		// a download cut short ends the same way
		HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		cut.createContext("/game.apk", exchange -> {
			// The reply promises 300000 bytes but sends 1000 and closes, so the body ends early.
			exchange.sendResponseHeaders(200, 300000);
			exchange.getResponseBody().write(new byte[1000]);
			exchange.close();
		});
		cut.start();
		MainGame.static_ShowNoticeUpdate("Update,A new version,Yes,No",
				"http://127.0.0.1:" + cut.getAddress().getPort() + "/game.apk", "game.apk");
		click(AlertDialog.BUTTON_POSITIVE);
		AlertDialog cutProgress = (AlertDialog) ShadowDialog.getLatestDialog();
		await(() -> !cutProgress.isShowing());
		cut.stop(0);
		// Installing a file that does not exist is expected to start nothing.
		MainGame.static_InstallApk(game.getFilesDir().getPath(), "missing.apk");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(killed());

		MainGame.static_ShowNoticeUpdate("Update,A new version,Yes,No", closedUrl(), "game.apk");
		// Declining the update is expected to quit the game.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(killed());
	}

	/**
	 * Binds a free loopback port and releases it at once, so a connection there is refused unless
	 * something else takes the port in the meantime.
	 */
	private static String closedUrl() throws Exception {
		HttpServer closed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		closed.start();
		closed.stop(0);
		return "http://127.0.0.1:" + closed.getAddress().getPort() + "/game.apk";
	}

	@Test
	public void notificationsAreShownWhenDueUnlessRemoved() {
		launch();
		// The id 7 note with a delay of 0 should be shown; the two 60000 ms notes should stay
		// pending.
		MainGame.static_NotifyAdd(7, "ignored", "Your fleet is back", 0);
		MainGame.static_NotifyAdd(8, "ignored", "Later", 60000);
		MainGame.static_NotifyAdd(9, "ignored", "Later", 60000);
		// Robolectric only records startService calls, so the test builds the service itself and
		// replays each recorded intent into onStartCommand in order.
		NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			service.onStartCommand(intent, 0, 1);
		}
		// Removing id 8 before it is due should leave only id 9 pending.
		MainGame.static_NotifyRemove(8);
		NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(manager).size() == 1);
		assertEquals(1, NotificationService.m_PendingMessages.size());
		assertEquals(9, NotificationService.m_PendingMessages.get(0).getSpecialID());
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		// The notification title is expected to come from app_name, not from the second argument
		// of static_NotifyAdd.
		assertEquals(game.getString(R.string.app_name), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your fleet is back", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// An id of -1 is expected to clear every pending note.
		MainGame.static_NotifyRemove(-1);
		assertTrue(NotificationService.m_PendingMessages.isEmpty());
	}

	@Test
	public void backKeyAsksBeforeQuitting() {
		launch();
		// Releasing the back key should open a confirm dialog rather than finish the activity.
		game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(game.isFinishing());

		game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());
		// Running the rest of the lifecycle checks that destroy releases the pay helper and kills
		// the process.
		controller.pause().stop().destroy();
		assertNull(MainGame.s_SdkGoogleTools.m_PayHelper);
		assertTrue(killed());
	}

	@Test
	public void deviceCalls() throws Exception {
		launch();
		assertEquals("1.0", new String(MainGame.static_GetPackageVersion()));

		ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi starts out DISCONNECTED so that static_IsWifi can be seen to follow its state.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
			// the names a device gives; Robolectric's network infos have none
			ReflectionHelpers.setField(info, "mTypeName", info == wifi ? "WIFI" : "MOBILE");
		}
		// With Wi-Fi down, another network still counts as connected, yet static_IsWifi stays
		// false until the Wi-Fi info turns CONNECTED.
		assertTrue(Utils.isNetworkConnected(game));
		assertFalse(MainGame.static_IsWifi());
		shadowOf(wifi).setConnectionStatus(NetworkInfo.State.CONNECTED);
		assertTrue(MainGame.static_IsWifi());

		File tree = new File(game.getFilesDir(), "res");
		new File(tree, "a/b").mkdirs();
		new File(tree, "a/b/c.png").createNewFile();
		// The folder is deleted together with everything nested in it, files included.
		MainGame.static_DeleteForAll(tree.getPath());
		assertFalse(tree.exists());

		// The user id after the comma is expected in the registration event sent to both tracking
		// SDKs, whose stubs log it under their tags.
		MainGame.static_SdkPayItemXM("0,user-42");
		assertEquals("event register user-42", lastLog("PerforMad"));
		assertEquals("event af_complete_registration {af_customer_user_id=user-42}", lastLog("AppsFlyer"));
	}
}
