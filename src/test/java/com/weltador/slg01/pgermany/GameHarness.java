package com.weltador.slg01.pgermany;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lansavel.gamesdk.Utils;
import com.lansavel.gamesdk.google.IabHelper;
import com.lansavel.server.SdkServer;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/** Plays Android's part around MainGame, with the SDK server stand-in at Utils.baseURL. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHarness {
	private static final Map<Activity, Object[]> requests = new HashMap<>();
	protected SdkServer server;
	protected ActivityController<MainGame> controller;
	protected MainGame game;

	@Before
	public void startServer() throws Exception {
		server = new SdkServer("YOUR_APP_ID", "YOUR_APP_KEY");
		Utils.baseURL = server.url();
		// the program's statics outlive a test in Robolectric's class loader
		Utils.initCache = null;
		Utils.mHelper = null;
		MainGame.s_IsLoginWin = false;
		MainGame.s_GameSDKUID = "";
		MainGame.s_WebViewParmsString = "";
		SdkGoogleTools.s_PaySelector = -1;
		IabHelper.setPaying(false);
		PaymentActivity.setConfirming(false);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts MainGame, and runs static_AndroidInit as the native game does at launch. */
	protected MainGame launch() {
		controller = Robolectric.buildActivity(MainGame.class).setup();
		game = controller.get();
		MainGame.static_AndroidInit();
		await(() -> !Utils.takeTicket(game, "Token").isEmpty());
		return game;
	}

	/** Runs the main looper until done holds, for ten seconds at most. */
	protected static void await(BooleanSupplier done) {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** What the native game received. */
	protected static List<String> nativeCalls() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NativeGame.TAG)) {
			calls.add(item.msg);
		}
		return calls;
	}

	protected static String lastLog(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		return logs.get(logs.size() - 1).msg;
	}

	/** Starts the activity that parent started for a result, checking its class and request code. */
	protected static <T extends Activity> T open(Activity parent, Class<T> type, int requestCode) {
		IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		T child = Robolectric.buildActivity(type, started.intent).setup().get();
		requests.put(child, new Object[] {parent, started.intent});
		return child;
	}

	/** Hands the finished child's result to the activity that started it. */
	protected static void returnResult(Activity child) {
		assertTrue(child.isFinishing());
		Object[] request = requests.remove(child);
		shadowOf((Activity) request[0]).receiveResult((Intent) request[1],
				shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	protected static View view(Activity activity, String name) {
		return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	protected static void type(Activity activity, String field, String text) {
		((TextView) view(activity, field)).setText(text);
	}
}
