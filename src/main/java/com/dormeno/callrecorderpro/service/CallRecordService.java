/*
 * Records phone calls with MediaRecorder in response to intent commands, saves each finished
 * recording's call details to the database and a desc file, then optionally uploads the save
 * folder to Dropbox or Google Drive and prunes old records. onStartCommand reads the record_cmd
 * extra. A start builds a recorder and launches CallStartRecordThread, which waits the configured
 * delay and begins recording. A stop, or any unrecognised command, launches CallStopRecordThread,
 * which closes the recorder, renames the file, writes the rows and triggers an upload.
 * mediaRecorder, connectedCalls, divisionCount and the two thread fields are shared by the main
 * thread, those worker threads and the recorder's info listener. The Drive upload is a chain of
 * callbacks: connect, find or create the folder, list it, then upload one file at a time.
 */
package com.dormeno.callrecorderpro.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.dormeno.callrecorderpro.Global;
import com.dormeno.callrecorderpro.IntroActivity;
import com.dormeno.callrecorderpro.MenuDialogActivity;
import com.dormeno.callrecorderpro.R;
import com.dormeno.callrecorderpro.config.Setting;
import com.dormeno.callrecorderpro.db.CallDbAdapter;
import com.dormeno.callrecorderpro.info.CallRecordInfo;
import com.dormeno.callrecorderpro.utils.FileManagerUtils;
import com.dormeno.callrecorderpro.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Also serves as the connection callback and failure listener for the GoogleApiClient that
 * GoogleDriveUpload builds, so a successful connect lands in onConnected below.
 */
