/*
 * Exercises the checklist editor under Robolectric. Items are added through the add dialog,
 * checked by tapping rows, reordered by calling the ItemTouchHelper callback directly, selected by
 * long press and deleted from the menu. After back saves the list, the tests decrypt the body with
 * NoteEditTest.plainBody and check the JSON "body" array (text, comment, checked), the
 * "autoarrange" flag and the row's flags column. row() lays the RecyclerView out at a fixed size
 * before each lookup so view holders exist for the positions asked.
 */
package com.zenratro.secnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.notes.data.NoteRepository;

import com.zenratro.secnotes.checklist.ChecklistEdit;
import com.zenratro.secnotes.tryout.AppDriver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ChecklistTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own driver.
     */
    final AppDriver driver = new AppDriver();

    private void add(ChecklistEdit edit, String text, String comment) {
        shadowOf(edit).clickMenuItem(R.id.checklist_add);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.item_text_input)).setText(text);
        ((EditText) d.findViewById(R.id.item_comment_input)).setText(comment);
        // Confirms with the positive button, then settles so the new item is bound before the next
        // call.
        d.findViewById(android.R.id.button1).performClick();
        driver.settle();
    }

    /**
     * Measures and lays out the list at 480x800 so the RecyclerView binds holders; without a
     * layout pass findViewHolderForAdapterPosition has no holder to return.
     */
    private static RecyclerView.ViewHolder row(ChecklistEdit edit, int position) {
        RecyclerView list = edit.findViewById(R.id.checklist_view);
        list.measure(480, 800);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** What the drag handle's ItemTouchHelper does when a row is dragged over another. */
    private static void drag(ChecklistEdit edit, int from, int to) throws Exception {
        // Takes the list's first item decoration as its ItemTouchHelper, reads the private
        // mCallback field by reflection and calls onMove with the two holders. Only the move
        // callback runs, with no touch events.
        RecyclerView list = edit.findViewById(R.id.checklist_view);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0))).onMove(list, row(edit, from), row(edit, to));
    }

    /**
     * Reads the flags column of the note row; the tests expect "0" while an item is still open and
     * "1" once every item is checked.
     */
    private static String flags(long id) {
        Cursor c = NoteRepository.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getNoteById(id, true);
        c.moveToFirst();
        String flags = c.getString(c.getColumnIndexOrThrow("flags"));
        c.close();
        return flags;
    }

    @Test
    public void itemsAddedCheckedMovedDeletedSavedAndReopened() throws Exception {
        NoteEditTest.create(driver, 2, "Todo");
        ChecklistEdit edit = (ChecklistEdit) driver.top();
        long id = edit.getIntent().getLongExtra("_id", -1);
        add(edit, "Milk", "2 l");
        add(edit, "Eggs", "");
        add(edit, "Bread", "");
        // Items are Milk, Eggs, Bread at positions 0 to 2; tapping row 1 checks Eggs, and dragging
        // 0 to 2 moves Milk to the end.
        row(edit, 1).itemView.performClick();
        drag(edit, 0, 2);
        // now Eggs (done), Bread, Milk; a long press selects Bread, with its selection box shown
        row(edit, 1).itemView.performLongClick();
        assertTrue(edit.isSelecting);
        assertNotNull(((ImageView) row(edit, 1).itemView.findViewById(R.id.listselect_checkbox)).getDrawable());
        // Deletes Bread, the only selected item, and ends selection mode.
        shadowOf(edit).clickMenuItem(R.id.checklist_delete);
        assertFalse(edit.isSelecting);
        driver.back();
        assertFalse(driver.top() instanceof ChecklistEdit);

        JSONArray body = new JSONObject(NoteEditTest.plainBody(id)).getJSONArray("body");
        assertEquals(2, body.length());
        assertEquals("Eggs", body.getJSONObject(0).getString("text"));
        assertTrue(body.getJSONObject(0).getBoolean("checked"));
        assertEquals("Milk", body.getJSONObject(1).getString("text"));
        assertEquals("2 l", body.getJSONObject(1).getString("comment"));
        // Milk is still open, so the flags stay "0".
        assertEquals("0", flags(id));

        // reopened: the items are back; once all are done the list strikes the checklist through
        NoteEditTest.clickText(driver.top().getWindow().getDecorView(), "Todo");
        driver.settle();
        edit = (ChecklistEdit) driver.top();
        assertEquals(2, ((RecyclerView) edit.findViewById(R.id.checklist_view)).getAdapter().getItemCount());
        // Row 1 is Milk, the only open item; checking it makes every item done, so leaving the
        // editor sets flags to "1".
        row(edit, 1).itemView.performClick();
        driver.back();
        assertEquals("1", flags(id));
    }

    @Test
    public void autoArrangeAndSelectionFollowTheItems() throws Exception {
        NoteEditTest.create(driver, 2, "Todo");
        ChecklistEdit edit = (ChecklistEdit) driver.top();
        long id = edit.getIntent().getLongExtra("_id", -1);
        add(edit, "A", "");
        add(edit, "B", "");
        add(edit, "C", "");
        // a selected item keeps its selection when dragged: the moved A is deleted, not what took its place
        row(edit, 0).itemView.performLongClick();
        drag(edit, 0, 2);
        shadowOf(edit).clickMenuItem(R.id.checklist_delete);
        // with auto arrange a checked item goes after the open ones
        shadowOf(edit).clickMenuItem(R.id.checklist_autoarrange);
        row(edit, 0).itemView.performClick();
        driver.back();
        JSONObject json = new JSONObject(NoteEditTest.plainBody(id));
        assertTrue(json.getBoolean("autoarrange"));
        assertEquals("C", json.getJSONArray("body").getJSONObject(0).getString("text"));
        assertEquals("B", json.getJSONArray("body").getJSONObject(1).getString("text"));
        assertTrue(json.getJSONArray("body").getJSONObject(1).getBoolean("checked"));
    }

    @Test
    public void deletingOneOfTwoLikeItemsKeepsTheOther() throws Exception {
        NoteEditTest.create(driver, 2, "Shop");
        ChecklistEdit edit = (ChecklistEdit) driver.top();
        long id = edit.getIntent().getLongExtra("_id", -1);
        // Two items with the same text; the long press selects only the first.
        add(edit, "Milk", "");
        add(edit, "Milk", "");
        row(edit, 0).itemView.performLongClick();
        shadowOf(edit).clickMenuItem(R.id.checklist_delete);
        driver.back();
        // One item left, so the delete removed only the selected copy and not every item with the
        // same text.
        assertEquals(1, new JSONObject(NoteEditTest.plainBody(id)).getJSONArray("body").length());
    }

    @Test
    public void itemAddedIsKeptWhenTheSystemEndsTheAppInTheBackground() {
        NoteEditTest.create(driver, 2, "Shop");
        add((ChecklistEdit) driver.top(), "Jam", "");
        // After die() the top activity is expected to be a checklist editor again, and its first
        // row must be the item added before.
        driver.die();
        RecyclerView.ViewHolder jam = row((ChecklistEdit) driver.top(), 0);
        assertEquals("Jam", ((TextView) jam.itemView.findViewById(R.id.checklist_text)).getText().toString());
    }
}
