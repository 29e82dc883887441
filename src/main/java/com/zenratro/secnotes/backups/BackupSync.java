/*
 * Keeps this app's notes in step with a remote backup server through JSON HTTP calls, each sent
 * with the app's auth token. performInitSync compares the server's per-state version list with the
 * repository's sync status map, then uploads through saveNotesInServer and downloads through
 * getNotesFromServer. processSyncTable works through queued sync actions: note saves, refreshes
 * and deletes are flushed in groups, and other actions go straight to the promo, token and
 * recovery handlers. Note payloads are JSON keyed by uuid, Base64-encoded and then passed through
 * AppUtils.scramble, with each note re-encrypted under a random per-note key. Two pieces of state
 * are shared: the repository's sync uuid, which most server responses overwrite, and statusEvents,
 * which carries progress to observers.
 */
package com.zenratro.secnotes.backups;

import app.notes.data.AnalyticsEvents;
import app.notes.data.NoteRepository;

import android.database.Cursor;
import android.util.Base64;

import androidx.lifecycle.MutableLiveData;

import app.notify.NotificationQueue;

import app.notes.attachments.AttachmentCleaner;

import com.zenratro.secnotes.SecnotesApplication;
import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.CodecFactory;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.TextCodec;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs notes, the secval and pending sync actions with the backup server.
 */
public class BackupSync {
    /**
     * Source of local notes and of the pending sync queue, and the place where every download and
     * sync mark is written.
     */
    private final NoteRepository noteRepository;
    private final SecnotesApplication app;
    /**
     * Cleans or deletes a note's attachments by local note id after a download or a server-side
     * deletion.
     */
    private final AttachmentCleaner fileStore;
    /**
     * Read once at construction, so a later change in the application is not seen by this
     * instance. It is the codec key for notes whose seclevel is "protected".
     */
    private final String appSecVal;
    /**
     * appSecVal encrypted with itself as both key and value. This form is sent to the server, and
     * performInitSync decrypts the server's copy with appSecVal to compare it.
     */
    private final String backupSecVal;
    private final int secType;
    /**
     * Updated only through postValue, which LiveData allows from a background thread.
     */
    private final MutableLiveData<BackupStatus> statusEvents;

    /**
     * Both secret values are derived here from the application, so a new instance is needed to
     * pick up a changed security value or type.
     */
    BackupSync(NoteRepository noteRepository, SecnotesApplication app, MutableLiveData<BackupStatus> statusEvents) {
        this.noteRepository = noteRepository;
        this.app = app;
        this.appSecVal = app.getSecValue();
        this.backupSecVal = AppUtils.encryptValue((byte)2, this.appSecVal, this.appSecVal);
        this.secType = app.getSecurityType();
        this.statusEvents = statusEvents;
        this.fileStore = new AttachmentCleaner(app.getApplicationContext());
        AppLog.addLogMessage("BKUP: ssecval set");
        AppLog.addLogMessage("BKUP: bksecval - " + this.backupSecVal);
        AppLog.addLogMessage("BKUP: sectype - " + this.secType);
    }

    /**
     * Handles a "retrievepromo" queue entry whose id is the sync row. On a "success" status the
     * row is deleted before the expiry check, so an expired code is not retried. A null response
     * leaves the row in place for the next processSyncTable pass.
     */
    public void activatePromo(long id, String promoCode) throws JSONException {
        JSONObject post = new JSONObject();
        post.put("promocode", promoCode);
        AppLog.addLogMessage("BKUP: Retrieving promo code details");
        JSONObject response = AppUtils.postJson(AppUtils.apiUrl("/auth/getpromodata/"), this.app.getAuthToken(), post);
        if (response == null) {
            AppLog.addLogMessage("BKUP: got null response!");
        } else {
            AppLog.addLogMessage("BKUP: Got server response - " + response.toString());
            if (response.getString("status").equals("success")) {
                this.noteRepository.deleteSyncEntry(id);
                long startTime = response.getJSONObject("data").getLong("starttime");
                long endTime = response.getJSONObject("data").getLong("endtime");
                // Server times are in seconds, so the current time is divided down to match. For
                // example, endTime 150 against a current 100 activates the promo, while endTime 90
                // takes the expired branch.
                if (endTime > System.currentTimeMillis() / 1000L) {
                    // The promo window is stored as the start time in last-backup time and the end
                    // time in last-sync time.
                    this.app.setLastBackupTime(startTime);
                    this.app.setLastSyncTime(endTime);
                    AnalyticsEvents.logEvent(this.app.getApplicationContext(), AnalyticsEvents.PROMO_START);
                    AnalyticsEvents.logEvent(this.app.getApplicationContext(), AnalyticsEvents.PROMO_END);
                    this.app.setFullPremium(true);
                    AnalyticsEvents.logEvent(this.app.getApplicationContext(), AnalyticsEvents.FULL_PREMIUM);
                    this.app.setSecPremium(true);
                    AnalyticsEvents.logEvent(this.app.getApplicationContext(), AnalyticsEvents.SEC_PREMIUM);
                    this.app.addBackupType((byte)8);
                    AnalyticsEvents.logEvent(this.app.getApplicationContext(), AnalyticsEvents.BACKUP_TYPE);
                    // endTime is multiplied back to milliseconds for Date and formatted in the
                    // device locale for the notification text.
                    String readableName = (new SimpleDateFormat("MMM d, yyyy", Locale.getDefault())).format(new Date(endTime * 1000L));
                    // Observers are told before the notification is queued.
                    this.statusEvents.postValue(new BackupStatus("promoactivated"));
                    (new NotificationQueue(this.app.getApplicationContext())).enqueue((byte)1, "Congrats!!", "Your promo code is activated and is valid till " + readableName + ".", "", "");
                } else {
                    (new NotificationQueue(this.app.getApplicationContext())).enqueue((byte)3, "", "Promo code is expired!!!", "", "");
                    // The message is written to the log only; no status event is posted for an
                    // expired code.
                    AppLog.addLogMessage("Comp sec premium start date is older than a year");
                }

            }
        }
    }

