/*
 * Shows the "lansavel_bind" layout full screen and wires its close and bind buttons. Bind checks
 * the typed fields locally and then asks LansavelUtil.backendTouristBind for a ticket. On success
 * it stores the ticket and the account through Utils.storageTicket before it returns them. A
 * refusal keeps the screen open and explains itself in a toast.
 */
package com.lansavel.gamesdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Gives the tourist's user an account and password. RESULT_OK carries the new ticket as the
 * extra "ticket"; close returns RESULT_CANCELED.
 */
public class TouristBindActivity extends Activity {
	private OnClickListener closeBtnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
	};
	private OnClickListener bindBtnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String inputAccount = ((EditText) findViewById(getResources().getIdentifier("accountField", "id", getPackageName()))).getText().toString();
			String inputPassword = ((EditText) findViewById(getResources().getIdentifier("passwdField", "id", getPackageName()))).getText().toString();
			// The same rules as LoginActivity: 6 to 14 word characters, a password of 6 or more.
			String ticket = null;
			// The account is trimmed before the check and before it is sent or stored, so "
			// bound_06 " binds as "bound_06"; the password is used untrimmed. When the check
			// fails, the server is never asked and ticket stays null, which leads to the generic
			// failure toast.
			if (inputAccount.trim().matches("\\w{6,14}") && inputPassword.length() > 5) {
				ticket = LansavelUtil.backendTouristBind(TouristBindActivity.this, inputAccount.trim(), inputPassword);
			}
			// Only a reply longer than five characters counts as a ticket. Shorter replies are
			// status codes, and only "-1" is reported as an account that already exists.
			if (ticket != null && ticket.length() > 5) {
				Utils.storageTicket(getApplicationContext(), "ticket", ticket);
				Utils.storageTicket(getApplicationContext(), "account", inputAccount.trim());
				Intent intent = new Intent();
				intent.putExtra("ticket", ticket);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				Toast.makeText(getApplicationContext(), GameResource.getStringResourceByName(getApplicationContext(),
						"-1".equals(ticket) ? "status_account_exist" : "account_password_verify_fail"), Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView, because Android refuses
		// window features after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(GameResource.getIdByName(getApplication(), "layout", "lansavel_bind"));
		findViewById(getResources().getIdentifier("CloseBtn", "id", getPackageName())).setOnClickListener(closeBtnClickListener);
		findViewById(getResources().getIdentifier("bindBtn", "id", getPackageName())).setOnClickListener(bindBtnClickListener);
	}
}
