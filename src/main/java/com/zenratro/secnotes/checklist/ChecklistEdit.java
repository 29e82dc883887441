/*
 * Keeps a checklist note as a list of row maps shared with a RecyclerView adapter, filled by
 * showBody from readBody and written back by saveChecklist on back or pause. Clicks, the item
 * dialog, deletes and auto arrange change items directly and then notify the adapter, while drags
 * go through adapter.onItemMove. Selection mode records row positions in selectedArr, so moveItem
 * and the delete path must keep those positions in step with items. saveChecklist serialises
 * through buildJson and writes the codec().encrypt result, an MD5 hash and an all-done flag only
 * when the JSON differs from savedJson. The static helpers give JSON for a new checklist or for
 * text written as bracketed lines.
 */
package com.zenratro.secnotes.checklist;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.notes.list.NoteEditorActivity;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.FontArrayAdapter;
import com.zenratro.secnotes.utils.FontUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Checklist editor: items with text, comment and a checked flag in a reorderable list; written back
 * encrypted when the user leaves.
 */
public class ChecklistEdit extends NoteEditorActivity {
    /**
     * True while rows are being picked by long press; clicks then toggle selection instead of the
     * checked flag, and back ends the mode instead of leaving.
     */
    public boolean isSelecting = false;
    /**
     * Adapter positions of the selected rows, each at most once: a click removes or adds a
     * position, and a long click adds one only when absent. Moves shift these positions and
     * deletes clear them.
     */
    public ArrayList<Integer> selectedArr = new ArrayList<>();
    /**
     * One map per row with keys text and comment (String) and checked (Boolean); the same list
     * object is handed to the adapter, so changes here show once the adapter is notified.
     */
    private final ArrayList<HashMap<String, Object>> items = new ArrayList<>();
    private ChecklistRecyclerAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    private byte textSize;
    private byte font;
    private boolean autoArrange = false;

    public static String emptyChecklistJson() {
        return "{\"body\":[],\"autoarrange\":false}";
    }

