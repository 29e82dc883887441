/*
 * Runs a Dropbox backup or restore of the notes database in the background as a ProgressTask,
 * picking the work by the action byte. doInBackground does the file and network work and records
 * the outcome in status. onPostExecute then reports that outcome on the UI side and clears the
 * backup-running marks. Both directions stage the zip in one temporary file named from
 * AppUtils.tempPath, which is deleted before use. A status of 0 means success, and the other codes
 * choose the message shown after a restore.
 */
package app.backup;

import app.notes.data.NoteRepository;
import app.notes.list.BaseActivity;

import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.zenratro.secnotes.SecnotesApplication;
import com.zenratro.secnotes.security.PasswordStore;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.ProgressDialogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Backs up the notes database to Dropbox (action 1) or retrieves the backup from there and imports
 * it (action 2), with the credential saved at sign-in. The constructor throws when that credential
 * is missing or corrupted.
 */
public class DropboxRestoreTask extends ProgressTask {
    public static final byte ACTION_TYPE_BACKUP = 1;
    public static final byte ACTION_TYPE_RESTORE = 2;
    /**
     * The same remote path is used for upload and download, so each backup overwrites the previous
     * one.
     */
    private static final String REMOTE_FILE = "/secnotes-backupfile.db";

    private final DbxClientV2 dbxClient;
    private final NoteRepository noteStore;
    private final byte action;
    /**
     * Outcome code written by the background steps and read in onPostExecute.
     */
    private byte status = 0;
    /**
     * Shown only for status 6, and the download failures replace it with their own text.
     */
    private String custErrorMsg = "Not all files could be retrieved from backup.!!";

    public DropboxRestoreTask(BaseActivity activity, NoteRepository noteStore, ProgressDialogHelper dialog, byte action) throws Exception {
        super(dialog);
        this.activity = activity;
        this.noteStore = noteStore;
        this.action = action;
        // The stored preference text is parsed into a credential, which the client below uses for
        // every request.
        DbxCredential credential = DbxCredential.Reader.readFully(AppUtils.getPreference("DBX_ACCESS_SECRET", activity));
        dbxClient = new DbxClientV2(new DbxRequestConfig("YOUR_DROPBOX_APP_KEY"), credential);
    }

    /**
     * With no network the backup returns silently, so the need-backup flag stays set.
     */
    private void doBackup() {
        try {
            if (AppUtils.isNetworkUnavailable(activity)) {
                AppLog.addLogMessage("Skipping dropbox backup as disconnected from network");
                return;
            }
            AppLog.addLogMessage("DROPBOX: Starting backup to dropbox");
            File tmpFile = new File(AppUtils.tempPath + "_dropbox");
            // Clears a leftover file from an earlier run so the zip is written fresh.
            AppUtils.deleteRecursively(tmpFile);
            // The database file goes into the zip under the entry name secnotes.db, whatever it is
            // called locally.
            if (!ZipUtils.zipFiles(tmpFile.getPath(), new File[]{activity.getDatabasePath("data")}, new String[]{"secnotes.db"})) {
                throw new IOException("Could not zip " + tmpFile);
            }
            try (InputStream in = new FileInputStream(tmpFile)) {
                FileMetadata metadata = dbxClient.files().uploadBuilder(REMOTE_FILE)
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(in);
                AppLog.addLogMessage("DROPBOX: Uploaded " + metadata.getName() + " size " + metadata.getSize());
            }
            // Reached only after a successful upload, so the pending flag for backup type 2 is
            // cleared only then and stays set after any failure.
            AppUtils.deleteRecursively(tmpFile);
            ((SecnotesApplication) activity.getApplication()).removePendingBackup((byte) 2);
        } catch (Exception e) {
            AppLog.addMessageWithExceptionAndSend("DROPBOX: Got exception", e, true);
            // onPostExecute returns before reading status for a backup, so this code produces no
            // message.
            status = 4;
        }
    }

    /**
     * Downloads the remote backup to a temporary file and imports it; notes already here stay.
     */
    private void doRestore() {
        File tmpFile = new File(AppUtils.tempPath + "_dropbox");
        // Removes any earlier download so that a failed download cannot leave an old file to be
        // imported.
        AppUtils.deleteRecursively(tmpFile);
        try (OutputStream out = new FileOutputStream(tmpFile)) {
            dbxClient.files().download(REMOTE_FILE, null).download(out);
        } catch (DbxException ex) {
            AppLog.addMessageWithException("DbxException While dropbox restore:", ex);
            status = 6;
            custErrorMsg = "Error reading backup file from dropbox!";
        } catch (IOException ex) {
            AppLog.addMessageWithException("IOException While dropbox restore:", ex);
            status = 6;
            custErrorMsg = "Error saving backup file from dropbox!";
        }
        // Any download error ends the restore here, before the import reads an incomplete file.
        if (status > 0) {
            return;
        }
        try {
            // The import returns its own status code, which onPostExecute maps to a message (0 for
            // success, 1 to 5 for errors). Progress is reported to this task only when a dialog
            // exists.
            status = ImportBackupTask.importNotes(tmpFile.getPath(), noteStore, new PasswordStore(activity), false, dialog == null ? null : this);
        } catch (Exception e) {
            status = 1;
            AppLog.addMessageWithExceptionAndSend("DROPBOX: Exception retrieving content", e, true);
        }
        // Runs whether the import returned normally or threw.
        AppUtils.deleteRecursively(tmpFile);
    }

    @Override
    protected void doInBackground() {
        // Any action other than 1 runs a restore.
        if (action == ACTION_TYPE_BACKUP) {
            doBackup();
        } else {
            doRestore();
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        if (action == ACTION_TYPE_BACKUP) {
            // Cleared whatever the outcome, so a later backup can start.
            ((SecnotesApplication) activity.getApplication()).removeRunningBackup((byte) 2);
            return;
        }
        // Status 6 shows the text set by the download step, and any code above 6 shows nothing.
        if (status == 0) {
            activity.showToast("All notes restored!!", Toast.LENGTH_LONG);
        } else if (status == 1) {
            AppUtils.showMessage("Attention!", "Sorry, there was an unexpected error retrieving your notes", activity);
        } else if (status == 2) {
            AppUtils.showMessage("Attention!", "ERROR importing notes.\nPlease set the same password/pin/pattern as when the backup was created and retry!!", activity);
        } else if (status == 3) {
            AppUtils.showMessage("Attention!", "Could not find backup file!!", activity);
        } else if (status == 4) {
            AppUtils.showMessage("Attention!", "Sorry, the backup file seems corrupted!!", activity);
        } else if (status == 5) {
            AppUtils.showMessage("Attention!", "Could not find any files in backup file.!!", activity);
        } else if (status == 6) {
            AppUtils.showMessage("Attention!", custErrorMsg, activity);
        }
        // Only a restore reaches this point, because the backup branch returned above.
        activity.getBackupService().clearRunning();
        activity.onPostLock();
    }
}
