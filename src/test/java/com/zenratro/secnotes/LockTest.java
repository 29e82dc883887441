/*
 * Tests locking and unlocking the app by driving it through AppDriver under Robolectric. Each test
 * begins as a new process, because the @Before method resets the database and repository
 * singletons. It then sets a security type, either through PasswordStore or the Settings screens,
 * and launches the app. The helpers click, pin, password and draw act on whatever activity is on
 * top, then settle the driver so that new screens and toasts appear before the next step. Notes
 * are written encrypted under a password with codec type 2, and body() decrypts them again. That
 * is how the tests check that changing or removing security re-encrypts the stored notes.
 */
package com.zenratro.secnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import app.notes.data.AnalyticsEvents;
import app.notes.data.NoteRepository;

import com.zenratro.secnotes.lists.Secnotes;
import com.zenratro.secnotes.security.PasswordInput;
import com.zenratro.secnotes.security.PasswordStore;
import com.zenratro.secnotes.security.SecurityInitiator;
import com.zenratro.secnotes.security.lockpattern.LockPatternActivity;
import com.zenratro.secnotes.security.pin.PinInput;
import com.zenratro.secnotes.tryout.AppDriver;
import com.zenratro.secnotes.utils.CodecFactory;
import com.zenratro.secnotes.utils.NotesDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Lock screens, security settings, protection modes and the inactivity lock, from the app's start. */
@RunWith(RobolectricTestRunner.class)
// the inactivity waiter and the restore after process death read the clock the test moves on
@Config(instrumentedPackages = {"com.zenratro.secnotes.utils.TimeoutWaiter", "app.notes.list.BaseActivity"})
public class LockTest {
    // JUnit builds a new test instance for every test, so every test gets a fresh driver with an
    // empty activity stack.
    private final AppDriver driver = new AppDriver();
    // This is the shared application object. Tests read the session state from it: the unlocked
    // flag, the session password, the protection mode and the pending note.
    private final SecnotesApplication app = (SecnotesApplication) RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        // each test is a new start of the process: no database connection of the last one stays
        NotesDatabase.closeInstance();
        // Clears the static instance field by reflection, so the repository of the previous test
        // is not reused over the newly opened database.
        java.lang.reflect.Field repository = NoteRepository.class.getDeclaredField("instance");
        repository.setAccessible(true);
        repository.set(null, null);
    }

    private void click(String id) {
        Activity top = driver.top();
        // Looks up the id by its resource name in the top activity's package. An unknown name
        // gives id 0 and a null view, so the test fails with a NullPointerException rather than
        // clicking nothing.
        top.findViewById(top.getResources().getIdentifier(id, "id", top.getPackageName())).performClick();
        // Settling runs whatever the click started, such as a new activity or a toast, before the
        // caller checks anything.
        driver.settle();
    }

    private void pin(String digits) {
        for (char c : digits.toCharArray()) {
            // Each digit is its own button. For example, "12" clicks pin_1 and pin_2, and then
            // pin_go submits them.
            click("pin_" + c);
        }
        // pin_go is clicked after every sequence, so a short or wrong PIN is still submitted and
        // produces its toast.
        click("pin_go");
    }

    private void password(String password) {
        ((EditText) driver.top().findViewById(R.id.pass_field)).setText(password);
        click("confirm_password_button");
    }

    /** The finger across the grid through cells 1-9, as the user draws. */
    private void draw(String cells) {
        View grid = driver.top().findViewById(R.id.lock_pattern);
        int[] at = new int[2];
        grid.getLocationInWindow(at);
        for (int i = 0; i < cells.length(); i++) {
            int c = cells.charAt(i) - '1';
            // The centre of each third of the grid is at (2k+1)/6 of the width or height. Cell '5'
            // gives c=4, which is column 1 and row 1, so the point is at 3/6, the middle of the
            // grid. The coordinates add the grid's window offset because the events go to the
            // activity.
            float x = at[0] + grid.getWidth() * (c % 3 * 2 + 1) / 6f, y = at[1] + grid.getHeight() * (c / 3 * 2 + 1) / 6f;
            // The first cell starts the gesture with ACTION_DOWN, and each later cell continues it
            // as a move. "1235" crosses the top row and then ends in the centre.
            driver.top().dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The gesture must end with ACTION_UP before the pattern is checked.
        driver.top().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        driver.settle();
    }

    private void settings() {
        // Fires the Settings item of the options menu directly through the activity's shadow.
        shadowOf(driver.top()).clickMenuItem(R.id.item_settings);
        driver.settle();
    }

    /** Settings → Password: the dialog's two fields and Go. */
    private void setPassword(String first, String again) {
        // This is the dialog that clicking sec_password_rb opened. Each attempt clicks the button
        // again, so there is a fresh dialog each time.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.password_et)).setText(first);
        ((EditText) dialog.findViewById(R.id.password_retype_et)).setText(again);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.settle();
    }

    /** The toast the user sees, once background work (re-encryption) has ended with it. */
    private void expectToast(String text) {
        // Polls up to 100 times because re-encryption finishes on background work. If the toast
        // never comes, the assertion reports the last toast that was seen.
        for (int i = 0; i < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            driver.settle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Back out of the list twice: the app closes, as the user leaves it. */
    private void quit() {
        driver.back();
        driver.back();
        // An empty stack after two backs shows that no screen stayed open above the list.
        assertTrue(driver.stack.isEmpty());
    }

    private long note(String body, String password) {
        CodecFactory codec = new CodecFactory();
        // Both the title and the body are encrypted with codec type 2 under the given password.
        // "nopassword" is the password that notes carry while no security is set.
        return NoteRepository.getInstance(app).createNote("note", codec.createCodec((byte) 2, password).encrypt("Note"), "Note",
                codec.createCodec((byte) 2, password).encrypt(body), 0);
    }

    private String body(long id, String password) {
        android.database.Cursor c = NoteRepository.getInstance(app).getNoteById(id, true);
        c.moveToFirst();
        // Decrypting with the password the test expects shows which key the row is stored under at
        // that moment.
        String body = new CodecFactory().createCodec((byte) 2, password).decrypt(c.getString(c.getColumnIndexOrThrow("body")));
        c.close();
        return body;
    }

    private Class<?> top() {
        // Returns null once the stack is empty, so the tests can compare screen classes without a
        // null check.
        return driver.top() == null ? null : driver.top().getClass();
    }

    @Test
    public void passwordSetInSettingsUnlocksAtStartAndReencryptsNotes() {
        driver.launch();
        long id = note("secret body", "nopassword");
        settings();
        click("sec_password_rb");
        // Mismatched fields are rejected first. The short password after that checks the
        // four-character minimum.
        setPassword("abcd1", "abcd2");
        expectToast("Passwords do not match!!");
        click("sec_password_rb");
        setPassword("abc", "abc");
        expectToast("Password should have atleast 4 characters!!");
        // After both rejections the store still reports type 13, the same type it reports once
        // security is disabled.
        assertEquals(13, new PasswordStore(app).getSecurityType());
        click("sec_password_rb");
        setPassword("abcd1", "abcd1");
        expectToast("Password changed successfully");
        // A successful change moves the store to type 11 and re-encrypts the existing note under
        // the new password.
        assertEquals(11, new PasswordStore(app).getSecurityType());
        assertEquals("secret body", body(id, "abcd1"));
        // Picks the basic listing before leaving. Back then closes Settings, and quit closes the
        // list.
        click("basic_listing_rb");
        driver.back();
        quit();

        // start again: the whole app is locked (mode 0)
        driver.launch();
        assertEquals(PasswordInput.class, top());
        // An empty entry and a wrong password are each refused with their own toast before the
        // correct password opens the list.
        password("");
        expectToast("Empty Password!!");
        password("abcd2");
        expectToast("Incorrect Password!!");
        password("abcd1");
        assertEquals(Secnotes.class, top());
        assertTrue(app.isUnlocked());
        assertEquals("abcd1", app.getPassword());
    }

    @Test
    public void pinAndPatternFromSettingsThenSecurityOff() {
        driver.launch();
        long id = note("secret body", "nopassword");
        settings();
        click("sec_pin_rb");
        assertEquals(PinInput.class, top());
        // Two digits fail the length check. pin_clear empties the entry so that the next four
        // digits start fresh.
        pin("12");
        expectToast("Pin should be at least 4 in length!!");
        click("pin_clear");
        pin("1234");
        expectToast("Pin changed successfully");
        // Type 14 is what the store reports for a PIN, and the note is now stored under the
        // digits.
        assertEquals(14, new PasswordStore(app).getSecurityType());
        assertEquals("secret body", body(id, "1234"));

        click("sec_pattern_rb");
        assertEquals(LockPatternActivity.class, top());
        // The pattern is kept as the string of cells drawn, so the note decrypts under "1235". The
        // store then reports type 12.
        draw("1235");
        expectToast("Pattern changed successfully");
        assertEquals(12, new PasswordStore(app).getSecurityType());
        assertEquals("secret body", body(id, "1235"));
        // Turns on the stealth option, which the next start passes to the lock screen as the
        // "stealth" extra.
        click("stealth_pattern_option");
        click("basic_listing_rb");
        driver.back();
        quit();

        driver.launch();
        assertEquals(LockPatternActivity.class, top());
        assertTrue(driver.top().getIntent().getBooleanExtra("stealth", false));
        // A different last cell is refused. Only the stored sequence opens the list and becomes
        // the session password.
        draw("1236");
        expectToast("Incorrect Pattern!!");
        draw("1235");
        assertEquals(Secnotes.class, top());
        assertEquals("1235", app.getPassword());

        // security off keeps the basic listing
        settings();
        // Disabling security returns the store to type 13 and protection mode 0, and it
        // re-encrypts notes under "nopassword".
        click("sec_none_rb");
        expectToast("Security disabled successfully");
        assertEquals(13, new PasswordStore(app).getSecurityType());
        assertEquals(0, app.getProtectionMode());
        assertEquals("secret body", body(id, "nopassword"));
    }

    @Test
    public void fiveFailuresCloseTheAppAndBackTwiceLeaves() {
        new PasswordStore(app).setPassword((byte) 14, "1234");
        driver.launch();
        assertEquals(PinInput.class, top());
        // Five wrong PINs each produce a toast. The sixth attempt fails even with the right PIN,
        // closes every screen and leaves the app locked.
        for (int i = 0; i < 5; i++) {
            pin("9999");
            expectToast("Incorrect Pin!!");
        }
        pin("1234");
        expectToast("Max tries exceeded!!");
        assertTrue(driver.stack.isEmpty());
        assertFalse(app.isUnlocked());

        // On the next start the first back still leaves the PIN screen on top. Only the second
        // back empties the stack.
        driver.launch();
        driver.back();
        assertEquals(PinInput.class, top());
        driver.back();
        assertTrue(driver.stack.isEmpty());
    }

    @Test
    public void passwordSetOnTheType10ScreenIsStoredAsPassword() {
        // Writes security type "10" straight into the stored preferences, so the start shows the
        // screen where a password is set.
        AnalyticsEvents.putPref(NotesDatabase.getInstance(app), AnalyticsEvents.SECURITY_TYPE, "10");
        driver.launch();
        assertEquals(PasswordInput.class, top());
        password("abc");
        expectToast("Password should have atleast 4 characters!!");
        password("wxyz");
        assertEquals(Secnotes.class, top());
        assertTrue(app.isUnlocked());
        // After a valid password the store holds type 11, and the stored value is the password
        // encrypted by codec type 1 with itself as the key.
        assertEquals(11, new PasswordStore(app).getSecurityType());
        assertEquals(new CodecFactory().createCodec((byte) 1, "wxyz").encrypt("wxyz"), new PasswordStore(app).getStoredPassword());
    }

    @Test
    public void unlockAsksByTheListRunsTheActionAfterwards() {
        new PasswordStore(app).setPassword((byte) 11, "abcd1");
        // In mode 1 the launch shows the list without asking, even though the app is not unlocked.
        app.setProtectionMode((byte) 1);
        AnalyticsEvents.logEvent(app, AnalyticsEvents.LISTING_TYPE_CHANGED);
        app.setUnlocked(false);
        driver.launch();
        assertEquals(Secnotes.class, top());
        assertFalse(app.isUnlocked());
        // The + button needs an unlock first. After the password, the chooser it asked for is
        // showing, so the action runs once the unlock is done.
        click("fab");
        assertEquals(PasswordInput.class, top());
        password("abcd1");
        assertEquals(Secnotes.class, top());
        // the new-item chooser the + button asked for
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Text Note", ((java.util.Map<?, ?>) ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0)).get("text"));
    }

    @Test
    public void inactivityLocksAfterTheTimeoutAndTouchesPutItOff() throws Exception {
        new PasswordStore(app).setPassword((byte) 11, "abcd1");
        app.setUnlocked(false);
        driver.launch();
        password("abcd1");
        assertEquals(Secnotes.class, top());
        // 50 s pass, a touch restarts the count, and another 50 s still keep the list open. After
        // 11 s more, 61 s have passed since the touch, and the app locks.
        idle(50);
        driver.top().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(50);
        assertEquals(Secnotes.class, top());
        idle(11);
        assertEquals(PasswordInput.class, top());
        assertFalse(app.isUnlocked());
        password("abcd1");
        assertEquals(Secnotes.class, top());
        assertTrue(app.isUnlocked());
    }

    /** Time passes: the clock moves on and the waiter (it looks every 5 s) gets the chance to see it. */
    private void idle(int seconds) throws InterruptedException {
        // Advances the main looper's clock without running real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // Waits in real time so that the waiter's thread gets a chance to check the moved clock
        // before the test goes on.
        Thread.sleep(5500);
        driver.settle();
    }

    @Test
    public void modeTwoHidesProtectedNotesUntilUnlockedAndTheListProtectsAndUnprotects() {
        new PasswordStore(app).setPassword((byte) 11, "abcd1");
        long id = note("secret body", "abcd1");
        app.setProtectionMode((byte) 2);
        app.setUnlocked(false);
        driver.launch();
        assertEquals(Secnotes.class, top());
        // In mode 2 protected notes are not listed while the app is locked, and the toolbar offers
        // the lock item to unlock.
        assertEquals(0, rows().getChildCount());
        assertTrue(((androidx.appcompat.widget.Toolbar) driver.top().findViewById(R.id.toolbar)).getMenu().findItem(R.id.item_lock).isVisible());
        shadowOf(driver.top()).clickMenuItem(R.id.item_lock);
        driver.settle();
        password("abcd1");
        assertEquals(1, rows().getChildCount());
        // unprotect, then protect again: the note is stored under "nopassword", then under the session password
        rows().getChildAt(0).performLongClick();
        // A long press selects the row, and the "more" menu unprotects it. The body is then stored
        // under "nopassword" until protect puts it back under the session password.
        more(R.id.unptrotectopt);
        assertEquals("secret body", body(id, "nopassword"));
        rows().getChildAt(0).performLongClick();
        more(R.id.protectopt);
        assertEquals("secret body", body(id, "abcd1"));
    }

    private android.view.ViewGroup rows() {
        // The child count is the number of rows laid out, which these tests use as the number of
        // notes shown.
        return driver.top().findViewById(R.id.noteListView);
    }

    private void more(int item) {
        // Settles first, so the selection that the long press started is in place before "more" is
        // clicked.
        driver.settle();
        click("more");
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's own listener with the menu item, as a tap on that item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        driver.settle();
    }

    @Test
    public void modeOneAsksForTheUnlockWhenAProtectedNoteIsOpened() {
        new PasswordStore(app).setPassword((byte) 11, "abcd1");
        long id = note("secret body", "abcd1");
        app.setProtectionMode((byte) 1);
        app.setUnlocked(false);
        driver.launch();
        assertEquals(Secnotes.class, top());
        // Opening a protected note in mode 1 brings up the lock screen first. After the unlock,
        // the editor opens that note's _id.
        rows().getChildAt(0).performClick();
        driver.settle();
        assertEquals(PasswordInput.class, top());
        password("abcd1");
        assertEquals(com.zenratro.secnotes.notepad.NoteEdit.class, top());
        assertEquals(id, driver.top().getIntent().getLongExtra("_id", -1));
        // The pending note id is back at -1 once the editor has opened the note.
        assertEquals(-1L, (long) app.getPendingNoteId());
    }

    @Test
    public void aCancelledUnlockLeavesTheNoteAsItWas() {
        new PasswordStore(app).setPassword((byte) 11, "abcd1");
        long id = note("secret body", "abcd1");
        app.setProtectionMode((byte) 1);
        app.setUnlocked(false);
        driver.launch();
        rows().getChildAt(0).performLongClick();
        more(R.id.unptrotectopt);
        assertEquals(PasswordInput.class, top());
        // Backing out of the lock screen and then the list cancels the unprotect. The note keeps
        // its encryption and its protected flag.
        driver.back();
        driver.back();
        assertTrue(driver.stack.isEmpty());
        assertEquals("secret body", body(id, "abcd1"));
        assertTrue(NoteRepository.getInstance(app).isProtected(id));
    }

    @Test
    public void protectAndUnprotectAllAfterAnUnlockLeaveNotesAlreadySo() {
        new PasswordStore(app).setPassword((byte) 11, "abcd1");
        app.setProtectionMode((byte) 1);
        app.setUnlocked(false);
        // The first round unprotects every note and the second protects every note. Each round
        // adds a new open note and a new protected note, which become the two newest rows.
        for (String password : new String[] {"nopassword", "abcd1"}) {
            // the two newest rows: one unprotected, one protected
            long open = note("open body", "nopassword"), secret = note("secret body", "abcd1");
            NoteRepository.getInstance(app).setProtected(open, false);
            driver.launch();
            // A long press on row 0 starts the selection and a click adds row 1. The chosen "all"
            // option then asks for the password before it runs.
            rows().getChildAt(0).performLongClick();
            rows().getChildAt(1).performClick();
            more(password.equals("nopassword") ? R.id.unpotectallopt : R.id.protectallopt);
            password("abcd1");
            assertEquals("open body", body(open, password));
            assertEquals("secret body", body(secret, password));
            // In the "nopassword" round the open note ends unprotected. In the "abcd1" round it
            // ends protected, and both bodies decrypt under that round's password.
            assertEquals(!password.equals("nopassword"), NoteRepository.getInstance(app).isProtected(open));
            quit();
        }
    }

    @Test
    public void theSessionOutlivesProcessDeathOnlyWithinTheTimeout() {
        new PasswordStore(app).setPassword((byte) 11, "abcd1");
        app.setUnlocked(false);
        driver.launch();
        password("abcd1");
        // Dying right after the unlock restores the list with the session still unlocked and the
        // same password.
        driver.die();
        assertEquals(Secnotes.class, top());
        assertTrue(app.isUnlocked());
        assertEquals("abcd1", app.getPassword());
        // After 61 s of looper time the session no longer survives a restart, so the next start
        // asks for the password again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        driver.die();
        assertEquals(PasswordInput.class, top());
        assertFalse(app.isUnlocked());
        password("abcd1");
        assertEquals(Secnotes.class, top());
    }

    @Test
    public void aSecondLockScreenLeavesTheFirstOneActive() {
        new PasswordStore(app).setPassword((byte) 11, "abcd1");
        app.setUnlocked(false);
        driver.launch();
        assertTrue(app.isLockScreenShown());
        // Starts a second lock screen with the "lockover" extra while the first one is showing.
        // The lock-screen flag stays true and the password screen stays on top.
        driver.start(new Intent(app, SecurityInitiator.class).putExtra("lockover", true));
        assertTrue(app.isLockScreenShown());
        assertEquals(PasswordInput.class, top());
    }
}
