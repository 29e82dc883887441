/*
 * Loads a text note's JSON into a RichEditor page: showBody applies colour, font, size, HTML and
 * bookmark from readBody and opens edit mode only for a new note. Saving runs through the page:
 * back sets closing and requests a save, and the page's save event reaches onJsEvent, which runs
 * on the UI thread, calls saveNote with the page HTML and then finishes. saveNote writes via
 * codec().encrypt with an MD5 hash only when the rebuilt JSON differs from savedJson. Menu items
 * drive formatting, headings, colours, font, size, bookmark and image or video attachments, shown
 * in a HorizontalListView bar.
 */
package com.zenratro.secnotes.notepad;

import V3.JsEvent;
import V3.JsListener;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.attachments.AttachmentAdapter;
import app.attachments.TextListAdapter;
import app.colorpicker.ColorPickerDialog;
import app.colorpicker.OnColorSelectedListener;
import app.notes.list.NoteEditorActivity;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.notepad.richeditor.RichEditor;
import com.zenratro.secnotes.notepad.richeditor.RichEditor.EditorAction;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.FontArrayAdapter;
import com.zenratro.secnotes.utils.FontUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Text note editor: shows the note's HTML in a RichEditor page with its font, size, background colour and
 * bookmark, and writes the page's content back encrypted when the user leaves.
 */
public class NoteEdit extends NoteEditorActivity implements JsListener, OnColorSelectedListener {
    /**
     * Listed by enum name in the Format dialog; the picked index selects the action.
     */
    private static final EditorAction[] FORMAT_ACTIONS = {EditorAction.UNDO, EditorAction.REDO, EditorAction.BOLD,
            EditorAction.ITALIC, EditorAction.UNDERLINE, EditorAction.STRIKE, EditorAction.UL, EditorAction.OL,
            EditorAction.LEFTINDENT, EditorAction.RIGHTINDENT, EditorAction.LEFTALIGN, EditorAction.CENTERALIGN,
            EditorAction.RIGHTALIGN, EditorAction.SUPERSCRIPT, EditorAction.SUBSCRIPT, EditorAction.CHECKBOX};
    /**
     * Same order as the Heading dialog labels, Heading 1 through Paragraph.
     */
    private static final EditorAction[] HEADINGS = {EditorAction.H1, EditorAction.H2, EditorAction.H3, EditorAction.H4,
            EditorAction.PARAGRAPH};

    private RichEditor editor;
    private AttachmentAdapter attachments;
    private String bgColor;
    private byte textSize;
    private byte font;
    /**
     * Whether the page is in edit mode rather than read mode.
     */
    private boolean editMode = false;
    /**
     * Set by back; tells the save event handler to finish the screen afterwards.
     */
    private boolean closing = false;
    private ActivityResultLauncher<String> imagePicker, videoPicker;

    public static String emptyNoteBody() {
        // Colour, size and font are left out, so the editor shows an empty note with the defaults.
        return "{\"body\":\"\",\"bookmark\":0}";
    }

    /**
     * Example: body "<p>x</p>" with bookmark 5 gives those two keys plus bgcol, txtsize and font;
     * a JSON error falls back to the empty body.
     */
    public static String buildNoteBody(String body, String bgColor, byte textSize, byte font, int bookmark) {
        try {
            JSONObject json = new JSONObject();
            json.put("body", body);
            json.put("bgcol", bgColor);
            json.put("txtsize", AppUtils.fontSizeToString(textSize));
            json.put("font", AppUtils.fontName(font));
            json.put("bookmark", bookmark);
            return json.toString();
        } catch (JSONException e) {
            AppLog.addException(e);
            return emptyNoteBody();
        }
    }

    /**
     * Example: "a<b\nc" becomes the body "a&lt;b<br>c".
     */
    public static String formatPlainText(String text) {
        // Markup characters are escaped and line breaks kept, so the text shows as it was written.
        return buildNoteJson(TextUtils.htmlEncode(text).replace("\n", "<br>"));
    }

    // Returns null when the text cannot be made into a note.
    public static String textToNoteJson(String text) {
        try {
            return formatPlainText(text);
        } catch (Exception e) {
            // buildNoteJson's IllegalStateException lands here too.
            AppLog.addException(e);
            return null;
        }
    }

