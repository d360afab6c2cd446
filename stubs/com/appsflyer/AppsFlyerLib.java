// Stand-in for the AppsFlyer SDK: each call logs its event under the tag "AppsFlyer".
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
	private static final String TAG = "AppsFlyer";

	public static void setAppsFlyerKey(String key) {
		Log.i(TAG, "key " + key);
	}

	public static void sendTracking(Context context) {
		Log.i(TAG, "tracking");
	}

	public static void trackEvent(Context context, String event, Map<String, Object> values) {
		Log.i(TAG, "event " + event + " " + values);
	}
}
