package com.zenratro.secnotes.lists;

import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import app.notes.list.NotesListActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenratro.secnotes.R;

import java.util.ArrayList;

/**
 * Archived items of every folder level: open, info, select, restore or move to trash. Opened from
 * the drawer, and by the main list for a pending note that is archived.
 */
public class ArchivedNotes extends NotesListActivity {

    /**
     * Path segment the notes list provider answers with the archived list, appended to the
     * provider URI in onCreateLoader.
     */
    protected String listPath = "getArchivedNotesList";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        folderTitle = "Archived Notes";
        // Archived items sort the same way as the main list.
        mode = app.getAllNotesSortOrder();
        ((FloatingActionButton) findViewById(R.id.fab)).hide();

        // protected titles stay hidden while locked in protection mode 2, as on the main list
        if ((app.getProtectionMode() == 2) && (!app.isUnlocked())) {
            lockApp();
        }

        // the main list hands over a pending note that is archived or deleted: consume it here
        long lid = app.getPendingNoteId();
        // Only a positive id counts as pending. It is cleared before use, so a recreated screen
        // does not open the same note again.
        if (lid > 0) {
            app.setPendingNoteId(-1L);
            // The note's ancestors go on the folder stack, so its folder is the one the list loads
            // and back walks up through them.
            folderStack.addAll(database.getAncestorIds(lid));
            openItem(database.getTypeCode(lid), lid);
        }
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // type 0 = all types; then the sort mode of the main list and the folder shown
        String[] params = new String[]{"0", Byte.toString(mode), Long.toString(folderStack.get(folderStack.size() - 1))};
        Uri baseUri = Uri.parse("content://com.zenratro.secnotes.lists.NotesListCursorProvider/" + listPath);
        // The provider reads the three values of params by position: type, sort mode, folder id.
        return new CursorLoader(this, baseUri, params, null, null, null);
    }

    @Override
    public void onDataLoaded() {
        totalItemCount = adapter.getItemCount();
        // The empty-folder message shows only when the list has no rows.
        findViewById(R.id.emptyfolder).setVisibility(totalItemCount > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void startSelection(long id) {
        super.startSelection(id);
        findViewById(R.id.select_options).setVisibility(View.VISIBLE);
        findViewById(R.id.selectallattree).setVisibility(View.GONE);
        findViewById(R.id.more).setVisibility(View.GONE);
        // a restored note keeps its parent, so only top-level items can be restored
        findViewById(R.id.archive).setVisibility(folderStack.size() > 1 ? View.GONE : View.VISIBLE);
        ((Button) findViewById(R.id.archive)).setText("Restore");
        findViewById(R.id.archive).setOnClickListener(v -> runAction(true));
        findViewById(R.id.purge).setOnClickListener(v -> runAction(false));
        invalidateOptionsMenu();
    }

    protected void runAction(boolean restore) {
        // A locked app asks for unlocking first and acts on nothing.
        if (!app.isUnlocked()) {
            lockApp();
            return;
        }
        if (restore) {
            restoreItems(inCursorOrder(selectedIds));
        } else {
            purgeItems(inCursorOrder(selectedIds));
        }
    }

    // last row first, so the removal animations in onLoadFinished hit the right rows
    protected ArrayList<Long> inCursorOrder(ArrayList<Long> ids) {
        ArrayList<Long> ordered = new ArrayList<>();
        // Position -1 makes the first moveToNext land on row 0, wherever earlier reads left the
        // cursor.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            if (ids.contains(id)) {
                // Inserting at the front reverses the order. Rows a, b, c with a and c selected
                // give [c, a]. Selected ids no longer in the cursor are dropped.
                ordered.add(0, id);
            }
        }
        return ordered;
    }

    @Override
    protected void clearSelection() {
        super.clearSelection();
        findViewById(R.id.select_options).setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (selectionMode) {
            menu.add(Menu.NONE, R.id.menu_selectall, 1, "Select all").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_selectall) {
            toggleSelectAll();
        }
        // Every item counts as handled here, so nothing is passed on to the base class.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back leaves the screen only when the list does not use it itself.
        if (!handleBackPressed()) {
            super.onBackPressed();
        }
    }
}
