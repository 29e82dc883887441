package com.zenratro.secnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.notes.data.NoteRepository;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.messaging.RemoteMessage;
import com.zenratro.secnotes.backups.SecFirebaseMessagingService;
import com.zenratro.secnotes.backups.SecServerBackupService;
import com.zenratro.secnotes.server.ReplacementServer;
import com.zenratro.secnotes.sharing.SharedEditHandler;
import com.zenratro.secnotes.tryout.AppDriver;
import com.zenratro.secnotes.utils.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Premium backup to the app's own server, against the replacement server on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    // one server for the class; each test signs in to accounts of its own
    static ReplacementServer server;
    AppDriver driver;

    /**
     * The static server serves every test in the class, and each test uses its own emails. When
     * secnotes.server is set, this is the second app in its own sandbox, so it takes the URL from
     * the property instead of the static field.
     */
    @Before
    public void setUp() throws Exception {
        // the second app of a test runs in a sandbox of its own and is told the first one's server
        String url = System.getProperty("secnotes.server");
        if (url == null) {
            // Port 0 gives a free port. The server is created only once and then reused.
            server = server == null ? new ReplacementServer(0) : server;
            url = server.baseUrl();
        }
        // Stored before the driver starts the app, so the app sends its first request to this
        // server.
        AppUtils.savePreference("SERVER_URL", url, RuntimeEnvironment.getApplication());
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        // Clears the test purchase so the next test starts unpaid.
        BillingClient.setTestPurchase(null, null);
    }

    static void buy() throws Exception {
        // A yearly subscription, so the premium check finds a purchase.
        BillingClient.setTestPurchase("subs", new Purchase("{\"productId\":\"premium_yearly_sub\",\"purchaseToken\":\"p1\"}", ""));
    }

    SecnotesApplication app() {
        return (SecnotesApplication) RuntimeEnvironment.getApplication();
    }

    void click(int id) {
        driver.top().findViewById(id).performClick();
        driver.settle();
    }

    /** Launches the app and answers its welcome message with "Go to Settings". */
    void openSettings() {
        driver.launch();
        // The welcome dialog's positive button leads to Settings.
        answer(ShadowDialog.getLatestDialog(), android.R.id.button1);
        assertEquals(SettingsManager.class, driver.top().getClass());
    }

    /** A dialog's button: button1 is the positive one, button2 the negative. */
    void answer(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        driver.settle();
    }

    /** Plays the browser on the page the app opened: signs in as email and follows the page's link back. */
    void browse(String email) throws Exception {
        // The last request is the browser page the app opened. Removing it lets later checks of
        // requests.isEmpty() see only new requests.
        Intent page = (Intent) driver.requests.remove(driver.requests.size() - 1)[1];
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The "\\A" delimiter reads the whole reply as one token. The email is added with "?", so
        // the page URL must carry no query of its own.
        String html = new Scanner(new java.net.URL(page.getDataString() + "?email=" + email).openStream(), "UTF-8").useDelimiter("\\A").next();
        // Only secnotes: links count. Those are the links that bring the user back into the app.
        Matcher link = Pattern.compile("href=\"(secnotes://[^\"]*)\"").matcher(html);
        assertTrue(link.find());
        driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link.group(1))));
        // Opening the link signs in and starts a sync, so wait for it before asserting.
        waitForSync();
    }

    /** Waits until the backup service has run every action asked of it, and the screens have seen its news. */
    void waitForSync() throws InterruptedException {
        for (Service s : driver.services) {
            // Polls each backup service for up to 400 × 25 ms = 10 s. On timeout it falls through
            // without failing, so the asserts that follow are what catch a stuck sync.
            for (int i = 0; i < 400 && s instanceof SecServerBackupService && ((SecServerBackupService) s).hasPendingMessages(); i++) {
                Thread.sleep(25);
            }
        }
        // Runs the main looper so screens handle the results the service posted.
        driver.settle();
    }

    /** Settings → premium backup → sign-in page → back into the app, which turns premium backup on and syncs. */
    void turnOnPremiumBackup(String email) throws Exception {
        openSettings();
        click(R.id.premium_backup_cb);
        browse(email);
        assertEquals("All notes synced", ShadowToast.getTextOfLatestToast());
    }

    /** A folder made from the list's + button, as the user names it. */
    void newFolder(String name) {
        click(R.id.fab);
        Dialog types = ShadowDialog.getLatestDialog();
        // The type chooser may be either an AndroidX or a platform AlertDialog.
        ListView list = types instanceof AlertDialog ? ((AlertDialog) types).getListView() : ((android.app.AlertDialog) types).getListView();
        // Row 3 of the type list makes a folder, as the "folder" type asserted on the server
        // shows.
        list.performItemClick(list.getChildAt(3), 3, 3);
        Dialog named = ShadowDialog.getLatestDialog();
        ((EditText) named.findViewById(R.id.edittitle)).setText(name);
        answer(named, android.R.id.button1);
    }

    @Test
    public void premiumBackupWithoutPurchaseLeadsToPurchaseScreen() {
        openSettings();
        click(R.id.premium_backup_cb);
        assertEquals(PurchaseActivity.class, driver.top().getClass());
        // Without a purchase no sign-in page is opened.
        assertTrue(driver.requests.isEmpty());
    }

    @Test
    public void premiumBackupSyncsNotesToASecondFreshApp() throws Exception {
        buy();
        openSettings();
        driver.back();
        newFolder("Work");
        click(R.id.navSettings);
        click(R.id.premium_backup_cb);
        browse("first@localhost");
        assertEquals("All notes synced", ShadowToast.getTextOfLatestToast());
        assertTrue(app().hasBackupType((byte) 8));
        // At this point the Work folder is the only note with status "normal".
        String uuid = NoteRepository.getInstance(app()).getSyncStatusMap().get("normal").keySet().iterator().next();
        assertEquals("folder", server.note(uuid).data.getString("type"));
        // an edit after sign-in is sent on its own, as the editors send a saved note
        driver.back();
        newFolder("Home");
        NoteRepository notes = NoteRepository.getInstance(app());
        String home = null;
        // With exactly two normal notes, this keeps the one that is not Work, which is Home.
        for (String u : notes.getSyncStatusMap().get("normal").keySet()) {
            home = u.equals(uuid) ? home : u;
        }
        // Creating a note after sign-in does not upload it by itself.
        assertEquals(null, server.note(home));
        ((app.notes.list.BaseActivity) driver.top()).markForServerSave(notes.getIdByUuid(home));
        waitForSync();
        assertEquals("folder", server.note(home).data.getString("type"));
        // a second, fresh app (its own sandbox: new database and settings) signs in to the same account
        System.setProperty("secnotes.server", server.baseUrl());
        System.setProperty("secnotes.uuid", uuid);
        try {
            // JUnitCore runs SecondApp in a fresh Robolectric sandbox with a new database and new
            // settings.
            Result second = new JUnitCore().run(Request.method(SecondApp.class, "getsTheNotes"));
            // A run count of 1 makes sure the method was found and ran, not just that nothing
            // failed.
            assertTrue(second.getFailures().toString(), second.wasSuccessful() && second.getRunCount() == 1);
        } finally {
            // Cleared even when the second run fails, so later tests in this class use the static
            // server.
            System.clearProperty("secnotes.server");
        }
    }

    /** Signs in on the server's page as another user, to act as that user's own app. */
    String tokenOf(String email) throws Exception {
        return Uri.parse(linkOf(email)).getQueryParameter("token");
    }

    /** The link back into the app that the server's sign-in page gives this user. */
    String linkOf(String email) throws Exception {
        String html = new Scanner(new java.net.URL(server.baseUrl() + "/website/?email=" + email).openStream(), "UTF-8").useDelimiter("\\A").next();
        // (?s) lets .* cross line breaks. The greedy .* before href keeps the last href on the
        // page. If no href is found, the whole page comes back unchanged.
        return html.replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");
    }

    /** A note as another user's app saves it. */
    static JSONObject note(String title, int version) throws Exception {
        // Fields are encrypted with the same codec as encrypt(). server_version is one below
        // version.
        return new JSONObject().put("title", encrypt(title, "k8")).put("note", encrypt("Bring maps", "k8"))
                .put("integrity", "k8").put("protected", false).put("status", "normal").put("type", "note").put("flags", "0")
                .put("position", 0).put("parent", new java.util.UUID(0, 0).toString()).put("version", version).put("server_version", version - 1)
                .put("created_at", 1L).put("updated_at", 1L).put("viewed_at", 1L);
    }

    /** A push message as the messaging library hands it over: the sender and the data keys in one Bundle. */
    static RemoteMessage pushed(Map<String, String> data) {
        android.os.Bundle bundle = new android.os.Bundle();
        // The sender goes in the same Bundle as the data keys.
        bundle.putString("from", "server");
        for (Map.Entry<String, String> e : data.entrySet()) {
            bundle.putString(e.getKey(), e.getValue());
        }
        return new RemoteMessage(bundle);
    }

    /** Delivers the push messages the server has kept for this device since the last delivery. */
    void deliver(SecFirebaseMessagingService push, String device) throws Exception {
        // Pushes are kept per device token.
        java.util.List<Map<String, String>> kept = server.pushes.get(device);
        while (kept != null && !kept.isEmpty()) {
            // Each message is removed as it is delivered, so the next call delivers only newer
            // ones.
            push.onMessageReceived(pushed(kept.remove(0)));
        }
        driver.settle();
        waitForSync();
    }

    void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls for up to 10 s and settles each time. The final assert fails the test if the
        // condition never came true.
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            driver.settle();
        }
        assertTrue(done.call());
    }

    @Test
    public void sharesANoteAndAcceptsAnOfferPushedByTheServer() throws Exception {
        buy();
        // The friend's token is taken before this app signs in as me@localhost.
        String friend = tokenOf("friend@localhost");
        openSettings();
        driver.back();
        newFolder("Plans");
        click(R.id.navSettings);
        click(R.id.premium_backup_cb);
        browse("me@localhost");
        // a new push token is stored and sent
        SecFirebaseMessagingService push = Robolectric.buildService(SecFirebaseMessagingService.class).create().get();
        // The new token must reach the server, as the assert on firebaseToken checks.
        push.onNewToken("phone-1");
        waitForSync();
        assertEquals("phone-1", server.account("me@localhost").firebaseToken);
        // share the folder with the friend, then take it back
        NoteRepository notes = NoteRepository.getInstance(app());
        String uuid = notes.getSyncStatusMap().get("normal").keySet().iterator().next();
        SharedEditHandler share = (SharedEditHandler) driver.start(new Intent(app(), SharedEditHandler.class)
                .putExtra("_id", notes.getIdByUuid(uuid)).putExtra("title", "Plans"));
        ((EditText) share.findViewById(R.id.email)).setText("friend@localhost");
        share.addShareduser(null);
        RecyclerView list = share.findViewById(R.id.recyclerview_sharedusers);
        // Sharing is asynchronous. Wait until the list shows the friend.
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("pending", server.note(uuid).shares.get("friend@localhost"));
        assertEquals(1, notes.getSharedFlag(notes.getIdByUuid(uuid)));
        share.removeShareduser("friend@localhost");
        waitUntil(() -> server.note(uuid).shares.isEmpty() && list.getAdapter().getItemCount() == 0);
        driver.back();
        driver.back();
        // the friend shares a note of theirs; the server's push becomes an offer, accepted with Yes
        String tripUuid = java.util.UUID.randomUUID().toString();
        post("/app/save/", friend, notes(tripUuid, note("Trip", 1)));
        post("/app/savesharedusers/", friend, new JSONObject().put("uuid", tripUuid).put("email", "me@localhost").put("title", "Trip"));
        // These pushes stay in the server's list. The loop reads them without removing them.
        for (Map<String, String> message : server.pushes.get("phone-1")) {
            push.onMessageReceived(pushed(message));
        }
        // The offer from the push is shown as a dialog when the list screen starts.
        driver.start(new Intent(app(), com.zenratro.secnotes.lists.Secnotes.class));
        answer(ShadowDialog.getLatestDialog(), android.R.id.button1);
        waitUntil(() -> notes.getIdByUuid(tripUuid) > 0);
        assertEquals("Trip", notes.getRawTitle(notes.getIdByUuid(tripUuid)));
        assertEquals("accepted", server.note(tripUuid).shares.get("me@localhost"));
    }

    /**
     * Takes uuid and note pairs, so the argument count must be even. Each uuid must be a String.
     */
    static JSONObject notes(Object... uuidsAndNotes) throws Exception {
        JSONObject out = new JSONObject();
        for (int i = 0; i < uuidsAndNotes.length; i += 2) {
            out.put((String) uuidsAndNotes[i], uuidsAndNotes[i + 1]);
        }
        return new JSONObject().put("notes", ReplacementServer.pack(out));
    }

    @Test
    public void changesMadeElsewhereReachTheAppOnReturnAndByPush() throws Exception {
        buy();
        String owner = tokenOf("owner@localhost");
        String otherPhone = tokenOf("reader@localhost");
        String mine = java.util.UUID.randomUUID().toString();
        // Saved by the reader's other phone before this app signs in, so it arrives with the first
        // sync.
        post("/app/save/", otherPhone, notes(mine, note("Mine", 1)));
        turnOnPremiumBackup("reader@localhost");
        NoteRepository notes = NoteRepository.getInstance(app());
        assertEquals("Mine", notes.getRawTitle(notes.getIdByUuid(mine)));
        // the other phone deletes it: gone when the app comes back to the foreground
        post("/app/delete/", otherPhone, notes(mine, ""));
        driver.leave();
        // The app stays away for more than two seconds before it comes back to the foreground.
        Thread.sleep(2100);
        driver.start(new Intent(app(), com.zenratro.secnotes.lists.Secnotes.class));
        waitForSync();
        assertEquals(0, notes.getIdByUuid(mine));
        // two notes of the owner, shared with the reader and accepted on the other phone
        SecFirebaseMessagingService push = Robolectric.buildService(SecFirebaseMessagingService.class).create().get();
        push.onNewToken("phone-2");
        waitForSync();
        String trip = java.util.UUID.randomUUID().toString();
        String plan = java.util.UUID.randomUUID().toString();
        post("/app/save/", owner, notes(trip, note("Trip", 1), plan, note("Plan", 1)));
        for (String uuid : new String[] {trip, plan}) {
            post("/app/savesharedusers/", owner, new JSONObject().put("uuid", uuid).put("email", "reader@localhost"));
            post("/app/acceptsharednote/", otherPhone, new JSONObject().put("uuid", uuid));
        }
        // Drops the pushes from sharing and accepting, so deliver() below sees only the edit.
        server.pushes.remove("phone-2");
        // the owner's edits are pushed: a note not here yet comes with a full sync, one here is fetched again
        post("/app/save/", owner, notes(trip, note("Trip 2", 2)));
        // Plan is not here yet, so this push brings a full sync that also fetches Plan.
        deliver(push, "phone-2");
        assertEquals("Plan", notes.getRawTitle(notes.getIdByUuid(plan)));
        assertEquals("Trip 2", notes.getRawTitle(notes.getIdByUuid(trip)));
        // Trip is here now, so this push fetches it again.
        post("/app/save/", owner, notes(trip, note("Trip 3", 3)));
        deliver(push, "phone-2");
        assertEquals("Trip 3", notes.getRawTitle(notes.getIdByUuid(trip)));
        // one is unshared (and a message says so), the other deleted by its owner: both go
        post("/app/deletesharedusers/", owner, new JSONObject().put("uuid", trip).put("email", "reader@localhost").put("title", "Trip"));
        post("/app/delete/", owner, notes(plan, ""));
        deliver(push, "phone-2");
        assertEquals(0, notes.getIdByUuid(trip) + notes.getIdByUuid(plan));
        driver.start(new Intent(app(), com.zenratro.secnotes.lists.Secnotes.class));
        assertEquals("owner@localhost has Un-shared note \"Trip\" from you. It is removed from your notes list.",
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // an offer answered No
        String gift = java.util.UUID.randomUUID().toString();
        post("/app/save/", owner, notes(gift, note("Gift", 1)));
        post("/app/savesharedusers/", owner, new JSONObject().put("uuid", gift).put("email", "reader@localhost").put("title", "Gift"));
        deliver(push, "phone-2");
        driver.start(new Intent(app(), com.zenratro.secnotes.lists.Secnotes.class));
        // button2 answers No, which removes the share on the server and adds nothing locally.
        answer(ShadowDialog.getLatestDialog(), android.R.id.button2);
        waitUntil(() -> server.note(gift).shares.isEmpty());
        assertEquals(0, notes.getIdByUuid(gift));
    }

    @Test
    public void signInLinksThatCannotSignIn() throws Exception {
        // an account whose backup is locked with a password this app doesn't have
        String locked = tokenOf("locked@localhost");
        // The account's backup is locked with a password this app was never given.
        post("/app/savesec/", locked, new JSONObject().put("value", ReplacementServer.pack(new JSONObject()
                .put("secval", AppUtils.encryptValue((byte) 2, "otherpass", "otherpass")).put("sectype", 11))));
        // The app is launched before the link is opened, as a user would do.
        driver.launch();
        Activity login = driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(linkOf("locked@localhost"))));
        assertEquals(View.VISIBLE, login.findViewById(R.id.security_mismatch_view).getVisibility());
        // a link without a token
        driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(linkOf("open@localhost").replaceFirst("token=[^&]*", "token="))));
        assertEquals("Invalid token received", org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // A failed sign-in stores no token and does not turn backup on.
        assertEquals("", app().getAuthToken());
        assertTrue(!app().hasBackupType((byte) 8));
    }

    @Test
    public void passwordRecoveryIsStoredOnTheServer() throws Exception {
        buy();
        turnOnPremiumBackup("keeper@localhost");
        click(R.id.sec_password_rb);
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.password_et)).setText("secret12");
        ((EditText) password.findViewById(R.id.password_retype_et)).setText("secret12");
        answer(password, android.R.id.button1);
        waitForSync();
        assertEquals(11, server.account("keeper@localhost").sectype);
        click(R.id.password_recovery_cb);
        Dialog questions = ShadowDialog.getLatestDialog();
        ((EditText) questions.findViewById(R.id.pwd_recovery_first_ans_et)).setText("Paris");
        ((EditText) questions.findViewById(R.id.pwd_recovery_second_ans_et)).setText("7");
        ((EditText) questions.findViewById(R.id.pwd_recovery_third_ans_et)).setText("Rex");
        answer(questions, android.R.id.button1);
        waitForSync();
        assertEquals(4, server.account("keeper@localhost").recovery.length());
        assertTrue(app().isRecoveryEnabled());
    }

    @Test
    public void promoCodeTurnsOnPremiumBackupWithoutPurchase() throws Exception {
        // The server takes times in seconds.
        long now = System.currentTimeMillis() / 1000;
        // Valid from now for 30 × 24 × 3600 = 2,592,000 s (30 days).
        server.addPromoCode("SPRING", now, now + 30 * 24 * 3600);
        openSettings();
        SettingsManager settings = (SettingsManager) driver.top();
        ((EditText) settings.findViewById(R.id.promo_code_input)).setText("a/b");
        settings.redeemPromoCode(null);
        driver.settle();
        assertTrue(driver.requests.isEmpty());
        ((EditText) settings.findViewById(R.id.promo_code_input)).setText("SPRING");
        settings.redeemPromoCode(null);
        driver.settle();
        // A valid code opens the sign-in page, just as a purchase does.
        browse("promo@localhost");
        assertTrue(app().isSecPremium() && app().hasBackupType((byte) 8));
        // the log upload goes to the same server
        com.zenratro.secnotes.utils.AppLog.addExceptionAndSend(new IllegalStateException("reported"), true);
        waitUntil(() -> server.logs.size() == 1);
    }

    @Test
    public void failedRepliesStopTheSpinnersAndKeepTheApp() throws Exception {
        // Nothing answers at this address, so every request fails, as the error toast below
        // expects.
        AppUtils.savePreference("SERVER_URL", "http://127.0.0.1:9", app());
        SecFirebaseMessagingService push = Robolectric.buildService(SecFirebaseMessagingService.class).create().get();
        Map<String, String> offer = new HashMap<>();
        offer.put("action", "sharednote");
        offer.put("uuid", "u-1");
        offer.put("sharer", "friend@localhost");
        offer.put("title", "Trip");
        driver.launch();
        // button2 leaves the welcome dialog without going to Settings.
        answer(ShadowDialog.getLatestDialog(), android.R.id.button2);
        push.onMessageReceived(pushed(offer));
        driver.start(new Intent(app(), com.zenratro.secnotes.lists.Secnotes.class));
        // Accepting the offer needs the server, so it ends in the error toast.
        answer(ShadowDialog.getLatestDialog(), android.R.id.button1);
        waitUntil(() -> "ERROR: An unexpected error occurred!".equals(ShadowToast.getTextOfLatestToast()));
        long id = NoteRepository.getInstance(app()).createNote("folder", "", "Plans", "", 0);
        Activity share = driver.start(new Intent(app(), SharedEditHandler.class).putExtra("_id", id).putExtra("title", "Plans"));
        // The share screen's loader must hide even when the user list cannot be fetched.
        waitUntil(() -> share.findViewById(R.id.sharedloader).getVisibility() == View.GONE);
    }

    static String encrypt(String text, String key) {
        return new com.zenratro.secnotes.utils.CodecFactory().createCodec((byte) 2, key).encrypt(text);
    }

    static JSONObject post(String path, String token, JSONObject body) {
        // Acts as another user's app by sending that user's token.
        return AppUtils.postJson(AppUtils.apiUrl(path), token, body);
    }

    /** The second phone: a fresh app, bought, signed in to first@localhost, gets the folder made on the first. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @RunWith(RobolectricTestRunner.class)
    public static class SecondApp extends ServerSyncTest {
        @Test
        public void getsTheNotes() throws Exception {
            buy();
            NoteRepository notes = NoteRepository.getInstance(app());
            // A fresh sandbox starts without the first app's note.
            assertEquals(0, notes.getIdByUuid(System.getProperty("secnotes.uuid")));
            turnOnPremiumBackup("first@localhost");
            assertEquals("Work", notes.getRawTitle(notes.getIdByUuid(System.getProperty("secnotes.uuid"))));
            // The two normal notes are Work and Home, both made on the first app.
            assertEquals(2, notes.getSyncStatusMap().get("normal").size());
        }
    }
}
