// Stand-in for the PerforMad tracking SDK: each call logs its event under the tag "PerforMad".
package cn.performad.trackingcode.android;

import android.content.Context;
import android.util.Log;

public class PerforMadTrackingCode {
	private static final String TAG = "PerforMad";

	public static void onStart(Context context) {
		Log.i(TAG, "start");
	}

	public static void onStop(Context context) {
		Log.i(TAG, "stop");
	}

	public static void setConversionId(String id) {
		Log.i(TAG, "conversionId " + id);
	}

	public static void setMarketChannel(String channel) {
		Log.i(TAG, "marketChannel " + channel);
	}

	public static void setDispatchPolicy(int policy, boolean enabled) {
		Log.i(TAG, "dispatchPolicy " + policy + " " + enabled);
	}

	public static void onEvent(Context context, String user, String event) {
		Log.i(TAG, "event " + event + " " + user);
	}

	public static void onEvent(Context context, String user, String value, String event) {
		Log.i(TAG, "event " + event + " " + user + " " + value);
	}
}
