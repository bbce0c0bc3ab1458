// Stand-in for Google Play services' Metadata: title, id and size of a file in the "drive" folder.
package com.google.android.gms.drive;

import java.io.File;

public class Metadata {
    private final File file;

    Metadata(File file) {
        this.file = file;
    }

    public String getTitle() {
        return file.getName();
    }

    public DriveId getDriveId() {
        return new DriveId(file);
    }

    public long getFileSize() {
        return file.length();
    }

    // This store has no trash: a removed file is gone.
    public boolean isTrashed() {
        return false;
    }
}
