// Stand-in for the Dropbox Sync SDK's DbxFile: an open file in the account's local folder.
package com.dropbox.sync.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DbxFile {
    private final File file;
    private FileOutputStream stream;

    DbxFile(File file) {
        this.file = file;
    }

    public FileOutputStream getWriteStream() throws IOException {
        stream = new FileOutputStream(file);
        return stream;
    }

    public void close() {
        try {
            if (stream != null) stream.close();
        } catch (IOException e) {
        }
    }
}
