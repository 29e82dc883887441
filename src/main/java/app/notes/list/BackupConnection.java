/*
 * Links an activity to the in-process backup service. On connect it stores the service and a
 * status observer on the activity, then registers the observer. On disconnect it unregisters that
 * observer.
 */
package app.notes.list;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zenratro.secnotes.backups.SecServerBackupService;
import com.zenratro.secnotes.utils.AppLog;

class BackupConnection implements ServiceConnection {
    final BaseActivity activity;

    BackupConnection(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Any binder that is not a LocalBinder throws ClassCastException here.
        SecServerBackupService.LocalBinder binder = (SecServerBackupService.LocalBinder) service;
        activity.backupService = binder.getService();
        activity.backupStatus = changeEvent -> {
            AppLog.addLogMessage("got service status change - " + changeEvent.status);
            activity.onServiceStatus(changeEvent);
        };
        activity.backupService.getStatuses().observe(activity, activity.backupStatus);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        AppLog.addLogMessage("Service disconnected");
        // Removal matches only because the same observer instance kept on the activity at connect
        // time is passed back.
        activity.backupService.getStatuses().removeObserver(activity.backupStatus);
    }
}
