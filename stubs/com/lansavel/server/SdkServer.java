// Stand-in for the SDK's server at Utils.baseURL: a small working replacement on the JDK's HTTP
// server, on a free loopback port, with its clients' tokens, users, tickets and payment notices
// in memory. Replies are what the SDK parses: Base64 (URL-safe, no padding) of URL-encoded JSON.
package com.lansavel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class SdkServer {
	// Reply codes of backendSignup, backendSignin and bind that the SDK reads
	static final String ACCOUNT_EXISTS = "-1";
	static final String WRONG_PASSWORD = "-2";
	static final String NO_SUCH_USER = "-3";
	static final String UNKNOWN_TOKEN = "-9";
	static final String ACCOUNT_FORMAT = "-14";
	static final String PASSWORD_FORMAT = "-16";

	private static class User {
		final int id;
		final String oauth;
		String account;
		String second;

		User(int id, String oauth) {
			this.id = id;
			this.oauth = oauth;
		}

		String name() {
			return account != null ? account : oauth;
		}
	}

	private final HttpServer mServer;
	private final Map<String, String> mKeys = new HashMap<String, String>();
	private final Map<String, String> mTokens = new HashMap<String, String>();
	private final List<User> mUsers = new ArrayList<User>();
	private final Map<String, User> mTickets = new HashMap<String, User>();
	private final List<String> mPayments = new ArrayList<String>();
	private int mTransactions = 0;

	/** Starts the server for one client id and its secret key. */
	public SdkServer(String clientId, String secretKey) throws IOException {
		mKeys.put(clientId, secretKey);
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "utf-8") : "");
		}
		String path = exchange.getRequestURI().getPath();
		String body;
		try {
			body = reply(path, q);
		} catch (Exception e) {
			body = null;
		}
		byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", (path.endsWith("Page.do") || path.endsWith("Service.do")
				|| path.endsWith("show.do") ? "text/html" : "text/plain") + "; charset=utf-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String reply(String path, Map<String, String> q) throws Exception {
		if (path.equals("/SDK/init.do")) {
			String key = mKeys.get(q.get("clientID"));
			if (key == null || !digest("MD5", q.get("clientID") + q.get("time") + key).equals(q.get("mac"))) {
				return "";
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			mTokens.put(token, q.get("clientID"));
			return encode(new JSONObject().put("accessToken", token).put("facebookAppId", ""));
		}
		if (path.equals("/Pay/Notify/googleiap.do")) {
			mPayments.add("googleiap " + decode(q.get("paymentString")) + " " + decode(q.get("payload")));
			return "1";
		}
		if (path.equals("/Pay/Notify/paypalinsdk.do")) {
			mPayments.add("paypal " + new JSONObject(q.get("paymentString")));
			return "1";
		}
		if (path.equals("/Pay/SDK/paymentshow.do")) {
			StringBuilder page = new StringBuilder("<html><body><h1>Payments</h1><ul>");
			for (String payment : mPayments) {
				page.append("<li>").append(payment.replace("&", "&amp;").replace("<", "&lt;")).append("</li>");
			}
			return page.append("</ul></body></html>").toString();
		}
		boolean tokenKnown = q.get("clientID") != null && q.get("clientID").equals(mTokens.get(q.get("token")));
		if (path.equals("/SDK/oauth.do")) {
			if (!tokenKnown) {
				return "";
			}
			String oauth = q.get("oauthId") + "@" + q.get("oauthSource");
			User user = find(oauth, true);
			if (user == null) {
				user = new User(mUsers.size() + 1, oauth);
				mUsers.add(user);
			}
			return encode(new JSONObject().put("userid", String.valueOf(user.id)).put("ticket", ticket(user)));
		}
		if (path.equals("/SDK/payPage.do") || path.equals("/SDK/customService.do")) {
			User user = tokenKnown ? mTickets.get(q.get("ticket")) : null;
			if (user == null) {
				return "<html><body>Please sign in first.</body></html>";
			}
			if (path.equals("/SDK/customService.do")) {
				return "<html><body><h1>Customer service</h1><p>Account: " + user.name() + "</p></body></html>";
			}
			String transaction = q.get("servercode") + "-" + (++mTransactions);
			return "<html><body><p>Account: " + user.name() + ", server " + q.get("servercode") + "</p>"
					+ "<button onclick=\"moblie.callGoogleIap('" + transaction + "','coins_100')\">Google Play: 100 coins</button>"
					+ "<button onclick=\"moblie.callPaypal('" + transaction + "',0.99,'USD','100 coins')\">PayPal: 100 coins, 0.99 USD</button>"
					+ "</body></html>";
		}
		boolean signin = path.equals("/SDK/backendSignin.do");
		boolean bind = path.equals("/SDK/bind.do");
		if (!signin && !bind && !path.equals("/SDK/backendSignup.do")) {
			return null;
		}
		String account = q.get("account");
		String second = bind ? q.get("passwd") : q.get("second");
		if (!tokenKnown) {
			return UNKNOWN_TOKEN;
		}
		if (account == null || !account.matches("\\w{6,14}")) {
			return ACCOUNT_FORMAT;
		}
		if (second == null || !second.matches("[0-9a-f]{40}")) {
			return PASSWORD_FORMAT;
		}
		User user = find(account, false);
		if (signin) {
			if (user == null || !second.equals(user.second)) {
				return WRONG_PASSWORD;
			}
		} else if (user != null) {
			return ACCOUNT_EXISTS;
		} else {
			user = bind ? find(q.get("oauthId") + "@" + q.get("oauthSource"), true) : new User(mUsers.size() + 1, null);
			if (user == null || user.account != null) {
				return NO_SUCH_USER;
			}
			if (!bind) {
				mUsers.add(user);
			}
			user.account = account;
			user.second = second;
		}
		return "1:" + encode(new JSONObject().put("ticket", ticket(user)));
	}

	private User find(String name, boolean byOauth) {
		for (User user : mUsers) {
			if (name.equals(byOauth ? user.oauth : user.account)) {
				return user;
			}
		}
		return null;
	}

	private String ticket(User user) {
		String ticket = UUID.randomUUID().toString().replace("-", "");
		mTickets.put(ticket, user);
		return ticket;
	}

	private static String encode(JSONObject json) throws IOException {
		return Base64.getUrlEncoder().withoutPadding()
				.encodeToString(URLEncoder.encode(json.toString(), "utf-8").getBytes(StandardCharsets.UTF_8));
	}

	private static String decode(String base64) {
		return new String(Base64.getUrlDecoder().decode(base64), StandardCharsets.UTF_8);
	}

	private static String digest(String algorithm, String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