    /**
     * Sends the uuids as keys of a JSON object with empty values, encoded the same way as note
     * payloads. It returns false only on a null response. Any non-null response counts as done,
     * whatever its status.
     */
    public boolean deleteNotesOnServer(ArrayList<String> uuidsToRemove) throws JSONException {
        JSONObject jsUuids = new JSONObject();
        Iterator uuidIterator = uuidsToRemove.iterator();

        while(uuidIterator.hasNext()) {
            String uuid = (String)uuidIterator.next();
            jsUuids.put(uuid, "");
        }

        // Base64.DEFAULT output may contain line breaks, and scramble receives the encoded text
        // unchanged.
        String noteBase64 = Base64.encodeToString(jsUuids.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        String ciphertext = AppUtils.scramble(noteBase64);
        JSONObject post = new JSONObject();
        post.put("notes", ciphertext);
        post.put("sectype", this.secType);
        post.put("secval", this.backupSecVal);
        post.put("firebasetoken", this.app.getFirebaseToken());
        AppLog.addLogMessage("BKUP: Deleting notes from server - " + post.toString());
        JSONObject response = AppUtils.postJson(AppUtils.apiUrl("/app/delete/"), this.app.getAuthToken(), post);
        if (response == null) {
            AppLog.addLogMessage("BKUP: got null response!");
            return false;
        } else {
            AppLog.addLogMessage("BKUP: Got server response - " + response.toString());
            // Every requested uuid is marked synced once any response arrives, without checking a
            // status field.
            Iterator syncedIterator = uuidsToRemove.iterator();

            while(syncedIterator.hasNext()) {
                String uuid = (String)syncedIterator.next();
                this.noteRepository.markSynced(uuid);
            }

            // response.get throws a JSONException if "data" is absent. The returned sync uuid is
            // adopted so the next init sync can match it.
            if (((JSONObject)response.get("data")).has("sync_uuid")) {
                String serverSyncUuid = ((JSONObject)response.get("data")).getString("sync_uuid");
                AppLog.addLogMessage("Setting sync_uuid in app - " + serverSyncUuid);
                this.noteRepository.setSyncUuid(serverSyncUuid);
            }

            return true;
        }
    }

    /**
     * Maps the boolean outcome to a status event. This is posted in addition to any status
     * performInitSync has already posted.
     */
    public void startInitSync() throws JSONException {
        if (this.performInitSync()) {
            this.statusEvents.postValue(new BackupStatus("backupinitsyncsuc"));
        } else {
            this.statusEvents.postValue(new BackupStatus("backupinitsyncdif"));
        }

    }

    /**
     * Returns false when the network is unavailable, when a fetch fails, or when the server's sync
     * uuid equals the local one. Otherwise it reconciles every note and returns true. The secval
     * check always runs before the sync uuid comparison, so a changed secval is pushed even when
     * no notes differ.
     */
    public boolean performInitSync() throws JSONException {
        AppLog.addLogMessage("Starting init sync");
        if (AppUtils.isNetworkUnavailable(this.app.getApplicationContext())) {
            AppLog.addLogMessage("BKUP: Network not available, skipping sync");
            return false;
        } else {
            JSONObject syncData = AppUtils.getJson(AppUtils.apiUrl("/app/getsyncid/"), this.app.getAuthToken());
            if (syncData == null) {
                AppLog.onCheckFailed("BKUP: Could not fetch sync uuid");
                this.statusEvents.postValue(new BackupStatus("initsyncfailed"));
                return false;
            } else {
                AppLog.addLogMessage(syncData.toString());
                AppLog.addLogMessage("this .bksecval - " + this.backupSecVal);
                AppLog.addLogMessage("Syncdata secval - " + syncData.getString("secval"));
                AppLog.addLogMessage("this .sectype - " + this.secType);
                AppLog.addLogMessage("Syncdata sectype - " + syncData.getInt("sectype"));
                // Starts as an empty string so that a null secval or a failed decryption fails the
                // comparison below and forces saveSecValToServer.
                String serverValueOfSecVal = "";

                try {
                    if (!syncData.isNull("secval")) {
                        serverValueOfSecVal = AppUtils.decryptValue((byte)2, syncData.getString("secval"), this.appSecVal);
                    }
                } catch (Exception ex) {
                    AppLog.addException(ex);
                }

                // The secval and the security type must both match; a difference in either one
                // re-uploads both.
                if (serverValueOfSecVal.equals(this.appSecVal) && this.secType == syncData.getInt("sectype")) {
                    AppLog.addLogMessage("Skipping secval sync to server as both are same");
                } else {
                    this.saveSecValToServer();
                }

                AppLog.addLogMessage("BKUP: Sync uuids  - server:" + syncData.getString("sync_uuid") + " - app:" + this.noteRepository.getSyncUuid());
                // An equal sync uuid means nothing has changed on the server since this app last
                // synced. The method then stops early with an "initsyncfailed" status and returns
                // false.
                if (syncData.getString("sync_uuid").equals(this.noteRepository.getSyncUuid())) {
                    AppLog.addLogMessage("BKUP: Sync uuid matches, no init sync needed");
                    this.statusEvents.postValue(new BackupStatus("initsyncfailed"));
                    return false;
                } else {
                    JSONObject serverData = AppUtils.getJson(AppUtils.apiUrl("/app/list/"), this.app.getAuthToken());
                    if (serverData == null) {
                        AppLog.onCheckFailed("BKUP: Could not fetch sync metadata");
                        this.statusEvents.postValue(new BackupStatus("initsyncfailed"));
                        return false;
                    } else {
                        AppLog.addLogMessage("BKUP: received server metadata - " + serverData.toString());
                        // Maps each state name to a map of uuid to a field map. Each field map
                        // must hold an Integer "server_version" and a String "type".
                        HashMap<String, HashMap<String, HashMap<String, Object>>> currentNotes = this.noteRepository.getSyncStatusMap();
                        AppLog.addLogMessage("BKUP: current notes - " + currentNotes.toString());
                        JSONObject data = serverData.getJSONObject("notes");
                        HashMap<String, String> notesToGet = new HashMap();
                        HashMap<String, String> notesToSave = new HashMap();
                        // Each of these three states must exist both in the server's "notes"
                        // object and in the local map; a missing one throws on lookup or
                        // dereference.
                        String[] states = new String[]{"normal", "archived", "deleted"};
                        int stateCount = states.length;

                        int stateIndex;
                        String state;
                        JSONObject stateMetadata;
                        HashMap currentNotesInState;
                        Iterator keysOfStateServer;
                        String uuid;
                        // Compare server versions with app versions per state to decide what to fetch and what to upload
                        for(stateIndex = 0; stateIndex < stateCount; ++stateIndex) {
                            state = states[stateIndex];
                            stateMetadata = data.getJSONObject(state);
                            currentNotesInState = currentNotes.get(state);
                            keysOfStateServer = stateMetadata.keys();

                            while(keysOfStateServer.hasNext()) {
                                uuid = (String)keysOfStateServer.next();
                                if (!currentNotesInState.containsKey(uuid)) {
                                    notesToGet.put(uuid, stateMetadata.getJSONObject(uuid).getString("type"));
                                } else {
                                    int versSer = stateMetadata.getJSONObject(uuid).getInt("server_version");
                                    HashMap currentNotesApp = (HashMap)currentNotesInState.get(uuid);
                                    Objects.requireNonNull(currentNotesApp);
                                    // Unboxing throws if the local map stores no "server_version"
                                    // for this uuid.
                                    int versApp = (Integer)currentNotesApp.get("server_version");
                                    if (versSer > versApp) {
                                        notesToGet.put(uuid, stateMetadata.getJSONObject(uuid).getString("type"));
                                    }
                                }
                            }

                            Iterator appKeys = currentNotesInState.keySet().iterator();

                            while(appKeys.hasNext()) {
                                uuid = (String)appKeys.next();
                                if (!stateMetadata.has(uuid)) {
                                    notesToSave.put(uuid, (String)((HashMap)currentNotesInState.get(uuid)).get("type"));
                                } else {
                                    int versApp = (Integer)((HashMap)currentNotesInState.get(uuid)).get("server_version");
                                    int versSer = stateMetadata.getJSONObject(uuid).getInt("server_version");
                                    if (versApp > versSer) {
                                        notesToSave.put(uuid, (String)((HashMap)currentNotesInState.get(uuid)).get("type"));
                                    }
                                }
                            }
                        }

                        // Uploads run before downloads. saveNotesInServer can itself fetch notes
                        // that the server reports as newer.
                        if (!notesToSave.isEmpty()) {
                            this.saveNotesInServer(notesToSave);
                        } else {
                            AppLog.addLogMessage("BKUP: No notes to save to server");
                        }

                        if (!notesToGet.isEmpty()) {
                            this.getNotesFromServer(notesToGet);
                        } else {
                            AppLog.addLogMessage("BKUP: No notes to add/update from server");
                        }

                        // The server's sync uuid is adopted directly only when nothing differed.
                        // Otherwise the upload and download calls take it from their own
                        // responses.
                        if (notesToGet.isEmpty() && notesToSave.isEmpty()) {
                            this.noteRepository.setSyncUuid(syncData.getString("sync_uuid"));
                        }

                        this.statusEvents.postValue(new BackupStatus("initsyncsuccess"));
                        return true;
                    }
                }
            }
        }
    }

    /**
     * Fetches the given uuids, where each value is a type and "folder" is singled out. Each note
     * is decrypted with the key sent alongside it, re-encrypted with the local key and then
     * inserted or updated. The caller's map is cleared, which empties the map that
     * processSyncTable and saveNotesInServer pass in.
     */
    public void getNotesFromServer(HashMap<String, String> notesToGet) throws JSONException {
        AppLog.addLogMessage("BKUP: From getNotesFromServer");
        HashMap<String, String> notesParentMapping = new HashMap();
        ArrayList<String> folderUuids = new ArrayList();
        ArrayList<String> notesUuids = new ArrayList();
        for (Map.Entry<String, String> entry : notesToGet.entrySet()) {
            String uuid = entry.getKey();
            if (entry.getValue().equals("folder")) {
                folderUuids.add(uuid);
            } else {
                notesUuids.add(uuid);
            }
        }

        notesToGet.clear();

        // All folders are fetched first in one request, then notes in batches of 5
        while(!notesUuids.isEmpty() || !folderUuids.isEmpty()) {
            JSONObject jsUuids = new JSONObject();
            if (folderUuids.isEmpty()) {
                for(int noteCount = 0; noteCount < 5; ++noteCount) {
                    jsUuids.put(notesUuids.remove(0), "");
                    // The break keeps remove(0) from running on an empty list when fewer than five
                    // notes remain.
                    if (notesUuids.isEmpty()) {
                        break;
                    }
                }
            } else {

                for (String folderUuid : folderUuids) {
                    jsUuids.put(folderUuid, "");
                }
                folderUuids.clear();
            }

            String noteBase64 = Base64.encodeToString(jsUuids.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            String ciphertext = AppUtils.scramble(noteBase64);
            JSONObject post = new JSONObject();
            post.put("notes", ciphertext);
            AppLog.addLogMessage("BKUP: Getting notes from server - " + post.toString());
            JSONObject response = AppUtils.postJson(AppUtils.apiUrl("/app/fetchnotes/"), this.app.getAuthToken(), post);
            if (response == null) {
                AppLog.addLogMessage("BKUP: Error from server request");
                // Returning here abandons the remaining uuids. Notes stored by earlier requests
                // stay stored and marked synced.
                return;
            }

            // The response is passed through the same scramble call and Base64 decoding, mirroring
            // how the request was encoded.
            String decryptedNotes = AppUtils.scramble(((JSONObject)response.get("data")).getString("notes"));
            JSONObject notesArr = new JSONObject(new String(Base64.decode(decryptedNotes, Base64.DEFAULT), StandardCharsets.UTF_8));
            Iterator noteKeys = notesArr.keys();

            while(noteKeys.hasNext()) {
                String uuid = (String)noteKeys.next();
                JSONObject note = notesArr.getJSONObject(uuid);
                long noteId = this.noteRepository.getIdByUuid(uuid);
                AppLog.addLogMessage("BKUP: Got note for " + uuid + " - " + noteId);
                boolean locked = note.getBoolean("protected");
                String title = note.getString("title");
                String ciph = note.getString("integrity");
                // "integrity" carries the per-note key that saveNotesInServer generated, so the
                // server copy of the title and body decrypts with it.
                TextCodec cipher = (new CodecFactory()).createCodec((byte)2, ciph);
                AppLog.addLogMessage("BKUP: html title - " + cipher.decrypt(title));
                // The decrypted title is turned into plain display text, and a line break at its
                // end is removed to give the stored raw title.
                String rawTitle = AppUtils.toDisplayText(cipher.decrypt(title)).toString().replaceAll("[\n\r]$", "");
                AppLog.addLogMessage("BKUP: rawTitle - " + rawTitle);
                // Despite its name, encHtmlTitle holds the decrypted note body. That plain body is
                // also what the md5 below is computed from.
                String encHtmlTitle = cipher.decrypt(note.getString("note"));
                ciph = "nopassword";
                if (locked) {
                    ciph = this.appSecVal;
                }

                // Re-encrypts with the same rule saveNotesInServer uses to decrypt: appSecVal for
                // protected notes and "nopassword" otherwise.
                cipher = (new CodecFactory()).createCodec((byte)2, ciph);
                String decTitle = cipher.encrypt(rawTitle);
                String decHtmlTitle = cipher.encrypt(encHtmlTitle);
                String flags = note.getString("flags");
                // An empty flags string is stored as "0".
                if (flags.isEmpty()) {
                    flags = "0";
                }

                int shared = note.getInt("shared");
                String seclevel;
                // A local id of 0 means no local row has this uuid, so the note is inserted.
                // Otherwise the existing row is updated with the server's version numbers.
                if (noteId != 0L) {
                    seclevel = "unprotected";
                    if (locked) {
                        seclevel = "protected";
                    }

                    this.noteRepository.updateNoteWithVersions(noteId, decTitle, rawTitle, decHtmlTitle, AppUtils.md5(encHtmlTitle), flags, note.getString("status"), seclevel, note.getInt("version"), note.getInt("server_version"));
                } else {
                    seclevel = "unprotected";
                    if (locked) {
                        seclevel = "protected";
                    }

                    // The parent is inserted as 0 and set afterwards by uuid. That way a parent
                    // that arrives later in the same response is already stored when it is looked
                    // up.
                    noteId = this.noteRepository.insertNote(note.getString("type"), decTitle, rawTitle, decHtmlTitle, Long.toString(note.getLong("viewed_at")), Long.toString(note.getLong("created_at")), Long.toString(note.getLong("updated_at")), AppUtils.md5(encHtmlTitle), flags, note.getString("status"), seclevel, 0L, uuid, note.getInt("version"), note.getInt("server_version"), shared);
                }

                this.noteRepository.setNotePosition(noteId, note.getInt("position"));
                this.statusEvents.postValue(new BackupStatus("notesynced", rawTitle));
                this.noteRepository.markSynced(uuid);

                try {
                    // An attachment cleanup failure is logged and does not stop the rest of the
                    // batch.
                    this.fileStore.clean(noteId);
                } catch (Exception ex) {
                    AppLog.addException(ex);
                }

                notesParentMapping.put(uuid, note.getString("parent"));
            }

            // Parent links are applied only after the whole response has been stored.
            for (Map.Entry<String, String> parentEntry : notesParentMapping.entrySet()) {
                String uuid = parentEntry.getKey();
                String parentUuid = parentEntry.getValue();
                AppLog.addLogMessage("BKUP: Setting parent note for " + uuid + " to " + parentUuid);
                this.noteRepository.setParentByUuid(uuid, parentUuid);
            }

            notesParentMapping.clear();
            if (((JSONObject)response.get("data")).has("sync_uuid")) {
                String serverSyncUuid = ((JSONObject)response.get("data")).getString("sync_uuid");
                AppLog.addLogMessage("Setting sync_uuid in app - " + serverSyncUuid);
                this.noteRepository.setSyncUuid(serverSyncUuid);
            }

            // Posted once per request, after the notes from that request have been stored.
            this.statusEvents.postValue(new BackupStatus("updatedinapp"));
        }

    }

    /**
     * Works through queued actions keyed by sync row id. Saves, refreshes and deletes are
     * collected and flushed, while other actions run immediately. Example with 45 entries: flushes
     * happen after entries 20, 40 and 45. Entries of every action type count toward those numbers,
     * including unknown actions, which are otherwise ignored.
     */
    public void processSyncTable() throws JSONException {
        AppLog.addLogMessage("BKUP: Procesing sync table");
        if (AppUtils.isNetworkUnavailable(this.app.getApplicationContext())) {
            AppLog.addLogMessage("BKUP: Network not available, skipping processSyncTable");
        } else {
            HashMap<Long, HashMap<String, String>> syncData = this.noteRepository.getPendingSyncActions();
            AppLog.addLogMessage("BKUP: syncData - " + syncData.toString());
            if (!syncData.isEmpty()) {
                int count = 0;
                HashMap<String, String> notesToSave = new HashMap();
                ArrayList<String> notesToDelete = new ArrayList();
                HashMap<String, String> notesNewerInServer = new HashMap();

                for(Iterator keyIterator = syncData.keySet().iterator(); keyIterator.hasNext(); ) {
                    Long key = (Long)keyIterator.next();
                    ++count;
                    // requireNonNull throws if a key has no field map. The same map is read three
                    // times for uuid, data and action.
                    HashMap<String, String> el = syncData.get(key);
                    Objects.requireNonNull(el);
                    String uuid = el.get("uuid");
                    el = syncData.get(key);
                    Objects.requireNonNull(el);
                    String data = el.get("data");
                    el = syncData.get(key);
                    Objects.requireNonNull(el);
                    String action = el.get("action");
                    if ("save".equals(action)) {
                        AppLog.addLogMessage("BKUP: Processing " + uuid + " - " + action);
                        // The stored type code is turned into the type name that saveNotesInServer
                        // and getNotesFromServer use to separate folders from notes.
                        notesToSave.put(uuid, AppUtils.typeFromCode(this.noteRepository.getTypeCodeByUuid(uuid)));
                    } else if ("refresh".equals(action)) {
                        AppLog.addLogMessage("BKUP: Processing " + uuid + " - " + action);
                        notesNewerInServer.put(uuid, AppUtils.typeFromCode(this.noteRepository.getTypeCodeByUuid(uuid)));
                    } else if ("delete".equals(action)) {
                        AppLog.addLogMessage("BKUP: Processing " + uuid + " - " + action);
                        notesToDelete.add(uuid);
                    } else if ("savepwdrecovery".equals(action)) {
                        AppLog.addLogMessage("BKUP: Processing psswd restore");
                        // data holds the recovery questions as JSON array text.
                        this.savePasswordRecovery(key, data);
                    } else if ("savefirebasetoken".equals(action)) {
                        AppLog.addLogMessage("BKUP: Processing firebase token");
                        this.saveFirebaseToken(key);
                    } else if ("retrievepromo".equals(action)) {
                        // For a promo entry, data holds the promo code.
                        this.activatePromo(key, data);
                    }

                    // Flush collected notes every 20 entries and after the last one
                    if (count % 20 == 0 || count == syncData.size()) {
                        if (!notesToSave.isEmpty()) {
                            AppLog.addLogMessage("BKUP: notesToSave - " + notesToSave.toString());
                            this.saveNotesInServer(notesToSave);
                        } else {
                            AppLog.addLogMessage("BKUP: No notes to save to server");
                        }

                        if (!notesToDelete.isEmpty()) {
                            AppLog.addLogMessage("BKUP: notesToDelete - " + notesToDelete.toString());
                            this.deleteNotesOnServer(notesToDelete);
                        } else {
                            AppLog.addLogMessage("BKUP: No notes to delete in server");
                        }

                        if (!notesNewerInServer.isEmpty()) {
                            AppLog.addLogMessage("BKUP: notesNewerInServer - " + notesNewerInServer.toString());
                            // getNotesFromServer clears this map itself, which is why it is not
                            // cleared below.
                            this.getNotesFromServer(notesNewerInServer);
                        } else {
                            AppLog.addLogMessage("BKUP: No notes to get from server");
                        }

                        notesToSave.clear();
                        // deleteNotesOnServer leaves its list untouched, so this clear keeps the
                        // next group from sending the same uuids again.
                        notesToDelete.clear();
                    }
                }
            }

        }
    }

    /**
     * Uploads the given uuids and clears the caller's map. It returns true when the map is empty
     * or every batch gets a response, and false at the first null response, leaving later batches
     * unsent. Each response may also report notes deleted on the server, which are removed
     * locally, or notes newer on the server, which are fetched.
     */
    public boolean saveNotesInServer(HashMap<String, String> notesToSave) throws JSONException {
        AppLog.addLogMessage("BKUP: saveNotesInServer - " + notesToSave.toString());
        if (notesToSave.isEmpty()) {
            return true;
        } else {
            ArrayList<String> notesInCurrentBatch = new ArrayList();
            ArrayList<String> folderUuids = new ArrayList();
            ArrayList<String> notesUuids = new ArrayList();
            JSONObject notes = null;
            // Set while folders are being drawn. It lets the check below send all folders as one
            // batch before any note.
            int folderFlag = 0;
            // False while uuids are still being added to the current batch, so the JSON object and
            // uuid list carry over between loop turns.
            boolean createNewMap = true;
            // The sum of encrypted body lengths in the current batch. Example with no folders:
            // bodies of 250000, 200000 and 10 characters send the first two together once 450000
            // reaches the limit, then send the third alone as the last note.
            int batchLength = 0;

            for (Map.Entry<String, String> entry : notesToSave.entrySet()) {
                String uuid = entry.getKey();
                if (entry.getValue().equals("folder")) {
                    folderUuids.add(uuid);
                } else {
                    notesUuids.add(uuid);
                }
            }

            notesToSave.clear();

            while(!folderUuids.isEmpty() || !notesUuids.isEmpty()) {
                if (createNewMap) {
                    notesInCurrentBatch.clear();
                    notes = new JSONObject();
                }

                String uuid = null;
                if (!folderUuids.isEmpty()) {
                    uuid = folderUuids.remove(0);
                    folderFlag = 1;
                } else {
                    uuid = notesUuids.remove(0);
                }

                notesInCurrentBatch.add(uuid);
                // If no row is found, the uuid still stays in the batch list and is later marked
                // synced, but it adds nothing to the payload.
                Cursor cursor = this.noteRepository.getNoteByUuid(uuid);
                if (cursor != null) {
                    cursor.moveToFirst();
                    JSONObject post = new JSONObject();
                    // The stored seclevel decides which local key decrypts the row, matching the
                    // rule getNotesFromServer uses when it writes notes.
                    boolean locked = cursor.getString(cursor.getColumnIndex("seclevel")).equals("protected");
                    String sec = "nopassword";
                    if (locked) {
                        sec = this.appSecVal;
                    }

                    TextCodec cipher = (new CodecFactory()).createCodec((byte)2, sec);
                    String decBody = cipher.decrypt(cursor.getString(cursor.getColumnIndex("body")));
                    String decTitle = cipher.decrypt(cursor.getString(cursor.getColumnIndex("title")));
                    AppLog.addLogMessage("BKUP: decrypted note " + uuid);
                    this.statusEvents.postValue(new BackupStatus("notesynced", decTitle));
                    // A fresh 8-character key is used for each note and sent as "integrity", so
                    // the server copy can be decrypted on fetch without the local key.
                    sec = AppUtils.randomString(8);
                    cipher = (new CodecFactory()).createCodec((byte)2, sec);
                    String encBody = cipher.encrypt(decBody);
                    String encTitle = cipher.encrypt(decTitle);
                    long parentId = cursor.getLong(cursor.getColumnIndex("parent"));
                    // Parent ids of zero or less are sent as the nil UUID string.
                    String parentUuid = parentId > 0L ? this.noteRepository.getUuid(parentId) : (new UUID(0L, 0L)).toString();
                    post.put("title", encTitle);
                    post.put("note", encBody);
                    post.put("integrity", sec);
                    post.put("protected", locked);
                    post.put("status", cursor.getString(cursor.getColumnIndex("status")));
                    post.put("type", cursor.getString(cursor.getColumnIndex("type")));
                    post.put("flags", cursor.getString(cursor.getColumnIndex("flags")));
                    post.put("position", cursor.getInt(cursor.getColumnIndex("position")));
                    post.put("parent", parentUuid);
                    post.put("version", cursor.getInt(cursor.getColumnIndex("version")));
                    post.put("server_version", cursor.getInt(cursor.getColumnIndex("serversion")));
                    // Timestamps are stored as strings in the row; a non-numeric value throws
                    // NumberFormatException.
                    post.put("created_at", Long.parseLong(cursor.getString(cursor.getColumnIndex("createdat"))));
                    post.put("updated_at", Long.parseLong(cursor.getString(cursor.getColumnIndex("updatedat"))));
                    post.put("viewed_at", Long.parseLong(cursor.getString(cursor.getColumnIndex("viewedat"))));
                    notes.put(uuid, post);
                    cursor.close();
                    batchLength += encBody.length();
                }

                // Folders are sent together in one batch; notes are batched until 400000 chars of body
                if (folderFlag != 0 && folderUuids.isEmpty()) {
                    folderFlag = 0;
                } else {
                    if (!folderUuids.isEmpty() || batchLength < 400000 && !notesUuids.isEmpty()) {
                        createNewMap = false;
                        continue;
                    }
                    // The counter is reset only when a note batch closes. A folder batch keeps its
                    // length, so folder bodies count toward the first note batch.
                    batchLength = 0;
                }

                AppLog.addLogMessage("BKUP: Notes to save to server in iteration - " + notesInCurrentBatch.toString());
                String noteBase64 = Base64.encodeToString(notes.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
                String ciphertext = AppUtils.scramble(noteBase64);
                JSONObject post = new JSONObject();
                post.put("notes", ciphertext);
                post.put("sectype", this.secType);
                post.put("secval", this.backupSecVal);
                post.put("firebasetoken", this.app.getFirebaseToken());
                AppLog.addLogMessage("BKUP: Saving notes to server - " + post.toString());
                JSONObject response = AppUtils.postJson(AppUtils.apiUrl("/app/save/"), this.app.getAuthToken(), post);
                if (response == null) {
                    AppLog.addLogMessage("BKUP: got null response!");
                    return false;
                }

                AppLog.addLogMessage("BKUP: Got server response - " + response.toString());
                String serverSyncUuid = null;
                if (((JSONObject)response.get("data")).has("sync_uuid")) {
                    serverSyncUuid = ((JSONObject)response.get("data")).getString("sync_uuid");
                    AppLog.addLogMessage("BKUP: Setting sync_uuid in app - " + serverSyncUuid);
                    this.noteRepository.setSyncUuid(serverSyncUuid);
                }

                // deleted collects uuids the server reports as deleted. newer maps uuids the
                // server holds in a newer version to their type.
                ArrayList deleted = new ArrayList();
                HashMap newer = new HashMap();
                JSONObject deletedObj;
                String deletedString;
                JSONObject ndata;
                if (((JSONObject)response.get("data")).has("deleted")) {
                    deletedString = ((JSONObject)response.get("data")).getString("deleted");
                    deletedObj = new JSONObject(new String(Base64.decode(AppUtils.scramble(deletedString), Base64.DEFAULT), StandardCharsets.UTF_8));
                    AppLog.addLogMessage("BKUP: deleted - " + deletedObj.toString());
                    Iterator iter = deletedObj.keys();

                    while(iter.hasNext()) {
                        deleted.add(iter.next());
                    }
                }

                if (((JSONObject)response.get("data")).has("newer")) {
                    deletedString = ((JSONObject)response.get("data")).getString("newer");
                    ndata = new JSONObject(new String(Base64.decode(AppUtils.scramble(deletedString), Base64.DEFAULT), StandardCharsets.UTF_8));
                    AppLog.addLogMessage("BKUP: newer - " + ndata.toString());
                    Iterator newerKeys = ndata.keys();

                    while(newerKeys.hasNext()) {
                        String newerUuid = (String)newerKeys.next();
                        newer.put(newerUuid, ndata.getJSONObject(newerUuid).getString("type"));
                    }
                }

                // Notes the server holds in a newer version are not marked synced here;
                // getNotesFromServer marks them once it has stored them.
                for (String iUuid : notesInCurrentBatch) {
                    if (!newer.containsKey(iUuid)) {
                        AppLog.addLogMessage("BKUP: Setting note synced to server for - " + iUuid);
                        this.noteRepository.markSynced(iUuid);
                    }
                }

                if (!deleted.isEmpty()) {
                    for (Object deletedItem : deleted) {
                        String deletedUuid = (String)deletedItem;
                        AppLog.addLogMessage("BKUP: Deleting note as deleted in server - " + deletedUuid);

                        try {
                            // The local id is looked up by uuid, so attachments must be deleted
                            // before deleteByUuid removes the row.
                            this.fileStore.deleteAttachments(this.noteRepository.getIdByUuid(deletedUuid));
                        } catch (Exception ex) {
                            AppLog.addException(ex);
                        }

                        this.noteRepository.deleteByUuid(deletedUuid);
                        this.noteRepository.markSynced(deletedUuid);
                    }

                    // Posted once per batch that had any deletions.
                    this.statusEvents.postValue(new BackupStatus("updatedinapp"));
                }

                if (!newer.isEmpty()) {
                    AppLog.addLogMessage("BKUP: There are newer notes to get from server - " + newer);
                    this.getNotesFromServer(newer);
                }

                // Makes the next turn start a fresh batch.
                createNewMap = true;
            }

            return true;
        }
    }

    /**
     * Sends the current token and deletes sync row id only on a "success" status. Any other
     * outcome leaves the row queued for a later pass.
     */
    public void saveFirebaseToken(long id) throws JSONException {
        String token = this.app.getFirebaseToken();
        JSONObject post = new JSONObject();
        post.put("token", token);
        AppLog.addLogMessage("BKUP: Saving firebase token to server - " + post.toString());
        JSONObject response = AppUtils.postJson(AppUtils.apiUrl("/auth/savefirebasetoken/"), this.app.getAuthToken(), post);
        if (response == null) {
            AppLog.addLogMessage("BKUP: got null response!");
        } else {
            AppLog.addLogMessage("BKUP: Got server response - " + response.toString());
            if (response.getString("status").equals("success")) {
                this.noteRepository.deleteSyncEntry(id);
            }

        }
    }

    /**
     * new JSONArray throws JSONException if questions is not array text, and that exception ends
     * the whole processSyncTable pass. On a non-success status a notification is queued and the
     * row is kept.
     */
    public void savePasswordRecovery(Long id, String questions) throws JSONException {
        JSONObject package_data = new JSONObject();
        package_data.put("data", new JSONArray(questions));
        JSONObject response = AppUtils.postJson(AppUtils.apiUrl("/app/saverecoverytext/"), this.app.getAuthToken(), package_data);
        if (response == null) {
            AppLog.addLogMessage("BKUP: got null response!");
        } else {
            AppLog.addLogMessage("BKUP: Got server response - " + response.toString());
            if (response.getString("status").equals("success")) {
                this.app.setRecoveryEnabled(true);
                AnalyticsEvents.logEvent(this.app.getApplicationContext(), AnalyticsEvents.RECOVERY_SAVED);
                this.noteRepository.deleteSyncEntry(id);
            } else {
                (new NotificationQueue(this.app.getApplicationContext())).enqueue((byte)3, "", "Could not sync password recovery data to server. Please check your network and try again!", "", "");
            }

        }
    }

    /**
     * Wraps the encrypted secval and the security type in the same Base64 and scramble encoding
     * used for notes, sent under "value". A sync uuid in the response is adopted.
     */
    public void saveSecValToServer() throws JSONException {
        JSONObject jsSecVal = new JSONObject();
        jsSecVal.put("secval", this.backupSecVal);
        jsSecVal.put("sectype", this.secType);
        String noteBase64 = Base64.encodeToString(jsSecVal.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        String ciphertext = AppUtils.scramble(noteBase64);
        JSONObject post = new JSONObject();
        post.put("value", ciphertext);
        AppLog.addLogMessage("BKUP: Saving secval to server - " + post.toString());
        JSONObject response = AppUtils.postJson(AppUtils.apiUrl("/app/savesec/"), this.app.getAuthToken(), post);
        if (response == null) {
            AppLog.addLogMessage("BKUP: got null response!");
        } else {
            AppLog.addLogMessage("BKUP: Got server response - " + response.toString());
            if (((JSONObject)response.get("data")).has("sync_uuid")) {
                String serverSyncUuid = ((JSONObject)response.get("data")).getString("sync_uuid");
                AppLog.addLogMessage("Setting sync_uuid in app - " + serverSyncUuid);
                this.noteRepository.setSyncUuid(serverSyncUuid);
            }

        }
    }
}
