/*
 * Base for background tasks that report progress in a dialog. Subclasses override doInBackground
 * and set the activity field themselves, since the constructor takes only the dialog. They may
 * call showUpdate from the worker thread, which posts the text to the dialog on the UI thread, and
 * onPostExecute dismisses the dialog if it is still showing.
 */
package app.backup;

import app.notes.list.BaseActivity;

import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.BackgroundTask;
import com.zenratro.secnotes.utils.ProgressDialogHelper;

public class ProgressTask extends BackgroundTask {

    protected ProgressDialogHelper dialog;
    protected BaseActivity activity;

    public ProgressTask(ProgressDialogHelper dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void onPreExecute() {
    }

    protected void doInBackground() {
        throw new AbstractMethodError();
    }

    @Override
    protected void onPostExecute() {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void showUpdate(final String message) {
        AppLog.addLogMessage("Got update message - " + message);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // dialog must be non-null when showUpdate is used, since this runs without the
                // null check onPostExecute applies.
                dialog.setMessage(message);
            }
        });
    }
}
