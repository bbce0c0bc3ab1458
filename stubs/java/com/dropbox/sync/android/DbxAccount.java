// Stand-in for the Dropbox Sync SDK's DbxAccount: a linked account, holding the local folder
// that stands for its Dropbox.
package com.dropbox.sync.android;

import java.io.File;

public class DbxAccount {
    final File root;

    DbxAccount(File root) {
        this.root = root;
    }
}
