/*
 * Runs the settings screen. It inflates the settings form into the home activity's content frame,
 * shows stored preferences through initForm, and writes the user's changes back through the app
 * object. Switching to a password, pattern, PIN or no security stores the new type and key, then
 * starts ReencryptTask; that task decodes every protected note with the old key and encodes it
 * with the new one off the UI thread. Handlers that start re-encryption or a restore first check
 * and then set the shared backupService running flag, so a second such job is refused until the
 * flag is cleared. Backups, Dropbox authorization, file import, password recovery and premium
 * purchase are also handled here, and results from other screens return through launchers
 * registered at construction.
 */
package com.zenratro.secnotes;

import app.notes.list.BaseActivity;
import app.notes.list.HomeActivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.lifecycle.Observer;

import app.colorpicker.ColorPickerDialog;
import app.colorpicker.OnColorSelectedListener;

import app.backup.AutoBackupTask;
import app.backup.DropboxRestoreTask;
import app.backup.ImportBackupTask;

import app.notes.attachments.AttachmentCleaner;

import app.notes.data.AnalyticsEvents;
import app.notes.data.NoteRepository;

import com.zenratro.secnotes.security.PasswordStore;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;

import com.opencsv.CSVReader;

import com.zenratro.secnotes.backups.BackupStatus;
import com.zenratro.secnotes.backups.SecServerBackupService;
import com.zenratro.secnotes.notepad.NoteEdit;
import com.zenratro.secnotes.security.lockpattern.LockPatternActivity;
import com.zenratro.secnotes.security.pin.PinInput;
import com.zenratro.secnotes.spreadsheet.SpreadsheetEdit;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.BackgroundTask;
import com.zenratro.secnotes.utils.CodecFactory;
import com.zenratro.secnotes.utils.FontArrayAdapter;
import com.zenratro.secnotes.utils.FontUtils;
import com.zenratro.secnotes.utils.NavDrawerController;
import com.zenratro.secnotes.utils.ProgressDialogHelper;
import com.zenratro.secnotes.utils.TextCodec;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;

public class SettingsManager extends HomeActivity implements OnColorSelectedListener {
    /**
     * Created in onCreate and kept for the life of the activity.
     */
    NavDrawerController navDrawer;
    /**
     * Holds the current security type and key. It is created in onCreate just before its type
     * seeds the first initForm call, and every security-change path reads the old values from it
     * before writing new ones.
     */
    private PasswordStore passwordStore;
    /**
     * Cached security type shown on the form. initForm stores each mode it renders, and the
     * handlers compare against this value, so picking the radio button that is already active does
     * nothing. A refused change is drawn back to this value.
     */
    private byte securityMode;
    /**
     * Assigned in onCreate only after the first initForm call, so nothing reached during that
     * first render may use it.
     */
    private NoteRepository notesDatabase;

    /**
     * Set right after Dropbox OAuth starts. onResume reads the credential once while this is set
     * and clears it at the same time.
     */
    private boolean dropboxAuthPending = false;

    /**
     * Single progress dialog shared by Dropbox authorization, backup, restore and Dropbox import.
     * Each flow dismisses any instance still showing before it assigns a new one, so an older
     * dialog is not left on screen.
     */
    ProgressDialogHelper progressDialog = null;

    /**
     * Question lists for the three recovery spinners. Only each spinner's selected position is
     * sent to the server, so reordering or inserting entries changes which question a stored index
     * refers to.
     */
    String[] firstQuestions = {"Your mother's maiden name", "Your favorite uncle", "Your favorite car", "Your favorite movie"};
    String[] secondQuestions = {"How many vehicles do you have", "What's your lucky number", "How many cousins do you have"};
    String[] thirdQuestions = {"Your father's name", "Your childhood friend", "Your favourite actor", "Where were you born"};

