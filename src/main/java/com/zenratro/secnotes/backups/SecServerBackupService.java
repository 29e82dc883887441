/*
 * Runs the app's server backup and sync work as a started Android service that feeds numbered
 * actions, one at a time, to a single background handler thread. Static helpers check the pause
 * flag and backup settings, then send an intent whose "ACTION" extra onStartCommand turns into a
 * queued message. The handler runs the matching BackupSync step. Action 20 brings a reply
 * Messenger: the service drops queued work, replies with arg1 set to 1 and stops, waiting for a
 * running step to finish first. Bound callers use LocalBinder to read the status LiveData and to
 * set the pause and running flags.
 */
package com.zenratro.secnotes.backups;

import app.notes.data.NoteRepository;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import androidx.lifecycle.MutableLiveData;

import com.zenratro.secnotes.SecnotesApplication;
import com.zenratro.secnotes.utils.AppLog;

public class SecServerBackupService extends Service {
    private ServiceHandler serviceHandler;
    private SecnotesApplication application;
    private NoteRepository dbHelper;
    private Messenger replyHandler;
    private boolean hasReplyHandler = false;
    private boolean handling = false;
    private boolean stopScheduled = false;
    /**
     * Static so the static start helpers can see it without a service instance; once set, every
     * new request is dropped until resumeSync runs.
     */
    private static boolean paused = false;
    /**
     * Counts messages queued by onStartCommand and not yet finished by the handler; it goes up on
     * the main thread and down on the handler thread.
     */
    private byte pendingCount = 0;
    private boolean running = false;
    public MutableLiveData<BackupStatus> statuses;

    /**
     * Stores the action in the sync table, then starts action 4, which processes that table.
     * "retrievepromo" skips the premium and backup type 8 checks and passes isPromo so
     * startBackupService skips its check too; any other action is silently dropped unless both
     * checks pass.
     */
    public static void saveAndSync(Context context, String action, String data) {
        SecnotesApplication app = (SecnotesApplication)context.getApplicationContext();
        boolean isPromo = false;
        if(action.equals("retrievepromo")) {
            isPromo = true;
        } else {
            if(!app.isSecPremium() || !app.hasBackupType((byte) 8)) {
                return;
            }
        }
        NoteRepository dbHelper = NoteRepository.getInstance(context);
        dbHelper.addSyncAction(action, data);
        startBackupService(context, app, 4, isPromo);
    }

    public static void startBackupAction(Context context, SecnotesApplication app, int action) {
        startBackupService(context, app, action, false);
    }

