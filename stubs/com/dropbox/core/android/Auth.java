// Stand-in for the Dropbox SDK's sign-in: AuthActivity stands in for the browser and succeeds at once with a local credential.
package com.dropbox.core.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;

import java.util.Collection;

public class Auth {
    static DbxCredential credential;

    public static void startOAuth2PKCE(Context context, String appKey, DbxRequestConfig config, Collection<String> scopes) {
        // The config and scopes are ignored here.
        context.startActivity(new Intent(context, AuthActivity.class).putExtra("appKey", appKey).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static DbxCredential getDbxCredential() {
        return credential;
    }
}
