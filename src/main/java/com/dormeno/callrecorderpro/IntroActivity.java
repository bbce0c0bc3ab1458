/*
 * Routes app start-up: a stored password sends the user to the lock screen, otherwise to the call
 * list. It then finishes, so going back does not return here.
 */
package com.dormeno.callrecorderpro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.dormeno.callrecorderpro.config.Setting;

public class IntroActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A stored password sends the user through the lock screen first.
		Setting setting = new Setting(getApplicationContext());
		Intent i = new Intent();
		if (setting.getPassword().length() > 0) i.setClass(this, PasswordLockActivity.class);
		else i.setClass(this, MainActivity.class);
		startActivity(i);
		finish();
	}
}
