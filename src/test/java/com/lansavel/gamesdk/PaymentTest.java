/*
 * Payment tests drive MainGame's pay entry points, PayActivity's web page with its "moblie"
 * JavaScript interface, GoogleIapActivity and CustomServiceActivity against the local SdkServer.
 * Google Play purchases fail until IabHelper.setPaying(true), and PayPal payments stay unrecorded
 * until PaymentActivity.setConfirming(true). Outcomes are read from the server's paymentshow.do
 * list, the Play inventory, nativeCalls and the logs.
 */
package com.lansavel.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.lansavel.gamesdk.google.IabHelper;
import com.lansavel.gamesdk.google.Inventory;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.weltador.slg01.pgermany.GameHarness;
import com.weltador.slg01.pgermany.MainGame;
import com.weltador.slg01.pgermany.R;
import com.weltador.slg01.pgermany.SdkGoogleTools;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class PaymentTest extends GameHarness {

	private String signedIn() {
		// backendSignup returns the new ticket, which is stored under "ticket" as a signed-in
		// player would have it.
		String ticket = LansavelUtil.backendSignup(game, "player_01", "secret1");
		Utils.storageTicket(game, "ticket", ticket);
		return ticket;
	}

	private static ShadowWebView web(Activity activity) {
		return shadowOf((WebView) view(activity, "webView"));
	}

	private static String payments() {
		return Utils.readUrl(Utils.baseURL + "/Pay/SDK/paymentshow.do");
	}

	private boolean owns(String sku) {
		Inventory[] owned = new Inventory[1];
		// owned[0] is read straight after the call, so this relies on the inventory listener
		// having run by then.
		new IabHelper(game, "key").queryInventoryAsync((result, inventory) -> owned[0] = inventory);
		return owned[0].hasPurchase(sku);
	}

	private PayActivity rechargePage() {
		MainGame.static_SdkRecharge("s1", "ext9");
		PayActivity page = open(game, PayActivity.class, 2132);
		// PayActivity loads its page after onCreate, so the test waits until the WebView has
		// loaded a URL.
		await(() -> web(page).getLastLoadedUrl() != null);
		return page;
	}

	@Test
	public void googlePlayPurchaseIsConsumedAndHandedToTheGame() {
		launch();
		// Without setPaying, the purchase fails and the game is not called.
		MainGame.static_SdkPayXM("2,order-7");
		assertEquals(Collections.emptyList(), nativeCalls());

		IabHelper.setPaying(true);
		MainGame.static_SdkPayXM("2,order-8");
		// The payback is split on "|" into at most three parts: "J2CPayBack <order>", a middle
		// part, and the purchase JSON. Index 2 in "2,order-8" picks STR_PAYNAMES[2], which is
		// logged at $7.99 and is no longer owned once consumed.
		String[] payBack = nativeCalls().get(0).split("\\|", 3);
		assertEquals("J2CPayBack order-8", payBack[0]);
		assertTrue(payBack[2].contains("\"productId\":\"" + SdkGoogleTools.STR_PAYNAMES[2] + "\""));
		assertFalse(owns(SdkGoogleTools.STR_PAYNAMES[2]));
		assertEquals("event PaymentCost Player $7.99", lastLog("PerforMad"));
		assertEquals("event af_purchase {af_price=7.99}", lastLog("AppsFlyer"));
	}

	@Test
	public void launchConsumesWhatIsStillOwned() {
		IabHelper.setPaying(true);
		// A purchase made before launch, with payload "old", is consumed at launch without any
		// callback to the game.
		new IabHelper(RuntimeEnvironment.getApplication(), "key")
				.launchPurchaseFlow(null, SdkGoogleTools.STR_PAYNAMES[0], 10001, (result, purchase) -> { }, "old");
		launch();
		assertFalse(owns(SdkGoogleTools.STR_PAYNAMES[0]));
		assertEquals(Collections.emptyList(), nativeCalls());
	}

	@Test
	public void rechargeOpensThePayPageForTheTicket() {
		launch();
		String ticket = signedIn();
		PayActivity page = rechargePage();
		String url = web(page).getLastLoadedUrl();
		assertEquals(Utils.baseURL + "/SDK/payPage.do?clientID=YOUR_APP_ID&token=" + Utils.takeTicket(game, "Token")
				+ "&ticket=" + ticket + "&servercode=s1&gameext=ext9", url);
		// The page calls moblie.callGoogleIap, which the activity's JavaScript interface answers.
		assertTrue(Utils.readUrl(url).contains("moblie.callGoogleIap("));
	}

	@Test
	public void rechargeWithoutATicketAsksForALogin() {
		launch();
		MainGame.static_SdkRecharge("s1", "ext9");
		PayActivity page = open(game, PayActivity.class, 2132);
		// Without a stored ticket, PayActivity finishes with the login_at_first toast and never
		// loads a URL.
		await(page::isFinishing);
		ShadowLooper.idleMainLooper();
		assertEquals(game.getString(R.string.login_at_first), ShadowToast.getTextOfLatestToast());
		assertNull(web(page).getLastLoadedUrl());
	}

	@Test
	public void payPageBuysThroughGooglePlayAndNotifiesTheServer() {
		launch();
		signedIn();
		PayActivity.JavaScriptInterface moblie = (PayActivity.JavaScriptInterface) web(rechargePage()).getJavascriptInterface("moblie");
		moblie.callGoogleIap("s1-1", "coins_100");
		IabHelper.setPaying(true);
		moblie.callGoogleIap("s1-2", "coins_100");
		// Only the purchase made while paying reaches the server, and it is consumed afterwards.
		await(() -> payments().contains("s1-2"));
		assertFalse(payments().contains("s1-1"));
		assertFalse(owns("coins_100"));
	}

	@Test
	public void payPageBuysThroughPayPalAndShowsThePayments() {
		launch();
		signedIn();
		PayActivity page = rechargePage();
		PayActivity.JavaScriptInterface moblie = (PayActivity.JavaScriptInterface) web(page).getJavascriptInterface("moblie");
		moblie.callPaypal("s1-3", 0.99, "USD", "100 coins");
		returnResult(open(page, PaymentActivity.class, 0));
		// An unconfirmed PayPal payment is not recorded. A confirmed one is recorded, and the page
		// then moves to the payment list.
		assertFalse(payments().contains("s1-3"));

		PaymentActivity.setConfirming(true);
		moblie.callPaypal("s1-4", 0.99, "USD", "100 coins");
		returnResult(open(page, PaymentActivity.class, 0));
		await(() -> web(page).getLastLoadedUrl().equals(Utils.baseURL + "/Pay/SDK/paymentshow.do"));
		assertTrue(payments().contains("s1-4"));
	}

	@Test
	public void payPageSendsAnSms() {
		launch();
		signedIn();
		PayActivity page = rechargePage();
		((PayActivity.JavaScriptInterface) web(page).getJavascriptInterface("moblie")).callSMS("10086", "pay 1");
		// callSMS starts an ACTION_SENDTO to "smsto:" plus the number, with the text in
		// "sms_body".
		Intent sms = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:10086", sms.getDataString());
		assertEquals("pay 1", sms.getStringExtra("sms_body"));
	}

	@Test
	public void sdkGoogleIapCallsBuyThroughGoogleIapActivity() {
		launch();
		String ticket = signedIn();
		LansavelUtil.initGoogleIapWeb("key");
		LansavelUtil.purchaseGoogleIapByLansavel(game, "s1", "coins_100");
		Activity iap = open(game, GoogleIapActivity.class, 2136);
		// The payload joins "GoogleIapByLansavel", the client ID, server, product and ticket with
		// "_". Without paying, the activity finishes with RESULT_CANCELED.
		assertEquals("GoogleIapByLansavel_YOUR_APP_ID_s1_coins_100_" + ticket, iap.getIntent().getStringExtra("payLoad"));
		assertTrue(iap.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(iap).getResultCode());

		LansavelUtil.initGoogleIapLocal(game, "key");
		IabHelper.setPaying(true);
		LansavelUtil.purchaseGoogleIapLocal(game, "coins_100", "pl-1");
		iap = open(game, GoogleIapActivity.class, 2136);
		// After a local init, a paid purchase returns RESULT_OK, reaches the server under its
		// payload "pl-1", and is consumed.
		assertEquals(Activity.RESULT_OK, shadowOf(iap).getResultCode());
		await(() -> payments().contains("pl-1"));
		assertFalse(owns("coins_100"));
	}

	@Test
	public void contactUsShowsTheAccountsCustomerServicePage() {
		launch();
		signedIn();
		MainGame.static_SdkContactUs();
		Activity service = open(game, CustomServiceActivity.class, 2133);
		// The page loaded for the stored ticket names the account that signed up in signedIn.
		String page = Utils.readUrl(web(service).getLastLoadedUrl());
		assertTrue(page, page.contains("Account: player_01"));
	}
}
