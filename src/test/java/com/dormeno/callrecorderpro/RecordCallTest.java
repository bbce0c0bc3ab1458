/*
 * Drives call recording end to end. Each phone-state or outgoing-call broadcast goes to
 * CallReceiver, and the service command it queues goes to one CallRecordService. The service's
 * worker threads are joined before any result is checked. The helpers share the service controller
 * and a rising startId within a test, so broadcasts have to pass through deliver in order.
 * waitForService creates the recorder's output file itself, so the service has a file to save.
 * Results are read back as FileManagerUtils rows, .desc files and files on external storage.
 */
package com.dormeno.callrecorderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dormeno.callrecorderpro.config.Setting;
import com.dormeno.callrecorderpro.info.CallRecordInfo;
import com.dormeno.callrecorderpro.receiver.CallReceiver;
import com.dormeno.callrecorderpro.service.CallRecordService;
import com.dormeno.callrecorderpro.utils.FileManagerUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

/** Recording calls as the phone reports them: incoming, outgoing, split and saved. */
@RunWith(RobolectricTestRunner.class)
public class RecordCallTest {
	private Application app;
	private Setting setting;
	/**
	 * Built from the first command in deliver and reused, so every command in a test reaches the
	 * same service instance.
	 */
	private ServiceController<CallRecordService> service;
	/**
	 * Incremented before each startCommand, so every command gets a new id.
	 */
	private int startId;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		setting = new Setting(app);
		setting.setDelayTime(0);
	}

	@Test
	public void incomingCallGetsRowDescFileAndNumberInFileName() throws Exception {
		setting.setAddPhonenumberToFile(true);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0101234");
		// Receivers with call-log access get RINGING a second time, without the number.
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
		// answer sends OFFHOOK and returns the start time that the receiver put into the command;
		// the file name is built from that time.
		long start = answer();
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

		// With the number option on, the number follows the yyyyMMdd_HHmmss stamp, as in
		// <stamp>_0101234.AMR.
		String path = "CallRecorder/" + stamp(start) + "_0101234.AMR";
		CallRecordInfo row = onlyRow();
		assertEquals("0101234", row.phoneNumber);
		assertEquals(CallRecordInfo.INCOMMING_CALL_TYPE, row.callType);
		assertEquals(path, row.filePath);
		assertTrue(external(path).exists());
		assertEquals("0101234", FileManagerUtils.getDataFromDescFile(external(path) + ".desc").get(0).phoneNumber);
		// The first broadcast after saving is the update action that MainActivity listens for.
		assertEquals(CallRecordService.UPDATE_CALL_RECORD_ACTION,
				shadowOf(app).getBroadcastIntents().get(0).getAction());
		// Without setDisplayMenu(true), which recordMenuOpensAfterCallWhenSet sets, no menu
		// activity is started after the call.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void outgoingCallIsRecordedAsOutgoing() throws Exception {
		// An outgoing call starts from ACTION_NEW_OUTGOING_CALL with the dialled number, not from
		// a RINGING state.
		deliver(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0209876"));
		long start = answer();
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

		CallRecordInfo row = onlyRow();
		assertEquals("0209876", row.phoneNumber);
		assertEquals(CallRecordInfo.OUTGOING_CALL_TYPE, row.callType);
		// The number option is not set here, so the name is the stamp alone.
		assertEquals("CallRecorder/" + stamp(start) + ".AMR", row.filePath);
	}

	@Test
	public void fullFileGoesOnInNextSegment() throws Exception {
		// The division size is in megabytes: 1 becomes the 1024 * 1024 byte cap on the recorder
		// checked below.
		setting.setDivisionSize(1);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0101234");
		String name = "CallRecorder/" + stamp(answer());
		MediaRecorder first = recorder();
		assertEquals(1024 * 1024, shadowOf(first).getMaxFileSize());

		// Firing the recorder's max-file-size info makes the service close this segment and start
		// the next one.
		shadowOf(first).getInfoListener().onInfo(first, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
		waitForService();
		// The full segment is saved as a row with the _1th suffix, while the new recorder already
		// writes _2th.
		assertEquals(name + "_1th.AMR", onlyRow().filePath);
		assertEquals(external(name + "_2th.AMR").getPath(), shadowOf(recorder()).getOutputPath());

		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		ArrayList<String> paths = new ArrayList<String>();
		for (CallRecordInfo row : FileManagerUtils.getAllCallRecord(app)) {
			assertEquals("0101234", row.phoneNumber);
			paths.add(row.filePath);
		}
		// Sorting by natural order makes the check independent of the order in which rows come
		// back.
		paths.sort(null);
		assertEquals(Arrays.asList(name + "_1th.AMR", name + "_2th.AMR"), paths);
	}

	@Test
	public void recordingUsesFormatExtensionAndFolderSettings() throws Exception {
		// Format 1 selects THREE_GPP output, which is checked on the recorder below.
		setting.setFileFormat(1);
		// With the extension dropped, the file is just the stamp inside the chosen folder.
		setting.setDeleteFileExtension(true);
		setting.setSaveFolder("Calls");
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0101234");
		String path = "Calls/" + stamp(answer());
		assertEquals(MediaRecorder.OutputFormat.THREE_GPP, shadowOf(recorder()).getOutputFormat());
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

		assertEquals(path, onlyRow().filePath);
		assertTrue(external(path).exists());
	}

	@Test
	public void callStartingWhileTheLastOneIsSavedKeepsItsOwnRecording() throws Exception {
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0101");
		long start = answer();

		// Another thread holds the settings' lock, where the stop thread first waits, until this
		// thread waits or blocks too.
		Field lockField = app.getSharedPreferences("setting.pref", 0).getClass().getDeclaredField("mLock");
		lockField.setAccessible(true);
		final Object settingsLock = lockField.get(app.getSharedPreferences("setting.pref", 0));
		final Thread main = Thread.currentThread();
		final CountDownLatch held = new CountDownLatch(1);
		Thread holder = new Thread(() -> {
			synchronized (settingsLock) {
				held.countDown();
				while (main.getState() != Thread.State.BLOCKED && main.getState() != Thread.State.WAITING) {
					Thread.yield();
				}
			}
		});
		holder.start();
		// The hang-up below runs only once the other thread owns the lock.
		held.await();

		// The hang-up is delivered here directly rather than through deliver. deliver would join
		// the stop thread before the next call's start command could be sent.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
		new CallReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
		CallRecordInfo next = new CallRecordInfo();
		next.phoneNumber = "0202";
		// A start time 1000 ms later gives the second call a different file stamp.
		next.startTime = start + 1000;
		service.withIntent(new Intent(app, CallRecordService.class).putExtra(CallRecordService.RECORD_CMD,
				CallRecordService.RECORD_START_CMD).putExtra(CallRecordService.RECORD_CALL_INFO, next)).startCommand(0, ++startId);
		// If nothing above blocked, this join itself leaves the main thread WAITING, which lets
		// the holder release the lock.
		holder.join();
		waitForService();
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

		ArrayList<CallRecordInfo> rows = FileManagerUtils.getAllCallRecord(app);
		// Rows come back newest first: the second call, then the first, each with its own stamped
		// file.
		assertEquals(2, rows.size());
		assertEquals("0202", rows.get(0).phoneNumber);
		assertEquals("CallRecorder/" + stamp(start + 1000) + ".AMR", rows.get(0).filePath);
		assertEquals("0101", rows.get(1).phoneNumber);
		assertEquals("CallRecorder/" + stamp(start) + ".AMR", rows.get(1).filePath);
		assertTrue(external(rows.get(0).filePath).exists());
	}

	@Test
	public void recordMenuOpensAfterCallWhenSet() throws Exception {
		setting.setDisplayMenu(true);
		call("0101234");

		Intent menu = shadowOf(app).getNextStartedActivity();
		assertEquals(MenuDialogActivity.class.getName(), menu.getComponent().getClassName());
		// The menu gets the calls that share the saved file, here only one.
		ArrayList<CallRecordInfo> calls = menu.getParcelableArrayListExtra("calls");
		assertEquals(1, calls.size());
		assertEquals(onlyRow().filePath, calls.get(0).filePath);
	}

	/** Rings with the number, answers and hangs up; returns the call's start time. */
	private long call(String number) throws Exception {
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
		long start = answer();
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		return start;
	}

	private long answer() throws Exception {
		// The OFFHOOK command carries the CallRecordInfo whose startTime the file stamp is built
		// from.
		Intent command = phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		return ((CallRecordInfo) command.getParcelableExtra(CallRecordService.RECORD_CALL_INFO)).startTime;
	}

	private Intent phoneState(String state, String number) throws Exception {
		// Keeps the TelephonyManager call state in step with the broadcast's EXTRA_STATE. Any
		// state other than RINGING or OFFHOOK counts as IDLE.
		int callState = TelephonyManager.EXTRA_STATE_RINGING.equals(state) ? TelephonyManager.CALL_STATE_RINGING
				: TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) ? TelephonyManager.CALL_STATE_OFFHOOK
				: TelephonyManager.CALL_STATE_IDLE;
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(callState);
		// A null number leaves EXTRA_INCOMING_NUMBER present but null.
		return deliver(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
	}

	/** The system's part: the broadcast reaches the receiver, and the command it sends reaches the service. */
	private Intent deliver(Intent broadcast) throws Exception {
		new CallReceiver().onReceive(app, broadcast);
		// The receiver starts the service by intent, and that queued intent is taken back here.
		Intent command = shadowOf(app).getNextStartedService();
		// The service is created once, with the first command, and kept for the rest of the test.
		if (service == null) {
			service = Robolectric.buildService(CallRecordService.class, command).create();
		}
		service.withIntent(command).startCommand(0, ++startId);
		waitForService();
		return command;
	}

	/** Waits for the service's stop and start threads, then writes the audio the device would. */
	private void waitForService() throws Exception {
		// Each worker thread is read by reflection and joined for at most 5 s. A null field means
		// that thread was never started.
		for (String name : new String[] { "mCallStopRecordThread", "mCallStartRecordThread" }) {
			Thread thread = (Thread) field(name);
			if (thread != null) {
				thread.join(5000);
			}
		}
		// The main looper is then drained so that work the threads posted back can run.
		shadowOf(Looper.getMainLooper()).idle();
		if (recorder() != null) {
			// Creates the empty file the recorder is pointed at; if the file already exists,
			// createNewFile leaves it alone.
			new File(shadowOf(recorder()).getOutputPath()).createNewFile();
		}
	}

	private MediaRecorder recorder() throws Exception {
		return (MediaRecorder) field("mediaRecorder");
	}

	/**
	 * Reads a private field of the live service by reflection. A renamed field fails with
	 * NoSuchFieldException.
	 */
	private Object field(String name) throws Exception {
		Field field = CallRecordService.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(service.get());
	}

	private CallRecordInfo onlyRow() {
		ArrayList<CallRecordInfo> rows = FileManagerUtils.getAllCallRecord(app);
		// The test fails unless there is exactly one row.
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	private static String stamp(long time) {
		// The same pattern as the file names, in the default time zone, so a start time maps to
		// its file stamp.
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(time));
	}

	private static File external(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}
}
