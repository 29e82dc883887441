// Stand-in for the Dropbox SDK's AuthActivity: no browser, the sign-in succeeds at once and it returns to the app.
package com.dropbox.core.android;

import android.app.Activity;
import android.os.Bundle;

import com.dropbox.core.oauth.DbxCredential;

public class AuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Auth.credential = new DbxCredential("local-" + getIntent().getStringExtra("appKey"));
        finish();
    }
}
