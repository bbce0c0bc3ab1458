/*
 * Keeps three stores of call records in step: database rows read through CallDbAdapter, recording
 * files in a folder under external storage, and JSON sidecar files named after a recording with
 * ".desc" appended. A sidecar holds an object whose "data" array lists records.
 * createRecordToDescFile writes it, getDataFromDescFile reads it back, and updateDescFile reads,
 * patches and rewrites through those two. syncFile lists the folder, matches each recording
 * against the database rows, and creates or updates a row from the recording's sidecar or, without
 * one, from the file's modification time. Record file paths are stored relative to the external
 * storage root.
 */
package com.dormeno.callrecorderpro.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.dormeno.callrecorderpro.config.Setting;
import com.dormeno.callrecorderpro.db.CallDbAdapter;
import com.dormeno.callrecorderpro.info.CallRecordInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileManagerUtils{
	/**
	 * Returns bare file names, not paths, of everything in the folder except .nomedia, sidecars
	 * included; a missing folder makes listFiles return null and so gives an empty list.
	 */
	public static ArrayList<String> getAllFile(String savedFolder){
		ArrayList<String> callList = new ArrayList<String>();

		String filePath = Environment.getExternalStorageDirectory().getPath() + "/"+savedFolder;
		File path = new File(filePath);
		if(path.listFiles() != null && path.listFiles().length > 0){
			
			for(File file : path.listFiles()){
				String name = file.getName();
				if(name.equals(".nomedia")) continue;
				callList.add(name);
			}
		}
		
		return callList;
	}
	/**
	 * Maps cursor columns by index, so fetchAllRecord's columns must stay in the order rawId,
	 * number, start, end, type, path, memo, star. Any exception is printed and the rows read so
	 * far are returned; the adapter is closed in both cases.
	 */
	public static ArrayList<CallRecordInfo> getAllCallRecord(Context context){
		ArrayList<CallRecordInfo> callList = new ArrayList<CallRecordInfo>();

		CallDbAdapter callDbAdapter = new  CallDbAdapter(context);
		callDbAdapter.open();
		
		try{
			Cursor cursor = callDbAdapter.fetchAllRecord();
			int count = cursor.getCount();
			if(count > 0){
				do{
					if(cursor == null) break;
					CallRecordInfo info = new CallRecordInfo();
					info.rawId = cursor.getInt(0);
					info.phoneNumber = cursor.getString(1);
					info.startTime = cursor.getLong(2);
					info.endTime = cursor.getLong(3);
					info.callType = cursor.getInt(4);
					
					info.filePath = cursor.getString(5);
					info.memo = cursor.getString(6);
					info.starChecked = cursor.getInt(7);
					
					callList.add(info);
				}while(cursor.moveToNext());
			}
			cursor.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		callDbAdapter.close();
		
		return callList;
	}
	/**
	 * All records go into one sidecar named after the first record's path; for example, a path of
	 * "Rec/a.amr" writes "<storage root>/Rec/a.amr.desc". Null or empty input writes nothing. The
	 * keys here must match those read in getDataFromDescFile.
	 */
	public static void createRecordToDescFile(ArrayList<CallRecordInfo> calls){
		if(calls == null || calls.size() <= 0) return;
		
		try{
			JSONArray jArray = new JSONArray();
			for(int i=0; i<calls.size(); i++){
				CallRecordInfo info = calls.get(i);
		
				JSONObject jItem = new JSONObject();
				jItem.put("phonenumber", info.phoneNumber);
				jItem.put("contactName", info.contactName);
				jItem.put("phoneType", info.phoneType);
				jItem.put("startTime", info.startTime);
				jItem.put("endTime", info.endTime);
				jItem.put("callType", info.callType);
				
				jItem.put("filePath", info.filePath);
				jItem.put("memo", info.memo);
				jItem.put("deleteChecked", info.deleteChecked);
				jItem.put("starChecked", info.starChecked);
				jArray.put(jItem);	
			}
					
			JSONObject jData = new JSONObject();
			jData.put("data", jArray);
			
			//desc파일의 이름은 원음파일에 desc확장자를 붙인다.
			String filepath = Environment.getExternalStorageDirectory().getPath() + "/"+calls.get(0).filePath + ".desc";
            File f = new File(filepath) ;
            Utils utils = new Utils();
            utils.writeFile(f, jData.toString(4).getBytes());  
		}catch(JSONException ex){
			ex.printStackTrace();
		}
	
	}
	/**
	 * Takes an absolute path. A key missing from an entry leaves that field at its default, and a
	 * parse error returns the entries read so far. If readFile returns null the list is empty.
	 */
	public static ArrayList<CallRecordInfo> getDataFromDescFile(String filePath){
		ArrayList<CallRecordInfo> newInfoList = new ArrayList<CallRecordInfo>();
		File newDescFile = new File(filePath);
		Utils utils = new Utils();
		String dataStr = utils.readFile(newDescFile);
		if(dataStr != null){
			try{
				
				JSONArray dataArray = (new JSONObject(dataStr)).getJSONArray("data");

				for(int k=0; k<dataArray.length(); k++){
					CallRecordInfo newInfo = new CallRecordInfo();
					JSONObject item = dataArray.getJSONObject(k);
					if(item.has("phonenumber")) // 내부명 바꾸면 안된다.
						newInfo.phoneNumber = item.getString("phonenumber");
					if(item.has("contactName"))
						newInfo.contactName = item.getString("contactName");
					if(item.has("phoneType"))
						newInfo.phoneType = item.getString("phoneType");
					if(item.has("startTime"))
						newInfo.startTime = item.getLong("startTime");
					if(item.has("endTime"))
						newInfo.endTime = item.getLong("endTime");
					if(item.has("callType"))
						newInfo.callType = item.getInt("callType");
					
					if(item.has("filePath"))
						newInfo.filePath = item.getString("filePath");
					if(item.has("memo"))
						newInfo.memo = item.getString("memo");
					if(item.has("deleteChecked"))
						newInfo.deleteChecked = item.getInt("deleteChecked");
					if(item.has("starChecked"))
						newInfo.starChecked = item.getInt("starChecked");
					newInfoList.add(newInfo);
				}
			}catch(Exception e){
				e.printStackTrace();
			}	
		}
		
		return newInfoList;
	}
	/**
	 * Overwrites every entry whose startTime equals info's, copying all fields except startTime,
	 * then rewrites the sidecar. The rewrite goes to the path built from the first entry's
	 * filePath, not to the filePath argument; if no entries are read, nothing is written.
	 */
	public static void  updateDescFile(CallRecordInfo info, String filePath){
		ArrayList<CallRecordInfo> newInfoList = FileManagerUtils.getDataFromDescFile(filePath);
		for(int i=0; i<newInfoList.size(); i++){
			CallRecordInfo itemInfo = newInfoList.get(i);
			if(itemInfo.startTime == info.startTime){
				itemInfo.phoneNumber = info.phoneNumber;
				itemInfo.contactName = info.contactName;
				itemInfo.phoneType = info.phoneType;
				itemInfo.endTime = info.endTime;
				itemInfo.callType = info.callType;
				
				itemInfo.filePath = info.filePath;
				itemInfo.memo = info.memo;
				itemInfo.deleteChecked = info.deleteChecked;
				itemInfo.starChecked = info.starChecked;
			}
		}
		FileManagerUtils.createRecordToDescFile(newInfoList);
	}	
	
	/**
	 * For each folder file other than a sidecar, a database row counts as existing when its
	 * filePath contains the file name; the first such row's rawId is reused for updates.
	 */
	public static void syncFile(final Activity context, final Setting setting, final String msg, final ProgressDialog progressDialog){
		ArrayList<CallRecordInfo> callDBList = getAllCallRecord(context);
		ArrayList<String> callFileList = getAllFile(setting.getSaveFolder());
		
		for(int i=0; i<callFileList.size(); i++){
			final String fileName = callFileList.get(i);
			// Progress updates go through runOnUiThread so this method can run off the UI thread.
			if(progressDialog != null && progressDialog.isShowing()){
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.setMessage(msg + fileName);
					}
				});
			}
			boolean exist 	= false;
			int rawId 		= 0;
			for(int k=0; k<callDBList.size(); k++){
				CallRecordInfo info = callDBList.get(k);
				if(info.filePath != null && info.filePath.contains(fileName)){
					exist = true;
					rawId = info.rawId;
					break;
				}
			}
			
			// Sidecars are skipped here, after the row search, so they never get rows of their
			// own.
			if(fileName.endsWith(".desc")){//desc파일일때.
				continue;
			}
			
			CallRecordInfo newInfo = new CallRecordInfo();
			String filePath = Environment.getExternalStorageDirectory().getPath()+"/"+setting.getSaveFolder()+"/"+fileName;
			CallDbAdapter callDbAdapter = new  CallDbAdapter(context);
			callDbAdapter.open();
			File newFile = new File(filePath);
			
			ArrayList<CallRecordInfo> infoList = getDataFromDescFile(filePath + ".desc");
				
			// Each sidecar entry is copied into the same newInfo and written. With no existing
			// row, each entry creates a row; with one, every entry updates that rawId and the last
			// entry wins.
			if(infoList != null && infoList.size() > 0){
				try{
					for(int k=0; k<infoList.size(); k++){
						newInfo.phoneNumber = infoList.get(k).phoneNumber;
						newInfo.contactName = infoList.get(k).contactName;
						newInfo.phoneType = infoList.get(k).phoneType;
						newInfo.startTime = infoList.get(k).startTime;
						newInfo.endTime = infoList.get(k).endTime;
						newInfo.callType = infoList.get(k).callType;	
						
						newInfo.filePath = infoList.get(k).filePath;
						newInfo.memo = infoList.get(k).memo;
						newInfo.deleteChecked = infoList.get(k).deleteChecked;
						newInfo.starChecked = infoList.get(k).starChecked;
						if(!exist){
							callDbAdapter.createRecord(newInfo);
						}else{
							newInfo.rawId = rawId;
							callDbAdapter.updateRecord(newInfo);
						}
						
						
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
				
			}else{
				// Without a sidecar, the row gets the file's modification time as both start and
				// end (zero duration), UNKNOWN_TYPE, and a path relative to the storage root.
				newInfo.startTime 	= newFile.lastModified();
				newInfo.endTime 	= newInfo.startTime;
				newInfo.filePath 	= setting.getSaveFolder() + "/" + fileName;
				
				newInfo.callType = CallRecordInfo.UNKNOWN_TYPE;
				if(!exist){
					callDbAdapter.createRecord(newInfo);
				}else{
					newInfo.rawId = rawId;
					callDbAdapter.updateRecord(newInfo);
				}
			}
			callDbAdapter.close();

		}
	}
}
