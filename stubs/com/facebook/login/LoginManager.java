// Stand-in for the Facebook SDK's login manager. logIn starts Facebook's login screen, which
// answers with RESULT_OK and the user's id as the extra "id", or with RESULT_CANCELED.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

public class LoginManager {
	public static final String EXTRA_ID = "id";
	private static final LoginManager sInstance = new LoginManager();
	private FacebookCallback<LoginResult> mCallback;

	public static LoginManager getInstance() {
		return sInstance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		mCallback = callback;
	}

	/** Starts Facebook's login screen from activity for the login request code. */
	public void logIn(Activity activity) {
		activity.startActivityForResult(new Intent(activity, FacebookActivity.class), CallbackManager.LOGIN_REQUEST_CODE);
	}

	public boolean onActivityResult(int resultCode, Intent data) {
		if (mCallback == null) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK) {
			Profile.setCurrentProfile(new Profile(data.getStringExtra(EXTRA_ID)));
			mCallback.onSuccess(new LoginResult());
		} else {
			mCallback.onCancel();
		}
		return true;
	}
}
