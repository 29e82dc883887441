/*
 * Stores and reads notes, folders, attachments, alarms, sync records and preferences in the app's
 * SQLite tables through the NotesDatabase singleton. Every method fetches that singleton again
 * through the stored application context, and no other state is shared. Notes form a tree through
 * the parent column, where 0 is the root, and the status column puts each note in the normal,
 * archived or deleted list. The tree methods walk that tree depth-first to move, restore, delete
 * or collect a whole folder. Position-ordered lists are kept dense by re-sorting a list query and
 * writing positions 0..n-1 back in one UPDATE. Sync state is tracked by raising version on each
 * edit, queuing a row in the sync table, and copying version into serversion once the server has
 * accepted the change.
 */
package app.notes.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.NotesDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

public class NoteRepository {
    /**
     * The lint warning is suppressed because getInstance only ever stores an application context
     * here, which lives as long as the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static NoteRepository instance;
    private final Context context;

    public NoteRepository(Context context) {
        this.context = context;
    }

    /**
     * Lazily creates the shared instance; synchronized so two threads calling first cannot each
     * build one. The context passed on later calls is ignored once the instance exists.
     */
    public static synchronized NoteRepository getInstance(Context context) {
        if (instance == null) {
            instance = new NoteRepository(context.getApplicationContext());
        }
        return instance;
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        // Example: O'Brien becomes O''Brien, so uuid='O''Brien' stays one literal. Null passes
        // through as null, and it is then concatenated as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    public NotesDatabase getDatabase() {
        return NotesDatabase.getInstance(context);
    }

    // --- Queries ---

    public Cursor getAllNotes() {
        return getNotesByType(0);
    }

    /**
     * Maps a filter code to a WHERE clause: 0 gives null, 1 to 3 pick one type, and any other code
     * gives an empty string. Folders have no code here.
     */
    public Cursor getNotesByType(int type) {
        String selection = "";
        switch (type) {
            case 0:
                selection = null;
                break;
            case 1:
                selection = "type='note'";
                break;
            case 2:
                selection = "type='spreadsheet'";
                break;
            case 3:
                selection = "type='checklist'";
                break;
            default:
                selection = "";
                break;
        }

        return NotesDatabase.getInstance(context).simpleQuery(
                "notes",
                new String[] {"_id", "type", "title", "body", "viewedat", "createdat", "updatedat", "md5", "flags", "status", "seclevel", "parent", "rawtitle"},
                selection
        );
    }

    public Cursor getProtectedNotes() {
        return NotesDatabase.getInstance(context).simpleQuery(
                "notes",
                new String[] {"_id", "type", "title", "body", "viewedat", "createdat", "updatedat", "md5", "flags", "status", "seclevel"},
                "seclevel='protected'"
        );
    }

    /**
     * The row is queried before viewedat is stamped with the current time in ms. Pass
     * skipViewedUpdate=true for internal reads, such as duplicateNote, that should not count as a
     * view.
     */
    public Cursor getNoteById(long id, boolean skipViewedUpdate) {
        String[] columns = new String[] {"_id", "uuid", "type", "version", "serversion", "title", "rawtitle", "body", "viewedat", "createdat", "updatedat", "md5", "flags", "status", "position", "seclevel", "parent"};
        Cursor note = NotesDatabase.getInstance(context).query("notes", true, columns, "_id=" + id);
        if (!skipViewedUpdate) {
            ContentValues values = new ContentValues();
            values.put("viewedat", Calendar.getInstance().getTimeInMillis());
            NotesDatabase.getInstance(context).update("notes", values, "_id=" + id);
        }
        return note;
    }

    /**
     * Unlike getNoteById, an empty match comes back as null instead of an empty cursor, so callers
     * can test for absence without checking the count.
     */
    public Cursor getNoteByUuid(String uuid) {
        String[] columns = new String[] {"_id", "type", "version", "serversion", "title", "rawtitle", "body", "viewedat", "createdat", "updatedat", "flags", "status", "position", "seclevel", "parent"};
        Cursor note = NotesDatabase.getInstance(context).query("notes", true, columns, "uuid='" + escapeSql(uuid) + "'");
        if (note != null && note.getCount() == 0) {
            return null;
        }
        return note;
    }

    // --- Actions ---

    public long createNote(String type, String title, String rawTitle, String body, long parentId) {
         // Uses "0" as the md5 value, so a note made here carries that placeholder hash until its
         // content is first updated.
         return createNoteWithDefaults(type, title, rawTitle, body, "0", parentId);
    }

    public long createNoteWithDefaults(String type, String title, String rawTitle, String body, String hash, long parentId) {
         // Each timestamp comes from its own Calendar call, so viewedat, createdat and updatedat
         // can differ by a millisecond. New notes default to flags "0", status "normal" and
         // seclevel "protected".
         return createNoteWithUuid(type, title, rawTitle, body, String.valueOf(Calendar.getInstance().getTimeInMillis()), String.valueOf(Calendar.getInstance().getTimeInMillis()), String.valueOf(Calendar.getInstance().getTimeInMillis()), hash, "0", "normal", "protected", parentId);
    }

    public long createNoteWithUuid(String type, String title, String rawTitle, String body, String viewedAt, String createdAt, String updatedAt, String hash, String flags, String status, String secLevel, long parentId) {
        // Each note made here gets a fresh random UUID, version 1, serversion 1 and shared 0.
        // Because version equals serversion, the new note does not yet differ from the server
        // until markModified raises version.
        return insertNote(type, title, rawTitle, body, viewedAt, createdAt, updatedAt, hash, flags, status, secLevel, parentId, UUID.randomUUID().toString(), 1, 1, 0);
    }

    /**
     * Inserts one full row and returns the id from NotesDatabase.insert. Position starts at -1,
     * outside the 0..n-1 range that updatePositions writes, so the note has no place in a manual
     * order until it is set.
     */
    public long insertNote(String type, String title, String rawTitle, String body, String viewedAt, String createdAt, String updatedAt, String hash, String flags, String status, String secLevel, long parent, String uuid, int version, int serVersion, int shared) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("type", type);
        values.put("title", title);
        values.put("rawtitle", rawTitle);
        values.put("body", body);
        values.put("viewedat", viewedAt);
        values.put("createdat", createdAt);
        values.put("updatedat", updatedAt);
        values.put("md5", hash);
        values.put("flags", flags);
        values.put("status", status);
        values.put("seclevel", secLevel);
        values.put("position", -1);
        values.put("parent", parent);
        values.put("version", version);
        values.put("serversion", serVersion);
        values.put("shared", shared);
        
