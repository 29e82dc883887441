/*
 * Checks search, suggestions, text shared into the app and file import under Robolectric, each
 * test starting the app through AppDriver. Notes are made the way a user would make them, by
 * sending ACTION_SEND or picking a file from the new-item chooser, and are then read back from the
 * database with newest() and count(). search() sends ACTION_SEARCH to the results screen and
 * collects the titles it shows, while suggest() queries the suggestion provider as the system
 * search box does. The locked-app tests store a password and lock the app first, then check that
 * nothing protected is shown until the password screen has been answered.
 */
package com.zenratro.secnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.notes.data.NoteRepository;

import com.zenratro.secnotes.utils.NotesDatabase;

import com.zenratro.secnotes.checklist.ChecklistEdit;
import com.zenratro.secnotes.lists.Secnotes;
import com.zenratro.secnotes.notepad.NoteEdit;
import com.zenratro.secnotes.search.SearchResultsActivity;
import com.zenratro.secnotes.security.PasswordInput;
import com.zenratro.secnotes.security.PasswordStore;
import com.zenratro.secnotes.spreadsheet.SpreadsheetEdit;
import com.zenratro.secnotes.tryout.AppDriver;
import com.zenratro.secnotes.tryout.PickedFiles;
import com.zenratro.secnotes.utils.CodecFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Search and suggestions, text shared into the app, import from a file; each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SearchShareImportTest {
    private final SecnotesApplication app = (SecnotesApplication) RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();

    private void launch() {
        driver.launch();
        // The dialog must be closed before the list screen can be clicked or searched.
        ShadowDialog.getLatestDialog().dismiss(); // the first-run help
    }

    /** Another app shares text: the system's SEND intent; a null subject sends none. */
    private void send(String subject, String text) {
        // setPackage keeps the intent to this app's components, and no class is set, so the app's
        // own intent filter picks the handler.
        Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app.getPackageName()).putExtra(Intent.EXTRA_TEXT, text);
        driver.start(subject == null ? i : i.putExtra(Intent.EXTRA_SUBJECT, subject));
    }

    /** The newest note: type, plain title, decrypted body. */
    private String[] newest() {
        // The subselect picks the row with the highest _id, the last one inserted.
        Cursor c = NotesDatabase.getInstance(app).query("notes", true, new String[] {"type", "rawtitle", "body"},
                "_id=(SELECT MAX(_id) FROM notes)");
        c.moveToFirst();
        // The body is stored encrypted, so it is decrypted with a codec built as the app builds
        // one from its password.
        String[] row = {c.getString(0), c.getString(1), new CodecFactory().createCodec((byte) 2, app.getPassword()).decrypt(c.getString(2))};
        c.close();
        return row;
    }

    private int count() {
        // "1=1" matches every row, so getCount is the number of notes of all types.
        Cursor c = NotesDatabase.getInstance(app).query("notes", true, new String[] {"_id"}, "1=1");
        int n = c.getCount();
        c.close();
        return n;
    }

    /** What the system search UI does on submit: ACTION_SEARCH to the searchable screen. */
    private List<String> search(String query) {
        driver.start(new Intent(Intent.ACTION_SEARCH).setClass(app, SearchResultsActivity.class).putExtra(SearchManager.QUERY, query));
        List<String> titles = new ArrayList<>();
        // The holder may be missing, for example when the results screen has closed itself; the
        // loop then returns an empty list.
        ViewGroup list = driver.top().findViewById(R.id.itemsHolder);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // Each row of the holder is a TextView holding one title.
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private Cursor suggest(String text) {
        // The typed text goes in selectionArgs, where the system puts it for a searchable that
        // declares a suggestion selection.
        return app.getContentResolver().query(Uri.parse("content://com.zenratro.secnotes.SuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY),
                null, " ?", new String[] {text}, null);
    }

    @Test
    public void searchFindsNoteByTitleAndSuggestionOpensIt() {
        launch();
        send("Shopping list", "milk and eggs");
        // Closing the editor at once leaves the list on top, ready for the search.
        driver.top().finish(); // the editor's page is not played here
        driver.settle();
        // "shop" finds "Shopping list", so the title match ignores case and matches a prefix.
        assertEquals(List.of("Shopping list"), search("shop"));
        ((ViewGroup) driver.top().findViewById(R.id.itemsHolder)).getChildAt(0).performClick();
        driver.settle();
        assertEquals(NoteEdit.class, driver.top().getClass());
        driver.top().finish();
        driver.settle();
        assertEquals(List.of(), search("zzzz"));
        // An empty result shows the empty-state view instead of rows.
        assertEquals(View.VISIBLE, driver.top().findViewById(R.id.emptyVmessageHolder).getVisibility());

        // A two-letter query gets no cursor at all, while "SHOP" below gets a row, showing case is
        // again ignored.
        assertNull(suggest("sh"));
        Cursor c = suggest("SHOP");
        assertTrue(c.moveToFirst());
        assertEquals("Shopping list", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        String id = c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        c.close();
        // The row's intent data id becomes the last path segment of a records URI, as the system
        // builds a suggestion's click.
        driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.zenratro.secnotes.SuggestionProvider/records/" + id))
                .setClass(app, SearchResultsActivity.class));
        assertEquals(NoteEdit.class, driver.top().getClass());
        // The results screen hands the id from that URI on to the editor as its "_id" extra.
        assertEquals(Long.parseLong(id), driver.top().getIntent().getLongExtra("_id", 0));
    }

    @Test
    public void protectedNotesHiddenWhileLockedAreNotFoundUntilUnlocked() {
        // Closing the shared instance makes the next use open the database that belongs to this
        // test.
        NotesDatabase.closeInstance();
        new PasswordStore(app).setPassword((byte) 11, "abcd1");
        app.setProtectionMode((byte) 2); // protected items hidden while locked
        app.setUnlocked(false);
        // The title is encrypted with the password just stored, so it can be read once the app is
        // unlocked.
        NoteRepository.getInstance(app).createNote("note", new CodecFactory().createCodec((byte) 2, "abcd1").encrypt("Cherry pie"), "Cherry pie", "", 0);
        driver.launch();
        assertEquals(List.of(), search("cherry"));
        // Here the query is long enough to get a cursor, but it must hold no rows while the app is
        // locked.
        assertFalse(suggest("cherry").moveToFirst());
        driver.back();
        shadowOf(driver.top()).clickMenuItem(R.id.item_lock);
        driver.settle();
        ((TextView) driver.top().findViewById(R.id.pass_field)).setText("abcd1");
        // The confirm button is found by its resource name, not through R.id.
        driver.top().findViewById(driver.top().getResources().getIdentifier("confirm_password_button", "id", app.getPackageName())).performClick();
        driver.settle();
        assertEquals(List.of("Cherry pie"), search("cherry"));
        // Unlocking lets both search and suggestions see the protected note.
        assertTrue(suggest("cherry").moveToFirst());
    }

    @Test
    public void sharedTextBecomesNoteChecklistOrSpreadsheet() {
        launch();
        send("Shopping list", "milk <b>and</b> eggs");
        assertEquals(NoteEdit.class, driver.top().getClass());
        String[] note = newest();
        assertEquals("note", note[0]);
        assertEquals("Shopping list", note[1]);
        // The shared text is escaped, not read as markup: "<b>" is stored as "&lt;b&gt;".
        assertTrue(note[2], note[2].contains("milk &lt;b&gt;and&lt;"));

        // With no subject the title is "New Note"; lines that start with a box marker make a
        // checklist even with a blank line between them.
        send(null, "[ ] milk\n\n[x] eggs");
        assertEquals(ChecklistEdit.class, driver.top().getClass());
        String[] list = newest();
        assertEquals("checklist", list[0]);
        assertEquals("New Note", list[1]);
        // "[x] eggs" is stored as an item whose text is "eggs", the marker left out.
        assertTrue(list[2], list[2].contains("\"text\":\"eggs\""));

        // One line without a box marker is enough to keep the shared text a plain note.
        send(null, "[ ] milk\nand eggs");
        assertEquals("note", newest()[0]);

        // A first line of "secnotessharedspreadsheet" marks the rest as a spreadsheet's JSON.
        send("Sheet", "secnotessharedspreadsheet\n{\"styles\":[],\"rows\":{\"0\":{\"cells\":{\"0\":{\"text\":\"5\"}}},\"len\":100},\"cols\":{\"len\":26}}");
        assertEquals(SpreadsheetEdit.class, driver.top().getClass());
        String[] sheet = newest();
        assertEquals("spreadsheet", sheet[0]);
        assertTrue(sheet[2], sheet[2].contains("{\"text\":\"5\"}"));
    }

    @Test
    public void badSharesMakeNothing() throws Exception {
        launch();
        int before = count();
        // The marker followed by JSON that does not parse is refused with a toast.
        send("Sheet", "secnotessharedspreadsheet\n{oops");
        assertEquals("Unknown sharing!!", ShadowToast.getTextOfLatestToast());
        driver.start(new Intent(Intent.ACTION_SEND).setType("image/png").setClass(app, IncomingSharingHandler.class));
        assertEquals("Unknown sharing!!", ShadowToast.getTextOfLatestToast());
        // Up to 40 tries of 50 ms each, two seconds in all, for the sharing screen to close.
        for (int i = 0; i < 40 && driver.top() instanceof IncomingSharingHandler; i++) {
            Thread.sleep(50); // the screen closes 200 ms after the toast
            driver.settle();
        }
        // Neither refused share may have added a note.
        assertEquals(before, count());
        assertEquals(Secnotes.class, driver.top().getClass());
    }

    @Test
    public void lockedAppUnlocksBeforeSharingAndClosesSearch() {
        NotesDatabase.closeInstance(); // no launch before: this test's own database, as in a new process
        new PasswordStore(app).setPassword((byte) 11, "abcd1");
        app.setUnlocked(false); // as after a restart: locked, protection mode 0
        driver.start(new Intent(Intent.ACTION_SEARCH).setClass(app, SearchResultsActivity.class).putExtra(SearchManager.QUERY, "shop"));
        // While the app is locked, the search screen closes straight away and leaves no screen
        // open.
        assertTrue(driver.stack.isEmpty());

        send("Secret", "text");
        // A share that arrives while the app is locked first asks for the password.
        assertEquals(PasswordInput.class, driver.top().getClass());
        int before = count();
        ((TextView) driver.top().findViewById(R.id.pass_field)).setText("abcd1");
        driver.top().findViewById(driver.top().getResources().getIdentifier("confirm_password_button", "id", app.getPackageName())).performClick();
        driver.settle();
        // Exactly one note is made, and only after the right password has been entered.
        assertEquals(before + 1, count());
        assertEquals("Secret", newest()[1]);
        assertEquals(NoteEdit.class, driver.top().getClass());
    }

    @Test
    public void importsTextAndCsvFromTheNewItemChooser() throws Exception {
        launch();
        File txt = new File(app.getCacheDir(), "groceries.txt");
        // The newline and the "&" check how plain text is turned into the note's HTML.
        Files.writeString(txt.toPath(), "milk\neggs & bread\n");
        File csv = new File(app.getCacheDir(), "budget.csv");
        // The quoted field holds a comma, so it must stay one cell, "rent, flat", and not be split
        // in two.
        Files.writeString(csv.toPath(), "item,cost\n\"rent, flat\",500\n");

        importFile(txt, "text/plain");
        assertEquals("File imported fine", ShadowToast.getTextOfLatestToast());
        String[] note = newest();
        assertEquals("note", note[0]);
        assertEquals("groceries.txt", note[1]);
        // The newline became <br> and "&" became "&amp;"; the note's title is the file name.
        assertTrue(note[2], note[2].contains("milk<br>eggs &amp; bread"));

        importFile(csv, "application/excel");
        String[] sheet = newest();
        assertEquals("spreadsheet", sheet[0]);
        assertTrue(sheet[2], sheet[2].contains("rent, flat"));
        assertTrue(sheet[2], sheet[2].contains("500"));
    }

    /** The + button, "Import from file", and the picker answers with the file. */
    private void importFile(File file, String type) {
        // Clearing old toasts lets the loop below wait for this import's own toast.
        ShadowToast.reset();
        driver.top().findViewById(R.id.fab).performClick();
        driver.settle();
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 4, the fifth entry, is "Import from file"; the same number is passed as the row
        // id.
        list.performItemClick(list.getChildAt(4), 4, 4);
        driver.settle();
        // Answers the file picker the app started, with a URI for the given file and type.
        driver.answer(PickedFiles.uriFor(file, type));
        // Up to 50 settles, stopping as soon as the import has shown a toast.
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
            driver.settle();
        }
    }
}
