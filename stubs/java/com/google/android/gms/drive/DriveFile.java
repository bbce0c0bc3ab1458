// Stand-in for Google Play services' DriveFile: a file under the app's "drive" folder.
package com.google.android.gms.drive;

import java.io.File;

public class DriveFile {
    private final File file;

    DriveFile(File file) {
        this.file = file;
    }

    public DriveId getDriveId() {
        return new DriveId(file);
    }
}
