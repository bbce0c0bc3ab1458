// Stand-in for Google Play services' Drive: the API and scope names the client is built with,
// and the entry point to the Drive stand-in, which keeps its files in the app's files dir.
package com.google.android.gms.drive;

public class Drive {
    public static final String API = "drive";
    public static final String SCOPE_FILE = "drive.file";
    public static final DriveApi DriveApi = new DriveApi();
}
