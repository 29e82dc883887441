// Stand-in for the Dropbox SDK's DbxDownloader: copies a file of the local Dropbox folder.
package com.dropbox.core;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class DbxDownloader<R> {
    private final File file;
    private final R result;

    public DbxDownloader(File file, R result) {
        this.file = file;
        this.result = result;
    }

    public R download(OutputStream out) throws DbxException, IOException {
        Files.copy(file.toPath(), out);
        return result;
    }

    public void close() {
    }
}
