/*
 * Robolectric tests open Settings and the premium screen from the app's navigation drawer, set
 * options through clicks and dialog rows, and check what a fresh launch shows. The `drawer` helper
 * fires a drawer item and returns the top activity. The `pick` helper selects a row in the latest
 * dialog. The `restart` helper overwrites the in-memory options with fixed values before
 * launching, so any chosen value seen afterwards must have been stored. The `@After` hook clears
 * the billing stub's test purchase between tests.
 */
package com.zenratro.secnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.notes.data.AnalyticsEvents;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;
import com.zenratro.secnotes.lists.Secnotes;
import com.zenratro.secnotes.notepad.NoteEdit;
import com.zenratro.secnotes.tryout.AppDriver;
import com.zenratro.secnotes.utils.NotesDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The Settings options and the purchase screen, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The application object whose option setters and getters the tests write and read directly,
     * outside the UI.
     */
    private final SecnotesApplication app = (SecnotesApplication) RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();

    @After
    public void unpaid() {
        // The test purchase is set through a static call, so it is cleared here; otherwise a
        // purchase from one test would make the next start premium.
        BillingClient.setTestPurchase(null, null);
    }

    /**
     * Fires the item as a drawer tap would, settles the queued work, then returns whatever
     * activity ended up on top, which may be a newly started screen.
     */
    private Activity drawer(Activity a, int item) {
        ((NavigationView) a.findViewById(R.id.navigation)).getMenu().performIdentifierAction(item, 0);
        driver.settle();
        return driver.top();
    }

    /** Picks row n of the latest dialog's list (the system gives the dialog window focus first). */
    private void pick(int id, int n) {
        // Settles first, so the dialog opened by the previous action is the latest one.
        driver.settle();
        Dialog d = ShadowDialog.getLatestDialog();
        // Some dialogs fill their lists only when their window gains focus, so focus is given
        // before rows are looked up.
        d.onWindowFocusChanged(true);
        driver.settle();
        // An id of 0 means the AlertDialog's own list; any other id names a list inside the
        // dialog's custom layout, such as the swatch grid.
        AdapterView<?> list = id == 0 ? ((AlertDialog) d).getListView() : d.findViewById(id);
        // The position is passed both as the position and as the row id.
        list.performItemClick(list.getChildAt(n), n, n);
        driver.settle();
    }

    /** The next start: only what was stored is known. */
    private Activity restart() {
        // Every value here differs from what the test chose: animation 1 versus 4, and background
        // #fff6d5 versus #ccff90. Keep-unlocked is also reset. A match after launch can therefore
        // only come from stored settings.
        app.setListAnimation((byte) 1);
        app.setDefaultFont((byte) 2);
        app.setDefaultSize((byte) 18);
        app.setBackgroundColor("#fff6d5");
        app.setPhoneLockDisabled(false);
        app.setAnalyticsInitialized(false);
        return driver.launch();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void optionsAreSavedAndUsedAtNextStart() {
        Activity settings = drawer(driver.launch(), R.id.navSettings);
        assertTrue(settings instanceof SettingsManager);
        settings.findViewById(R.id.anim_slide_up_rb).performClick();
        settings.findViewById(R.id.keep_phone_unlocked_cb).performClick();
        ((SettingsManager) settings).changeDefaultFont(null);
        // Row 5 of the font list, which is later expected back as font 6 and labelled Arial.
        pick(0, 5);
        ((SettingsManager) settings).changeDefaultFontSize(null);
        // Row 3 of the size list, which the label later shows as Large.
        pick(0, 3);
        ((SettingsManager) settings).changeDefaultNoteBg(null);
        // Swatch 4, which is later expected back as #ccff90.
        pick(R.id.swatch_grid_view, 4);
        // each label shows its own value
        assertEquals("Current: Arial", text(settings, R.id.font_desc));
        assertEquals("Current: Large", text(settings, R.id.text_size_desc));

        Secnotes list = (Secnotes) restart();
        // Choosing the slide-up radio button is expected to store animation 4.
        assertEquals(4, app.getListAnimation());
        assertEquals(6, app.getDefaultFont());
        assertEquals("#ccff90", app.getBackgroundColor());
        // The keep-unlocked checkbox takes effect as FLAG_KEEP_SCREEN_ON on the list's window.
        assertTrue((list.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // a new note takes the defaults; the list animates its rows with slide up
        NoteEdit note = newNote(list);
        assertEquals(Color.parseColor("#ccff90"), org.robolectric.Shadows.shadowOf((android.webkit.WebView) note.findViewById(R.id.editor)).getBackgroundColor());
        // Launches again so the list holds the note created above, giving exactly one row to
        // animate.
        restart();
        RecyclerView rows = driver.top().findViewById(R.id.noteListView);
        assertEquals(1, rows.getChildCount());
        assertNotNull(rows.getChildAt(0).getAnimation());
        // Settings shows the stored choices
        Activity again = drawer(driver.top(), R.id.navSettings);
        assertTrue(((android.widget.RadioButton) again.findViewById(R.id.anim_slide_up_rb)).isChecked());
        assertTrue(((android.widget.CheckBox) again.findViewById(R.id.keep_phone_unlocked_cb)).isChecked());
    }

    private NoteEdit newNote(Secnotes list) {
        list.findViewById(R.id.fab).performClick();
        driver.settle();
        // Row 0 of the new-item dialog creates a text note.
        pick(0, 0);
        AlertDialog title = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) title.findViewById(R.id.edittitle)).setText("Shopping");
        title.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.settle();
        return (NoteEdit) driver.top();
    }

    @Test
    public void purchaseScreenFailsUnpaidAndSavesAPurchase() throws Exception {
        Secnotes list = (Secnotes) driver.launch();
        Activity screen = drawer(list, R.id.navPremium);
        // With no test purchase, the failure view is visible at once and full premium stays off.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.purchaseFailed).getVisibility());
        assertFalse(app.isFullPremium());
        ((PurchaseActivity) screen).finishPurchaseFailed(null);
        driver.settle();

        // An unacknowledged yearly subscription; reopening the screen should show the done view,
        // hide the waiting view and store both premium flags as "true".
        BillingClient.setTestPurchase("subs", new Purchase(
                "{\"productId\":\"premium_yearly_sub\",\"purchaseToken\":\"t1\",\"acknowledged\":false}", ""));
        screen = drawer(list, R.id.navPremium);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.purchaseDone2).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.waitPurch).getVisibility());
        assertEquals("true", AnalyticsEvents.getPref(NotesDatabase.getInstance(app), "ispremium"));
        assertEquals("true", AnalyticsEvents.getPref(NotesDatabase.getInstance(app), "secpremium"));
    }

    @Test
    public void premiumCheckAtStartRevokesUnpaidAndKeepsBought() throws Exception {
        // a stored premium that nothing pays for is revoked with its backup, and the user is told
        driver.launch();
        app.setSecPremium(true);
        app.setFullPremium(true);
        app.addBackupType((byte) 8);
        AnalyticsEvents.savePref(app, null);
        // Starting the list again runs the start-up premium check, which finds no purchase backing
        // the stored flags.
        Secnotes list = (Secnotes) driver.start(new Intent(app, Secnotes.class));
        assertFalse(app.isSecPremium());
        assertFalse(app.isFullPremium());
        assertFalse(app.hasBackupType((byte) 8));
        assertEquals("false", AnalyticsEvents.getPref(NotesDatabase.getInstance(app), "secpremium"));
        assertEquals("Premium expired!", org.robolectric.Shadows.shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        // while a promo period runs it stays
        app.setSecPremium(true);
        // One hour past now, in seconds.
        app.setLastSyncTime(System.currentTimeMillis() / 1000 + 3600);
        driver.start(new Intent(app, Secnotes.class));
        assertTrue(app.isSecPremium());
        // a bought subscription gives both; the drawer hides Premium and About says so
        app.setLastSyncTime(0);
        app.setFullPremium(false);
        BillingClient.setTestPurchase("subs", new Purchase("{\"productId\":\"premium_yearly_sub\",\"purchaseToken\":\"t1\"}", ""));
        list = (Secnotes) driver.start(new Intent(app, Secnotes.class));
        assertTrue(app.isFullPremium() && app.isSecPremium());
        assertFalse(((NavigationView) list.findViewById(R.id.navigation)).getMenu().findItem(R.id.navPremium).isVisible());
        assertTrue(StartTest.drawerText(list, R.id.navAbout).endsWith("PREMIUM"));
    }
}
