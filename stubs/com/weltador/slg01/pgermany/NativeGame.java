// Stand-in for the native game library "game": a Robolectric shadow of MainGame's native methods,
// registered in robolectric.properties (a shadow of an activity extends ShadowActivity). It logs what the game receives under the tag "NativeGame".
package com.weltador.slg01.pgermany;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainGame.class)
public class NativeGame extends ShadowActivity {
	public static final String TAG = "NativeGame";

	@Implementation
	protected static void J2CPayBack(String param) {
		Log.i(TAG, "J2CPayBack " + param);
	}

	@Implementation
	protected static void J2CLoginBack(String ticket) {
		Log.i(TAG, "J2CLoginBack " + ticket);
	}

	@Implementation
	protected static String J2CGetStringByType(int param, String json) {
		Log.i(TAG, "J2CGetStringByType " + param + " " + json);
		return "";
	}
}
