package app.notes.list;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import app.notes.data.NoteRepository;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.alarms.MyAlarmManager;
import com.zenratro.secnotes.sharing.SharedEditHandler;
import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.CodecFactory;
import com.zenratro.secnotes.utils.TextCodec;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteEditorActivity extends HomeActivity {
    protected Long noteId;
    protected boolean passwordProtected;
    protected byte noteFlags;
    protected Boolean isNew;
    protected NoteRepository notesDb;
    protected boolean keepTitle = false;
    // The body as last read or saved, decrypted; null until the note is shown.
    protected String savedJson;

    // The codec of this note's body: the session password for a protected note, else "nopassword".
    protected TextCodec codec() {
        return new CodecFactory().createCodec((byte) 2, passwordProtected ? app.getPassword() : "nopassword");
    }

    // Reads and decrypts the stored body (kept in savedJson) and parses it; an unreadable body gives an empty object.
    protected JSONObject readBody() {
        savedJson = codec().decrypt(notesDb.getBody(noteId));
        try {
            return new JSONObject(savedJson);
        } catch (JSONException e) {
            AppLog.addException(e);
            return new JSONObject();
        }
    }

    protected void updateTitle(final String newTitle) {
        // A protected note that is still locked is left unchanged without any message.
        if (passwordProtected && !app.isUnlocked()) {
            return;
        }
        // Empty titles are rejected before any encryption or database write.
        if (newTitle.length() < 1) {
            showToast("Oops, empty title!!", Toast.LENGTH_SHORT);
            return;
        }
        // Unprotected notes are still encoded, with a fixed key string in place of a password.
        String password = "nopassword";
        if (passwordProtected) {
            password = app.getPassword();
        }
        CodecFactory cf = new CodecFactory();
        // Both the encoded and the plain title are passed to the repository.
        String enc = cf.createCodec((byte) 2, password).encrypt(AppUtils.textToHtml(newTitle));
        notesDb.updateTitles(noteId, enc, newTitle);
        // When keepTitle is set, the displayed title stays as it was.
        if (!keepTitle) {
            showPlainMessage(newTitle);
        }
        showToast("Title changed successfully.", Toast.LENGTH_SHORT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notesDb = NoteRepository.getInstance(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the typed getSerializable overload is used; older versions need the
            // cast.
            noteId = savedInstanceState == null ? null : savedInstanceState.getSerializable("_id", Long.class);
        } else {
            noteId = (Long) (savedInstanceState == null ? null : savedInstanceState.getSerializable("_id"));
        }
        // A saved state id wins over the launching intent. With no extras the id stays null, and
        // the lookups below receive null.
        if (noteId == null) {
            Bundle extras = getIntent().getExtras();
            noteId = extras != null ? extras.getLong("_id") : null;
        }
        // The flag is read once and then reset, so only the first creation sees a new note; a
        // missing value counts as false.
        isNew = (Boolean) app.getExtra("isnew");
        isNew = isNew == null ? false : isNew;
        app.putExtra("isnew", false);
        noteFlags = notesDb.getStatusCode(noteId);
        passwordProtected = notesDb.isProtected(noteId);
        // FLAG_SECURE keeps protected notes out of screenshots and the recents preview.
        if (passwordProtected)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // The editor shows the note's title, as updateTitle keeps it shown.
        showPlainMessage(notesDb.getRawTitle(noteId));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A protected note is shown only once the app is unlocked, and read only once.
        if (savedJson == null && (!passwordProtected || app.isUnlocked())) {
            showBody();
        }
    }

    // Reads the body and shows it; the editors that keep their body in savedJson override it.
    protected void showBody() {
    }

    // The menu the three editors share: change title, reminder, share with other users.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.note_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.editor_title) {
            View form = getLayoutInflater().inflate(R.layout.titleedit, null);
            final EditText input = form.findViewById(R.id.edittitle);
            input.setText(notesDb.getRawTitle(noteId));
            new AlertDialog.Builder(this).setTitle("Note Title").setView(form).setNegativeButton("Cancel", null)
                    .setPositiveButton("Ok", (d, which) -> updateTitle(input.getText().toString())).show();
        } else if (id == R.id.editor_reminder || id == R.id.editor_share) {
            Intent i = new Intent(this, id == R.id.editor_reminder ? MyAlarmManager.class : SharedEditHandler.class);
            i.putExtra("_id", noteId);
            i.putExtra("title", notesDb.getRawTitle(noteId));
            startActivity(i);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
