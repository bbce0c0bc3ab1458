/*
 * A settings screen for the call recorder. Each stored preference lives in a Setting object that
 * onCreate loads into its views through the update methods, and each click handler writes the
 * user's change back and re-runs the matching update method. Dropbox and Google Drive uploads
 * can't both be on: turning either one on, after it links or connects, starts CallRecordService
 * with the "dropbox_upload" command. A screen lock can be set only once an email address is
 * stored, and a numeric password is saved encrypted and Base64-encoded. onCreate also asks the
 * server for a recommended wallpaper through Volley and shows the first result with Picasso, while
 * onActivityResult handles the Dropbox link, Drive resolution and album pick flows by request
 * code.
 */
package com.dormeno.callrecorderpro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.dropbox.sync.android.DbxAccountManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.squareup.picasso.Picasso;
import com.dormeno.callrecorderpro.config.Base64;
import com.dormeno.callrecorderpro.config.SecretPassword;
import com.dormeno.callrecorderpro.config.Setting;
import com.dormeno.callrecorderpro.info.WallpaperInfomation;
import com.dormeno.callrecorderpro.protocol.GetNewWallpaperRequest;
import com.dormeno.callrecorderpro.protocol.ResponseListener;
import com.dormeno.callrecorderpro.protocol.ResponseMessage;
import com.dormeno.callrecorderpro.service.CallRecordService;
import com.dormeno.callrecorderpro.utils.FileManagerUtils;
import com.dormeno.callrecorderpro.utils.ImageUtil;
import com.dormeno.callrecorderpro.volley.VolleyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the GoogleApiClient callbacks so the Drive client built in onCreate reports back
 * here, and onConnected is the only place that turns the Drive upload setting on.
 */
public class SettingActivity extends ActionBarActivity implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {
    private Toolbar mToolbar;
    /**
     * Shared preference store that every update method reads and every click handler writes. It is
     * created in onCreate before any update method runs, so every handler depends on onCreate
     * having run first.
     */
    private Setting setting;

    /**
     * Created only when Global.Free is false, so it stays null in the free build; every Dropbox
     * path checks Global.Free before calling it.
     */
    private DbxAccountManager mDbxAcctMgr;
    /**
     * The three request codes tell apart the Dropbox link, Drive resolution and album pick results
     * in onActivityResult, so they must stay distinct.
     */
    private static final int REQUEST_LINK_TO_DBX = 0;
    private static final int RESOLVE_CONNECTION_REQUEST_CODE = 1;
    private static final int PICK_FROM_ALBUM = 2;
    /**
     * Built in onCreate but connected only when the user enables Drive or after a resolution
     * succeeds; onDestroy disconnects it.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Created by onFileSyncClick, handed to FileManagerUtils.syncFile on the worker thread,
     * dismissed on the UI thread, and dismissed again by onDestroy if it is still showing.
     */
    private ProgressDialog progressDialog;
    /**
     * First wallpaper from the server response; it stays null until getWallpapersListener gets a
     * non-empty list.
     */
    private WallpaperInfomation mRecommendWallpaper;
    /**
     * Volley queue taken from the VolleyManager singleton and used for the wallpaper request.
     */
    private RequestQueue mRequestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Registering the toolbar makes getSupportActionBar return a bar backed by it; without
        // this the null check below would skip the up button setup.
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The home/up button goes to onOptionsItemSelected's else branch, which finishes the
            // activity with the back slide animation.
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Must come before the update calls below, since each one reads from setting.
        setting = new Setting(getApplicationContext());

        if (!Global.Free) {
            // Only the paid build gets a Dropbox account manager; the free build never reaches
            // code that uses it.
            mDbxAcctMgr = DbxAccountManager.getInstance(getApplicationContext(), "YOUR_DROPBOX_APP_KEY","YOUR_DROPBOX_APP_SECRET");
        }

        // Only built here; connect() is called later, so no Drive sign-in happens just by opening
        // the screen.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Each update method reads one stored value from setting into its view. They don't depend
        // on each other, so their order only matters relative to creating setting above.
        updateFileFormatView();
        updateSourceTypeView();
        updateDelayTimeView();
        updateDivisionSizeView();
        updateDeletePeriodTypeView();
        updateScreenLock();
        updateNotificationSet();
        updateAvoidStopServiceButton();
        updateDisplayMenuSet();
        updateDropboxSet();
        updateGoogleDriveSet();
        updateUploadDescFile();
        updateFileExtensionSet();
        updateAddPhonenumberToFileSet();
        updateEmailAddressView();
        updateLockImageView();
        updateRecommendImageView();
        updateSaveFolderView();
        updateUseLaunchByDefault();

