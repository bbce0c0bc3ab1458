// Stand-in for Google Play services' DriveApi: the root folder is "drive" in the app's files
// dir, and new contents are buffered in a temp file of the app's cache dir.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;

public class DriveApi {
    DriveApi() {
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        File root = new File(client.getContext().getFilesDir(), "drive");
        root.mkdirs();
        return new DriveFolder(root);
    }

    public DriveFolder getFolder(GoogleApiClient client, DriveId id) {
        return new DriveFolder(id.file);
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        DriveContents contents = null;
        try {
            contents = new DriveContents(File.createTempFile("drive", null, client.getContext().getCacheDir()));
        } catch (IOException e) {
        }
        return new PendingResult<DriveContentsResult>(new DriveContentsResult(contents));
    }

    public static class MetadataBufferResult {
        private final MetadataBuffer buffer;

        MetadataBufferResult(MetadataBuffer buffer) {
            this.buffer = buffer;
        }

        public Status getStatus() {
            return new Status(buffer != null);
        }

        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }
    }

    public static class DriveContentsResult {
        private final DriveContents contents;

        DriveContentsResult(DriveContents contents) {
            this.contents = contents;
        }

        public Status getStatus() {
            return new Status(contents != null);
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }
}
