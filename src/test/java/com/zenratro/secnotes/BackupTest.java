/*
 * Drives the settings screen under Robolectric to back notes up to a file and restore them,
 * checking the result through toasts, dialogs and the rows read back from NoteRepository. Each
 * test launches the app in start() and makes notes with ReminderTest.note. A backup is backupNotes
 * followed by yes(), which confirms the dialog and waits for the progress dialog to finish.
 * restore() calls restoreNotes, answers the file picker with a Uri or null, and confirms only when
 * a file was given. Every backup writes to the same Documents path, so a test that needs an
 * earlier copy renames it aside first.
 */
package com.zenratro.secnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;

import app.notes.data.NoteRepository;

import com.zenratro.secnotes.security.PasswordStore;
import com.zenratro.secnotes.tryout.AppDriver;
import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.CodecFactory;
import com.zenratro.secnotes.utils.ProgressDialogHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Back up to a file and restore the picked file, a protected backup, Dropbox backup and retrieve. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * The Robolectric application, cast so the tests can reach the app's own settings such as
     * getPassword and the backup-type checks.
     */
    private final SecnotesApplication app = (SecnotesApplication) RuntimeEnvironment.getApplication();
    /**
     * Where backupNotes writes its file; a later backup writes to this same path, which is why
     * tests rename the file when they want to keep it.
     */
    private final File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
            "secnotes/secnotes_backup.db.sq");
    private AppDriver driver;
    private NoteRepository repo;

    /**
     * Runs before each test: the app is launched so its first screen exists, then the repository
     * singleton that titles() and idAndParent() read from is fetched.
     */
    @Before
    public void start() {
        driver = new AppDriver();
        driver.launch();
        repo = NoteRepository.getInstance(app);
    }

    /**
     * Starts a new settings screen through the driver and returns it; the Dropbox test calls this
     * again after leaving the first one.
     */
    private SettingsManager settings() {
        return (SettingsManager) driver.start(new Intent(app, SettingsManager.class));
    }

    /** Answers the showing dialog with its positive button and waits for the work it starts (its progress dialog). */
    private void yes() {
        // button1 is the alert dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Stops once the latest dialog is not a showing ProgressDialogHelper; when the click
        // opened no progress dialog, the first check passes after a single settle.
        until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialogHelper) || !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Settles, then re-checks done after each 50 ms sleep, up to 200 times (about ten seconds); on
     * timeout it returns without failing, leaving the next assertion to report it.
     */
    private void until(BooleanSupplier done) {
        driver.settle();
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Rethrown unchecked so the helper and its callers need no throws clause.
                throw new IllegalStateException(e);
            }
            driver.settle();
        }
    }

    /**
     * Collects the plain rawtitle of every row, so the tests compare titles without decrypting; a
     * set, so order is ignored and duplicate titles count once.
     */
    private Set<String> titles() {
        Set<String> t = new HashSet<>();
        try (Cursor c = repo.getAllNotes()) {
            while (c.moveToNext()) {
                t.add(c.getString(c.getColumnIndex("rawtitle")));
            }
        }
        return t;
    }

    /**
     * Settles after restoreNotes so the picker request is pending before driver.answer replies. A
     * null answer means no file was picked: no confirmation dialog follows, so yes() is skipped.
     */
    private void restore(SettingsManager s, File backup) {
        s.restoreNotes(null);
        driver.settle();
        driver.answer(backup == null ? null : Uri.fromFile(backup));
        if (backup != null) {
            yes();
        }
    }

    @Test
    public void backUpThenRestoreThePickedFile() {
        long milk = ReminderTest.note(app, "Milk", "buy milk");
        SettingsManager s = settings();
        s.backupNotes(null);
        yes();
        assertTrue(saved.isFile());
        // The toast names the folder the file went to.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Documents/secnotes"));

        // The first backup, holding only Milk, is moved to the cache dir so the Bread backup below
        // cannot overwrite it.
        File kept = new File(app.getCacheDir(), "kept_backup.db.sq");
        assertTrue(saved.renameTo(kept));

        // the note is deleted forever, another is added and backed up: the kept file is still what is restored
        repo.deleteNote(milk);
        // At this point the repository holds only Bread, while the kept file holds only Milk.
        ReminderTest.note(app, "Bread", "buy bread");
        s.backupNotes(null);
        yes();
        restore(s, kept);
        assertEquals("All notes have been retrieved!!", ShadowToast.getTextOfLatestToast());
        // Restoring the kept file adds Milk back beside Bread rather than replacing the current
        // notes.
        assertEquals(new HashSet<>(java.util.Arrays.asList("Milk", "Bread")), titles());
        // each note comes back with its content, not only its title
        try (Cursor c = repo.getAllNotes()) {
            while (c.moveToNext()) {
                // Each body is decrypted with the app password through the same codec call the
                // other tests use and must still hold its text.
                assertTrue(new CodecFactory().createCodec((byte) 2, app.getPassword())
                        .decrypt(c.getString(c.getColumnIndex("body"))).contains("buy "));
            }
        }

        // Cancelling the pick leaves the notes as they are and only shows a toast.
        restore(s, null);
        assertEquals("No backup file selected", ShadowToast.getTextOfLatestToast());

        // a zip that cannot be written is reported as a failure, not as a backup
        String path = AppUtils.backupZipPath;
        // Points the zip path into a directory that does not exist so the write fails; the old
        // path is put back before asserting, so a failed assertion does not leave it changed for
        // other tests.
        AppUtils.backupZipPath = new File(app.getFilesDir(), "missing/dir/backup.zip").getPath();
        s.backupNotes(null);
        yes();
        AppUtils.backupZipPath = path;
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR: Could not write file"));
    }

    /** The note's id and its folder's id. */
    private long[] idAndParent(String rawTitle) {
        try (Cursor c = repo.getAllNotes()) {
            while (c.moveToNext()) {
                if (c.getString(c.getColumnIndex("rawtitle")).equals(rawTitle)) {
                    return new long[]{c.getLong(c.getColumnIndex("_id")), c.getLong(c.getColumnIndex("parent"))};
                }
            }
        }
        throw new AssertionError("no note " + rawTitle);
    }

    @Test
    public void aNoteRestoredIntoAFolderThatIsHereGoesIntoThatFolder() {
        // A folder row made directly in the repository, with its title stored both encrypted and
        // as raw text.
        long trips = repo.createNote("folder", new CodecFactory().createCodec((byte) 2, app.getPassword()).encrypt("Trips"), "Trips", "", 0);
        long rome = ReminderTest.note(app, "Rome", "see the forum");
        repo.setParent(rome, trips);
        SettingsManager s = settings();
        s.backupNotes(null);
        yes();
        File kept = new File(app.getCacheDir(), "kept_backup.db.sq");
        assertTrue(saved.renameTo(kept));

        // restored under other ids; then the note alone is gone, and the next restore finds its folder here
        repo.deleteNote(rome);
        // With both rows deleted and Other added, the first restore rebuilds Trips and Rome;
        // deleting only Rome then leaves Trips in place for the second restore.
        repo.deleteNote(trips);
        ReminderTest.note(app, "Other", "");
        restore(s, kept);
        repo.deleteNote(idAndParent("Rome")[0]);
        restore(s, kept);
        // Rome's parent id must equal the id of the Trips row found, not a new copy of the folder.
        assertEquals(idAndParent("Trips")[0], idAndParent("Rome")[1]);
    }

    @Test
    public void protectedBackupNeedsItsPassword() {
        PasswordStore store = new PasswordStore(app);
        // The backup below is made while key 11 of the store holds this password.
        store.setPassword((byte) 11, "secret");
        long diary = ReminderTest.note(app, "Diary", "dear diary");
        SettingsManager s = settings();
        s.backupNotes(null);
        yes();
        repo.deleteNote(diary);

        // Restoring with a different value under key 11 must fail: an error dialog shows and no
        // note is added.
        store.setPassword((byte) 11, "other");
        restore(s, saved);
        assertTrue(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                .getText().toString().startsWith("ERROR importing notes."));
        assertTrue(titles().isEmpty());

        // With the original value back, the same file restores Diary.
        store.setPassword((byte) 11, "secret");
        restore(s, saved);
        assertEquals("All notes have been retrieved!!", ShadowToast.getTextOfLatestToast());
        assertEquals(java.util.Collections.singleton("Diary"), titles());
    }

    @Test
    public void dropboxBackupThenRetrieveIntoAnEmptyApp() throws Exception {
        File folder = new File(app.getCacheDir(), "dropbox");
        // Sets a system property to this cache folder; further down the test waits for the backup
        // file to appear in it.
        System.setProperty("dropbox.standin.dir", folder.getPath());
        long milk = ReminderTest.note(app, "Milk", "buy milk");
        SettingsManager s = settings();
        CheckBox box = s.findViewById(R.id.enable_dbx_sync_cb);
        // Checking the box and then calling its handler directly plays the part of a tap; the
        // dialog the handler opens is confirmed with yes().
        box.setChecked(true);
        s.enableDbxBackup(box);
        driver.settle();
        yes();
        // After confirming, backup type 2 is on and the box stays checked.
        assertTrue(app.hasBackupType((byte) 2));
        assertTrue(box.isChecked());

        // back in the list, the change is backed up to Dropbox
        driver.back();
        // The backup runs only after leaving settings, so the test polls for the file; the next
        // line asserts again because until() returns quietly on timeout.
        until(() -> new File(folder, "secnotes-backupfile.db").isFile());
        assertTrue(new File(folder, "secnotes-backupfile.db").isFile());

        repo.deleteNote(milk);
        assertTrue(titles().isEmpty());
        // A fresh settings screen is started for the import.
        s = settings();
        s.importNotesFromDbx(null);
        yes();
        assertEquals("All notes restored!!", ShadowToast.getTextOfLatestToast());
        assertEquals(java.util.Collections.singleton("Milk"), titles());
    }
}
