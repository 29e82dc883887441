/*
 * Restores notes from a backup zip into the local note store. importNotes extracts the database
 * entry to a temporary file and opens it read-only. It checks the stored password against the
 * current one, then inserts or updates each note, re-encrypting titles and bodies with the current
 * codec and password, and finally repairs parent links for newly created notes, returning a byte
 * status code. The task wraps that call for the restore file path and runs the attachment cleaner
 * afterwards, and onPostExecute maps the code to a toast or message dialog.
 */
package app.backup;

import app.notes.data.AnalyticsEvents;
import app.notes.data.NoteRepository;

import app.notes.list.BaseActivity;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.CodecFactory;
import com.zenratro.secnotes.utils.ProgressDialogHelper;
import com.zenratro.secnotes.utils.TextCodec;
import com.zenratro.secnotes.utils.XmlNoteParser;

import app.notes.attachments.AttachmentCleaner;
import com.zenratro.secnotes.security.PasswordStore;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

public class ImportBackupTask extends ProgressTask {

    private PasswordStore passwordProvider;

    @SuppressLint("StaticFieldLeak")
    private NoteRepository noteStore;

    /**
     * Result code from importNotes, or 1 if it threw; onPostExecute turns each code from 0 to 6
     * into a message.
     */
    private byte status = 0;

    public ImportBackupTask(BaseActivity activity, NoteRepository noteStore, PasswordStore passwordProvider, ProgressDialogHelper dialog) {
        super(dialog);
        this.activity = activity;
        this.noteStore = noteStore;
        this.passwordProvider = passwordProvider;
    }

