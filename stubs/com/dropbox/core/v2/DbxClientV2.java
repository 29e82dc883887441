// Stand-in for the Dropbox SDK's DbxClientV2: the account's files are kept in a local folder, the
// "dropbox.standin.dir" system property or "dropbox-standin" under the temporary folder.
package com.dropbox.core.v2;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.files.DbxUserFilesRequests;

import java.io.File;

public class DbxClientV2 {
    private final DbxUserFilesRequests files;

    public DbxClientV2(DbxRequestConfig config, DbxCredential credential) {
        files = new DbxUserFilesRequests(new File(System.getProperty("dropbox.standin.dir",
                new File(System.getProperty("java.io.tmpdir"), "dropbox-standin").getPath())));
    }

    public DbxUserFilesRequests files() {
        return files;
    }
}
