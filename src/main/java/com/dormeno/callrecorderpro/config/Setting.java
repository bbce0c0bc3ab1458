/*
 * Stores the app's user settings in a private SharedPreferences file named "setting.pref", one key
 * per setting. Each setting has a getter that reads its key and returns a fixed default until a
 * value has been stored, and a setter that writes the value and commits it at once. No value is
 * cached in the object, so every getter reads the shared preferences again. All setters go through
 * the one editor made in the constructor.
 */
package com.dormeno.callrecorderpro.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Instances hold no state of their own besides the preferences handle. Android returns the same
 * SharedPreferences object for the same file name within a process, so a value committed through
 * one Setting is seen by every other Setting built from any context of the app.
 */
public class Setting{
	
	//녹음 설정 관련 Key
	private String RECORD_ENABLE_KEY = "record_enable_key";
	/**
	 * These literals are the names stored on disk. Changing one makes the stored value
	 * unreachable, and its getter falls back to its default. Each key must be written with the
	 * same type its getter reads, because getInt or getBoolean throws ClassCastException when the
	 * stored value has another type.
	 */
	private String RECORD_FILE_FORMAT_KEY = "file_format";
	private String RECORD_DELAY_TIME_KEY = "delay_time";
	private String RECORD_DIVISION_SIZE_KEY = "division_size";
	private String RECORD_SOURCE_TYPE_KEY = "source_type";
	private String RECORD_DELETE_PERIOD_TYPE_KEY = "delete_period_type";
	private String RECORD_AUTO_DELETE_CHECK_DAY_KEY = "auto_delete_check_day";
	private String RECORD_FIRST_EXECUTE_DAY_KEY = "first_execute_day";
	private String RECORD_PW_KEY = "pw";
	private String RECORD_ADD_PHONENUMBER_TO_FILE_KEY = "addPhonenumberToFile";
	private String RECORD_NOTI_KEY = "noti";
	private String RECORD_AVOID_STOP_SERVICE_BUTTON_KEY = "avoid_stop_service_button";
	private String RECORD_DISPLAY_MENU_KEY = "display_menu";
	private String RECORD_FILE_EXTENSION_KEY = "file_extension";
	private String RECORD_DROPBOX_KEY = "dropbox";
	private String RECORD_GOOGLEDRIVE_KEY = "googledrive";
	private String RECORD_UPLOAD_DESC_FILE_KEY = "upload_desc";
	/**
	 * The stored name is "save_foler" as written. Renaming it would make getSaveFolder return its
	 * default again for existing installs.
	 */
	private String RECORD_SAVE_FILE_KEY = "save_foler";
	private String RECORD_EMAIL_ADDRESS_KEY = "email_address";
	private String RECORD_SCREEN_LOCK_TYPE_KEY = "screen_lock_type";
	private String RECORD_CHECK_STAR_KEY = "check_star";
	private String RECORD_SYNCED_KEY = "synced";
	private String RECORD_SHOWED_CLUBNOW_KEY = "showed_clubnow";
	private String RECORD_SHOWED_CLUBNOW_COUNT_KEY = "showed_clubnow_count";
	/**
	 * This field lacks the _KEY suffix of the others, but it is used the same way, as an int key.
	 */
	private String RECORD_SHOWED_NEW_FUNCTION_NOTI_VERSION = "showed_new_function_noti_version";
	private String RECORD_CREATED_FILE_DESC_KEY = "create_file_desc";
	private String RECORD_UPDATE_LAST_CHECK_KEY = "update_last_check";
	private String RECORD_LOCK_IMAGE_ENABLE_KEY = "lock_image_enable";
	private String RECORD_USE_LAUNCH_BY_DEFAULT_KEY = "use_launch_by_default";
	/**
	 * Both fields are assigned once in the constructor and are non-null from then on.
	 */
	private SharedPreferences prefs = null;
	private SharedPreferences.Editor editor = null;
	public Setting(Context context){
		// MODE_PRIVATE keeps the file readable only by this app.
		prefs = context.getSharedPreferences("setting.pref", Context.MODE_PRIVATE);
		// One editor is shared by every setter. Because each setter calls commit right after its
		// put, no edit stays pending between calls.
		editor = prefs.edit();
	}
	//녹음 설정
	public boolean isRecordEnable() {
		// With no stored value this returns true, so recording counts as enabled until
		// setRecordEnable(false) is called.
		boolean isEnable = prefs.getBoolean(RECORD_ENABLE_KEY, true);
		return isEnable;
	}
	public void setRecordEnable(boolean enable) {
		editor.putBoolean(RECORD_ENABLE_KEY, enable);
		// commit writes to disk synchronously on the calling thread and returns a success flag,
		// which is ignored here, as it is in every setter.
		editor.commit();
	}
	public int getFileFormat(){
		// Returns 2 until a format is stored. There is no range check, so any int passed to
		// setFileFormat is stored and returned as is.
		int type = prefs.getInt(RECORD_FILE_FORMAT_KEY, 2);
		return type;
	}
	public void setFileFormat(int type){
		editor.putInt(RECORD_FILE_FORMAT_KEY, type);
		editor.commit();
	}
	public int getDelayTime(){
		// The default here is 3, unlike the 0 or 2 used by the other int settings.
		int type = prefs.getInt(RECORD_DELAY_TIME_KEY, 3);
		return type;
	}
	public void setDelayTime(int type){
		editor.putInt(RECORD_DELAY_TIME_KEY, type);
		editor.commit();
	}
	public int getDivisionSize(){
		int type = prefs.getInt(RECORD_DIVISION_SIZE_KEY, 0);
		return type;
	}
	public void setDivisionSize(int type){
		editor.putInt(RECORD_DIVISION_SIZE_KEY, type);
		editor.commit();
	}
	public int getSourceType(){
		int type = prefs.getInt(RECORD_SOURCE_TYPE_KEY, 2);
		return type;
	}
	public void setSourceType(int type){
		editor.putInt(RECORD_SOURCE_TYPE_KEY, type);
		editor.commit();
	}
	public int getDeletePeriodType(){
		int type = prefs.getInt(RECORD_DELETE_PERIOD_TYPE_KEY, 0);
		return type;
	}
	public void setDeletePeriodType(int type){
		editor.putInt(RECORD_DELETE_PERIOD_TYPE_KEY, type);
		editor.commit();
	}
	public int getAutoDeleteCheckDay(){
		// The day value is stored and returned exactly as the caller gives it, with no date
		// conversion in this class.
		int type = prefs.getInt(RECORD_AUTO_DELETE_CHECK_DAY_KEY, 0);
		return type;
	}
	public void setAutoDeleteCheckDay(int day){
		editor.putInt(RECORD_AUTO_DELETE_CHECK_DAY_KEY, day);
		editor.commit();
	}
	public int getScreenLockType(){
		int type = prefs.getInt(RECORD_SCREEN_LOCK_TYPE_KEY, 0);
		return type;
	}
	public void setScreenLockType(int type){
		editor.putInt(RECORD_SCREEN_LOCK_TYPE_KEY, type);
		editor.commit();
	}
	public String getPassword(){
		String pw = prefs.getString(RECORD_PW_KEY, "");
		return pw;
	}
	public void setPassword(String pw){
		editor.putString(RECORD_PW_KEY, pw);
		editor.commit();
	}
	public boolean getAddPhonenumberToFile() {
		boolean add = prefs.getBoolean(RECORD_ADD_PHONENUMBER_TO_FILE_KEY, false);
		return add;
	}
	public void setAddPhonenumberToFile(boolean add) {
		editor.putBoolean(RECORD_ADD_PHONENUMBER_TO_FILE_KEY, add);
		editor.commit();
	}
	public boolean getShowNoti() {
		// Like the record flag, this defaults to true. Most boolean settings here default to
		// false.
		boolean show = prefs.getBoolean(RECORD_NOTI_KEY, true);
		return show;
	}
	public void setShowNoti(boolean show) {
		editor.putBoolean(RECORD_NOTI_KEY, show);
		editor.commit();
	}
	public boolean getAvoidStopServiceButton() {
		boolean show = prefs.getBoolean(RECORD_AVOID_STOP_SERVICE_BUTTON_KEY, true);
		return show;
	}
	public void setAvoidStopServiceButton(boolean show) {
		editor.putBoolean(RECORD_AVOID_STOP_SERVICE_BUTTON_KEY, show);
		editor.commit();
	}
	public boolean getDisplayMenu(){
		boolean show = prefs.getBoolean(RECORD_DISPLAY_MENU_KEY, false);
		return show;
	}
	public void setDisplayMenu(boolean show){
		editor.putBoolean(RECORD_DISPLAY_MENU_KEY, show);
		editor.commit();
	}
	public boolean getUseLaunchByDefault(){
		boolean show = prefs.getBoolean(RECORD_USE_LAUNCH_BY_DEFAULT_KEY, false);
		return show;
	}
	public void setUseLaunchByDefault(boolean use){
		editor.putBoolean(RECORD_USE_LAUNCH_BY_DEFAULT_KEY, use);
		editor.commit();
	}
	public boolean getDeleteFileExtension(){
		boolean show = prefs.getBoolean(RECORD_FILE_EXTENSION_KEY, false);
		return show;
	}
	public void setDeleteFileExtension(boolean delete){
		editor.putBoolean(RECORD_FILE_EXTENSION_KEY, delete);
		editor.commit();
	}
	public boolean getDropbox(){
		boolean show = prefs.getBoolean(RECORD_DROPBOX_KEY, false);
		return show;	
	}
	public void setDropbox(boolean enable){
		editor.putBoolean(RECORD_DROPBOX_KEY, enable);
		editor.commit();
	}
	public boolean getGoogleDrive(){
		boolean show = prefs.getBoolean(RECORD_GOOGLEDRIVE_KEY, false);
		return show;	
	}
	public void setGoogleDrive(boolean enable){
		editor.putBoolean(RECORD_GOOGLEDRIVE_KEY, enable);
		editor.commit();
	}
	public boolean getUploadDescFile(){
		// Defaults to true, so the upload flag is on until it is explicitly turned off.
		boolean show = prefs.getBoolean(RECORD_UPLOAD_DESC_FILE_KEY, true);
		return show;	
	}
	public void setUploadDescFile(boolean enable){
		editor.putBoolean(RECORD_UPLOAD_DESC_FILE_KEY, enable);
		editor.commit();
	}
	public String getSaveFolder(){
		// With nothing stored this returns "CallRecorder". Passing null to setSaveFolder removes
		// the key, so the getter returns "CallRecorder" again.
		String folder = prefs.getString(RECORD_SAVE_FILE_KEY, "CallRecorder");
		return folder;
	}
	public void setSaveFolder(String folder){
		editor.putString(RECORD_SAVE_FILE_KEY, folder);
		editor.commit();
	}
	public String getEmailAddress(){
		String email = prefs.getString(RECORD_EMAIL_ADDRESS_KEY, "");
		return email;
	}
	public void setEmailAddress(String email){
		editor.putString(RECORD_EMAIL_ADDRESS_KEY, email);
		editor.commit();
	}
	public int getFirstExecuteDay(){
		// Returns 0 until a day is stored, so a caller cannot tell a stored 0 from an unset value.
		int type = prefs.getInt(RECORD_FIRST_EXECUTE_DAY_KEY, 0);
		return type;
	}
	public void setFirstExecuteDay(int day){
		editor.putInt(RECORD_FIRST_EXECUTE_DAY_KEY, day);
		editor.commit();
	}
	public boolean getCheckStar(){
		boolean show = prefs.getBoolean(RECORD_CHECK_STAR_KEY, false);
		return show;
	}
	public void setCheckStar(boolean check){
		editor.putBoolean(RECORD_CHECK_STAR_KEY, check);
		editor.commit();
	}
	public boolean getSynced(){
		boolean show = prefs.getBoolean(RECORD_SYNCED_KEY, false);
		return show;
	}
	public void setSynced(boolean synced){
		editor.putBoolean(RECORD_SYNCED_KEY, synced);
		editor.commit();
	}
	public boolean getShowedClubNow(){
		boolean show = prefs.getBoolean(RECORD_SHOWED_CLUBNOW_KEY, false);
		return show;
	}
	public void setShowedClubNow(boolean showed){
		editor.putBoolean(RECORD_SHOWED_CLUBNOW_KEY, showed);
		editor.commit();
	}
	public int getShowedClubNowCount(){
		// There is no increment method, so callers read the count and store count plus one. For
		// example, a stored 2 is read and 3 is written back.
		int count = prefs.getInt(RECORD_SHOWED_CLUBNOW_COUNT_KEY, 0);
		return count;
	}
	public void setShowedClubNowCount(int count){
		editor.putInt(RECORD_SHOWED_CLUBNOW_COUNT_KEY, count);
		editor.commit();
	}
	
