/*
 * Writes the app's "data" database into a zip at Common.exportFile on a background thread, then
 * dismisses the progress dialog and toasts the outcome. init must run before execute, because
 * doInBackground needs the context.
 */
package com.zenratro.secnotes.backups;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zenratro.secnotes.utils.Common;
import com.zenratro.secnotes.utils.Utils;

import java.io.File;

public class AsyncBackupFileGenerator extends AsyncTask<String, Void, String> {
    private Context context;
    private Toast toast;
    private ProgressDialog dialog;
    /**
     * 0 means success and 1 a failed write; onPostExecute picks its message from this value.
     */
    private byte status = 0;

    public void init(Context context, ProgressDialog dialog, Toast toast) {
        this.dialog = dialog;
        this.context = context;
        this.toast = toast;
    }

    @Override
    protected String doInBackground(String... arg0) {
        Utils.logData("Starting backup to file for autobackup");
        try {
            // Removing the old export first means the zip is built from scratch.
            Common.deleteIfExists(new File(Common.exportFile));
            ZipHelper.createZip(Common.exportFile, new File[]{context.getDatabasePath("data")}, new String[]{new File(Common.exportFile).getName()});
        } catch (Exception e) {
            // Any exception, including one from deleting the old file, ends as status 1.
            status = 1;
        }
        return null;
    }

    @Override
    protected void onPostExecute(String ignore) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (status == 2) {
            Utils.logData("No notes to backup");
            // A toast is shown only when init got a non-null Toast; that value acts as a switch
            // and is replaced by the new toast.
            if (toast != null) {
                toast = Toast.makeText(context,
                        "ERROR: There are no notes to backup", Toast.LENGTH_LONG);
                toast.show();
            }

        } else if (status == 1) {
            Utils.logData("Eror: could not write file " + Common.exportFile);
            if (toast != null) {
                toast = Toast.makeText(context,
                        "ERROR: Could not write file " + Common.exportFile,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (status == 0){
            Utils.logData("All notes have been backed up!!");
            if (toast != null) {
                toast = Toast.makeText(context,
                        "All notes have been backed up!!", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

}
