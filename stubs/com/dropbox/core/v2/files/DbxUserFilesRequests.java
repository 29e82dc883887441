// Stand-in for the Dropbox SDK's file requests, on a local folder.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;

import java.io.File;

public class DbxUserFilesRequests {
    private final File root;

    public DbxUserFilesRequests(File root) {
        this.root = root;
    }

    public UploadBuilder uploadBuilder(String path) {
        return new UploadBuilder(new File(root, path));
    }

    /**
     * Ignores rev, unlike the Dropbox SDK, which downloads that named revision.
     */
    public DbxDownloader<FileMetadata> download(String path, String rev) throws DbxException {
        File file = new File(root, path);
        if (!file.isFile()) {
            throw new DbxException("Not found: " + path);
        }
        return new DbxDownloader<>(file, new FileMetadata(file));
    }
}
