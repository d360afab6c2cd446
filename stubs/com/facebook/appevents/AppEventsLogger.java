// Stand-in for the Facebook SDK's app events: each is logged under the tag "Facebook".
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	public static void activateApp(Context context) {
		Log.i("Facebook", "activateApp");
	}

	public static void deactivateApp(Context context) {
		Log.i("Facebook", "deactivateApp");
	}
}
