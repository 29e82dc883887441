/*
 * Tests the app from the launcher to the main list. It covers first-run help, the backup service
 * binding, the drawer items, settings that survive a restart and the timeout broadcast. Each test
 * creates its own AppDriver, while all tests share the application object whose session fields
 * they read. The restart test overwrites the in-memory values and then calls AnalyticsEvents.init,
 * so only what was stored can bring them back.
 */
package com.zenratro.secnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.notes.data.AnalyticsEvents;

import com.google.android.material.navigation.NavigationView;
import com.zenratro.secnotes.lists.Secnotes;
import com.zenratro.secnotes.security.PasswordInput;
import com.zenratro.secnotes.security.PasswordStore;
import com.zenratro.secnotes.tryout.AppDriver;
import com.zenratro.secnotes.utils.NotesDatabase;
import com.zenratro.secnotes.utils.TeaCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** From the launcher to the main list, with the app's state kept. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * This is the application object, shared by the driver and by the assertions on session count,
     * lock state and settings.
     */
    private final SecnotesApplication app = (SecnotesApplication) RuntimeEnvironment.getApplication();

    /**
     * Runs a drawer item by its id and reads the version text of the dialog it opened. The item
     * must open a dialog with that view, or the lookup fails with a NullPointerException.
     */
    static String drawerText(android.app.Activity a, int item) {
        ((NavigationView) a.findViewById(R.id.navigation)).getMenu().performIdentifierAction(item, 0);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.versionText)).getText().toString();
    }

    @Test
    public void launchReachesMainListWithFirstHelpAndBoundService() {
        AppDriver driver = new AppDriver();
        Secnotes list = (Secnotes) driver.launch();
        assertEquals("All notes", list.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyfirst).getVisibility());
        // With no security set, the first start counts session 1 and is unlocked at once.
        assertEquals(1, app.getSessionCount());
        assertTrue(app.isUnlocked());
        assertNotNull(list.getBackupService());
        // first run with no items: the help (type 4) through the queue, "Go to Settings" opens Settings
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        // The count is taken before Settings opens. An equal count after Back means Settings left
        // no extra connection behind.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        assertTrue(driver.top() instanceof SettingsManager);
        // Settings, left, lets the backup service go; About shows the version; Premium is offered while nothing is bought
        driver.back();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(drawerText(list, R.id.navAbout).startsWith("Version "));
        assertTrue(((NavigationView) list.findViewById(R.id.navigation)).getMenu().findItem(R.id.navPremium).isVisible());
    }

    @Test
    public void stateSavedThroughAnalyticsEventsIsLoadedAtNextStart() {
        AppDriver driver = new AppDriver();
        driver.launch();
        app.setAllNotesSortOrder((byte) 3);
        // Each value is stored through its own path: the sort order through savePref, the timeout
        // through logEvent and the password through PasswordStore.
        AnalyticsEvents.savePref(app, AnalyticsEvents.KEY_SORT);
        app.setLockTimeoutMs(90000L);
        AnalyticsEvents.logEvent(app, AnalyticsEvents.TIMEOUT_CHANGED);
        new PasswordStore(app).setPassword((byte) 11, "secret1");
        // the process ends: the next start has only what was stored
        app.setAllNotesSortOrder((byte) 1);
        app.setLockTimeoutMs(60000L);
        app.setSecValue("nopassword");
        app.setSecurityType((byte) 13);
        // Reloads everything from storage. The stored values must replace the in-memory ones
        // written just above.
        AnalyticsEvents.init(app);
        assertEquals(3, app.getAllNotesSortOrder());
        assertEquals(90000L, app.getLockTimeoutMs());
        assertEquals(11, app.getSecurityType());
        assertEquals("secret1", app.getSecValue());
        // item names stay what backups hold: the password copy under the one fixed key
        NotesDatabase db = NotesDatabase.getInstance(app);
        // The password copy is stored under "ssecval", encrypted with TeaCipher under REV_KEY, so
        // it decrypts to the plain password.
        assertEquals("secret1", new TeaCipher(AnalyticsEvents.REV_KEY).decrypt(AnalyticsEvents.getPref(db, "ssecval")));
        assertNotNull(AnalyticsEvents.getPref(db, "secpsswd"));
        assertEquals("1", AnalyticsEvents.getPref(db, "usecount"));
        // a second start counts session 2
        app.setAnalyticsInitialized(false);
        app.setSessionCount(0);
        driver.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ActivityInitiator.class));
        assertEquals(2, app.getSessionCount());
    }

    @Test
    public void timeoutBroadcastLocksTheApp() {
        AppDriver driver = new AppDriver();
        driver.launch();
        // The password is set after the launch, so the start itself opens no lock screen and only
        // the broadcast brings one up.
        new PasswordStore(app).setPassword((byte) 11, "secret1");
        // A local broadcast on "secnote-event" with the message "timeout" locks the app and puts
        // the password screen on top.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("secnote-event").putExtra("message", "timeout"));
        driver.settle();
        assertFalse(app.isUnlocked());
        assertTrue(driver.top() instanceof PasswordInput);
    }
}
