/*
 * Handles the "Yes" button of the shared-note dialog. The click runs on the UI thread, so an
 * offline check can show its short toast at once; when online, AcceptNoteTask runs on a new thread
 * and reads this listener's fields for the uuid, queue, activity and notification row.
 */
package app.notify;

import app.notes.list.BaseActivity;

import android.content.DialogInterface;
import android.widget.Toast;

import com.zenratro.secnotes.utils.AppUtils;

class AcceptClickListener
        implements DialogInterface.OnClickListener {
    final NotificationQueue queue;
    final BaseActivity activity;
    final String uuid;
    final NotificationItem notification;

    AcceptClickListener(NotificationQueue queue, BaseActivity activity, String uuid, NotificationItem notification) {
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
        // The server call runs off the UI thread, and this method returns before any reply.
        new Thread(new AcceptNoteTask(this)).start();
    }
}
