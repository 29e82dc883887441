/*
 * Base task for backup and restore work whose progress values are strings. updateDialog lets code
 * outside the task, such as the importer, publish a progress message.
 */
package com.zenratro.secnotes.backups;

import android.os.AsyncTask;

public class BackupManagerAsyncTask extends AsyncTask<String, String, String> {

    protected String doInBackground(String... f_url) {
        return null;
    }

    protected void onProgressUpdate(String... progress) {
    }

    public void updateDialog(String message) {
        publishProgress(message);
    }
}
