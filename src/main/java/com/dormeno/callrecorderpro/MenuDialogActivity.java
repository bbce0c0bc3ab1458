/*
 * Shows a list of actions for the call records passed in the "calls" intent extra, and runs the
 * one the user picks: play, delete, share, rename or memo. Play and share use only the first
 * record. Delete, rename and memo write every record in the list through CallDbAdapter, then
 * broadcast a fixed update action. Audio files are found by joining the external storage root with
 * each record's relative filePath, and a companion ".desc" file sits beside each audio file.
 * onNewIntent replaces the list, so an activity that is reused acts on the latest selection.
 */
package com.dormeno.callrecorderpro;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.dormeno.callrecorderpro.config.Setting;
import com.dormeno.callrecorderpro.db.CallDbAdapter;
import com.dormeno.callrecorderpro.info.CallRecordInfo;
import com.dormeno.callrecorderpro.utils.FileManagerUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MenuDialogActivity extends ActionBarActivity implements
		AdapterView.OnItemClickListener {

	private ListView mListView;
	/**
	 * Records the menu acts on, read from the "calls" extra; the list is null when the extra is
	 * absent. Index 0 decides which file play, share and rename touch.
	 */
	private ArrayList<CallRecordInfo> calls;
	/**
	 * Supplies the save folder name that rename uses to build the new path and to strip the prefix
	 * when pre-filling the name field.
	 */
	private Setting setting;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_dialog);
		setting = new Setting(getApplicationContext());
		
		Intent i = getIntent();
		calls = i.getParcelableArrayListExtra("calls");
		
		String[] menuArrayStr =  getResources().getStringArray(R.array.select_item_menu);
        mListView = (ListView)findViewById(android.R.id.list);
		// The clicked row's position becomes the case number in processMenuItem, so the order of
		// the select_item_menu array decides which label triggers which action.
		mListView.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item_1,menuArrayStr));
		mListView.setOnItemClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_menu_dialog, menu);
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

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without this, a reused activity would keep acting on the records from its first launch.
		calls = intent.getParcelableArrayListExtra("calls");
	}
	
	public void onOkClick(View v) {
		finish();
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		processMenuItem(position);
    }
	
	/**
	 * The id is the list position: 0 play, 1 delete, 2 share, 3 rename, 4 memo. Any other position
	 * does nothing.
	 */
	private void processMenuItem(int id) {
		String filePath;
		switch (id) {
		
        case 0:
        	try {
	        	if (calls != null && calls.size() > 0) {
        			CallRecordInfo info = calls.get(0);
        			// Example: a filePath of "rec/a.amr" becomes "<external root>/rec/a.amr".
        			filePath = Environment.getExternalStorageDirectory().getPath() + "/" + info.filePath;
        	        
        	        Intent intent = new Intent();
        	        intent.setAction(android.content.Intent.ACTION_VIEW);
        	        // Any exception here, such as no app able to handle the intent, falls through
        	        // to the play_fail toast.
        	        intent.setDataAndType(Uri.parse("file://" + filePath), "audio/*");
        	        startActivity(intent);
	        	}
        	} catch (Exception e) {
        		e.printStackTrace();
        		Toast.makeText(getApplicationContext(), getString(R.string.play_fail), Toast.LENGTH_LONG).show();
        	}
        	break;
        
        case 1:
        	showOneDeleteDialog();
        	break;
        case 2:
			// Shares only the first record's audio file through ACTION_SEND, with a subject and a
			// body that states when the recording started.
			if (calls.size() > 0) {
        		CallRecordInfo info = calls.get(0);
            	filePath = Environment.getExternalStorageDirectory().getPath() + "/" + info.filePath;
    			File f = new File(filePath);

    			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    			intent.setType("audio/*");
    			intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(f));
    			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.mail_title)); 
    			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    			Date currentTime = new Date();
    			// Date.setTime takes epoch milliseconds, so startTime is read as milliseconds and
    			// formatted with the yyyy.MM.dd HH:mm:ss pattern above.
    			currentTime.setTime(info.startTime);
    			String mTime = mSimpleDateFormat.format(currentTime);
    			
    			String body = getString(R.string.mail_body_header);
    			// mail_create_date_format must hold one format specifier, which receives the
    			// formatted start time.
    			body += "\n\n" + String.format(getString(R.string.mail_create_date_format), mTime);
    			body += "\n\n" + getString(R.string.mail_body_thank);
    			intent.putExtra(android.content.Intent.EXTRA_TEXT, body); 
    			startActivity(intent);
    		}
    		break;
        	
        case 3:
        	showRenameDialog();
        	break;
        case 4:
        	showWriteMemoDialog();
        	break;
        }
	}

	/**
	 * The broadcast carries no extras, so any receiver for this action has to reread the records
	 * itself.
	 */
	private void sendUpdateCallRecordAction(){
		Intent intent = new Intent("com.dormeno.callrecorder.UPDATE_CALL_RECORD_ACTION");
		sendBroadcast(intent);
	}

	/**
	 * Renames the first record's audio file inside the save folder and points every record in the
	 * list at the new name. It then moves the desc file to match.
	 */
	private void showRenameDialog() {
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    // Add our layout to the dialog.  This is the easiest way to get our EditText
		    // into the dialog
		    final View textEntryView = LayoutInflater.from(this)
		        .inflate(R.layout.alert_dialog_text_entry, null);

		    builder
		        .setTitle(R.string.rename)
		        .setView(textEntryView)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		                EditText ev = (EditText) textEntryView.findViewById(R.id.edit_view);
		                String rename = ev.getText().toString();
		                // An empty name, or no records, shows the not_input_content toast and
		                // changes nothing.
		                if (rename.length() > 0 && calls != null && calls.size() > 0) {
		             	   CallRecordInfo info = calls.get(0);             	   
			        	   String filePath = Environment.getExternalStorageDirectory().getPath() + "/" + info.filePath;
			        	   File file = new File(filePath);
			        	   // If the audio file is already gone, the method returns silently and
			        	   // touches neither the database nor the desc file.
			        	   if(!file.exists()) {
			        		   return;
			        	   }
			        	   // The typed text is used as a bare file name, and the new path always
			        	   // lands in setting.getSaveFolder(), wherever the old file was.
			        	   String newFilePath = Environment.getExternalStorageDirectory().getPath() + "/" ;
			        	   newFilePath +=  setting.getSaveFolder() + "/" + rename;
			        	   File newFile = new File(newFilePath);
			        	   
			        	   // Nothing changes when the name is taken, so no other recording is overwritten,
			        	   // or when the file can't be renamed.
			        	   if(newFile.exists() || !file.renameTo(newFile)) {
			        		   return;
			        	   }
		                	   
		                   // Every record gets the same relative path. A fresh adapter is opened
		                   // and closed for each record.
		                   for (int i=0; i < calls.size(); i++) {
		                	   CallRecordInfo callInfo = calls.get(i);
		                	   callInfo.filePath = setting.getSaveFolder() + "/" + rename;
		                	   CallDbAdapter callDbAdapter = new CallDbAdapter(getApplicationContext());
				               	callDbAdapter.open();
				               	callDbAdapter.updateRecord(callInfo);
				               	callDbAdapter.close();
		                   }
		                   
		                   // Every entry of the .desc file names the renamed file, and it is written beside it.
		                   ArrayList<CallRecordInfo> descInfos = FileManagerUtils.getDataFromDescFile(filePath + ".desc");
		                   for (CallRecordInfo descInfo : descInfos) descInfo.filePath = info.filePath;
		                   FileManagerUtils.createRecordToDescFile(descInfos);
		                   
		                   // filePath is the old absolute path. The old desc file is deleted only
		                   // after its content has been rewritten beside the new file.
		                   if(filePath != null && !filePath.equals(newFilePath)) {
		            		   File oldDescFile = new File(filePath + ".desc");
		                       if(oldDescFile.exists()) {
		                    	   oldDescFile.delete();
		                       }
		                   }
		                   sendUpdateCallRecordAction();
		                } else {
		                	Toast.makeText(getApplicationContext(), getString(R.string.not_input_content), 
		        					Toast.LENGTH_LONG).show();
		                }
		            }
		        })
		        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
		        })
		        .create()
		        .show();
		    
		    // Pre-fill the EditText with the current file name
		    if (calls != null && calls.size() > 0) {
		    	EditText ev = (EditText) textEntryView.findViewById(R.id.edit_view);
		    	CallRecordInfo info = calls.get(0);
		    	if (info.filePath != null) {
		    		String fileName = info.filePath.replace(setting.getSaveFolder() + "/", "");
		    		ev.setText(fileName);
		    	}
		    }
	}
	
	/**
	 * Gives every record in the list the same memo and saves each to the database. It then updates
	 * the first record's desc file and broadcasts the change.
	 */
	private void showWriteMemoDialog() {
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    // Add our layout to the dialog.  This is the easiest way to get our EditText
		    // into the dialog
		    final View textEntryView = LayoutInflater.from(this)
		        .inflate(R.layout.alert_dialog_text_entry, null);

		    builder
		        .setTitle(R.string.memo)
		        .setView(textEntryView)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		                EditText ev = (EditText) textEntryView.findViewById(R.id.edit_view);
		                String memo = ev.getText().toString();
		                if (memo.length() > 0 && calls != null && calls.size() > 0) {
		                   for (int i=0; i < calls.size(); i++) {
		                	   CallRecordInfo callInfo = calls.get(i);
		                	   callInfo.memo = memo;
		                	   
		                	   CallDbAdapter callDbAdapter = new CallDbAdapter(getApplicationContext());
				               	callDbAdapter.open();
				               	callDbAdapter.updateRecord(callInfo);
				               	callDbAdapter.close();
		                   }
		                   
		                  
		                   String filePath = Environment.getExternalStorageDirectory().getPath() + "/" + calls.get(0).filePath;             	            	  
			        	   // Only the first record's desc file is rewritten, using that record's
			        	   // updated fields.
			        	   FileManagerUtils.updateDescFile(calls.get(0), filePath + ".desc");
		                   sendUpdateCallRecordAction();
		                } else {
		                	Toast.makeText(getApplicationContext(), getString(R.string.not_input_content), 
		        					Toast.LENGTH_LONG).show();
		                }
		            }
		        })
		        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
		        })
		        .create()
		        .show();
	}
	
	/**
	 * After confirmation, deletes every record in the list from the database. A record's audio and
	 * desc files are removed only when no other row still points at them. The activity then
	 * broadcasts the change and closes.
	 */
	private void showOneDeleteDialog() {
		 new AlertDialog.Builder(this)
		 		.setTitle(R.string.action_delete)
		        .setMessage(R.string.request_file_delete)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int whichButton) {    
			        	   CallDbAdapter callDbAdapter = new CallDbAdapter(getApplicationContext());
				           callDbAdapter.open();
				           
			               for (int i=0; calls != null && i < calls.size(); i++) {
			            	   CallRecordInfo info = calls.get(i);
			            	   // Only remove the audio and desc files when no other record still refers to them
			            	   Cursor cursor = callDbAdapter.fetchRecordByFilePath(info.filePath);
			            	   // The count includes this record's own row, which is still in the
			            	   // database at this point. So a count of 1 or less means no other
			            	   // record shares the file. For the same reason, deleteRecord must
			            	   // run after this query, not before it.
			            	   if (cursor.getCount() <= 1) {
			            		   if (Global.Debug) Log.d("CallRecordService", "delete ok file: " + cursor.getCount());
					        	   String filePath = Environment.getExternalStorageDirectory().getPath() + "/" + info.filePath;
					        	   File file = new File(filePath);
					        	   if(file.exists()) {
					        		   file.delete();
					        	   }
					        	   
					        	   String descFilePath = Environment.getExternalStorageDirectory().getPath() + "/" + info.filePath + ".desc";
					        	   File descFile = new File(descFilePath);
					        	   if(descFile.exists()) {
					        		   descFile.delete();
					        	   }
			            	   } else {
			            		   if (Global.Debug) Log.d("CallRecordService", "delete not ok file: " + cursor.getCount());
			            	   }
			            	   cursor.close();
				        	   
				            // The row is deleted whether or not the files were kept.
				            callDbAdapter.deleteRecord(info.rawId);
		               }
			               
			            callDbAdapter.close();
			            sendUpdateCallRecordAction();
			            // The activity closes after a delete because its records no longer exist.
			            // The other actions leave it open.
			            finish();
		                }
		        })
		        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
		        })
		        .create()
		        .show();
	}
}
