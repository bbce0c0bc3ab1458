/*
 * Tests cloud upload from the settings screen: account linking when needed, and copying the save
 * folder's recordings. Recordings are written straight into the external CallRecorder folder and
 * the settings checkbox is clicked. The upload command the app queued is then run through a
 * service controller until the service stops itself. Results are checked in the folders under the
 * app's files directory that each service writes to. lastModified shows that an earlier copy was
 * left untouched. The last test checks that the two services exclude each other.
 */
package com.dormeno.callrecorderpro;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;

import com.dormeno.callrecorderpro.config.Setting;
import com.dormeno.callrecorderpro.service.CallRecordService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudUploadTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Setting setting = new Setting(app);
	private final File saveFolder = new File(Environment.getExternalStorageDirectory(), "CallRecorder");

	/** Idles the main looper until done holds, for at most 5 seconds. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// 250 rounds of 20 ms make the 5 second cap. Each round also drains the main looper so
		// that posted callbacks can run.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The test fails if the condition still does not hold after the last round.
		assertTrue(done.getAsBoolean());
	}

	private File record(String name, String text) throws IOException {
		saveFolder.mkdirs();
		File file = new File(saveFolder, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	/** Runs the upload command that the app's PendingIntent started, as the system would, until the service stops. */
	private void runUpload(Intent intent) throws InterruptedException {
		assertEquals(CallRecordService.RECORD_DROPBOX_UPLOAD_CMD, intent.getStringExtra(CallRecordService.RECORD_CMD));
		// create followed by startCommand starts the service as the system would, with one start
		// id for this single command.
		final ServiceController<CallRecordService> service = Robolectric.buildService(CallRecordService.class, intent).create();
		service.startCommand(0, 1);
		// Completion shows as the service stopping itself, not as a return value.
		waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
	}

	private static String[] sorted(String[] names) {
		Arrays.sort(names);
		return names;
	}

	@Test
	public void dropboxLinksThenUploadsTheSaveFolderOnce() throws Exception {
		record("20240101_120000.AMR", "first call");
		record("20240101_120000.AMR.desc", "desc");
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

		// No account yet: ticking asks Dropbox to link, and the host's RESULT_OK stores the setting.
		activity.findViewById(R.id.dropbox_btn).performClick();
		// The link request is started for a result, and the setting stays off until that result
		// arrives.
		Intent link = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertFalse(setting.getDropbox());
		// Delivering RESULT_OK to the activity is what turns the setting on.
		shadowOf(activity).receiveResult(link, Activity.RESULT_OK, null);
		assertTrue(setting.getDropbox());
		// Turning the setting on queues an upload command for the service, which runs here.
		runUpload(shadowOf(app).getNextStartedService());
		File dropbox = new File(app.getFilesDir(), "dropbox");
		assertArrayEquals(new String[] {"20240101_120000.AMR", "20240101_120000.AMR.desc"}, sorted(dropbox.list()));
		// "first call" is 10 bytes in UTF-8, so the copy is complete.
		assertEquals(10, new File(dropbox, "20240101_120000.AMR").length());

		// Linked now: unticking and ticking again uploads at once, copying only what is new.
		File uploaded = new File(dropbox, "20240101_120000.AMR");
		// Backdating the first copy lets the last check show that the second upload did not
		// rewrite it.
		uploaded.setLastModified(1000);
		CheckBox box = (CheckBox) activity.findViewById(R.id.dropbox_btn);
		box.performClick();
		assertFalse(setting.getDropbox());
		record("20240102_090000.AMR", "second");
		box.performClick();
		assertTrue(setting.getDropbox());
		// There is no second link request: once linked, ticking goes straight to an upload.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		runUpload(shadowOf(app).getNextStartedService());
		// The two earlier files plus the one new recording make 3.
		assertEquals(3, dropbox.list().length);
		// "second" is 6 bytes.
		assertEquals(6, new File(dropbox, "20240102_090000.AMR").length());
		assertEquals(1000, uploaded.lastModified());
	}

	@Test
	public void googleDriveCreatesItsFolderAndUploadsWhatIsMissingWithoutDescFiles() throws Exception {
		record("20240101_120000.AMR", "first call");
		record("20240101_120000.AMR.desc", "desc");
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

		activity.findViewById(R.id.googledrive_btn).performClick();
		assertFalse(setting.getGoogleDrive());
		// The setting is still false right after the click and turns true later, so the test waits
		// for it.
		waitUntil(() -> setting.getGoogleDrive());
		CheckBox uploadDesc = (CheckBox) activity.findViewById(R.id.upload_desc_btn);
		assertTrue(uploadDesc.isEnabled());
		// Unticking this box turns off the upload of .desc files, which the listing below
		// confirms.
		uploadDesc.performClick();
		assertFalse(setting.getUploadDescFile());
		runUpload(shadowOf(app).getNextStartedService());
		File folder = new File(app.getFilesDir(), "drive/Smart Auto Call Recorder Pro");
		assertArrayEquals(new String[] {"20240101_120000.AMR"}, folder.list());
		assertEquals(10, new File(folder, "20240101_120000.AMR").length());

		// The next upload finds the folder and adds only the new recording.
		File uploaded = new File(folder, "20240101_120000.AMR");
		uploaded.setLastModified(1000);
		record("20240102_090000.AMR", "second");
		// The Dropbox command value is sent here, and it fills the Drive folder. runUpload's first
		// assertion also shows that the app queued this same value for the first Drive upload.
		Intent upload = new Intent(app, CallRecordService.class).putExtra(CallRecordService.RECORD_CMD, CallRecordService.RECORD_DROPBOX_UPLOAD_CMD);
		runUpload(upload);
		// The drive folder still has a single entry, so the second upload reused the folder
		// instead of making another.
		assertArrayEquals(new String[] {"Smart Auto Call Recorder Pro"}, folder.getParentFile().list());
		assertArrayEquals(new String[] {"20240101_120000.AMR", "20240102_090000.AMR"}, sorted(folder.list()));
		assertEquals(1000, uploaded.lastModified());
	}

	@Test
	public void dropboxAndGoogleDriveRefuseEachOther() throws Exception {
		// Dropbox is already enabled in the settings before the screen is built.
		setting.setDropbox(true);
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		CheckBox dropbox = (CheckBox) activity.findViewById(R.id.dropbox_btn);
		CheckBox drive = (CheckBox) activity.findViewById(R.id.googledrive_btn);
		String refused = app.getString(R.string.dropbox_and_googledrive_not_use);

		drive.performClick();
		// The refusal toast is posted, so the looper is idled before the toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		assertFalse(drive.isChecked());
		assertFalse(setting.getGoogleDrive());
		// A refused switch queues no upload.
		assertNull(shadowOf(app).getNextStartedService());

		// Turning Dropbox off leaves Google Drive free to be enabled.
		dropbox.performClick();
		assertFalse(setting.getDropbox());
		drive.performClick();
		waitUntil(() -> setting.getGoogleDrive());
		dropbox.performClick();
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		assertFalse(dropbox.isChecked());
		assertFalse(setting.getDropbox());
		// The refused Dropbox tick starts no link request either.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
