/*
 * Posts a reject request for a shared note's uuid on a background thread, then deletes the
 * notification row through NotificationQueue.
 */
package app.notify;

import android.widget.Toast;

import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

class RejectNoteTask
        implements Runnable {
    final RejectClickListener listener;

    RejectNoteTask(RejectClickListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            AppLog.addLogMessage("Got cancel click");
            JSONObject object = new JSONObject();
            object.put("uuid", this.listener.uuid);
            // The reply is not read.
            AppUtils.postJson(AppUtils.apiUrl("/app/rejectsharednote/"), this.listener.activity.app.getAuthToken(), object);
            // The row is deleted after the post returns, whatever the server replied, so the
            // dialog is not offered again.
            NotificationQueue.removeById(this.listener.queue, this.listener.notification.id);
            return;
        } catch (JSONException e) {
            // Only a JSONException from building the body reaches here; the row is kept and a
            // short toast is shown on the UI thread.
            e.printStackTrace();
            this.listener.activity.showToastOnUi(this.listener.activity, "ERROR: An unexpected error occurred!", Toast.LENGTH_SHORT);
            return;
        }
    }
}
