/*
 * Base activity for the app's screens. It ties together the inactivity lock, premium state from
 * billing, banner ads, queueing notes for server backup, toasts, action-bar messages and pinned
 * shortcuts. onCreate restores a session password from saved state if the process died within the
 * lock timeout, then binds the backup service. onResume installs a fresh TimeoutWaiter, records
 * this class as the top activity and registers a receiver for "secnote-event" broadcasts, whose
 * "timeout" message leads through onTimeout to startLockOver. initBillingClient connects
 * asynchronously and, once connected, checkPremiumPurchase queries purchases and hands the outcome
 * to applyPremium, which updates the application's premium flags and rebuilds navigation.
 */
package app.notes.list;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.notes.data.AnalyticsEvents;
import app.notes.data.NoteRepository;
import app.notify.NotificationQueue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zenratro.secnotes.ActivityInitiator;
import com.zenratro.secnotes.BareBackground;
import com.zenratro.secnotes.PurchaseActivity;
import com.zenratro.secnotes.R;
import com.zenratro.secnotes.SecnotesApplication;
import com.zenratro.secnotes.backups.BackupStatus;
import com.zenratro.secnotes.backups.SecServerBackupService;
import com.zenratro.secnotes.security.PasswordStore;
import com.zenratro.secnotes.security.SecurityInitiator;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.IconListAdapter;
import com.zenratro.secnotes.utils.NavDrawerController;
import com.zenratro.secnotes.utils.TimeoutWaiter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements PurchasesUpdatedListener so initBillingClient can pass this activity to the billing
 * client builder. Subclasses override the empty hooks (onAdLoaded, onChildStarted, onTaskFinished,
 * onPostLock, isTimeoutOverridden) to react to events this class detects.
 */
