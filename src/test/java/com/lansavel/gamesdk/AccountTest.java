/*
 * Account tests drive the real sign-in screens through the GameHarness helpers, going by how they
 * are used here. Launch starts MainGame against a server, and open returns the activity a parent
 * started with the expected request code. returnResult hands a finishing activity's result back to
 * its parent. Tests then check the shared preferences, the latest toast and the nativeCalls list,
 * such as "J2CLoginBack <ticket>".
 */
package com.lansavel.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.lansavel.server.SdkServer;
import com.weltador.slg01.pgermany.GameHarness;
import com.weltador.slg01.pgermany.MainGame;
import com.weltador.slg01.pgermany.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends GameHarness {

	private String toast() {
		// Toasts posted through a Handler, as Utils.showMessage does, appear only once the main
		// looper runs, so the looper is idled before the latest toast is read.
		ShadowLooper.idleMainLooper();
		return ShadowToast.getTextOfLatestToast();
	}

	private String text(int id) {
		return game.getString(id);
	}

	private void click(Activity activity, String button) {
		view(activity, button).performClick();
	}

	/** Signs up through RegActivity from the login screen, as a player does. */
	private GameMainActivity signUpScreen(String account, String password, String repeat) {
		MainGame.static_SdkLogin();
		GameMainActivity screen = open(game, GameMainActivity.class, 2131);
		click(screen, "RegBtn");
		RegActivity reg = open(screen, RegActivity.class, 0);
		type(reg, "accountField", account);
		type(reg, "passwdField", password);
		type(reg, "repeatPasswdField", repeat);
		click(reg, "signupBtn");
		// RegActivity finishes only when sign-up succeeds, and only then is its result forwarded.
		// After a refusal the login screen is returned still open, so the caller can check the
		// toast.
		if (reg.isFinishing()) {
			returnResult(reg);
		}
		return screen;
	}

	private void signUp(String account, String password) {
		// The repeat is the same as the password, so only the account and password rules can
		// refuse.
		GameMainActivity screen = signUpScreen(account, password, password);
		returnResult(screen);
	}

	private String touristSignIn(String androidId) {
		// TouristSignIn reads ANDROID_ID as the tourist's identity, so each id given here signs up
		// its own account.
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		MainGame.static_SdkLogin();
		GameMainActivity screen = open(game, GameMainActivity.class, 2131);
		click(screen, "touristBtn");
		TouristSignIn signIn = open(screen, TouristSignIn.class, 0);
		// TouristSignIn finishes from a background thread once a ticket shows up in storage, so
		// the test waits for that before forwarding both results.
		await(signIn::isFinishing);
		returnResult(signIn);
		returnResult(screen);
		return Utils.takeTicket(game, "ticket");
	}

	@Test
	public void initStoresTheServersTokenOnlyForTheRightKey() throws Exception {
		launch();
		String token = Utils.takeTicket(game, "Token");
		assertEquals(32, token.length());

		// This server has the same ID but another key. Clearing initCache and the token lets the
		// await and the assertion see only this init's outcome: init finishes, but no token is
		// stored.
		server.stop();
		server = new SdkServer("YOUR_APP_ID", "another key");
		Utils.baseURL = server.url();
		Utils.initCache = null;
		Utils.storageTicket(game, "Token", "");
		MainGame.static_AndroidInit();
		await(() -> Utils.initCache != null);
		assertEquals("", Utils.takeTicket(game, "Token"));
	}

	@Test
	public void launchOpensTheLoginScreenOnlyWithANetwork() {
		launch();
		MainGame.static_SdkLogin();
		GameMainActivity screen = open(game, GameMainActivity.class, 2131);
		assertTrue(view(screen, "LoginBtn").isShown());

		ConnectivityManager manager = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, static_SdkLogin only shows the toast "SdkLogin" and starts no
		// activity.
		shadowOf(manager).setActiveNetworkInfo(null);
		MainGame.static_SdkLogin();
		assertEquals("SdkLogin", toast());
		assertNull(shadowOf(game).getNextStartedActivityForResult());
	}

	@Test
	public void signInHandsTheTicketToTheGame() {
		launch();
		// The account is created directly on the server, so only the login screen's path is under
		// test.
		LansavelUtil.backendSignup(game, "player_01", "secret1");
		MainGame.static_SdkLogin();
		GameMainActivity screen = open(game, GameMainActivity.class, 2131);
		click(screen, "LoginBtn");
		LoginActivity login = open(screen, LoginActivity.class, 0);
		type(login, "accountField", "player_01");
		type(login, "passwdField", "secret1");
		click(login, "signinBtn");
		String ticket = Utils.takeTicket(game, "ticket");
		assertEquals(ticket, shadowOf(login).getResultIntent().getStringExtra("ticket"));
		returnResult(login);
		returnResult(screen);
		// The game gets exactly one login callback. static_SdkGetString then returns the ticket
		// followed by "|".
		assertEquals(Collections.singletonList("J2CLoginBack " + ticket), nativeCalls());
		assertEquals(ticket + "|", new String(MainGame.static_SdkGetString()));
	}

	@Test
	public void signInRefusesAWrongPasswordAndAMalformedAccount() {
		launch();
		LansavelUtil.backendSignup(game, "player_01", "secret1");
		// LoginActivity is built without a parent. Both a wrong password and an account with a
		// space give the same toast, reset the button text to "Sign in" and leave the screen open.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		for (String account : Arrays.asList("player_01", "bad name")) {
			type(login, "accountField", account);
			type(login, "passwdField", "wrong_1");
			click(login, "signinBtn");
			assertEquals(text(R.string.account_password_verify_fail), toast());
			assertEquals("Sign in", ((Button) view(login, "signinBtn")).getText().toString());
			assertFalse(login.isFinishing());
		}
	}

	@Test
	public void backendCallsEndWithTheServersAnswerOrNothing() throws Exception {
		launch();
		// an account with a space reaches the server, which refuses its format
		assertEquals("-14", within10s(() -> LansavelUtil.backendSignup(game, "player 01", "secret1")));
		// With the server stopped, and again with no network, the call returns "" rather than
		// throwing.
		server.stop();
		assertEquals("", within10s(() -> LansavelUtil.backendSignin(game, "player_01", "secret1")));
		ConnectivityManager manager = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
		assertEquals("", within10s(() -> LansavelUtil.backendSignin(game, "player_01", "secret1")));
	}

	/**
	 * The call runs on the common pool and fails with TimeoutException after 10 seconds, so a hung
	 * backend call fails the test instead of blocking it.
	 */
	private static String within10s(Supplier<String> call) throws Exception {
		return CompletableFuture.supplyAsync(call).get(10, TimeUnit.SECONDS);
	}

	@Test
	public void registerGivesTheGameANewAccountsTicket() {
		launch();
		signUp("player_02", "secret2");
		assertEquals(text(R.string.signup_success), toast());
		String ticket = Utils.takeTicket(game, "ticket");
		assertEquals(32, ticket.length());
		// A registered account is shown as typed, unlike a tourist's.
		assertEquals("player_02", LansavelUtil.getLocalAccount(game));
		assertEquals(Collections.singletonList("J2CLoginBack " + ticket), nativeCalls());
	}

	@Test
	public void registerShowsWhyItRefuses() {
		launch();
		LansavelUtil.backendSignup(game, "player_02", "secret2");
		// The cases are: an account that is taken, a repeat that differs, the account "p3" below
		// six characters, and the password "sec" below six characters. Each one leaves the login
		// screen open with its own toast.
		String[][] cases = {
				{"player_02", "secret3", "secret3", text(R.string.status_account_exist)},
				{"player_03", "secret3", "secret4", text(R.string.password_verify_fail)},
				{"p3", "secret3", "secret3", text(R.string.status_account_format_invalid)},
				{"player_03", "sec", "sec", text(R.string.status_passwd_format_invalid)}};
		for (String[] c : cases) {
			GameMainActivity screen = signUpScreen(c[0], c[1], c[2]);
			assertEquals(c[3], toast());
			assertFalse(screen.isFinishing());
		}
	}

	@Test
	public void touristSignInStoresTheDeviceAccount() {
		launch();
		String ticket = touristSignIn("0123456789abcdef");
		assertEquals(32, ticket.length());
		// The stored account is the device id plus "@android", while getLocalAccount shows the
		// tourist label plus "@" and the first eight characters: "0123456789abcdef" gives
		// "@01234567".
		assertEquals("0123456789abcdef@android", Utils.takeTicket(game, "account"));
		assertEquals(text(R.string.lansavel_viewstring_touristaccount) + "@01234567", LansavelUtil.getLocalAccount(game));
		assertEquals(Collections.singletonList("J2CLoginBack " + ticket), nativeCalls());
	}

	@Test
	public void facebookButtonSignsInWithTheTypedIdAndBackKeepsTheScreen() {
		launch();
		MainGame.static_SdkLogin();
		GameMainActivity screen = open(game, GameMainActivity.class, 2131);
		click(screen, "facebookBtn");
		FacebookActivity facebook = open(screen, FacebookActivity.class, 64206);
		// Backing out of the Facebook screen returns without a sign-in, so the login screen stays
		// open.
		facebook.onBackPressed();
		returnResult(facebook);
		assertFalse(screen.isFinishing());

		String token = Utils.takeTicket(game, "Token");
		for (String id : Arrays.asList("fb1000", "fb1001")) {
			// first with a token that the server doesn't know: the sign-up fails, the screen stays
			Utils.storageTicket(game, "Token", id.equals("fb1000") ? "" : token);
			assertFalse(screen.isFinishing());
			click(screen, "facebookBtn");
			facebook = open(screen, FacebookActivity.class, 64206);
			((TextView) facebook.findViewById(android.R.id.edit)).setText(id);
			facebook.findViewById(android.R.id.button1).performClick();
			returnResult(facebook);
		}
		String ticket = Utils.takeTicket(game, "ticket");
		assertEquals("fb1001@facebook", Utils.takeTicket(game, "account"));
		returnResult(screen);
		assertEquals(Collections.singletonList("J2CLoginBack " + ticket), nativeCalls());
	}

	@Test
	public void accountScreenLogsOutAndClearsTheGamesLogin() {
		launch();
		signUp("player_04", "secret4");
		String ticket = Utils.takeTicket(game, "ticket");
		// The log is cleared before each step so that nativeCalls shows only what the next step
		// produced. With a ticket already stored, static_SdkLogin logs the game straight in.
		ShadowLog.clear();
		MainGame.static_SdkLogin();
		assertEquals(Collections.singletonList("J2CLoginBack " + ticket), nativeCalls());
		ShadowLog.clear();
		MainGame.static_SdkBind();
		open(game, LansavelShowMainActivity.class, 2138);
		MainGame.static_SdkLogout();
		LansavelShowMainActivity account = open(game, LansavelShowMainActivity.class, 2138);
		assertEquals("player_04", ((Button) view(account, "touristBtn")).getText().toString());

		// A player who is not a tourist only gets the only_tourist_need_bind toast, and showBind
		// starts nothing.
		click(account, "TouristBindBtn");
		assertEquals(text(R.string.only_tourist_need_bind), toast());
		LansavelUtil.showBind(game);
		assertNull(shadowOf(game).getNextStartedActivityForResult());

		click(account, "LogoutBtn");
		assertEquals("", LansavelUtil.getLocalTicket(game));
		returnResult(account);
		// Logout hands the game an empty login and then a J2CGetStringByType call with 1919 and
		// null; afterwards static_SdkGetString returns "".
		assertEquals(Arrays.asList("J2CLoginBack ", "J2CGetStringByType 1919 null"), nativeCalls());
		assertEquals("", new String(MainGame.static_SdkGetString()));
	}

	@Test
	public void touristBindGivesTheTouristAnAccount() {
		launch();
		LansavelUtil.backendSignup(game, "player_05", "secret5");
		touristSignIn("fedcba9876543210");
		MainGame.static_SdkBind();
		LansavelShowMainActivity account = open(game, LansavelShowMainActivity.class, 2138);
		click(account, "TouristBindBtn");
		TouristBindActivity bind = open(account, TouristBindActivity.class, 0);
		// For a tourist, showBind opens TouristBindActivity from the game with request code 2137.
		LansavelUtil.showBind(game);
		open(game, TouristBindActivity.class, 2137);

		type(bind, "accountField", "player_05");
		type(bind, "passwdField", "secret6");
		click(bind, "bindBtn");
		// "player_05" already exists on the server, so the bind is refused and the screen stays.
		assertEquals(text(R.string.status_account_exist), toast());
		assertFalse(bind.isFinishing());

		type(bind, "accountField", "bound_06");
		click(bind, "bindBtn");
		assertEquals("bound_06", Utils.takeTicket(game, "account"));
		assertEquals(Utils.takeTicket(game, "ticket"), shadowOf(bind).getResultIntent().getStringExtra("ticket"));
		// The bound account can now sign in with the password given at binding.
		assertEquals(32, LansavelUtil.backendSignin(game, "bound_06", "secret6").length());

		LansavelUtil.markLogout(game);
		assertEquals("", LansavelUtil.getLocalTicket(game));
	}

	@Test
	public void aStoredTicketLogsTheGameInAtLaunch() {
		// Before launch nothing is stored, so the game's string is empty. A ticket and account
		// stored beforehand log the game in at launch and toast the account.
		assertEquals("", new String(MainGame.static_SdkGetString()));
		Context context = RuntimeEnvironment.getApplication();
		Utils.storageTicket(context, "ticket", "ticket-0001");
		Utils.storageTicket(context, "account", "player_07");
		launch();
		assertEquals(Collections.singletonList("J2CLoginBack ticket-0001"), nativeCalls());
		assertEquals("player_07", toast());
		assertEquals("ticket-0001|", new String(MainGame.static_SdkGetString()));
		assertEquals("ticket-0001", LansavelUtil.getLocalTicket(game));
	}
}
