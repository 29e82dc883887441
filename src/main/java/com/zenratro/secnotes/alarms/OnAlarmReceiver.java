/*
 * Handles the alarm broadcast for a note. It stores the note's id and title in the application
 * object, where AlarmService reads them, and takes the static wake lock. It then starts
 * AlarmService, as a foreground service on Android 8.0 and later.
 */
package com.zenratro.secnotes.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zenratro.secnotes.SecnotesApplication;
import com.zenratro.secnotes.utils.Utils;

public class OnAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

        // A missing id extra gives -1.
        long notesId = intent.getLongExtra("_id", -1);
        String title = intent.getStringExtra("title");

        ((SecnotesApplication) context.getApplicationContext()).setAlarmTitle(title);
        ((SecnotesApplication) context.getApplicationContext()).setAlarmId(notesId);

        Utils.logData("Got alarm receiver " + title);
		WakeIntentService.acquireStaticLock(context);

        Intent i = new Intent(context,AlarmService.class);
        i.putExtra("_id", notesId);
        i.putExtra("title", title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            context.startForegroundService(i);
        }
        else {
            context.startService(i);
        }
	}

}
