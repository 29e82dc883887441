/*
 * Runs an automatic backup off the UI thread. doInBackground deletes any old zip at
 * AppUtils.backupZipPath, zips the database file named data into it, copies that zip to shared
 * storage and clears pending backup flag 4. onPostExecute then clears running flag 4, closes the
 * optional dialog and reports the outcome. The status field carries the result from the background
 * step to the UI step. quiet suppresses only the log line and toast, not the flag or dialog
 * handling.
 */
package app.backup;

import app.notes.list.BaseActivity;

import android.annotation.SuppressLint;
import android.widget.Toast;

import com.zenratro.secnotes.SecnotesApplication;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.BackgroundTask;
import com.zenratro.secnotes.utils.ProgressDialogHelper;

import java.io.File;
import java.io.IOException;

/**
 * Writes the notes database into a zip at AppUtils.backupZipPath and saves a copy to shared storage.
 * Call configure() before running, because every step uses the activity.
 */
public class AutoBackupTask extends BackgroundTask {

    private ProgressDialogHelper dialog;

    @SuppressLint("StaticFieldLeak")
    private BaseActivity activity;
    /**
     * 0 means success; the catch below sets 1, which onPostExecute turns into the write-error
     * toast.
     */
    private byte status = 0;
    private boolean quiet = false;

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void doInBackground() {

        AppLog.addLogMessage("Starting backup to file for autobackup");
        try {

            String backupFile = AppUtils.backupZipPath;
            File f = new File(backupFile);
            AppUtils.deleteRecursively(f);
            // The database file is stored under the entry name secnotes.db, which is the entry
            // ImportBackupTask.importNotes extracts when restoring.
            if (!ZipUtils.zipFiles(backupFile,
                    new File[]{activity.getDatabasePath("data")},
                    new String[]{new File("secnotes.db").getName()})) {
                throw new IOException("Could not zip " + backupFile);
            }
            // The pending flag is cleared only after the copy to storage returns, so an exception
            // in any earlier step leaves it set.
            AppUtils.saveFileToStorage(activity, new File(backupFile), "secnotes_backup.db.sq", "application/x-sqlite3");
            ((SecnotesApplication) activity.getApplication()).removePendingBackup((byte) 4);

        } catch (Exception e) {
            // A failed zip, a failure in saving to storage or in the flag call reaches this point.
            status = 1;
            AppLog.addExceptionAndSend(e, true);
        }
    }

    @Override
    protected void onPostExecute() {
        ((SecnotesApplication) activity.getApplication()).removeRunningBackup((byte) 4);
        if (null != dialog) {
            dialog.dismiss();
        }

        if (!quiet) {
            if (status == 2) {
                AppLog.addLogMessage("No notes to backup");
                Toast.makeText(activity, "ERROR: There are no notes to backup.", Toast.LENGTH_LONG).show();
            } else if (status == 1) {
                AppLog.addLogMessage("Eror: could not write file secnotes_backup.db.sq");
                Toast.makeText(activity, "ERROR: Could not write file - secnotes_backup.db.sq", Toast.LENGTH_LONG).show();
            } else if (status == 0) {
                AppLog.addLogMessage("All notes have been backed up!!");
                Toast.makeText(activity, "All notes backed up to secnotes_backup.db.sq in Documents/secnotes folder.", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void configure(BaseActivity activity, ProgressDialogHelper dialog, boolean quiet) {
        this.dialog = dialog;
        this.activity = activity;
        this.quiet = quiet;
    }
}
