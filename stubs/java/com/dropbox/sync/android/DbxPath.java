// Stand-in for the Dropbox Sync SDK's DbxPath: a "/"-separated path from the account's root.
package com.dropbox.sync.android;

public class DbxPath {
    public static final DbxPath ROOT = new DbxPath("/");

    private final String path;

    private DbxPath(String path) {
        this.path = path;
    }

    public DbxPath(DbxPath parent, String name) {
        this(parent.path.endsWith("/") ? parent.path + name : parent.path + "/" + name);
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public String toString() {
        return path;
    }
}
