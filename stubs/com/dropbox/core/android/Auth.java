// Stand-in for the Dropbox SDK's sign-in: no browser, the sign-in succeeds at once with a local credential.
package com.dropbox.core.android;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;

import java.util.Collection;

public class Auth {
    private static DbxCredential credential;

    public static void startOAuth2PKCE(Context context, String appKey, DbxRequestConfig config, Collection<String> scopes) {
        credential = new DbxCredential("local-" + appKey);
    }

    public static DbxCredential getDbxCredential() {
        return credential;
    }
}
