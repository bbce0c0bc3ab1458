/*
 * Robolectric tests for three storage rules: auto-delete triggered from the recording service's
 * stop path, upgrading a version 2 call database without losing rows, and the .desc side file kept
 * next to each recording. Each test seeds state through the app's own CallDbAdapter or
 * FileManagerUtils. It then reads the state back through getAllCallRecord or getDataFromDescFile,
 * so the assertions see what the app itself would load. The helpers build CallRecordInfo values
 * with fixed time offsets and flatten them to one string, so a whole record compares in a single
 * assertEquals.
 */
package com.dormeno.callrecorderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.dormeno.callrecorderpro.config.Setting;
import com.dormeno.callrecorderpro.db.CallDbAdapter;
import com.dormeno.callrecorderpro.info.CallRecordInfo;
import com.dormeno.callrecorderpro.service.CallRecordService;
import com.dormeno.callrecorderpro.utils.FileManagerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/** Rules that recording and syncing rest on: auto-delete, the database upgrade and the .desc file. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * One day in milliseconds, 86,400,000. The long literal keeps products such as 8 * DAY in long
	 * arithmetic.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void autoDeleteRemovesOldUnstarredCallsOnceADay() throws Exception {
		Setting setting = new Setting(app);
		long old = System.currentTimeMillis() - 8 * DAY;
		// Three rows start eight days old: one plain, one starred, and one whose file is also used
		// by a fresh row added next.
		File plain = record("CallRecorder/old.AMR", old, 0);
		File starred = record("CallRecorder/starred.AMR", old, 1);
		File shared = record("CallRecorder/shared.AMR", old, 0);
		record("CallRecorder/shared.AMR", System.currentTimeMillis(), 0);

		// With the default delete period nothing is removed, so all four rows are still there.
		stopCommand();
		assertEquals(4, FileManagerUtils.getAllCallRecord(app).size());

		// With delete period type 1, the eight-day-old unstarred rows are expected to go on the
		// next stop.
		setting.setDeletePeriodType(1);
		stopCommand();
		// Both old unstarred rows are gone and two remain. The list is sorted so the check does
		// not depend on the order rows are loaded.
		assertEquals(Arrays.asList("CallRecorder/shared.AMR", "CallRecorder/starred.AMR"), paths());
		assertFalse(plain.exists());
		assertFalse(new File(plain.getPath() + ".desc").exists());
		assertTrue(starred.exists());
		// The old shared row was deleted, but its file stays because the fresh row still points at
		// it.
		assertTrue(shared.exists());

		// A second stop within the same day must skip auto-delete, so this old unstarred row
		// survives: 2 + 1 = 3 rows.
		record("CallRecorder/later.AMR", old, 0);
		stopCommand();
		assertEquals(3, FileManagerUtils.getAllCallRecord(app).size());
	}

	@Test
	public void upgradeFromVersion2KeepsRows() {
		// Builds the same database file at version 2 with the older call table, which has no star
		// column.
		SQLiteOpenHelper version2 = new SQLiteOpenHelper(app, "call_recorder", null, 2) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table call (_id integer primary key autoincrement, phoneNumber text, "
						+ "startTime integer, endTime integer, callType integer, filePath text, memo text);");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		ContentValues values = new ContentValues();
		values.put("phoneNumber", "0101234");
		values.put("startTime", 1000L);
		values.put("filePath", "CallRecorder/a.AMR");
		values.put("memo", "kept");
		version2.getWritableDatabase().insert("call", null, values);
		// Closed so the app's own helper can reopen the file at its newer version and run its
		// upgrade.
		version2.close();

		ArrayList<CallRecordInfo> rows = FileManagerUtils.getAllCallRecord(app);
		assertEquals(1, rows.size());
		// endTime and callType were never inserted, so they read as 0. starChecked also reads as 0
		// after the upgrade.
		assertEquals("0101234 1000 0 0 CallRecorder/a.AMR kept 0", describe(rows.get(0)));
	}

	@Test
	public void descFileReadsBackAndUpdatesOneCall() {
		CallRecordInfo first = call("0101234", 1000, "memo");
		CallRecordInfo second = call("0209876", 2000, null);
		new File(Environment.getExternalStorageDirectory(), "CallRecorder").mkdirs();
		// Both calls share the path CallRecorder/a.AMR, so one .desc file holds two entries. The
		// folder is made first so that file can be created.
		FileManagerUtils.createRecordToDescFile(new ArrayList<CallRecordInfo>(Arrays.asList(first, second)));
		String desc = Environment.getExternalStorageDirectory() + "/CallRecorder/a.AMR.desc";

		ArrayList<CallRecordInfo> read = FileManagerUtils.getDataFromDescFile(desc);
		assertEquals(describe(first), describe(read.get(0)));
		assertEquals(describe(second), describe(read.get(1)));

		second.memo = "later";
		second.starChecked = 1;
		// Only the entry for the call passed in should change; the first entry must read back
		// unchanged.
		FileManagerUtils.updateDescFile(second, desc);
		read = FileManagerUtils.getDataFromDescFile(desc);
		assertEquals(describe(first), describe(read.get(0)));
		// endTime 2500 is 2000 + 500 from call(), and the 1 after it is OUTGOING_CALL_TYPE as
		// stored.
		assertEquals("0209876 2000 2500 1 CallRecorder/a.AMR later 1", describe(read.get(1)));
		// A .desc path that does not exist yields an empty list rather than an exception.
		assertTrue(FileManagerUtils.getDataFromDescFile(desc + ".missing").isEmpty());
	}

	/** Stores a call row with its recording and .desc file. */
	private File record(String path, long startTime, int star) throws Exception {
		CallRecordInfo info = call("0101234", startTime, null);
		info.filePath = path;
		info.starChecked = star;
		// open() returns the adapter itself, so the insert can be chained.
		CallDbAdapter db = new CallDbAdapter(app).open();
		db.createRecord(info);
		db.close();
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		// Empty files are enough, because auto-delete is judged on the row and the checks only
		// test whether files exist.
		file.createNewFile();
		// The companion .desc file lets the auto-delete test check that both files are removed
		// together.
		new File(file.getPath() + ".desc").createNewFile();
		return file;
	}

	/** A stop command with no recording still runs the service's stop thread, and its auto-delete. */
	private void stopCommand() throws Exception {
		ServiceController<CallRecordService> service = Robolectric.buildService(CallRecordService.class).create();
		service.withIntent(new Intent(app, CallRecordService.class)
				.putExtra(CallRecordService.RECORD_CMD, CallRecordService.RECORD_STOP_CMD)).startCommand(0, 1);
		// The stop thread is a private field, read by reflection. join waits up to five seconds so
		// the deletion is finished before the assertions run.
		Field thread = CallRecordService.class.getDeclaredField("mCallStopRecordThread");
		thread.setAccessible(true);
		((Thread) thread.get(service.get())).join(5000);
	}

	private ArrayList<String> paths() {
		ArrayList<String> paths = new ArrayList<String>();
		for (CallRecordInfo row : FileManagerUtils.getAllCallRecord(app)) {
			paths.add(row.filePath);
		}
		paths.sort(null);
		return paths;
	}

	private static CallRecordInfo call(String number, long startTime, String memo) {
		CallRecordInfo info = new CallRecordInfo();
		info.phoneNumber = number;
		info.startTime = startTime;
		// Every call lasts 500 ms, which gives a known endTime to compare against.
		info.endTime = startTime + 500;
		info.callType = CallRecordInfo.OUTGOING_CALL_TYPE;
		info.filePath = "CallRecorder/a.AMR";
		info.memo = memo;
		return info;
	}

	private static String describe(CallRecordInfo info) {
		// A null memo prints as "null", so the strings still match field by field.
		return info.phoneNumber + " " + info.startTime + " " + info.endTime + " " + info.callType + " " + info.filePath + " " + info.memo + " " + info.starChecked;
	}
}
