/*
 * Handles incoming Firebase Cloud Messaging data messages and token refreshes for the notes
 * backup. Each data payload is dispatched on its "action" key. "refreshnote", "deletenote" and
 * "unsharednote" start a backup action through SecServerBackupService, and "sharednote" and
 * "unsharednote" queue a notification. A refreshed token is stored on the application object first
 * and then sent to the server. That order matters because the send reads the stored value. Any
 * exception while handling a payload is logged and swallowed.
 */
package com.zenratro.secnotes.backups;

import app.notes.data.AnalyticsEvents;
import app.notes.data.NoteRepository;
import app.notify.NotificationQueue;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenratro.secnotes.SecnotesApplication;
import com.zenratro.secnotes.utils.AppLog;

import java.util.Map;

public class SecFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Logs the token argument but sends the token stored on the application object, so the caller
     * must store the new token before calling this.
     */
    private void sendTokenToServer(final String fcmToken) {
        AppLog.addLogMessage("Firebase token - " + fcmToken);
        SecnotesApplication app = (SecnotesApplication)this.getApplication();
        SecServerBackupService.saveAndSync(this, "savefirebasetoken", app.getFirebaseToken());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLog.addLogMessage("Got firebase message");
        AppLog.addLogMessage("From: " + remoteMessage.getFrom());
        NoteRepository dbHelper = NoteRepository.getInstance(this);
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            try {
                AppLog.addLogMessage("Message data payload: " + remoteMessage.getData());
                Map<String, String> data = remoteMessage.getData();
                // An action that is missing or matches none of the four keywords falls through
                // every branch and does nothing.
                if("refreshnote".equals(data.get("action"))) {
                    // A lookup result above zero means a local note has this uuid; that note is
                    // marked modified with the "refresh" reason before backup action 4 runs,
                    // otherwise backup action 2 runs.
                    long localNoteId = dbHelper.getIdByUuid(data.get("uuid"));
                    if(localNoteId > 0) {
                        dbHelper.markModified(localNoteId, data.get("uuid"), "refresh");
                        SecServerBackupService.startBackupAction(this, (SecnotesApplication) this.getApplication(), 4);
                    } else {
                        // No local note with this uuid
                        SecServerBackupService.startBackupAction(this, (SecnotesApplication) this.getApplication(), 2);
                    }
                } else if("deletenote".equals(data.get("action"))) {
                    SecServerBackupService.startBackupAction(this, (SecnotesApplication) this.getApplication(), 2);
                } else if("sharednote".equals(data.get("action"))) {
                    NotificationQueue notificationQueue = new NotificationQueue(this.getApplicationContext());
                    // Type 5 is given the sharer, uuid and title in that order.
                    notificationQueue.enqueue((byte) 5, "New shared note", data.get("sharer"),
                            data.get("uuid"), data.get("title"));
                } else if("unsharednote".equals(data.get("action"))) {
                    SecServerBackupService.startBackupAction(this, (SecnotesApplication) this.getApplication(), 2);
                    NotificationQueue notificationQueue = new NotificationQueue(this.getApplicationContext());
                    // Type 6 passes the title before the sharer and an empty last argument, so
                    // argument order differs between the two notification types.
                    notificationQueue.enqueue((byte) 6, "A note is Un-shared from you!", data.get("title"),
                            data.get("sharer"), "");
                }
            } catch (Exception ex) {
                // Any failure in the branches above, such as a bad uuid lookup, ends up only in
                // the log and does not reach the messaging service.
                AppLog.addException(ex);
            }
        }
    }

    // Receives a refreshed messaging token
    @Override
    public void onNewToken(String refreshedToken) {
        AppLog.addLogMessage("Refreshed token: " + refreshedToken);
        SecnotesApplication app = (SecnotesApplication)this.getApplication();
        // Stored before sendTokenToServer runs, because that method reads the token back from the
        // application object.
        app.setFirebaseToken(refreshedToken);
        AnalyticsEvents.logEvent(this, AnalyticsEvents.TOKEN_REFRESHED);
        sendTokenToServer(refreshedToken);
    }
}
