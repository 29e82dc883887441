/*
 * Imports notes from a list of files on a background thread and records the names of the files
 * that failed. Each existing .txt or .csv path goes to SettingsManager.importNotesFromFile. init
 * must run before execute, because it supplies the activity, file list, database helper and
 * progress dialog that every later step reads. Progress strings posted during the run replace the
 * dialog's message on the UI thread. onPostExecute then dismisses the dialog and shows either a
 * success toast or the failed names.
 */
package com.zenratro.secnotes;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.zenratro.secnotes.backups.BackupManagerAsyncTask;
import com.zenratro.secnotes.broadcaster.ReceiverActivity;
import com.zenratro.secnotes.utils.Common;
import com.zenratro.secnotes.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class AsyncNoteImporter extends BackupManagerAsyncTask
{
    private ProgressDialog dialog;
    private ReceiverActivity context; 	
    private NotesDbHelper mDbHelper;
    private ArrayList<File> files; 
    private ArrayList<String> failedFiles;
    /**
     * Starts true and is only ever set to false, so one failure anywhere in the list decides the
     * final toast.
     */
    private boolean allOk = true;
    
    public void init(ReceiverActivity context, ArrayList<File> files, NotesDbHelper notesDbHelper, ProgressDialog dialog) {  	
    	this.dialog= dialog;
    	this.context = context;
    	this.mDbHelper = notesDbHelper;
    	this.files = files;
    	failedFiles = new ArrayList<String>();
    }
	    	
  	@Override
	protected String doInBackground(String... params) {			
  		Iterator<File> fromFiles = files.iterator();	
		File file;
		while(fromFiles.hasNext()) {
			file = fromFiles.next();							
			String filePath = file.getAbsolutePath();
			
			if(file.exists()) {
				String extension = Common.getFileExtension(filePath);
				if(extension.equals("txt") || extension.equals("csv")) {
					// A false return marks the import as failed but the loop goes on, so later
					// files are still tried.
					if(!SettingsManager.importNotesFromFile(filePath, context, mDbHelper, this)) {
						allOk = false;
						failedFiles.add(file.getName());
					}
				}
				else{
					// Files with another extension are skipped without clearing allOk, so a list
					// of only a .pdf still ends with the success toast.
					Utils.logData("Invalid extension "+extension);
				}
			}				
			else {
				// A path that no longer exists counts as a failure, unlike a wrong extension.
				allOk = false;
				failedFiles.add(file.getName());
				Utils.logData("Invalid path");
			}	
		}// end while
		
		return null;
	}
	
  	@Override
	protected void onProgressUpdate(String... progress)
	{		
	    dialog.setMessage(progress[0]);
	}  	
 
  	@Override
  	protected void onPostExecute(String result) {
  		dialog.dismiss();
  		
  		if(allOk)
  		{
  			context.toast = Toast.makeText(context, "All files imported fine", Toast.LENGTH_SHORT);
  			context.toast.show();
  			// Only the success path notifies the activity, passing this class's fully qualified
  			// name.
  			context.onPostAsyncTask(this.getClass().getName());  			
  		}
  		else {
  			context.toast = Toast.makeText(context, "The following files failed import - "+failedFiles.toString(), Toast.LENGTH_SHORT);
  			context.toast.show();
  		}
  	}
}
