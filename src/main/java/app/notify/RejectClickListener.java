/*
 * Handles the "No" button of the shared-note dialog. On the UI thread it checks the network and,
 * if offline, shows a short error toast and stops; otherwise it logs the click and runs
 * RejectNoteTask on a new thread, which reads this listener's uuid, queue, activity and
 * notification row.
 */
package app.notify;

import app.notes.list.BaseActivity;

import android.content.DialogInterface;
import android.widget.Toast;

import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.AppLog;

class RejectClickListener
        implements DialogInterface.OnClickListener {
    final NotificationQueue queue;
    final BaseActivity activity;
    final String uuid;
    final NotificationItem notification;

    RejectClickListener(NotificationQueue queue, BaseActivity activity, String uuid, NotificationItem notification) {
        this.queue = queue;
        this.activity = activity;
        this.uuid = uuid;
        this.notification = notification;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (AppUtils.isNetworkUnavailable(activity)) {
            activity.showToast("ERROR: Could not connect, please check your network connection!", Toast.LENGTH_SHORT);
            return;
        }
        AppLog.addLogMessage("Got cancel click");
        // Returns at once; the reject request and row deletion happen on the new thread.
        new Thread(new RejectNoteTask(this)).start();
    }
}
