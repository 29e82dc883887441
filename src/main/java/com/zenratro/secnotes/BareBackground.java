/*
 * Invisible launch activity that counts sessions, decides ad eligibility and backup reminders,
 * then on each resume routes to Secnotes or SecurityInitiator. The target note id comes from saved
 * state, the launch intent or a later onNewIntent, is cleared on pause, and is handed on through
 * the app's pending note id. Shutdown is signalled through the shared app.shuttingDown flag:
 * onCreate and onResume finish when it is set, onNewIntent shows a preloaded interstitial or
 * finishes, and onDestroy resets that flag along with the pending id and backup state.
 */
package com.zenratro.secnotes;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.notes.data.AnalyticsEvents;
import app.notes.data.NoteRepository;
import app.notes.list.BaseActivity;
import app.notify.NotificationQueue;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.zenratro.secnotes.backups.SecServerBackupService;
import com.zenratro.secnotes.lists.Secnotes;
import com.zenratro.secnotes.security.PasswordInput;
import com.zenratro.secnotes.security.SecurityInitiator;
import com.zenratro.secnotes.security.lockpattern.LockPatternActivity;
import com.zenratro.secnotes.security.pin.PinInput;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.NotesDatabase;

import java.util.Random;

public class BareBackground extends BaseActivity {
    /**
     * Id of the note to open; null or non-positive means none. Cleared in onPause so it only
     * applies to the resume that follows the intent carrying it.
     */
    private Long rowId;
    /**
     * Set by the back callback; the threads started in onResume skip starting the next screen once
     * it is true.
     */
    public boolean backPressed = false;
    /**
     * Only set when the random one-in-three ad load succeeds; onNewIntent shows it during
     * shutdown.
     */
    private InterstitialAd interstitialAd;
    private void clearInvalidAuthToken(){
        // Backup type 8 with an empty auth token is switched off: the sync log is cleared, the
        // type removed, and the user is told to re-enable it.
        if(app.hasBackupType((byte) 8) && app.getAuthToken().isEmpty()){
            AppLog.addLogMessage("Clearing sync table for auth token empty");
            NoteRepository.getInstance(this).clearSyncLog();
            app.removeBackupType((byte) 8);
            AnalyticsEvents.logEvent(this, AnalyticsEvents.AUTH_TOKEN_EMPTY);
            NotificationQueue dialogHelper = new NotificationQueue(this);
            dialogHelper.enqueue((byte) 1, "", "Invalid auth token detected for premium backup and is disabled. Please enable it back again from \"settings\"", "","");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so they are already in place when the base class's
        // onCreate runs.
        this.fullscreen = true;
        this.lockEnabled = false;
        NotesDatabase.closeInstance();
        super.onCreate(savedInstanceState);
        // The count grows by one per creation; from the 16th session on, users without full
        // premium become ad eligible.
        int sessionCount = app.getSessionCount() + 1;
        app.setSessionCount(sessionCount);
        AnalyticsEvents.logEvent(this, AnalyticsEvents.APP_OPEN);
        app.setAdEligible(sessionCount > 15 && !app.isFullPremium());
        // Session 13 only sets app.loaded and, because of the else-if chain, skips both backup
        // reminders for that session.
        if (sessionCount == 13) {
            app.loaded = true;
        }
        else if (!app.hasBackupType((byte) 2)
                && !app.hasBackupType((byte) 8)
                && !app.hasBackupType((byte) 4)) {
            // Reached when none of backup types 2, 8 and 4 is set.
            AppLog.addLogMessage("No backups enabled - "+app.getBackupReminderTime());
            // remind at most once every 60 days
            if ((app.getBackupReminderTime() == 0
                    || app.getBackupReminderTime() + (60 * 60 * 24 * 60) < (System.currentTimeMillis() / 1000)
                    )) {
                app.setBackupReminderTime(System.currentTimeMillis() / 1000);
                AnalyticsEvents.logEvent(this, AnalyticsEvents.BACKUP_REMINDER);
                AppLog.addLogMessage("Showing notification to enable backups.");
                dialogHelper.enqueue((byte) 1, "Reminder", "You have not enabled any backups. Please enable at least one from settings page!!", "","");
            }
        }
        else if (!app.hasBackupType((byte) 2) && !app.hasBackupType((byte) 8)) {
            // Reached only when type 4 is set, since the previous branch covers all three missing;
            // it shares the reminder timestamp with that branch, so both reminders together keep
            // one interval of 5,184,000 seconds.
            AppLog.addLogMessage("No remote backups enabled"+(-app.getBackupReminderTime()));
            if ((app.getBackupReminderTime() == 0
                    || app.getBackupReminderTime() + (60 * 60 * 24 * 60) < (System.currentTimeMillis() / 1000)
                    )) {
                app.setBackupReminderTime(System.currentTimeMillis() / 1000);
                AnalyticsEvents.logEvent(this, AnalyticsEvents.BACKUP_REMINDER);
                AppLog.addLogMessage("Showing notification to enable backups.");
                dialogHelper.enqueue((byte) 1, "Reminder", "You have only enabled backups to phone storage. Enabling at-least one remote backup like dropbox or premium backup for easy recovery or transfer to another phone", "","");
            }
        }
        AppUtils.initialize();
        // Runs after the reminder checks, so a type 8 that is removed here was still counted as
        // enabled by them in this session.
        clearInvalidAuthToken();
        rowId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?(savedInstanceState==null ? null : savedInstanceState.getSerializable("_id", Long.class)) :(savedInstanceState==null ? null : (Long) savedInstanceState.getSerializable("_id"));
        if (rowId == null) {
            Bundle extras = getIntent().getExtras();
            // A missing extra reads as 0 rather than null, which the later > 0 checks treat as no
            // note.
            rowId = extras != null ? extras.getLong("_id") : null;
        }
        AppLog.addLogMessage("Shutdown status - "+this.app.shuttingDown);
        // Returns before the ad load and back callback are set up, so a shutting-down instance
        // never records back presses.
        if (app.shuttingDown) {
            finish();
            return;
        }
        Boolean exitRequest = getIntent().getBooleanExtra("exit", false);
        // Unlike the shutdown case there is no return, so the ad load and back callback below
        // still run while the activity finishes.
        if (exitRequest) {
            finish();
        }
        Random r = new Random();

        // Gives 1, 2 or 3 with equal chance, so an eligible session loads an ad about one time in
        // three.
        int frequency = (r.nextInt(3) + 1);
        if(app.isAdEligible() && frequency == 2) {
            AppLog.addLogMessage("Loading interstitial");
            InterstitialAd.load(this, this.getResources().getString(R.string.benterstitial),
                    new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            // Only stored here; it is shown from onNewIntent when the app is
                            // shutting down.
                            BareBackground.this.interstitialAd = interstitialAd;
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                        }
                    });
        }

