// Stand-in for the Dropbox Sync SDK's DbxException: a failed file-system call, and Unauthorized
// when no account is linked.
package com.dropbox.sync.android;

import java.io.IOException;

public class DbxException extends IOException {
    public DbxException(String message) {
        super(message);
    }

    public static class Unauthorized extends DbxException {
        public Unauthorized() {
            super("No linked account");
        }
    }
}
