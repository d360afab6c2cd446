/*
 * Opens the server's customer-service page inside the app: it reuses the layout named
 * "nuts_paypage", enables JavaScript in its "webView", and loads customService.do with the stored
 * client ID and token plus the ticket that the caller passed in.
 */
package com.lansavel.gamesdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the server's customer-service page for the extra "ticket". */
public class CustomServiceActivity extends Activity {
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(GameResource.getIdByName(getApplication(), "layout", "nuts_paypage"));
		WebView webView = (WebView) findViewById(getResources().getIdentifier("webView", "id", getPackageName()));
		webView.getSettings().setJavaScriptEnabled(true);
		// A WebViewClient that overrides nothing keeps the links that the page follows inside this
		// view.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(Utils.baseURL + "/SDK/customService.do?clientID="
				+ Utils.takeTicket(getApplicationContext(), "clientId")
				+ "&token=" + Utils.takeTicket(getApplicationContext(), "Token")
				+ "&ticket=" + getIntent().getStringExtra("ticket"));
	}
}
