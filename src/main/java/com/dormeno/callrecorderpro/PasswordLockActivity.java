/*
 * Shows a numeric keypad lock screen over a custom image or the wallpaper, and opens MainActivity
 * once the typed digits equal the stored password. The stored value is Base64-decoded and passed
 * to SecretPassword.decryptPassword each time it is checked, and the check runs after every digit.
 * A send-mail button runs sendPasswordByEmail on a worker thread, which sends the decrypted
 * password to the configured address. The button is restored on the UI thread afterwards.
 */
package com.dormeno.callrecorderpro;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.dormeno.callrecorderpro.config.Base64;
import com.dormeno.callrecorderpro.config.SecretPassword;
import com.dormeno.callrecorderpro.config.Setting;
import com.dormeno.callrecorderpro.protocol.ResponseMessage;
import com.dormeno.callrecorderpro.protocol.SendMailRequest;

import java.io.File;

public class PasswordLockActivity extends ActionBarActivity {

	private View rootLayout;
	private EditText passwordEdit;
	private ImageView rootBg;
	private Setting setting;
	private Handler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On API 19 and later, the status and navigation bars are made translucent so the
		// background image shows behind them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_lock);
		
		setting = new Setting(getApplicationContext());
		
		rootBg = (ImageView)findViewById(R.id.root_bg);
		// The custom image at filesDir/lock.jpg is used only when the setting enables it and the
		// file exists. Otherwise the wallpaper is used.
		File lockImgFile = new File(getFilesDir() +  "/lock.jpg");
		if(setting.getLockImageEnable() && lockImgFile.exists()) {
			// Multiplying by gray darkens the image, the same treatment the wallpaper path
			// applies.
			rootBg.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
			Picasso.with(getApplicationContext()).load(lockImgFile).into(rootBg);
		} else {
			 WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
			 try {
				 Drawable wallpaperDrawable = wallpaperManager.getDrawable();
				 wallpaperDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
				 rootBg.setImageDrawable(wallpaperDrawable);
			 } catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		passwordEdit = (EditText)findViewById(R.id.password_edit);
		findViewById(R.id.keypad_layout).setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_password_lock, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Each digit is appended and checked at once, so the screen unlocks as soon as the entry
	 * matches, without pressing OK. num_del only trims the entry and doesn't verify.
	 */
	public void onKeypadClick(View v) {
		int viewId = v.getId();
		
		switch(viewId) {
		case R.id.num_1:
			updatePassword("1");
			verifyProcess();
			break;
		case R.id.num_2:
			updatePassword("2");
			verifyProcess();
			break;
		case R.id.num_3:
			updatePassword("3");
			verifyProcess();
			break;
		case R.id.num_4:
			updatePassword("4");
			verifyProcess();
			break;
		case R.id.num_5:
			updatePassword("5");
			verifyProcess();
			break;
		case R.id.num_6:
			updatePassword("6");
			verifyProcess();
			break;
		case R.id.num_7:
			updatePassword("7");
			verifyProcess();
			break;
		case R.id.num_8:
			updatePassword("8");
			verifyProcess();
			break;
		case R.id.num_9:
			updatePassword("9");
			verifyProcess();
			break;
		case R.id.num_ok:
			verifyProcess();
			break;
		case R.id.num_0:
			updatePassword("0");
			verifyProcess();
			break;
		case R.id.num_del:
			updatePassword(null);
			break;
		}
	}
	
	// Appends the digit, or removes the last character when text is null
	private void updatePassword(String text) {
		String oldText = passwordEdit.getText().toString();
		if(text == null) {
			int length = oldText.length();
			// Deleting from an empty entry does nothing.
			if (length > 0) {
				passwordEdit.setText(oldText.substring(0, length - 1));
			}
		} else {
			passwordEdit.setText(oldText + text);
		}
	}
	
	private void verifyProcess() {
		String pwStr = passwordEdit.getText().toString();
		// The password is decoded and decrypted on every check, so a newly saved password takes
		// effect without restarting the screen.
		byte[] origPwBytes = Base64.decode(setting.getPassword(), 0);
		String origPw = SecretPassword.decryptPassword(this.getApplicationContext(), origPwBytes);
		// The strings must match exactly. On a mismatch nothing happens and the user keeps typing.
		if(origPw.equals(pwStr)) {
			Intent i = new Intent();
		    i.setClass(this, MainActivity.class);
		    startActivity(i);
			// Finishing the lock screen means Back from MainActivity doesn't return to it.
			finish();
		}
	}
	
	public void sendMailClick(View v) {
		// The button is hidden and a progress view shown, so the button can't be pressed again
		// while the request runs.
		findViewById(R.id.send_mail_btn).setVisibility(View.INVISIBLE);
		findViewById(R.id.send_mail_progress).setVisibility(View.VISIBLE);
		Thread thread = new Thread(new Runnable(){
			public void run(){
			   // The request runs on this worker thread. Only the view changes are posted back
			   // through runOnUiThread.
			   final boolean success = sendPasswordByEmail();
			   runOnUiThread(new Runnable() {
			        public void run(){
			        	// Success shows no toast. On failure, the toast tells a missing email
			        	// address apart from a failed send.
			        	if (success == false){
			        		String emailAddress = setting.getEmailAddress();
		               		if (emailAddress.length() > 0){
		               			Toast.makeText(getApplicationContext(), R.string.send_password_fail, 
			        					Toast.LENGTH_LONG).show();
		               		} else {
			        			Toast.makeText(getApplicationContext(), R.string.not_email, 
			        					Toast.LENGTH_LONG).show();
		               		}
			        	}
						findViewById(R.id.send_mail_btn).setVisibility(View.VISIBLE);
						findViewById(R.id.send_mail_progress).setVisibility(View.INVISIBLE);
			        }
			   });

			}
		});
		thread.start();
	}

	/**
	 * Returns true only when an email address is set and the response code is "00". A blank
	 * address returns false without sending anything.
	 */
	public boolean sendPasswordByEmail() {
		String origPw = setting.getPassword();
		byte[] pwbytes = Base64.decode(origPw, 0);
		String pwStr = SecretPassword.decryptPassword(getApplicationContext(), pwbytes);
		String emailAddress = setting.getEmailAddress();
		if (emailAddress.length() > 0){     			
			String emailTitle = getString(R.string.send_password_email_title);
			String emailBody = String.format(getString(R.string.send_password_email_body), pwStr);
			
			SendMailRequest request = new SendMailRequest(getApplicationContext());

			// The call blocks until the response arrives, which is why sendMailClick runs this
			// method on a worker thread.
			ResponseMessage responseMessage = request.request("http://www.mailer.example/m/mail/send.ncn", "",
														emailAddress, emailTitle, emailBody , null);
           
           if (responseMessage.getResultCode().equals("00")) {
        	   return true;
           }     			
		}
		return false;
	}
}
