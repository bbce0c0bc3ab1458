package com.dormeno.callrecorderpro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.dormeno.callrecorderpro.Global;
import com.dormeno.callrecorderpro.info.CallRecordInfo;

/**
 * Call DB
 */
public class CallDbAdapter {

	private static String LOG_TAG = "CallDbAdapter";

	/**
	 * Android cursor adapters expect the row id column to be named "_id".
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_PHONE_NUMBER = "phoneNumber";
	public static final String KEY_START_TIME = "startTime";
	public static final String KEY_END_TIME = "endTime";
	public static final String KEY_CALL_TYPE = "callType";
	public static final String KEY_FILE_PATH = "filePath";
	public static final String KEY_MEMO = "memo";
	public static final String KEY_STAR = "star";

	private static final String DATABASE_NAME = "call_recorder";
	private static final String DATABASE_CALL_TABLE = "call";
	/**
	 * Raising this makes existing databases go through onUpgrade on the next open. Only an upgrade
	 * starting from version 2 keeps its rows.
	 */
	private static final int DATABASE_VERSION = 3;

	/**
	 * Content URI for this table.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.dormeno.callrecorder/call");

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Database creation sql statement
	 */
	private static final String DATABASE_CALL_TABLE_CREATE =
			"create table call (_id integer primary key autoincrement, phoneNumber text, startTime integer, endTime integer, callType integer, filePath text, memo text, star integer);";

	private final Context mCtx;

	static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// The create statement already includes the star column, so a fresh install needs no
			// ALTER.
			db.execSQL(DATABASE_CALL_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if(Global.Debug) Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// From version 2 the star column is added and existing rows get 0. Any other old
			// version, for example 1 to 3, drops the table and loses every record.
			if (oldVersion == 2 && newVersion > 2) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE " + DATABASE_CALL_TABLE + " ADD COLUMN star INTEGER DEFAULT 0;");
					db.setTransactionSuccessful();
				} catch (SQLException ex) {
					ex.printStackTrace();
				} finally {
					// If the ALTER threw, endTransaction runs without setTransactionSuccessful and
					// rolls the change back.
					db.endTransaction();
				}
			} else {
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_CALL_TABLE);
				onCreate(db);
			}
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 *
	 * @param ctx the Context within which to work
	 */
	public CallDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Open the call db. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 *
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	public CallDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		// The first call may run onCreate or onUpgrade and throws SQLException if the database
		// cannot be opened.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Requires open() to have been called first; otherwise mDbHelper is null.
		mDbHelper.close();
	}

	public void beginTransaction(){
		mDb.beginTransaction();
	}

	/**
	 * This must come before endTransaction. Without it, everything since beginTransaction is
	 * rolled back.
	 */
	public void setTransactionSuccessful(){
		mDb.setTransactionSuccessful();
	}

	public void endTransaction(){
		mDb.endTransaction();
	}

	/**
	 * Create a new record from the given info. If the record is
	 * successfully created return the new rowId, otherwise return
	 * a -1 to indicate failure.
	 * 
	 * @param info
	 */
	public long createRecord(CallRecordInfo info) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PHONE_NUMBER, info.phoneNumber);
		initialValues.put(KEY_START_TIME, info.startTime);
		initialValues.put(KEY_END_TIME, info.endTime);
		initialValues.put(KEY_CALL_TYPE, info.callType);
		initialValues.put(KEY_FILE_PATH, info.filePath);
		initialValues.put(KEY_MEMO, info.memo);
		initialValues.put(KEY_STAR, info.starChecked);

		// insert returns -1 on failure instead of throwing.
		return mDb.insert(DATABASE_CALL_TABLE, null, initialValues);
	}

	/**
	 * Delete the record with the given rowId
	 * 
	 * @param rowId id of record to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteRecord(int rowId) {	
		// Returns false when no row has this id.
		return mDb.delete(DATABASE_CALL_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public boolean deleteOldRecord(long deleteTime) {
		// Removes every record whose startTime is strictly less than deleteTime, in the same unit
		// as startTime. It returns false if none matched. Recorded files are not touched.
		return mDb.delete(DATABASE_CALL_TABLE, KEY_START_TIME + "<" + deleteTime, null) > 0;
	}

	/**
	 * Return a Cursor over the list of all call records in the database
	 * 
	 * @return Cursor over all records
	 */
	public Cursor fetchAllRecord() {

		Cursor mCursor = mDb.query(DATABASE_CALL_TABLE, new String[] { KEY_ROWID,
				KEY_PHONE_NUMBER, KEY_START_TIME, KEY_END_TIME, KEY_CALL_TYPE, KEY_FILE_PATH, KEY_MEMO, KEY_STAR}, null, 
				null, null, null, KEY_START_TIME + " DESC");
		// On an empty result moveToFirst finds no row, so callers must check the count. Callers
		// must also close the cursor.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor fetchAllRecordSortPhoneNumber() {

		Cursor mCursor = mDb.query(DATABASE_CALL_TABLE, new String[] { KEY_ROWID,
				KEY_PHONE_NUMBER, KEY_START_TIME, KEY_END_TIME, KEY_CALL_TYPE, KEY_FILE_PATH, KEY_MEMO, KEY_STAR}, null, 
				null, null, null, KEY_PHONE_NUMBER + " ASC");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return a Cursor over the records with the given phone number
	 * 
	 * @param phoneNumber phone number of the records to retrieve
	 * @return Cursor positioned to the first matching record, if found
	 */
	public Cursor fetchRecordByPhoneNumber(String phoneNumber) {

		Cursor mCursor =
				mDb.query(DATABASE_CALL_TABLE, new String[] {KEY_ROWID,
						KEY_PHONE_NUMBER, KEY_START_TIME, KEY_END_TIME, KEY_CALL_TYPE, KEY_FILE_PATH, KEY_MEMO, KEY_STAR}, KEY_PHONE_NUMBER + "=?", 
						new String[] { String.valueOf(phoneNumber) }, null, null, KEY_START_TIME + " DESC");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return a Cursor over the records with the given file path
	 * 
	 * @param filePath file path of the records to retrieve
	 * @return Cursor positioned to the first matching record, if found
	 */
	public Cursor fetchRecordByFilePath(String filePath) {

		Cursor mCursor =
				mDb.query(DATABASE_CALL_TABLE, new String[] {KEY_ROWID,
						KEY_PHONE_NUMBER, KEY_START_TIME, KEY_END_TIME, KEY_CALL_TYPE, KEY_FILE_PATH, KEY_MEMO, KEY_STAR}, KEY_FILE_PATH + "=?", 
						new String[] { String.valueOf(filePath) }, null, null, KEY_START_TIME + " DESC");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Update the record using the details provided. The record to be updated is
	 * specified using info.rawId
	 * 
	 * @param info values to set the record to
	 * @return true if the record was successfully updated, false otherwise
	 */
	public boolean updateRecord(CallRecordInfo info) {
		ContentValues args = new ContentValues();
		args.put(KEY_PHONE_NUMBER, info.phoneNumber);
		args.put(KEY_START_TIME, info.startTime);
		args.put(KEY_END_TIME, info.endTime);
		args.put(KEY_CALL_TYPE, info.callType);
		args.put(KEY_FILE_PATH, info.filePath);
		args.put(KEY_MEMO, info.memo);
		args.put(KEY_STAR, info.starChecked);

		// Every column is overwritten from info, so unset fields replace stored values. Returns
		// false if no row has info.rawId.
		return mDb.update(DATABASE_CALL_TABLE, args, KEY_ROWID + "=" + info.rawId, null) > 0;
	}
}
