/*
 * Backs up or restores the notes database through a Dropbox client, as chosen by the action byte
 * passed to the constructor. A backup zips the "data" database into a temporary file, uploads it
 * over /secnotes-backupfile.db and clears the application's need-backup entry 2. A restore
 * downloads that file to the same temporary path, imports it with
 * SettingsManager.importNotesFromBackup and rebuilds the search index on success. Both paths set
 * status, which onPostExecute turns into messages only for restores.
 */
package com.zenratro.secnotes.backups;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.zenratro.secnotes.NotesDbHelper;
import com.zenratro.secnotes.SecnotesApplication;
import com.zenratro.secnotes.SettingsManager;
import com.zenratro.secnotes.broadcaster.ReceiverActivity;
import com.zenratro.secnotes.search.SearchIndexer;
import com.zenratro.secnotes.security.SecurityHelper;
import com.zenratro.secnotes.utils.Common;
import com.zenratro.secnotes.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;

public class DropboxBackupManager extends BackupManagerAsyncTask {
	private final DbxClientV2 dbxClient;
	private NotesDbHelper mDbHelper;

	private ReceiverActivity context;
	private ProgressDialog dialog;
	private byte action;
	/**
	 * 0 means success and 1 an unexpected error; 2 to 5 come back from the import; 6 is a download
	 * failure whose text is in custErrorMsg. A failed backup sets 4.
	 */
	private byte status = 0;
	private String custErrorMsg = "";
	public static final byte ACTION_TYPE_BACKUP = 1;
	public static final byte ACTION_TYPE_RESTORE = 2;

	public DropboxBackupManager(ReceiverActivity context, DbxClientV2 dbxClient, NotesDbHelper mDbHelper, ProgressDialog dialog, byte action) {
		this.context = context;
		this.mDbHelper = mDbHelper;
		this.dialog = dialog;
		this.action = action;
		this.dbxClient = dbxClient;
	}

	private void doBackup() {

		try {
			// Without a network the backup is skipped with status 0, so the need-backup entry
			// stays while onPostExecute still clears the backing-up entry.
			if (!Common.isNetworkAvailable(context)) {
				Utils.logData("Skipping dropbox backup as disconnected from network");
				return;
			}
			Utils.logData("DROPBOX: Starting dobackup of drobbox");
			File tmpFile = new File(Common.tmpExportFile);
			Common.deleteIfExists(tmpFile);
			// The zip entry gets the export file's name, the same name the local backup uses.
			ZipHelper.createZip(Common.tmpExportFile, new File[]{context.getDatabasePath("data")}, new String[]{new File(Common.exportFile).getName()});

			//upload file to dropbox
			InputStream in = new FileInputStream(tmpFile);
			Utils.logData("DROPBOX: Writing content");
			InputStream in2 = new FileInputStream(tmpFile);

			// OVERWRITE replaces any existing file at that path, so only the newest backup is kept
			// there.
			FileMetadata metadata = dbxClient.files().uploadBuilder("/secnotes-backupfile.db")
					.withMode(WriteMode.OVERWRITE)
					.uploadAndFinish(in2);

			Utils.logData("DROPBOX: The uploaded file's rev is: " + metadata.getName() + " size " + metadata.getSize()+" modified "+ DateFormat.getDateTimeInstance().format(metadata.getClientModified()));

			in.close();
			in2.close();
			Common.deleteIfExists(tmpFile);
			((SecnotesApplication) context.getApplication()).removeFromNeedBackup((byte) 2);
		} catch (Exception e) {
			Utils.logData("DROPBOX: Got exception", e, true);
			status = 4;
		}
	}

	private void doRestore() {
		try {
			Utils.logData("DROPBOX: Starting dorestore of drobbox");
			// The directories must exist before the temporary file is opened for writing.
			Common.createAllDirs();
			File tmpFile = new File(Common.tmpExportFile);
			Common.deleteIfExists(tmpFile);
			FileOutputStream outs = null;
			try {
				// Download the file.
				outs = new FileOutputStream(tmpFile);
				// A null revision downloads the latest version of the file.
				dbxClient.files().download("/secnotes-backupfile.db", null).download(outs);
			} catch (DbxException ex) {
				Utils.logData("DbxException While dropbox restore:", ex, true);
				status = 6;
				custErrorMsg = "Error reading backup file from dropbox!";
			} catch (IOException ex) {
				Utils.logData("IOException While dropbox restore:", ex, true);
				status = 6;
				custErrorMsg = "Error saving backup file from dropbox!";
			} catch (IllegalStateException ex) {
				Utils.logData("IllegalStateException While dropbox restore:", ex, true);
				status = 6;
				custErrorMsg = "Error while restoring backup!";
			} finally {
				if (outs != null) {
					try {
						outs.close();
					} catch (IOException e) {
						// A failed close also stops the restore, as status 1.
						status = 1;
					}
				}
			}
			// After a download or close failure the import is skipped, and the temporary file
			// stays until the next restore deletes it.
			if (status > 0)
				return;
			SecurityHelper secHelper = new SecurityHelper(context);
			status = SettingsManager.importNotesFromBackup(Common.tmpExportFile, mDbHelper, secHelper, false, this);
			// The index is rebuilt only when the import succeeded.
			if (status == 0 ) {
				SearchIndexer idxHelper = new SearchIndexer(context);
				try {
					idxHelper.rebuildIndex();
				} catch (Exception e) {
					Utils.logData(e);
				}
			}
			//delete the tmp file
			Common.deleteIfExists(tmpFile);
		} catch (Exception e) {
			status = 1;
			Utils.logData("DROPBOX: Exception retrieving content", e, true);
		}
	}

	@Override
	protected String doInBackground(String... f_url) {

		// Any action other than ACTION_TYPE_BACKUP runs a restore.
		if (action == ACTION_TYPE_BACKUP)
			doBackup();
		else
			doRestore();

		return null;
	}


	@Override
	protected void onProgressUpdate(String... progress) {
		Utils.logData("Got update message - " + progress[0]);
		dialog.setMessage(progress[0]);
	}

	@Override
	protected void onPostExecute(String ignore) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (status == 0) {
			if (action == ACTION_TYPE_RESTORE)
				context.showToast("All notes restored!!", Toast.LENGTH_LONG);

		} else if (status == 1) {
			if (action == ACTION_TYPE_RESTORE)
				context.showMessage("Attention!", "Sorry, there was an unexpected error retrieving your ntoes");

		} else if (status == 2) {
			if (action == ACTION_TYPE_RESTORE)
				context.showMessage("Attention!", "ERROR importing notes.\nPlease set the same password/pin/pattern as when the backup was created and retry!!");

		} else if (status == 3) {
			if (action == ACTION_TYPE_RESTORE)
				context.showMessage("Attention!", "Could not find backup file!!");

		} else if (status == 4) {
			if (action == ACTION_TYPE_RESTORE)
				context.showMessage("Attention!", "Sorrry, the backup file seems corrupted!!");

		} else if (status == 5) {
			if (action == ACTION_TYPE_RESTORE)
				context.showMessage("Attention!", "Could not find any files in backup file.!!");
		}
		else if (status == 6) {
			if (action == ACTION_TYPE_RESTORE)
				context.showMessage("Attention!", custErrorMsg);
		}
		// Backing-up entry 2 is cleared whatever the backup's outcome.
		if (action == ACTION_TYPE_BACKUP)
			((SecnotesApplication) context.getApplication()).removeFromIsBackingUp((byte) 2);

		if (action == ACTION_TYPE_RESTORE) {
			// Called after every restore, whatever the status.
			context.startWaiter();

		}

	}
}
