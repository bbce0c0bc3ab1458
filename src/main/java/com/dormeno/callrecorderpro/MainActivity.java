/*
 * Shows the saved call records in a list and reloads it whenever the recording service broadcasts
 * an update. The calls list is shared by reference with the adapter, so loadCalls refills it in
 * place and then notifies the adapter. The receiver is registered only while the activity is
 * resumed, and onResume also reloads to pick up changes made while paused. Tapping a row opens the
 * record menu with every call that uses that row's file, and the settings menu item opens the
 * settings screen.
 */
package com.dormeno.callrecorderpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dormeno.callrecorderpro.info.CallRecordInfo;
import com.dormeno.callrecorderpro.service.CallRecordService;
import com.dormeno.callrecorderpro.utils.FileManagerUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

	/**
	 * The adapter holds this very list. Change its contents, not the field, or the adapter stops
	 * seeing updates.
	 */
	private ArrayList<CallRecordInfo> calls = new ArrayList<CallRecordInfo>();
	private ArrayAdapter<CallRecordInfo> adapter;

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadCalls();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		adapter = new ArrayAdapter<CallRecordInfo>(this, R.layout.item_call, calls) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused; otherwise the row layout is inflated without attaching
				// it, as ListView requires.
				View view = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.item_call, parent, false);
				CallRecordInfo info = getItem(position);
				// startTime is in epoch milliseconds and is shown as year.month.day and 24-hour
				// time with seconds.
				SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
				((TextView)view.findViewById(R.id.phone_number)).setText(info.phoneNumber);
				((TextView)view.findViewById(R.id.start_time)).setText(mSimpleDateFormat.format(new Date(info.startTime)));
				((TextView)view.findViewById(R.id.memo)).setText(info.memo);
				return view;
			}
		};
		ListView listView = (ListView)findViewById(R.id.call_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause pairs each register with exactly one
		// unregister.
		registerReceiver(updateReceiver, new IntentFilter(CallRecordService.UPDATE_CALL_RECORD_ACTION));
		loadCalls();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(updateReceiver);
	}

	private void loadCalls() {
		// Clearing first makes a reload replace the rows rather than append to them.
		calls.clear();
		calls.addAll(FileManagerUtils.getAllCallRecord(getApplicationContext()));
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent(this, SettingActivity.class));
			// The settings screen slides in from the right while this one slides out to the left.
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// The record menu gets every call that shares the tapped call's file.
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String filePath = calls.get(position).filePath;
		ArrayList<CallRecordInfo> sameFileCalls = new ArrayList<CallRecordInfo>();
		for (CallRecordInfo info : calls) {
			// A tapped row with a null file path matches nothing, not even itself, so the menu
			// then gets an empty list.
			if (filePath != null && filePath.equals(info.filePath)) sameFileCalls.add(info);
		}
		Intent i = new Intent(this, MenuDialogActivity.class);
		i.putParcelableArrayListExtra("calls", sameFileCalls);
		startActivity(i);
	}
}
