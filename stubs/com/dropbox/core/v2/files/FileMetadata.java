// Stand-in for the Dropbox SDK's FileMetadata of a file in the local Dropbox folder.
package com.dropbox.core.v2.files;

import java.io.File;
import java.util.Date;

public class FileMetadata {
    private final File file;

    FileMetadata(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public long getSize() {
        return file.length();
    }

    public Date getClientModified() {
        return new Date(file.lastModified());
    }
}