        return NotesDatabase.getInstance(context).insert("notes", values);
    }

    /**
     * Copies type, titles, body, hash, flags, status, seclevel and parent into a new row.
     * createNoteWithUuid gives the copy a new uuid, fresh timestamps and version 1, so it syncs as
     * a separate note.
     */
    public Long duplicateNote(Long noteId) {
        // Reads with skipViewedUpdate=true so duplicating does not change the source note's
        // viewedat.
        Cursor note = getNoteById(noteId, true);
        note.moveToFirst();
        Long newNoteId = createNoteWithUuid(
                note.getString(note.getColumnIndexOrThrow("type")),
                note.getString(note.getColumnIndexOrThrow("title")),
                note.getString(note.getColumnIndexOrThrow("rawtitle")),
                note.getString(note.getColumnIndexOrThrow("body")),
                String.valueOf(Calendar.getInstance().getTimeInMillis()),
                String.valueOf(Calendar.getInstance().getTimeInMillis()),
                String.valueOf(Calendar.getInstance().getTimeInMillis()),
                note.getString(note.getColumnIndexOrThrow("md5")),
                note.getString(note.getColumnIndexOrThrow("flags")),
                note.getString(note.getColumnIndexOrThrow("status")),
                note.getString(note.getColumnIndexOrThrow("seclevel")),
                note.getLong(note.getColumnIndexOrThrow("parent")));
        note.close();
        return newNoteId;
    }

    public void setFlags(Long noteId, String flags) {
        ContentValues values = new ContentValues();
        values.put("flags", flags);
        NotesDatabase.getInstance(context).update("notes", values, "_id='" + noteId + "'");
    }

    public void setUuid(long noteId, String uuid) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        NotesDatabase.getInstance(context).update("notes", values, "_id=" + noteId);
    }

    public void setParent(long noteId, long parentId) {
        ContentValues values = new ContentValues();
        values.put("parent", parentId);
        NotesDatabase.getInstance(context).update("notes", values, "_id=" + noteId);
    }

    public void moveToFolder(long noteId, long parentId, int position) {
        ContentValues values = new ContentValues();
        values.put("parent", parentId);
        values.put("position", position);
        NotesDatabase.getInstance(context).update("notes", values, "_id=" + noteId);
    }

    /**
     * Only the two strings "protected" and "unprotected" are written, and isProtected checks only
     * for the first.
     */
    public void setProtected(long noteId, boolean isProtected) {
        ContentValues values = new ContentValues();
        values.put("seclevel", isProtected ? "protected" : "unprotected");
        NotesDatabase.getInstance(context).update("notes", values, "_id=" + noteId);
    }

    /**
     * The tree walk's success flag is discarded, so callers cannot tell whether any row update
     * failed.
     */
    public void trashFolder(long folderId, int position) {
        trashNoteTree(folderId, true, position);
    }

    public void archiveFolder(long folderId, int position) {
        archiveNoteTree(folderId, true, position);
    }

    /**
     * Removes every row whose status is deleted in one statement, whatever its parent. Only the
     * notes table is touched here.
     */
    public void emptyTrash() {
        NotesDatabase.getInstance(context).delete("notes", "status='deleted'");
    }

    /**
     * Stamps updatedat with the current time, so sorting by update time (sortState 0) moves this
     * note to the top of its list.
     */
    public void updateNoteContent(long noteId, String title, String rawTitle, String body, String hash) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("rawtitle", rawTitle);
        values.put("body", body);
        values.put("md5", hash);
        values.put("updatedat", Calendar.getInstance().getTimeInMillis());
        NotesDatabase.getInstance(context).update("notes", values, "_id=" + noteId);
    }

    public void updateNoteFields(long noteId, String title, String rawTitle, String body, String hash, String flags, String status, String secLevel) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("rawtitle", rawTitle);
        values.put("body", body);
        values.put("md5", hash);
        values.put("flags", flags);
        values.put("status", status);
        values.put("updatedat", Calendar.getInstance().getTimeInMillis());
        values.put("seclevel", secLevel);
        NotesDatabase.getInstance(context).update("notes", values, "_id=" + noteId);
    }

    /**
     * Besides the content fields, this writes version and serversion directly, as given.
     * markModified and markSynced change them through SQL instead.
     */
    public void updateNoteWithVersions(long noteId, String title, String rawTitle, String body, String hash, String flags, String status, String secLevel, int version, int serVersion) {
         ContentValues values = new ContentValues();
         values.put("title", title);
         values.put("rawtitle", rawTitle);
         values.put("body", body);
         values.put("md5", hash);
         values.put("flags", flags);
         values.put("status", status);
         values.put("updatedat", Calendar.getInstance().getTimeInMillis());
         values.put("seclevel", secLevel);
         values.put("version", version);
         values.put("serversion", serVersion);
         NotesDatabase.getInstance(context).update("notes", values, "_id=" + noteId);
    }

    public void updateTitles(long noteId, String title, String rawTitle) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("rawtitle", rawTitle);
        values.put("updatedat", Calendar.getInstance().getTimeInMillis());
        NotesDatabase.getInstance(context).update("notes", values, "_id=" + noteId);
    }

    public void updateBodyAndHash(long noteId, String body, String hash) {
        ContentValues values = new ContentValues();
        values.put("body", body);
        values.put("updatedat", Calendar.getInstance().getTimeInMillis());
        values.put("md5", hash);
        NotesDatabase.getInstance(context).update("notes", values, "_id=" + noteId);
    }

    /**
     * Writes the single syncuuid row in prefs: updates it if present, otherwise inserts it, so
     * repeated calls never add a second row.
     */
    public void setSyncUuid(String uuid) {
        if (NotesDatabase.getInstance(context).exists("prefs", "item", "syncuuid")) {
            ContentValues values = new ContentValues();
            values.put("value", uuid);
            NotesDatabase.getInstance(context).update("prefs", values, "item = 'syncuuid'");
        } else {
            ContentValues values = new ContentValues();
            values.put("item", "syncuuid");
            values.put("value", uuid);
            NotesDatabase.getInstance(context).insert("prefs", values);
        }
    }

    /**
     * Renumbers the notes in a folder in the chosen sort order, going into each child folder (type
     * code 4) first. This fixes the current sort as the stored manual order for the whole subtree.
     */
    public void reorderNormalRecursive(byte sortState, long folderId) {
        Cursor normalNotes = queryNormalNotes(sortState, "", folderId);

        // An empty folder skips both passes, so nothing is written for it.
        if (normalNotes.getCount() > 0) {
            while (normalNotes.moveToNext()) {
                long id = normalNotes.getLong(normalNotes.getColumnIndexOrThrow("_id"));
                // getTypeCode runs a separate query for each child while this cursor stays open.
                if (getTypeCode(id) == 4) {
                    reorderNormalRecursive(sortState, id);
                }
            }
            // The first pass left the cursor past its last row, and updatePositions reads with
            // moveToNext from the current spot. Without rewinding to -1 it would see no rows and
            // write nothing.
            normalNotes.moveToPosition(-1);
            updatePositions(normalNotes);
        }
        normalNotes.close();
    }

    public void reorderNormal(long folderId) {
        // Sort state 3 orders by the stored position, so this only closes gaps, for example
        // positions 0, 2, 5 become 0, 1, 2 in the same order.
        Cursor n = queryNormalNotes((byte) 3, "", folderId);
        updatePositions(n);
        n.close();
    }

    public void reorderArchived() {
        // Type 0 applies no type filter, and parent 0 limits this to root-level archived items.
        Cursor n = queryArchivedNotes(0, 3, 0);
        updatePositions(n);
        n.close();
    }

    public void reorderDeleted() {
        Cursor n = queryDeletedNotes(0, 3, 0);
        updatePositions(n);
        n.close();
    }
    
    // Renumbers positions 0..n-1 in cursor order with a single CASE update
    private void updatePositions(Cursor cursor) {
        if (cursor != null && cursor.getCount() > 0) {
             StringBuilder sql = new StringBuilder("UPDATE notes SET position = CASE _id");
             StringBuilder whereClause = new StringBuilder();
             int position = 0;
             while (cursor.moveToNext()) {
                 long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                 sql.append(" WHEN ").append(id).append(" THEN ").append(position);
                 // The first id opens the END WHERE ... IN ( tail, and later ids are appended with
                 // commas. The tail is attached after the loop so that it follows every WHEN
                 // branch.
                 if (whereClause.length() == 0) {
                     whereClause = new StringBuilder(" END WHERE _id IN (" + id);
                 } else {
                     whereClause.append(",").append(id);
                 }
                 position++;
             }
             sql.append(whereClause).append(")");
             
             // Use raw query execution
             AppLog.addLogMessage("Query " + sql);
             Cursor c = NotesDatabase.getInstance(context).getReadableDatabase().rawQuery(sql.toString(), null);
             // rawQuery only compiles the statement, and SQLite runs it when the cursor is first
             // stepped. moveToFirst forces the UPDATE to execute before the cursor is closed.
             c.moveToFirst();
             c.close();
         }
    }


    /**
     * Queues a note for upload. It raises version so version is greater than serversion, replaces
     * any earlier sync row for this note so at most one is left from this method, then inserts the
     * new action.
     */
    public void markModified(long noteId, String uuid, String action) {
        AppLog.addLogMessage("Adding not for sync - " + noteId);
        NotesDatabase.getInstance(context).execRawSql("UPDATE notes SET version=version + 1 WHERE _id=" + noteId);
        NotesDatabase.getInstance(context).delete("sync", "noteid=" + noteId);
        // A null uuid is looked up from the notes row. If that row is missing, getUuid's result is
        // stored instead.
        if (uuid == null) uuid = getUuid(noteId);
        ContentValues values = new ContentValues();
        values.put("noteid", noteId);
        values.put("uuid", uuid);
        values.put("naction", action);
        NotesDatabase.getInstance(context).insert("sync", values);
    }

    /**
     * Clears the queued sync rows for this uuid and sets serversion to version, so the pair
     * compared in getSyncStatusMap matches again.
     */
    public void markSynced(String uuid) {
        AppLog.addLogMessage("Marking note as synced - " + uuid);
        NotesDatabase.getInstance(context).delete("sync", "uuid='" + escapeSql(uuid) + "'");
        NotesDatabase.getInstance(context).execRawSql("UPDATE notes SET serversion=version WHERE uuid='" + escapeSql(uuid) + "'");
    }

    public void clearSyncLog() {
        AppLog.addLogMessage("Marking all notes as synced, clearing sync table");
        // A null WHERE clause is passed for the sync table, but the notes rows keep their version
        // and serversion, so unlike markSynced their counters are not brought in line.
        NotesDatabase.getInstance(context).delete("sync", null);
    }

    public void deleteSyncEntry(long syncId) {
        NotesDatabase.getInstance(context).delete("sync", "_id='" + syncId + "'");
    }

    public void setShared(Long noteId, int shared) {
         ContentValues values = new ContentValues();
         values.put("shared", shared);
         NotesDatabase.getInstance(context).update("notes", values, "_id='" + noteId + "'");
    }
    
    /**
     * Queues an action that is not tied to one note. noteid 0 and an empty uuid mark it, and the
     * payload goes in the data column.
     */
    public void addSyncAction(String action, String data) {
        AppLog.addLogMessage("Adding for sync - " + action + ", " + data);
        ContentValues values = new ContentValues();
        values.put("noteid", 0L);
        values.put("uuid", "");
        values.put("data", data);
        values.put("naction", action);
        NotesDatabase.getInstance(context).insert("sync", values);
    }

    public Cursor getAttachments() {
        return NotesDatabase.getInstance(context).query("attachments", false, new String[] {"_id", "noteid", "path", "type", "caption"}, null);
    }

    public long addAttachment(long noteId, int type, String path, String caption) {
        ContentValues values = new ContentValues();
        values.put("noteid", noteId);
        values.put("path", path);
        values.put("type", type);
        values.put("caption", caption);
        return NotesDatabase.getInstance(context).insert("attachments", values);
    }

    public void deleteAttachment(long attachmentId) {
        NotesDatabase.getInstance(context).delete("attachments", "_id=" + attachmentId);
    }

    /**
     * Expects args as {sort byte, seclevel filter, parent id} in text. A value that does not parse
     * throws NumberFormatException, and a short array throws an index exception.
     */
    public Cursor queryNormalWithArgs(String[] args) {
        byte sortBy = Byte.parseByte(args[0]);
        String filter = args[1];
        long parent = Long.parseLong(args[2]);
        return queryNormalNotes(sortBy, filter, parent);
    }

    /**
     * Expects args as {type code, sort state, parent id}, all parsed from text, as in
     * queryNormalWithArgs.
     */
    public Cursor queryArchivedWithArgs(String[] args) {
        int type = Integer.parseInt(args[0]);
        int sort = Integer.parseInt(args[1]);
        long parent = Long.parseLong(args[2]);
        return queryArchivedNotes(type, sort, parent);
    }

    public Cursor queryDeletedWithArgs(String[] args) {
        int type = Integer.parseInt(args[0]);
        int sort = Integer.parseInt(args[1]);
        long parent = Long.parseLong(args[2]);
        return queryDeletedNotes(type, sort, parent);
    }

    public void setPosition(long id, int pos) {
        ContentValues values = new ContentValues();
        values.put("position", pos);
        NotesDatabase.getInstance(context).update("notes", values, "_id=" + id);
    }

    /**
     * getIdByUuid returns 0 when the parent uuid is unknown, and that case is skipped. Without the
     * check the note would be moved to the root.
     */
    public void setParentByUuid(String uuid, String parentUuid) {
        long parentId = getIdByUuid(parentUuid);
        if (parentId > 0) {
             ContentValues values = new ContentValues();
             values.put("parent", parentId);
             NotesDatabase.getInstance(context).update("notes", values, "uuid='" + escapeSql(uuid) + "'");
        }
    }

    public void deleteByUuid(String uuid) {
        NotesDatabase.getInstance(context).delete("notes", "uuid='" + escapeSql(uuid) + "'");
    }

    /**
     * Reads only the first alarm for the note and returns [id Long, time Long, repeat Integer,
     * title String]. When the note has no alarm the list is empty.
     */
    public ArrayList<Object> getAlarm(long noteId) {
        ArrayList<Object> data = new ArrayList<>();
        Cursor c = NotesDatabase.getInstance(context).query("alarms", true, new String[] {"_id", "time", "title", "repeat"}, "noteid=" + noteId);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                // Values are read as strings and parsed, so a null or non-numeric column throws
                // NumberFormatException.
                data.add(Long.parseLong(c.getString(c.getColumnIndexOrThrow("_id"))));
                data.add(Long.parseLong(c.getString(c.getColumnIndexOrThrow("time"))));
                data.add(Integer.parseInt(c.getString(c.getColumnIndexOrThrow("repeat"))));
                data.add(c.getString(c.getColumnIndexOrThrow("title")));
            }
            c.close();
        }
        return data;
    }

    public void addAlarm(long time, long repeat, long noteId, String title) {
        ContentValues values = new ContentValues();
        values.put("noteid", noteId);
        values.put("time", time);
        values.put("repeat", repeat);
        values.put("title", title);
        NotesDatabase.getInstance(context).insert("alarms", values);
    }

    public void deleteAlarms(long noteId) {
         NotesDatabase.getInstance(context).delete("alarms", "noteid=" + noteId);
    }

    /**
     * Each entry is [id, time, repeat, noteid, title]. Unlike getAlarm, repeat is a Long here and
     * noteid is included, so index positions differ between the two methods.
     */
    public ArrayList<ArrayList<Object>> getAllAlarms() {
        ArrayList<ArrayList<Object>> alarms = new ArrayList<>();
        Cursor c = NotesDatabase.getInstance(context).query("alarms", true, new String[] {"_id", "time", "repeat", "title", "noteid"}, null);
        if (c != null) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    ArrayList<Object> alarm = new ArrayList<>();
                    alarm.add(Long.parseLong(c.getString(c.getColumnIndexOrThrow("_id"))));
                    alarm.add(Long.parseLong(c.getString(c.getColumnIndexOrThrow("time"))));
                    alarm.add(Long.parseLong(c.getString(c.getColumnIndexOrThrow("repeat"))));
                    alarm.add(Long.parseLong(c.getString(c.getColumnIndexOrThrow("noteid"))));
                    alarm.add(c.getString(c.getColumnIndexOrThrow("title")));
                    alarms.add(alarm);
                }
            }
            c.close();
        }
        return alarms;
    }

    /**
     * Returns 0 when no note has this uuid. Callers such as setParentByUuid treat any value of 0
     * or less as not found.
     */
    public long getIdByUuid(String uuid) {
        long id = 0;
        Cursor c = NotesDatabase.getInstance(context).query("notes", true, new String[]{"_id"}, "uuid='" + escapeSql(uuid) + "'");
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                id = Long.parseLong(c.getString(c.getColumnIndexOrThrow("_id")));
            }
            c.close();
        }
        return id;
    }
    
    /**
     * Returns an empty string for an unknown id, and null if the stored rawtitle is null.
     */
    public String getRawTitle(Long noteId) {
        String t = "";
        Cursor c = NotesDatabase.getInstance(context).query("notes", true, new String[]{"rawtitle"}, "_id=" + noteId);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                t = c.getString(c.getColumnIndexOrThrow("rawtitle"));
            }
            c.close();
        }
        return t;
    }

    public String getUuid(long noteId) {
        Cursor c = NotesDatabase.getInstance(context).query("notes", true, new String[]{"uuid"}, "_id=" + noteId);
        String u = "";
        if (c != null) {
            c.moveToFirst();
            u = c.getString(c.getColumnIndexOrThrow("uuid"));
            c.close();
        }
        return u;
    }

    /**
     * Every matching row overwrites body, so the last row wins. With no match the result stays "".
     */
    public String getBody(long noteId) {
        String body = "";
        try (Cursor c = NotesDatabase.getInstance(context).query("notes", true, new String[]{"body"}, "_id='" + noteId + "'")) {
             if (c != null) {
                while (c.moveToNext()) {
                    body = c.getString(c.getColumnIndexOrThrow("body"));
                }
            }
        }
        return body;
    }

    // Returns {non-folder child count, folder child count}
    public int[] getChildCounts(long parentId) {
        // Counts direct children only, of any status. Every type other than "folder" counts as a
        // note, and a null type throws when equals is called on it.
        Cursor c = NotesDatabase.getInstance(context).query("notes", true, new String[]{"_id", "type"}, "parent=" + parentId);
        int notes = 0;
        int folders = 0;
        if (c != null) {
            while (c.moveToNext()) {
                if (c.getString(c.getColumnIndexOrThrow("type")).equals("folder")) {
                    folders++;
                    continue;
                }
                notes++;
            }
            c.close();
        }
        return new int[]{notes, folders};
    }

    // Returns {normal, archived, deleted} note counts
    public int[] getStatusCounts() {
        // Each count query returns one row, so moveToFirst plus getInt(0) reads the total. A null
        // cursor leaves that count at 0.
        Cursor normalCursor = NotesDatabase.getInstance(context).query("notes", true, new String[]{"COUNT(*)"}, "status='normal'");
        int deleted = 0;
        int normal;
        if (normalCursor != null) {
            normalCursor.moveToFirst();
            normal = normalCursor.getInt(0);
            normalCursor.close();
        } else {
            normal = 0;
        }
        Cursor archivedCursor = NotesDatabase.getInstance(context).query("notes", true, new String[]{"COUNT(*)"}, "status='archived'");
        int archived;
        if (archivedCursor != null) {
            archivedCursor.moveToFirst();
            archived = archivedCursor.getInt(0);
            archivedCursor.close();
        } else {
            archived = 0;
        }
        Cursor deletedCursor = NotesDatabase.getInstance(context).query("notes", true, new String[]{"COUNT(*)"}, "status='deleted'");
        if (deletedCursor != null) {
            deletedCursor.moveToFirst();
            deleted = deletedCursor.getInt(0);
            deletedCursor.close();
        }
        return new int[]{normal, archived, deleted};
    }

    /**
     * Maps type text to 1 note, 2 spreadsheet, 3 checklist, 4 folder. Unknown text keeps the
     * default 1, so it cannot be told apart from a plain note.
     */
    public int getTypeCode(Long noteId) {
        int code = 1;
        Cursor c = NotesDatabase.getInstance(context).query("notes", true, new String[]{"type"}, "_id=" + noteId);
        if (c != null) {
            c.moveToFirst();
            String type = c.getString(c.getColumnIndexOrThrow("type"));
            switch (type) {
                case "note": code = 1; break;
                case "spreadsheet": code = 2; break;
                case "checklist": code = 3; break;
                case "folder": code = 4; break;
            }
            c.close();
        }
        return code;
    }

    public int getTypeCodeByUuid(String uuid) {
        int code = 1;
        Cursor c = NotesDatabase.getInstance(context).query("notes", true, new String[]{"type"}, "uuid='" + escapeSql(uuid) + "'");
         if (c != null) {
            c.moveToFirst();
            String type = c.getString(c.getColumnIndexOrThrow("type"));
            switch (type) {
                case "note": code = 1; break;
                case "spreadsheet": code = 2; break;
                case "checklist": code = 3; break;
                case "folder": code = 4; break;
            }
            c.close();
        }
        return code;
    }

    /**
     * Returns 1 for archived, 2 for deleted, and 0 for normal or any other status text.
     */
    public byte getStatusCode(Long id) {
        byte code = 0;
        Cursor c = NotesDatabase.getInstance(context).query("notes", true, new String[]{"status"}, "_id=" + id);
         if (c != null) {
            c.moveToFirst();
            String status = c.getString(c.getColumnIndexOrThrow("status"));
            switch (status) {
                case "archived": code = 1; break;
                case "deleted": code = 2; break;
            }
            c.close();
        }
        return code;
    }

    /**
     * Reads the value stored by setSyncUuid. The last matching row wins, and "" means none has
     * been set.
     */
    public String getSyncUuid() {
        String uuid = "";
        Cursor c = NotesDatabase.getInstance(context).query("prefs", false, new String[]{"value"}, "item = 'syncuuid'");
        if (c != null) {
            while (c.moveToNext()) {
                uuid = c.getString(c.getColumnIndexOrThrow("value"));
            }
            c.close();
        }
        return uuid;
    }

    public HashMap<Long, HashMap<String, String>> getPendingSyncActions() {
        // Reads the queue oldest first by _id, but a HashMap does not keep that order, so callers
        // needing the original order must sort the keys.
        Cursor c = NotesDatabase.getInstance(context).queryFull("sync", false, new String[]{"_id", "uuid", "data", "naction"}, null, null, null, null, "_id ASC", null);
        HashMap<Long, HashMap<String, String>> actions = new HashMap<>();
        if (c != null) {
            while (c.moveToNext()) {
                HashMap<String, String> action = new HashMap<>();
                action.put("uuid", c.getString(c.getColumnIndexOrThrow("uuid")));
                action.put("data", c.getString(c.getColumnIndexOrThrow("data")));
                action.put("action", c.getString(c.getColumnIndexOrThrow("naction")));
                actions.put(c.getLong(c.getColumnIndexOrThrow("_id")), action);
            }
            c.close();
        }
        return actions;
    }

    /**
     * Groups every note's version, server_version and type by status, then by uuid. For example a
     * normal note with version 3 and serversion 2 appears under normal with those two numbers,
     * showing a change not yet synced.
     */
    public HashMap<String, HashMap<String, HashMap<String, Object>>> getSyncStatusMap() {
        HashMap<String, HashMap<String, HashMap<String, Object>>> status = new HashMap<>();
        Cursor c = NotesDatabase.getInstance(context).query("notes", false, new String[]{"uuid", "status", "version", "serversion", "type"}, null);
        status.put("normal", new HashMap<>());
        status.put("archived", new HashMap<>());
        status.put("deleted", new HashMap<>());

        if (c != null) {
            while (c.moveToNext()) {
                HashMap<String, Object> entityStatus = new HashMap<>();
                entityStatus.put("version", c.getInt(c.getColumnIndexOrThrow("version")));
                entityStatus.put("server_version", c.getInt(c.getColumnIndexOrThrow("serversion")));
                entityStatus.put("type", c.getString(c.getColumnIndexOrThrow("type")));
                HashMap<String, HashMap<String, Object>> map = status.get(c.getString(c.getColumnIndexOrThrow("status")));
                // A row whose status is not normal, archived or deleted has no bucket, so this
                // throws NullPointerException and the loop stops before the cursor is closed.
                Objects.requireNonNull(map);
                map.put(c.getString(c.getColumnIndexOrThrow("uuid")), entityStatus);
            }
            c.close();
        }
        return status;
    }

    public boolean exists(Long noteId) {
         boolean res = false;
         Cursor c = NotesDatabase.getInstance(context).query("notes", true, new String[]{"status"}, "_id=" + noteId);
         if (c != null) {
             res = c.getCount() > 0;
             c.close();
         }
         return res;
    }

    public int getSharedFlag(long noteId) {
        int shared = 0;
        Cursor c = NotesDatabase.getInstance(context).query("notes", true, new String[]{"shared"}, "_id=" + noteId);
         if (c != null) {
             if (c.getCount() > 0) {
                 c.moveToFirst();
                 shared = c.getInt(c.getColumnIndexOrThrow("shared"));
             }
            c.close();
         }
         return shared;
    }

    /**
     * Defaults to true when the cursor is null, so a failed read is treated as protected.
     */
    public boolean isProtected(long noteId) {
         boolean res = true;
         Cursor c = NotesDatabase.getInstance(context).query("notes", true, new String[]{"seclevel"}, "_id=" + noteId);
         if (c != null) {
             c.moveToFirst();
             res = c.getString(c.getColumnIndexOrThrow("seclevel")).equals("protected");
             c.close();
         }
         return res;
    }

     /**
      * Builds one map per attachment with keys id (Long), type (Integer), path and caption. The
      * first two are parsed from text and throw on non-numeric values.
      */
     public ArrayList<HashMap<String, Object>> getAttachmentList(long noteId) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        Cursor c = NotesDatabase.getInstance(context).query("attachments", false, new String[]{"_id", "path", "type", "caption"}, "noteid=" + noteId);
        if (c != null) {
            while (c.moveToNext()) {
                HashMap<String, Object> item = new HashMap<>();
                item.put("id", Long.valueOf(c.getString(c.getColumnIndexOrThrow("_id"))));
                item.put("type", Integer.valueOf(c.getString(c.getColumnIndexOrThrow("type"))));
                item.put("path", c.getString(c.getColumnIndexOrThrow("path")));
                item.put("caption", c.getString(c.getColumnIndexOrThrow("caption")));
                list.add(item);
            }
            c.close();
        }
        return list;
     }

    public Cursor getAttachmentsForNote(long noteId) {
        return NotesDatabase.getInstance(context).query("attachments", false, new String[]{"_id", "path", "type", "caption"}, "noteid=" + noteId);
    }

    public boolean updateCaption(long attachId, String caption) {
         ContentValues values = new ContentValues();
         values.put("caption", caption);
         return NotesDatabase.getInstance(context).update("attachments", values, "_id=" + attachId);
    }

    public void setNotePosition(long noteId, int pos) {
        ContentValues values = new ContentValues();
        values.put("position", pos);
        NotesDatabase.getInstance(context).update("notes", values, "_id=" + noteId);
    }

    /**
     * Appends {id text, uuid} pairs for every note in the trash to the given list, or to a new one
     * when null, and returns that list.
     */
    public ArrayList<String[]> getDeletedNoteIdAndUuids(ArrayList<String[]> ids) {
        if (ids == null) ids = new ArrayList<>();
        Cursor c = NotesDatabase.getInstance(context).query("notes", true, new String[]{"_id", "uuid", "type"}, "status='deleted'");
        if (c != null) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    ids.add(new String[]{Long.toString(c.getLong(c.getColumnIndexOrThrow("_id"))), c.getString(c.getColumnIndexOrThrow("uuid"))});
                }
            }
            c.close();
        }
        return ids;
    }

    /**
     * Collects child ids into one shared accumulator. With includeFolders the walk goes into each
     * folder and adds only its descendants, never the folder's own id. Without it, folders are
     * added as plain ids and not entered.
     */
    public ArrayList<Long> getChildNoteIds(long parentId, ArrayList<Long> noteIds, boolean includeFolders) {
        if (noteIds == null) {
            noteIds = new ArrayList<>();
        }
        Cursor c = NotesDatabase.getInstance(context).query("notes", true, new String[]{"_id", "type"}, "parent=" + parentId);
        if (c != null) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    if (includeFolders && c.getString(c.getColumnIndexOrThrow("type")).equals("folder")) {
                        getChildNoteIds(c.getLong(c.getColumnIndexOrThrow("_id")), noteIds, true);
                    } else {
                        noteIds.add(c.getLong(c.getColumnIndexOrThrow("_id")));
                    }
                }
            }
            c.close();
        }
        return noteIds;
    }

    /**
     * Same walk as getChildNoteIds but collects {id text, uuid} pairs. Folders are left out when
     * includeFolders is true.
     */
    public ArrayList<String[]> getChildNoteIdAndUuids(long parentId, ArrayList<String[]> noteIdAndUuids, boolean includeFolders) {
        if (noteIdAndUuids == null) {
             noteIdAndUuids = new ArrayList<>();
        }
        Cursor c = NotesDatabase.getInstance(context).query("notes", true, new String[]{"_id", "uuid", "type"}, "parent=" + parentId);
        if (c != null) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    if (includeFolders && c.getString(c.getColumnIndexOrThrow("type")).equals("folder")) {
                        getChildNoteIdAndUuids(c.getLong(c.getColumnIndexOrThrow("_id")), noteIdAndUuids, true);
                    } else {
                        noteIdAndUuids.add(new String[]{Long.toString(c.getLong(c.getColumnIndexOrThrow("_id"))), c.getString(c.getColumnIndexOrThrow("uuid"))});
                    }
                }
            }
            c.close();
        }
        return noteIdAndUuids;
    }

    // Returns the ids of all enclosing folders, outermost first
    public ArrayList<Long> getAncestorIds(long noteId) {
        ArrayList<Long> ids = new ArrayList<>();
        Cursor c = NotesDatabase.getInstance(context).query("notes", true, new String[]{"parent"}, "_id=" + noteId);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                long parentId = c.getLong(c.getColumnIndexOrThrow("parent"));
                if (parentId > 0) {
                    ids.addAll(getAncestorIds(parentId));
                    ids.add(parentId);
                }
            }
            c.close();
        }
        return ids;
    }

    // Helpers

    // Finds a note id by creation time and raw title
    public long findNoteId(long crtime, String rawTitle) {
        // The raw title is bound as a query argument, so it needs no escaping. createdat is a long
        // and is concatenated as a number.
        Cursor c = NotesDatabase.getInstance(context).queryFull("notes", true, new String[] {"_id"}, "createdat=" + crtime + " AND rawtitle=?", new String[]{rawTitle}, null, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                long id = c.getLong(0);
                c.close();
                return id;
            }
            c.close();
        }
        // Returns -1 when nothing matches. When several notes match, the first row the query
        // returns is used.
        return -1;
    }

    public boolean hasAlarm(long id) {
        boolean has = false;
        Cursor result = NotesDatabase.getInstance(context).query("alarms", false, new String[] {"_id"}, "noteid="+id);
        if(result != null) {
           AppLog.addLogMessage("Has items " + result.getCount());
           if(result.getCount() > 0) {
               has = true;
           }
           result.close();
        }
        return has;
    }
    
    /**
     * Sending an item to the trash also moves it to the root of the trash (parent 0) at the given
     * position, so its old folder is not kept.
     */
    public void moveToTrash(long noteId, int position) {
        ContentValues values = new ContentValues();
        values.put("status", "deleted");
        values.put("parent", 0);
        values.put("position", position);
        NotesDatabase.getInstance(context).update("notes", values, "_id=" + noteId);
    }
    
    public void moveToArchive(long noteId, int position) {
        ContentValues values = new ContentValues();
        values.put("status", "archived");
        values.put("parent", 0);
        values.put("position", position);
        NotesDatabase.getInstance(context).update("notes", values, "_id=" + noteId);
    }

    /**
     * Unlike moveToTrash and moveToArchive, parent is left unchanged, so the note keeps the parent
     * it had when it was trashed or archived.
     */
    public void restoreNote(long noteId, int position) {
        ContentValues values = new ContentValues();
        values.put("status", "normal");
        values.put("position", position);
        NotesDatabase.getInstance(context).update("notes", values, "_id=" + noteId);
    }

    /**
     * Marks every descendant deleted, going through subfolders first, then marks the folder
     * itself. Only the top call (parentOrOnly) moves the folder to the trash root and sets its
     * position, so the subtree keeps its shape inside the trash.
     */
    private boolean trashNoteTree(long parentId, boolean parentOrOnly, int position) {
         boolean result = true;
         Cursor cursor = NotesDatabase.getInstance(context).query("notes", true, new String[]{"_id", "type"}, "parent=" + parentId);
         if (cursor != null) {
             // Rows are marked whatever their current status, so a child that was already archived
             // also becomes deleted.
             while (cursor.moveToNext()) {
                 long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                 if (cursor.getString(cursor.getColumnIndexOrThrow("type")).equals("folder")) {
                     // Nested folders receive the same position argument, but with parentOrOnly
                     // false it is not written for them.
                     if (!trashNoteTree(id, false, position)) result = false; // recurse
                 } else {
                     ContentValues values = new ContentValues();
                     values.put("status", "deleted");
                     if (!NotesDatabase.getInstance(context).update("notes", values, "_id=" + id)) result = false;
                 }
             }
             cursor.close();
         }
         
         // Update current
         ContentValues values = new ContentValues();
         values.put("status", "deleted");
         if (parentOrOnly) { // If updating the folder itself send it to trash root
             values.put("parent", 0);
             values.put("position", position);
         }
         
         // Returns false if any update in the subtree reported failure. The walk goes on after a
         // failure, so the other rows are still changed.
         if (!NotesDatabase.getInstance(context).update("notes", values, "_id=" + parentId)) result = false;
         return result;
    }

    /**
     * Same walk as trashNoteTree with status archived. Only the top folder goes to the archive
     * root with the given position.
     */
    private boolean archiveNoteTree(long parentId, boolean parentOrOnly, int position) {
         boolean result = true;
         Cursor cursor = NotesDatabase.getInstance(context).query("notes", true, new String[]{"_id", "type"}, "parent=" + parentId);
         if (cursor != null) {
             while (cursor.moveToNext()) {
                 long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                 if (cursor.getString(cursor.getColumnIndexOrThrow("type")).equals("folder")) {
                     if (!archiveNoteTree(id, false, position)) result = false;
                 } else {
                     ContentValues values = new ContentValues();
                     values.put("status", "archived");
                     if (!NotesDatabase.getInstance(context).update("notes", values, "_id=" + id)) result = false;
                 }
             }
             cursor.close();
         }
         ContentValues values = new ContentValues();
         values.put("status", "archived");
         if (parentOrOnly) {
             values.put("parent", 0);
             values.put("position", position);
         }
         if (!NotesDatabase.getInstance(context).update("notes", values, "_id=" + parentId)) result = false;
         return result;
    }
    
    public void restoreFolder(long folderId, int position) {
         restoreNoteTree(folderId, true, position);
    }
    
    /**
     * Same walk with status normal. Unlike restoreNote, the top folder is also moved to the root
     * (parent 0) with the given position.
     */
    private boolean restoreNoteTree(long parentId, boolean parentOrOnly, int position) {
         boolean result = true;
         Cursor cursor = NotesDatabase.getInstance(context).query("notes", true, new String[]{"_id", "type"}, "parent=" + parentId);
         if (cursor != null) {
             while (cursor.moveToNext()) {
                 long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                 if (cursor.getString(cursor.getColumnIndexOrThrow("type")).equals("folder")) {
                     if (!restoreNoteTree(id, false, position)) result = false;
                 } else {
                     ContentValues values = new ContentValues();
                     values.put("status", "normal");
                     if (!NotesDatabase.getInstance(context).update("notes", values, "_id=" + id)) result = false;
                 }
             }
             cursor.close();
         }
         ContentValues values = new ContentValues();
         values.put("status", "normal");
         if (parentOrOnly) { 
             values.put("parent", 0);
             values.put("position", position);
         }
         if (!NotesDatabase.getInstance(context).update("notes", values, "_id=" + parentId)) result = false;
         return result;
    }
    
    public void deleteNote(long noteId) {
        NotesDatabase.getInstance(context).delete("notes", "_id=" + noteId);
    }
    
    /**
     * Deletes children depth-first, folders through recursion and other types directly, then
     * deletes the folder row itself. The result is false if any delete reported failure, but every
     * remaining row is still tried.
     */
    public boolean deleteFolderRecursive(long folderId) {
        boolean result = true;
         Cursor cursor = NotesDatabase.getInstance(context).query("notes", true, new String[]{"_id", "type", "rawtitle"}, "parent=" + folderId);
         if (cursor != null) {
             while (cursor.moveToNext()) {
                 long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                 if (cursor.getString(cursor.getColumnIndexOrThrow("type")).equals("folder")) {
                     AppLog.addLogMessage("Deleting folder- " + cursor.getString(cursor.getColumnIndexOrThrow("rawtitle")));
                     if(!deleteFolderRecursive(id)) result = false;
                 } else {
                     AppLog.addLogMessage("Deleting file- " + cursor.getString(cursor.getColumnIndexOrThrow("rawtitle")));
                     if(!NotesDatabase.getInstance(context).delete("notes", "_id=" + id)) result = false;
                 }
             }
             cursor.close();
         }
         
         AppLog.addLogMessage("Deleting parent folder");
         if(!NotesDatabase.getInstance(context).delete("notes", "_id=" + folderId)) result = false;
         return result;
    }
    

    
    // Sub-queries
    private Cursor queryNormalNotes(byte sortState, String filter, long parentId) {
        // Sort states: 0 newest update first, 1 newest creation first, 2 title A to Z ignoring
        // case, 3 stored position. Any other value leaves the rows unordered.
        String sortString = "";
        switch (sortState) {
            case 1: sortString = "nt.createdat DESC"; break;
            case 0: sortString = "nt.updatedat DESC"; break;
            case 2: sortString = "nt.rawtitle COLLATE NOCASE ASC"; break;
            case 3: sortString = "nt.position ASC"; break;
            default: sortString = ""; break;
        }
        if (!sortString.isEmpty()) sortString = " ORDER BY " + sortString;

        // The alarms subquery groups by noteid so each note joins at most one alarm row and no
        // note is listed twice. Notes without an alarm get null time and repeat. A non-empty
        // filter limits rows to that seclevel, with double quotes doubled inside the literal.
        String query = "SELECT nt._id, nt.type, nt.rawtitle, nt.body, nt.viewedat, nt.createdat, nt.updatedat, nt.md5, nt.flags, al.time, al.repeat, nt.seclevel, nt.position, nt.shared FROM notes nt LEFT OUTER JOIN (SELECT noteid, time, repeat FROM alarms GROUP BY noteid) al on nt._id=al.noteid WHERE nt.status=\"normal\" AND nt.parent=" + parentId + (!filter.isEmpty() ? " AND nt.seclevel=\"" + filter.replace("\"", "\"\"") + "\"" : "") + sortString;
        
        return NotesDatabase.getInstance(context).getReadableDatabase().rawQuery(query, null);
    }

    /**
     * Type 1 to 4 restricts rows to one type, and any other value adds no type filter. The sort
     * codes match queryNormalNotes, but unknown codes add no ORDER BY. Only rows with status
     * archived under the given parent are returned.
     */
    private Cursor queryArchivedNotes(int type, int sortState, long parentId) {
        String selection = "";
        switch (type) {
            case 1: selection = " AND type='note'"; break;
            case 2: selection = " AND type='spreadsheet'"; break;
            case 3: selection = " AND type='checklist'"; break;
            case 4: selection = " AND type='folder'"; break;
        }
        String sortString = "";
        switch (sortState) {
            case 1: sortString = "createdat DESC"; break;
            case 0: sortString = "updatedat DESC"; break;
            case 2: sortString = "rawtitle COLLATE NOCASE ASC"; break;
            case 3: sortString = "position ASC"; break;
        }
        
        String query = "SELECT nt._id, nt.type, nt.title, nt.body, nt.viewedat, nt.createdat, nt.updatedat, nt.md5, nt.rawtitle, nt.flags, al.time, al.repeat, nt.seclevel, nt.position, nt.shared FROM notes nt LEFT OUTER JOIN (SELECT noteid, time, repeat FROM alarms GROUP BY noteid) al on nt._id=al.noteid WHERE nt.status='archived' " + selection + " AND nt.parent=" + parentId + " " + (!sortString.isEmpty() ? " ORDER BY " + sortString : sortString);
       
        return NotesDatabase.getInstance(context).getReadableDatabase().rawQuery(query, null);
    }

    private Cursor queryDeletedNotes(int type, int sortState, long parentId) {
        String selection = "";
        switch (type) {
            case 1: selection = " AND type='note'"; break;
            case 2: selection = " AND type='spreadsheet'"; break;
            case 3: selection = " AND type='checklist'"; break;
            case 4: selection = " AND type='folder'"; break;
        }
        String sortString = "";
        switch (sortState) {
            case 1: sortString = "createdat DESC"; break;
            case 0: sortString = "updatedat DESC"; break;
            case 2: sortString = "rawtitle COLLATE NOCASE ASC"; break;
            case 3: sortString = "position ASC"; break;
        }
        
        // Unlike the archived query, this selects no position column, though sortState 3 can still
        // order by it because ORDER BY reads the table column.
        String query = "SELECT nt._id, nt.type, nt.title, nt.body, nt.viewedat, nt.createdat, nt.updatedat, nt.md5, nt.rawtitle, nt.flags, al.time, al.repeat, nt.seclevel, nt.shared FROM notes nt LEFT OUTER JOIN (SELECT noteid, time, repeat FROM alarms GROUP BY noteid) al on nt._id=al.noteid WHERE nt.status='deleted' " + selection + " AND nt.parent=" + parentId + " " + (!sortString.isEmpty() ? " ORDER BY " + sortString : sortString);
        return NotesDatabase.getInstance(context).getReadableDatabase().rawQuery(query, null);
    }
}
