/*
 * Initializes the shared Volley manager with the application context once, when the app process
 * starts.
 */
package com.dormeno.callrecorderpro;

import android.app.Application;

import com.dormeno.callrecorderpro.volley.VolleyManager;

public class CallRecorderApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        VolleyManager.getInstance().init(this);
    }
}
