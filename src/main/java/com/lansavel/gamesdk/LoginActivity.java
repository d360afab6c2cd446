/*
 * Collects an account and password and signs in against the backend. On a tap, the sign-in button
 * shows a "signing in" text and both fields are checked. The trimmed account and the untrimmed
 * password then go to LansavelUtil.backendSignin, which returns the ticket directly. A ticket
 * longer than five characters is stored under "ticket", the trimmed account is stored under
 * "account", and the ticket is returned in the extra "ticket" with RESULT_OK. Every failure shows
 * the same toast and restores the button's earlier text.
 */
package com.lansavel.gamesdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class LoginActivity extends Activity {
	private String TAG = LoginActivity.class.getSimpleName();
	
	private Activity thisActivity;
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() { 
        @Override
        public void handleMessage(Message msg) { 
                super.handleMessage(msg); 
                Bundle bundle = msg.getData();
                String requestResult = bundle.getString("value");
                Log.i(TAG, "请求结果:"+requestResult);
        } 
    };
	private OnClickListener closeBtnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			System.out.println("GameMainActivity 按下了关闭键   onBackPressed()");
			Intent data = new Intent();

			setResult(RESULT_CANCELED, data);
			finish();
		}
	};
	private OnClickListener signinBtnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final Button signinBtn = (Button)findViewById(getResources().getIdentifier("signinBtn", "id", getPackageName()));
			// Saved so each failure branch can put the original label back.
			String oldText = signinBtn.getText().toString();
			signinBtn.setText(GameResource.getStringResourceByName(getApplicationContext(), "lansavel_viewstring_signining"));
			
			EditText accountField = (EditText)findViewById(getResources().getIdentifier("accountField", "id", getPackageName()));
			String inputAccount = accountField.getText().toString();
			EditText passwdField = (EditText)findViewById(getResources().getIdentifier("passwdField", "id", getPackageName()));
			String inputPassword = passwdField.getText().toString();
			// matches() requires the whole trimmed account to be 6 to 14 word characters (letters,
			// digits or underscore). For example, "  player_01 " passes after trimming, while
			// "abc" and "ab-cd-ef" fail.
			if(inputAccount!=null && inputAccount.trim().matches("\\w{6,14}")){
				// The password is not trimmed and needs at least six characters: "12345" fails and
				// "123456" passes.
				if(inputPassword!=null && inputPassword.length()>5){
					Log.i(TAG, "signinBtnClickListener inputAccount==>"+inputAccount);
					String ticket = LansavelUtil.backendSignin(thisActivity, inputAccount.trim(), inputPassword);
					Log.i(TAG, "signinBtnClickListener ticket==>"+ticket);
					// A null ticket or one of five characters or fewer counts as a failed sign-in.
					if(ticket!=null && ticket.length()>5){
						Intent intent = new Intent();
						intent.putExtra("ticket", ticket);
						// Stored before finishing so that other screens reading "ticket" and
						// "account" see this sign-in. The account is stored in the same trimmed
						// form that was sent.
						Utils.storageTicket(getApplicationContext(), "ticket", ticket);
						Utils.storageTicket(getApplicationContext(), "account", inputAccount.trim());
						setResult(RESULT_OK, intent);
						finish();
					}else{
						// The same message is used for a bad account, a short password and a
						// backend failure.
						Toast.makeText(getApplicationContext(), 
								GameResource.getStringResourceByName(getApplicationContext(), "account_password_verify_fail"), Toast.LENGTH_LONG).show();
						signinBtn.setText(oldText);
					}
				}else{
					Toast.makeText(getApplicationContext(), 
							GameResource.getStringResourceByName(getApplicationContext(), "account_password_verify_fail"), Toast.LENGTH_LONG).show();
					signinBtn.setText(oldText);
				}
			}else{
					Toast.makeText(getApplicationContext(), 
							GameResource.getStringResourceByName(getApplicationContext(), "account_password_verify_fail"), Toast.LENGTH_LONG).show();
					signinBtn.setText(oldText);
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 全屏幕。无标题，全屏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(GameResource.getIdByName(getApplication(), "layout", "lansavel_signin"));
        Button CloseBtn = (Button)findViewById(getResources().getIdentifier("CloseBtn", "id", getPackageName()));
		CloseBtn.setOnClickListener(closeBtnClickListener);
		
		Button signinBtn = (Button)findViewById(getResources().getIdentifier("signinBtn", "id", getPackageName()));
		signinBtn.setOnClickListener(signinBtnClickListener);
		// Assigned after the listeners are attached. Clicks arrive only after onCreate returns, so
		// the field is set before the sign-in listener can use it.
		thisActivity = this;
	}
	
	@Override  
    public void onBackPressed() {   
        // The default back handling finishes the screen, and no result is set here, so the caller
        // receives Activity's default RESULT_CANCELED.
        super.onBackPressed();
        System.out.println("按下了back键   onBackPressed()");
    } 
}