public class BaseActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * Custom toast control, we override every previouslt queued toast with the latest one.
     */
    public Toast toast = null;
    /**
     * Whether the ad is currently loading.
     */
    public boolean adLoading = false;
    /**
     * Whether the ad is loaded
     */
    public boolean adLoaded = false;
    /**
     * Whether ads may be shown in this activity.
     */
    public boolean adsEnabled = true;
    /**
     * Adview element.
     */
    protected AdView adView = null;
    protected boolean adsAllowed = true;
    /**
     * Stays null when AppUtils.isBillingDisabled() is true. checkPremiumPurchase expects it to
     * have been built by initBillingClient, which only calls it from the connection callback.
     */
    protected BillingClient billingClient;
    /**
     * Activity wide application instance, use across all classes.
     */
    public SecnotesApplication app;
    /**
     * Created in onCreate with the no-argument constructor, so it is tied to the thread running
     * onCreate.
     */
    protected Handler handler;
    /**
     * lockEnabled gates every call on the application's inactivity timer. fullscreen is read in
     * onCreate, onResume and onDestroy, so a subclass must set it before calling this onCreate.
     * restored is set only by onRestoreInstanceState, and resumed is set only at the end of
     * onResume.
     */
    protected boolean lockEnabled = true, restored = false, fullscreen = false, resumed = false;
    /**
     * How to process notifications and confirmation dialogs and what not.
     */
    protected NotificationQueue dialogHelper;
    /**
     * Used to communicate with the backup service which holds backup status.
     */
    protected SecServerBackupService backupService;
    /**
     * Observer of backup status changes.
     */
    protected Observer<BackupStatus> backupStatus;
    /**
     * Defines the nav drawer elements and various changes affecting ui
     */
    protected NavDrawerController uiHelper;
    /**
     * Captured in onCreateOptionsMenu; null until the framework has built the menu.
     */
    protected Menu optionsMenu;
    /**
     * Written by startLockOver just before the launcher starts, and read back in the launcher
     * callback. Only one value is held, so a second launcher lock before the first returns
     * overwrites it.
     */
    private int pendingLockCode;
    // Hands the lock screen's result back under the request code that asked for the unlock, once unlocked.
    ActivityResultLauncher<Intent> intentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // When the lock screen returns while the app is still locked, the result is dropped and
        // onActivityResult never sees it.
        if (app.isUnlocked()) {
            onActivityResult(pendingLockCode, result.getResultCode(), result.getData());
        }
    });
    /**
     * Monitors intents from Services.
     */
    private BroadcastReceiver receiver;
    /**
     * Created and bound in onCreate, unbound in onDestroy.
     */
    private ServiceConnection backupConnection;

    /**
     * Wraps the message for the action bar. A null message becomes an empty builder. With
     * showstrike, one strikethrough span covers the whole text; for example, "Groceries" gets
     * characters 0 to 9 struck. Because the span is exclusive at both ends, text inserted at
     * either edge later is not struck.
     */
    private SpannableStringBuilder makeStyledText(String message, boolean showstrike) {
        if (message == null) {
            return new SpannableStringBuilder("");
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(message);

        if (showstrike) {
            StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
            builder.setSpan(strikethroughSpan, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * Checks cases in a fixed order and acts on the first that matches. First, a live subscription
     * sets both full and Sec premium, unless both are already set. Second, a stored last sync time
     * at or after now keeps both set as complementary premium. Third, Sec premium that was set
     * without a purchase is revoked, and full premium is revoked too unless a legacy purchase
     * exists. Fourth, a legacy purchase with no last backup time asks the server for a
     * complementary period. If none match, nothing changes.
     */
    private void applyPremium(boolean subscriptionExists, boolean legacyExists, String purchaseId) {
        // Epoch seconds. It is compared directly with getLastSyncTime and with the server's
        // endtime, so those values are treated as seconds too.
        long now = System.currentTimeMillis() / 1000;

        if (subscriptionExists) {
            if (app.isSecPremium() && app.hasFullPremium()) {
                AppLog.addLogMessage("Already Sec premium, skipping");
                return;
            }
            app.setFullPremium(true);
            AnalyticsEvents.log(this, AnalyticsEvents.FULL_PREMIUM);
            app.setSecPremium(true);
            AnalyticsEvents.log(this, AnalyticsEvents.SEC_PREMIUM);
            uiHelper.initNavigation();
            return;
        }

        // This runs before the revoke branch, so an unexpired complementary window keeps premium
        // even when no purchase was found.
        if (app.getLastSyncTime() >= now) {
            AppLog.addLogMessage("Setting complementary sec premium");
            app.setFullPremium(true);
            AnalyticsEvents.log(this, AnalyticsEvents.FULL_PREMIUM);
            app.setSecPremium(true);
            AnalyticsEvents.log(this, AnalyticsEvents.SEC_PREMIUM);
            uiHelper.initNavigation();
            return;
        }

        if (app.isSecPremium()) {
            AppLog.addLogMessage("SecPremium set but not purchased, unsetting..");
            app.setSecPremium(false);
            AnalyticsEvents.log(this, AnalyticsEvents.SEC_PREMIUM);
            if (!legacyExists) {
                AppLog.addLogMessage("Old premium also not purchased, unsetting premium");
                app.setFullPremium(false);
                AnalyticsEvents.log(this, AnalyticsEvents.FULL_PREMIUM);
            }
            // Removing backup type 8 makes queueServerSaves, queueServerDeletes and
            // markForServerSave skip their work from now on, because all three require that type.
            app.removeBackupType((byte) 8);
            AnalyticsEvents.log(this, AnalyticsEvents.BACKUP_TYPES);
            app.setRecoveryEnabled(false);
            AnalyticsEvents.log(this, AnalyticsEvents.LOGIN_PENDING);
            uiHelper.initNavigation();
            // The expired-premium dialog goes through NotificationQueue rather than being shown
            // directly.
            dialogHelper.enqueue((byte) 1, "Premium expired!", getResources().getString(R.string.premium_expired_message), "", "");
            return;
        }

        // The request runs on a new thread because postJson does network I/O. UI changes are
        // posted back with runOnUiThread. Any exception, including a missing "data" object or key,
        // is only logged.
        if (app.getLastBackupTime() == 0 && legacyExists) {
            new Thread(() -> {
                try {
                    AppLog.addLogMessage("Trying to get complementary sec premium");
                    JSONObject args = new JSONObject();
                    args.put("purchaseid", purchaseId);
                    AppLog.addLogMessage("BKUP: Sending purchase id to server - " + args);
                    JSONObject json = AppUtils.postJson(AppUtils.apiUrl("/auth/savecompsecpremium/"),
                            app.getAuthToken(), args);
                    // A null response ends the attempt silently. Start and end times are then left
                    // unset, so the next premium check with the legacy purchase will try again.
                    if (json != null) {
                        long startTime = ((JSONObject) json.get("data")).getLong("starttime");
                        long endTime = ((JSONObject) json.get("data")).getLong("endtime");
                        AppLog.addLogMessage("Got comp sec premium start time - "
                                + startTime);
                        // Both times are stored whatever their values. For example, with endtime
                        // 100 seconds before now the times are saved but Sec premium is not
                        // granted. Because lastBackupTime is now non-zero, later checks no longer
                        // make this request.
                        app.setLastBackupTime(startTime);
                        app.setLastSyncTime(endTime);
                        AnalyticsEvents.log(this, AnalyticsEvents.LAST_BACKUP_TIME);
                        AnalyticsEvents.log(this, AnalyticsEvents.LAST_SYNC_TIME);

                        // Grants only Sec premium here; full premium is left as it is.
                        if (endTime >= now) {
                            app.setSecPremium(true);
                            AnalyticsEvents.log(this, AnalyticsEvents.SEC_PREMIUM);
                            runOnUiThread(() -> {
                                uiHelper.initNavigation();
                                dialogHelper.enqueue(
                                        (byte) 1, "Congrats!!",
                                        getResources().getString(R.string.complementary_premium_message), "", ""
                                );
                            });
                        } else {
                            AppLog.addLogMessage("Comp sec premium start date is older than a year");
                        }
                    }
                } catch (Exception e) {
                    AppLog.addException(e);
                }
            }).start();
        }
    }

    /**
     * Pending purchases are enabled for one-time products and prepaid plans. The connection is
     * asynchronous, and the premium check runs only when setup reports response code 0 (OK in the
     * billing library). A disconnect is logged, and nothing reconnects here.
     */
    protected void initBillingClient() {
        AppLog.addLogMessage("From initBillingClient");
        if (AppUtils.isBillingDisabled()) {
            return;
        }
        PendingPurchasesParams params = PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build();
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases(params).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                AppLog.addLogMessage("Got billing result - " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == 0) {
                    // The billing client is ready, query purchases.
                    checkPremiumPurchase();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                AppLog.addLogMessage("Billing service disconnected.");
            }
        });
    }

    /**
     * Order matters. The timer is paused and the backup service is sent action 5. shuttingDown is
     * set so any activity recreated afterwards finishes itself in onRestoreInstanceState. Unlock
     * is cleared, then BareBackground is started with CLEAR_TOP and SINGLE_TOP and an "exit"
     * extra, and this activity finishes.
     */
    public void shutdownApp() {
        AppLog.addLogMessage("Initiating shutdown");
        if (lockEnabled) {
            app.pauseInactivityTimer();
        }
        AppLog.addLogMessage("Stopping backup service");
        SecServerBackupService.startBackupAction(this, app, 5);
        app.shuttingDown = true;
        app.setUnlocked(false);
        Intent intent = new Intent(getApplicationContext(), BareBackground.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("exit", true);
        this.startActivity(intent);
        this.finish();
    }

    /**
     * Nothing is requested for full-premium users or without a network. A request also needs ad
     * eligibility, no request in flight and adsEnabled. A missing R.id.adview returns before
     * adLoading is set, so a later call can try again.
     */
    public void loadAds(boolean showNow) {
        if (app.isFullPremium()) {
            AppLog.addLogMessage("Not loading ads as premium");
            return;
        }

        if (AppUtils.isNetworkUnavailable(this)) {
            AppLog.addLogMessage("No network available");
            return;
        }
        AppLog.addLogMessage("Starting loadads " + app.isAdEligible() + ", " + adLoading);
        if (app.isAdEligible() && !adLoading && adsEnabled) {
            try {
                AppLog.addLogMessage("We can show ads, trying to show.");
                adView = findViewById(R.id.adview);
                if (adView == null) {
                    AppLog.addLogMessage("Could not get adview.");
                    return;
                }
                // With showNow the view is visible at once. Otherwise it appears only when the ad
                // loads, with a slide-up animation.
                if (showNow) {
                    adView.setVisibility(View.VISIBLE);
                }

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                                         @Override
                                         public void onAdLoaded() {
                                             AppLog.addLogMessage("Ad is now loaded " + adsEnabled);
                                             adLoaded = true;
                                             // adsEnabled is checked again because the user may
                                             // have chosen "Just for now" while the request was in
                                             // flight. The view then stays hidden even though
                                             // adLoaded becomes true.
                                             if (adsEnabled) {
                                                 adView.setVisibility(View.VISIBLE);
                                                 if (!showNow) {
                                                     Animation animation = AnimationUtils.loadAnimation(BaseActivity.this, R.anim.slide_up);
                                                     adView.startAnimation(animation);
                                                 }
                                                 BaseActivity.this.onAdLoaded();
                                             }
                                         }
                                     }
                );
            } catch (Exception e) {
                AppLog.addMessageWithException("Got exception from ads", e);
            }
            // Set after the request is issued, and also after a caught exception, so further calls
            // do not request again. Only removeAdView resets it.
            adLoading = true;
        }
    }

    public void lockApp() {
        // Starts the lock screen directly, without forcing password verification.
        lockAppForced(false);
    }

    public void lockAppWithMode(int lockRequestCode) {
        // Any code other than -1 and -200 goes through the result launcher, and that code is later
        // passed to onActivityResult.
        startLockOver(false, lockRequestCode);
    }

    public void lockAppForced(boolean forcePasswordVerify) {
        startLockOver(forcePasswordVerify, -1);
    }

    /**
     * Starts the lock screen. -1 starts it directly, -200 starts it only when the
     * app is in the foreground, any other code goes through the activity launcher.
     */
    public void startLockOver(boolean forcePasswordVerify, int lockRequestCode) {
        AppLog.addLogMessage("Starting lockover - " + lockRequestCode);
        if (lockEnabled) {
            app.pauseInactivityTimer();
        }
        // "lockover" is always set; "force" is added only when forcePasswordVerify is true.
        Intent lockIntent = new Intent(this, SecurityInitiator.class);
        lockIntent.putExtra("lockover", true);
        if (forcePasswordVerify) {
            lockIntent.putExtra("force", true);
        }
        // Recording the lock screen as top means onTimeout, which only locks when the recorded top
        // equals its own class, does nothing here until some activity resumes and resets it.
        app.setOldTop(SecurityInitiator.class.getName());
        if (lockRequestCode == -1) {
            this.startActivity(lockIntent);
        } else if (lockRequestCode == -200) {
            if (!app.isHideBackground()) {
                this.startActivity(lockIntent);
            } else {
                AppLog.addLogMessage("App in background, not starting lock activity!");
                // The flag set here is consumed in onResume, which calls onTimeout again, so the
                // lock is retried when the app returns to the foreground.
                app.setBackupInProgress(true);
            }
        } else {
            pendingLockCode = lockRequestCode;
            intentLauncher.launch(lockIntent);
        }
    }

    /**
     * Marks the configured backup types for cloud backup, or clears the mark.
     *
     * @param mark Whether to mark for backup, or clear it.
     */
    public void markCloudBackup(boolean mark) {
        // When no backup types are configured (0x00), nothing is marked. Marking copies the whole
        // configured set into the pending types, and clearing sets the pending types to 0x00.
        if (app.getBackupTypes() != 0x00) {
            AppLog.addLogMessage("Marking for cloud backup - " + mark);
            if (mark) {
                app.setPendingBackupTypes(app.getBackupTypes());
            } else {
                app.setPendingBackupTypes((byte) 0x00);
            }
            AnalyticsEvents.log(this, AnalyticsEvents.FEATURE_FLAGS);
        } else {
            AppLog.addLogMessage("Not marking for cloud backup - " + app.getBackupTypes());
        }
    }

    /**
     * Each entry's index 0 is parsed as a long id, so a non-numeric value throws
     * NumberFormatException. Index 1 is passed along with the "delete" mark. The backup service is
     * started once, with action 4, after every entry is marked.
     */
    public void queueServerDeletes(ArrayList<String[]> deletedUuids) {
        if (app.isSecPremium() && app.hasBackupType((byte) 8)) {
            NoteRepository dbHelper = new NoteRepository(this);
            for (String[] notes : deletedUuids) {
                AppLog.addLogMessage("Adding " + notes[0] + " to server sync delete");
                dbHelper.markModified(Long.parseLong(notes[0]), notes[1], "delete");
            }
            SecServerBackupService.startBackupAction(this, app, 4);
        }
    }

    /**
     * Queues a single id for server backup.
     */
    public void markForServerSave(long uniqId) {
        // Repeats the premium and backup-type check that queueServerSaves also does, then wraps
        // the single id in a list and starts the service.
        AppLog.addLogMessage("From markForServerSaveSync - " + app.isSecPremium() + ", " + app.hasBackupType((byte) 8));
        if (app.isSecPremium() && app.hasBackupType((byte) 8)) {
            ArrayList<Long> idList = new ArrayList<>();
            idList.add(uniqId);
            queueServerSaves(idList, true);
        }
    }

    /**
     * Passing triggerService as false lets a caller mark several batches and start backup action 4
     * only once. An empty list with triggerService true still starts the service.
     */
    public void queueServerSaves(ArrayList<Long> idList, boolean triggerService) {
        if (app.isSecPremium() && app.hasBackupType((byte) 8)) {
            NoteRepository dbHelper = NoteRepository.getInstance(this);
            for (Long uniqId : idList) {
                AppLog.addLogMessage("Adding " + uniqId + " to server sync");
                dbHelper.markModified(uniqId, null, "save");
            }
            if (triggerService) {
                SecServerBackupService.startBackupAction(this, app, 4);
            }
        }
    }

    /**
     * Queries in two stages. Subscriptions are queried first, and only when no purchased
     * "premium_yearly_sub" is found are one-time purchases queried for "premium". Each completed
     * check calls applyPremium exactly once: (true, true, "") for a subscription, (false, true,
     * token) for a legacy purchase, or (false, false, "") for neither. A client that is not yet
     * ready defers the check, because nothing retries it from here.
     */
    protected void checkPremiumPurchase() {
        AppLog.addLogMessage("Checking if premium purchased");
        if (!billingClient.isReady()) {
            AppLog.addLogMessage("Billing client not ready, deferring premium check");
            return;
        }

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), (billingResult, purchases) -> {
            boolean foundSubs = false;
            for (Purchase p : purchases) {
                AppLog.addLogMessage("Got subscription purchases");
                for (String sku : p.getProducts()) {
                    // Purchase state 1 is the billing library's PURCHASED state, so pending
                    // purchases are not counted.
                    if (sku.equals("premium_yearly_sub") && p.getPurchaseState() == 1) {
                        AppLog.addLogMessage(sku + ", " + p.getPurchaseState());
                        AppLog.addLogMessage("Purchased on " + p.getPurchaseTime());
                        foundSubs = true;
                    }
                }
            }
            if (foundSubs) {
                applyPremium(true, true, "");
                return;
            }
            this.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), (BillingResult2, purchases2) -> {
                boolean foundLegacy = false;
                String purchaseId = "";
                for (Purchase p : purchases2) {
                    AppLog.addLogMessage("Got inapp purchases");
                    for (String sku : p.getProducts()) {
                        if (sku.equals("premium") && p.getPurchaseState() == 1) {
                            // If several matching purchases exist, the token of the last one in
                            // the list is used.
                            purchaseId = p.getPurchaseToken();
                            foundLegacy = true;
                        }
                    }
                }
                if (foundLegacy) {
                    applyPremium(false, true, purchaseId);
                    return;
                }
                applyPremium(false, false, "");
            });
        });
    }

    /**
     * Does nothing here, so purchase updates sent to this listener are ignored unless a subclass
     * overrides it.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

    }

    /**
     * Override for ad complete
     */
    public void onAdLoaded() {
    }

    /**
     * Override in child to be notified when a child activity starts
     */
    public void onChildStarted() {
    }

    public void onTaskFinished(String taskClass) {
    }

    public void onPostLock() {
    }

    /**
     * Only the "promoactivated" status has an effect here: it rebuilds the navigation so new
     * premium features show. Other statuses are ignored.
     */
    protected void onServiceStatus(BackupStatus changeEvent) {
        if (changeEvent.status.equals("promoactivated")) {
            uiHelper.initNavigation();
        }
    }

    public SecServerBackupService getBackupService() {
        return backupService;
    }

    /**
     * Runs on a "timeout" broadcast, and again from onResume when a deferred lock is pending.
     * Security type 13 skips everything after the timer pause. Otherwise unlock is cleared even
     * when this activity is not the recorded top, but the lock screen is only started from the top
     * activity.
     */
    public void onTimeout() {
        AppLog.addLogMessage("Top class when timeout - " + app.getOldTop());
        if (lockEnabled) {
            app.pauseInactivityTimer();
        }
        PasswordStore helper = new PasswordStore(this);
        if (helper.getSecurityType() == 13) {
            return;
        }
        app.setUnlocked(false);
        if (app.getOldTop().equals(getClass().getName())) {
            // In the background the lock is deferred via the flag that onResume consumes.
            // Protection mode 0 uses code -200, which again starts the lock screen only in the
            // foreground. Any other mode locks directly unless a subclass overrides
            // isTimeoutOverridden.
            if (app.isHideBackground()) {
                AppLog.addLogMessage("Setting startwithlock as app is in bg");
                app.setBackupInProgress(true);
            } else if (app.getProtectionMode() == 0) {
                AppLog.addLogMessage("Starting lockover for timeout");
                lockAppWithMode(-200);
            } else if (!isTimeoutOverridden()) {
                lockApp();
            }
        }
    }

    /**
     * Called on every key press and user interaction to refresh the
     * inactivity timer.
     */
    public void refreshTimeout() {
        // Called from dispatchKeyEvent and onUserInteraction, so any key press or touch resumes
        // the inactivity timer.
        if (lockEnabled) {
            app.resumeInactivityTimer();
        }
    }

    /**
     * Use to disable an ad programatically or elsewhere.
     */
    public void removeAdView() {
        // Resetting both flags lets a later loadAds request a new ad. When there is no ad view,
        // this does nothing.
        if (adView != null) {
            adView.setVisibility(View.GONE);
            adView.destroy();
            adView = null;
            adLoading = false;
            adLoaded = false;
        }
    }

    /**
     * Does not use strike through, OR other spans..
     */
    public void showPlainMessage(String message) {
        // A null message becomes an empty title instead of failing.
        SpannableStringBuilder builder = makeStyledText(message, false);
        uiHelper.setActionBarTitle(builder);
    }

    public void showMessage(String message, boolean showstrike) {
        // An empty message leaves the current action-bar title unchanged.
        if (message.isEmpty()) {
            return;
        }
        SpannableStringBuilder builder = makeStyledText(message, showstrike);
        uiHelper.setActionBarTitle(builder);
    }

    /**
     * The type selects the icon: 1 notepad, 2 spreadsheet, 3 checklist, 4 folder. The shortcut id
     * is derived from the note id; for example, oldId 42 gives "secnotes-shortcut-42". Nothing
     * happens when there is no ShortcutManager or the launcher does not support pin requests.
     */
    public void handleShortcut(boolean addShortcut, long oldId, String oldtitle, int type) {
        AppLog.addLogMessage("Got shortcut action '" + addShortcut + "' for " + oldtitle);
        int iconRes = 0;
        if (type == 1) {
            iconRes = R.drawable.ic_notepad_color;
        } else if (type == 3) {
            iconRes = R.drawable.ic_checklist_color;
        } else if (type == 2) {
            iconRes = R.drawable.ic_spreadsheet_color;
        } else if (type == 4) {
            iconRes = R.drawable.ic_folder_color;
        }
        ShortcutInfo shortcut = null;
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        String shortcutId = "secnotes-shortcut-" + oldId;
        if (shortcutManager == null) {
            return;
        }
        if (!shortcutManager.isRequestPinShortcutSupported()) {
            return;
        }
        boolean exixts = false;
        List<ShortcutInfo> pinnedShortcuts = shortcutManager.getPinnedShortcuts();
        // The scan stops at the first pinned shortcut whose id matches.
        for (int i = 0; i < pinnedShortcuts.size() && !exixts; i++) {
            shortcut = pinnedShortcuts.get(i);
            if (shortcut.getId().equals(shortcutId)) {
                exixts = true;
            }
        }
        if (addShortcut) {
            if (exixts) {
                showToast("Shortcut already exists", Toast.LENGTH_LONG);
                return;
            }
            // The callback intent uses the shortcut id as its action and is wrapped as an
            // immutable broadcast PendingIntent with request code 99. The shortcut itself opens
            // ActivityInitiator with the same action and the note id in "_id".
            Intent pinnedShortcutCallbackIntent = new Intent(shortcutId);
            pinnedShortcutCallbackIntent.putExtra("msg", "approve");
            Intent shortcutIntent = new Intent(this, ActivityInitiator.class);
            shortcutIntent.setAction(shortcutId);
            shortcutIntent.putExtra("_id", oldId);
            shortcut = new ShortcutInfo.Builder(this, shortcutId)
                    .setShortLabel(oldtitle)
                    .setIcon(Icon.createWithResource(this, iconRes))
                    .setIntent(shortcutIntent)
                    .build();

            shortcutManager.requestPinShortcut(shortcut, PendingIntent.getBroadcast(this, 99, pinnedShortcutCallbackIntent, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        } else if (!addShortcut && exixts) {
            // Removal disables the pinned shortcut instead of unpinning it, and only when it was
            // found among the pinned shortcuts.
            shortcutManager.disableShortcuts(Collections.singletonList(shortcutId));
        }
    }

    /**
     * Row 0 opens the purchase screen. Row 1 removes the ad for this activity only: adsEnabled is
     * saved in onSaveInstanceState as "adenabled" and restored in onCreate. The options menu is
     * invalidated so subclasses can rebuild it.
     */
    public void showRemoveAdsDialog() {
        ArrayList<Map<String, Object>> data = new ArrayList<>();
        Map<String, Object> datum = new HashMap<>();
        datum.put("text", "Premium Upgrade");
        datum.put("icon", R.drawable.ic_premium_color);
        datum.put("coloricon", "true");
        data.add(datum);
        datum = new HashMap<>();
        datum.put("text", "Just for now.");
        datum.put("icon", R.drawable.ic_umbrella);
        data.add(datum);

        IconListAdapter adapter = new IconListAdapter(this, data);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        BaseActivity base = this;
        builder.setTitle("Remove ads");
        builder.setAdapter(adapter, (dialog, which) -> {
            switch (which) {
                case 0:
                    base.startActivity(new Intent(base, PurchaseActivity.class));
                    break;
                case 1:
                    base.removeAdView();
                    adsEnabled = false;
                    invalidateOptionsMenu();
                    break;
            }
        });
        builder.create().show();
    }

    public void hideAdView() {
        if (adView != null) {
            // Only hides the view. The loaded ad and its flags are kept, so showAdIfReady can show
            // it again.
            if (adView.getVisibility() != View.GONE) {
                adView.setVisibility(View.GONE);
            }
        }
    }

    public void showAdIfReady() {
        if (adView != null && adsEnabled) {
            // Shows the view only when an ad has loaded and ads are still enabled.
            if (adLoaded) {
                adView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Most common way to show toasts at all other places
     *
     * @param res      String resource ID
     * @param duration Toast duration
     */
    public void showToastRes(int res, int duration) {
        showToast(getResources().getString(res), duration);
    }

    /**
     * Cancels the previous toast before showing the new one, so only the latest message stays on
     * screen.
     */
    public void showToast(String message, int duration) {
        if (toast != null) {
            try {
                toast.cancel();
            } catch (Exception e) {
                AppLog.addException(e);
            }
        }
        toast = Toast.makeText(this, message, duration);
        toast.show();
    }

    public void showToastOnUi(BaseActivity base, String message, int duration) {
        // Posts to the given activity's UI thread, so it can be called from background threads
        // such as the billing or backup callbacks.
        base.runOnUiThread(() -> base.showToast(message, duration));
    }

    public void startTimeout() {
        if (lockEnabled) {
            // Calls cancelInactivityTimer, which onResume also calls right after installing a new
            // waiter.
            app.cancelInactivityTimer();
        }
    }

    /**
     * See refreshTimeout
     */
    public void touchTimeout() {
        if (lockEnabled) {
            app.pauseInactivityTimer();
        }
    }

    /**
     * Override in children to return true if timeout should be
     * treated differently. Has an effect only when theme is anything
     * other than 0
     *
     * @return boolean
     */
    public boolean isTimeoutOverridden() {
        AppLog.addLogMessage("Timeout override from receiver activity");
        return false;
    }

    /**
     * Each key event resumes the inactivity timer before normal dispatch.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        refreshTimeout();
        return super.dispatchKeyEvent(event);
    }

    public void hideKeyboard(View v) {
        AppLog.addLogMessage("Hiding keyboard");
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flag 0 hides the keyboard unconditionally for the given view's window.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved-state handling runs before super.onCreate, so the session password is set
        // before the framework restores saved state.
        String activityName = getClass().getSimpleName();
        AppLog.addLogMessage("From onCreate of " + activityName);
        handler = new Handler();
        uiHelper = new NavDrawerController(this);
        app = (SecnotesApplication) getApplication();

        if (!app.isAnalyticsInitialized()) {
            AnalyticsEvents.init(this);
        }

        if (savedInstanceState != null && savedInstanceState.getLong("deathtime") != 0) {
            AppLog.addLogMessage("Dday - " + savedInstanceState.getLong("deathtime") + ", " + System.currentTimeMillis());
            //If we were less than timeout from now, restore the saved password
            if (savedInstanceState.getLong("deathtime") > (System.currentTimeMillis() - app.getLockTimeoutMs())) {
                if (!app.isUnlocked()) {
                    AppLog.addLogMessage("We are within the timeout period, initiating password");
                    String pwd = savedInstanceState.getString("password");
                    if (pwd != null && pwd.length() >= 4) {
                        PasswordStore dataHelper = new PasswordStore(this);
                        dataHelper.setSessionPassword(savedInstanceState.getString("password"));
                    }
                }
            } else {
                AppLog.addLogMessage("We are over timeout period. Set password and startwithlock. This will populate the note and start lock screen on top");
                // Sets the flag that onResume consumes by calling onTimeout, so the screen can
                // load its data with a session password and still show the lock screen on top.
                app.setBackupInProgress(true);
                PasswordStore dataHelper = new PasswordStore(this);
                dataHelper.setSessionPassword(app.getSecValue());
            }
            // Restored only when a non-zero deathtime was saved; otherwise the default true stays.
            adsEnabled = savedInstanceState.getBoolean("adenabled");
        }
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before content is set. Below Android R the
        // fullscreen flag is used; from R onward onResume hides the status bars instead.
        if (fullscreen) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        // Built here but registered only in onResume. It routes the "timeout" and "childstarted"
        // messages; other messages are ignored.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("message");
                if ("timeout".equals(message)) {
                    onTimeout();
                } else if ("childstarted".equals(message)) {
                    onChildStarted();
                }
            }
        };
        dialogHelper = new NotificationQueue(this);
        backupConnection = new BackupConnection(this);
        Intent intent = new Intent(this, SecServerBackupService.class);
        // BIND_AUTO_CREATE creates the backup service if it is not running. The connection is
        // released in onDestroy.
        bindService(intent, backupConnection, BIND_AUTO_CREATE);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        String activityName = getClass().getSimpleName();
        AppLog.addLogMessage("From onDestroy of " + activityName);
        // Unregisters the receiver that onResume registered, then drops the reference.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        receiver = null;
        unbindService(backupConnection);

        if (adView != null) {
            adView.destroy();
        }

        if (fullscreen) {
            ImageView image = findViewById(R.id.background);
            if (image != null) {
                // In fullscreen mode the background image's drawable is cleared so the view no
                // longer holds it after destruction.
                image.setImageDrawable(null);
            }
        }
    }

    @Override
    public void onPause() {
        String activityName = getClass().getSimpleName();
        AppLog.addLogMessage("From onPause of " + activityName);
        super.onPause();
        // Marks the app as hidden. startLockOver with -200 and onTimeout read this flag to defer
        // locking until onResume clears it.
        app.setHideBackground(true);
        if (toast != null) {
            try {
                toast.cancel();
            } catch (Exception e) {
                AppLog.addException(e);
            }
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        String activityName = getClass().getSimpleName();
        AppLog.addLogMessage("From onRestoreInstanceState of " + activityName);
        super.onRestoreInstanceState(savedInstanceState);
        // shuttingDown is set by shutdownApp, so an activity recreated after shutdown finishes
        // instead of showing.
        if (app.shuttingDown) {
            finish();
        } else {
            restored = true;
        }
    }

    @Override
    public void onResume() {
        String activityName = getClass().getSimpleName();
        AppLog.addLogMessage("From onResume of " + activityName);
        if (fullscreen) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController insetsController = getWindow().getInsetsController();
                if (insetsController != null) {
                    insetsController.hide(WindowInsets.Type.statusBars());
                }
            }
        }
        super.onResume();
        app.setHideBackground(false);
        // Premium bought while this activity was paused removes the ad as soon as it resumes.
        if (app.isFullPremium() && adView != null) {
            removeAdView();
            adsEnabled = false;
            invalidateOptionsMenu();
        }
        // The previous timer is released before a new waiter is started and stored, and
        // cancelInactivityTimer is called on the new one. The recorded top class set next is what
        // onTimeout compares against.
        app.releaseInactivityTimer();
        if (lockEnabled) {
            TimeoutWaiter waiter = new TimeoutWaiter(this, app.getLockTimeoutMs());
            waiter.start();
            app.setInactivityTimer(waiter);
            app.cancelInactivityTimer();
        }
        app.setOldTop(getClass().getName());
        AppLog.addLogMessage("Setting top class to " + getClass().getName());
        // Unregistering first keeps repeated resumes from registering the same receiver twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("secnote-event"));
        // When the phone lock is disabled in settings, the screen is kept on while this window is
        // visible.
        if (app.isPhoneLockDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (app.isBackupInProgress()) {
            // The flag is cleared before onTimeout runs, so onTimeout can set it again if it needs
            // to defer once more.
            app.setBackupInProgress(false);
            onTimeout();
        }
        resumed = true;
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        String activityName = getClass().getSimpleName();
        AppLog.addLogMessage("From onSaveInstanceState of " + activityName);
        super.onSaveInstanceState(savedInstanceState);
        // Saves what onCreate reads on recreation: the password, the last activity time as
        // "deathtime" and the ad setting.
        savedInstanceState.putString("password", app.getPassword());
        savedInstanceState.putLong("deathtime", app.getLastActivityTime());
        savedInstanceState.putBoolean("adenabled", adsEnabled);
    }

    public void onUserInteraction() {
        super.onUserInteraction();
        refreshTimeout();
    }

    public void showKeyboard(View v) {
        AppLog.addLogMessage("Showing keyboard");
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, for example
            // through hideKeyboard.
            imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
        }
    }
}
