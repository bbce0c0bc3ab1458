// Stand-in for the Dropbox Sync SDK's DbxFileInfo: path and byte size of a folder entry.
package com.dropbox.sync.android;

public class DbxFileInfo {
    public final DbxPath path;
    public final long size;

    DbxFileInfo(DbxPath path, long size) {
        this.path = path;
        this.size = size;
    }
}
