package com.zenratro.secnotes.spreadsheet;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.notes.list.NoteEditorActivity;
import app.spreadsheet.SpreadsheetAdapter;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.utils.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * The spreadsheet editor: a TableFixHeaders grid over a SpreadsheetAdapter, saved when the screen
 * is left.
 */
public class SpreadsheetEdit extends NoteEditorActivity {
    /**
     * True while no cell, range, row or column is selected; the menu shows the default entries.
     */
    public boolean selectionCleared = true;
    private TableFixHeaders grid;
    private SpreadsheetAdapter adapter;

    /**
     * The stored body of a blank sheet, 100 rows by 26 columns. Styles must start empty, and rows
     * and cols hold no numeric keys.
     */
    public static String emptySpreadsheetBody() {
        // serializeRows builds on this body. A "len" key inside rows or cols is not an index (see
        // AppUtils.isReservedKey).
        return "{\"body\":{\"styles\":[],\"rows\":{\"len\":100},\"cols\":{\"len\":26}}}";
    }

    /**
     * Rows of text (as read from a CSV file) as a complete sheet body.
     */
    public static String serializeRows(ArrayList<ArrayList<String>> rows) {
        try {
            // Starting from the blank body keeps the empty styles and the 100-row and 26-column
            // lengths, whatever the number of rows.
            JSONObject json = new JSONObject(emptySpreadsheetBody());
            JSONObject jsonRows = json.getJSONObject("body").getJSONObject("rows");
            for (int row = 0; row < rows.size(); row++) {
                JSONObject cells = new JSONObject();
                for (int col = 0; col < rows.get(row).size(); col++) {
                    // Keys are zero-based indices as strings. [["a","b"],["c"]] gives row "0" with
                    // cells "0" and "1", and row "1" with cell "0".
                    cells.put(String.valueOf(col), new JSONObject().put("text", rows.get(row).get(col)));
                }
                jsonRows.put(String.valueOf(row), new JSONObject().put("cells", cells));
            }
            return json.toString();
        } catch (JSONException e) {
            AppLog.addException(e);
            // On a JSON error the rows are dropped and a blank sheet is returned.
            return emptySpreadsheetBody();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(R.layout.spreadsheet_edit, (ViewGroup) findViewById(R.id.content_frame), true);
        grid = root.findViewById(R.id.spreadsheet_grid);
        // noteId is set by super.onCreate, so the adapter is created after it.
        adapter = new SpreadsheetAdapter(this, noteId);
        adapter.loadData();
        // setHeaderViews builds the edit history over the adapter, so the adapter comes first.
        grid.setAdapter(adapter);
        grid.setHeaderViews(root);
        showPlainMessage(adapter.getTitle());
    }

    @Override
    public void onPause() {
        // Saving on every pause also keeps edits when the app is left by home or the screen turns
        // off, not only by back.
        adapter.saveData();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (!selectionCleared) {
            // With a selection, back only clears it; the next back leaves the editor.
            grid.hideAllPanels();
            grid.stopSelecting();
            grid.clearSelection(false);
            selectionCleared = true;
            showDefaultMenu();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.spreadsheet_edit, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.setGroupVisible(R.id.menu_group_selection, !selectionCleared);
        menu.setGroupVisible(R.id.menu_group_default, selectionCleared);
        // history is null until setHeaderViews has run, so undo and redo stay disabled until then.
        menu.findItem(R.id.menu_undo).setEnabled(grid.history != null && grid.history.getCanUndo());
        menu.findItem(R.id.menu_redo).setEnabled(grid.history != null && grid.history.getCanRedo());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_format) {
            grid.startSelecting();
        } else if (id == R.id.menu_done) {
            // Done takes the same path as back: it clears the selection.
            onBackPressed();
        } else if (id == R.id.menu_undo) {
            grid.undo();
        } else if (id == R.id.menu_redo) {
            grid.redo();
        } else if (id == R.id.menu_export_xls || id == R.id.menu_share_xls) {
            exportToXls(id == R.id.menu_share_xls);
        } else if (id == R.id.menu_share_text) {
            shareAsText();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Writes the sheet to "<title>.xls" in the app's documents folder, then shares it if asked.
     */
    private void exportToXls(boolean share) {
        // Characters that file systems reject become "_": a title "a/b:c" gives "a_b_c.xls".
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), adapter.getTitle().replaceAll("[\\\\/:*?\"<>|]", "_") + ".xls");
        try {
            adapter.exportToXls(file.getAbsolutePath(), share);
            if (!share) {
                // When sharing, the adapter handles the file itself, so the toast is shown only
                // for a plain export.
                showToast("Exported to " + file.getAbsolutePath(), Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            AppLog.addException(e);
            showToast("Export failed", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Sends the sheet as text in the form the app reads back from a share: a
     * "secnotessharedspreadsheet" line, then the body JSON.
     */
    private void shareAsText() {
        try {
            // Only the "body" object is sent; the title travels as the subject.
            String body = new JSONObject(adapter.toJson()).getJSONObject("body").toString();
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, adapter.getTitle());
            send.putExtra(Intent.EXTRA_TEXT, "secnotessharedspreadsheet\n" + body);
            startActivity(Intent.createChooser(send, adapter.getTitle()));
        } catch (Exception e) {
            AppLog.addException(e);
        }
    }

    /**
     * A title changed from the editors' common menu is also the sheet's own, as the export's file name uses it.
     */
    @Override
    protected void updateTitle(final String newTitle) {
        super.updateTitle(newTitle);
        // The sheet gets the title stored in the database, not newTitle as passed in.
        adapter.setTitle(notesDb.getRawTitle(noteId));
    }

    public void showSelectionMenu() {
        // Both menu methods only invalidate. onPrepareOptionsMenu picks the groups from
        // selectionCleared, so set that flag first.
        invalidateOptionsMenu();
    }

    public void showDefaultMenu() {
        invalidateOptionsMenu();
    }

    /**
     * A data cell was tapped and the edit panel is about to show: the banner makes room for it.
     */
    public void onCellSelected() {
        hideAdView();
    }

    public void onPanelsHidden() {
        showAdIfReady();
    }

    /**
     * Typing on the soft keyboard sends no key events, so each change counts as activity here.
     */
    public void onCellTextChanged() {
        refreshTimeout();
    }

    /**
     * Content or style changed (undo and redo included): refresh the undo and redo entries.
     */
    public void onSheetChanged() {
        invalidateOptionsMenu();
    }
}
