/*
 * Holds static values read across the app: a log tag, debug and free flags, an app key and secret,
 * and a notice version number.
 */
package com.dormeno.callrecorderpro;

public class Global {
    public static String LOG_TAG = "CallRecorderPro";
    public static boolean Debug = false;

    public static boolean Free = false;
    public static final String appKey = "YOUR_APP_KEY";
    public static final String appSecret = "YOUR_APP_SECRET";

    public static final int NEW_FUNCTION_NOTI_VERSION   = 1;
}
