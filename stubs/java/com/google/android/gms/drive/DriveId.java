// Stand-in for Google Play services' DriveId: names a file or folder under the app's "drive"
// folder.
package com.google.android.gms.drive;

import java.io.File;

public class DriveId {
    final File file;

    DriveId(File file) {
        this.file = file;
    }

    @Override
    public String toString() {
        return file.getName();
    }
}
