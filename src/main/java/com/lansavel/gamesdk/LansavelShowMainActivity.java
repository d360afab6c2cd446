/*
 * Shows the account currently stored on the device and offers tourist binding and logout. In
 * onCreate a button's text is set to the local account from LansavelUtil, and that button gets no
 * click handler. Logout overwrites the stored ticket with an empty string and returns RESULT_OK
 * with an empty Intent, while close returns RESULT_CANCELED. Binding starts TouristBindActivity
 * only for tourist accounts, and a RESULT_OK from that child is passed back as this screen's
 * result.
 */
package com.lansavel.gamesdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

public class LansavelShowMainActivity extends Activity {
	private String TAG = LansavelShowMainActivity.class.getSimpleName();
	private LansavelShowMainActivity thisActivity;
	private boolean touristSignActionProcessing = false;//游客登录操作处理中
	private OnClickListener logoutBtnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Writes an empty string under "ticket", the key the sign-in screens fill. The
			// RESULT_OK that follows carries no extras, so the caller gets success without a
			// ticket.
			Utils.storageTicket(thisActivity, "ticket", "");
			Intent data = new Intent();
			setResult(RESULT_OK, data);
			thisActivity.finish();
		}
	};
	private OnClickListener touristBindBtnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String localAccount = LansavelUtil.getLocalAccount(thisActivity);
			// The account must start with the tourist account resource text followed by "@". With
			// that text as T, "T@42" starts binding, while "T42" or an ordinary account only shows
			// the toast.
			if(localAccount.startsWith(GameResource.getStringResourceByName(thisActivity.getApplicationContext(), "lansavel_viewstring_touristaccount")+"@")){
				Intent intent = new Intent(getApplication(), TouristBindActivity.class);
	        	startActivityForResult(intent,0);
			}else{
				Toast.makeText(thisActivity.getApplicationContext(), GameResource.getStringResourceByName(thisActivity.getApplicationContext(), "only_tourist_need_bind"), Toast.LENGTH_LONG).show();
			}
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
    @SuppressLint("HandlerLeak")
	Handler handler = new Handler() { 
        @Override
        public void handleMessage(Message msg) { 
                super.handleMessage(msg); 
        } 
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//全屏幕。无标题，全屏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// app style resource id, set before the content so that it styles the views
		setTheme(2131230736);
		setContentView(GameResource.getIdByName(getApplication(), "layout", "lansavel_show_main"));
		// The listeners read thisActivity. Clicks cannot arrive before onCreate returns, so
		// assigning it here is early enough.
		thisActivity = this;
		Button CloseBtn = (Button)findViewById(getResources().getIdentifier("CloseBtn", "id", getPackageName()));
		CloseBtn.setOnClickListener(closeBtnClickListener);
		
		Button touristBtn = (Button)findViewById(getResources().getIdentifier("touristBtn", "id", getPackageName()));
		// This button only displays the stored account; no click listener is attached to it.
		String localAccount = LansavelUtil.getLocalAccount(thisActivity);
		touristBtn.setText(localAccount);
		
		Button TouristBindBtn = (Button)findViewById(getResources().getIdentifier("TouristBindBtn", "id", getPackageName()));
		TouristBindBtn.setOnClickListener(touristBindBtnClickListener);
		Button LogoutBtn = (Button)findViewById(getResources().getIdentifier("LogoutBtn", "id", getPackageName()));
		LogoutBtn.setOnClickListener(logoutBtnClickListener);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		touristSignActionProcessing = false;
		// Only RESULT_OK forwards the child's data and closes this screen. Any other result keeps
		// it open.
		switch (resultCode) {
			case RESULT_OK:
				setResult(RESULT_OK,data);
			    finish();
				break;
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
