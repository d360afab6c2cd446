/*
 * Shows the sign-in choice screen and hands a ticket back to whoever started it. The tourist,
 * login and register buttons each start a child activity with request code 0, and a child that
 * returns RESULT_OK has its data passed straight back as this screen's result before it closes.
 * onCreate also registers a Facebook login callback. On success it asks the backend for an oauth
 * sign-up, waits for a stored ticket and returns that ticket. The close button reports
 * RESULT_CANCELED.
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

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class GameMainActivity extends Activity {
	private String TAG = GameMainActivity.class.getSimpleName();
	private CallbackManager callbackManager;
	private GameMainActivity thisActivity;
	/**
	 * Set when the tourist child activity starts and cleared in onActivityResult for any result.
	 * While it is set, further tourist taps show an "in processing" message instead of starting a
	 * second child.
	 */
	private boolean touristSignActionProcessing = false;//游客登录操作处理中
	private OnClickListener touristBtnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without a network, neither the button text nor the processing flag changes; only a
			// "no networking" message is shown.
			if(Utils.isNetworkConnected(getApplicationContext())){
				Button touristBtn = (Button)findViewById(getResources().getIdentifier("touristBtn", "id", getPackageName()));
				// The text changes on every connected tap, even when the flag blocks a new start,
				// and nothing in this class restores it.
				touristBtn.setText(GameResource.getStringResourceByName(getApplicationContext(), "lansavel_viewstring_signining"));
				
				if(!touristSignActionProcessing){
					touristSignActionProcessing = true;
					Intent intent = new Intent(getApplication(), TouristSignIn.class);
					startActivityForResult(intent,0);
				}else{
					Utils.showMessage(handler, getApplicationContext(), GameResource.getStringResourceByName(getApplicationContext(), "action_in_porcessing"));
				}
			}else{
				Utils.showMessage(handler, getApplicationContext(), GameResource.getStringResourceByName(getApplicationContext(), "no_networking"));
			}
		}
	};
	private OnClickListener loginBtnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplication(), LoginActivity.class);
        	startActivityForResult(intent,0);
		}
	};
	private OnClickListener regBtnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplication(), RegActivity.class);
        	startActivityForResult(intent,0);
		}
	};
	private OnClickListener closeBtnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			System.out.println("GameMainActivity 按下了关闭键   onBackPressed()");
			// An empty Intent with RESULT_CANCELED tells the caller that no ticket was produced.
			Intent data = new Intent();

			setResult(RESULT_CANCELED, data);
			finish();
		}
	};
    @SuppressLint("HandlerLeak")
	Handler handler = new Handler() { 
        @Override
        public void handleMessage(Message msg) { 
                super.handleMessage(msg); 
        } 
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Kept so the anonymous Facebook callback can pass this activity to LansavelUtil.
		thisActivity = this;
		//全屏幕。无标题，全屏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The SDK is initialised before the callback manager is created and the login callback is
		// registered against it.
		FacebookSdk.sdkInitialize(getApplicationContext());
		
		callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
          new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

              final Profile profile = Profile.getCurrentProfile();
              Log.i(TAG, "FacebookCallback id==>"+profile.getId());
              // The sign-up call does not return the ticket here; the result is read back from
              // storage under the key "ticket".
              LansavelUtil.backendOauthSignup(thisActivity, profile.getId(), "facebook");
              String ticket = Utils.takeTicket(getApplicationContext(), "ticket");
              // Polls every 100 ms and leaves once a non-empty ticket is stored, or once the sign-up
              // has ended without one; then this screen stays open.
              while((ticket==null || "".equalsIgnoreCase(ticket)) && LansavelUtil.oauth_waiting){
            	  try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            	  ticket = Utils.takeTicket(getApplicationContext(), "ticket");
              }
              Log.i(TAG, "FacebookCallback ticket==>"+ticket);
              if(ticket!= null && !"".equalsIgnoreCase(ticket)){
            	  // The ticket travels back to the caller in the extra "ticket" with RESULT_OK,
            	  // and this screen closes.
            	  Intent intent = new Intent();
  				intent.putExtra("ticket", ticket);
  				setResult(RESULT_OK, intent);
  				finish();
              }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
            }
          });
		
		// app style resource id, set before the content so that it styles the views
		setTheme(2131230736);
		// The layout and every button are looked up by resource name at run time, so a missing
		// name in the host app's resources fails here.
		setContentView(GameResource.getIdByName(getApplicationContext(), "layout", "lansavel_login_main"));
		Button CloseBtn = (Button)findViewById(getResources().getIdentifier("CloseBtn", "id", getPackageName()));
		CloseBtn.setOnClickListener(closeBtnClickListener);
		Button touristBtn = (Button)findViewById(getResources().getIdentifier("touristBtn", "id", getPackageName()));
		touristBtn.setOnClickListener(touristBtnClickListener);
		
		Button LoginBtn = (Button)findViewById(getResources().getIdentifier("LoginBtn", "id", getPackageName()));
		LoginBtn.setOnClickListener(loginBtnClickListener);
		
		Button RegBtn = (Button)findViewById(getResources().getIdentifier("RegBtn", "id", getPackageName()));
		RegBtn.setOnClickListener(regBtnClickListener);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared first and for every result, so a failed or cancelled tourist sign-in allows
		// another attempt.
		touristSignActionProcessing = false;
		// Only request code 64206 is forwarded to callbackManager, which dispatches to the
		// FacebookCallback registered in onCreate. The child activities use request code 0 and
		// take the other branch.
		if(requestCode==64206){
			super.onActivityResult(requestCode, resultCode, data);
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}else{
			// Only RESULT_OK is acted on: the child's data, such as its ticket, becomes this
			// activity's result and the screen finishes. Any other result leaves it showing.
			switch (resultCode) {
				case RESULT_OK:
					setResult(RESULT_OK,data);
					finish();
					break;
			}
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		System.out.println("GameMainActivity 按下了back键   onBackPressed()");
		Intent data = new Intent();

		setResult(RESULT_CANCELED, data);
		finish();
	}
}