    // Lines "[ ] text" are open items, "[x] text" (any letter or digit) done ones; null when a line is neither.
    public static String textToChecklistJson(String text) {
        try {
            JSONArray body = new JSONArray();
            // The split accepts \r\n, \n and a lone \r as line ends.
            for (String line : text.split("\r?\n|\r")) {
                // Lines are read as the share handler reads them: trimmed, blank ones skipped.
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                // Example: "[  ] Eggs" passes the first pattern and "[x] Milk" the second; "Milk"
                // or "[xy] Milk" matches neither, so the whole text is rejected.
                if (!line.matches("^\\[ +\\].*") && !line.matches("^\\[[a-zA-Z0-9]\\].*")) {
                    return null;
                }
                // charAt(1) is the space of an open box or the mark of a done one, so "[x] Milk"
                // gives checked true with text "Milk", and "[ ] Eggs" gives false with "Eggs"; the
                // text is whatever follows the first ']', trimmed.
                body.put(new JSONObject().put("checked", line.charAt(1) != ' ').put("comment", "")
                        .put("text", line.substring(line.indexOf(']') + 1).trim()));
            }
            // Text made only of blank lines gives an empty body, the same as emptyChecklistJson.
            return new JSONObject(emptyChecklistJson()).put("body", body).toString();
        } catch (Exception e) {
            AppLog.addException(e);
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.checklist_edit, (ViewGroup) findViewById(R.id.content_frame));
        RecyclerView list = findViewById(R.id.checklist_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChecklistRecyclerAdapter(this, items);
        list.setAdapter(adapter);
        // Drag flags allow up and down only; swipe flags are 0, so rows cannot be swiped away and
        // onSwiped stays empty.
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                // Called for each step of a drag; returning true tells the helper the row moved,
                // so dragging continues from the new position.
                moveItem(from.getAdapterPosition(), to.getAdapterPosition());
                return true;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // A long press selects; dragging starts from the handle.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        });
        itemTouchHelper.attachToRecyclerView(list);
    }

    @Override
    protected void showBody() {
        JSONObject json = readBody();
        // Missing settings fall back to the app defaults, and rows missing a field get "" or
        // false.
        textSize = (byte) json.optInt("txtsize", app.getDefaultSize());
        font = FontUtils.getFontId(json.optString("font"), (byte) (app.getDefaultFont() - 1));
        autoArrange = json.optBoolean("autoarrange", false);
        JSONArray body = json.optJSONArray("body");
        // A missing body leaves the list empty.
        for (int i = 0; body != null && i < body.length(); i++) {
            JSONObject item = body.optJSONObject(i);
            HashMap<String, Object> row = new HashMap<>();
            row.put("text", item.optString("text"));
            row.put("comment", item.optString("comment"));
            row.put("checked", item.optBoolean("checked"));
            items.add(row);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Serialises the rows in list order together with the display settings and the autoarrange
     * flag, in the form showBody reads back.
     */
    private String buildJson() throws JSONException {
        JSONArray body = new JSONArray();
        for (HashMap<String, Object> item : items) {
            body.put(new JSONObject().put("checked", item.get("checked")).put("comment", item.get("comment"))
                    .put("text", item.get("text")));
        }
        return new JSONObject().put("body", body).put("font", AppUtils.fontName(font))
                .put("txtsize", AppUtils.fontSizeToString(textSize)).put("autoarrange", autoArrange).toString();
    }

    private void saveChecklist() {
        try {
            String json = buildJson();
            // Unchanged content skips the write, so leaving an untouched checklist does not mark
            // it for backup or server save.
            if (json.equals(savedJson)) {
                return;
            }
            notesDb.updateBodyAndHash(noteId, codec().encrypt(json), AppUtils.md5(json));
            // An empty list counts as not done; three rows with two checked also give false, so
            // the flag becomes "0".
            boolean allDone = !items.isEmpty();
            for (HashMap<String, Object> item : items) {
                allDone &= (Boolean) item.get("checked");
            }
            // The list strikes a checklist through when every item is done.
            notesDb.setFlags(noteId, allDone ? "1" : "0");
            // Updated only after the write, so a later save with the same content is skipped.
            savedJson = json;
            markCloudBackup(true);
            markForServerSave(noteId);
        } catch (JSONException e) {
            AppLog.addException(e);
        }
    }

    @Override
    public void onBackPressed() {
        // In selection mode back only leaves the selection; the screen stays open.
        if (isSelecting) {
            endSelection();
            return;
        }
        // savedJson is null when no body has been loaded, and then nothing is written.
        if (savedJson != null) {
            saveChecklist();
        }
        super.onBackPressed();
    }

    // Saved when the screen goes to the background as well, as the system may end the app there.
    @Override
    public void onPause() {
        if (savedJson != null) {
            saveChecklist();
        }
        super.onPause();
    }

    public float getTextSize() {
        return textSize;
    }

    public byte getFont() {
        return font;
    }

    /**
     * Lets the row's drag handle start a drag, since long-press dragging is off.
     */
    public void startDraggingListItem(ChecklistRecyclerHolder holder) {
        itemTouchHelper.startDrag(holder);
    }

    // Moves an item and keeps the selected positions on the same items.
    private void moveItem(int from, int to) {
        adapter.onItemMove(from, to);
        // Example: moving from 1 to 3 maps selected 1 to 3, 2 to 1 and 3 to 2, while 0 and 4 stay;
        // a move upward shifts the rows in between by one the other way.
        for (int i = 0; i < selectedArr.size(); i++) {
            int s = selectedArr.get(i);
            if (s == from) {
                s = to;
            } else if (from < to && s > from && s <= to) {
                s--;
            } else if (to < from && s >= to && s < from) {
                s++;
            }
            selectedArr.set(i, s);
        }
    }

    public void onListItemClick(View v, ChecklistRecyclerHolder holder, int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        if (isSelecting) {
            // Integer.valueOf makes this remove the value, not the element at that index.
            if (!selectedArr.remove(Integer.valueOf(position))) {
                selectedArr.add(position);
            }
            adapter.notifyItemChanged(position);
            invalidateOptionsMenu();
            return;
        }
        // Outside selection a click flips the checked flag; the whole list is redrawn because
        // arrange may move rows.
        items.get(position).put("checked", !(Boolean) items.get(position).get("checked"));
        arrange();
        adapter.notifyDataSetChanged();
    }

    public void onListItemLongClick(View v, ChecklistRecyclerHolder holder, int position) {
        if (position < 0) {
            return;
        }
        // A new selection starts empty, dropping positions left from an earlier one.
        if (!isSelecting) {
            isSelecting = true;
            selectedArr.clear();
        }
        if (!selectedArr.contains(position)) {
            selectedArr.add(position);
        }
        adapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    private void endSelection() {
        isSelecting = false;
        selectedArr.clear();
        adapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    // With auto arrange on, done items go after the open ones, each group keeping its order.
    private void arrange() {
        if (!autoArrange) {
            return;
        }
        ArrayList<HashMap<String, Object>> done = new ArrayList<>();
        for (HashMap<String, Object> item : items) {
            if ((Boolean) item.get("checked")) {
                done.add(item);
            }
        }
        // Example: A(done) B C(done) D becomes B D A C.
        items.removeAll(done);
        items.addAll(done);
    }

    private void showItemDialog(final int position) {
        View form = getLayoutInflater().inflate(R.layout.checklist_item_dialog, null);
        final EditText text = form.findViewById(R.id.item_text_input);
        final EditText comment = form.findViewById(R.id.item_comment_input);
        // A negative position opens an empty form for a new row; otherwise the row's current text
        // and comment fill it.
        if (position >= 0) {
            text.setText((String) items.get(position).get("text"));
            comment.setText((String) items.get(position).get("comment"));
        }
        new AlertDialog.Builder(this).setTitle(position >= 0 ? "Edit item" : "Add item").setView(form)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Ok", (d, which) -> {
                    // Text that is only whitespace is rejected, but accepted text is stored as
                    // typed, untrimmed.
                    if (text.getText().toString().trim().isEmpty()) {
                        showToast("Oops, empty item!!", 0);
                        return;
                    }
                    // An edited row is changed in place in items, so it keeps its place and its
                    // checked flag.
                    HashMap<String, Object> item = position >= 0 ? items.get(position) : new HashMap<String, Object>();
                    item.put("text", text.getText().toString());
                    item.put("comment", comment.getText().toString());
                    if (position < 0) {
                        // New rows start open and go to the end, then arrange moves done rows
                        // after them: A B(done) plus N gives A N B.
                        item.put("checked", false);
                        items.add(item);
                        arrange();
                    }
                    adapter.notifyDataSetChanged();
                }).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.checklist_edit, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.checklist_add).setVisible(!isSelecting);
        // Editing needs exactly one selected row, deleting at least one.
        menu.findItem(R.id.checklist_edit_item).setVisible(isSelecting && selectedArr.size() == 1);
        menu.findItem(R.id.checklist_delete).setVisible(isSelecting && !selectedArr.isEmpty());
        menu.findItem(R.id.checklist_done).setVisible(isSelecting);
        menu.findItem(R.id.checklist_autoarrange).setChecked(autoArrange);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.checklist_add) {
            showItemDialog(-1);
        } else if (id == R.id.checklist_edit_item) {
            // The form reads the row when it opens, so the selection can end right away.
            showItemDialog(selectedArr.get(0));
            endSelection();
        } else if (id == R.id.checklist_delete) {
            ArrayList<Integer> gone = new ArrayList<>(selectedArr);
            // Rows are removed from the highest position down so each removal leaves the lower
            // positions still to go in place; selected 1 and 3 remove 3, then 1.
            Collections.sort(gone, Collections.reverseOrder());
            for (int position : gone) {
                // position is an int here, so this removes by index.
                items.remove(position);
            }
            endSelection();
        } else if (id == R.id.checklist_done) {
            endSelection();
        } else if (id == R.id.checklist_autoarrange) {
            autoArrange = !autoArrange;
            // Turning it on sorts at once; turning it off keeps the current order.
            arrange();
            adapter.notifyDataSetChanged();
            invalidateOptionsMenu();
        } else if (id == R.id.checklist_font) {
            new AlertDialog.Builder(this).setTitle("Font")
                    .setAdapter(new FontArrayAdapter(this, FontUtils.FONT_NAMES), (d, which) -> {
                        // Font ids are the list index plus one.
                        font = (byte) (which + 1);
                        adapter.notifyDataSetChanged();
                    }).show();
        } else if (id == R.id.checklist_size) {
            // A size not found in fontSizes gives index -1, so no choice is shown as checked.
            new AlertDialog.Builder(this).setTitle("Text size")
                    .setSingleChoiceItems(AppUtils.fontSizeLabels.toArray(new String[0]), AppUtils.fontSizes.indexOf((int) textSize),
                            (d, which) -> {
                                textSize = AppUtils.fontSizes.get(which).byteValue();
                                adapter.notifyDataSetChanged();
                                d.dismiss();
                            }).show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
