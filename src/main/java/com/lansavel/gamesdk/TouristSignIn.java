package com.lansavel.gamesdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Signs the device in as a tourist and returns RESULT_OK with the ticket as the extra "ticket".
 * Back returns RESULT_CANCELED.
 */
public class TouristSignIn extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String oauthId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		LansavelUtil.backendOauthSignup(this, oauthId, "android");
		// That call does not return the ticket: it is read back from storage under "ticket", as
		// GameMainActivity's Facebook callback does, off the UI thread.
		new Thread() {
			public void run() {
				String ticket = Utils.takeTicket(getApplicationContext(), "ticket");
				while ("".equals(ticket)) {
					if (isFinishing()) {
						return;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ticket = Utils.takeTicket(getApplicationContext(), "ticket");
				}
				final Intent intent = new Intent();
				intent.putExtra("ticket", ticket);
				runOnUiThread(new Runnable() {
					public void run() {
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}
		}.start();
	}
}
