// Stand-in for the Dropbox SDK's UploadBuilder: writes into the local Dropbox folder.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadBuilder {
    private final File file;
    private WriteMode mode = WriteMode.ADD;

    UploadBuilder(File file) {
        this.file = file;
    }

    public UploadBuilder withMode(WriteMode mode) {
        this.mode = mode;
        return this;
    }

    public FileMetadata uploadAndFinish(InputStream in) throws DbxException, IOException {
        // Throws a plain DbxException here, where the Dropbox SDK throws UploadErrorException, its
        // subclass.
        if (file.exists() && mode != WriteMode.OVERWRITE) {
            throw new DbxException("Path exists: " + file.getName());
        }
        file.getParentFile().mkdirs();
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new FileMetadata(file);
    }
}
