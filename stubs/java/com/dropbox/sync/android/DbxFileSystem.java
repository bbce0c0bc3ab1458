// Stand-in for the Dropbox Sync SDK's DbxFileSystem: lists, checks and creates files in the
// linked account's local folder.
package com.dropbox.sync.android;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DbxFileSystem {
    private final File root;

    private DbxFileSystem(File root) {
        this.root = root;
    }

    public static DbxFileSystem forAccount(DbxAccount account) throws DbxException.Unauthorized {
        if (account == null) throw new DbxException.Unauthorized();
        account.root.mkdirs();
        return new DbxFileSystem(account.root);
    }

    private File file(DbxPath path) {
        return new File(root, path.toString());
    }

    public List<DbxFileInfo> listFolder(DbxPath path) throws DbxException {
        File[] files = file(path).listFiles();
        if (files == null) throw new DbxException("Not a folder: " + path);
        List<DbxFileInfo> entries = new ArrayList<DbxFileInfo>();
        for (File f : files) entries.add(new DbxFileInfo(new DbxPath(path, f.getName()), f.length()));
        return entries;
    }

    public boolean exists(DbxPath path) {
        return file(path).exists();
    }

    public DbxFile create(DbxPath path) throws DbxException {
        if (exists(path)) throw new DbxException("Already exists: " + path);
        return new DbxFile(file(path));
    }
}
