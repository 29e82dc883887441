package app.notes.attachments;

import android.content.Context;
import android.database.Cursor;

import app.notes.data.NoteRepository;

import com.zenratro.secnotes.utils.AppUtils;

import java.io.File;
import java.util.HashSet;

/**
 * Removes attachment rows and files that no note uses any more. A copied note shares the files of
 * its original, so a file is only deleted when no remaining row points at it.
 */
public class AttachmentCleaner {
    private final NoteRepository noteRepository;

    public AttachmentCleaner(Context context) {
        noteRepository = NoteRepository.getInstance(context);
    }

    // Rows of notes that are gone, and files in the attachments folder without a row
    public void clean() throws Exception {
        HashSet<String> used = new HashSet<>();
        Cursor c = noteRepository.getAttachments();
        while (c.moveToNext()) {
            // A row whose note is gone is deleted and its path is not marked used, so the sweep
            // below removes the file unless another row still uses it.
            if (noteRepository.exists(c.getLong(c.getColumnIndexOrThrow("noteid")))) {
                used.add(new File(c.getString(c.getColumnIndexOrThrow("path"))).getAbsolutePath());
            } else {
                noteRepository.deleteAttachment(c.getLong(c.getColumnIndexOrThrow("_id")));
            }
        }
        c.close();
        File[] files = new File(AppUtils.attachmentsPath).listFiles();
        // listFiles gives null when the folder is missing or unreadable, and then nothing is
        // deleted.
        if (files != null) {
            for (File file : files) {
                // Both sides use absolute paths, so a row that stores a relative path still
                // matches its file.
                if (!used.contains(file.getAbsolutePath())) {
                    file.delete();
                }
            }
        }
    }

    // Rows of one note whose file is missing; all of its attachments when the note is gone
    public void clean(long noteId) throws Exception {
        if (!noteRepository.exists(noteId)) {
            deleteAttachments(noteId);
            return;
        }
        Cursor c = noteRepository.getAttachmentsForNote(noteId);
        while (c.moveToNext()) {
            // Only the row is removed, since there is no file left to delete.
            if (!new File(c.getString(c.getColumnIndexOrThrow("path"))).exists()) {
                noteRepository.deleteAttachment(c.getLong(c.getColumnIndexOrThrow("_id")));
            }
        }
        c.close();
    }

    // Deletes the rows of one note and the files no other note shares
    public void deleteAttachments(long noteId) throws Exception {
        HashSet<String> paths = new HashSet<>();
        Cursor c = noteRepository.getAttachmentsForNote(noteId);
        while (c.moveToNext()) {
            paths.add(c.getString(c.getColumnIndexOrThrow("path")));
            noteRepository.deleteAttachment(c.getLong(c.getColumnIndexOrThrow("_id")));
        }
        c.close();
        // This runs after the note's own rows are gone, so any path still listed belongs to
        // another note and its file is kept.
        c = noteRepository.getAttachments();
        while (c.moveToNext()) {
            paths.remove(c.getString(c.getColumnIndexOrThrow("path")));
        }
        c.close();
        for (String path : paths) {
            new File(path).delete();
        }
    }
}