    /**
     * Launchers are registered as field initializers because the activity result API requires
     * registration before the activity reaches STARTED. This one opens the system content picker
     * and passes the chosen Uri to restoreFromBackup; the Uri is null when the user backs out.
     */
    ActivityResultLauncher<String> filePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    restoreFromBackup(uri);
                }
            }
    );

    /**
     * Receives LockPatternActivity's result; onPatternResult reads the new pattern from its
     * extras.
     */
    ActivityResultLauncher<Intent> patternLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    onPatternResult(result);
                }
            }
    );
    /**
     * Receives PinInput's result; onPinResult reads the new PIN from its extras.
     */
    ActivityResultLauncher<Intent> pinLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    onPinResult(result);
                }
            }
    );

    /**
     * Receives PurchaseActivity's result. setPremiumBackup starts that activity when the user is
     * not premium.
     */
    ActivityResultLauncher<Intent> purchaseLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    onPurchaseResult(result);
                }
            }
    );

    /**
     * Re-encodes one note between the stored password and the fixed "nopassword" key.
     * The direction depends on the note's seclevel: a "protected" note moves from the stored
     * password to "nopassword", and any other level moves the other way. The cursor is opened with
     * the same id, and a row is assumed to exist, because moveToFirst's result is not checked.
     */
    public static void reencryptNote(Context c, Long noteId){
        /*Decrypt with old password, encrypt with new and store*/
        NoteRepository notes = NoteRepository.getInstance(c);
        Cursor note = notes.getNoteById(noteId, true);
        note.moveToFirst();
        String secLevel = note.getString(note.getColumnIndexOrThrow("seclevel"));
        boolean isProtected = secLevel.equals("protected");
        String decPw;
        String encPw;
        PasswordStore passwordStore = new PasswordStore(c);
        CodecFactory factory = new CodecFactory();

        /*Decide on the old and new keys based on the note's security level*/
        if(isProtected){
            decPw = passwordStore.getPassword();
            encPw = "nopassword";
        }else{
            encPw = passwordStore.getPassword();
            decPw = "nopassword";
        }
        // Both codecs are built with the same codec type byte, so only the key differs between
        // reading and writing.
        TextCodec decoder = factory.createCodec((byte) 2, decPw);
        TextCodec encoder = factory.createCodec((byte) 2, encPw);
        // The result of decoder.decrypt is treated as the readable text from here on. It feeds
        // encoder.encrypt, Html.fromHtml and buildPreview, so the call pairing must stay exactly as
        // written.
        String decodedTitle = decoder.decrypt(note.getString(note.getColumnIndexOrThrow("title")));
        AppLog.addLogMessage("Re-encoding spreadsheet: title decoded");
        String encodedTitle = encoder.encrypt(decodedTitle);
        // The plain title is derived by parsing the decoded title as HTML and trimming it. For
        // example, a decoded "<p>Groceries</p>" yields "Groceries", and this copy is stored beside
        // the encoded one.
        String titleUnescaped = Html.fromHtml(decodedTitle, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        String decodedBody = decoder.decrypt(note.getString(note.getColumnIndexOrThrow("body")));
        String encodedBody = encoder.encrypt(decodedBody);
        AppLog.addLogMessage("Re-encoding spreadsheet: body decoded");

        // store the new values
        notes.updateNoteContent(
                note.getLong(note.getColumnIndexOrThrow("_id")),
                encodedTitle,
                titleUnescaped,
                encodedBody,
                AppUtils.md5(decodedBody));

        note.close();

    }
    /**
     * Runs inside ReencryptTask.doInBackground. It decodes each row from getProtectedNotes with
     * oldPw, encodes the title and body again with newPw, and updates the rows one at a time. Only
     * after the loop does it store newPw through app.setPassword. When the app is locked it
     * returns at once and touches neither the notes nor the password. If a decode throws partway
     * through, the rows already updated keep the new encoding, the rest keep the old one, and
     * setPassword is not reached.
     */
    private void reencryptAllNotes(String oldPw, String newPw, ReencryptTask task) {
        if(!app.isUnlocked()){return;}
        String decPw = oldPw;
        String encPw = newPw;
        Cursor note;
        note = notesDatabase.getProtectedNotes();
        CodecFactory factory = new CodecFactory();
        TextCodec decoder = factory.createCodec((byte) 2, decPw);
        TextCodec encoder = factory.createCodec((byte) 2, encPw);


        // moveToNext on a fresh cursor starts at the first row and returns false when there are no
        // rows, so with no protected notes only the password is updated.
        while(note.moveToNext()){
            String decodedTitle = decoder.decrypt(note.getString(note.getColumnIndexOrThrow("title")));
            // The decoded title is passed as progress text, one message per note.
            task.onProgressMessage("Fixing - "+decodedTitle);
            AppLog.addLogMessage("Fixing - note "+note.getLong(note.getColumnIndexOrThrow("_id")));
            String encodedTitle = encoder.encrypt(decodedTitle);
            String titleUnescaped = Html.fromHtml(decodedTitle, Html.FROM_HTML_MODE_LEGACY).toString().trim();
            String decodedBody = decoder.decrypt(note.getString(note.getColumnIndexOrThrow("body")));
            AppLog.addLogMessage("Encrypting with new password");
            String encodedBody = encoder.encrypt(decodedBody);

            // Same five values as reencryptNote stores: row id, new encoded title, plain title,
            // new encoded body and the MD5 of the decoded body.
            notesDatabase.updateNoteContent(
                    note.getLong(note.getColumnIndexOrThrow("_id")),
                    encodedTitle,
                    titleUnescaped,
                    encodedBody,
                    AppUtils.md5(decodedBody));
        }

        // Set last, so the app's password changes only after every row has been rewritten.
        app.setPassword(newPw);
    }

    /**
     * Turns recovery off after a security change so the user sets it up again for the new key.
     * With showMsg false, as disableSecurity passes, the reset is silent. When recovery is already
     * off it only logs.
     */
    private void resetRecovery(boolean showMsg){
        if(app.isRecoveryEnabled()){
            AppLog.addLogMessage("Resetting recovery");
            app.setRecoveryEnabled(false);
            AnalyticsEvents.logEvent(this, AnalyticsEvents.RECOVERY_CHANGED);
            initForm(securityMode);
            if(showMsg)AppUtils.showMessage("", "Your password recovery is reset. Please enable it again.", this);
        }else{
            AppLog.addLogMessage("Password recovery not set, no need to reset.");
        }
    }

    private void onPurchaseResult(ActivityResult activityResult){
        // A completed purchase that leaves the app premium calls setPremiumBackup with autoEnable
        // true. That skips the disable confirmation whatever the checkbox shows, and because
        // premium is now true, the same branch opens the website URL.
        if(activityResult.getResultCode() == Activity.RESULT_OK && app.isSecPremium()) {setPremiumBackup(findViewById(R.id.premium_backup_cb), true);}
    }


    /**
     * Draws a note colour as a circle on a transparent ARGB bitmap. Both centre coordinates and
     * the radius come from width only, so a non-square size still gives a circle sized by its
     * width. For a 50 px square the centre is (24.3, 24.3) and the radius 24.2, which keeps the
     * anti-aliased edge inside the bitmap.
     */
    private Bitmap createCircleBitmap(int width, int height, String colorCode) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // Clears every pixel to fully transparent, so only the circle shows over the ImageView
        // background.
        canvas.drawARGB(0, 0, 0, 0);

        final Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // The match is exact and case-sensitive, so "#FFFFFF" takes the fill branch.
        if(colorCode.equals("#ffffff")){
            // white is drawn as a grey outline so it stays visible
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.parseColor("#b8b8b8"));
        }else{
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // the stored background colour must be in a form it accepts.
            paint.setColor(Color.parseColor(colorCode));
        }
        canvas.drawCircle(width/2f - 0.7f, width/2f - 0.7f, width/2f - 0.8f, paint);
        return output;
    }


    /**
     * Copies the picked Uri to AppUtils.importFilePath and creates one note from it, encoded with
     * the app's current password. The name returned by the copy becomes the title, stored both
     * encoded as HTML and as plain text. A "text/plain" file becomes a "note" whose body goes
     * through NoteEdit.formatPlainText. "application/excel" is read as CSV, and its rows are
     * serialized by SpreadsheetEdit into a "spreadsheet" note. Any other MIME type creates nothing
     * and still returns true. Any exception returns false.
     */
    public static boolean importFile(Uri file, BaseActivity c, NoteRepository notesDatabase){
        /*
            Supports plain text files and spreadsheets read as CSV
         */
        try{
            String tempFile = AppUtils.importFilePath;
            String title = AppUtils.copyUriToFile(c, file, tempFile);
            String type = c.getContentResolver().getType(file);

            // type.equals throws when the resolver reports no MIME type, and the outer catch turns
            // that into false.
            if(type.equals("text/plain")){

                TextCodec encoder = new CodecFactory().createCodec((byte) 2, c.app.getPassword());
                // The title is converted to HTML before it is encoded, matching the form that
                // reencryptNote later decodes and unescapes with Html.fromHtml.
                String escapedTitle = encoder.encrypt(Html.toHtml(new SpannedString(title), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE));
                AppLog.addLogMessage("Adding note from text file");
                String body = AppUtils.readFile(tempFile);
                AppLog.addLogMessage("Adding body");
                body = NoteEdit.formatPlainText(body);
                AppLog.addLogMessage("Adding with formatted body");
                notesDatabase.createNote("note", escapedTitle, title, encoder.encrypt(body), 0L);
                AttachmentCleaner cleaner = new AttachmentCleaner(c);
                // A cleaner failure is only logged, so it cannot fail an import whose note is
                // already stored.
                try{cleaner.clean();}catch (Exception ex){AppLog.addException(ex);}
                AppLog.addLogMessage("Writing backup.");

            }else if(type.equals("application/excel")){
                CSVReader cs = new CSVReader(new FileReader(tempFile));
                // Each CSV line becomes its own list of cells, in file order; a three-line file
                // yields three rows.
                ArrayList rows = new ArrayList<>();
                String[] csvRow;
                // readNext returns null at end of file, which ends the loop; an empty file gives
                // an empty row list.
                while ((csvRow = cs.readNext()) != null){
                    rows.add(new ArrayList<String>(Arrays.asList(csvRow)));
                }
                cs.close();

                String body = SpreadsheetEdit.serializeRows(rows);
                TextCodec encoder = new CodecFactory().createCodec((byte) 2, c.app.getPassword());
                notesDatabase.createNote("spreadsheet", encoder.encrypt(Html.toHtml(new SpannedString(title), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE)), title, encoder.encrypt(body), 0L);
                AttachmentCleaner cleaner = new AttachmentCleaner(c);
                try{cleaner.clean();}catch (Exception ex){AppLog.addException(ex);}
            }
        }catch (Exception ex){
            // The exception is not logged here; callers see only false.
            return false;
        }
        return true;
    }

    /**
     * Lets other classes redraw the form from the cached securityMode.
     */
    public void refreshForm(){
        initForm(securityMode);
    }
    /**
     * On an OK result with a non-empty pattern, this stores the pattern under type 12 and starts
     * ReencryptTask from the previous key. The old type and password are read before setPassword
     * overwrites them, because the task needs the old key to decode the notes. Any result other
     * than OK redraws the form, so the radio group returns to the cached mode.
     */
    public void onPatternResult(ActivityResult activityResult){
        if (activityResult.getResultCode() == Activity.RESULT_OK){
            byte oldSecurityMode = passwordStore.getSecurityType();
            String newPattern = activityResult.getData().getExtras().getString("pattern_extra");

            // An empty pattern changes neither the key nor the form.
            if(newPattern.isEmpty()){
                showToast("Got empty pattern", Toast.LENGTH_LONG);
            }else{
                // While another backup or re-encryption holds the shared flag, the form is reset
                // and nothing changes. Otherwise the flag is set here and cleared in
                // ReencryptTask.onPostExecute.
                if(backupService.isRunning()){
                    initForm(securityMode);
                    AppUtils.showMessage(R.string.backup_in_progress, this);
                    return;
                }
                backupService.setRunning();
                String oldPassword = passwordStore.getPassword();
                passwordStore.setPassword((byte) 12, newPattern);

                ProgressDialogHelper progressDialog1 = ProgressDialogHelper.showProgress(this, "Re-Encrypting notes", "Please wait.", true, false);
                ReencryptTask reencryptTask = new ReencryptTask();
                reencryptTask.configure(this, progressDialog1, oldSecurityMode, (byte) 12, oldPassword, newPattern, "Pattern changed successfully");
                reencryptTask.execute();
            }
        }else{
            initForm(securityMode);

        }
    }
    /**
     * Follows the same flow as onPatternResult, for a PIN under type 14. Unlike the pattern path,
     * the PIN is written to the store only inside ReencryptTask.doInBackground, not before the
     * task starts.
     */
    public void onPinResult(ActivityResult activityResult){
        if (activityResult.getResultCode() == Activity.RESULT_OK){
            byte oldSecurityMode = passwordStore.getSecurityType();
            String newPinValue = activityResult.getData().getExtras().getString("newpin");

            if(newPinValue.isEmpty()){
                showToast("Got empty pin", Toast.LENGTH_LONG);
            }else{
                if(backupService.isRunning()){
                    initForm(securityMode);
                    AppUtils.showMessage(R.string.backup_in_progress, this);
                    return;
                }
                backupService.setRunning();
                AppLog.addLogMessage("Got pin");
                String oldPassword = passwordStore.getPassword();
                ProgressDialogHelper progressDialog1 = ProgressDialogHelper.showProgress(this, "Re-Encrypting notes", "Please wait.", true, false);
                ReencryptTask reencryptTask = new ReencryptTask();
                reencryptTask.configure(this, progressDialog1, oldSecurityMode, (byte) 14, oldPassword, newPinValue, "Pin changed successfully");
                reencryptTask.execute();
            }
        }else{
            initForm(securityMode);
        }
    }

    @Override
    public void onColorSelected(byte id, int color) {
        // The color argument is not used. The palette index id is mapped through
        // AppUtils.colorForCode with "#fff6d5" as the fallback, the result is stored as the note
        // background, and initForm redraws the preview circle.
        final String colorCode = AppUtils.colorForCode(id, "#fff6d5");
        app.setBackgroundColor(colorCode);
        AnalyticsEvents.logEvent(SettingsManager.this, AnalyticsEvents.KEY_BACKGROUND_COLOR);
        initForm(securityMode);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen inside the home activity layout, renders it from the stored security
        // type and subscribes to the app status LiveData.
        super.onCreate(savedInstanceState);
        final FrameLayout contentFrame = findViewById(R.id.content_frame);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Added at index 0, so within the FrameLayout the settings form is drawn beneath any views
        // already in the frame.
        contentFrame.addView(inflater.inflate(R.layout.settings_manager_form, new LinearLayout(SettingsManager.this)), 0);

        /*common customizations*/
        this.uiHelper.initNavigation();

        TextView backupDesc = contentFrame.findViewById(R.id.backup_desc_txt_view);
        backupDesc.setText("Backs up all your notes to Documents folder");

        TextView storedNotesHeading = contentFrame.findViewById(R.id.restore_backup_title);
        storedNotesHeading.setText("Choose backup file to restore");

        /*Initialize place holders from preferences*/
        passwordStore = new PasswordStore(SettingsManager.this);
        // Renders from the stored type, which also seeds the securityMode cache.
        initForm(passwordStore.getSecurityType());
        notesDatabase = NoteRepository.getInstance(this);

        /* Instantiate nav drawer*/
        navDrawer = new NavDrawerController(this);
        showPlainMessage("Settings");

        // Each status change posts showPending to the content frame, so the dialog helper runs on
        // the UI thread after the current message. The observer follows this activity's lifecycle.
        app.getStatusLiveData().observe(SettingsManager.this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer aInt) {
                contentFrame.post(new Runnable() {
                    @Override
                    public void run() {
                        dialogHelper.showPending(SettingsManager.this);
                    }
                });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Maps each animation radio button to a stored value: default 0, fade 1, slide down 2, slide
     * right 3, slide up 4. A value is written only when its button is checked and differs from the
     * stored one. The event is logged on every call, including calls for a button being unchecked.
     */
    public void onAnimTypeSelected(View v){
        boolean checked = ((RadioButton) v).isChecked();
        if (v.getId() == R.id.anim_default_rb) {
            if (checked && app.getListAnimation() != 0){
                app.setListAnimation((byte) 0);
            }
        } else if (v.getId() == R.id.anim_fade_rb) {
            if (checked && app.getListAnimation() != 1){
                app.setListAnimation((byte) 1);
            }
        } else if (v.getId() == R.id.anim_slide_down_rb) {
            if (checked && app.getListAnimation() != 2){
                app.setListAnimation((byte) 2);
            }
        } else if (v.getId() == R.id.anim_slide_right_rb) {
            if (checked && app.getListAnimation() != 3){
                app.setListAnimation((byte) 3);
            }
        } else if (v.getId() == R.id.anim_slide_up_rb) {
            if (checked && app.getListAnimation() != 4){
                app.setListAnimation((byte) 4);
            }
        }
        AnalyticsEvents.logEvent(SettingsManager.this, AnalyticsEvents.ANIMATION_CHANGED);
    }

    /**
     * Maps listing buttons to protection modes: basic 0, default 1, preview 2. It writes only when
     * the button is checked and the value changes, and it logs the event on every call.
     */
    public void onListingTypeSelected(View v){
        boolean checked = ((RadioButton) v).isChecked();

        if (v.getId() == R.id.basic_listing_rb) {
            if (checked && app.getProtectionMode() != 0){
                app.setProtectionMode((byte) 0);
            }
        } else if (v.getId() == R.id.preview_listing_rb) {
            if (checked && app.getProtectionMode() != 2){
                app.setProtectionMode((byte) 2);
            }
        } else if (v.getId() == R.id.default_listing_rb) {
            if (checked && app.getProtectionMode() != 1){
                app.setProtectionMode((byte) 1);
            }
        }
        AnalyticsEvents.logEvent(SettingsManager.this, AnalyticsEvents.LISTING_TYPE_CHANGED);
    }

    /**
     * The preference and the window flag change together, so the current window matches the stored
     * choice at once. FLAG_KEEP_SCREEN_ON stops the screen from timing out while this window is
     * visible.
     */
    public void onPhoneLockChanged(View v) {
        boolean checked = ((android.widget.CheckBox) v).isChecked();
        if(checked){
            app.setPhoneLockDisabled(true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            app.setPhoneLockDisabled(false);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        AnalyticsEvents.logEvent(SettingsManager.this, AnalyticsEvents.SCREEN_LOCK_CHANGED);
    }

    @Override
    public void onResume(){
        // Redraws from the stored type on every resume, finishes a pending Dropbox authorization,
        // and then locks the app if it is no longer unlocked.
        super.onResume();
        initForm(passwordStore.getSecurityType());
        if(dropboxAuthPending){
            dropboxAuthPending = false;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A null credential means authorization did not finish; in that case only the progress
            // dialog is dismissed and backup stays off.
            DbxCredential credential = Auth.getDbxCredential();
            if (credential != null) {
                // The credential is serialized and kept in preferences under DBX_ACCESS_SECRET.
                // enableDbxBackup removes it when Dropbox backup is turned off.
                String credentialString = DbxCredential.Writer.writeToString(credential);
                AppUtils.savePreference("DBX_ACCESS_SECRET", credentialString, SettingsManager.this);
                AppLog.addLogMessage("Got dropbox credential");
                // Backup type 2 is the one initForm shows on the Dropbox checkbox.
                app.addBackupType((byte) 2);
                AnalyticsEvents.logEvent(SettingsManager.this, AnalyticsEvents.BACKUP_CHANGED);
                markCloudBackup(true);
                initForm(securityMode);

                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsManager.this);
                builder.setMessage("If you are trying to restore notes from Dropbox, please use the \"Restore notes\" option right away.\n\nOtherwise, your backup in Dropbox can get over-written with existing notes later on when a backup saving happens!")
                        .setTitle("Attention").setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
        /* If app secured and have to exit, auth appropriately*/
        if(! app.isUnlocked()){
            lockApp();
        }
    }

    public void onSecTypeSelected(View v){
        // Routes a security radio button to its change flow. Modes 11, 12, 14 and 13 are the
        // values initForm maps to the password, pattern, PIN and none buttons, and a button that
        // matches the cached mode does nothing. The radio group already shows the new choice when
        // this runs, so each refusal or cancel path calls initForm to put it back.
        boolean checked = ((RadioButton) v).isChecked();
        if(backupService.isRunning()){
            initForm(securityMode);
            AppUtils.showMessage(R.string.backup_in_progress, this);
            return;
        }

        if (v.getId() == R.id.sec_password_rb) {
            if (checked && securityMode != 11){
                changePassword(null);
            }
        } else if (v.getId() == R.id.sec_pattern_rb) {
            if (checked && securityMode != 12){
                AppLog.addLogMessage("Got selection pattern");
                // Starting a new pattern turns the stealth option off first.
                app.setStealthPattern(false);
                Intent intent = new Intent("create_pattern", null, SettingsManager.this, LockPatternActivity.class);
                patternLauncher.launch(intent);
            }
        } else if (v.getId() == R.id.sec_pin_rb) {
            if (checked && securityMode != 14){
                AppLog.addLogMessage("Got selection pin");
                Intent intent = new Intent(PinInput.createPinAction, null, SettingsManager.this, PinInput.class);
                pinLauncher.launch(intent);
            }
        } else if (v.getId() == R.id.sec_none_rb) {
            if (checked && securityMode != 13){
                // Choosing none also sets listing mode 0, the basic listing button, before
                // disableSecurity rewrites the notes.
                app.setProtectionMode((byte) 0);
                AnalyticsEvents.logEvent(SettingsManager.this, AnalyticsEvents.LISTING_TYPE_CHANGED);
                disableSecurity();
                AppLog.addLogMessage("Got selection none");
            }

        }

    }

    /**
     * Switches to no security. It captures the old type and key, stores type 13 with the fixed
     * "nopassword" key, and runs ReencryptTask to move every protected note to that key. The
     * cached mode and the form change right away, before the task finishes, and recovery is reset
     * without a message.
     */
    public void disableSecurity(){

        if(backupService.isRunning()){
            AppUtils.showMessage(R.string.backup_in_progress, this);
            initForm(securityMode);
            return;
        }

        // Set before anything else changes, so a re-encryption or restore started meanwhile is
        // refused. ReencryptTask.onPostExecute clears it.
        backupService.setRunning();
        byte oldSecurityMode = passwordStore.getSecurityType();
        String oldPassword = passwordStore.getPassword();
        // The old mode and password are captured first, then the type and key are overwritten
        // before the task starts.
        passwordStore.setPassword((byte) 13, "nopassword");
        ProgressDialogHelper progressDialog2 = ProgressDialogHelper.showProgress(this, "Re-Encrypting notes", "Please wait.", true, false);
        ReencryptTask reencryptTask = new ReencryptTask();
        reencryptTask.configure(this, progressDialog2, oldSecurityMode, (byte) 13, oldPassword, "nopassword", "Security disabled successfully");
        reencryptTask.execute();
        securityMode = 13;
        initForm((byte) 13);
        resetRecovery(false);
    }

    public void onStealthPatternOptionChange(View v){
        boolean checked = ((android.widget.CheckBox) v).isChecked();
        // Stored on each toggle; initForm reads it back when the pattern mode is shown.
        app.setStealthPattern(checked);
        AnalyticsEvents.logEvent(SettingsManager.this, AnalyticsEvents.STEALTH_PATTERN_CHANGED);
    }

    /**
     * Shows a two-field password dialog. On Go with matching input of at least 4 characters, it
     * stores the password under type 11 and starts ReencryptTask from the previous key. Refusal,
     * Cancel and back-press each redraw the form, so the radio group returns to the cached mode.
     * For example, "abc"/"abc" is refused for length and "abcd"/"abce" as a mismatch.
     */
    public void changePassword(View v){
        if(backupService.isRunning()){
            initForm(securityMode);
            AppUtils.showMessage(R.string.backup_in_progress, this);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        View passwordInputLayout= inflater.inflate(R.layout.password_input, new LinearLayout(this));
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsManager.this);

        builder.setView(passwordInputLayout);

        EditText passwordInput = passwordInputLayout.findViewById(R.id.password_et);
        EditText passwordReInput = passwordInputLayout.findViewById(R.id.password_retype_et);

        builder.setCancelable(true).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                initForm(securityMode);
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton("Go", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                String newPassword = passwordInput.getText().toString();
                String newPwdRetype = passwordReInput.getText().toString();
                String oldPassword;
                byte oldSecurityMode;
                if (newPassword.equals(newPwdRetype)) {
                    if(newPassword.length() >= 4){

                        // Checked again because a backup can start while the dialog is open.
                        if(backupService.isRunning()){
                            dialog.cancel();
                            initForm(securityMode);
                            AppUtils.showMessage(R.string.backup_in_progress, SettingsManager.this);
                            return;
                        }


                        backupService.setRunning();
                        // The old type and password must be read before setPassword overwrites
                        // them; the old password is the task's decoding key.
                        oldSecurityMode = passwordStore.getSecurityType();
                        oldPassword = passwordStore.getPassword();
                        /*
                        After storing pwd, reencrypting as well
                         */
                        passwordStore.setPassword((byte) 11, newPassword);
                        // Moving from no security to a password switches the listing to mode 1,
                        // the default listing button.
                        if(oldSecurityMode == 13){
                            AppLog.addLogMessage("Changing from none to password");
                            app.setProtectionMode((byte) 1);
                            AnalyticsEvents.logEvent(SettingsManager.this, AnalyticsEvents.LISTING_TYPE_CHANGED);
                        }

                        ProgressDialogHelper progressDialog1 = ProgressDialogHelper.showProgress(SettingsManager.this, "Re-Encrypting notes", "Please wait.", true, false);
                        ReencryptTask reencryptTask = new ReencryptTask();
                        reencryptTask.configure(SettingsManager.this, progressDialog1, passwordStore.getSecurityType(), (byte) 11, oldPassword, newPassword, "Password changed successfully");
                        reencryptTask.execute();


                        securityMode = 11;
                        initForm(securityMode);
                        // Recovery is reset with a visible message.
                        resetRecovery(true);


                    }else{
                        showToast("Password should have atleast 4 characters!!", Toast.LENGTH_SHORT);
                        initForm(securityMode);
                    }
                }else{
                    showToast("Passwords do not match!!", Toast.LENGTH_SHORT);
                    initForm(securityMode);
                }
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                initForm(securityMode);
            }
        });

        AlertDialog pwdDialog = builder.create();
        pwdDialog.setTitle("Change Password");
        // When the first field gains focus, the dialog window asks for the soft keyboard to be
        // shown.
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Request keyboard to show
                    Objects.requireNonNull(pwdDialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        pwdDialog.show();
    }

    /**
     * Asks for a new pattern while pattern mode stays selected; the result arrives in
     * onPatternResult.
     */
    public void changePattern(View v){
        if(backupService.isRunning()){
            initForm(securityMode);
            AppUtils.showMessage(R.string.backup_in_progress, this);
            return;
        }

        Intent intent = new Intent("create_pattern", null, SettingsManager.this, LockPatternActivity.class);
        patternLauncher.launch(intent);
    }

    /**
     * Asks for a new PIN while PIN mode stays selected; the result arrives in onPinResult.
     */
    public void changePin(View v){
        if(backupService.isRunning()){
            initForm(securityMode);
            AppUtils.showMessage(R.string.backup_in_progress, this);
            return;
        }
        Intent intent = new Intent(PinInput.createPinAction, null, SettingsManager.this, PinInput.class);
        pinLauncher.launch(intent);
    }

    public void changeDefaultFont(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsManager.this);
        builder.setTitle("Font");
        FontArrayAdapter options = new FontArrayAdapter(this, FontUtils.FONT_NAMES);
        builder.setAdapter(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Font ids are stored starting at 1, so picking the first list entry (which 0)
                // stores 1.
                app.setDefaultFont((byte) (which + 1));
                AnalyticsEvents.logEvent(SettingsManager.this, AnalyticsEvents.DEFAULT_FONT);
                initForm(securityMode);
            }
        });
        Dialog optionsDialog = builder.create();
        optionsDialog.setCancelable(true);
        optionsDialog.show();

    }

    public void changeDefaultFontSize(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsManager.this);
        builder.setTitle("Text size");

        // Preselects the row whose size equals the stored one. When the stored size is not in
        // AppUtils.fontSizes, indexOf returns -1 and no row is checked.
        int sizeIndex = AppUtils.fontSizes.indexOf((int)app.getDefaultSize());
        builder.setSingleChoiceItems(AppUtils.fontSizeLabels.toArray(new String[0]), sizeIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The chosen row's size is stored as a byte, and the dialog closes on the first
                // pick.
                byte size = AppUtils.fontSizes.get(which).byteValue();
                app.setDefaultSize(size);
                AnalyticsEvents.logEvent(SettingsManager.this, AnalyticsEvents.DEFAULT_FONT_SIZE);
                initForm(securityMode);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void changeDefaultNoteBg(View v){
        // The picker reports back through onColorSelected, because this activity is passed as its
        // listener.
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(
                SettingsManager.this,
                SettingsManager.this,
                (byte) 1,
                AppUtils.noteColors,
                (byte) -1, /*No selection*/
                4,
                (byte) 2);

        colorPickerDialog.setTitle("Background color");
        colorPickerDialog.show();
    }
    public void changeTimeout(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View alertView = getLayoutInflater().inflate(R.layout.number_picker_dialog, new LinearLayout(this));
        final NumberPicker picker = alertView.findViewById(R.id.timeout_np);
        // Picker positions 0 to 17 show 10 to 180 seconds in 10-second steps, through the
        // displayed values below.
        picker.setMaxValue(17);
        picker.setMinValue(0);


        String[] displayedValues  = {"10","20","30","40","50","60","70","80","90","100","110","120","130","140","150","160","170","180"};

        picker.setDisplayedValues(displayedValues);
        // The stored milliseconds map to a position by dividing by 10000 and subtracting 1; for
        // example, 60000 ms gives position 5.
        picker.setValue((int) ( app.getLockTimeoutMs()/10000 - 1));
        picker.setFocusable(true);
        picker.setFocusableInTouchMode(true);

        builder.setView(alertView).setTitle("Timeout Period...")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A position maps back as (position + 1) × 10 seconds, so position 5
                        // stores 60 × 1000 = 60000 ms.
                        int period = (picker.getValue()+1) * 10;
                        app.setLockTimeoutMs(period*1000L);
                        AnalyticsEvents.logEvent(SettingsManager.this, AnalyticsEvents.TIMEOUT_CHANGED);
                        initForm(securityMode);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        builder.create().show();

    }

    public void restoreNotes(View v){
        AppLog.addLogMessage("Got click for import");
        // Accepts any MIME type; the result goes to restoreFromBackup.
        filePickerLauncher.launch("*/*");
    }

    /**
     * Copies the picked file to AppUtils.restoreFilePath first, then asks for confirmation before
     * ImportBackupTask runs. A null Uri only shows a toast. An exception from the copy or the
     * dialog is logged, sent and shown as a toast.
     */
    public void restoreFromBackup(Uri file){
        /*
            Called once file is chosen or on-cancelled;
         */
        try{
            if (file == null) {
                showToast("No backup file selected", Toast.LENGTH_SHORT);
                return;
            }
            AppUtils.copyUriToFile(getApplicationContext(), file, AppUtils.restoreFilePath);
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsManager.this);
            builder.setTitle("Retrieve all notes from backup? Existing notes will remain intact.");
            builder.setCancelable(true)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // Restores share the running flag with re-encryption, so neither can
                            // start while the other holds it.
                            if(backupService.isRunning()){
                                initForm(securityMode);
                                AppUtils.showMessage(R.string.restore_in_progress, SettingsManager.this);
                                return;
                            }
                            backupService.setRunning();
                            progressDialog = ProgressDialogHelper.showProgress(SettingsManager.this, "Retrieving notes...", "Please wait.", true, false);
                            ImportBackupTask task = new ImportBackupTask(SettingsManager.this, notesDatabase, passwordStore, progressDialog);
                            task.execute();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }catch (Exception ex){
            AppLog.addMessageWithExceptionAndSend("Error from restoreFromChosenBackupFile", ex, true);
            showToast("Error retrieving notes", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Adds or removes backup type 4, the one initForm shows on the file sync checkbox. The form is
     * redrawn so the description appears or hides.
     */
    public void enableAutoFileBackup(View v){
        AppLog.addLogMessage("Got click for auto file export");
        boolean checked = ((android.widget.CheckBox) v).isChecked();
        if(!checked){
            app.removeBackupType((byte) 4);
            AnalyticsEvents.logEvent(SettingsManager.this, AnalyticsEvents.BACKUP_CHANGED);
            initForm(securityMode);
        }else{
            app.addBackupType((byte) 4);
            AnalyticsEvents.logEvent(SettingsManager.this, AnalyticsEvents.BACKUP_CHANGED);
            initForm(securityMode);
        }
    }
    /**
     * Unchecking removes Dropbox backup type 2 and its stored credential. Checking enables nothing
     * yet: the box is cleared, OAuth with PKCE is started with read and write scopes for file
     * contents, and onResume stores the credential and adds the type when the user returns.
     */
    public void enableDbxBackup(View v) {
        boolean checked = ((android.widget.CheckBox) v).isChecked();
        if(!checked){
            app.removeBackupType((byte) 2);
            AnalyticsEvents.logEvent(SettingsManager.this, AnalyticsEvents.BACKUP_CHANGED);
            AppUtils.removePreference("DBX_ACCESS_SECRET",  SettingsManager.this);
            initForm(securityMode);
        }else{
            /* Stays unchecked until authentication completes*/
            CheckBox dbxCB = findViewById(R.id.enable_dbx_sync_cb);
            dbxCB.setChecked(false);

            if(AppUtils.isNetworkUnavailable(this)){
                showToast("Sorry, you need to be connected to the internet to do this", Toast.LENGTH_LONG);
                return;
            }

            // Any progress dialog still showing is dismissed before the shared field is replaced.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = ProgressDialogHelper.showProgress(SettingsManager.this, "Authenticating with Dropbox...", "Please wait.", true, false);
            AppLog.addLogMessage("Starting dropbox auth via web");
            final List<String> scopes = Arrays.asList("files.content.write", "files.content.read");
            DbxRequestConfig requestConfig = new DbxRequestConfig("YOUR_DROPBOX_APP_KEY");
            Auth.startOAuth2PKCE(SettingsManager.this.getApplicationContext(),
                    "YOUR_DROPBOX_APP_KEY",
                    requestConfig,
                    scopes);
            // This flag is what makes onResume look for a credential. It is cleared at the
            // first check.
            dropboxAuthPending = true;
        }
    }

    public void enablePasswordRecovery(View v){
        // Starts the recovery flow with empty answer fields.
        setPasswordRecovery(v,"" ,"" ,"");
    }


    /**
     * Turns recovery on or off from its checkbox. It refuses and clears the box unless the user is
     * premium, a type other than 13 is set and backup type 8 is on. With no network the box is
     * flipped back. Unchecking asks for confirmation. Checking opens the question dialog, and each
     * invalid submission dismisses it and calls this method again with the typed answers, so the
     * user can correct them instead of starting over.
     */
    public void setPasswordRecovery(View view, String lastAns1, String lastAns2, String lastAns3){
        // premium only
        if(!app.isSecPremium()){
            AppUtils.showMessage("Premium needed", "This feature is available only in premium mode!", this);
            ((CheckBox) findViewById(R.id.password_recovery_cb)).setChecked(false);
            return;
        }
        if(app.getSecurityType() == 13){
            ((CheckBox) findViewById(R.id.password_recovery_cb)).setChecked(false);
            AppUtils.showMessage("","You haven't set a password, pin or pattern to be recovered!", this);
            return;
        }
        if(!app.hasBackupType((byte) 8)){
            ((CheckBox) findViewById(R.id.password_recovery_cb)).setChecked(false);
            AppUtils.showMessage("","Premium backup is not enabled. It is required to enable password recovery!", this);
            return;
        }
        CheckBox recoveryCb = (CheckBox) view;
        boolean checked = recoveryCb.isChecked();
        if(AppUtils.isNetworkUnavailable(this)){
            AppUtils.showMessage("","Your internet is disconnected. Please enable network before retrying!", this);
            // The click already toggled the box, so flipping it restores the earlier state.
            recoveryCb.setChecked(!checked);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsManager.this);
        if(! checked){
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    app.setRecoveryEnabled(false);
                    AnalyticsEvents.logEvent(SettingsManager.this, AnalyticsEvents.RECOVERY_CHANGED);
                    initForm(securityMode);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((CheckBox) view).setChecked(true);
                }
            });
            builder.setMessage("Are you sure you want to disable password recovery?");
        }else{
            ((CheckBox) view).setChecked(false);
            LayoutInflater inflater = getLayoutInflater();
            // Inflated with a null parent because the dialog takes ownership of the view.
            View alertView = inflater.inflate(R.layout.password_recovery_form, null);

            ArrayAdapter firstQuestionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, firstQuestions);
            final Spinner firstQuestionSpinner = alertView.findViewById(R.id.pwd_recovery_first_question_spinner);
            firstQuestionSpinner.setAdapter(firstQuestionAdapter);

            ArrayAdapter secondQuestionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, secondQuestions);
            final Spinner secondQuestionSpinner = alertView.findViewById(R.id.pwd_recovery_second_question_spinner);
            secondQuestionSpinner.setAdapter(secondQuestionAdapter);

            ArrayAdapter thirdQuestionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, thirdQuestions);
            final Spinner thirdQuestionSpinner = alertView.findViewById(R.id.pwd_recovery_third_question_spinner);
            thirdQuestionSpinner.setAdapter(thirdQuestionAdapter);

            EditText firstQuestionAnswer = ((EditText) alertView.findViewById(R.id.pwd_recovery_first_ans_et));
            firstQuestionAnswer.setText(lastAns1);
            EditText secondQuestionAnswer = ((EditText) alertView.findViewById(R.id.pwd_recovery_second_ans_et));
            secondQuestionAnswer.setText(lastAns2);
            EditText thirdQuestionAnswer = ((EditText) alertView.findViewById(R.id.pwd_recovery_third_ans_et));
            thirdQuestionAnswer.setText(lastAns3);

            builder.setView(alertView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int q1No = firstQuestionSpinner.getSelectedItemPosition();
                            int q2No = secondQuestionSpinner.getSelectedItemPosition();
                            int q3No = thirdQuestionSpinner.getSelectedItemPosition();

                            // Answers are lowercased, so "Smith" and "smith" produce the same key.
                            String ans1 = ((EditText) alertView.findViewById(R.id.pwd_recovery_first_ans_et)).getText().toString().toLowerCase();
                            String ans2 = ((EditText) alertView.findViewById(R.id.pwd_recovery_second_ans_et)).getText().toString().toLowerCase();
                            String ans3 = ((EditText) alertView.findViewById(R.id.pwd_recovery_third_ans_et)).getText().toString().toLowerCase();
                            String lenFilteredAnswersConcatenated;
                            AppLog.addLogMessage("Got recovery answers");

                            // Answer 2 only has to be non-empty, while answers 1 and 3 need at
                            // least 3 characters. For example, "jo" as answer 1 is refused, but
                            // "7" as answer 2 passes.
                            if(! (ans1.isEmpty() || ans2.isEmpty() || ans3.isEmpty())){
                                /*Verify length of answers 1 and 3*/

                                if(ans1.length() < 3){
                                    showToast("Answer 1 should have at-least 3 characters!", Toast.LENGTH_SHORT);
                                    dialog.dismiss();
                                    ((CheckBox)view).setChecked(true);
                                    setPasswordRecovery(view, ans1, ans2, ans3);
                                    return;
                                }

                                if(ans3.length() < 3){
                                    showToast("Answer 3 should have at-least 3 characters!", Toast.LENGTH_SHORT);
                                    dialog.dismiss();
                                    ((CheckBox)view).setChecked(true);
                                    setPasswordRecovery(view, ans1, ans2, ans3);
                                    return;
                                }


                                // The three answers are joined without separators to form the key,
                                // so "smith", "7" and "paris" give "smith7paris". That key encodes
                                // app.getSecValue() with the same codec type the notes use.
                                lenFilteredAnswersConcatenated = ans1+ans2+ans3;
                                CodecFactory factory = new CodecFactory();
                                String encodedAnswers = factory.createCodec((byte) 2, lenFilteredAnswersConcatenated).encrypt(app.getSecValue());
                                // The server receives the three question positions and then the
                                // encoded value, as a JSON array such as [0,2,1,"..."]; the
                                // answers themselves are not sent.
                                JSONArray arr = new JSONArray().put(q1No).put(q2No).put(q3No).put(encodedAnswers);
                                SecServerBackupService.saveAndSync(SettingsManager.this, "savepwdrecovery", arr.toString());
                                ((CheckBox)view).setChecked(true);
                                AppUtils.showMessage(R.string.password_recovery_enabled, SettingsManager.this);
                            }else{
                                showToast("All answers are mandatory!", Toast.LENGTH_SHORT);
                                dialog.dismiss();
                                ((CheckBox)view).setChecked(true);
                                setPasswordRecovery(view, ans1, ans2, ans3);
                            }

                        }})
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((CheckBox)view).setChecked(false);

                        }});

            builder.setTitle("Answer all three");

        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    public void enablePremiumBackup(View v){
        setPremiumBackup(v, false);
    }

    /**
     * With autoEnable false, an unchecked box asks for confirmation before premium backup is
     * disabled. Otherwise it leads to purchase or to the website.
     */
    public void setPremiumBackup(View v, boolean autoEnable){
        //enable from user input when autoEnable is false.
        AppLog.addLogMessage("Enabling premium backup");
        boolean checked = ((android.widget.CheckBox) v).isChecked();
        if(!checked && !autoEnable){
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsManager.this);
            builder.setMessage("Are you sure you want to disable premium backup?").setCancelable(true)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Disabling premium backup also disables recovery, which
                            // setPasswordRecovery requires backup type 8 for, and clears the sync
                            // log.
                            app.removeBackupType((byte) 8);
                            AnalyticsEvents.logEvent(SettingsManager.this, AnalyticsEvents.BACKUP_CHANGED);
                            app.setRecoveryEnabled(false);
                            AnalyticsEvents.logEvent(SettingsManager.this, AnalyticsEvents.RECOVERY_CHANGED);
                            initForm(securityMode);
                            NoteRepository.getInstance(SettingsManager.this).clearSyncLog();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ((CheckBox) v).setChecked(true);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }else{
            // A user without premium goes to the purchase screen and comes back through
            // onPurchaseResult; a premium user is sent to the website URL.
            if(!app.isSecPremium()){
                Intent intent = new Intent(this, PurchaseActivity.class);
                intent.putExtra("PURCHASE_CONTEXT", 1);
                purchaseLauncher.launch(intent);
            }else{
                startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getWebsiteUrl())));
                return;
            }
        }
    }

    public void redeemPromoCode(View v){
        // The code becomes a path segment after the website URL, with a trailing slash; for
        // example, "ABC12" opens the website URL followed by "ABC12/". Empty codes and codes
        // containing "/" are refused, which keeps the code a single segment.
        String code = ((EditText) findViewById(R.id.promo_code_input)).getText().toString().trim();
        AppLog.addLogMessage("Got code - "+code);
        if(code.trim().isEmpty() || code.contains("/")){
            AppUtils.showMessage("Invalid code", "Please enter valid code and try again!", this);
        }else{
            if(AppUtils.isNetworkUnavailable(this)){
                showToast("Sorry, you need to be connected to the internet to do this", Toast.LENGTH_LONG);
                return;
            }
            startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getWebsiteUrl() + code + "/")));
        }
    }

    public void makeOldToShowAds(View v){
    }

    public void backupNotes(View v){

        // Asks for confirmation, then replaces any showing shared progress dialog and runs
        // AutoBackupTask with it.
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsManager.this);
        builder.setTitle("Backup will be created in Documents/secnotes folder");
        builder.setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (progressDialog != null && progressDialog.isShowing()) {progressDialog.dismiss();}
                        progressDialog = ProgressDialogHelper.showProgress(SettingsManager.this, "Backing up notes...", "Please wait.", true, false);
                        AutoBackupTask autoBackupTask = new AutoBackupTask();
                        autoBackupTask.configure(SettingsManager.this, progressDialog, false);
                        autoBackupTask.execute();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    @SuppressLint("SetTextI18n")
    public void initForm(byte securityMode){
        AppLog.addLogMessage("Form initialized for "+securityMode);
        findViewById(R.id.change_pwd_area).setVisibility(View.GONE);
        findViewById(R.id.change_pin_area).setVisibility(View.GONE);
        findViewById(R.id.sec_pattern_options).setVisibility(View.GONE);
        findViewById(R.id.password_recovery_area).setVisibility(View.GONE);
        findViewById(R.id.app_lock_area).setVisibility(View.GONE);

        switch (securityMode){
            case 13:
                ((RadioGroup)findViewById(R.id.sec_rG)).check(R.id.sec_none_rb);
                this.securityMode = 13;
                break;
            case 11:
                ((RadioGroup)findViewById(R.id.sec_rG)).check(R.id.sec_password_rb);
                this.securityMode = 11;
                findViewById(R.id.change_pwd_area).setVisibility(View.VISIBLE);
                findViewById(R.id.app_lock_area).setVisibility(View.VISIBLE);
                break;
            case 12:
                ((RadioGroup)findViewById(R.id.sec_rG)).check(R.id.sec_pattern_rb);
                this.securityMode = 12;
                findViewById(R.id.sec_pattern_options).setVisibility(View.VISIBLE);
                findViewById(R.id.password_recovery_area).setVisibility(View.VISIBLE);
                findViewById(R.id.app_lock_area).setVisibility(View.VISIBLE);
                ((CheckBox) findViewById(R.id.stealth_pattern_option)).setChecked(app.isStealthPattern());
                break;
            case 14:
                ((RadioGroup)findViewById(R.id.sec_rG)).check(R.id.sec_pin_rb);
                this.securityMode = 14;
                findViewById(R.id.change_pin_area).setVisibility(View.VISIBLE);
                findViewById(R.id.app_lock_area).setVisibility(View.VISIBLE);
                break;
        }
        TextView txtView = findViewById(R.id.app_sec_timeout_description);
        // Whole seconds, by long division; for example, 90000 ms reads "Current: 90 Seconds."
        txtView.setText("Current: "+app.getLockTimeoutMs()/1000+" Seconds.");
        findViewById(R.id.app_lock_money_area).setVisibility(View.VISIBLE);

        txtView = findViewById(R.id.promo_saying);
        txtView.setMovementMethod(LinkMovementMethod.getInstance());

        // The recovery box reflects the stored flag only for premium users and shows unchecked
        // otherwise.
        if(app.isSecPremium()){
            ((CheckBox)findViewById(R.id.password_recovery_cb)).setChecked(app.isRecoveryEnabled());
        }else{
            ((CheckBox)findViewById(R.id.password_recovery_cb)).setChecked(false);
        }

        ((TextView) findViewById(R.id.font_desc)).setText("Current: "+ AppUtils.fontName(app.getDefaultFont()));
        ((TextView) findViewById(R.id.text_size_desc)).setText("Current: "+ AppUtils.getFontSizeName(app.getDefaultSize()));


        ImageView noteColorCircle = findViewById(R.id.note_color_grab_circle);
        noteColorCircle.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // 25 dp is converted to pixels, so the preview keeps the same physical size on any screen
        // density.
        noteColorCircle.setImageBitmap(createCircleBitmap(AppUtils.dpToPx(this, 25), AppUtils.dpToPx(this, 25), app.getBackgroundColor()));

        byte noteListType = app.getProtectionMode();
        switch (noteListType){
            case 0:
                ((RadioGroup)findViewById(R.id.listing_type_rG)).check(R.id.basic_listing_rb);
                break;
            case 1:
                ((RadioGroup)findViewById(R.id.listing_type_rG)).check(R.id.default_listing_rb);
                break;
            case 2:
                ((RadioGroup)findViewById(R.id.listing_type_rG)).check(R.id.preview_listing_rb);
                break;
        }
        /*
        AutoBackup, Dropbox
         */
        if(app.hasBackupType((byte) 4)){
            ((CheckBox)findViewById(R.id.enable_file_sync_cb)).setChecked(true);
            findViewById(R.id.enable_file_sync_desc_txt_view).setVisibility(View.VISIBLE);
        }else{
            ((CheckBox)findViewById(R.id.enable_file_sync_cb)).setChecked(false);
            findViewById(R.id.enable_file_sync_desc_txt_view).setVisibility(View.GONE);
        }

        if(app.hasBackupType((byte) 2)){
            ((CheckBox)findViewById(R.id.enable_dbx_sync_cb)).setChecked(true);
            findViewById(R.id.enable_dbx_sync_layout).setVisibility(View.VISIBLE);
        }else{
            ((CheckBox)findViewById(R.id.enable_dbx_sync_cb)).setChecked(false);
            findViewById(R.id.enable_dbx_sync_layout).setVisibility(View.GONE);
        }


        ((CheckBox)findViewById(R.id.premium_backup_cb)).setChecked(app.hasBackupType((byte) 8));

        byte anim = app.getListAnimation();
        switch (anim){
            case 0:
                ((RadioGroup)findViewById(R.id.animation_type_rG)).check(R.id.anim_default_rb);
                break;
            case 1:
                ((RadioGroup)findViewById(R.id.animation_type_rG)).check(R.id.anim_fade_rb);
                break;
            case 2:
                ((RadioGroup)findViewById(R.id.animation_type_rG)).check(R.id.anim_slide_down_rb);
                break;
            case 4:
                ((RadioGroup)findViewById(R.id.animation_type_rG)).check(R.id.anim_slide_up_rb);
                break;
            case 3:
                ((RadioGroup)findViewById(R.id.animation_type_rG)).check(R.id.anim_slide_right_rb);
                break;
        }

        if(app.isPhoneLockDisabled()){
            ((CheckBox)findViewById(R.id.keep_phone_unlocked_cb)).setChecked(true);
        }
        // The storage-access description is shown only to users without premium.
        if(app.isSecPremium()){
            findViewById(R.id.gather_storage_access_desc).setVisibility(View.GONE);
        }else{
            findViewById(R.id.gather_storage_access_desc).setVisibility(View.VISIBLE);
        }
    }
    /**
     * Calls markCloudBackup(false) and touchTimeout before showing the dialog, and startTimeout
     * when the user answers No. On Yes it claims the running flag and runs DropboxRestoreTask with
     * the shared progress dialog.
     */
    public void importNotesFromDbx(View v){
        AppLog.addLogMessage("Got click for dropbox import");
        if(AppUtils.isNetworkUnavailable(this)){
            showToast("Sorry, you need to be connected to the internet to do this", Toast.LENGTH_LONG);
            return;
        }
        markCloudBackup(false);
        touchTimeout();

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsManager.this);
        builder.setMessage("Retrieve all notes from Dropbox?\nNew notes will NOT be deleted.").setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(backupService.isRunning()){
                            dialog.cancel();
                            AppUtils.showMessage(R.string.restore_in_progress, SettingsManager.this);
                            return;
                        }
                        backupService.setRunning();
                        progressDialog = ProgressDialogHelper.showProgress(SettingsManager.this, "Retrieving notes...", "Please wait.", true, false);
                        AppLog.addLogMessage("Starting dropbox login.");
                        // If building or starting the task throws, the progress dialog is
                        // cancelled and the running flag cleared, so later restores and key
                        // changes are not blocked.
                        try{
                            DropboxRestoreTask dropboxRestoreTask = new DropboxRestoreTask(SettingsManager.this, notesDatabase, progressDialog, (byte) 2);
                            dropboxRestoreTask.execute();
                        }catch (Exception ex){
                            AppLog.addLogMessage("Dropbox restore failed. Credentials are probably corrupted");
                            progressDialog.cancel();
                            backupService.clearRunning();
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startTimeout();
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     Background task for reencrypting notes.
     */
    public class ReencryptTask extends BackgroundTask {
        /**
         * Activity whose form and cached mode are updated when the task ends.
         */
        SettingsManager owner;
        /**
         * Dismissed in onPostExecute.
         */
        ProgressDialogHelper progress;
        /**
         * Key used to decode existing notes; the caller must read it before the store is
         * overwritten.
         */
        String oldPassword;
        String newPassword;
        /**
         * Toast text shown on completion; an empty string suppresses both the toast and the
         * cloud-backup mark.
         */
        String successMessage;
        byte newMode;
        /**
         * When 13, completion switches the listing to mode 1.
         */
        byte oldMode;
        public ReencryptTask() {
            super();
        }

        /**
         * Must be called before execute, because doInBackground and onPostExecute read every field
         * it sets. Callers also set the shared running flag before calling it.
         */
        public void configure(SettingsManager owner, ProgressDialogHelper progress, byte oldMode, byte newMode, String oldPassword, String newPassword, String successMessage){
            this.progress = progress;
            this.owner = owner;
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
            this.successMessage=successMessage;
            this.oldMode = oldMode;
            this.newMode = newMode;
        }
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void doInBackground() {
            // Stores the new type and key again before the notes are rewritten; reencryptAllNotes
            // then sets the same key through app.setPassword at the end.
            passwordStore.setPassword(newMode, newPassword);
            reencryptAllNotes(oldPassword, newPassword, this);
        }

        @Override
        protected void onPostExecute() {
            // Clears the running flag set by whichever caller started this task, then starts a
            // server backup action.
            backupService.clearRunning();
            SecServerBackupService.startBackupAction(SettingsManager.this, app, 6);
            progress.dismiss();
            if(!successMessage.isEmpty()){
                showToast(successMessage,Toast.LENGTH_SHORT);
                markCloudBackup(true);
            }
            owner.securityMode = 14;

            if(oldMode == 13){
                AppLog.addLogMessage("Changing from none to pin");
                app.setProtectionMode((byte) 1);
                AnalyticsEvents.logEvent(owner, AnalyticsEvents.LISTING_TYPE_CHANGED);
            }

            // initForm(newMode) sets the owner's cached mode to newMode for any of the four known
            // modes and redraws the form.
            owner.initForm(newMode);
            AppLog.addLogMessage("Setting password");

            // Each finished key change ends with recovery reset and, if recovery was on, a message
            // asking the user to set it up again.
            owner.resetRecovery(true);
        }

        /**
         * Called once per note by reencryptAllNotes; this implementation does not show the text.
         */
        public void onProgressMessage(String message){
        }
    }

    public void setPremiumForTestUser(View view) {
    }

    @Override
    protected void onServiceStatus(BackupStatus status){
        if(status.status.equals("promoactivated")){
            this.uiHelper.initNavigation();
        }
    }
}
