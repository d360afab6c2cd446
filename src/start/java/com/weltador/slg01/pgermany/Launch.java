/*
 * Starts the game activity under Robolectric against a local SdkServer and calls the two entry
 * points the game uses at launch. It points Utils.baseURL at the server, waits for
 * static_AndroidInit to store a "Token", and prints it. It then prints which activity
 * static_SdkLogin asked to start, and with what request code.
 */
package com.weltador.slg01.pgermany;

import static org.robolectric.Shadows.shadowOf;

import com.lansavel.gamesdk.Utils;
import com.lansavel.server.SdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric plays Android and the stand-in plays the native game, which calls
 * static_AndroidInit and static_SdkLogin at launch, against the SDK server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		ShadowLog.stream = System.out;
		SdkServer server = new SdkServer("YOUR_APP_ID", "YOUR_APP_KEY");
		Utils.baseURL = server.url();
		try {
			MainGame game = Robolectric.buildActivity(MainGame.class).setup().get();
			MainGame.static_AndroidInit();
			// It polls at most 100 times at 50 ms, about five seconds; a token still empty after
			// that is printed rather than failing the run.
			for (int i = 0; i < 100 && Utils.takeTicket(game, "Token").isEmpty(); i++) {
				Thread.sleep(50);
			}
			System.out.println("SDK token: " + Utils.takeTicket(game, "Token"));
			MainGame.static_SdkLogin();
			ShadowActivity.IntentForResult opened = shadowOf(game).getNextStartedActivityForResult();
			System.out.println("Opened: " + (opened == null ? "nothing"
					: opened.intent.getComponent().getClassName() + " for request " + opened.requestCode));
		} finally {
			// The server is stopped in finally, so it is shut down even when a step throws.
			server.stop();
		}
	}
}
