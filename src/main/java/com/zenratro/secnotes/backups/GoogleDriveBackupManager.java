/*
 * Backs up the app's notes database to a zip file in Google Drive, or restores it from there,
 * running on an AsyncTask that picks the direction from the action byte. A backup checks the
 * network and looks for a non-trashed zip file with the fixed title. It reuses the first match or
 * creates an empty one in the root folder, then hands that file's DriveId to AsyncGExporter, which
 * zips the local database and overwrites the Drive contents. A restore runs the same search and
 * passes the listing to AsyncGImporter, which downloads the file, imports it and shows the user a
 * result. The inner tasks share this object's GoogleApiClient and custErrorMsg, and the backup
 * paths clear the application's backing-up flag under code 1.
 */
package com.zenratro.secnotes.backups;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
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
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class GoogleDriveBackupManager extends AsyncTask<String, Void, String> {


    /**
     * Activity used for the network check, the application object, the database path and all
     * user-facing messages.
     */
    private ReceiverActivity context;
    /**
     * Progress dialog handed to the importer, which updates its message and dismisses it at the
     * end.
     */
    private ProgressDialog dialog;
    /**
     * Shared with both inner tasks, which make blocking await() calls on it from their background
     * threads.
     */
    private GoogleApiClient mGoogleApiClient;
    private NotesDbHelper mDbHelper;
    /**
     * Written by AsyncGImporter together with status 6 and shown verbatim in its onPostExecute.
     */
    private String custErrorMsg;


    /**
     * Only this value is tested in doInBackground, so ACTION_TYPE_RESTORE or any other byte leads
     * to a restore.
     */
    public static final byte ACTION_TYPE_BACKUP = 1;
    public static final byte ACTION_TYPE_RESTORE = 2;

    /**
     * Chosen once in the constructor and read only in doInBackground.
     */
    private byte action;


    /**
     * @param context
     * @param mGoogleApiClient
     * @param dbHelper
     * @param dialog
     * @param taskType:        ACTION_TYPE_BACKUP for a backup, anything else for a restore
     */
    public GoogleDriveBackupManager(ReceiverActivity context, GoogleApiClient mGoogleApiClient, NotesDbHelper dbHelper, ProgressDialog dialog, byte taskType) {
        // Only stores the references; no Drive call happens until the task is executed.
        this.mGoogleApiClient = mGoogleApiClient;
        this.context = context;
        this.mDbHelper = dbHelper;
        this.dialog = dialog;
        this.action = taskType;
    }


    /**
     * Ignores its parameters and always returns null. The Drive work goes on in callbacks and
     * nested tasks after this returns, so this task finishing does not mean the backup or restore
     * has finished.
     */
    @Override
    protected String doInBackground(String... params) {

        if (action == ACTION_TYPE_BACKUP) {
            doBackup();
        } else {
            doRestore();
        }
        return null;
    }

    private void doBackup() {
        Utils.logData("Starting dobackup");

        // When offline, the backup returns before any Drive call and leaves the backing-up flag as
        // it is.
        if (!Common.isNetworkAvailable(context)) {
            Utils.logData("Skipping gdrive backup as disconnected from network");
            return;
        }

        // These filters match the ones in doRestore, so a restore finds the same file that a
        // backup writes.
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, "application/zip"))
                .addFilter(Filters.eq(SearchableField.TITLE, "secnotes-backupfile.db"))
                .addFilter(Filters.eq(SearchableField.TRASHED, false))
                .build();

        // Asks Drive to sync before the listing is queried; the result of this request is not
        // awaited.
        Drive.DriveApi.requestSync(mGoogleApiClient);

        Drive.DriveApi.query(mGoogleApiClient, query)
                .setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                    @Override
                    public void onResult(DriveApi.MetadataBufferResult result) {
                        // A failed listing ends the backup and clears backing-up flag 1 so that a
                        // later backup can start.
                        if (!result.getStatus().isSuccess()) {
                            Utils.logData("Error getting listing.");
                            ((SecnotesApplication) context.getApplication()).removeFromIsBackingUp((byte) 1);
                            return;
                        }

                        // When several files match, only the first one in the buffer, index 0, is
                        // overwritten.
                        if (result.getMetadataBuffer().getCount() > 0) { //File already exists
                            Utils.logData("Ok, got a backup listing.");
                            try {
                                DriveId did = result.getMetadataBuffer().get(0).getDriveId();
                                AsyncGExporter exporter = new AsyncGExporter();
                                exporter.init(context, did);
                                // The string argument is ignored by AsyncGExporter.doInBackground.
                                exporter.execute("");
                            } catch (Exception e) {
                                Utils.logData("Exception reading file contents", e, true);
                                ((SecnotesApplication) context.getApplication()).removeFromIsBackingUp((byte) 1);
                            }
                        } else { //Create it now
                            Utils.logData("We don't have a backup file in drive. Creating one.");
                            try {
                                // The contents this returns are not used afterwards; the callback
                                // only checks its status before creating the file.
                                Drive.DriveApi.newDriveContents(mGoogleApiClient)
                                        .setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                                            @Override
                                            public void onResult(DriveApi.DriveContentsResult result) {
                                                if (!result.getStatus().isSuccess()) {
                                                    Utils.logData("Drivecontents did not succeed.");
                                                    ((SecnotesApplication) context.getApplication()).removeFromIsBackingUp((byte) 1);
                                                    return;
                                                }

                                                // createFile is started from a separate thread
                                                // rather than directly inside this result callback.
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                                                .setTitle("secnotes-backupfile.db")
                                                                .setMimeType("application/zip")
                                                                .build();
                                                        // Passing null contents creates the file with
                                                        // metadata only. AsyncGExporter then fills it
                                                        // through the DriveId below.
                                                        Drive.DriveApi.getRootFolder(mGoogleApiClient)
                                                                .createFile(mGoogleApiClient, changeSet, null)
                                                                .setResultCallback(new ResultCallback<DriveFolder.DriveFileResult>() {
                                                                    @Override
                                                                    public void onResult(DriveFolder.DriveFileResult result) {
                                                                        if (!result.getStatus().isSuccess()) {
                                                                            Utils.logData("Error creating new file.");
                                                                            ((SecnotesApplication) context.getApplication()).removeFromIsBackingUp((byte) 1);
                                                                            return;
                                                                        }
                                                                        Utils.logData("Created empty file - " + result.getDriveFile().getDriveId());
                                                                        DriveId did = result.getDriveFile().getDriveId();
                                                                        AsyncGExporter exporter = new AsyncGExporter();
                                                                        exporter.init(context, did);
                                                                        exporter.execute("");
                                                                    }
                                                                });
                                                    }
                                                }.start();
                                            }
                                        });
                            } catch (Exception e) {
                                // Unlike the catch above, this one logs without the exception
                                // object.
                                Utils.logData("Exception creating new file");
                                ((SecnotesApplication) context.getApplication()).removeFromIsBackingUp((byte) 1);
                            }

                        }

                    }
                });


    }

    /**
     * Unlike doBackup, there is no network check or requestSync here, so an offline or failed
     * query reaches the importer as an unsuccessful listing.
     */
    private void doRestore() {
        Utils.logData("Starting dorestore");
        Common.createAllDirs();

        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.MIME_TYPE, "application/zip"))
                .addFilter(Filters.eq(SearchableField.TITLE, "secnotes-backupfile.db"))
                .addFilter(Filters.eq(SearchableField.TRASHED, false))
                .build();
        Drive.DriveApi.query(mGoogleApiClient, query).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
            @Override
            public void onResult(DriveApi.MetadataBufferResult result) {
                // The importer is started even when the listing failed, so that its onPostExecute
                // can report status 3 to the user.
                AsyncGImporter importer = new AsyncGImporter();
                importer.init(context, result, mDbHelper, dialog);
                importer.execute("");
            }
        });
    }

    //--------------------class:AsyncGImporter--------------------------

    private class AsyncGImporter extends BackupManagerAsyncTask {

        ReceiverActivity context;
        DriveApi.MetadataBufferResult result;
        NotesDbHelper mDbHelper;
        ProgressDialog dialog;
        /**
         * Set in doInBackground and read on the UI thread in onPostExecute. The initial 0 means a
         * run that never sets it reports success.
         */
        private byte status = 0; //0-No error, 1- Unknown error, 2- Password used on backup not same as restore, 3- Could not find backup file, 4- Zip file corrupted, 5- No files in zip, 6- Error described in custErrorMsg


        /**
         * Must be called before execute(), because doInBackground reads result and mDbHelper
         * without null checks.
         */
        public void init(ReceiverActivity context, DriveApi.MetadataBufferResult changeInfoResult, NotesDbHelper mDbHelper, ProgressDialog dialog) {
            this.result = changeInfoResult;
            this.dialog = dialog;
            this.context = context;
            this.mDbHelper = mDbHelper;
        }

        @Override
        protected String doInBackground(String... params) {
            // A failed listing is reported as "could not find backup file", not as a separate
            // error.
            if (!result.getStatus().isSuccess()) {
                Utils.logData("Error getting listing.");
                status = 3;
                return "";
            }

            if (result.getMetadataBuffer().getCount() > 0) {
                Utils.logData("Ok, got a backup listing.");
                updateDialog("Please wait..\nRetrieving backup file");
                // As with backup, only the first matching file is restored.
                DriveFile df = result.getMetadataBuffer().get(0).getDriveId().asDriveFile();
                // This local variable shadows the listing field. await() blocks this background
                // thread until Drive returns the opened contents.
                DriveApi.DriveContentsResult result = df.open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null).await();
                if (!result.getStatus().isSuccess()) {
                    status = 3;
                    return "";
                }
                final DriveContents driveOpContents = result.getDriveContents();
                InputStream in = driveOpContents.getInputStream();

                //Create tmp file
                File targetFile = new File(Common.tmpExportFile);
                // Removes a stale temporary file so the download starts from an empty file.
                Common.deleteIfExists(targetFile);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(targetFile);
                } catch (Exception e) {
                    Utils.logData("Can't create restore file", e, true);
                    status = 6;
                    custErrorMsg = "Could not create a restore file. Plz check if your storage is phone storage is full.";
                    return "";
                }

                try {
                    // The file stream is closed only when the copy succeeds. A copy failure
                    // returns with status 6 and the download message.
                    IOUtils.copy(in, fos);
                    fos.close();
                } catch (Exception e) {
                    Utils.logData("Could not download backup file", e, true);
                    status = 6;
                    custErrorMsg = "Could not download backup file fully. Please check your internet connection and retry.";
                    return "";
                }

                if (status > 0) { //Early return if any errors have happened
                    return null;
                }

                //update the internal databases
                Log.d("MYLOG", "Retrieved backup ");
                // Built from the database helper and passed to the importer, which uses it to read
                // the backup's notes.
                SecurityHelper securityHelper = new SecurityHelper(context, mDbHelper.getDatabaseHelper());

                try {
                    // The importer sets the final status code (for example 2 for a password
                    // mismatch). If it throws, status is set to 1, so the user is shown an
                    // error message.
                    status = SettingsManager.importNotesFromBackup(Common.tmpExportFile, mDbHelper, securityHelper, false, this);
                } catch (Exception e) {
                    // Logs with the flag set to true, as the other exception handlers do for
                    // failures the user is told about.
                    Utils.logData(e, true);
                    status = 1;
                }

                // The downloaded copy is deleted whether the import succeeded or not.
                Common.deleteIfExists(targetFile);

                // The search index is rebuilt even after a failed import; a failure here is only
                // logged and does not change status.
                SearchIndexer indexer = new SearchIndexer(context);
                try {
                    indexer.rebuildIndex();
                } catch (Exception e) {
                    Utils.logData(e);
                }

                // Releases the read-only contents opened above once the data has been copied and
                // imported.
                driveOpContents.discard(mGoogleApiClient);
            } else {
                // An empty listing, meaning no matching non-trashed file, is also reported as
                // status 3.
                status = 3;
                return "";
            }

            // The return value is never read; onPostExecute decides what to show from status
            // alone.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            Utils.logData("Got update message - " + progress[0]);
            dialog.setMessage(progress[0]);
        }

        @Override
        protected void onPostExecute(String msg) {

            // The dialog is closed before any toast or message is shown, whatever the outcome.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // Each code from 0 to 6 maps to one message. For example, a password mismatch returned
            // by the importer gives 2 and the same-password prompt, while any other value shows
            // nothing.
            if (status == 0) {
                context.showToast("All notes restored!!", Toast.LENGTH_LONG);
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
            } else if (status == 6) {
                context.showMessage("Attention!", custErrorMsg);
            }

            // Called after every restore outcome, success or error.
            context.startWaiter();

        }

    }

    //--------------------class:AsyncGExporter--------------------------

    private class AsyncGExporter extends AsyncTask<String, Void, String> {

        ReceiverActivity context;
        /**
         * Identifies the Drive file to overwrite, either the one found by the query or the one
         * just created.
         */
        DriveId driveId;

        /**
         * Must be called before execute(); doInBackground uses both fields without null checks.
         */
        public void init(ReceiverActivity context, DriveId driveId) {
            this.context = context;
            this.driveId = driveId;
        }

        @Override
        protected String doInBackground(String... params) {
            DriveFile dfile = driveId.asDriveFile();
            try {
                // Write-only mode is used because the whole backup is rewritten, not appended. A
                // failure returns early, and onPostExecute still clears the backing-up flag.
                DriveApi.DriveContentsResult result = dfile.open(mGoogleApiClient, DriveFile.MODE_WRITE_ONLY, null).await();
                if (!result.getStatus().isSuccess()) {
                    Utils.logData("Could not open file in write mode.");
                    return "";
                }
                Utils.logData("Writing data to file.");

                File zipfile = new File(Common.tmpExportFile);
                // Deletes any old temporary zip, since the same path is also used for restore
                // downloads.
                Common.deleteIfExists(zipfile);
                // Packs the database named "data" as a single entry, named after the file name of
                // Common.exportFile. The boolean result of createZip is not checked.
                ZipHelper.createZip(Common.tmpExportFile, new File[]{context.getDatabasePath("data")}, new String[]{new File(Common.exportFile).getName()});

                FileInputStream fis = new FileInputStream(zipfile);
                Utils.logData("Writing content");

                final DriveContents driveOpContents = result.getDriveContents();
                OutputStream os = driveOpContents.getOutputStream();
                // Streams the whole temporary zip into the Drive contents; nothing reaches Drive
                // until the commit below.
                IOUtils.copy(fis, os);
                fis.close();
                // The local zip is removed after copying and before the commit, so a failed commit
                // leaves no local copy.
                Common.deleteIfExists(zipfile);


                com.google.android.gms.common.api.Status status = driveOpContents.commit(mGoogleApiClient, null).await();

                // Only a successful commit clears need-backup flag 1 and requests a sync to upload
                // the change; on failure the flag stays set.
                if (status.getStatus().isSuccess()) {
                    ((SecnotesApplication) context.getApplication()).removeFromNeedBackup((byte) 1);
                    Drive.DriveApi.requestSync(mGoogleApiClient);
                    Utils.logData("Wrote changes to drive");
                } else {
                    Utils.logData("Error writing changes to drive");
                }

            } catch (Exception e) {
                // Any failure while zipping, copying or committing ends up here and is only
                // logged, and the task still completes normally.
                Utils.logData("IOException while appending to the output stream", e, true);
            }

            return "";
        }

        @Override
        protected void onPostExecute(String msg) {
            ((SecnotesApplication) context.getApplication()).removeFromIsBackingUp((byte) 1);
        }

    }
}