	public int getShowedNewFunctionNotiVersion(){
		// The stored version is an int that defaults to 0, so any positive version passed to the
		// setter compares as newer than the unset state.
		int count = prefs.getInt(RECORD_SHOWED_NEW_FUNCTION_NOTI_VERSION, 0);
		return count;
	}
	public void setShowedNewFunctionNotiVersion(int version){
		editor.putInt(RECORD_SHOWED_NEW_FUNCTION_NOTI_VERSION, version);
		editor.commit();
	}
	
	public boolean getCreatedFileDesc(){
		boolean show = prefs.getBoolean(RECORD_CREATED_FILE_DESC_KEY, false);
		return show;
	}
	public void setCreatedFileDesc(boolean created){
		editor.putBoolean(RECORD_CREATED_FILE_DESC_KEY, created);
		editor.commit();
	}
	
	public int getUpdateLastCheck(){
		// Like getFirstExecuteDay, this returns 0 when nothing was stored.
		int day = prefs.getInt(RECORD_UPDATE_LAST_CHECK_KEY, 0);
		return day;
	}
	public void setUpdateLastCheck(int day){
		editor.putInt(RECORD_UPDATE_LAST_CHECK_KEY, day);
		editor.commit();
	}
	
	public boolean getLockImageEnable(){
		// Defaults to false, so the lock image flag stays off until setLockImageEnable(true) is
		// committed.
		boolean enable = prefs.getBoolean(RECORD_LOCK_IMAGE_ENABLE_KEY, false);
		return enable;
	}
	public void setLockImageEnable(boolean enable){
		editor.putBoolean(RECORD_LOCK_IMAGE_ENABLE_KEY, enable);
		editor.commit();
	}
}
