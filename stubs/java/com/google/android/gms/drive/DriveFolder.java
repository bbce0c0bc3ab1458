// Stand-in for Google Play services' DriveFolder: a directory under the app's "drive" folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DriveFolder {
    private final File dir;

    DriveFolder(File dir) {
        this.dir = dir;
    }

    public DriveId getDriveId() {
        return new DriveId(dir);
    }

    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        File[] files = dir.listFiles();
        MetadataBuffer buffer = null;
        if (files != null) {
            List<Metadata> children = new ArrayList<Metadata>();
            for (File f : files) children.add(new Metadata(f));
            buffer = new MetadataBuffer(children);
        }
        return new PendingResult<DriveApi.MetadataBufferResult>(new DriveApi.MetadataBufferResult(buffer));
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        File folder = new File(dir, changeSet.title);
        folder.mkdir();
        return new PendingResult<DriveFolderResult>(
                new DriveFolderResult(folder.isDirectory() ? new DriveFolder(folder) : null));
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
            DriveContents contents) {
        File target = new File(dir, changeSet.title);
        boolean moved = contents.file.renameTo(target);
        return new PendingResult<DriveFileResult>(new DriveFileResult(moved ? new DriveFile(target) : null));
    }

    public static class DriveFolderResult {
        private final DriveFolder folder;

        DriveFolderResult(DriveFolder folder) {
            this.folder = folder;
        }

        public Status getStatus() {
            return new Status(folder != null);
        }

        public DriveFolder getDriveFolder() {
            return folder;
        }
    }

    public static class DriveFileResult {
        private final DriveFile file;

        DriveFileResult(DriveFile file) {
            this.file = file;
        }

        public Status getStatus() {
            return new Status(file != null);
        }

        public DriveFile getDriveFile() {
            return file;
        }
    }
}