    /**
     * Action 1 only keeps the service alive, so only the pause flag can block it; every other
     * action also needs backup type 8 unless it is a promo request.
     */
    public static void startBackupService(Context context, SecnotesApplication app, int action, boolean isPromo) {
        if(paused) {
            AppLog.addLogMessage("Pausing all new sync requests");
            return;
        }
        AppLog.addLogMessage("BKUP Starting backup service for action - " + action);
        if(action == 1) {
            Intent intent = new Intent(context, SecServerBackupService.class);
            intent.putExtra("ACTION", action);
            context.startService(intent);
            return;
        }
        if(!isPromo && !app.hasBackupType((byte) 8)) {
            AppLog.addLogMessage("BKUP: Skipping action " + action + " as backup not enabled");
            return;
        }
        AppLog.addLogMessage("Passwords - [hidden]");
        Intent intent = new Intent(context, SecServerBackupService.class);
        intent.putExtra("ACTION", action);
        context.startService(intent);
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
            handling = true;
            // A stop request arrived before this message ran, so the step is skipped, the stop is
            // answered and pendingCount still goes down for the consumed message.
            if(hasReplyHandler) {
                sendStopMessage();
                stopSelf();
                handling = false;
                pendingCount--;
                return;
            }
            // A fresh BackupSync per message, all sharing the repository, application and status
            // LiveData.
            BackupSync backupSync = new BackupSync(dbHelper, application, statuses);
            try {
                int action = msg.arg1;
                int startId = msg.arg2;

                // Action codes map to steps: 2 perform init sync, 3 start init sync, 4 process
                // sync table, 6 save value to server, 5 exit. Any other code, such as -1 from a
                // missing extra, does nothing but is still counted down.
                if(action == 2) {
                    backupSync.performInitSync();
                } else if(action == 3) {
                    backupSync.startInitSync();
                } else if(action == 4) {
                    backupSync.processSyncTable();
                } else if(action == 6) {
                    backupSync.saveSecValToServer();
                } else if(action == 5) {
                    AppLog.addLogMessage("BKUP: Stopping service for EXIT_AFTER_SYNC");
                    // stopSelf(startId) stops only if no newer start command arrived after this
                    // one, so later intents keep the service running.
                    stopSelf(startId);
                }
            } catch (Exception ex) {
                // Catching here keeps the handler thread alive and lets the counter below still be
                // decremented.
                AppLog.addException(ex);
            }
            pendingCount--;
            AppLog.addLogMessage("Messages in queue - " + pendingCount);
            // A stop request that came in while the step ran is answered here, after the step has
            // finished.
            if(hasReplyHandler) {
               sendStopMessage();
               handling = false;
                stopSelf();
            }
            handling = false;
        }
    }


    /**
     * Synchronized, with stopScheduled, so the reply goes out once per stop request even if both
     * threads call it; removing all messages drops queued actions.
     */
    private synchronized void sendStopMessage() {
        if(stopScheduled) {
            return;
        }
        stopScheduled = true;
        serviceHandler.removeCallbacksAndMessages(null);
        Message message = Message.obtain();
        message.arg1 = 1;
        try {
            replyHandler.send(message);
        } catch (RemoteException e) {
            AppLog.addException(e);
        }
    }

    public MutableLiveData<BackupStatus> getStatuses() {
        return statuses;
    }

    public boolean hasPendingMessages() {
        return (pendingCount != 0);
    }

    // A long local operation (restore, re-encryption) is running.
    public boolean isRunning() {
        return running;
    }

    public void setRunning() {
        running = true;
    }

    public void clearRunning() {
        running = false;
    }

    public void pauseSync() {
        paused = true;
    }

    public void resumeSync() {
        paused = false;
    }

    public class LocalBinder extends Binder {
        public SecServerBackupService getService() {
            return SecServerBackupService.this;
        }
    }
    
    IBinder binder = new LocalBinder();
    
    @Override
    public IBinder onBind(Intent intent) {
        //Intent is not relevant for backup service, hence ignoring it.
        return binder;
    }
    
    @Override
    public void onCreate() {
        // One background-priority thread makes all actions run in the order they were received,
        // never in parallel.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Looper thread with service messages. It will wait for messages.
        Looper serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
        application = (SecnotesApplication) this.getApplication();
        dbHelper = NoteRepository.getInstance(this);
        statuses = new MutableLiveData<>();
    }
    
    @Override
    public void onDestroy() {
        AppLog.addLogMessage("BKUP: Backup service was destroyed");
        // Quitting the looper discards any messages still queued.
        serviceHandler.getLooper().quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.addLogMessage("BKUP: From backup service onStartCommand");
        // Every start command clears the stop flags, so a new stop request, or normal work after
        // an earlier stop, starts from a clean state.
        hasReplyHandler = false;
        stopScheduled = false;
        if(intent != null) {
            // A missing extra gives -1, which is queued and ignored by the handler.
            int action = intent.getIntExtra("ACTION", -1);
            if(action == 1) {
                //Don't need to do anything here, just avoid exiting of service.
                AppLog.addLogMessage("BKUP: Skipping actions for start_idle");
            } else if(action == 20) {
                hasReplyHandler = true;
                replyHandler = intent.getParcelableExtra("handler");
                // When no step is running, the reply is sent at once; otherwise the handler sends
                // it after the current step.
                if(!handling) {
                    //Send immediate stop message
                    sendStopMessage();
                }
            } else if(action == 5) {
                Message msg = serviceHandler.obtainMessage();
                msg.arg1 = action;
                msg.arg2 = startId;
                AppLog.addLogMessage("BKUP: Got service action - " + msg.arg1);
                pendingCount++;
                serviceHandler.sendMessage(msg);
            } else {
                Message msg = serviceHandler.obtainMessage();
                msg.arg1 = action;
                msg.arg2 = startId;
                AppLog.addLogMessage("BKUP: Got service action - " + msg.arg1);
                pendingCount++;
                serviceHandler.sendMessage(msg);
            }
        }
        // START_STICKY lets the system restart the service with a null intent, which the null
        // check above ignores.
        return START_STICKY;
    }
}
