/*
 * Tests the record menu opened for a set of calls. Before each test, one empty audio file is
 * shared by two call rows, and a .desc file is written for them. open builds the menu with a list
 * of calls and clicks one item by position. Going by what each test checks, position 0 plays, 1
 * deletes, 2 shares, 3 renames and 4 sets a memo. Deletes and renames are confirmed through the
 * SettingsTest dialog helpers.
 */
package com.dormeno.callrecorderpro;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.dormeno.callrecorderpro.info.CallRecordInfo;
import com.dormeno.callrecorderpro.utils.FileManagerUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordMenuTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final File folder = new File(Environment.getExternalStorageDirectory(), "CallRecorder");
	private final File audio = new File(folder, "a.AMR");
	private ArrayList<CallRecordInfo> calls;

	@Before
	public void recordTwoCallsInOneFile() throws Exception {
		folder.mkdirs();
		audio.createNewFile();
		// Both rows, with start times 1000 and 2000, point at the same relative path, so they
		// share one file.
		ScreensTest.addCall("0101", "CallRecorder/a.AMR", 1000);
		ScreensTest.addCall("0102", "CallRecorder/a.AMR", 2000);
		calls = FileManagerUtils.getAllCallRecord(app);
		// The .desc file next to a.AMR is written from these rows, so delete, rename and memo have
		// one to update.
		FileManagerUtils.createRecordToDescFile(calls);
	}

	private MenuDialogActivity open(ArrayList<CallRecordInfo> menuCalls, int item) {
		MenuDialogActivity menu = Robolectric.buildActivity(MenuDialogActivity.class,
				new Intent(app, MenuDialogActivity.class).putParcelableArrayListExtra("calls", menuCalls)).setup().get();
		((ListView) menu.findViewById(android.R.id.list)).performItemClick(null, item, item);
		return menu;
	}

	private CallRecordInfo desc(String path, int index) {
		// The .desc file sits beside the audio file, with .desc appended to its path.
		return FileManagerUtils.getDataFromDescFile(new File(Environment.getExternalStorageDirectory(), path + ".desc").getPath()).get(index);
	}

	@Test
	public void playAndShareHandTheFileOn() {
		Intent play = shadowOf(open(calls, 0)).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(audio), play.getData());
		assertEquals("audio/*", play.getType());

		Intent share = shadowOf(open(calls, 2)).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(audio), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void deleteKeepsFileWhileAnotherRowSharesIt() {
		// A menu for the first row only. Deleting it must keep the file, which the second row
		// still uses.
		ArrayList<CallRecordInfo> first = new ArrayList<CallRecordInfo>(calls.subList(0, 1));
		MenuDialogActivity menu = open(first, 1);
		SettingsTest.confirm();
		assertTrue(menu.isFinishing());
		assertTrue(audio.exists());
		assertEquals(1, FileManagerUtils.getAllCallRecord(app).size());
		// The delete sends the update broadcast that makes an open call list reload.
		assertEquals("com.dormeno.callrecorder.UPDATE_CALL_RECORD_ACTION",
				shadowOf(app).getBroadcastIntents().get(0).getAction());

		// Once the last row is deleted, the audio file and its .desc go as well.
		open(FileManagerUtils.getAllCallRecord(app), 1);
		SettingsTest.confirm();
		assertFalse(audio.exists());
		assertFalse(new File(folder, "a.AMR.desc").exists());
		assertEquals(0, FileManagerUtils.getAllCallRecord(app).size());
	}

	@Test
	public void renameMovesFileRowsAndDesc() throws Exception {
		open(calls, 3);
		// An empty name is refused with a toast, and nothing moves.
		SettingsTest.enter("");
		assertEquals(app.getString(R.string.not_input_content), ShadowToast.getTextOfLatestToast());
		assertTrue(audio.exists());

		// Another recording's name is refused, and that recording stays whole.
		File other = new File(folder, "c.AMR");
		Files.write(other.toPath(), new byte[] {1, 2, 3});
		open(calls, 3);
		// c.AMR already exists, so the rename is refused and its 3 bytes must survive.
		SettingsTest.enter("c.AMR");
		assertTrue(audio.exists());
		assertEquals(3, other.length());
		for (CallRecordInfo info : FileManagerUtils.getAllCallRecord(app)) assertEquals("CallRecorder/a.AMR", info.filePath);

		// The service writes the .desc file in call order; the call list hands the latest call first.
		ArrayList<CallRecordInfo> callOrder = new ArrayList<CallRecordInfo>(calls);
		Collections.reverse(callOrder);
		FileManagerUtils.createRecordToDescFile(callOrder);
		open(calls, 3);
		SettingsTest.enter("b.AMR");
		assertFalse(audio.exists());
		assertTrue(new File(folder, "b.AMR").exists());
		// The old .desc is gone, and both entries in b.AMR.desc now point at the new path.
		assertFalse(new File(folder, "a.AMR.desc").exists());
		for (CallRecordInfo info : FileManagerUtils.getAllCallRecord(app)) assertEquals("CallRecorder/b.AMR", info.filePath);
		for (int i = 0; i < 2; i++) assertEquals("CallRecorder/b.AMR", desc("CallRecorder/b.AMR", i).filePath);
	}

	@Test
	public void memoIsWrittenToRowsAndDesc() {
		open(calls, 4);
		// An empty memo is refused just like an empty name.
		SettingsTest.enter("");
		assertEquals(app.getString(R.string.not_input_content), ShadowToast.getTextOfLatestToast());

		open(calls, 4);
		SettingsTest.enter("supplier");
		// The memo reaches every row that shares the file, not only the first.
		for (CallRecordInfo info : FileManagerUtils.getAllCallRecord(app)) assertEquals("supplier", info.memo);
		// Index 0 of the .desc shows that the memo reached the file as well.
		assertEquals("supplier", desc("CallRecorder/a.AMR", 0).memo);
	}
}
