/*
 * Sends a plain-text share intent straight to one social app's package instead of offering a
 * chooser. When that app can't take the intent, the exception is caught and a short toast is shown
 * instead. The two methods differ only in the text they share and the target package.
 */
package com.zenratro.secnotes.utils;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.core.app.ShareCompat;

public class SharingUtils {
    /**
     * The store link shared by shareToFacebook; shareToTwitter builds its own message inline.
     */
    private static final String text = "https://play.google.com/store/apps/details?id=com.zenratro.secnotes";

    public static void shareToFacebook(Activity activity) {
        try {
            // setPackage restricts the intent to that one app, so startActivity throws when it
            // isn't installed, and the catch turns that into the toast.
            Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
                    .setText(text)
                    .setType("text/plain")
                    .getIntent()
                    .setPackage("com.facebook.katana");
            activity.startActivity(shareIntent);
        } catch (Exception ignored) {
            Toast.makeText(activity, "No Facebook app found to share", Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareToTwitter(Activity activity) {
        try {
                // Same flow as shareToFacebook, with a fixed promotional message and a different
                // target package.
                Intent tweetIntent = ShareCompat.IntentBuilder.from(activity)
                        .setText("Check out Sec Notes - A very simple, easy and secure Notepad, Spreadsheet and Checklist app for android - http://goo.gl/hrSMuW")
                        .setType("text/plain")
                        .getIntent()
                        .setPackage("com.twitter.android");
            activity.startActivity(tweetIntent);
        } catch (Exception ignored) {
            Toast.makeText(activity, "No twitter app found to share", Toast.LENGTH_SHORT).show();
        }
    }
}