        // An enabled callback, so back presses skip the default back handling and only set the
        // flag the onResume threads check.
        this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backPressed = true;
            }
        });

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets shared app state so the next launch does not see a stale shutdown flag, pending
        // note id or running backup types.
        app.shuttingDown = false;
        app.setPendingNoteId(-1L);
        app.setBackupPending(false);
        app.setRunningBackupTypes((byte)0);
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLog.addLogMessage("Got new intent in barebackground in barebackground");
        // While shutting down, the preloaded ad is shown instead of finishing, and without one the
        // activity just finishes; either way this intent's other extras are ignored.
        if(app.shuttingDown) {
            if (interstitialAd != null) {
                AppLog.addLogMessage("Showing interstitial");
                interstitialAd.show(this);
            } else {
                finish();
            }

            return;
        }
        Boolean exitRequest = intent.getBooleanExtra("exit", false);
        if (exitRequest) {
            finish();
        }
        // Only a positive id replaces rowId; a missing extra defaults to -1 and leaves the current
        // value in place.
        if(intent.getLongExtra("_id",-1) > 0){
            rowId = intent.getLongExtra("_id", -1);
        }
        if(intent.getStringExtra("oldTop") != null) {
            // Stored in app state, where onResume reads it back through getOldTop.
            app.setOldTop(intent.getStringExtra("oldTop"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so a later resume with no new intent starts the next screen without a note id.
        rowId = null;
    }

    @Override
    public void onResume() {
        boolean bypassPassProtection = false;
        String oldTop = app.getOldTop();
        AppLog.addLogMessage("BareBackground OldTop - "+oldTop);
        // The bypass needs a positive note id, a non-empty previous screen that is none of the
        // four security activities, and an unlocked app; otherwise the protection-mode routing
        // below decides.
        if(this.rowId != null && this.rowId > 0 && !oldTop.isEmpty() && !oldTop.equals(PasswordInput.class.getName()) && !oldTop.equals(LockPatternActivity.class.getName()) && !oldTop.equals(PinInput.class.getName()) && !oldTop.equals(SecurityInitiator.class.getName())){
            //check is it unlocked
            if(app.isUnlocked()) {
                AppLog.addLogMessage("Got new intent for unlocked application. Bypassing security");
                bypassPassProtection = true;
            }
        }
        super.onResume();
        // Backup actions 1 and 4 are started on every resume, before the shutdown check.
        SecServerBackupService.startBackupAction(this, app, 1);
        SecServerBackupService.startBackupAction(this, app, 4);
        if(app.shuttingDown) {
            finish();
            return;
        }
        // The id is handed over through setPendingNoteId before Secnotes starts.
        if(this.rowId != null && this.rowId > 0 && bypassPassProtection){
            AppLog.addLogMessage("Starting secnotes directly because secChecked is true");
            this.app.setPendingNoteId(this.rowId);
            this.startActivity(new Intent(this, Secnotes.class));
            return;
        }
        // Protection modes 1 and 2 open Secnotes without SecurityInitiator; every other mode goes
        // through SecurityInitiator.
        if (app.getProtectionMode() == 1 || app.getProtectionMode() == 2) {
            AppLog.addLogMessage("Starting secnotes directly of protected mode");
            // The launch runs on a new thread that reads backPressed and rowId when it runs, not
            // when it is created, so a back press recorded before then cancels it; exceptions are
            // logged rather than thrown.
            new Thread(() -> {
                try {
                    AppLog.addLogMessage("Starting secnotes for special protection mode from onresume of barebackround");
                    if (!backPressed) {
                        Intent intent = new Intent(BareBackground.this, Secnotes.class);
                        if (rowId != null && rowId > 0) {
                            BareBackground.this.app.setPendingNoteId(rowId);
                        }
                        BareBackground.this.startActivity(intent);
                    }
                } catch (Exception e) {
                    AppLog.addException(e);
                }
            }).start();
        } else {
            new Thread(() -> {
                try {
                    AppLog.addLogMessage("Starting security initiator from onresume of barebackround");
                    if (!backPressed) {
                        Intent intent = new Intent(BareBackground.this, SecurityInitiator.class);
                        if (rowId != null && rowId > 0) {
                            BareBackground.this.app.setPendingNoteId(rowId);
                        }
                        BareBackground.this.startActivity(intent);
                    }
                } catch (Exception e) {
                    AppLog.addException(e);
                }
            }).start();
        }
    }
}
