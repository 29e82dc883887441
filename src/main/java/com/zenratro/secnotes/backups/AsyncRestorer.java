/*
 * Restores notes from the zip at Common.exportFile on a background thread, rebuilds the search
 * index and reports the result to the ReceiverActivity. The import reports progress through
 * updateDialog, which leads to onProgressUpdate setting the dialog text. onPostExecute maps the
 * import status to a message and then always calls onRestoreDone. init must run first with a
 * non-null dialog, because both methods use it without a check.
 */
package com.zenratro.secnotes.backups;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.zenratro.secnotes.NotesDbHelper;
import com.zenratro.secnotes.SettingsManager;
import com.zenratro.secnotes.broadcaster.ReceiverActivity;
import com.zenratro.secnotes.search.SearchIndexer;
import com.zenratro.secnotes.security.SecurityHelper;
import com.zenratro.secnotes.utils.Common;
import com.zenratro.secnotes.utils.Utils;

public class AsyncRestorer extends BackupManagerAsyncTask {
	private ReceiverActivity context;
	private ProgressDialog dialog;
	private NotesDbHelper mDbHelper;
	private SecurityHelper secHelper;
	private byte status = 0;
	
	public void init(ReceiverActivity context, NotesDbHelper mDbHelper, SecurityHelper secHelper, ProgressDialog dialog) {
		this.dialog = dialog;
		this.context = context;
		this.mDbHelper = mDbHelper; 
		this.secHelper = secHelper;
	}
	
	@Override
	protected String doInBackground(String... arg0) {
		try {
			// Passing this lets the importer call updateDialog; the returned code picks the
			// message shown in onPostExecute.
			status = SettingsManager.importNotesFromBackup(Common.exportFile, mDbHelper, secHelper, true, this);
            Utils.logData("Finished importnotesfrombackup");
			SearchIndexer idxHelper = new SearchIndexer(context);
			try {
				// Runs whatever status the import returned; an indexing failure is only logged and
				// leaves the status unchanged.
				idxHelper.rebuildIndex();
			} catch (Exception e) {
				Utils.logData(e);
			}
            Utils.logData("Returned with status "+status);


		} catch (Exception e) {
			// Any other exception ends as status 1, which shows the generic error message.
			status = 1;
			Utils.logData("Exception importing notes", e, true);
		}
	    return null;
	}


    @Override
    protected void onProgressUpdate(String... values) {
        dialog.setMessage(values[0]);
    }

    @Override
	protected void onPostExecute(String ignore) {
		dialog.dismiss();
		if (status == 0) {
			context.showToast("All notes have been retrieved!!", Toast.LENGTH_SHORT);
		} else if (status == 1) {
			context.showMessage("Attention!", "Sorry, there was an unexpected error retrieving your ntoes");
		} else if (status == 2) {
			context.showMessage("Attention!", "ERROR importing notes.\nPlease set the same password/pin/pattern as when the backup was created and retry!!");
		} else if (status == 3) {
			context.showMessage("Attention!", "Could not find backup file!!");
		} else if (status == 4) {
			context.showMessage("Attention!", "Sorrry, the backup file seems corrupted!!");
		} else if (status == 5) {
			context.showMessage("Attention!", "Could not find any files in backup file.!!");
		}
		// Called for every status, including codes that show no message.
		context.onRestoreDone();
	}
}
