/*
 * Shares the app through the Facebook or Twitter app by sending a plain-text share intent limited
 * to that app's package. A short toast appears when the intent cannot be started.
 */
package com.zenratro.secnotes.utils;

import androidx.core.app.ShareCompat;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

public class ShareUtils
{
    public static void shareOnFacebook(Activity activity) {
        try {
            Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
                    .setText("https://play.google.com/store/apps/details?id="
                            + "com.zenratro.secnotes")
                    .setType("text/plain").getIntent();
            // setPackage limits the intent to the Facebook app, so when that app is absent
            // startActivity throws ActivityNotFoundException, which is caught below.
            shareIntent.setPackage("com.facebook.katana");
            activity.startActivity(shareIntent);
        }
        catch (Exception e) {
            Toast.makeText(activity, "No Facebook app found to share", Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareOnTwitter(Activity activity) {
        try {
            Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
                    .setText("Check out Sec Notes - A very simple, easy and secure Notepad, Spreadsheet and Checklist app for android - http://link.example/share")
                    .setType("text/plain").getIntent();
            // The same restriction applies to the Twitter app; any exception, not only a missing
            // app, ends in the toast.
            shareIntent.setPackage("com.twitter.android");
            activity.startActivity(shareIntent);
        }
        catch (Exception e) {
            Toast.makeText(activity, "No twitter app found to share", Toast.LENGTH_SHORT).show();
        }
    }
}
