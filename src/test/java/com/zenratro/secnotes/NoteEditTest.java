/*
 * Drives the rich text note editor under Robolectric and provides helpers that ChecklistTest also
 * uses. create opens an editor from the list's + button, clickText taps a visible view by its
 * text, and plainBody decrypts a stored body. The editor's page is a RichEditor WebView, so
 * pageCalls fires the page-loaded callback and runs queued main-looper tasks, collecting the
 * javascript the editor evaluates. Tests check the saved JSON body and md5 column, title changes,
 * the reminder screen's extras, and an attachment's show, caption and remove actions.
 */
package com.zenratro.secnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.notes.data.NoteRepository;

import com.zenratro.secnotes.alarms.MyAlarmManager;
import com.zenratro.secnotes.notepad.HorizontalListView;
import com.zenratro.secnotes.notepad.NoteEdit;
import com.zenratro.secnotes.notepad.richeditor.RichEditor;
import com.zenratro.secnotes.tryout.AppDriver;
import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.CodecFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoteEditTest {
    final AppDriver driver = new AppDriver();

    /** + on the list, the type (0 text note, 2 checklist), a title: the editor opens (shared with ChecklistTest). */
    static void create(AppDriver driver, int type, String title) {
        // Launches first, so callers need no setup of their own.
        driver.launch();
        driver.top().findViewById(R.id.fab).performClick();
        driver.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, type, type);
        driver.settle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edittitle)).setText(title);
        d.findViewById(android.R.id.button1).performClick();
        driver.settle();
    }

    /**
     * Walks up from the matched TextView to the first clickable or long-clickable ancestor, since
     * a row can take clicks on its container. If no shown TextView has the text, find returns null
     * and this throws NullPointerException.
     */
    static void clickText(View v, String text) {
        View found = find(v, text);
        while (!found.isClickable() && !found.isLongClickable()) {
            found = (View) found.getParent();
        }
        found.performClick();
    }

    /**
     * Depth-first search in child order, returning the first shown TextView whose text equals the
     * string.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), text);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /** Plain JSON of a note row, decrypted as the editors do. */
    static String plainBody(long id) {
        NoteRepository db = NoteRepository.getInstance(RuntimeEnvironment.getApplication());
        SecnotesApplication app = (SecnotesApplication) RuntimeEnvironment.getApplication();
        // Protected rows are decrypted with the app password, other rows with the string
        // "nopassword".
        return new CodecFactory().createCodec((byte) 2, db.isProtected(id) ? app.getPassword() : "nopassword").decrypt(db.getBody(id));
    }

    /** The page loads; the scripts the editor queued for it run, in order. */
    private static List<String> pageCalls(RichEditor e) {
        // Reports the editor page as loaded, then runs main-looper tasks due within the next 150
        // ms.
        shadowOf(e).getWebViewClient().onPageFinished(e, "file:///android_asset/richeditor/editor.html?mode=prod");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long until = SystemClock.uptimeMillis() + 150;
        List<String> calls = new ArrayList<>();
        // Stops when no task is scheduled or the next one is due past the window. A script equal
        // to the last recorded one is skipped, so a task that evaluates nothing new adds no
        // duplicate entry.
        while (!looper.getNextScheduledTaskTime().isZero() && looper.getNextScheduledTaskTime().toMillis() <= until) {
            looper.runOneTask();
            String js = shadowOf(e).getLastEvaluatedJavascript();
            if (js != null && (calls.isEmpty() || !calls.get(calls.size() - 1).equals(js))) {
                calls.add(js);
            }
        }
        return calls;
    }

    private NoteEdit newNote() {
        create(driver, 0, "Shopping");
        return (NoteEdit) driver.top();
    }

    @Test
    public void textSavedThroughThePageAndShownOnReopen() throws Exception {
        NoteEdit edit = newNote();
        long id = edit.getIntent().getLongExtra("_id", -1);
        RichEditor page = edit.findViewById(R.id.editor);
        // back asks the page for its content; the page answers with what the user typed
        driver.back();
        assertTrue(driver.top() == edit);
        // Plays the page's reply; the editor then saves and closes.
        page.saveNote("<p>Milk & eggs</p>");
        driver.settle();
        assertFalse(driver.top() instanceof NoteEdit);

        String json = plainBody(id);
        assertEquals("<p>Milk & eggs</p>", new JSONObject(json).getString("body"));
        // The md5 column holds the hash of the plain JSON.
        assertEquals(AppUtils.md5(json), hash(id));
        assertEquals("Shopping", NoteRepository.getInstance(edit).getRawTitle(id));

        clickText(driver.top().getWindow().getDecorView(), "Shopping");
        driver.settle();
        NoteEdit reopened = (NoteEdit) driver.top();
        RichEditor shown = reopened.findViewById(R.id.editor);
        // The reopened page receives the body form-encoded: "<" becomes %3C, a space "+", "&" %26
        // and "/" %2F.
        assertTrue(pageCalls(shown).contains("javascript:RE.setHtml('%3Cp%3EMilk+%26+eggs%3C%2Fp%3E');"));
    }

    private static String hash(long id) {
        android.database.Cursor c = NoteRepository.getInstance(RuntimeEnvironment.getApplication()).getNoteById(id, true);
        c.moveToFirst();
        String md5 = c.getString(c.getColumnIndexOrThrow("md5"));
        c.close();
        return md5;
    }

    @Test
    public void formattingAndTheCommonMenuReachTheirTargets() {
        NoteEdit edit = newNote();
        long id = edit.getIntent().getLongExtra("_id", -1);
        shadowOf(edit).clickMenuItem(R.id.note_format);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        shadowOf(edit).clickMenuItem(R.id.note_heading);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        List<String> calls = pageCalls(edit.findViewById(R.id.editor));
        assertTrue(calls.toString(), calls.contains("javascript:RE.setState('Bold')"));
        assertTrue(calls.toString(), calls.contains("javascript:RE.setStateWithVal('FormatBlock', 'h2')"));

        // title: an empty one is refused, a new one is stored encrypted and plain
        shadowOf(edit).clickMenuItem(R.id.editor_title);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edittitle)).setText("");
        d.findViewById(android.R.id.button1).performClick();
        driver.settle();
        assertEquals("Shopping", NoteRepository.getInstance(edit).getRawTitle(id));
        shadowOf(edit).clickMenuItem(R.id.editor_title);
        d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edittitle)).setText("Groceries");
        d.findViewById(android.R.id.button1).performClick();
        driver.settle();
        assertEquals("Groceries", NoteRepository.getInstance(edit).getRawTitle(id));

        // the reminder screen gets the note's id and title
        shadowOf(edit).clickMenuItem(R.id.editor_reminder);
        driver.settle();
        assertTrue(driver.top() instanceof MyAlarmManager);
        assertEquals(id, driver.top().getIntent().getLongExtra("_id", -1));
        assertEquals("Groceries", driver.top().getIntent().getStringExtra("title"));
    }

    @Test
    public void videoAttachedShownAsVideoCaptionedAndRemoved() throws Exception {
        NoteEdit edit = newNote();
        long id = edit.getIntent().getLongExtra("_id", -1);
        File clip = new File(edit.getCacheDir(), "clip.mp4");
        // An empty file is enough to attach.
        new FileOutputStream(clip).close();
        shadowOf(edit).clickMenuItem(R.id.note_attach_video);
        driver.settle();
        // Answers the picker started by the attach item with the file's Uri.
        driver.answer(Uri.fromFile(clip));
        HorizontalListView bar = edit.findViewById(R.id.AttachBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(1, bar.getAdapter().getCount());
        // The attachment row points to a copy under attachmentsPath, not to the picked file.
        File copy = new File((String) NoteRepository.getInstance(edit).getAttachmentList(id).get(0).get("path"));
        assertTrue(copy.getPath().startsWith(AppUtils.attachmentsPath) && copy.exists());

        // show: opened as a video
        press(bar);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent shown = shadowOf(edit).getNextStartedActivity();
        assertEquals("video/*", shown.getType());

        // caption: stored
        press(bar);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.capText)).setText("Birthday");
        prompt.findViewById(android.R.id.button1).performClick();
        driver.settle();
        assertEquals("Birthday", NoteRepository.getInstance(edit).getAttachmentList(id).get(0).get("caption"));

        // remove: row and file gone
        press(bar);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        driver.settle();
        assertTrue(NoteRepository.getInstance(edit).getAttachmentList(id).isEmpty());
        assertFalse(copy.exists());
    }

    /**
     * Lays the bar out at a fixed size so its first child exists, then clicks that child as item
     * 0.
     */
    private static void press(HorizontalListView bar) {
        bar.measure(480, 300);
        bar.layout(0, 0, 480, 300);
        bar.performItemClick(bar.getChildAt(0), 0, 0);
    }
}