        // The buy-pro entry shows only in the free build.
        if (Global.Free) findViewById(R.id.buy_proverson).setVisibility(View.VISIBLE);
        else findViewById(R.id.buy_proverson).setVisibility(View.GONE);

        // The queue comes from the VolleyManager singleton, so this activity shares it rather than
        // owning one.
        if (mRequestQueue == null) {
            mRequestQueue = VolleyManager.getInstance().getRequestQueue();
        }

        // Starts the wallpaper request at creation; the reply arrives in getWallpapersListener,
        // which checks isFinishing before touching views.
        GetNewWallpaperRequest getWallpaperRequest = new GetNewWallpaperRequest(this.getApplicationContext());
        getWallpaperRequest.setTag(0);
        getWallpaperRequest.request(mRequestQueue, getWallpapersListener, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The sync dialog may still be up if the activity is destroyed mid-sync, so it is
        // dismissed here to keep its window from outliving the activity.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        // Releases the Drive connection opened by onSaveGoogleDriveClick or after a resolution.
        mGoogleApiClient.disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Coming back from SetPatternActivity, started by showSelectScreenLock, passes through
        // here, so the lock checkbox is re-read from the stored password each time the screen
        // returns.
        updateScreenLock();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_settings does nothing and returns true; any other item, including home/up,
        // finishes the screen with the left slide.
        boolean ret = true;
        int id = item.getItemId();

        if (id == R.id.action_settings) {
        } else {
            finish();
            overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
            // Still delegates to the superclass after finishing, and returns whatever it reports.
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Uses the same reverse slide as up navigation, so both ways out look alike.
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Drive is marked enabled only once a connection succeeds, so a failed or cancelled
        // connect leaves the setting false.
        setting.setGoogleDrive(true);
        // A cloud target is now on, so the upload-desc checkbox becomes enabled.
        updateUploadDescFile();

        Toast.makeText(this, R.string.connect_googledrive, Toast.LENGTH_LONG).show();
        // Starts CallRecordService through a PendingIntent with the "dropbox_upload" command, the
        // same command the Dropbox paths send. Request code 0 with FLAG_UPDATE_CURRENT reuses one
        // pending intent and refreshes its extras.
        Intent i = new Intent();
        i.setClass(this,CallRecordService.class);
        i.putExtra("record_cmd","dropbox_upload");
        PendingIntent pi = PendingIntent.getService(this,0,i,PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pi.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }

        if (Global.Debug) Log.d("SettingActivity","onConnected");

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A resolvable failure starts the platform's resolution screen. Its result returns to
        // onActivityResult under RESOLVE_CONNECTION_REQUEST_CODE, where RESULT_OK retries
        // connect().
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, RESOLVE_CONNECTION_REQUEST_CODE);
            } catch (IntentSender.SendIntentException e) {
            }
        } else {
            // With no resolution, the user gets a toast plus the Play services error dialog for
            // the error code.
            Toast.makeText(this, R.string.set_googledrive_fail, Toast.LENGTH_LONG).show();
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(),this,RESOLVE_CONNECTION_REQUEST_CODE).show();
        }
    }

    public void onNoticeClick(View v) {

        // The current locale's language code, lowercased, becomes the lang query value; for
        // example an English locale yields "en".
        Configuration config = getResources().getConfiguration();
        String lang = config.locale.getLanguage().toLowerCase();

        String url = String.format("http://recorder.example/app/sett/notice/list.ncn?lang=%s",lang);
        // NoticeActivity receives the page address and the title as extras named "url" and
        // "title".
        Intent intent = new Intent();
        intent.setClass(this, NoticeActivity.class);
        intent.putExtra("url",url);
        intent.putExtra("title", getString(R.string.notice));

        startActivity(intent);

        // Forward navigation slides in from the right, mirroring the left slide used when leaving.
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
    }

    public void onManualClick(View v) {

        // Same flow as onNoticeClick, with the manual page and title.
        Configuration config = getResources().getConfiguration();
        String lang = config.locale.getLanguage().toLowerCase();

        String url = String.format("http://recorder.example/app/sett/manual/list.ncn?lang=%s",lang);
        Intent intent = new Intent();
        intent.setClass(this, NoticeActivity.class);
        intent.putExtra("url",url);
        intent.putExtra("title",getString(R.string.manual));

        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
    }

    public void onFileFormatClick(View v) {
        // The chosen list position is stored as the file format index as-is, so the order of
        // file_format_array must match updateFileFormatView's mapping.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.select_file_format)
                .setItems(R.array.file_format_array, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        setting.setFileFormat(which);
                        updateFileFormatView();
                    }
                }).create();
        dialog.show();
    }

    /**
     * Index 0 shows mp4 and 1 shows 3gp; any other value, including out-of-range ones, shows amr.
     */
    private void updateFileFormatView() {
        TextView tv = (TextView)findViewById(R.id.file_format);

        int fileFormatIndex = setting.getFileFormat();

        if (fileFormatIndex == 0) tv.setText(R.string.mp4);
        else if (fileFormatIndex == 1) tv.setText(R.string.gpp);
        else tv.setText(R.string.amr);
    }

    private void updateDelayTimeView() {

        TextView tv = (TextView)findViewById(R.id.delay_time);

        int delay = setting.getDelayTime();

        // Shows the stored delay followed by the seconds suffix; a stored 3 shows "3" plus the
        // R.string.secs text.
        tv.setText(delay + getString(R.string.secs));
    }

    private void updateDivisionSizeView() {

        TextView tv = (TextView)findViewById(R.id.division_size);

        int divisionSizeIndex = setting.getDivisionSize();
        // A stored 0 means no division and shows "-"; any other value shows the number plus the
        // megabyte suffix, for example 5 shows "5" plus the R.string.megabyte text.
        if (divisionSizeIndex == 0) tv.setText("-");
        else tv.setText(divisionSizeIndex + getString(R.string.megabyte));
    }

    public void onSourceTypeClick(View v) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.select_record_device)
                .setItems(R.array.source_type, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the chosen position as the source type, which
                        // updateSourceTypeView maps to a label.
                        setting.setSourceType(which);
                        updateSourceTypeView();
                    }
                }).create();
        dialog.show();
    }

    public void onDelayTimeClick(View v) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.select_delay_time)
                .setItems(R.array.time_delay_secs, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Stores the list position the user picked and refreshes the label.
                        setting.setDelayTime(which);
                        updateDelayTimeView();
                    }
                }).create();
        dialog.show();
    }

    public void onDivisionFileClick(View v) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.select_division_size)
                .setItems(R.array.record_division_size, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Stores the chosen position as the division size; position 0 is shown as
                        // "-".
                        setting.setDivisionSize(which);
                        updateDivisionSizeView();
                    }
                }).create();
        dialog.show();
    }

    public void onSaveDropboxClick(View v) {
        CheckBox cb = (CheckBox)v;

        // In the free build Dropbox can't be enabled: the box is unchecked and the method returns
        // before touching mDbxAcctMgr, which is null there.
        if (Global.Free) {
            Toast.makeText(this, R.string.not_supported_free_version,Toast.LENGTH_LONG).show();
            cb.setChecked(false);
            return;
        }

        // Dropbox and Drive can't both be on, so checking Dropbox while Drive is on undoes the
        // check.
        boolean googledrive = setting.getGoogleDrive();
        if (cb.isChecked() && googledrive) {
            Toast.makeText(this,R.string.dropbox_and_googledrive_not_use,Toast.LENGTH_LONG).show();
            cb.setChecked(false);
        } else if (cb.isChecked()) {
            // An already linked account is enabled at once and triggers an upload. Otherwise
            // startLink opens Dropbox authorization, and the setting stays off until
            // onActivityResult sees REQUEST_LINK_TO_DBX with a linked account.
            boolean isLinked = mDbxAcctMgr.hasLinkedAccount();
            if (isLinked) {
                setting.setDropbox(true);
                Toast.makeText(this, R.string.connect_dropbox, Toast.LENGTH_LONG).show();
                Intent i = new Intent();
                i.setClass(this,CallRecordService.class);
                i.putExtra("record_cmd","dropbox_upload");
                PendingIntent pi = PendingIntent.getService(this,0,i,PendingIntent.FLAG_UPDATE_CURRENT);
                try {
                    pi.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            else mDbxAcctMgr.startLink(this, REQUEST_LINK_TO_DBX);
        } else {
            // Unchecking turns Dropbox off and refreshes the upload-desc checkbox, which becomes
            // disabled if Drive is also off.
            setting.setDropbox(false);
            updateUploadDescFile();
        }

    }

    public void onSaveGoogleDriveClick(View v) {
        CheckBox cb = (CheckBox)v;

        // A null launch intent means that package isn't installed on the device.
        Intent clubnowIntent = getPackageManager().getLaunchIntentForPackage("com.dormeno.sportsclubs");

        // In the free build Drive can be checked only if that package is installed; unchecking is
        // never blocked, since the test needs isChecked.
        if (Global.Free) {
            if (cb.isChecked() && clubnowIntent == null) {
                Toast.makeText(this, getString(R.string.not_supported_free_version) + "(" + getString(R.string.clubnow_install_support) + ")" ,Toast.LENGTH_LONG).show();
                cb.setChecked(false);
                return;
            }
        }

        boolean dropbox = setting.getDropbox();
        if (cb.isChecked() && dropbox) {
            Toast.makeText(this,R.string.dropbox_and_googledrive_not_use,Toast.LENGTH_LONG).show();
            cb.setChecked(false);
        } else if (cb.isChecked()) {
            // Only starts connecting; the setting is changed in onConnected, and failures go
            // through onConnectionFailed.
            mGoogleApiClient.connect();
        } else {
            setting.setGoogleDrive(false);
            updateUploadDescFile();
        }
    }

    public void onUploadDescFileClick(View v) {
        CheckBox cb = (CheckBox)v;

        // Stores the checkbox state as-is; the box itself is enabled or disabled by
        // updateUploadDescFile.
        if (cb.isChecked()) setting.setUploadDescFile(true);
        else setting.setUploadDescFile(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on request code; codes not handled here go to the superclass.
        if (requestCode == REQUEST_LINK_TO_DBX) {
            if (resultCode == Activity.RESULT_OK) {
                // The link is checked again because RESULT_OK alone is not taken as proof of a
                // linked account; the Global.Free test keeps the null manager unused.
                if (!Global.Free &&  mDbxAcctMgr.hasLinkedAccount()) {
                    setting.setDropbox(true);
                    updateUploadDescFile();

                    Toast.makeText(this,R.string.connect_dropbox, Toast.LENGTH_LONG).show();
                    Intent i = new Intent();
                    i.setClass(this,CallRecordService.class);
                    i.putExtra("record_cmd","dropbox_upload");
                    PendingIntent pi = PendingIntent.getService(this,0,i,PendingIntent.FLAG_UPDATE_CURRENT);
                    try {
                        pi.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Any result other than RESULT_OK for the link request shows the Dropbox failure
                // toast.
                Toast.makeText(this,R.string.set_dropbox_fail, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == RESOLVE_CONNECTION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // After the user resolves the Drive problem, the connection is tried again;
                // success arrives in onConnected.
                mGoogleApiClient.connect();
            } else {
                Toast.makeText(this,R.string.set_googledrive_fail, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == PICK_FROM_ALBUM) {
            if (resultCode == Activity.RESULT_OK) {

                // The picked image's Uri is turned into a path only to confirm the image can be
                // reached; decoding and saving work from the Uri.
                Uri mImageCaptureUri = data.getData();
                String imagePath = ImageUtil.getPath(getApplicationContext(), mImageCaptureUri);

                if (  imagePath != null && imagePath.length() > 0 ) {

                    // Lock image lives at lock.jpg in internal storage, the same path
                    // updateLockImageView loads from.
                    File desFile = new File(this.getFilesDir() + "/lock.jpg");

                    // Decodes the picked image through ImageUtil.resizePicture with a 1280
                    // argument. If that returns null, the file is not rewritten and any earlier
                    // lock.jpg stays.
                    Bitmap bm = ImageUtil.resizePicture(getApplicationContext(), mImageCaptureUri, 1280);
                    if (bm != null) {
                        ImageUtil.saveBitmapToFile(bm,desFile.getAbsolutePath());
                        // The bitmap is recycled once written, since the view loads from the file
                        // and not this bitmap.
                        bm.recycle();
                    }

                    ImageView imgView = (ImageView)findViewById(R.id.lock_image);
                    // The file path never changes, so Picasso's cached copy is invalidated first;
                    // without this the old lock image would keep showing.
                    Picasso.with(getApplicationContext()).invalidate(desFile);
                    Picasso.with(getApplicationContext()).load(desFile).into(imgView);

                    // Picking an image turns the lock image on and checks its box, without the
                    // user also tapping the checkbox.
                    setting.setLockImageEnable(true);
                    CheckBox enableCheck = (CheckBox)findViewById(R.id.lock_image_set_btn);
                    enableCheck.setChecked(true);
                }
            }
        } else {
            super.onActivityResult(requestCode,resultCode,data);
        }
    }

    private void updateSourceTypeView() {

        TextView tv = (TextView)findViewById(R.id.source_type);

        int sourceTypeIndex = setting.getSourceType();

        // Index 0 shows the default source and 1 the mic; any other value shows voice call.
        if (sourceTypeIndex == 0) tv.setText(R.string.audio_src_default);
        else if (sourceTypeIndex == 1) tv.setText(R.string.audio_src_mic);
        else tv.setText(R.string.audio_src_voice_call);
    }

    public void onDeletePeriodClick(View v) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.auto_delete)
                .setItems(R.array.delete_period_type, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setting.setDeletePeriodType(which);
                        updateDeletePeriodTypeView();
                    }
                }).create();
        dialog.show();
    }

    private void updateDeletePeriodTypeView() {
        TextView tv = (TextView)findViewById(R.id.delete_period_type);

        // The stored index selects from the same string array the dialog lists. An out-of-range
        // index throws and falls back to entry 0; for example a stored 7 with four entries shows
        // the first label.
        String[] periodString = getResources().getStringArray(R.array.delete_period_type);
        int selectIndex = setting.getDeletePeriodType();
        try {
            tv.setText(periodString[selectIndex]);
        } catch(Exception e) {
            tv.setText(periodString[0]);
        }
    }

    public void onBuyProVersionClick(View v) {
        // Opens the pro app if it is installed, otherwise its store details page through a market
        // URI; the two methods below follow the same pattern.
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.dormeno.callrecorderpro");
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("market://details?id=com.dormeno.callrecorderpro"));
            startActivity(intent);
        } else {
            startActivity(intent);
        }
    }

    public void onDownloadWallpaperClick(View v) {
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.dormeno.itswallpaper");
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("market://details?id=com.dormeno.itswallpaper"));
            startActivity(intent);
        } else {
            startActivity(intent);
        }
    }

    public void onDownloadClubNowClick(View v) {
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.dormeno.sportsclubs");
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("market://details?id=com.dormeno.sportsclubs"));
            startActivity(intent);
        } else {
            startActivity(intent);
        }
    }


    public void onFileSyncClick(View v) {
        // A modal progress dialog that can't be cancelled covers the screen while SyncFileThread
        // runs, and the thread's UI-thread step dismisses it.
        progressDialog = ProgressDialog.show(this, "",getString(R.string.syncing));
        progressDialog.setCancelable(false);
        SyncFileThread thread = new SyncFileThread();
        thread.start();
    }

    /**
     * Runs the file sync off the UI thread so the progress dialog can stay responsive.
     */
    private class SyncFileThread extends Thread {
        public void run() {
            super.run();

            // The sync receives the activity, the settings, a label prefix made of the sync string
            // plus a space, and the progress dialog.
            FileManagerUtils.syncFile(SettingActivity.this, setting,getString(R.string.sync) + " ",progressDialog);
            try {
                // Waits 500 ms after the sync returns before switching back to the UI thread.
                sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Dismissing the dialog and broadcasting have to happen on the UI thread, so they are
            // posted through runOnUiThread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressDialog.dismiss();

                    // Tells receivers of the update action that the records changed after the
                    // sync.
                    sendUpdateCallRecordAction();
                }

            });
        }
    }

    public void onSaveExtensionClick(View v) {
        CheckBox cb = (CheckBox)v;

        // Stores whether saved files drop their extension, straight from the checkbox state.
        if (cb.isChecked()) setting.setDeleteFileExtension(true);
        else setting.setDeleteFileExtension(false);
    }

    public void onSetSaveFolderClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater factory = LayoutInflater.from(this);
        // The same inflated view is passed to the dialog and read in the OK handler, so the typed
        // text comes from the shown field.
        final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
        builder
                .setTitle(R.string.save_folder)
                .setView(textEntryView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText ev = (EditText)textEntryView.findViewById(R.id.edit_view);
                        String folder = ev.getText().toString();

                        // Empty input shows a toast and keeps the old folder; any non-empty text
                        // is stored unchanged.
                        if (folder.length() == 0) {
                            Toast.makeText(getApplicationContext(), getString(R.string.not_input_content),Toast.LENGTH_LONG).show();
                        } else {
                            setting.setSaveFolder(folder);
                        }

                        // The label is refreshed on OK, Cancel and back-cancel alike, so it always
                        // shows the stored folder.
                        updateSaveFolderView();
                    }
                })
                .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        updateSaveFolderView();
                    }
                })
                .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        updateSaveFolderView();
                    }
                })
                .create()
                .show();

        // Pre-filled after show() with the current folder; this works because textEntryView is the
        // view inside the shown dialog.
        EditText ev = (EditText)textEntryView.findViewById(R.id.edit_view);
        ev.setText(setting.getSaveFolder());
    }

    public void onSetAddPhonenumberClick(View v) {
        CheckBox cb = (CheckBox)v;

        // Stores whether file names get the phone number, straight from the checkbox state.
        if (cb.isChecked()) setting.setAddPhonenumberToFile(true);
        else setting.setAddPhonenumberToFile(false);
    }

    private void sendUpdateCallRecordAction() {
        // Broadcast with only an action string, so only receivers registered for that action
        // react.
        Intent intent = new Intent("com.dormeno.callrecorder.UPDATE_CALL_RECORD_ACTION");
        sendBroadcast(intent);
    }

    public void onPasswordSetClick(View v) {
        // A screen lock needs a stored email; without one, the box is unchecked and nothing else
        // changes.
        String email = setting.getEmailAddress();
        if (email == null || email.length() == 0) {
            Toast.makeText(getApplicationContext(), R.string.not_email,Toast.LENGTH_LONG).show();
            CheckBox cb = (CheckBox)v;
            cb.setChecked(false);
        } else {
            CheckBox cb = (CheckBox)v;

            if (cb.isChecked()) {
                // Checking doesn't store anything here; the password is written later by
                // showSetPasswordDialog or by the pattern screen.
                showSelectScreenLock();
            }
            else setting.setPassword("");
        }
    }

    public void onLockImageEnableClick(View v) {
        CheckBox cb = (CheckBox)v;

        // Stores the enable flag only; the image file itself is set through onLockImageSetClick.
        if (cb.isChecked())setting.setLockImageEnable(true);
        else setting.setLockImageEnable(false);
    }

    public void onEmailSetClick(View v) {

        // Gathers device account names that pass isValidEmail, dropping duplicate names, since
        // several account types can share one name.
        ArrayList<String> accountMail = new ArrayList<String>();

        Account[] accounts = AccountManager.get(this).getAccounts();
        for (int i=0; i < accounts.length; i++)  {
            if (isValidEmail(accounts[i].name)) {

                boolean exist = false;
                for (int k=0; k < accountMail.size();k++) {
                    if (accounts[i].name.equals(accountMail.get(k))) {
                        exist = true;
                        break;
                    }
                }

                if (!exist) accountMail.add(accounts[i].name);
            }
        }
        // The direct-input entry always goes last, and showEmailList depends on that when it maps
        // the tapped index.
        accountMail.add(getString(R.string.direct_input));

        showEmailList(accountMail);
    }

    public void onLockImageSetClick(View v) {
        doSelectAlbumAction();
    }

    public void onRecommentImageClick(View v) {
        // Tapping the recommended image opens the wallpaper app or its store page, ignoring the
        // view argument.
        onDownloadWallpaperClick(null);
    }

    private void doSelectAlbumAction() {
        // ACTION_PICK limited to image content; the result returns to onActivityResult under
        // PICK_FROM_ALBUM.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(android.provider.MediaStore.Images.Media.CONTENT_TYPE);
        startActivityForResult(intent, PICK_FROM_ALBUM);
    }

    private void showEmailList(ArrayList<String> accountMail) {

        // This array is filled by toArray and kept final so the click listener can look entries up
        // by index.
        final String[] accountMailArray = new String[accountMail.size()];
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.email_set)
                .setItems(accountMail.toArray(accountMailArray), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The last entry is the "direct input" option
                        if (which >= (accountMailArray.length-1)) {
                            showInputEmailDialog();
                        } else {
                            // Positions before the last match account names one-to-one; with three
                            // entries, positions 0 and 1 store an address and position 2 opens
                            // manual input.
                            setting.setEmailAddress(accountMailArray[which]);
                        }

                        // Refreshes at once; if manual input was chosen, the label still shows the
                        // old address until that dialog refreshes it again.
                        updateEmailAddressView();
                    }
                }).create();
        dialog.show();
    }

    private void updateEmailAddressView() {
        TextView tv = (TextView)findViewById(R.id.email_address);

        String email = setting.getEmailAddress();

        // Shows whatever address is stored, with no formatting.
        tv.setText(email);
    }

    private void updateLockImageView() {
        // Shows lock.jpg only if it exists. The checkbox follows the stored flag whether or not
        // the file is there.
        File lockImgFile = new File(this.getFilesDir() + "/lock.jpg");
        if (lockImgFile.exists()) {
            Picasso.with(this.getApplicationContext()).load(lockImgFile).into((ImageView) findViewById(R.id.lock_image));
        }

        CheckBox enableCheck = (CheckBox)findViewById(R.id.lock_image_set_btn);

        boolean lockImageEnable = setting.getLockImageEnable();
        if (lockImageEnable) enableCheck.setChecked(true);
        else enableCheck.setChecked(false);
    }

    private void updateRecommendImageView() {
        // Shows a recommend.jpg from internal storage if one exists; the network reply in
        // getWallpapersListener may later replace it in the same view.
        File recommendImgFile = new File(this.getFilesDir() + "/recommend.jpg");
        if (recommendImgFile.exists()) {
            ImageView imgView = (ImageView)findViewById(R.id.recommend_image);
            imgView.setImageURI(Uri.fromFile(recommendImgFile));
        }
    }

    private void updateSaveFolderView() {
        TextView tv = (TextView)findViewById(R.id.save_folder);

        String folder = setting.getSaveFolder();

        // Shows whatever folder string is stored.
        tv.setText(folder);
    }

    private boolean isValidEmail(CharSequence target) {
        boolean result = true;

        // Patterns.EMAIL_ADDRESS arrived in API level 8, so older devices accept any name. Newer
        // ones use the regex, and a null target throws inside matcher and yields false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            result = true;
        } else {
            result = false;
            try {
                result = Patterns.EMAIL_ADDRESS.matcher(target).matches();
            } catch (NullPointerException exception) {

            }
        }

        return result;
    }

    /**
     * Manual email entry: empty text shows one toast, text failing isValidEmail shows another, and
     * only a valid address is stored.
     */
    private void showInputEmailDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
        builder
                .setTitle(R.string.email_set)
                .setView(textEntryView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        EditText ev = (EditText)textEntryView.findViewById(R.id.edit_view);
                        String email = ev.getText().toString();

                        if (email.length() == 0) {
                            Toast.makeText(getApplicationContext(), getString(R.string.not_input_content), Toast.LENGTH_LONG).show();
                        } else if (isValidEmail(email) == false) {
                            Toast.makeText(getApplicationContext(), getString(R.string.check_email), Toast.LENGTH_LONG).show();
                        } else {
                            setting.setEmailAddress(email);
                        }

                        // Refreshed on every exit path so the label always matches the stored
                        // address.
                        updateEmailAddressView();
                    }
                })
                .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        updateEmailAddressView();
                    }
                })
                .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        updateEmailAddressView();
                    }
                })
                .create()
                .show();
    }

    public void onNotiSetClick(View v) {
        CheckBox cb = (CheckBox)v;

        // Stores the notification flag from the checkbox.
        if (cb.isChecked())setting.setShowNoti(true);
        else setting.setShowNoti(false);

        // The avoid-stop checkbox is enabled only while notifications are on, matching
        // updateAvoidStopServiceButton; its stored value is left alone.
        CheckBox cbStopBtn = (CheckBox)findViewById(R.id.avoid_stop_service_btn);
        if (cb.isChecked()) {
            cbStopBtn.setEnabled(true);
        } else {
            cbStopBtn.setEnabled(false);
        }
    }

    public void onAvoidStopServiceClick(View v) {
        CheckBox cb = (CheckBox)v;

        // Stores the checkbox state; the box can only be toggled while it is enabled.
        if (cb.isChecked())setting.setAvoidStopServiceButton(true);
        else setting.setAvoidStopServiceButton(false);
    }

    public void onDisplayMenuSetClick(View v) {
        CheckBox cb = (CheckBox)v;

        // Stores whether the menu is displayed, straight from the checkbox state.
        if (cb.isChecked())setting.setDisplayMenu(true);
        else setting.setDisplayMenu(false);
    }

    public void onUseLaunchByDefaultSetClick(View v) {
        CheckBox cb = (CheckBox)v;

        // Stores whether the app launches by default, straight from the checkbox state.
        if (cb.isChecked())setting.setUseLaunchByDefault(true);
        else setting.setUseLaunchByDefault(false);
    }

    private void updateScreenLock() {
        // Checked whenever a non-empty password is stored; the empty string written on uncheck
        // shows as unchecked.
        CheckBox cb = (CheckBox)findViewById(R.id.pw_set_btn);
        String pw = setting.getPassword();
        if (pw.length() == 0) cb.setChecked(false);
        else cb.setChecked(true);
    }

    private void updateUseLaunchByDefault() {
        CheckBox cb = (CheckBox)findViewById(R.id.use_launch_by_default_set_btn);
        boolean use = setting.getUseLaunchByDefault();
        if (use) cb.setChecked(true);
        else cb.setChecked(false);
    }

    private void updateNotificationSet() {
        CheckBox cb = (CheckBox)findViewById(R.id.noti_set_btn);
        boolean show = setting.getShowNoti();
        if (show == false) cb.setChecked(false);
        else cb.setChecked(true);
    }

    /**
     * Enabled state comes from the notification flag and checked state from its own flag, so a
     * disabled box can still show as checked.
     */
    private void updateAvoidStopServiceButton() {

        boolean showNoti = setting.getShowNoti();
        CheckBox cb = (CheckBox)findViewById(R.id.avoid_stop_service_btn);
        if (showNoti) cb.setEnabled(true);
        else cb.setEnabled(false);

        boolean show = setting.getAvoidStopServiceButton();
        if (show == false) cb.setChecked(false);
        else cb.setChecked(true);
    }

    private void updateDisplayMenuSet() {
        CheckBox cb = (CheckBox)findViewById(R.id.display_menu_set_btn);
        boolean show = setting.getDisplayMenu();
        if (show == false) cb.setChecked(false);
        else cb.setChecked(true);
    }

    private void updateDropboxSet() {
        CheckBox cb = (CheckBox)findViewById(R.id.dropbox_btn);
        boolean enable = setting.getDropbox();
        if (enable == false) cb.setChecked(false);
        else cb.setChecked(true);
    }

    private void updateGoogleDriveSet() {
        CheckBox cb = (CheckBox)findViewById(R.id.googledrive_btn);
        boolean enable = setting.getGoogleDrive();
        if (enable == false) cb.setChecked(false);
        else cb.setChecked(true);
    }

    private void updateUploadDescFile() {
        // Checked state follows its own flag, but the box is enabled only while Dropbox or Drive
        // is on. That is why every change to either of them calls this method again.
        CheckBox cb = (CheckBox)findViewById(R.id.upload_desc_btn);
        boolean enable = setting.getUploadDescFile();
        if (enable == false) cb.setChecked(false);
        else cb.setChecked(true);

        boolean dropEnabled = setting.getDropbox();
        boolean googleDriveEnabled = setting.getGoogleDrive();
        if (!dropEnabled && !googleDriveEnabled) cb.setEnabled(false);
        else cb.setEnabled(true);
    }

    private void updateFileExtensionSet() {
        CheckBox cb = (CheckBox)findViewById(R.id.extension_btn);
        boolean delete = setting.getDeleteFileExtension();
        // Checked state mirrors the stored delete-extension flag.
        if (delete == false) cb.setChecked(false);
        else cb.setChecked(true);
    }

    private void updateAddPhonenumberToFileSet() {
        CheckBox cb = (CheckBox)findViewById(R.id.add_phonenumber_btn);
        boolean add = setting.getAddPhonenumberToFile();
        // Checked state mirrors the stored add-phone-number flag.
        if (add == false) cb.setChecked(false);
        else cb.setChecked(true);
    }

    /**
     * Screen lock type picker: position 0 opens the numeric password dialog, and any other
     * position launches SetPatternActivity.
     */
    private void showSelectScreenLock() {

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.screen_lock)
                .setItems(R.array.screen_lock_type, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == 0) showSetPasswordDialog();
                        else {
                            Intent i = new Intent();
                            i.setClass(getApplicationContext(), SetPatternActivity.class);
                            startActivity(i);
                        }
                    }
                }).create();
        dialog.show();
    }

    private void showSetPasswordDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater factory = LayoutInflater.from(this);
        // Uses the password entry layout, whose field the OK handler reads through R.id.edit_view.
        final View textEntryView = factory.inflate(R.layout.alert_dialog_password_entry, null);
        builder.setTitle(R.string.pw_set)
                .setView(textEntryView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        EditText ev = (EditText)textEntryView.findViewById(R.id.edit_view);
                        String password = ev.getText().toString();

                        // Empty text shows a toast, and anything other than one or more digits
                        // shows another; for example "12a4" is rejected and "1234" is accepted.
                        if (password.length() == 0) {
                            Toast.makeText(getApplicationContext(), getString(R.string.not_input_content),Toast.LENGTH_LONG).show();
                        } else if (password.matches("^[0-9]+$") == false) {
                            Toast.makeText(getApplicationContext(), getString(R.string.only_number),Toast.LENGTH_LONG).show();
                        } else {

                            // An accepted password is encrypted by SecretPassword, Base64-encoded
                            // and stored, and lock type 0 is recorded with it.
                            byte[] pwbytes = SecretPassword.encryptPassword(getApplicationContext(),password);
                            String encodedPw = Base64.encodeToString(pwbytes, 0);
                            setting.setPassword(encodedPw);
                            setting.setScreenLockType(0);
                        }

                        // Each exit calls updateScreenLock, so cancelling with no stored password
                        // leaves the checkbox unchecked again.
                        updateScreenLock();
                    }
                })
                .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        updateScreenLock();
                    }
                })
                .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        updateScreenLock();
                    }
                })
                .create()
                .show();
    }

    /**
     * Handles the wallpaper reply. Nothing happens if the activity is finishing, and only result
     * code "00" leads to reading the list.
     */
    private ResponseListener getWallpapersListener = new ResponseListener() {
        @Override
        public void listener(ResponseMessage message) {
            if (isFinishing()) return;

            String resultCode = message.getResultCode();
            if (resultCode.equals("00")) {
                // The result object is cast to a wallpaper list; a null or empty list leaves the
                // current image as it is.
                List<WallpaperInfomation> wallpapers =  (List<WallpaperInfomation>)message.getResultObject();
                if (wallpapers != null && wallpapers.size() > 0) {
                    mRecommendWallpaper = wallpapers.get(0);

                    // The first wallpaper's small image path is appended to a fixed host and
                    // loaded into the recommend view, with "by " plus the name shown below it.
                    Picasso.with(getApplicationContext()).load("http://wallpaper.example" + mRecommendWallpaper.getSmallsrc()).into((ImageView) findViewById(R.id.recommend_image));
                    TextView writerName = (TextView)findViewById(R.id.writer_name);
                    writerName.setText("by " + mRecommendWallpaper.getName());
                }
            }
        }
    };
}
