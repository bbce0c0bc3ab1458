// Stand-in for the Dropbox Sync SDK's DbxAccountManager: sign-in is not rebuilt. startLink marks
// the account linked in the app's SharedPreferences and asks the activity for a result, which the
// host answers; the linked account's files live in the app's files dir under "dropbox".
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;

public class DbxAccountManager {
    private final Context context;

    private DbxAccountManager(Context context) {
        this.context = context;
    }

    public static DbxAccountManager getInstance(Context context, String appKey, String appSecret) {
        return new DbxAccountManager(context);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("dropbox_account", Context.MODE_PRIVATE);
    }

    public boolean hasLinkedAccount() {
        return prefs().getBoolean("linked", false);
    }

    public DbxAccount getLinkedAccount() {
        return hasLinkedAccount() ? new DbxAccount(new File(context.getFilesDir(), "dropbox")) : null;
    }

    public void startLink(Activity activity, int requestCode) {
        prefs().edit().putBoolean("linked", true).commit();
        activity.startActivityForResult(new Intent("com.dropbox.sync.android.LINK"), requestCode);
    }
}
