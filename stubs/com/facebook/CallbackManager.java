// Stand-in for the Facebook SDK's callback manager: it hands Facebook's login result (request
// code 64206) to the LoginManager, which calls the registered callback.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public class CallbackManager {
	public static final int LOGIN_REQUEST_CODE = 64206;

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return requestCode == LOGIN_REQUEST_CODE
				&& LoginManager.getInstance().onActivityResult(resultCode, data);
	}
}
