/*
 * Shows the sign-up form and registers a new account through LansavelUtil.backendSignup. The
 * sign-up button first checks the account and password against a 6 to 14 word-character pattern,
 * then checks that the repeated password matches, and only then calls the backend. On success it
 * stores the returned ticket and account, returns the ticket to the caller with RESULT_OK and
 * closes. Each known error code shows its own message and restores the button text. The close
 * button returns RESULT_CANCELED.
 */
package com.lansavel.gamesdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class RegActivity extends Activity {

    private String TAG = RegActivity.class.getSimpleName();
    private Activity thisActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(GameResource.getIdByName(getApplication(), "layout",
                "lansavel_signup"));

        // Views are found by resource name, so the lansavel_signup layout must define CloseBtn,
        // signupBtn, accountField, passwdField and repeatPasswdField.
        Button CloseBtn = (Button) findViewById(getResources().getIdentifier(
                "CloseBtn", "id", getPackageName()));
        CloseBtn.setOnClickListener(closeBtnClickListener);

		Button signupBtn = (Button) findViewById(getResources().getIdentifier(
				"signupBtn", "id", getPackageName()));
		signupBtn.setOnClickListener(signupBtnClickListener);

        // Kept for backendSignup, which is called from inside the click listener, where this names
        // the listener.
        thisActivity = RegActivity.this;

	}

    @Override
    public void onBackPressed() {
      // Back finishes without setting a result, which the caller receives as RESULT_CANCELED with
      // null data.
      super.onBackPressed();
      System.out.println("MainActivity 按下了back键   onBackPressed()");
  }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private View.OnClickListener closeBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick (View v){
            System.out.println("GameMainActivity 按下了关闭键   onBackPressed()");
            Intent data = new Intent();
            setResult(Activity.RESULT_CANCELED, data);
            finish();
        }
    };

	private View.OnClickListener signupBtnClickListener = new View.OnClickListener() {



		@Override
		public void onClick(View v) {

			Button signupBtn = (Button) findViewById(getResources()
					.getIdentifier("signupBtn", "id", getPackageName()));
			// The original label is saved so that each failure branch can restore it after the
			// in-progress text is shown.
			String btnText = signupBtn.getText().toString();
			signupBtn.setText(GameResource.getStringResourceByName(
					getApplicationContext(), "lansavel_viewstring_signuping"));

			EditText accountField = (EditText) findViewById(getResources()
					.getIdentifier("accountField", "id", getPackageName()));
			String sAccount = accountField.getText().toString();

			EditText passwdField = (EditText) findViewById(getResources()
					.getIdentifier("passwdField", "id", getPackageName()));
			String sPassword = passwdField.getText().toString();

			EditText repeatPasswdField = (EditText) findViewById(getResources()
					.getIdentifier("repeatPasswdField", "id", getPackageName()));
			String sRePassword = repeatPasswdField.getText().toString();



			// The account is trimmed before it is matched and stored, so surrounding spaces are
			// accepted. \w allows letters, digits and underscore. For example, " player_01 "
			// passes as player_01, while abc12 (5 characters) or a name with a hyphen fails.
			if (sAccount != null
					&& sAccount.trim().matches("\\w{6,14}")) {
				// The pattern is tested on the trimmed password, but the repeat comparison and the
				// backend receive the password exactly as typed.
				if (sPassword != null
						&& sPassword.trim().matches("\\w{6,14}")) {
					if (sRePassword.equals(sPassword)) {


						String result = LansavelUtil.backendSignup(thisActivity,
								sAccount.trim(), sPassword);

						// Any reply longer than 5 characters is taken as the ticket. Shorter
						// replies are matched against -14, -16 and -1, and anything else,
						// including null, shows the general failure message. For example, "-16"
						// has 3 characters, so it reaches the password-format branch.
						if (result != null && result.length() > 5) {
							Intent intent = new Intent();
							intent.putExtra("ticket", result);
							// The ticket and trimmed account are saved through Utils.storageTicket
							// as well as returned in the result intent.
							Utils.storageTicket(getApplicationContext(), "ticket",
									result);
							Utils.storageTicket(getApplicationContext(),
									"account", sAccount.trim());
							setResult(Activity.RESULT_OK, intent);
							Toast.makeText(
									getApplicationContext(),
									GameResource.getStringResourceByName(
											getApplicationContext(),
											"signup_success"), Toast.LENGTH_LONG).show();
							finish();
						} else if (result != null
								&& "-14".equalsIgnoreCase(result)) {
							Toast.makeText(
									getApplicationContext(),
									GameResource.getStringResourceByName(
											getApplicationContext(),
											"status_account_format_invalid"), Toast.LENGTH_LONG)
									.show();

							signupBtn.setText(btnText);
						} else if (result != null
								&& "-16".equalsIgnoreCase(result)) {
							Toast.makeText(
									getApplicationContext(),
									GameResource.getStringResourceByName(
											getApplicationContext(),
											"status_passwd_format_invalid"), Toast.LENGTH_LONG)
									.show();

							signupBtn.setText(btnText);
						} else if (result != null
								&& "-1".equalsIgnoreCase(result)) {
							Toast.makeText(
									getApplicationContext(),
									GameResource.getStringResourceByName(
											getApplicationContext(),
											"status_account_exist"), Toast.LENGTH_LONG).show();

							signupBtn.setText(btnText);
						} else {
							Toast.makeText(
									getApplicationContext(),
									GameResource.getStringResourceByName(
											getApplicationContext(),
											"singup_fail"), Toast.LENGTH_LONG).show();

							signupBtn.setText(btnText);
						}
					} else {
						Toast.makeText(
								getApplicationContext(),
								GameResource.getStringResourceByName(
										getApplicationContext(),
										"password_verify_fail"), Toast.LENGTH_LONG).show();
						signupBtn.setText(btnText);
					}
				} else {
					Toast.makeText(
							getApplicationContext(),
							GameResource.getStringResourceByName(
									getApplicationContext(),
									"status_passwd_format_invalid"), Toast.LENGTH_LONG).show();
					signupBtn.setText(btnText);
				}
			} else {
				Toast.makeText(
						getApplicationContext(),
						GameResource.getStringResourceByName(
								getApplicationContext(),
								"status_account_format_invalid"), Toast.LENGTH_LONG).show();
				signupBtn.setText(btnText);
			}

		}
	};
}
