/*
 * Entry activity that collects a note row id, an oldTop class name and a clearTop flag, creates
 * the high-importance notification channel, and forwards to BareBackground before finishing
 * itself. Each value is read from the saved state first and from the launching intent's extras
 * only when absent there. A positive id is passed on and the notification named by the
 * NOTIFICATION_ID extra is cancelled; a true clearTop starts BareBackground with
 * FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.zenratro.secnotes;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import com.zenratro.secnotes.utils.AppLog;

public class ActivityInitiator extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Class-typed getSerializable only exists from API 33, so older versions use the
        // untyped call with a cast.
        Long _id = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?(savedInstanceState==null ? null : savedInstanceState.getSerializable("_id", Long.class)) :(savedInstanceState==null ? null : (Long) savedInstanceState.getSerializable("_id"));
        if (_id == null) {
            Bundle extras = getIntent().getExtras();
            // getLong returns 0 when the key is missing, so a launch without an id yields 0, which
            // the > 0 check below treats as no note.
            _id = extras != null ? extras.getLong("_id") : null;
            AppLog.addLogMessage("Got rowid in activityinitiator - "+_id);
        }
        String oldTop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?(savedInstanceState==null ? null : savedInstanceState.getSerializable("oldTop", String.class)):(savedInstanceState==null ? null : (String) savedInstanceState.getSerializable("oldTop"));
        if (oldTop == null) {
            Bundle extras = getIntent().getExtras();
            oldTop = extras != null ? extras.getString("oldTop") : null;
            AppLog.addLogMessage("Got oldtop in activityinitiator - "+oldTop);
        }
        Boolean clearTop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? (savedInstanceState==null ? null : savedInstanceState.getSerializable("clearTop", Boolean.class)):(savedInstanceState==null ? null : (Boolean) savedInstanceState.getSerializable("clearTop"));
        if (clearTop == null) {
            Bundle extras = getIntent().getExtras();
            // A missing extra reads as false here, not null.
            clearTop = extras != null ? extras.getBoolean("clearTop") :null;
            AppLog.addLogMessage("Got clearTop in activityinitiator - "+clearTop);
        }
        AppLog.addLogMessage("Initializing notification channel");
        NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not add a second one, so running this on
        // every launch is harmless.
        NotificationChannel nc = new NotificationChannel("secnotes_notification", "Secnotes Notification", NotificationManager.IMPORTANCE_HIGH);
        nc.enableLights(true);
        nc.setLightColor(Color.GREEN);
        nc.enableVibration(true);
        nc.setDescription("Notification from SecNotes");
        if(manager != null) {
            manager.createNotificationChannel(nc);
        }


        Intent intent = new Intent(ActivityInitiator.this, BareBackground.class);
        if(_id != null && _id > 0) {
            intent.putExtra("_id", _id);
            AppLog.addLogMessage("Cancelling existing notifications");
            if (manager != null) {
                // Uses the tag TEST_TAG and the id -1 when the intent carries no NOTIFICATION_ID.
                manager.cancel("TEST_TAG", getIntent().getIntExtra("NOTIFICATION_ID", -1));
            }
        }
        if(oldTop != null && !oldTop.isEmpty()){
            intent.putExtra("oldTop", oldTop);
        }
        if(clearTop != null && clearTop){
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        AppLog.addLogMessage("Starting barebackground from activityinitiator");
        startActivity(intent);
        // Finished right away so this activity does not stay in the back stack behind
        // BareBackground.
        finish();
    }
}
