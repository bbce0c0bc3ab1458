package com.dormeno.callrecorderpro;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeno.callrecorderpro.config.Base64;
import com.dormeno.callrecorderpro.config.SecretPassword;
import com.dormeno.callrecorderpro.config.Setting;

/**
 * The pattern is the order in which the 3x3 cells, numbered 1 to 9 like the lock screen's keypad,
 * are tapped. It is stored as the numeric password is, so the lock screen unlocks with those digits.
 */
public class SetPatternActivity extends ActionBarActivity {

	private TextView patternView;
	private String pattern = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_pattern);

		patternView = (TextView)findViewById(R.id.pattern_view);
	}

	public void onCellClick(View v) {
		pattern += ((Button)v).getText();
		patternView.setText(pattern);
	}

	public void onOkClick(View v) {
		if (pattern.length() == 0) {
			Toast.makeText(getApplicationContext(), getString(R.string.not_input_content), Toast.LENGTH_LONG).show();
			return;
		}

		Setting setting = new Setting(getApplicationContext());
		byte[] pwbytes = SecretPassword.encryptPassword(getApplicationContext(), pattern);
		setting.setPassword(Base64.encodeToString(pwbytes, 0));
		setting.setScreenLockType(1);
		finish();
	}
}
