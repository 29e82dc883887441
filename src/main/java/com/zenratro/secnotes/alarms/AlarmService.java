/*
 * Posts a reminder notification for a note when the service is created. The note id and title come
 * from the application object, where OnAlarmReceiver stores them before starting this service.
 * They are reset to -1 and an empty string once read. Tapping the notification opens
 * ActivityInitiator for that note. On Android 8.0 and later the service creates a notification
 * channel, goes foreground with the notification and posts it again under NOTIFICATION_ID; earlier
 * versions only post a compat notification.
 */
package com.zenratro.secnotes.alarms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zenratro.secnotes.ActivityInitiator;
import com.zenratro.secnotes.R;
import com.zenratro.secnotes.SecnotesApplication;
import com.zenratro.secnotes.utils.Utils;

public class AlarmService extends WakeIntentService {
    private NotificationManager notificationManager;
    private Notification notification;
    /**
     * Used both to create the channel and to build the notification; on 8.0 and later the two must
     * match or the notification is not shown.
     */
    private static String NOTIFICATION_CHANNEL_ID = "secnotesalarm";
    private static int NOTIFICATION_ID = 123456789;
    public AlarmService() {
        super("AlarmService");
        Utils.logData("Starting AlarmService");
    }
    /**
     * Does nothing here; the notification is built in onCreate.
     */
    @Override
    void doReminderWork(Intent intent) {

    }
    public void onCreate() {
        super.onCreate();
        // Read-and-clear: once reset, a later start without a fresh alarm sees id -1 and an empty
        // title.
        long notesId = ((SecnotesApplication) getApplicationContext()).getAlarmId();
        String title = ((SecnotesApplication) getApplicationContext()).getAlarmTitle();
        ((SecnotesApplication) getApplicationContext()).setAlarmId(-1);
        ((SecnotesApplication) getApplicationContext()).setAlarmTitle("");
        Utils.logData("Got alarm intent " + title);
        // Tapping the notification opens ActivityInitiator with the note id; the request code is
        // always 0, FLAG_UPDATE_CURRENT puts the newest note's id in it and FLAG_ONE_SHOT makes
        // the pending intent usable once.
        Intent intent2 = new Intent(AlarmService.this, ActivityInitiator.class);
        intent2.putExtra("_id", notesId);
        intent2.putExtra("clearTop", true);
        PendingIntent contentIntent = PendingIntent.getActivity(AlarmService.this,
                0, intent2, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Utils.logData("Adding notification channel");
            CharSequence name = "secnotes_channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            // Configure the notification channel.
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            // Values alternate off and on durations in milliseconds, starting with a 100 ms wait.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);

            notification = new Notification.Builder(AlarmService.this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.reminder_icon)
                    .setContentTitle("Sec-Notes reminder").setContentIntent(contentIntent)
                    .setAutoCancel(true).setContentText(title).setTicker(title)
                    .setWhen(System.currentTimeMillis()).build();

            // OnAlarmReceiver starts this service with startForegroundService on these versions,
            // which requires the service to call startForeground soon after it starts.
            startForeground(1, notification);

            // Posted under NOTIFICATION_ID as well, separate from the foreground id 1.
            notificationManager.notify(NOTIFICATION_ID, notification);

        } else {
            // android versions before 8.0
            androidx.core.app.NotificationCompat.Builder mBuilder = new androidx.core.app.NotificationCompat.Builder(AlarmService.this)
                    .setSmallIcon(R.drawable.reminder_icon)
                    .setContentTitle("Sec-Notes reminder").setContentText(title)
                    .setTicker(title).setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                    .setContentInfo("Info");
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The later setDefaults call in the builder replaces DEFAULT_ALL, so this notification
            // uses only the default sound and lights.
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }

}
