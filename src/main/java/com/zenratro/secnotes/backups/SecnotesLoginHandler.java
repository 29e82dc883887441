/*
 * Activity opened from a view link that carries cloud-backup login results: an auth token, a
 * Base64-encoded key, the backup's security type and value, and an optional promo code. onCreate
 * only parses the link into fields. onResume first checks that the device's current security
 * matches the backup's and shows a mismatch message if it does not. Otherwise it stores the token
 * and key, resets local sync state, registers the messaging token and starts an initial sync.
 * Results of that sync arrive through onServiceStatus, which updates the screen or closes the
 * activity on success.
 */
package com.zenratro.secnotes.backups;

import app.notes.data.AnalyticsEvents;
import app.notes.data.NoteRepository;
import app.notes.list.BaseActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.AppUtils;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class SecnotesLoginHandler extends BaseActivity {

    // Defaults for a start without a link, or a link missing a parameter.
    private String encryptionKey = "";
    private String authToken = "";
    private String secType = "";
    private String secValue = "";
    /**
     * The literal "false" means no promo code; onResume compares against it to choose between
     * adding backup type 8 and fetching promo data.
     */
    private String promoCode = "false";

    @Override
    protected void onServiceStatus(BackupStatus status) {
       AppLog.addLogMessage("got service status change - " + status.status);
       switch(status.status) {
           case "notesynced":
               ((TextView)findViewById(R.id.syncmsg)).setText(status.message);
               break;
           // On this status the failure text replaces the message, the initsync view is shown and
           // its progress view is hidden.
           case "backupinitsyncdif":
               ((TextView)findViewById(R.id.syncmsg)).setText(R.string.initsync_fail);
               findViewById(R.id.initsync).setVisibility(View.VISIBLE);
               findViewById(R.id.initsyncprog).setVisibility(View.GONE);
               break;
           case "backupinitsyncsuc":
              showToast("All notes synced", 1);
              finish();
              break;
       }
    }

    public void close_activity(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloudbackup_start);
        Intent intent = getIntent();
        String action = intent.getAction();
        // Only a VIEW intent fills the fields; any other launch keeps the defaults, so onResume
        // skips the security check, finds an empty token and shows the invalid-token dialog.
        if(Intent.ACTION_VIEW.equals(action)) {
            Uri data = intent.getData();
            // The query is stripped before logging, so the token and key in the link stay out of
            // the log.
            AppLog.addLogMessage(data.buildUpon().clearQuery().build().toString());
            // Objects.toString replaces a missing query parameter (null) with the default, so
            // later isEmpty and equals calls never see null.
            authToken = Objects.toString(data.getQueryParameter("token"), "");
            String encodedEncryptionKey = Objects.toString(data.getQueryParameter("token1"), "");
            secValue = Objects.toString(data.getQueryParameter("secval"), "");
            secType = Objects.toString(data.getQueryParameter("sectype"), "");
            promoCode = Objects.toString(data.getQueryParameter("promocode"), "false");
            // The key arrives Base64-encoded in token1 and is kept as the UTF-8 text of the
            // decoded bytes.
            byte[] temp = Base64.decode(encodedEncryptionKey, Base64.DEFAULT);
            encryptionKey = new String(temp, StandardCharsets.UTF_8);
            AppLog.addLogMessage("Token - [hidden]");
            AppLog.addLogMessage("Key - [hidden]");
            AppLog.addLogMessage("Sectype - " + secType);
            AppLog.addLogMessage("Secval - " + secValue);
            AppLog.addLogMessage("PromoCode - " + promoCode);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Without a secval in the link the security comparison is skipped entirely.
        if(!secValue.isEmpty()) {
            AppLog.addLogMessage("Current ssecval sha256 - " + AppUtils.sha256(app.getSecValue()));
            AppLog.addLogMessage("Current ssecval sha256 - " + AppUtils.sha256(AppUtils.decryptValue((byte) 2,
                    secValue, app.getSecValue())));
            // The link's secval is decrypted using the device's current security value, and its
            // hash is compared with the hash of that same current value; only a match lets
            // enabling continue.
            if(!AppUtils.sha256(AppUtils.decryptValue((byte) 2, secValue, app.getSecValue())).equals(AppUtils.sha256(app.getSecValue()))) {
                findViewById(R.id.sync_preview_lay).setVisibility(View.GONE);
                findViewById(R.id.security_mismatch_view).setVisibility(View.VISIBLE);
                String msg = "";
                // Codes 11 to 14 give the subject of the message as password, pattern, no security
                // and pin; any other code leaves it empty.
                switch(app.getSecurityType()) {
                    case 11: msg = "Your password";
                        break;
                    case 12: msg = "Your pattern";
                        break;
                    case 13: msg = "You haven't set any security which";
                        break;
                    case 14: msg = "Your pin";
                        break;
                }
                AppLog.addLogMessage("Current - " + app.getSecurityType() + ", backup - " + secType);
                // sectype must parse as a byte here; an empty or non-numeric value makes
                // Byte.parseByte throw NumberFormatException.
                if(Byte.parseByte(secType) == 11) {
                    msg += " doesn't match the password with which notes in cloud backup are encrypted." +
                            " Please set the right password and try again!";
                    ((TextView)findViewById(R.id.security_mismatch_msg)).setText(msg);
                } else if(Byte.parseByte(secType) == 14) {
                    msg += " doesn't match the pin with which notes in cloud backup are encrypted." +
                            " Please set the right pin and try again.";
                    ((TextView)findViewById(R.id.security_mismatch_msg)).setText(msg);
                } else if(Byte.parseByte(secType) == 12) {
                    msg += " doesn't match the pattern with which notes in cloud backup are encrypted." +
                            " Please set the right pattern and try again.";
                    ((TextView)findViewById(R.id.security_mismatch_msg)).setText(msg);
                } else  if(Byte.parseByte(secType) == 13) {
                    // For backup type 13 the text is replaced rather than appended, because the
                    // backup itself used no security.
                    msg = "No security (password, pin or pattern) was used in cloud backup notes." +
                            " Please remove current security and try again.";
                    ((TextView)findViewById(R.id.security_mismatch_msg)).setText(msg);
                }
                // Nothing is stored on a mismatch and the mismatch view stays visible; since the
                // check runs on every resume, changing security and returning repeats it.
                return;
            }
            AppLog.addLogMessage("Passwords match, proceeding with enabling cloud backup.");
        } else {
            AppLog.addLogMessage("Secval is empty, proceeding to enabling cloud backup");
        }
        //Store the token and key, then start the backup service.
        if(authToken.isEmpty()) {
            // An empty token stops enabling here; the dialog's OK button sets RESULT_CANCELED and
            // closes the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Invalid token received")
                    .setMessage("Invalid token received. Please check if you are connected to internet and try again!")
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    });
            // create alert dialog
            AlertDialog alertDialog = builder.create();

            // show it
            alertDialog.show();
            return;
        }
        AppLog.addLogMessage("Setting secauth token");
        app.setAuthToken(authToken);
        AnalyticsEvents.logEvent(this, AnalyticsEvents.TOKEN_SET);
        app.setEncryptionKey(encryptionKey);
        AnalyticsEvents.logEvent(this, AnalyticsEvents.KEY_SET);
        // Backup type 8 is registered only when no promo code came with the link.
        if(promoCode.equals("false")) {
            AppLog.addLogMessage("Adding backup type SECONOTES");
            app.addBackupType((byte) 8);
            AnalyticsEvents.logEvent(this, AnalyticsEvents.BACKUP_TYPE_ADDED);
        }
        AppLog.addLogMessage("Setting sync uuid to invalid");
        NoteRepository dbHelper = NoteRepository.getInstance(this);
        // Local sync state is reset before the initial sync below: the sync uuid becomes the
        // literal "invalid" and the sync log is emptied.
        dbHelper.setSyncUuid("invalid");
        dbHelper.clearSyncLog();
        // Sends the stored messaging token to the server, the same call the messaging service
        // makes after a token refresh.
        SecServerBackupService.saveAndSync(this, "savefirebasetoken", app.getFirebaseToken());
        //With a promo code, fetch the promo data and close this activity
        if(!promoCode.equals("false")) {
            AppLog.addLogMessage("Syncing promo key data from server");
            SecServerBackupService.saveAndSync(this, "retrievepromo", promoCode);
            // finish() does not end this method, so with a promo code the progress view is still
            // shown and the initial sync below still starts.
            finish();
        }
        findViewById(R.id.sync_progress_lay).setVisibility(View.VISIBLE);
        findViewById(R.id.sync_preview_lay).setVisibility(View.GONE);
        //Since we just logged in, do init sync
        AppLog.addLogMessage("Starting DO_BACKUP_INIT_SYNC");
        // Action 3 is the initial sync, as the log line above says; its outcome comes back through
        // onServiceStatus as "backupinitsyncsuc" or "backupinitsyncdif".
        SecServerBackupService.startBackupAction(this, app, 3);
    }

}
