// Stand-in for Google Play services' DriveContents: new file contents, buffered in a temp file
// until DriveFolder.createFile moves them into place.
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DriveContents {
    final File file;

    DriveContents(File file) {
        this.file = file;
    }

    public OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(file);
    }
}
