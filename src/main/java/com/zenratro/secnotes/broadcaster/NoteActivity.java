/*
 * Base screen for a single note. On creation it takes the note's row id from saved state or else
 * from the launch extras, reads and clears the application's one-shot "isnew" flag, and loads the
 * note's status and protection from the database helper. A protected note gets a secure window. On
 * every resume, a protected note re-checks the password and locks the screen if the check fails.
 * changeTitle turns a new title into HTML, encrypts it, and passes both forms to the database
 * helper.
 */
package com.zenratro.secnotes.broadcaster;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.view.WindowManager;
import android.widget.Toast;

import com.zenratro.secnotes.NotesDbHelper;
import com.zenratro.secnotes.utils.Tea;

public class NoteActivity extends ReceiverActivity {
    protected boolean isProtected;
    protected boolean isEditing = false;
    protected Long mRowId;
    protected Boolean isNew;
    protected byte noteStatus;
    protected NotesDbHelper notesDbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notesDbHelper = NotesDbHelper.getInstance(this);
        // Saved state wins over the intent, so after a recreation the id comes from the bundle. If
        // extras exist but lack "_id", Bundle.getLong yields 0 rather than null.
        mRowId = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable("_id");
        if (mRowId == null) {
            Bundle extras = getIntent().getExtras();
            mRowId = extras != null ? extras.getLong("_id") : null;
        }

        // The flag is read once and then reset to false below, so it applies only to the first
        // screen that consumes it; a missing value counts as false.
        isNew = (Boolean) mySecnotesApplication.getInstVar("isnew");
        isNew = isNew == null ? false : isNew;
        mySecnotesApplication.setInstVar("isnew", false);
        noteStatus = notesDbHelper.getNoteStatus(mRowId);

        isProtected = notesDbHelper.getNoteProtection(mRowId);
        if (isProtected) {
            //Set Disallow Screenshot
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isProtected) {
            // This runs on each resume rather than only in onCreate, so coming back from the
            // background re-validates the password for protected notes.
            if (!checkPasswordValid()) {
                lockOverScreen();
            }
        }
    }

    /***
     * Encrypts and stores a new title for the current note.
     */
    protected void changeTitle(String returnTitle) {
        // This returns silently, with no toast, when the note is protected and the session is not
        // authenticated.
        if (isProtected && !mySecnotesApplication.isAuthenticated()) {
            return;
        }
        // returnTitle must not be null, since length() is called on it; an empty title is rejected
        // with a toast and nothing is stored.
        if (returnTitle.length() < 1) {
            showToast("Oops, empty title!!", Toast.LENGTH_SHORT);
            return;
        }

        // The key is the app password for protected notes and a fixed literal otherwise, so
        // unprotected titles are still stored encrypted.
        Tea tea = new Tea(isProtected ? mySecnotesApplication.getPassword() : "nopassword");
        String encryptedString = null;
        // The two-argument Html.toHtml exists only from API 24; older devices use the
        // single-argument form. Both encrypt the HTML rendering of the title, not the raw text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            encryptedString = tea.encryptString(Html.toHtml(new SpannableString(returnTitle), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE));
        } else {
            encryptedString = tea.encryptString(Html.toHtml((new SpannableString(returnTitle))));
        }
        notesDbHelper.updateNotetitle(mRowId, encryptedString, returnTitle);
        // The action bar title is updated only outside edit mode.
        if (!isEditing) {
            setActionTitle(returnTitle);
        }
        showToast("Title changed successfully.", Toast.LENGTH_SHORT);
    }
}
