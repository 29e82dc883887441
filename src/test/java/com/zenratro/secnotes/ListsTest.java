/*
 * Drives the main note list, its folders, and the archive and trash screens through their views
 * under Robolectric. start() launches the app and dismisses the dialog shown on first run.
 * titles() reads the row titles from the list's children, and row, tap and press find rows by
 * those titles. create() goes through the + button, the type chooser, the title dialog and Ok,
 * closing any editor that opened. Each test builds its notes as a user would, then checks lists,
 * drawer counts, details dialogs and repository state.
 */
package com.zenratro.secnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.notes.data.AnalyticsEvents;
import app.notes.data.NoteRepository;
import app.notes.list.NoteListAdapter;

import com.google.android.material.navigation.NavigationView;
import com.zenratro.secnotes.checklist.ChecklistEdit;
import com.zenratro.secnotes.lists.ArchivedNotes;
import com.zenratro.secnotes.lists.DeletedNotes;
import com.zenratro.secnotes.lists.Secnotes;
import com.zenratro.secnotes.notepad.NoteEdit;
import com.zenratro.secnotes.spreadsheet.SpreadsheetEdit;
import com.zenratro.secnotes.tryout.AppDriver;
import com.zenratro.secnotes.utils.CodecFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main list's actions, folders, and the archive and trash screens, driven through the list's views. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * Positions in the + button's type chooser; create() passes them to pick() as item indices.
     */
    private static final int TEXT_NOTE = 0, SPREADSHEET = 1, CHECKLIST = 2, FOLDER = 3;
    private final SecnotesApplication app = (SecnotesApplication) RuntimeEnvironment.getApplication();
    private AppDriver driver;
    private NoteRepository repo;

    @Before
    public void start() {
        driver = new AppDriver();
        driver.launch();
        repo = NoteRepository.getInstance(app);
        ShadowDialog.getLatestDialog().dismiss(); // the first-run help
    }

    /**
     * Reads the title of each child of the note list in child order; when the list is not shown,
     * as in an empty folder, the result is empty.
     */
    private List<String> titles() {
        List<String> t = new ArrayList<>();
        ViewGroup list = driver.top().findViewById(R.id.noteListView);
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            t.add(((TextView) list.getChildAt(i).findViewById(R.id.note_list_item_title)).getText().toString());
        }
        return t;
    }

    /**
     * Finds the child by its index in titles(); a title that is not present gives index -1,
     * getChildAt returns null, and the following click throws.
     */
    private View row(String title) {
        ViewGroup list = driver.top().findViewById(R.id.noteListView);
        return list.getChildAt(titles().indexOf(title));
    }

    private void tap(String title) {
        row(title).performClick();
        driver.settle();
    }

    private void press(String title) {
        row(title).performLongClick();
        driver.settle();
    }

    private void click(int id) {
        driver.top().findViewById(id).performClick();
        driver.settle();
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The n-th entry of the showing dialog's list. */
    private void pick(int n) {
        // Works with either AlertDialog class, whichever the showing chooser was built from.
        Dialog d = dialog();
        ListView list = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView()
                : ((androidx.appcompat.app.AlertDialog) d).getListView();
        // Clicks the n-th child as item n, passing n as both position and id.
        list.performItemClick(list.getChildAt(n), n, n);
        driver.settle();
    }

    private void yes() {
        dialog().findViewById(android.R.id.button1).performClick();
        driver.settle();
    }

    /** The + button, a type from the chooser, a title, Ok; the editor it opened (if any) is closed again and returned. */
    private Activity create(int type, String title) {
        click(R.id.fab);
        pick(type);
        ((EditText) dialog().findViewById(R.id.edittitle)).setText(title);
        yes();
        // The list is still on top for a folder, which is entered at once, and for an empty title,
        // which is refused with a toast.
        Activity editor = driver.top() instanceof Secnotes ? null : driver.top();
        if (editor != null) {
            editor.finish();
            driver.settle();
        }
        return editor;
    }

    /**
     * Opens the overflow popup from the more button and calls its item listener directly with the
     * menu item, as a tap on that entry would.
     */
    private void more(int item) {
        click(R.id.more);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        driver.settle();
    }

    /**
     * The drawer titles carry counts, for example "All Notes - 2".
     */
    private String drawerItem(int id) {
        return ((NavigationView) driver.top().findViewById(R.id.navigation)).getMenu().findItem(id).getTitle().toString();
    }

    /**
     * Opens the details dialog from the row's lock button and returns its title, plus "|" and the
     * items text when the dialog has that field, as in "Work|1". The dialog is dismissed so the
     * next lookup sees the list again.
     */
    private String details(String title) {
        row(title).findViewById(R.id.note_list_item_lock_butt).performClick();
        driver.settle();
        TextView items = dialog().findViewById(R.id.detailsItems);
        String shown = ((TextView) dialog().findViewById(R.id.detailsTitle)).getText() + (items != null ? "|" + items.getText() : "");
        dialog().dismiss();
        return shown;
    }

    @Test
    public void createOpenAndGoBackUp() {
        // An empty title is refused: the list stays on top, a toast shows, and the first status
        // count stays 0.
        create(TEXT_NOTE, "");
        assertTrue(driver.top() instanceof Secnotes);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, repo.getStatusCounts()[0]);
        // each row is made encrypted and its editor opens on it
        assertTrue(create(SPREADSHEET, "Sheet") instanceof SpreadsheetEdit);
        assertTrue(create(CHECKLIST, "List") instanceof ChecklistEdit);
        Activity editor = create(TEXT_NOTE, "Alpha");
        assertTrue(editor instanceof NoteEdit);
        long alpha = editor.getIntent().getLongExtra("_id", -1);
        assertEquals("Alpha", repo.getRawTitle(alpha));
        try (Cursor c = repo.getNoteById(alpha, true)) {
            c.moveToFirst();
            String stored = c.getString(c.getColumnIndex("title"));
            // The title column does not hold the plain text; it decrypts to markup, and the regex
            // strips the tags before comparing.
            assertNotEquals("Alpha", stored);
            assertEquals("Alpha", new CodecFactory().createCodec((byte) 2, app.getPassword()).decrypt(stored).replaceAll("<[^>]*>", "").trim());
        }
        // a new folder is entered at once; back goes up; a tap opens it again and a note in it opens its editor
        create(FOLDER, "Work");
        // The toolbar shows the folder's name and the empty-folder view is visible.
        assertEquals("Work", ((androidx.appcompat.widget.Toolbar) driver.top().findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(driver.top().findViewById(R.id.emptyfolder).isShown());
        create(TEXT_NOTE, "Inner");
        driver.back();
        // Rows are listed newest first; Inner sits inside Work and so is not shown here.
        assertEquals(Arrays.asList("Work", "Alpha", "List", "Sheet"), titles());
        assertEquals("Work|1", details("Work"));
        tap("Work");
        // Tapping the folder lists only what is inside it.
        assertEquals(Arrays.asList("Inner"), titles());
        tap("Inner");
        assertTrue(driver.top() instanceof NoteEdit);
        assertEquals("Inner", repo.getRawTitle(driver.top().getIntent().getLongExtra("_id", -1)));
    }

    @Test
    public void cutAndPasteMovesIntoAFolderButNeverAFolderIntoItsOwnSubfolder() {
        create(FOLDER, "Outer");
        create(FOLDER, "Sub");
        driver.back();
        driver.back();
        create(TEXT_NOTE, "Loose");
        // Long press Loose, cut with selectallattree, then paste inside Outer with
        // selectallinfolder, which puts it beside Sub.
        press("Loose");
        click(R.id.selectallattree);
        tap("Outer");
        click(R.id.selectallinfolder);
        assertEquals(Arrays.asList("Loose", "Sub"), titles());
        driver.back();
        // cut Outer, go into Outer/Sub and paste there: refused, so no parent loop
        press("Outer");
        click(R.id.selectallattree);
        tap("Outer");
        tap("Sub");
        click(R.id.selectallinfolder);
        // Sub is still empty after the paste, because Outer was not moved into its own subfolder.
        assertEquals(Arrays.asList(), titles());
        driver.back();
        driver.back();
        // Back at the top level, Outer is the only row; Loose moved into it earlier.
        assertEquals(Arrays.asList("Outer"), titles());
        assertEquals("Outer|1", details("Outer"));
    }

    @Test
    public void archiveRestoreTrashAndDeleteForeverThroughTheirScreens() {
        create(TEXT_NOTE, "Keep");
        create(TEXT_NOTE, "Gone");
        // The drawer entry carries the count of notes in the list.
        assertEquals("All Notes - 2", drawerItem(R.id.navAllNotes));
        press("Gone");
        click(R.id.archive);
        yes();
        // Gone left the main list once archiving was confirmed.
        assertEquals(Arrays.asList("Keep"), titles());
        // a fresh install turns on the automatic file backup, which runs after the change
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "secnotes/secnotes_backup.db.sq").exists());
        // The archive entry now shows one note.
        assertEquals("Archived Notes - 1", drawerItem(R.id.navArchivedNotes));
        click(R.id.navArchivedNotes);
        assertTrue(driver.top() instanceof ArchivedNotes);
        assertEquals(Arrays.asList("Gone"), titles());
        press("Gone");
        click(R.id.archive); // "Restore" on this screen
        yes();
        // Restored from the archive, Gone leaves that screen and is back in the main list above
        // Keep.
        assertEquals(Arrays.asList(), titles());
        driver.back();
        assertEquals(Arrays.asList("Gone", "Keep"), titles());
        press("Gone");
        // Purge moves the note into the deleted screen, whose drawer entry counts one.
        click(R.id.purge);
        yes();
        assertEquals("Deleted Notes - 1", drawerItem(R.id.navDeletedNotes));
        click(R.id.navDeletedNotes);
        assertTrue(driver.top() instanceof DeletedNotes);
        press("Gone");
        click(R.id.purge); // "Delete forever"
        yes();
        assertEquals(Arrays.asList(), titles());
        // With nothing left in the trash the drawer entry shows no count.
        assertEquals("Deleted Notes", drawerItem(R.id.navDeletedNotes));
        driver.back();
        assertEquals(Arrays.asList("Keep"), titles());
        // Only Keep remains, so the first status count is 1.
        assertEquals(1, repo.getStatusCounts()[0]);
    }

    @Test
    public void shortcutToAnArchivedNoteOpensItInTheArchiveOnce() {
        create(TEXT_NOTE, "Old");
        press("Old");
        more(R.id.createshortcutopt);
        // The shortcut pinned through the overflow menu; the note is archived after pinning.
        android.content.pm.ShortcutInfo pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        press("Old");
        click(R.id.archive);
        yes();
        // the launcher shortcut goes through ActivityInitiator with _id; the archive screen opens the note
        driver.start(pinned.getIntent());
        assertTrue(driver.top() instanceof NoteEdit);
        // Finishing the editor reveals the archive screen underneath, which opened it.
        driver.top().finish();
        driver.settle();
        assertTrue(driver.top() instanceof ArchivedNotes);
        driver.back();
        // the pending id was consumed: the main list does not send the user back to the archive
        assertTrue(driver.top() instanceof Secnotes);
        // The pending note id is back to -1 after the archive screen used it.
        assertEquals(-1L, (long) app.getPendingNoteId());
    }

    @Test
    public void renameKeepsTheTitleReadableAndProtectFollowsTheSelection() {
        app.setProtectionMode((byte) 1); // protected notes ask for the password when opened
        create(TEXT_NOTE, "First");
        create(TEXT_NOTE, "Second");
        press("Second");
        more(R.id.createrenameopt);
        ((EditText) dialog().findViewById(R.id.edittitle)).setText("A<b & c");
        yes();
        // The details dialog shows the title exactly as typed, not escaped or parsed.
        assertEquals("A<b & c", details("A<b & c"));
        // new rows are protected: unprotect the renamed one
        press("A<b & c");
        more(R.id.unptrotectopt);
        // long press First (protected), add the other, drop First: the offer follows the one left selected
        press("First");
        tap("A<b & c");
        tap("First");
        click(R.id.more);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup.getMenu().findItem(R.id.protectopt));
        // Only the renamed row, now unprotected, stays selected, so the menu offers protect and
        // not unprotect.
        assertNull(popup.getMenu().findItem(R.id.unptrotectopt));
    }

    @Test
    public void sortByTitleIsKeptAcrossStartsAndCustomOrderFollowsTheDrag() {
        create(TEXT_NOTE, "Cherry");
        create(TEXT_NOTE, "Apple");
        create(TEXT_NOTE, "Banana");
        // Created Cherry, Apple, Banana; newest first gives Banana, Apple, Cherry.
        assertEquals(Arrays.asList("Banana", "Apple", "Cherry"), titles());
        shadowOf(driver.top()).clickMenuItem(R.id.item_sort_menu);
        // Entry 2 of the sort chooser orders by title.
        pick(2);
        assertEquals(Arrays.asList("Apple", "Banana", "Cherry"), titles());
        app.setAllNotesSortOrder((byte) 0);
        AnalyticsEvents.init(app);
        driver.launch();
        // After the sort-order field is set to 0, AnalyticsEvents re-initialised and the app
        // relaunched, the list is still in title order.
        assertEquals(Arrays.asList("Apple", "Banana", "Cherry"), titles());
        // custom order: reorder mode, drag Cherry to the top, back saves the order
        shadowOf(driver.top()).clickMenuItem(R.id.item_sort_menu);
        // Entry 3 is the custom order with reorder mode.
        pick(3);
        ((NoteListAdapter) ((RecyclerView) driver.top().findViewById(R.id.noteListView)).getAdapter()).moveItem(2, 0);
        driver.back();
        // Back saves the order, giving Cherry, Apple, Banana.
        assertEquals(Arrays.asList("Cherry", "Apple", "Banana"), titles());
    }

    @Test
    public void upgradeFromAnOlderVersionRunsItsSteps() {
        // Before launch the stored pre-upgrade version is 75 and backup type 5 is on; the launch
        // must turn on 8 and 4 and turn 5 off.
        app.setPreUpgradeVersion((byte) 75);
        app.addBackupType((byte) 5);
        driver.launch();
        assertTrue(app.hasBackupType((byte) 8) && app.hasBackupType((byte) 4) && !app.hasBackupType((byte) 5));
    }

    @Test
    public void rateDialogOnTheThirteenthStartSharesThroughTheSystem() {
        // The session count is 12, so this launch is the thirteenth.
        app.setSessionCount(12);
        driver.launch();
        Dialog rate = dialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.share).performClick();
        driver.settle();
        // The driver recorded exactly one request; element 1 of that entry is the intent sent.
        assertEquals(1, driver.requests.size());
        android.content.Intent share = (android.content.Intent) driver.requests.get(0)[1];
        assertEquals(android.content.Intent.ACTION_SEND, share.getAction());
        // The share intent targets a fixed package instead of going through a chooser.
        assertEquals("com.facebook.katana", share.getPackage());
    }
}