    private static String buildNoteJson(String html) {
        try {
            // Starts from the empty body, so the note gets bookmark 0 and no colour, size or font
            // keys.
            return new JSONObject(emptyNoteBody()).put("body", html).toString();
        } catch (JSONException e) {
            // Rethrown unchecked so callers need not declare a checked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.note_edit, (ViewGroup) findViewById(R.id.content_frame));
        editor = findViewById(R.id.editor);
        // The listener must be set before the page can call back.
        editor.setJsListener(this);

        attachments = new AttachmentAdapter(this, noteId, notesDb);
        HorizontalListView attachBar = findViewById(R.id.AttachBar);
        // Loaded before being set on the bar, which is hidden when there are no attachments.
        attachments.reload();
        attachBar.setAdapter(attachments);
        attachments.setupListeners(attachBar);
        attachBar.setVisibility(attachments.getCount() > 0 ? View.VISIBLE : View.GONE);

        // Launchers are registered in onCreate, as AndroidX requires before the activity starts; a
        // null uri means nothing was picked.
        imagePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri != null) {
                attachments.addImage(uri, "");
            }
        });
        videoPicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri != null) {
                attachments.addVideo(uri, "");
            }
        });
    }

    @Override
    protected void showBody() {
        JSONObject json = readBody();
        // Missing keys take the app defaults.
        bgColor = json.optString("bgcol", app.getBackgroundColor());
        textSize = (byte) json.optInt("txtsize", app.getDefaultSize());
        font = FontUtils.getFontId(json.optString("font"), (byte) (app.getDefaultFont() - 1));
        editor.setBackgroundColor(Color.parseColor(bgColor));
        editor.setEditorFont(font);
        editor.setEditorFontSize(textSize);
        editor.setHtml(json.optString("body"));
        // The stored bookmark is handed to the page and then restored there.
        editor.setInitialBookmark(json.optInt("bookmark", 0));
        editor.restoreBookmark();
        // A new note opens for typing, an existing one for reading.
        setMode(isNew);
    }

    private void setMode(boolean edit) {
        editMode = edit;
        if (edit) {
            editor.setEditMode();
        } else {
            editor.setReadMode();
        }
    }

    private void saveNote(String html) {
        // Nothing is written before a body was loaded or without page content.
        if (savedJson == null || html == null) {
            return;
        }
        String json = buildNoteBody(html, bgColor, textSize, font, editor.getBookmark());
        // Unchanged content causes no write and no backup marks.
        if (json.equals(savedJson)) {
            return;
        }
        notesDb.updateBodyAndHash(noteId, codec().encrypt(json), AppUtils.md5(json));
        // Updated after the write so an identical later save is skipped.
        savedJson = json;
        markCloudBackup(true);
        markForServerSave(noteId);
    }

    @Override
    public void onBackPressed() {
        // With nothing loaded, back leaves at once.
        if (savedJson == null) {
            super.onBackPressed();
            return;
        }
        // The page answers with saveNote; the editor closes once the content is written.
        closing = true;
        // Bookmark sync is requested first; saveNote reads getBookmark when the save event
        // arrives.
        editor.requestBookmarkSync();
        editor.requestSaveNote();
    }

    @Override
    public void onJsEvent(final JsEvent event) {
        // Events are handled on the UI thread, as they touch views and the database.
        runOnUiThread(() -> {
            switch (event.getType()) {
                case JsEvent.INTERACTION:
                    refreshTimeout();
                    break;
                case JsEvent.SAVE_NOTE:
                    saveNote(editor.getHtml());
                    // A save event that did not come from back leaves the screen open.
                    if (closing) {
                        finish();
                    }
                    break;
                case JsEvent.URL_CLICKED:
                    try {
                        // A link that no app can open shows a toast instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(editor.getClickedUrl())));
                    } catch (Exception e) {
                        showToast("Could not open link!", Toast.LENGTH_SHORT);
                    }
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.note_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.note_mode) {
            setMode(!editMode);
        } else if (id == R.id.note_format) {
            String[] names = new String[FORMAT_ACTIONS.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = FORMAT_ACTIONS[i].name();
            }
            new AlertDialog.Builder(this).setTitle("Format")
                    .setItems(names, (d, which) -> editor.setState(FORMAT_ACTIONS[which])).show();
        } else if (id == R.id.note_heading) {
            new AlertDialog.Builder(this).setTitle("Heading")
                    .setAdapter(new TextListAdapter(this, new String[]{"Heading 1", "Heading 2", "Heading 3", "Heading 4", "Paragraph"}),
                            (d, which) -> editor.setState(HEADINGS[which])).show();
        } else if (id == R.id.note_text_color || id == R.id.note_highlight) {
            // The third argument tells onColorSelected what was picked: 1 for text colour, 2 for
            // highlight.
            new ColorPickerDialog(this, this, (byte) (id == R.id.note_text_color ? 1 : 2), AppUtils.COLORS, (byte) -1, 7, (byte) 1).show();
        } else if (id == R.id.note_background) {
            // Code 3 marks a background choice, taken from noteColors.
            new ColorPickerDialog(this, this, (byte) 3, AppUtils.noteColors, (byte) -1, 4, (byte) 2).show();
        } else if (id == R.id.note_font) {
            new AlertDialog.Builder(this).setTitle("Font")
                    .setAdapter(new FontArrayAdapter(this, FontUtils.FONT_NAMES), (d, which) -> {
                        // Font ids are the list index plus one.
                        font = (byte) (which + 1);
                        editor.setEditorFont(font);
                    }).show();
        } else if (id == R.id.note_size) {
            // A size not found in fontSizes gives index -1, so no choice is shown as checked.
            new AlertDialog.Builder(this).setTitle("Text size")
                    .setSingleChoiceItems(AppUtils.fontSizeLabels.toArray(new String[0]), AppUtils.fontSizes.indexOf((int) textSize),
                            (d, which) -> {
                                textSize = AppUtils.fontSizes.get(which).byteValue();
                                editor.setEditorFontSize(textSize);
                                d.dismiss();
                            }).show();
        } else if (id == R.id.note_bookmark) {
            // Only syncs the bookmark in the page; it is stored with the next save.
            editor.requestBookmarkSync();
            showToast("Bookmark set", Toast.LENGTH_SHORT);
        } else if (id == R.id.note_attach_image) {
            imagePicker.launch("image/*");
        } else if (id == R.id.note_attach_video) {
            videoPicker.launch("video/*");
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onColorSelected(byte selected, int viewId) {
        // viewId carries the code passed to the dialog: 3 sets the note background, which is saved
        // with the note, while 1 and 2 apply text or highlight colour to the page content.
        if (viewId == 3) {
            bgColor = AppUtils.noteColors[selected];
            editor.setBackgroundColor(Color.parseColor(bgColor));
        } else {
            editor.applyColor(viewId == 1 ? EditorAction.TEXTCOLOR : EditorAction.TEXTBGCOLOR, AppUtils.COLORS[selected]);
        }
    }
}
