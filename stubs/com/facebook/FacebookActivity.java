// Stand-in for Facebook's login screen: the person types their Facebook user id and taps Log in;
// it answers RESULT_OK with that id as the extra "id". Back answers RESULT_CANCELED.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.login.LoginManager;

public class FacebookActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final EditText idField = new EditText(this);
		idField.setId(android.R.id.edit);
		idField.setHint("Facebook user id");
		Button loginBtn = new Button(this);
		loginBtn.setId(android.R.id.button1);
		loginBtn.setText("Log in");
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String id = idField.getText().toString().trim();
				if (!id.isEmpty()) {
					setResult(RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ID, id));
					finish();
				}
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(idField);
		layout.addView(loginBtn);
		setContentView(layout);
	}
}