    /**
     * Return codes are 0 when all rows are restored, 2 for a password mismatch, 3 when the backup
     * file is missing, 4 when the zip or extracted database cannot be read, 5 when the backup has
     * no notes, and 6 when at least one row failed while the others were kept. Exceptions outside
     * the per-row loop, such as a version value Byte.parseByte cannot read, propagate to the
     * caller. task may be null, in which case no progress text is shown.
     */
    public static byte importNotes(String backupFile, final NoteRepository noteRepo, PasswordStore passwordProvider, boolean checkPass, ProgressTask task) {
        AppLog.addLogMessage("Starting importNotesFromDb - " + backupFile);
        File f = new File(backupFile);
        if (!f.exists()) {
            return 3;
        }

        // The extraction target sits next to the backup zip path and is deleted first, so
        // leftovers from an earlier run are removed before extracting.
        String toFile = AppUtils.backupZipPath + "_extracted";
        f = new File(toFile);
        AppUtils.deleteRecursively(f);
        AppLog.addLogMessage("Starting extracting from zip");
        if (!ZipUtils.unzipEntry(backupFile, new File("secnotes.db").getName(), f)) {
            return 4;
        }

        AppLog.addLogMessage("Done extracting from zip");

        SQLiteDatabase db;
        try {
            db = SQLiteDatabase.openDatabase(toFile, null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
            AppLog.addMessageWithExceptionAndSend("Exception opening external db " + toFile, e, true);
            return 4;
        }
        // The stored password is read through the fixed codec the app writes it with, not through the user's password.
        Cursor prefsCursor = db.rawQuery("select value from prefs where item = '" + AnalyticsEvents.PASSWORD_ITEM + "'", null);
        if (null == prefsCursor) {
            AppLog.addLogMessage("Could not open external db " + backupFile);
            db.close();
            return 4;
        }
        TextCodec codec = new CodecFactory().createCodec((byte) 1, AnalyticsEvents.REV_KEY);
        // A backup without the password row is read as unprotected.
        String fromPass = prefsCursor.moveToFirst() ? codec.decrypt(prefsCursor.getString(prefsCursor.getColumnIndex("value"))) : "";
        AppLog.addLogMessage("Checking passwords");
        // The check is skipped when checkPass is false or the backup has no stored password. A
        // backup protected with one password and restored while another is set returns 2 before
        // any note is touched.
        if (checkPass && !fromPass.equals("") && !fromPass.equals(passwordProvider.getPassword())) {
            AppLog.addLogMessage("Got invalid pswd. Returning 1.");
            prefsCursor.close();
            db.close();
            return 2;
        }
        prefsCursor.close();

        byte fromVersion = 0;
        prefsCursor = db.rawQuery("select value from prefs where item = '" + AnalyticsEvents.VERSION_ITEM + "'", null);

        // Without a version row fromVersion stays 0, which the per-row code treats as an old
        // backup using codec type 1 and XML bodies.
        if (prefsCursor.moveToFirst()) {
            int index = prefsCursor.getColumnIndex("value");
            fromVersion = Byte.parseByte(prefsCursor.getString(index));
        }
        prefsCursor.close();

        AppLog.addLogMessage("Backup version - " + fromVersion);
        Cursor cursor = db.rawQuery("SELECT type,title,rawtitle,body,md5,createdat,updatedat,viewedat,flags,seclevel,status,parent,_id FROM notes", null);
        if (null == cursor) {
            AppLog.addLogMessage("Could not find any notes in backup");
            db.close();
            return 5;
        } else if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
            return 5;
        }
        HashMap<Long, Long> parentMap = new HashMap<>();
        HashSet<Long> created = new HashSet<>();
        boolean allOk = true;
        while (cursor.moveToNext()) {
            try {
                // A row is matched to an existing local note by its creation time and rawtitle; -1
                // means no match, so the row is created instead of updated.
                long noteId = noteRepo.findNoteId(cursor.getLong(cursor.getColumnIndex("createdat")),
                        cursor.getString(cursor.getColumnIndex("rawtitle")));

                AppLog.addLogMessage("Security - " + cursor.getString(cursor.getColumnIndex("seclevel")));
                String toPass;
                String origPass;
                // Only rows marked protected are re-keyed from the backup password to the current
                // one. Every other row, including one with an empty seclevel, is decrypted and
                // encrypted with the fixed nopassword key.
                if (cursor.getString(cursor.getColumnIndex("seclevel")).equals("protected")) {
                    toPass = passwordProvider.getPassword();
                    origPass = fromPass;
                } else {
                    toPass = "nopassword";
                    origPass = "nopassword";
                }

                // codec type 1 is TEA, used by backups older than version 57
                TextCodec fromCodec;
                if (fromVersion < 57) {
                    AppLog.addLogMessage("Using tea since backup version is " + fromVersion);
                    fromCodec = new CodecFactory().createCodec((byte) 1, origPass);
                } else {
                    fromCodec = new CodecFactory().createCodec((byte) 2, origPass);
                }

                // Output always uses codec type 2, so older backups are converted to the current
                // format as they are restored.
                TextCodec toCodec = new CodecFactory().createCodec((byte) 2, toPass);

                // The title is decrypted and re-encrypted in one step, while the body stays plain
                // until any XML to JSON conversion below is done.
                String title = toCodec.encrypt(fromCodec.decrypt(cursor.getString(cursor.getColumnIndex("title"))));
                String entry = fromCodec.decrypt(cursor.getString(cursor.getColumnIndex("body")));

                String type = cursor.getString(cursor.getColumnIndex("type"));
                if (fromVersion < 57) {
                    // Only the three listed types are converted; any other type keeps its
                    // decrypted body as it is.
                    switch (type) {
                        case "note":
                            AppLog.addLogMessage("Changing note to json");
                            entry = XmlNoteParser.parseNote(entry);
                            break;
                        case "checklist":
                            AppLog.addLogMessage("Changing checklist to json");
                            entry = XmlNoteParser.parseChecklist(entry);
                            break;
                        case "spreadsheet":
                            AppLog.addLogMessage("Changing spreadsheet to json");
                            entry = XmlNoteParser.parseSpreadsheet(entry);
                            break;
                    }
                }

                // The md5 passed to the store is computed over this encrypted text, not the plain
                // body.
                entry = toCodec.encrypt(entry);

                // Empty columns get defaults, so stored notes always have a status, security
                // level, flags and type. A null column throws inside the try, which marks only
                // this row as failed.
                String status = cursor.getString(cursor.getColumnIndex("status"));
                if (status.isEmpty()) {
                    status = "normal";
                }

                String securityLevel = cursor.getString(cursor.getColumnIndex("seclevel"));
                if (securityLevel.isEmpty()) {
                    securityLevel = "unprotected";
                }

                String flags = cursor.getString(cursor.getColumnIndex("flags"));
                if (flags.isEmpty()) {
                    flags = "0";
                }

                String nType = cursor.getString(cursor.getColumnIndex("type"));
                if (nType.isEmpty()) {
                    nType = "note";
                }

                if (noteId == -1) {
                    AppLog.addLogMessage("Creating new note - " + cursor.getString(cursor.getColumnIndex("rawtitle")));
                    if (task != null) {
                        task.showUpdate("Please wait..\nAdding - " + cursor.getString(cursor.getColumnIndex("rawtitle")));
                    }
                    // The backup's parent id is passed unchanged; it refers to backup ids and is
                    // remapped in the pass after the loop.
                    noteId = noteRepo.createNoteWithUuid(nType, title,
                            cursor.getString(cursor.getColumnIndex("rawtitle")),
                            entry,
                            cursor.getString(cursor.getColumnIndex("viewedat")),
                            cursor.getString(cursor.getColumnIndex("createdat")),
                            cursor.getString(cursor.getColumnIndex("updatedat")),
                            AppUtils.md5(entry),
                            flags,
                            status,
                            securityLevel,
                            cursor.getLong(cursor.getColumnIndex("parent")));

                    created.add(noteId);
                    // Only ids that changed are mapped, so a parent whose local id equals its
                    // backup id needs no entry. For example, backup note 5 saved as local note 12
                    // adds the pair 5 to 12.
                    if (noteId != cursor.getLong(cursor.getColumnIndex("_id"))) {
                        parentMap.put(cursor.getLong(cursor.getColumnIndex("_id")), noteId);
                    }
                } else {
                    AppLog.addLogMessage("Updating note - " + cursor.getString(cursor.getColumnIndex("rawtitle")));
                    noteRepo.updateNoteFields(noteId, title,
                            cursor.getString(cursor.getColumnIndex("rawtitle")),
                            entry,
                            AppUtils.md5(entry),
                            flags,
                            status, securityLevel);
                    if (noteId != cursor.getLong(cursor.getColumnIndex("_id"))) {
                        parentMap.put(cursor.getLong(cursor.getColumnIndex("_id")), noteId);
                    }
                }
            } catch (Exception e) {
                // A failed row is logged and skipped, and the loop goes on with the next row, so
                // one bad note does not stop the restore.
                AppLog.addLogMessage("Exception restoring note");
                AppLog.addExceptionAndSend(e, true);
                allOk = false;
            }
        }

        cursor.close();
        db.close();

        // This runs only after all rows are inserted, because a child can come before its parent
        // in the backup. Only notes created from the backup carry a backup parent id.
        cursor = noteRepo.getAllNotes();
        while (cursor.moveToNext()) {
            long parentId = cursor.getLong(cursor.getColumnIndex("parent"));
            // With the pair 5 to 12, a child created from the backup with parent 5 is moved to
            // parent 12. Existing local notes whose parent happens to equal a key are left alone,
            // because they are not in created.
            if (parentMap.containsKey(parentId) && created.contains(cursor.getLong(cursor.getColumnIndex("_id")))) {
                AppLog.addLogMessage("Changing parent of " + cursor.getLong(cursor.getColumnIndex("_id")) + " to " + parentMap.get(parentId));
                noteRepo.setParent(cursor.getLong(cursor.getColumnIndex("_id")), parentMap.get(parentId));
            }
        }
        cursor.close();

        // Removes the extracted copy; the early returns above leave it on disk until the next
        // import deletes it at the start.
        AppUtils.deleteRecursively(f);
        AppLog.addLogMessage("Finished importNotesFromDb");
        if (allOk) {
            return 0;
        } else {
            return 6;
        }
    }

