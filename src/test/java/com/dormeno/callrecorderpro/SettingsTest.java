/*
 * Robolectric tests for the settings screen: list choices, the save folder, the screen lock, the
 * email address, toggles, the lock image and file sync. Each test works through the dialogs the
 * screen opens: a label is clicked with ScreensTest.clickText, an item or text is chosen in the
 * latest AlertDialog, and the main looper is idled so posted handlers run. Results are checked
 * both in the Setting store and in the text the screen shows. The class shares the lock screen and
 * waitUntil helpers from the other test classes.
 */
package com.dormeno.callrecorderpro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormeno.callrecorderpro.config.Base64;
import com.dormeno.callrecorderpro.config.SecretPassword;
import com.dormeno.callrecorderpro.config.Setting;
import com.dormeno.callrecorderpro.info.CallRecordInfo;
import com.dormeno.callrecorderpro.utils.FileManagerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Reads the same stored preferences that SettingActivity writes, so assertions can check them
	 * directly.
	 */
	private final Setting setting = new Setting(app);

	private static AlertDialog dialog() {
		// Only the most recently shown dialog is reachable, so helpers must run in the order the
		// screen opens dialogs.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void pick(int item) {
		// The position doubles as the item id. Idling runs the click handlers the screen posts to
		// the main thread.
		dialog().getListView().performItemClick(null, item, item);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Sets the text in the latest dialog's edit_view field and presses its positive button.
	 */
	static void enter(String text) {
		((EditText) dialog().findViewById(R.id.edit_view)).setText(text);
		confirm();
	}

	static void confirm() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private String shown(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the row with this label, then picks the list item at this position.
	 */
	private void choose(Activity activity, int label, int item) {
		ScreensTest.clickText(activity, app.getString(label));
		pick(item);
	}

	@Test
	public void recordingChoicesAreStoredAndShown() {
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		// AMR is shown for the default file format.
		assertEquals("AMR", shown(activity, R.id.file_format));
		choose(activity, R.string.select_file_format, 1);
		choose(activity, R.string.select_record_device, 1);
		choose(activity, R.string.select_delay_time, 5);
		choose(activity, R.string.select_division_size, 2);
		choose(activity, R.string.auto_delete, 4);
		// Each setting stores the picked list position. For example, file format 1 is shown as
		// "3GP" and auto-delete 4 as "1 month".
		assertEquals(1, setting.getFileFormat());
		assertEquals("3GP", shown(activity, R.id.file_format));
		assertEquals(1, setting.getSourceType());
		assertEquals("Microphone", shown(activity, R.id.source_type));
		assertEquals(5, setting.getDelayTime());
		assertEquals("5s", shown(activity, R.id.delay_time));
		assertEquals(2, setting.getDivisionSize());
		assertEquals("2MB", shown(activity, R.id.division_size));
		assertEquals(4, setting.getDeletePeriodType());
		assertEquals("1 month", shown(activity, R.id.delete_period_type));

		ScreensTest.clickText(activity, app.getString(R.string.save_folder));
		// An empty folder name leaves the save folder at CallRecorder.
		enter("");
		assertEquals("CallRecorder", setting.getSaveFolder());
		ScreensTest.clickText(activity, app.getString(R.string.save_folder));
		enter("Calls");
		assertEquals("Calls", setting.getSaveFolder());
		assertEquals("Calls", shown(activity, R.id.save_folder));
	}

	@Test
	public void screenLockNeedsEmailAndTakesDigitsOrPattern() {
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		CheckBox lock = (CheckBox) activity.findViewById(R.id.pw_set_btn);
		lock.performClick();
		// Without a stored email address the lock cannot be turned on: a toast is shown and the
		// box stays unchecked.
		assertEquals(app.getString(R.string.not_email), ShadowToast.getTextOfLatestToast());
		assertFalse(lock.isChecked());

		setting.setEmailAddress("me@mail.example");
		lock.performClick();
		// Item 0 asks for a digit password. "12a4" is rejected with a toast, and no password is
		// stored.
		pick(0);
		enter("12a4");
		assertEquals(app.getString(R.string.only_number), ShadowToast.getTextOfLatestToast());
		assertEquals("", setting.getPassword());
		assertFalse(lock.isChecked());

		lock.performClick();
		pick(0);
		enter("1234");
		// An accepted password is stored encrypted and Base64-encoded, and it decodes back to
		// "1234".
		assertEquals("1234", SecretPassword.decryptPassword(app, Base64.decode(setting.getPassword(), 0)));
		assertTrue(lock.isChecked());

		// Unchecking the box clears the password. Checking it again and picking item 1 opens the
		// pattern screen, which is checked on the application's shadow.
		lock.performClick();
		assertEquals("", setting.getPassword());
		lock.performClick();
		pick(1);
		assertEquals(SetPatternActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emailIsPickedFromAccountsOrTypedAndChecked() {
		shadowOf(AccountManager.get(app)).addAccount(new Account("me@mail.example", "com.google"));
		shadowOf(AccountManager.get(app)).addAccount(new Account("nickname", "com.other"));
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		ScreensTest.clickText(activity, app.getString(R.string.email_set));
		// Two accounts are registered, and the dialog list has two entries. Item 0 fills in the
		// account's address.
		assertEquals(2, dialog().getListView().getCount());
		pick(0);
		assertEquals("me@mail.example", setting.getEmailAddress());
		assertEquals("me@mail.example", shown(activity, R.id.email_address));

		ScreensTest.clickText(activity, app.getString(R.string.email_set));
		// Item 1 asks for a typed address. An invalid one shows a toast and keeps the previous
		// address.
		pick(1);
		enter("not an address");
		assertEquals(app.getString(R.string.check_email), ShadowToast.getTextOfLatestToast());
		assertEquals("me@mail.example", setting.getEmailAddress());
		ScreensTest.clickText(activity, app.getString(R.string.email_set));
		pick(1);
		enter("you@mail.example");
		assertEquals("you@mail.example", shown(activity, R.id.email_address));
	}

	@Test
	public void togglesAreStoredAndAvoidStopFollowsNotification() {
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		CheckBox avoidStop = (CheckBox) activity.findViewById(R.id.avoid_stop_service_btn);
		// Turning notifications off disables the avoid-stop box, and turning them back on enables
		// it again.
		activity.findViewById(R.id.noti_set_btn).performClick();
		assertFalse(setting.getShowNoti());
		assertFalse(avoidStop.isEnabled());
		activity.findViewById(R.id.noti_set_btn).performClick();
		assertTrue(setting.getShowNoti());
		assertTrue(avoidStop.isEnabled());

		// One click flips each stored flag: avoid-stop ends up false and the other four end up
		// true.
		avoidStop.performClick();
		activity.findViewById(R.id.display_menu_set_btn).performClick();
		activity.findViewById(R.id.use_launch_by_default_set_btn).performClick();
		activity.findViewById(R.id.extension_btn).performClick();
		activity.findViewById(R.id.add_phonenumber_btn).performClick();
		assertFalse(setting.getAvoidStopServiceButton());
		assertTrue(setting.getDisplayMenu());
		assertTrue(setting.getUseLaunchByDefault());
		assertTrue(setting.getDeleteFileExtension());
		assertTrue(setting.getAddPhonenumberToFile());
	}

	@Test
	public void pickedLockImageIsSavedAndShownOnLockScreen() throws Exception {
		File picture = new File(app.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(picture);
		// A 2000 by 1000 PNG acts as the image the user picks from the gallery.
		Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		ScreensTest.clickText(activity, app.getString(R.string.lock_image));
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Delivering the pick result should make the screen save the image as lock.jpg in the
		// files directory and enable the lock image.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		File lockImage = new File(app.getFilesDir(), "lock.jpg");
		assertTrue(lockImage.exists());
		assertTrue(setting.getLockImageEnable());
		assertTrue(((CheckBox) activity.findViewById(R.id.lock_image_set_btn)).isChecked());

		// The lock screen is opened with a password stored. Its background gets a color filter at
		// once.
		ScreensTest.storePassword("1");
		ImageView background = (ImageView) Robolectric.setupActivity(PasswordLockActivity.class).findViewById(R.id.root_bg);
		assertNotNull(background.getColorFilter());
		// The drawable is not set immediately, so the test polls up to 100 times, about five
		// seconds, idling the main looper each time.
		for (int i = 0; i < 100 && background.getDrawable() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		assertNotNull(background.getDrawable());
	}

	@Test
	public void fileSyncTurnsRecordingsIntoRows() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "CallRecorder");
		folder.mkdirs();
		// Only described.AMR gets a .desc entry. bare.AMR has only its recording file.
		new File(folder, "described.AMR").createNewFile();
		new File(folder, "bare.AMR").createNewFile();
		CallRecordInfo described = new CallRecordInfo();
		described.phoneNumber = "0105";
		described.startTime = 5000;
		described.filePath = "CallRecorder/described.AMR";
		ArrayList<CallRecordInfo> calls = new ArrayList<CallRecordInfo>();
		calls.add(described);
		FileManagerUtils.createRecordToDescFile(calls);

		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		ScreensTest.clickText(activity, app.getString(R.string.sync));
		// Any broadcast sent after the sync tap is taken as the sign that the sync has finished.
		CloudUploadTest.waitUntil(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
		ArrayList<CallRecordInfo> rows = FileManagerUtils.getAllCallRecord(app);
		assertEquals(2, rows.size());
		for (CallRecordInfo row : rows) {
			// A file without a .desc entry becomes a row of unknown call type, while the described
			// file takes its phone number from the .desc.
			if (row.filePath.equals("CallRecorder/bare.AMR")) assertEquals(CallRecordInfo.UNKNOWN_TYPE, row.callType);
			else assertEquals("0105", row.phoneNumber);
		}
	}
}
