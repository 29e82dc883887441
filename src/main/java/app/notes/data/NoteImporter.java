package app.notes.data;

import android.net.Uri;
import android.widget.Toast;

import app.notes.list.BaseActivity;

import com.zenratro.secnotes.SettingsManager;
import com.zenratro.secnotes.utils.BackgroundTask;
import com.zenratro.secnotes.utils.ProgressDialogHelper;

/**
 * Imports the file picked from the list's "Import from file" entry as one note, then tells the
 * activity so it can refresh the drawer counts and the list.
 */
public class NoteImporter extends BackgroundTask {
    private BaseActivity activity;
    private Uri file;
    private NoteRepository database;
    private ProgressDialogHelper dialog;
    private boolean allOk;

    public void setup(BaseActivity activity, Uri file, NoteRepository database, ProgressDialogHelper dialog) {
        this.activity = activity;
        this.file = file;
        this.database = database;
        this.dialog = dialog;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void doInBackground() {
        allOk = SettingsManager.importFile(file, activity, database);
    }

    @Override
    protected void onPostExecute() {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (allOk) {
            activity.showToast("File imported fine", Toast.LENGTH_SHORT);
            activity.onTaskFinished(NoteImporter.class.getName());
        } else {
            activity.showToast("The file failed import", Toast.LENGTH_SHORT);
        }
    }
}
