// Stand-in for the Dropbox SDK's DbxCredential: an access token, written to and read from a string.
package com.dropbox.core.oauth;

public class DbxCredential {
    private final String accessToken;

    public DbxCredential(String accessToken) {
        this.accessToken = accessToken;
    }

    public static class Writer {
        public static String writeToString(DbxCredential credential) {
            return credential.accessToken;
        }
    }

    public static class Reader {
        public static DbxCredential readFully(String text) {
            if (text == null || text.isEmpty()) {
                throw new IllegalArgumentException("No Dropbox credential");
            }
            // Any non-empty text passes here; the real reader parses JSON.
            return new DbxCredential(text);
        }
    }
}
