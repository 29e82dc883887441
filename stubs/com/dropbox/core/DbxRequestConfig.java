// Stand-in for the Dropbox SDK's DbxRequestConfig: Dropbox can't be reached here, files live in a local folder.
package com.dropbox.core;

public class DbxRequestConfig {
    public DbxRequestConfig(String clientIdentifier) {
    }
}
