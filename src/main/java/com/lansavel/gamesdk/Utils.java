/*
 * Static helpers and state shared by the SDK's activities: the server address, one private
 * preferences file read and written by key, hex digests, URL-safe Base64, a blocking HTTP GET, and
 * the Google Play helper with its consume listener. The activities keep tickets, the token and the
 * account in that file through storageTicket and takeTicket. GoogleIapActivity uses mHelper and
 * mConsumeFinishedListener.
 */
package com.lansavel.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.lansavel.gamesdk.google.IabHelper;
import com.lansavel.gamesdk.google.IabResult;
import com.lansavel.gamesdk.google.Purchase;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Utils {
	private static final String TAG = "LansavelUtils";
	private static final String PREFERENCES = "lansavel";
	// Base64 that goes into URLs unescaped: '-' and '_' for '+' and '/', no '=' padding
	private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	/** The SDK server's address, without a trailing '/'. */
	public static String baseURL = "http://127.0.0.1:8080";

	public static final String GAMEMAINACTIVITY_PATH = "com.lansavel.gamesdk.GameMainActivity";
	public static final String NUTSPLAYSHOWMAINACTIVITY_PATH = "com.lansavel.gamesdk.LansavelShowMainActivity";
	public static final String PAYACTIVITY_PATH = "com.lansavel.gamesdk.PayActivity";
	public static final String BINDACTIVITY_PATH = "com.lansavel.gamesdk.TouristBindActivity";
	public static final String GOOGLEIAPACTIVITY_PATH = "com.lansavel.gamesdk.GoogleIapActivity";
	public static final String CUSTOMSERVICEACTIVITY_PATH = "com.lansavel.gamesdk.CustomServiceActivity";

	/**
	 * AccountTest resets initCache to null and waits for it to become non-null after
	 * MainGame.static_AndroidInit, so a non-null value marks an init that has finished.
	 */
	public static String initCache;
	public static String FacebookAppID;
	public static String base64EncodedPublicKey;
	public static Activity baseActivity;
	public static IabHelper mHelper;

	public static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.i(TAG, "Consumption finished. Purchase: " + purchase.getOriginalJson() + ", result: " + result);
		}
	};

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no network, which is the case the tests
		// force with setActiveNetworkInfo(null).
		return info != null && info.isConnected();
	}

	// Shows the text as a toast on the handler's thread and hands it to the handler as "value".
	public static void showMessage(final Handler handler, final Context context, final String text) {
		// The whole runnable is posted, so the toast and the message both happen on the handler's
		// looper, even when the caller is a worker thread.
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
				Bundle data = new Bundle();
				data.putString("value", text);
				Message msg = handler.obtainMessage();
				msg.setData(data);
				handler.sendMessage(msg);
			}
		});
	}

	public static void storageTicket(Context context, String key, String value) {
		// commit writes synchronously on the calling thread.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static String takeTicket(Context context, String key) {
		// A missing key reads as "", never null, which is why callers test for "" or isEmpty.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
	}

	public static String getMD5(String text) {
		return digest("MD5", text);
	}

	public static String getSHA1(String text) {
		return digest("SHA-1", text);
	}

	private static String digest(String algorithm, String text) {
		try {
			StringBuilder hex = new StringBuilder();
			// %02x prints each byte as two lower-case hex digits, with a negative byte taken as
			// unsigned: -1 gives "ff", 10 gives "0a". An MD5 result therefore has 32 characters
			// and a SHA-1 result has 40.
			for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			// Java platforms are required to provide MD5 and SHA-1, so this mainly turns the
			// checked exception into an unchecked one.
			throw new IllegalStateException(e);
		}
	}

	public static String encryptBASE64(String text) {
		// Example: "hi" is bytes 0x68 0x69, standard Base64 "aGk=", and without padding it comes
		// out as "aGk".
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), BASE64_FLAGS);
	}

	public static String decryptBASE64(String text) {
		// Decoding uses the same flags, so it accepts the unpadded URL-safe form that
		// encryptBASE64 produces; text that is not Base64 makes Base64.decode throw
		// IllegalArgumentException.
		return new String(Base64.decode(text, BASE64_FLAGS), StandardCharsets.UTF_8);
	}

	// GETs the URL and returns the body, or "" when that fails.
	public static String readUrl(String url) {
		try {
			// The call blocks until the whole body is read. The body is decoded with the charset
			// the response declares, or UTF-8 when it declares none. A reply that is not 2xx still
			// returns its body, and only exceptions give "".
			return EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(url)).getEntity(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
