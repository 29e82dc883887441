package X3;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;

import com.zenratro.secnotes.SecnotesApplication;
import com.zenratro.secnotes.utils.NotesDatabase;

/**
 * The search helper behind the search screen and its suggestions: finds the notes, checklists and
 * spreadsheets in the normal list whose plain title holds the query.
 */
public class NoteSearchHelper {
    private final Context context;

    public NoteSearchHelper(Context context) {
        this.context = context;
    }

    /**
     * Rows of {@code _id}, the title as the first suggestion line and the id that a picked suggestion
     * opens; null for no query.
     */
    public Cursor searchNotes(String query) {
        if (query == null) {
            return null;
        }
        SecnotesApplication app = (SecnotesApplication) context.getApplicationContext();
        // While protected items are hidden (mode 2, locked) only unprotected notes are found, as in the list.
        boolean hidden = app.getProtectionMode() == 2 && !app.isUnlocked();
        // Both sides are lowered, so "Shop" finds "shopping list"; an empty query becomes "%%" and
        // matches every title.
        String like = "%" + query.toLowerCase() + "%";
        // The columns are aliased to the names the search framework reads for suggestions; only
        // rows with status 'normal' and no folders are returned, most recently updated first.
        return NotesDatabase.getInstance(context).queryFull("notes", false,
                new String[] {"_id", "rawtitle AS " + SearchManager.SUGGEST_COLUMN_TEXT_1, "_id AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID},
                "status='normal' AND type<>'folder' AND LOWER(rawtitle) LIKE ?" + (hidden ? " AND seclevel=?" : ""),
                hidden ? new String[] {like, "unprotected"} : new String[] {like},
                null, null, "updatedat DESC", null);
    }
}
