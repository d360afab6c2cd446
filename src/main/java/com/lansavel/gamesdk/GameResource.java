package com.lansavel.gamesdk;

import android.content.Context;

public class GameResource {
	// The id of the app's resource of that type and name, 0 when there is none.
	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String getStringResourceByName(Context context, String name) {
		return context.getString(getIdByName(context, "string", name));
	}
}