    @Override
    protected void doInBackground() {
        try {
            // The password check is on here, so a mismatched backup returns 2 instead of
            // importing.
            this.status = importNotes(AppUtils.restoreFilePath, noteStore, passwordProvider, true, this);
            AppLog.addLogMessage("Finished importnotesfrombackup");
            // The cleaner runs whatever code importNotes returned, and its own failure is only
            // logged, so it cannot change status.
            AttachmentCleaner cleaner = new AttachmentCleaner(activity);
            try {
                cleaner.clean();
            } catch (Exception e) {
                AppLog.addException(e);
            }
            AppLog.addLogMessage("Returned with status " + status);
        } catch (Exception e) {
            // Any exception thrown out of importNotes becomes code 1, the generic error message.
            status = 1;
            AppLog.addMessageWithExceptionAndSend("Exception importing notes", e, true);
        }
    }

    @Override
    protected void onPostExecute() {

        // The parent call dismisses the progress dialog before any message is shown.
        super.onPostExecute();
        // The running backup marker is cleared before the result is shown, and onPostLock runs
        // last for every status.
        activity.getBackupService().clearRunning();

        if (status == 0) {
            activity.showToast("All notes have been retrieved!!", Toast.LENGTH_SHORT);
        } else if (status == 1) {
            AppUtils.showMessage("Attention!", "Sorry, there was an unexpected error retrieving your ntoes", activity);
        } else if (status == 2) {
            AppUtils.showMessage("Attention!", "ERROR importing notes.\nPlease set the same password/pin/pattern as when the backup was created and retry!!", activity);
        } else if (status == 3) {
            AppUtils.showMessage("Attention!", "Could not find backup file!!", activity);
        } else if (status == 4) {
            AppUtils.showMessage("Attention!", "Sorry, the backup file seems corrupted!!", activity);
        } else if (status == 5) {
            AppUtils.showMessage("Attention!", "Could not find any files in backup file.!!", activity);
        } else if (status == 6) {
            AppUtils.showMessage("Attention!", "Not all files could be retrieved from backup.!!", activity);
        }

        activity.onPostLock();
    }

}
