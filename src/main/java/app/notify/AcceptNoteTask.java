/*
 * Sends an accept request for a shared note's uuid on a background thread and acts on the JSON
 * reply. On success it deletes the notification row through NotificationQueue and starts a backup
 * action; on failure it shows a short toast through showToastOnUi, since this code does not run on
 * the UI thread.
 */
package app.notify;

import android.widget.Toast;

import com.zenratro.secnotes.backups.SecServerBackupService;
import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

class AcceptNoteTask
        implements Runnable {
    final AcceptClickListener listener;

    AcceptNoteTask(AcceptClickListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            JSONObject object = new JSONObject();
            object.put("uuid", this.listener.uuid);
            // The request body holds only the uuid, posted with the application's auth token.
            JSONObject result = AppUtils.postJson(AppUtils.apiUrl("/app/acceptsharednote/"), this.listener.activity.app.getAuthToken(), object);
            // The row is removed only on "success". Any other status leaves it in place and shows
            // the server's message; no reply at all is reported as an error.
            if (result == null) {
                this.listener.activity.showToastOnUi(this.listener.activity, "ERROR: An unexpected error occurred!", Toast.LENGTH_SHORT);
            } else if (result.getString("status").equals("success")) {
                NotificationQueue.removeById(this.listener.queue, this.listener.notification.id);
                // The backup is started with the queue's context, after the row is deleted.
                SecServerBackupService.startBackupAction(NotificationQueue.getContext(this.listener.queue), this.listener.activity.app, 2);
            } else {
                this.listener.activity.showToastOnUi(this.listener.activity, "ERROR: " + result.getString("message"), Toast.LENGTH_SHORT);
            }
        } catch (JSONException e) {
            // JSONException can come from building the body or from a reply that lacks "status" or
            // "message"; in each case the row stays in the table.
            AppLog.addException(e);
            this.listener.activity.showToastOnUi(this.listener.activity, "ERROR: An unexpected error occurred!", Toast.LENGTH_SHORT);
            return;
        }
    }
}