public class CallRecordService extends Service implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	public static final String AUDIO_RECORDER_FOLDER = "CallRecorder";
	public static final String AUDIO_RECORDER_FILE_EXT_3GP = ".3gp";
	public static final String AUDIO_RECORDER_FILE_EXT_MP4 = ".mp4";
	public static final String AUDIO_RECORDER_FILE_EXT_AMR = ".AMR";
	/**
	 * Intent extra key whose string value picks the branch in onStartCommand. Every other constant
	 * below except RECORD_CALL_INFO is one of its values.
	 */
	public final static String RECORD_CMD = "record_cmd";
	public final static String RECORD_START_CMD = "record_start";
	public static final String RECORD_STOP_CMD = "record_stop";
	public static final String RECORD_INFO_CMD = "record_info";
	public static final String RECORD_DROPBOX_UPLOAD_CMD = "dropbox_upload";
	/**
	 * Intent extra key for the CallRecordInfo parcelable sent with start and info commands.
	 */
	public static final String RECORD_CALL_INFO = "call_info";

	/**
	 * Recording and upload notifications share this id, so showing one replaces the other and
	 * stopNotification cancels whichever is up.
	 */
	private static final int ALARM_NOTI_ID = 1;
	private static final int WARNING_NOTI_ID = 2;
	private MediaRecorder mediaRecorder = null;
	/**
	 * Index into both output_formats and file_exts, so the two arrays must keep the same order.
	 * For example, 1 selects THREE_GPP and ".3gp".
	 */
	private int currentFormat = 0;
	private int output_formats[] = { MediaRecorder.OutputFormat.MPEG_4,
			MediaRecorder.OutputFormat.THREE_GPP,
			MediaRecorder.OutputFormat.AMR_NB };
	// index into source_types
	private int sourceType = 2;
	/**
	 * setting.getSourceType() is used directly as an index here, so the order is fixed. Index 2,
	 * the field's default, selects VOICE_CALL.
	 */
	private int source_types[] = { MediaRecorder.AudioSource.DEFAULT,
			MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.VOICE_CALL };
	private String file_exts[] = { AUDIO_RECORDER_FILE_EXT_MP4,
			AUDIO_RECORDER_FILE_EXT_3GP, AUDIO_RECORDER_FILE_EXT_AMR };
	/**
	 * Number of the current segment when division is on. The rollover listener pre-increments it
	 * before naming the next file, so segments get "_1th", "_2th", and so on. It goes back to 1
	 * when the call's stop thread clears the calls.
	 */
	private int divisionCount = 1;

	private DbxAccountManager mDbxAcctMgr;
	/**
	 * True from any start command until a stop. While it is set, a further start keeps the
	 * existing recorder and starts no new start thread, so a second call joins the current file.
	 */
	private boolean callRecordingProcessing;
	private Setting setting;
	private Handler mHandler;
	/**
	 * Refreshed on every command from whether a launch intent exists for that package. In the free
	 * build it decides whether the Google Drive upload is allowed.
	 */
	private boolean installedClubnow;
	private AudioManager audioManager;

	/**
	 * Calls that share the current recording, in arrival order. The first one's startTime names
	 * the file, and every entry gets the same filePath when written. Created on the first start
	 * and cleared by a final stop thread.
	 */
	private ArrayList<CallRecordInfo> connectedCalls;
	private CallStartRecordThread mCallStartRecordThread;
	private CallStopRecordThread mCallStopRecordThread;

	// Google Drive
	private GoogleApiClient mGoogleApiClient;

	/**
	 * Found or created on the first Drive run and kept for later runs, so later runs skip creating
	 * the folder again.
	 */
	private DriveId mRecorderFolderDriveId;
	private MetadataBuffer mRecordFolderMetaBuffer;
	/**
	 * Queue of local files waiting for Drive upload. driveContentsCallback removes the head each
	 * time new contents arrive.
	 */
	private List<File> mUploadFiles;

	public final static String UPDATE_CALL_RECORD_ACTION = "com.dormeno.callrecorder.UPDATE_CALL_RECORD_ACTION";

	// google app folder
	private final String SMART_AUTO_CALL_RECORDER_GOOGLE_FOLDER = "Smart Auto Call Recorder Pro";

	/**
	 * Only logs in debug builds. An error here does not stop or reset the recording.
	 */
	private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
		public void onError(MediaRecorder mr, int what, int extra) {
			if (Global.Debug) {
				Log.e("CallReceiver",
						"CallRecordService.ERROR_DON'T_KNOW Error: " + what
								+ ", " + extra);
			}
		}
	};

	/**
	 * Handles the size and duration caps. When either is reached, MediaRecorder stops writing, so
	 * the current segment is closed and, if a call is still active, a new segment is opened.
	 */
	private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {

		@Override
		public void onInfo(MediaRecorder mr, int what, int extra) {
			if (Global.Debug) {
				Log.d("CallReceiver", "OnInfoListener: " + what + ", " + extra);
			}
			// The caps are set in initRecord.
			if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED
					|| what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
				// An idle phone means the call has ended, so the segment is finalised with a
				// normal stop thread that clears the calls and may stop the service.
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				int curCallState = tm.getCallState();
				if (Global.Debug) {
					Log.d("PHONE", "getCallState :" + curCallState);
				}
				if (curCallState == TelephonyManager.CALL_STATE_IDLE) {
					if (mCallStartRecordThread != null) {
						mCallStartRecordThread.setFinish(true);
					}
					if (mCallStopRecordThread == null
							|| mCallStopRecordThread.isFinish()) {
						mCallStopRecordThread = new CallStopRecordThread();
						mCallStopRecordThread.start();
					}
				} else {
					if (mCallStartRecordThread != null) {
						mCallStartRecordThread.setFinish(true);
					}
					if (mCallStopRecordThread == null
							|| mCallStopRecordThread.isFinish()) {
						mCallStopRecordThread = new CallStopRecordThread();
						mCallStopRecordThread.setForceStopService(false);
						mCallStopRecordThread
								.setFinishListener(new FinishListener() {

									@Override
									public void finish() {
										// Runs on the stop thread after it has written the
										// finished segment. The next file is named from the first
										// call's start time, like the one just closed, so all
										// segments of a call share the same timestamp prefix.
										SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
												"yyyyMMdd_HHmmss");
										Date currentTime = new Date();
										long startTime = System
												.currentTimeMillis();
										if (connectedCalls.size() > 0) {
											startTime = connectedCalls.get(0).startTime;
										}
										currentTime.setTime(startTime);
										String mTime = mSimpleDateFormat
												.format(currentTime);
										if (setting.getDivisionSize() != 0) {
											mTime = mTime + "_"
													+ (++divisionCount) + "th";
										}
										initRecord(mTime);

										File f = new File(Environment
												.getExternalStorageDirectory()
												.getPath());
										if (f.exists()) {
											// Skips the configured pre-record delay, because the
											// call is already in progress and a gap between
											// segments would lose audio.
											if (mCallStartRecordThread == null
													|| mCallStartRecordThread
															.isFinish()) {
												mCallStartRecordThread = new CallStartRecordThread();
												mCallStartRecordThread
														.setSkipDelayTime(true);
												mCallStartRecordThread.start();
											}
										} else {
											Toast.makeText(
													CallRecordService.this,
													getString(R.string.not_exist_save_storage),
													Toast.LENGTH_SHORT).show();
										}
									}
								});
						mCallStopRecordThread.start();
					}
				}
			}
		}
	};

	/**
	 * Callback that CallStopRecordThread runs last, on its own thread, after the recorder is
	 * released and the rows are written.
	 */
	public interface FinishListener {
		void finish();
	}

	public CallRecordService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service can only be started with intents and never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Bound to the main looper, so worker threads can post Toasts and notification work to the
		// UI thread.
		mHandler = new Handler(Looper.getMainLooper());
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the Drive connection so no further upload callbacks arrive after the service is
		// gone.
		if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// get setting
		if (setting == null) {
			// Created lazily on the first command. Every command path below reads it.
			setting = new Setting(getApplicationContext());
		}

		if (audioManager == null) {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}

		// check clubnow install status
		PackageManager packageManager = getPackageManager();
		Intent clubnowIntent = packageManager
				.getLaunchIntentForPackage("com.dormeno.sportsclubs");
		if (clubnowIntent == null) {
			installedClubnow = false;
		} else {
			installedClubnow = true;
		}

		String command;
		// A null intent skips every command and only the default start result is returned.
		if (intent != null) {
			try {
				// If the extra is absent, command is null and the equals call throws. The outer
				// catch logs it and the command is ignored.
				command = intent.getStringExtra(RECORD_CMD);
				CallRecordInfo info = intent.getParcelableExtra(RECORD_CALL_INFO);
				if (command.equals(RECORD_START_CMD)) {
					try {
						// Waits for the last call's stop thread, so that it neither stops this call's
						// recorder nor clears this call's info.
						if (mCallStopRecordThread != null) {
							mCallStopRecordThread.join();
						}
						// record basic info
						if (connectedCalls == null) {
							connectedCalls = new ArrayList<CallRecordInfo>();
						}
						
						if (Global.Debug) {
							Log.d("CallRecordService", "onStartCommand: " + info.phoneNumber);
						}
						
						// A start carrying the same number as the latest tracked call is not added
						// again, while empty or null numbers are always added. For example, two
						// starts for "123" give one entry, but two starts with "" give two.
						String newPhoneNumber = info == null ? "" : info.phoneNumber;
						String oldPhoneNumber = "";
						if(connectedCalls.size() > 0) {
							oldPhoneNumber = connectedCalls.get(connectedCalls.size()-1).phoneNumber;
						}
						if(newPhoneNumber == null || newPhoneNumber.length() == 0 || !oldPhoneNumber.equals(newPhoneNumber)) {
							connectedCalls.add(info);
						}

						// With recording disabled, the call is still tracked but no recorder is
						// built, so the stop thread later finds no recorder and writes nothing.
						if (setting.isRecordEnable()) {
							currentFormat = setting.getFileFormat();
							sourceType = setting.getSourceType();

							SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
									"yyyyMMdd_HHmmss");
							Date currentTime = new Date();
							currentTime.setTime(info.startTime);
							String mTime = mSimpleDateFormat.format(currentTime);
							// After a clear, divisionCount is 1, so the first segment is named
							// "<time>_1th" when division is on.
							if (setting.getDivisionSize() != 0) {
								mTime = mTime + "_" + divisionCount + "th";
							}

							// A recorder left over when no recording is in progress is released
							// here. This is needed because initRecord builds a new recorder, with
							// the new file name, only when the field is null.
							if (!callRecordingProcessing && mediaRecorder != null) {
								stopRecording();
							}
							initRecord(mTime);

							File f = new File(Environment.getExternalStorageDirectory().getPath());
							if (f.exists()) {
								if ((mCallStartRecordThread == null || mCallStartRecordThread
										.isFinish()) 
										&& !callRecordingProcessing) {
									mCallStartRecordThread = new CallStartRecordThread();
									mCallStartRecordThread.start();
								}
							} else {
								Toast.makeText(CallRecordService.this,
										getString(R.string.not_exist_save_storage),
										Toast.LENGTH_SHORT).show();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						connectedCalls.clear();
					}
					
					// Set even when recording is disabled or the start failed, so a later start is
					// still treated as joining this session until a stop arrives.
					callRecordingProcessing = true;
				} else if (command.equals(RECORD_INFO_CMD)) {
					// Fills in the number and type of the latest call only if it was started
					// without a number. A known number is never overwritten.
					CallRecordInfo cInfo = intent.getParcelableExtra(RECORD_CALL_INFO);

					if (connectedCalls != null && connectedCalls.size() > 0) {
						CallRecordInfo recentInfo = connectedCalls.get(connectedCalls
								.size() - 1);
						if (recentInfo.phoneNumber == null) {
							recentInfo.callType = cInfo.callType;
							recentInfo.phoneNumber = cInfo.phoneNumber;
						}
					}

				} else if (command.equals(RECORD_DROPBOX_UPLOAD_CMD)) {
					// Chooses the upload target. A paid build with Dropbox on uses Dropbox. The
					// free build without that package, or Drive off, means no upload; the free
					// build with Drive on only shows a warning. Otherwise Drive is used. Example:
					// Free false, Dropbox off, Drive on gives Drive.
					if (!Global.Free && setting.getDropbox()) {
						syncDropbox();
					} else if ((Global.Free && !installedClubnow) || !setting.getGoogleDrive()) {
						if (Global.Free && !installedClubnow && setting.getGoogleDrive()) {
							mHandler.post(new Runnable() {
								public void run() {
									showWarningNotification(
											CallRecordService.this,
											getString(R.string.set_googledrive_fail),
											getString(R.string.clubnow_install_support));
								}
							});
						}
					} else {
						syncGoogleDrive();
					}
				} else {
					// Stop and any other command end the recording. Flagging the start thread
					// makes it return without recording if it is still in its delay, and a new
					// stop thread is made only if none is still running.
					if (mCallStartRecordThread != null) {
						mCallStartRecordThread.setFinish(true);
					}
					if (mCallStopRecordThread == null
							|| mCallStopRecordThread.isFinish()) {
						mCallStopRecordThread = new CallStopRecordThread();
						mCallStopRecordThread.start();
					}
					callRecordingProcessing = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Inserts every call in one transaction and writes each returned row id back into its
	 * CallRecordInfo. The same objects are later copied into the menu intent, so they carry their
	 * ids.
	 */
	private void addRecordToDb(ArrayList<CallRecordInfo> calls) {
		CallDbAdapter dbAdapter = new CallDbAdapter(getApplicationContext());
		dbAdapter.open();

		dbAdapter.beginTransaction();
		for(int i=0;i<calls.size();i++) {
			CallRecordInfo info = calls.get(i);
			info.rawId = (int) dbAdapter.createRecord(info);
		}
		dbAdapter.setTransactionSuccessful();
		dbAdapter.endTransaction();
		dbAdapter.close();
	}
	
	/**
	 * Broadcast sent after every stop thread run, whether or not anything was written.
	 */
	private void sendUpdateCallRecordAction() {
		Intent intent = new Intent(UPDATE_CALL_RECORD_ACTION);
		sendBroadcast(intent);
	}

	/**
	 * Builds a recorder only when none exists, so a recorder already in use is never reconfigured.
	 * The setter order of source, format, encoder and output file comes before prepare, as
	 * MediaRecorder requires.
	 */
	private void initRecord(final String fileName) {
		if (mediaRecorder == null) {
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(source_types[sourceType]);
			mediaRecorder
					.setOutputFormat(output_formats[currentFormat]);
	        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			mediaRecorder.setOutputFile(getFilename(fileName));
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, a one-day duration cap that fires infoListener.
			mediaRecorder.setMaxDuration(24 * 60 * 60 * 1000);

			int divisionSize = setting.getDivisionSize();
			// Division size is in MiB. Zero means a 1 GiB cap, 1,073,741,824 bytes; 10 gives 10 *
			// 1,048,576 = 10,485,760 bytes per segment.
			if (divisionSize == 0) {
				mediaRecorder.setMaxFileSize(1024L * 1024L * 1024L);
			} else {
				mediaRecorder.setMaxFileSize(1024 * 1024 * divisionSize);
			}

			mediaRecorder.setOnErrorListener(errorListener);
			mediaRecorder.setOnInfoListener(infoListener);

			if (Global.Debug) {
				Log.d("CallReceiver", "mediaRecorder init");
			}
		}
	}

	/**
	 * Returns quietly when no recorder exists. On any start failure, it releases the recorder and
	 * throws a bare Exception so CallStartRecordThread shows the error toast.
	 */
	private void startRecording() throws Exception {
		if (mediaRecorder != null) {
			boolean starting = true;
			try {
				if (Global.Debug) {
					Log.d("CallReceiver", "mediaRecorder start");
				}
				// A failed prepare is only logged. The recorder is then unprepared, so start
				// throws and the outer catch handles it.
				try {
					mediaRecorder.prepare();
				} catch (IOException e) {
					Log.e("CallReceiver", "prepare() failed");
				}

				mediaRecorder.start();
			} catch (Exception e) {
				e.printStackTrace();
				starting = false;
			}

			if (!starting) {
				try {
					resetRecording();
				} catch (Exception e) {
					e.printStackTrace();
				}
				throw new Exception();
			}
		}

	}

	/**
	 * MediaRecorder.stop throws when nothing usable was recorded. In that case, the catch falls
	 * back to reset and release. The field always ends null, so the next initRecord builds a new
	 * recorder.
	 */
	private void stopRecording() {
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
				mediaRecorder.reset();
				mediaRecorder.release();
			} catch (Exception e) {
				e.printStackTrace();
				resetRecording();
			}
			mediaRecorder = null;
			System.gc();
		}
	}

	/**
	 * Clears the field even if reset or release throws, so a broken recorder is never reused.
	 */
	private void resetRecording() {
		if (mediaRecorder != null) {
			try {
				mediaRecorder.reset();
				mediaRecorder.release();
				mediaRecorder = null;
			} catch (Exception e) {
				e.printStackTrace();
				mediaRecorder = null;
			}
		}
	}

	/**
	 * Creates the save folder under external storage on demand. Example: folder X, name N and
	 * format index 0 give "<storage>/X/N.mp4", or "<storage>/X/N" when extensions are turned off.
	 * CallStopRecordThread rebuilds this same path and must stay in step with it.
	 */
	private String getFilename(final String fileName) {
		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(filepath, setting.getSaveFolder());

		if (!file.exists()) {
			file.mkdirs();
		}

		if (setting.getDeleteFileExtension()) {
			return (file.getAbsolutePath() + "/" + fileName);
		} else {
			return (file.getAbsolutePath() + "/" + fileName
					+ file_exts[currentFormat]);
		}
	}

	/**
	 * With showRecordingBtn, adds a stop action that sends record_stop back to this service. When
	 * both settings are on as well, the notification is posted through startForeground instead of
	 * a plain notify, under the same id either way.
	 */
	@SuppressLint("NewApi")
	public void showNotification(Context context, String title,
			String contents, boolean showRecordingBtn) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Intent stopRecordingIntent = new Intent();
		stopRecordingIntent.setClass(context, CallRecordService.class);
		stopRecordingIntent.putExtra(RECORD_CMD, RECORD_STOP_CMD);
		PendingIntent stopRecordingContentIntent = PendingIntent.getService(
				context, 0, stopRecordingIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.ic_noti_phone)
				.setContentTitle(title)
				.setDefaults(Notification.DEFAULT_SOUND)
				.setStyle(
						new NotificationCompat.BigTextStyle().bigText(contents))
				.setContentText(contents);

		if (showRecordingBtn) {
			mBuilder.addAction(R.drawable.ic_red_phone,
					getString(R.string.recording_stop), stopRecordingContentIntent);
		}

		Intent notificationIntent = new Intent(context, IntroActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(contentIntent);

		if (showRecordingBtn && setting.getShowNoti() && setting.getAvoidStopServiceButton()) {
			startForeground(ALARM_NOTI_ID, mBuilder.build());
		} else {
			mNotificationManager.notify(ALARM_NOTI_ID, mBuilder.build());
		}
	}

	/**
	 * Leaves the foreground state under the same settings test that showNotification used to enter
	 * it. The settings are read again here rather than remembered.
	 */
	public void stopNotification(Context context) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(NOTIFICATION_SERVICE);

		mNotificationManager.cancel(ALARM_NOTI_ID);
		if (setting.getShowNoti() && setting.getAvoidStopServiceButton()) {
			stopForeground(true);
		}
	}

	/**
	 * Uses its own id, so it never replaces the recording notification. It cancels itself when
	 * tapped.
	 */
	@SuppressLint("NewApi")
	public void showWarningNotification(Context context, String title,
			String contents) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_noti_phone)
				.setContentTitle(title)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(contents))
				.setContentText(contents);

		Intent notificationIntent = new Intent(context, IntroActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(contentIntent);

		mNotificationManager.notify(WARNING_NOTI_ID, mBuilder.build());
	}

	public void stopWarningNotification(Context context) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(NOTIFICATION_SERVICE);

		mNotificationManager.cancel(WARNING_NOTI_ID);
	}

	/**
	 * Reports true unless the package manager throws NameNotFoundException for the name.
	 */
	private boolean isInstalledApplication(String packagename) {
		PackageManager packageManager = getPackageManager();
		boolean installed = true;

		try {
			packageManager.getApplicationInfo(packagename, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}

		return installed;
	}

	/**
	 * Creates the account manager on each call and hands it to a new upload thread, so no Dropbox
	 * work runs on the caller's thread.
	 */
	private void syncDropbox() {
		mDbxAcctMgr = DbxAccountManager.getInstance(getApplicationContext(), "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");

		DropboxUploadThread dropboxThread = new DropboxUploadThread();
		dropboxThread.setDbxAccountManager(mDbxAcctMgr);
		dropboxThread.start();
	}
	
	private void syncGoogleDrive() {
		GoogleDriveUpload googleDriveThread = new GoogleDriveUpload();
		googleDriveThread.start();
	}

	/**
	 * Each run holds a class-level lock, so overlapping Dropbox uploads run one after another. A
	 * local file counts as uploaded when a root entry has the same name and byte length.
	 */
	private class DropboxUploadThread extends Thread {
		private DbxAccountManager mDbxAcctMgr;

		private void setDbxAccountManager(DbxAccountManager mgr) {
			this.mDbxAcctMgr = mgr;
		}

		@Override
		public void run() {
			try {
				synchronized (DropboxUploadThread.class) {
					boolean uploadDescFile = setting.getUploadDescFile();

					boolean show = setting.getShowNoti();
					if (show) {
						showNotification(
								CallRecordService.this,
								getString(R.string.app_name),
								getString(R.string.upload_dropbox), false);
					}

					// With no linked account nothing is uploaded and the service is not stopped
					// here, though the notification is still cleared.
					if (mDbxAcctMgr.hasLinkedAccount()) {
						DbxFileSystem dbxFs = DbxFileSystem
								.forAccount(mDbxAcctMgr.getLinkedAccount());
						List<DbxFileInfo> entries = dbxFs
								.listFolder(DbxPath.ROOT);

						File dirf = new File(Environment
								.getExternalStorageDirectory().getPath()
								+ "/"
								+ setting.getSaveFolder());
						Utils utils = new Utils();
						String[] fileList = utils.getList(dirf);

						for (int i = 0; fileList != null && i < fileList.length; i++) {
							boolean uploaded = false;
							// .desc files are skipped unless the upload-desc setting is on.
							if (uploadDescFile
									|| !fileList[i].endsWith(".desc")) {
								for (int k = 0; k < entries.size(); k++) {
									File localFile = new File(dirf, fileList[i]);
									File dbf = new File(
											entries.get(k).path.getName());

									if (Global.Debug) {
										Log.d("CallRecordService", "Name: "
												+ fileList[i] + ", "
												+ dbf.getName());
										if (fileList[i].equals(dbf.getName())) {
											Log.d("CallRecordService",
													"Size: "
															+ localFile
																	.length()
															+ ", "
															+ entries
																	.get(k).size);
										}
									}

									if (fileList[i].equals(dbf.getName())
											&& localFile.length() == entries
													.get(k).size) {
										uploaded = true;
									}
								}
								if (!uploaded) {
									File srcf = new File(dirf, fileList[i]);
									if (srcf.exists()) {
										doDropbox(srcf);
									}
								}
							}
						}

						// Stops the service only while the phone is idle, so a call that began
						// during the upload keeps the service alive.
						int curCallState = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
								.getCallState();
						if (curCallState == TelephonyManager.CALL_STATE_IDLE) {
							stopSelf();
						}
					}

					stopNotification(CallRecordService.this);
				}
			} catch (DbxException.Unauthorized unauthorized) {
				unauthorized.printStackTrace();
			} catch (DbxException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Copies the file in 1 KB chunks to a new file of the same name in the Dropbox root, and
		 * does nothing if that path already exists. The write stream is closed before the DbxFile.
		 * An IOException is only logged, in debug builds.
		 */
		private void doDropbox(File srcFile) {
			if (Global.Debug) {
				Log.d("CallRecordService", "Dropbox Sync API Version 3.1.2\n");
			}

			try {
				DbxPath backupPath = new DbxPath(DbxPath.ROOT, srcFile.getName());

				// Create a DbxFileSystem for synchronized file access.
				DbxFileSystem dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr
						.getLinkedAccount());
				if (!dbxFs.exists(backupPath)) {
					DbxFile backupFile = dbxFs.create(backupPath);
					try {
						FileInputStream fis = new FileInputStream(srcFile);
						FileOutputStream newfos = backupFile
								.getWriteStream();
						int totalReadCount = 0;
						int readcount = 0;
						byte[] buffer = new byte[1024];
						while (true) {
							readcount = fis.read(buffer, 0, buffer.length);
							if (readcount == -1) {
								break;
							}
							newfos.write(buffer, 0, readcount);

							totalReadCount = totalReadCount + readcount;
							if (Global.Debug) {
								Log.d("CallRecordService",
										srcFile.getName() + ": "
												+ totalReadCount / 1024);
							}
						}
						newfos.close();
						fis.close();
					} finally {
						backupFile.close();
					}

					if (Global.Debug) {
						Log.d("CallRecordService", "\nCreated new file '" + backupPath
								+ "'.\n");
					}
				}
			} catch (IOException e) {
				if (Global.Debug) {
					Log.d("CallRecordService", "Dropbox test failed: " + e);
				}
			}
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		if (Global.Debug) {
			Log.e("CallRecordService", "onConnected");
		}

		// Starts the Drive chain. Every later step runs from a result callback.
		checkGoogleDriveFolder();
	}

	/**
	 * Only logs. No retry is attempted.
	 */
	@Override
	public void onConnectionSuspended(int i) {
		if (Global.Debug) {
			Log.e("CallRecordService", "onConnected");
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		if (Global.Debug) {
			Log.e("CallRecordService", "onConnectionFailed");
		}
	}

	private class GoogleDriveUpload extends Thread {
		public void run() {
			super.run();

			try {
				synchronized (GoogleDriveUpload.class) {
					// The class-level lock serializes building and connecting the client. The work
					// continues in the onConnected callback. The last upload's client is released first.
					if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
					mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext()).
							addApi(Drive.API).addScope(Drive.SCOPE_FILE).
							addConnectionCallbacks(CallRecordService.this).
							addOnConnectionFailedListener(CallRecordService.this).
							build();
					mGoogleApiClient.connect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lists the Drive root so childrenRetrievedCallback can look for the recorder folder by title.
	 */
	private void checkGoogleDriveFolder() {
		try {
			Drive.DriveApi.getRootFolder(mGoogleApiClient).
			listChildren(mGoogleApiClient).
			setResultCallback(childrenRetrievedCallback);
		} catch (Exception e) {
			if (Global.Debug) {
				Log.d("CallRecordService", "GoogleDrive test failed: " + e);
			}
		}
	}

	ResultCallback<DriveApi.MetadataBufferResult> childrenRetrievedCallback = new
			ResultCallback<DriveApi.MetadataBufferResult>() {
		@Override
		public void onResult(DriveApi.MetadataBufferResult result) {
			if (!result.getStatus().isSuccess()) {
				if (Global.Debug) {
					Log.d("CallRecordService", "Problem while retrieving files");
				}
				return;
			}

			MetadataBuffer buffer = result.getMetadataBuffer();
			for (int i=0;i<buffer.getCount();i++) {
				Metadata m = buffer.get(i);
				if (SMART_AUTO_CALL_RECORDER_GOOGLE_FOLDER.equalsIgnoreCase(m.getTitle())) {
					mRecorderFolderDriveId = m.getDriveId();
					break;
				}
			}
			buffer.release();

			// SmartAutoCallRecorderPro 폴더 생성
			if (mRecorderFolderDriveId == null) {
				// When the create succeeds, folderCreatedCallback stores the new folder's id and
				// lists it.
				MetadataChangeSet changeSet = new MetadataChangeSet.Builder().
						setTitle(SMART_AUTO_CALL_RECORDER_GOOGLE_FOLDER).
						build();
				Drive.DriveApi.getRootFolder(mGoogleApiClient).
				createFolder(mGoogleApiClient, changeSet).
				setResultCallback(folderCreatedCallback);
			}
			getFileListRecorderFolder();
		}
	};

	ResultCallback<DriveFolder.DriveFolderResult> folderCreatedCallback = new
			ResultCallback<DriveFolder.DriveFolderResult>() {
		@Override
		public void onResult(DriveFolder.DriveFolderResult result) {
			if (!result.getStatus().isSuccess()) {
				if (Global.Debug) {
					Log.d("CallRecordService", "Error while trying to create the folder");
				}
			} else {
				if (Global.Debug) {
					Log.d("CallRecordService", "Created a folder: " + 
							result.getDriveFolder().getDriveId());
				}

				mRecorderFolderDriveId = result.getDriveFolder().getDriveId();
				getFileListRecorderFolder();
			}
		}
	};

	private void getFileListRecorderFolder() {
		try {
			// Any exception here, such as one from building the request, is logged in debug builds
			// only and ends the chain.
			Drive.DriveApi.getFolder(mGoogleApiClient, mRecorderFolderDriveId).
			listChildren(mGoogleApiClient).
			setResultCallback(recordFolderChildrenRetrievedCallback);
		} catch (Exception e) {
			if (Global.Debug) {
				Log.d("CallRecordService", "GoogleDrive test failed: " + e);
			}
		}
	}

	ResultCallback<DriveApi.MetadataBufferResult> recordFolderChildrenRetrievedCallback = new
			ResultCallback<DriveApi.MetadataBufferResult>() {
		@Override
		public void onResult(DriveApi.MetadataBufferResult result) {
			if (!result.getStatus().isSuccess()) {
				if (Global.Debug) {
					Log.d("CallRecordService", "Problem while retrieving files");
				}
				return;
			}

			// Kept in a field because uploadFileToGoogleDrive reads it. That call must finish its
			// comparison before the release below, which frees the buffer.
			mRecordFolderMetaBuffer = result.getMetadataBuffer();

			// list folder contents in debug builds
			if (Global.Debug) {
				for (int i = 0; i < mRecordFolderMetaBuffer.getCount(); i++) {
					Log.d("CallRecordService", "Record Folder: " + mRecordFolderMetaBuffer.get(i).getTitle());
				}
			}

			// upload contents
			uploadFileToGoogleDrive();
			mRecordFolderMetaBuffer.release();
		}
	};

	/**
	 * Queues each local file that has no child in the recorder folder with the same name and size
	 * that is not trashed. A trashed copy with matching name and size therefore does not count,
	 * and the file is queued again.
	 */
	private void uploadFileToGoogleDrive() {
		boolean uploadDescFile = setting.getUploadDescFile();

		boolean show = setting.getShowNoti();
		if (show) {
			showNotification(
					CallRecordService.this,
					getString(R.string.app_name),
					getString(R.string.upload_googledrive), false);
		}

		File dirf = new File(Environment
				.getExternalStorageDirectory().getPath()
				+ "/"
				+ setting.getSaveFolder());
		Utils utils = new Utils();
		String[] fileList = utils.getList(dirf);

		if (mUploadFiles == null) {
			mUploadFiles = new ArrayList<File>();
		}

		for (int i = 0; fileList != null && i < fileList.length; i++) {
			boolean uploaded = false;
			if (uploadDescFile
					|| !fileList[i].endsWith(".desc")) 
			{
				for (int k = 0; k < mRecordFolderMetaBuffer.getCount(); k++) {
					Metadata data = mRecordFolderMetaBuffer.get(k);
					File localFile = new File(dirf, fileList[i]);
					File driveFile = new File(data.getTitle());

					if (Global.Debug) {
						Log.d("CallRecordService", "Name: " + fileList[i] + ", "
								+ driveFile.getName());
						if (fileList[i].equals(driveFile.getName())) {
							Log.d("CallRecordService", "Size: " + localFile.length() + ", "
									+ data.getFileSize());
						}
					}

					if (fileList[i].equals(driveFile.getName()) 
							&& data.getFileSize() == localFile.length()
							&& !data.isTrashed()) 
					{
						uploaded = true;
					}
				}
				
				if (!uploaded) {
					File srcf = new File(dirf, fileList[i]);
					if (srcf.exists()) {
						mUploadFiles.add(srcf);
					}
				}
			}
		}

		// Requests one new contents object per queued file. fileCallback requests the next one
		// after each successful create, so files go up one at a time.
		if (mUploadFiles.size() > 0) {
			Drive.DriveApi.newDriveContents(mGoogleApiClient).setResultCallback(driveContentsCallback);
		} else {
			stopNotification(CallRecordService.this);

			int curCallState = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
					.getCallState();
			if (curCallState == TelephonyManager.CALL_STATE_IDLE) {
				stopSelf();
			}
		}
	}

	/**
	 * Takes the head of the queue and copies it on a new thread, keeping the blocking file read
	 * off the callback's thread.
	 */
	private final ResultCallback<DriveApi.DriveContentsResult> driveContentsCallback = new
			ResultCallback<DriveApi.DriveContentsResult>() {
		@Override
		public void onResult(DriveApi.DriveContentsResult result) {
			if (!result.getStatus().isSuccess()) {
				if (Global.Debug) {
					Log.e("CallRecordService", "Error while trying to create new file contents");
				}
				return;
			}

			final DriveContents driveContents = result.getDriveContents();

			if (mUploadFiles.size() > 0) {
				File uploadFile = mUploadFiles.remove(0);
				GoogleDriveUploadThread googleDriveThread = new GoogleDriveUploadThread();
				googleDriveThread.setGoogleApiClient(mGoogleApiClient);
				googleDriveThread.setUploadFile(uploadFile);
				googleDriveThread.setDriveContents(driveContents);
				googleDriveThread.start();
			}
		}
	};

	/**
	 * Has its own client field, set by the callback, which shadows the service's field of the same
	 * name.
	 */
	private class GoogleDriveUploadThread extends Thread {
		private GoogleApiClient mGoogleApiClient;
		private File mUploadFile;
		private DriveContents driveContents;

		public void setGoogleApiClient(GoogleApiClient client) {
			this.mGoogleApiClient = client;
		}

		public void setUploadFile(File file) {
			this.mUploadFile = file;
		}

		public void setDriveContents(DriveContents contents) {
			this.driveContents = contents;
		}

		@Override
		public void run() {
			try {
				doGoogleDrive(mUploadFile, driveContents);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Streams the file into the Drive contents in 1 KB chunks, then creates a starred file
		 * with the local name in the recorder folder. On an IOException no file is created and no
		 * further contents are requested, so the chain stops there.
		 */
		private synchronized void doGoogleDrive(File srcFile, final DriveContents driveContents) {
			try {
				if (Global.Debug) {
					Log.d("CallRecordService", "doGoogleDrive: " + srcFile.getName());
				}

				FileInputStream fis = new FileInputStream(srcFile);
				OutputStream outputStream = driveContents.getOutputStream();

				int totalReadCount = 0;
				int readcount = 0;
				byte[] buffer = new byte[1024];
				while (true) {
					readcount = fis.read(buffer, 0, buffer.length);
					if (readcount == -1) {
						break;
					}
					outputStream.write(buffer, 0, readcount);

					totalReadCount = totalReadCount + readcount;
					if (Global.Debug) {
						Log.d("CallRecordService", srcFile.getName() + ": " + totalReadCount / 1024);
					}
				}
				outputStream.close();
				fis.close();

				MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
						.setTitle(srcFile.getName())
						.setStarred(true)
						.build();
				DriveFolder folder = Drive.DriveApi.getFolder(mGoogleApiClient, mRecorderFolderDriveId);
				folder.createFile(mGoogleApiClient, changeSet, driveContents)
						.setResultCallback(fileCallback);
			} catch (IOException e) {
				Log.e("CallRecordService", e.getMessage());
			}
		}
	}

	/**
	 * After a failure the chain stops and the remaining files stay in mUploadFiles. A success
	 * either requests contents for the next file or, once the queue is empty, clears the
	 * notification and stops the service if the phone is idle.
	 */
	private final ResultCallback<DriveFolder.DriveFileResult> fileCallback = new
			ResultCallback<DriveFolder.DriveFileResult>() {
		@Override
		public void onResult(DriveFolder.DriveFileResult result) {
			if (!result.getStatus().isSuccess()) {
				if (Global.Debug) {
					Log.e("CallRecordService", "Error while trying to create the file");
				}
			} else {
				if (Global.Debug) {
					Log.d("CallRecordService", "Created a file with content: " + result.getDriveFile().getDriveId());
				}

				if (mUploadFiles.size() > 0) {
					Drive.DriveApi.newDriveContents(mGoogleApiClient).setResultCallback(driveContentsCallback);
				} else {
					stopNotification(CallRecordService.this);

					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					int curCallState = tm.getCallState();
					if (curCallState == TelephonyManager.CALL_STATE_IDLE) {
						stopSelf();
					}
				}
			}
		}
	};

	/**
	 * isFinish works both as a cancel flag, set by stop paths, and as a done flag, set at the end
	 * of run. onStartCommand and the rollover listener create a new start thread only once it is
	 * true.
	 */
	private class CallStartRecordThread extends Thread {
		private boolean isFinish = false;
		private boolean skipDelayTime = false;

		public boolean isFinish() {
			return isFinish;
		}

		public void setFinish(boolean finish) {
			isFinish = finish;
		}

		public void setSkipDelayTime(boolean skip) {
			this.skipDelayTime = skip;
		}

		@Override
		public void run() {
			try {
				// A delay setting of 0 waits 200 ms, a positive value waits that many seconds (3
				// gives 3000 ms), and a negative value does not wait at all.
				if (!skipDelayTime) {
					int delayTime = setting.getDelayTime();
					if (delayTime == 0) {
						sleep(200);
					} else if (delayTime > 0) {
						sleep(delayTime * 1000);
					}
				}
				// Checked after the wait, so a stop that arrives during the delay prevents
				// recording entirely.
				if (isFinish) {
					return;
				}

				startRecording();
				mHandler.post(new Runnable() {
					public void run() {
						boolean show = setting.getShowNoti();
						if (show) {
							showNotification(CallRecordService.this,
									getString(R.string.app_name),
									getString(R.string.recording), true);
						}

						// Shows a warning when both packages are installed.
						boolean normalAppInstalled = isInstalledApplication("com.dormeno.callrecorder");
						boolean proAppInstalled = isInstalledApplication("com.dormeno.callrecorderpro");
						if (normalAppInstalled && proAppInstalled) {
							showWarningNotification(
									CallRecordService.this,
									getString(R.string.warning_all_installed_title),
									getString(R.string.warning_all_installed_contents));
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.post(new Runnable() {
					public void run() {
						// The error toast is shown only when at least one call is being tracked.
						if (connectedCalls.size() >= 1) {
							Toast.makeText(
									CallRecordService.this,
									getString(R.string.recording_error),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			isFinish = true;
		}
	}

	/**
	 * forceStopService true, the default, is a final stop: it clears the calls, may open the menu
	 * and may stop the service. False is used for a segment rollover, keeping the calls and the
	 * segment count.
	 */
	private class CallStopRecordThread extends Thread {
		private boolean isFinish = false;
		private boolean forceStopService = true;
		private FinishListener finishListener;
		private boolean uploadProcess = false;

		public boolean isFinish() {
			return isFinish;
		}

		public void setFinish(boolean finish) {
			isFinish = finish;
		}

		public boolean isForceStopService() {
			return forceStopService;
		}

		public void setForceStopService(boolean stop) {
			this.forceStopService = stop;
		}

		public void setFinishListener(FinishListener listener) {
			this.finishListener = listener;
		}

		@Override
		public void run() {
			try {
				stopNotification(CallRecordService.this);
				boolean processWrite = true;

				// No recorder means nothing was being recorded in this session, for example
				// because recording is disabled or the recorder was already stopped, so no rename
				// or rows follow.
				if (mediaRecorder == null) {
					processWrite = false;
				}
				stopRecording();

				if (setting.isRecordEnable() && connectedCalls != null && processWrite) {
					long endTime = System.currentTimeMillis();

					// Rebuilds the name the start paths used, from the first call's start time.
					// The rollover listener increments divisionCount only after this thread
					// finishes, so the count here still matches the segment just closed, e.g.
					// "<time>_1th.mp4".
					SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
					Date currentTime = new Date();
					long startTime = System.currentTimeMillis();
					if (connectedCalls.size() > 0) {
						startTime = connectedCalls.get(0).startTime;
					}
					currentTime.setTime(startTime);
					String mTime = mSimpleDateFormat.format(currentTime);

					if (setting.getDivisionSize() != 0) {
						mTime = mTime + "_" + divisionCount + "th";
					}

					String filePath = setting.getSaveFolder() + "/" + mTime;
					if (!setting.getDeleteFileExtension()) {
						filePath = filePath + file_exts[currentFormat];
					}

					// Adds "_" plus the numbers of all calls, separated by commas, before the
					// extension. Example: calls "111" and "222" in MP4 give "<time>_111,222.mp4".
					// The renamed path, relative to external storage, is what gets stored.
					if (setting.getAddPhonenumberToFile()) {
						File oldF = new File(Environment.getExternalStorageDirectory().getPath() + "/"
								+ filePath);
						if (oldF.exists()) {
							String newFilePath = setting.getSaveFolder()
									+ "/" + mTime;

							String suffix = "_";
							for (int i = 0; i < connectedCalls.size(); i++) {
								suffix = suffix + (i > 0 ? "," : "") + connectedCalls.get(i).phoneNumber;
							}
							newFilePath = newFilePath + suffix;

							if (!setting.getDeleteFileExtension()) {
								newFilePath = newFilePath + file_exts[currentFormat];
							}

							File newF = new File(Environment.getExternalStorageDirectory().getPath() + "/"
									+ newFilePath);

							oldF.renameTo(newF);
							filePath = newFilePath;
						}
					}

					// Each call gets its own row but shares the end time and file path, which is
					// why autoDelete checks how many rows point at a file.
					for (int i = 0; i < connectedCalls.size(); i++) {
						connectedCalls.get(i).endTime = endTime;
						connectedCalls.get(i).filePath = filePath;
					}
					addRecordToDb(connectedCalls);
					FileManagerUtils.createRecordToDescFile(connectedCalls);

					// upload process 
					if (!Global.Free && setting.getDropbox()) {
						syncDropbox();
						uploadProcess = true;
					} else if ((Global.Free && !installedClubnow) || !setting.getGoogleDrive()) {
						if (Global.Free && !installedClubnow && setting.getGoogleDrive()) {
							mHandler.post(new Runnable() {
								public void run() {
									showWarningNotification(
											CallRecordService.this,
											getString(R.string.set_googledrive_fail),
											getString(R.string.clubnow_install_support));
								}
							});
						}
					} else {
						syncGoogleDrive();
						uploadProcess = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(CallRecordService.this,
								getString(R.string.recording_error),
								Toast.LENGTH_SHORT).show();
					}
				});
				// Drops the reference so the next start builds a new recorder.
				if (mediaRecorder != null) {
					mediaRecorder = null;
				}
			}
			// Set before the cleanup below, so onStartCommand or the info listener may already
			// create another stop thread while this one finishes.
			isFinish = true;

			if (connectedCalls != null && forceStopService) {
				// Copied because connectedCalls is cleared right after the menu intent is built.
				ArrayList<CallRecordInfo> calls = new ArrayList<CallRecordInfo>();
				for (int i = 0; i < connectedCalls.size(); i++) {
					calls.add(connectedCalls.get(i));
				}

				if (setting.getDisplayMenu()) {
					Intent i = new Intent(getApplicationContext(), MenuDialogActivity.class);
					i.putParcelableArrayListExtra("calls", calls);
					
					PendingIntent activity = PendingIntent.getActivity(getApplicationContext(), 0,
							i, PendingIntent.FLAG_UPDATE_CURRENT);
					try {
						activity.send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				}
				connectedCalls.clear();
				divisionCount = 1;
			}

			// Runs after every stop. checkAutoDelete itself limits deletion to once per day.
			checkAutoDelete();

			sendUpdateCallRecordAction();

			// Only a final stop that started no upload stops the service here. The upload paths
			// stop it themselves when they finish.
			if (forceStopService && !uploadProcess) {
				int curCallState = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
						.getCallState();
				if (curCallState == TelephonyManager.CALL_STATE_IDLE) {
					stopSelf();
				}
			}

			// Called last, after cleanup and the broadcast, so a rollover's next segment starts
			// only once the previous one is fully written.
			if (finishListener != null) {
				finishListener.finish();
			}
		}
	}

	/**
	 * Runs autoDelete at most once per Julian day, stored in the settings, and never when the
	 * period is 0. Example: index 1 gives 7 days, so records that started more than 604,800,000 ms
	 * ago are removed.
	 */
	private void checkAutoDelete() {
		Time t = new Time();
		int julianDay = Time.getJulianDay(System.currentTimeMillis(), t.gmtoff);
		int lastJulianDay = setting.getAutoDeleteCheckDay();

		long periodMils = getDeletePeriod();
		long startMils = 0;

		if (periodMils != 0 && lastJulianDay != julianDay) {
			setting.setAutoDeleteCheckDay(julianDay);
			startMils = System.currentTimeMillis() - periodMils;
			autoDelete(startMils);
		}
	}

	/**
	 * Maps the setting index to days: 1→7, 2→14, 3→21, 4→31, 5→62, 6→93, 7→186, 8→365. Index 0 or
	 * any other value gives 0, which turns deletion off. The long literal keeps the product from
	 * overflowing int; 365 days is 31,536,000,000 ms.
	 */
	private long getDeletePeriod() {
		long periodMils = 0;
		int selectIndex = setting.getDeletePeriodType();

		if (selectIndex == 0) {
			periodMils = 0;
		} else if (selectIndex == 1) {
			periodMils = 1000l * 60 * 60 * 24 * 7;
		} else if (selectIndex == 2) {
			periodMils = 1000l * 60 * 60 * 24 * 14;
		} else if (selectIndex == 3) {
			periodMils = 1000l * 60 * 60 * 24 * 21;
		} else if (selectIndex == 4) {
			periodMils = 1000l * 60 * 60 * 24 * 31;
		} else if (selectIndex == 5) {
			periodMils = 1000l * 60 * 60 * 24 * 62;
		} else if (selectIndex == 6) {
			periodMils = 1000l * 60 * 60 * 24 * 93;
		} else if (selectIndex == 7) {
			periodMils = 1000l * 60 * 60 * 24 * 186;
		} else if (selectIndex == 8) {
			periodMils = 1000l * 60 * 60 * 24 * 365;
		}

		return periodMils;
	}

	/**
	 * Removes only unstarred records whose start time is before startMils. Each matching database
	 * row is deleted whether or not its files were.
	 */
	private void autoDelete(long startMils) {
		CallDbAdapter callDbAdapter = new CallDbAdapter(getApplicationContext());
		callDbAdapter.open();
		ArrayList<CallRecordInfo> callList = getAllCallRecord();
		for (int i = 0; i < callList.size(); i++) {
			CallRecordInfo info = callList.get(i);
			if (info.starChecked == 0 && info.startTime < startMils) {
				if (Global.Debug) {
					Log.d("CallRecordService", "autoDelete");
				}
				Cursor cursor = callDbAdapter.fetchRecordByFilePath(info.filePath);
				// Several calls can share one file, so the audio and desc files are removed only when
				// at most one row still points to them. The row is always removed.
				if (cursor.getCount() <= 1) {
					String filePath = Environment.getExternalStorageDirectory().getPath() + "/"
							+ info.filePath;
					File file = new File(filePath);

					if (file.exists()) {
						file.delete();
					}

					String descFilePath = Environment.getExternalStorageDirectory().getPath() + "/"
							+ info.filePath + ".desc";
					File descFile = new File(descFilePath);

					if (descFile.exists()) {
						descFile.delete();
					}
				} else {
					if (Global.Debug) {
						Log.d("CallRecordService", "delete not ok file: " + cursor.getCount());
					}
				}
				cursor.close();

				callDbAdapter.deleteRecord(info.rawId);
			}
		}
		callDbAdapter.close();
	}

	/**
	 * Reads the columns by position 0 to 7, so this order must match the column order
	 * fetchAllRecord returns. On any exception, the records read so far are returned.
	 */
	private ArrayList<CallRecordInfo> getAllCallRecord() {
		ArrayList<CallRecordInfo> callList = new ArrayList<CallRecordInfo>();
		CallDbAdapter callDbAdapter = new CallDbAdapter(getApplicationContext());
		callDbAdapter.open();

		try {
			Cursor cursor = callDbAdapter.fetchAllRecord();
			int count = cursor.getCount();
			if (count > 0) {
				do {
					if (cursor == null) {
						break;
					}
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
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		callDbAdapter.close();

		return callList;
	}

}
