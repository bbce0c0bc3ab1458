/*
 * Robolectric tests that drive the screens the way a user would: intro routing, the call list and
 * its menus, digit and pattern locking, and the notice page. Calls and passwords are seeded
 * through the same CallDbAdapter and Setting that the activities read, so each screen starts in a
 * known state. The static helpers addCall, storePassword, type and clickText are package-visible
 * and shared with the settings and web service tests.
 */
package com.dormeno.callrecorderpro;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dormeno.callrecorderpro.config.Base64;
import com.dormeno.callrecorderpro.config.SecretPassword;
import com.dormeno.callrecorderpro.config.Setting;
import com.dormeno.callrecorderpro.db.CallDbAdapter;
import com.dormeno.callrecorderpro.info.CallRecordInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Inserts one call lasting 1000 ms and returns the row id from createRecord. callType is left
	 * at its default value.
	 */
	static long addCall(String number, String filePath, long startTime) {
		CallRecordInfo info = new CallRecordInfo();
		info.phoneNumber = number;
		info.filePath = filePath;
		info.startTime = startTime;
		info.endTime = startTime + 1000;
		CallDbAdapter db = new CallDbAdapter(RuntimeEnvironment.getApplication()).open();
		long id = db.createRecord(info);
		db.close();
		return id;
	}

	/**
	 * Stores the password encrypted and then Base64-encoded with flags 0, the same form the
	 * settings test decodes back.
	 */
	static void storePassword(String password) {
		new Setting(RuntimeEnvironment.getApplication()).setPassword(Base64.encodeToString(
				SecretPassword.encryptPassword(RuntimeEnvironment.getApplication(), password), 0));
	}

	/**
	 * Clicks each view id in order, one press per key.
	 */
	static void type(Activity activity, int... keys) {
		for (int key : keys) activity.findViewById(key).performClick();
	}

	/** Clicks the view showing this text, or its nearest clickable parent, as a tap would. */
	static void clickText(Activity activity, String text) {
		View view = findText(activity.getWindow().getDecorView(), text);
		while (!view.isClickable()) view = (View) view.getParent();
		view.performClick();
	}

	/**
	 * Depth-first search that returns the first TextView whose text equals the given string, or
	 * null if none matches. contentEquals compares characters, so styled text still matches.
	 */
	private static View findText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	private Class<?> startedFrom(Activity activity) throws ClassNotFoundException {
		// Reading the next started intent removes it from the shadow's queue, so each call sees
		// the next start.
		return Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void introOpensCallListOrLockScreen() throws Exception {
		Activity intro = Robolectric.setupActivity(IntroActivity.class);
		// With no stored password, the intro goes straight to the call list and finishes itself.
		assertEquals(MainActivity.class, startedFrom(intro));
		assertEquals(true, intro.isFinishing());

		storePassword("12");
		// Once a password is stored, the intro opens the lock screen instead.
		assertEquals(PasswordLockActivity.class, startedFrom(Robolectric.setupActivity(IntroActivity.class)));
	}

	@Test
	public void callListShowsCallsOpensMenusAndReloads() throws Exception {
		addCall("0101", "CallRecorder/a.AMR", 1000);
		addCall("0102", "CallRecorder/a.AMR", 2000);
		addCall("0103", "CallRecorder/b.AMR", 3000);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
		ListView list = (ListView) controller.get().findViewById(R.id.call_list);
		assertEquals(3, list.getCount());
		// Calls are listed newest first: startTime 3000, then 2000, then 1000.
		assertEquals("0103", ((CallRecordInfo) list.getItemAtPosition(0)).phoneNumber);

		// Position 1 is call 0102. Its file a.AMR is shared with 0101, so the menu receives both
		// calls.
		list.performItemClick(null, 1, 1);
		Intent menu = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(MenuDialogActivity.class.getName(), menu.getComponent().getClassName());
		ArrayList<CallRecordInfo> calls = menu.getParcelableArrayListExtra("calls");
		assertEquals(2, calls.size());
		assertEquals("CallRecorder/a.AMR", calls.get(1).filePath);

		shadowOf(controller.get()).clickMenuItem(R.id.action_settings);
		assertEquals(SettingActivity.class, startedFrom(controller.get()));

		addCall("0104", "CallRecorder/c.AMR", 4000);
		// The update broadcast reloads the list. Idling the main looper delivers it before the
		// count is checked.
		app.sendBroadcast(new Intent("com.dormeno.callrecorder.UPDATE_CALL_RECORD_ACTION"));
		ShadowLooper.idleMainLooper();
		assertEquals(4, list.getCount());
	}

	@Test
	public void patternUnlocksLockScreen() {
		SetPatternActivity pattern = Robolectric.setupActivity(SetPatternActivity.class);
		// Tapping 3, then 1, and then OK stores a pattern and sets screen lock type 1.
		clickText(pattern, "3");
		clickText(pattern, "1");
		clickText(pattern, app.getString(android.R.string.ok));
		assertEquals(true, pattern.isFinishing());
		assertEquals(1, new Setting(app).getScreenLockType());

		Activity lock = Robolectric.setupActivity(PasswordLockActivity.class);
		// The lock screen accepts the pattern when the same digits are entered on the keypad.
		type(lock, R.id.num_3, R.id.num_1);
		assertEquals(MainActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void keypadUnlocksOnlyWithStoredPassword() {
		storePassword("47");
		Activity lock = Robolectric.setupActivity(PasswordLockActivity.class);
		EditText edit = (EditText) lock.findViewById(R.id.password_edit);
		// A wrong entry followed by OK leaves "48" in the field and starts nothing.
		type(lock, R.id.num_4, R.id.num_8, R.id.num_ok);
		assertEquals("48", edit.getText().toString());
		assertNull(shadowOf(lock).getNextStartedActivity());

		// Delete removes only the last digit, "48" becoming "4". Typing 7 then unlocks at once,
		// with no OK press.
		type(lock, R.id.num_del);
		assertEquals("4", edit.getText().toString());
		type(lock, R.id.num_7);
		assertEquals(MainActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
		assertEquals(true, lock.isFinishing());
	}

	@Test
	public void emptyPatternIsNotStored() {
		SetPatternActivity pattern = Robolectric.setupActivity(SetPatternActivity.class);
		// Pressing OK with no pattern stores nothing and shows a toast.
		clickText(pattern, app.getString(android.R.string.ok));
		assertEquals("", new Setting(app).getPassword());
		assertEquals(app.getString(R.string.not_input_content), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noticeRowOpensNoticePage() {
		SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
		clickText(settings, app.getString(R.string.notice));
		Intent notice = shadowOf(settings).getNextStartedActivity();
		// The intent from the settings row is passed to the notice page. The test expects the page
		// to take its title from the notice string and to load the English notice list address in
		// its web view.
		Activity page = Robolectric.buildActivity(NoticeActivity.class, notice).setup().get();
		assertEquals(app.getString(R.string.notice), page.getTitle());
		assertEquals("http://recorder.example/app/sett/notice/list.ncn?lang=en",
				shadowOf((android.webkit.WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
	}
}
