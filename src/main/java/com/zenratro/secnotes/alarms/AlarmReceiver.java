/*
 * Turns a reminder broadcast into a notification for one note. It reads the "_id" and "title"
 * extras that MyAlarmManager.scheduleAlarm puts on the alarm intent. It then posts a notification
 * on the "secnotes_notification" channel, and tapping it opens ActivityInitiator with that note
 * id.
 */
package com.zenratro.secnotes.alarms;

import androidx.core.app.NotificationCompat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenratro.secnotes.ActivityInitiator;
import com.zenratro.secnotes.R;
import com.zenratro.secnotes.utils.AppLog;

import java.util.Random;

public class AlarmReceiver extends BroadcastReceiver {

    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // When the broadcast carries no "_id" extra, the id is -1, and it is passed on to the
        // activity unchanged.
        long id = intent.getLongExtra("_id", -1);
        String msg = intent.getStringExtra("title");
        Random randomGenerator = new Random();
        // A fresh random id makes each alarm post its own notification instead of replacing an
        // earlier one. The same id goes into the tap intent as NOTIFICATION_ID.
        int notificationId = randomGenerator.nextInt();

        AppLog.addLogMessage("Got alarm receiver " + msg);

        final Intent notificationIntent = new Intent(context, ActivityInitiator.class);
        // The activity starts in a new task, and any existing activities of that task are cleared
        // first.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.putExtra("_id", id);
        notificationIntent.putExtra("NOTIFICATION_ID", notificationId);
        notificationIntent.putExtra("clearTop", true);

        // The notification id as request code with FLAG_ONE_SHOT: each notification has its own
        // intent, usable once, with the extras of this call.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "secnotes_notification");

        // With auto-cancel set, tapping the notification also dismisses it.
        notificationBuilder.setAutoCancel(true)
                .setContentTitle("SecNotes reminder!")
                .setContentText(msg)
                .setSmallIcon(R.drawable.ic_notification_icon);

        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The tag and the id together identify the notification, so only an exact repeat of both
        // would replace an existing one.
        mNotificationManager.notify("TEST_TAG" ,notificationId , notificationBuilder.build());

    }
}
