/*
 * Reuses the archive screen with the deleted-notes list path, relabels its purge action as
 * permanent deletion, and adds an empty-trash menu item that, after confirmation, wipes the trash,
 * cleans attachments, queues server deletes and refreshes the list.
 */
package com.zenratro.secnotes.lists;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import app.notes.attachments.AttachmentCleaner;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.utils.AppLog;

import java.util.ArrayList;

/**
 * The trash: the archive screen's list over deleted items, with restore, delete forever and
 * empty trash.
 */
public class DeletedNotes extends ArchivedNotes {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which starts the loader whose onCreateLoader puts listPath
        // into the URI.
        listPath = "getDeletedNotesList";
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, which sets the archive title.
        folderTitle = "Deleted Notes";
    }

    @Override
    protected void startSelection(long id) {
        super.startSelection(id);
        ((Button) findViewById(R.id.purge)).setText("Delete forever");
    }

    // In the trash, the purge button deletes for good.
    @Override
    protected void purgeItems(ArrayList<Long> ids) {
        deleteItems(ids);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Order 2 places it after the Select all item the superclass adds with order 1 in
        // selection mode.
        menu.add(Menu.NONE, R.id.menu_emptytrash, 2, "Empty trash");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_emptytrash) {
            // When locked, lockApp is called instead of asking.
            if (app.isUnlocked()) {
                emptyTrash();
            } else {
                lockApp();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void emptyTrash() {
        new AlertDialog.Builder(this).setTitle("Delete everything in the trash?").setCancelable(true)
                .setPositiveButton("Yes", (dialog, which) -> {
                    clearSelection();
                    // The deleted ids and uuids are read before emptyTrash and passed to
                    // queueServerDeletes once the local data is gone.
                    ArrayList<String[]> deleteUuids = database.getDeletedNoteIdAndUuids(null);
                    database.emptyTrash();
                    try {
                        // A cleaner failure is only logged, so menu counts, reload and server
                        // deletes still run.
                        new AttachmentCleaner(this).clean();
                    } catch (Exception e) {
                        AppLog.addException(e);
                    }
                    uiHelper.updateMenuCounts();
                    reloadData(false);
                    queueServerDeletes(deleteUuids);
                    markCloudBackup(true);
                    showToast("Trash emptied", Toast.LENGTH_SHORT);
                })
                .setNegativeButton("No", (dialog, which) -> dialog.cancel())
                .create().show();
    }
}
