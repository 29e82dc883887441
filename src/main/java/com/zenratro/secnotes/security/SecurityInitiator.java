/*
 * Gates entry to the notes list: it picks an unlock screen from the stored security type, launches
 * it for a result and stores the returned secret as the session password. onCreate marks the lock
 * screen as shown in the app and exits at once if one is already shown, unless forced. onResume
 * launches the matching screen on its first pass only. onActivityResult then calls shutdownApp on
 * any cancel or empty value, or else starts Secnotes unless lockOver is set, and finishes.
 * onDestroy clears the shown flag.
 */
package com.zenratro.secnotes.security;

import app.notes.list.BaseActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.lists.Secnotes;
import com.zenratro.secnotes.security.lockpattern.LockPatternActivity;
import com.zenratro.secnotes.security.pin.PinInput;
import com.zenratro.secnotes.utils.AppLog;

public class SecurityInitiator extends BaseActivity {
    /**
     * Created only after the early exit in onCreate; it supplies the security type and stored
     * value and receives the session password.
     */
    PasswordStore passwordStore;
    /**
     * When true, a successful unlock only finishes this activity instead of also starting
     * Secnotes.
     */
    private Boolean lockOver = false;
    /**
     * False after the first onResume, so returning from a child screen does not launch another.
     */
    private boolean firstResume = true;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.addLogMessage("From onActivityResult of security initiator");
        // Request codes 10, 11, 2 and 14 match the password, pattern and pin launches in onResume.
        // Request 10 sets a new password, which is stored as a password (type 11).
        if(requestCode == 10 || requestCode == 11){
            String userPassword;
            if(resultCode == Activity.RESULT_OK){
                userPassword = data.getExtras().getString("psswd");
                if(userPassword.isEmpty()){
                    shutdownApp();
                    return;
                }
                if(requestCode == 10){
                    // PasswordInput returns the plain entry, which is handed to setPassword as
                    // type 11 so that later launches use compare mode.
                    passwordStore.setPassword((byte) 11, userPassword);
                }
                passwordStore.setSessionPassword(userPassword);
            }
            else{
                shutdownApp();
                return;
            }
        }
        else if(requestCode == 2){
            String userPattern;
            if(resultCode == Activity.RESULT_OK){
                // The pattern screen returns its value under the same "pattern_extra" key used to
                // send the stored pattern.
                userPattern = data.getExtras().getString("pattern_extra");
                AppLog.addLogMessage("Got pattern");
                if(userPattern.isEmpty()){
                    shutdownApp();
                    return;
                }
                passwordStore.setSessionPassword(userPattern);
            }
            else{
                shutdownApp();
                return;
            }
        }
        else if(requestCode == 14){
            String userPin;
            if(resultCode == Activity.RESULT_OK){
                userPin = data.getExtras().getString("newpin");
                AppLog.addLogMessage("User password received");
                if(userPin.isEmpty()){
                    shutdownApp();
                    return;
                }
                passwordStore.setSessionPassword(userPin);
            }
            else{
                shutdownApp();
                return;
            }
        }
        // Either way this activity finishes, so it does not stay on the back stack beneath
        // Secnotes.
        if(!lockOver) {
            Intent i = new Intent(this, Secnotes.class);
            startActivity(i);
        }
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockEnabled = false;
        Boolean forceDisplay;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            forceDisplay = savedInstanceState == null ? null : savedInstanceState.getSerializable("force", Boolean.class);
        } else {
            forceDisplay = savedInstanceState == null ? null : (Boolean) savedInstanceState.getSerializable("force");
        }
        // The same precedence applies to forceDisplay and lockOver: restored state first, then the
        // launch extra, else false.
        forceDisplay = forceDisplay == null ?
                (this.getIntent().getExtras()  == null ? false : this.getIntent().getExtras().getBoolean("force")) :
                forceDisplay;
        // Finishing inside onCreate skips onStart and onResume, so onResume never runs with a null
        // passwordStore.
        if(app.isLockScreenShown() && !forceDisplay) {
            AppLog.addLogMessage("Lock screen already active. exiting");
            this.finish();
            return;
        }
        // Set before the layout and store are created, so a second launch that reaches the check
        // above exits.
        app.setLockScreenShown(true);
        setContentView(R.layout.secure_initiator);
        passwordStore = new PasswordStore(this);
        passwordStore.setUnlocked(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            lockOver = savedInstanceState == null ? null : savedInstanceState.getSerializable("lockover", Boolean.class);
        } else {
            lockOver = savedInstanceState == null ? null : (Boolean) savedInstanceState.getSerializable("lockover");
        }
        lockOver = lockOver == null ?
                (this.getIntent().getExtras()  == null ? false : this.getIntent().getExtras().getBoolean("lockover")) :
                lockOver;
        AppLog.addLogMessage("Got lock over " + lockOver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the screen that set the flag clears it; one that finished at once never did.
        if(passwordStore != null) {
            app.setLockScreenShown(false);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Launch the matching unlock screen only once per creation
        if(!restored && firstResume) {
            AppLog.addLogMessage("Starting to show input activity");
            // On the second resume onActivityResult has already called finish; firstResume keeps
            // it from launching a new child on the way out.
            byte securityType = passwordStore.getSecurityType();

            // Type 10 means no password is set yet, so PasswordInput runs in set mode and the
            // result is saved in onActivityResult.
            if(securityType == 10){
                Intent intent = new Intent(this, PasswordInput.class);
                intent.putExtra("sectype", (byte) 10);
                startActivityForResult(intent, 10);
            }
            else if(securityType == 11){
                Intent intent = new Intent(this, PasswordInput.class);
                intent.putExtra("sectype", (byte) 11);
                // The stored encoded value travels with the intent, so PasswordInput compares on
                // its own and returns only the plain entry.
                intent.putExtra("stored", passwordStore.getStoredPassword());
                startActivityForResult(intent, 11);
            }
            else if(securityType == 12){
                Intent intent = new Intent("compare_pattern", null, this,
                        LockPatternActivity.class);
                intent.putExtra("pattern_extra", passwordStore.getStoredPassword());
                if(app.isStealthPattern()){
                    // The "stealth" extra is added only when the app's stealth pattern setting is
                    // on; otherwise it is absent.
                    intent.putExtra("stealth", true);
                }
                startActivityForResult(intent, 2);
            }
            else if(securityType == 14){
                Intent i = new Intent(PinInput.comparePinAction, null, this, PinInput.class);
                i.putExtra("stored", passwordStore.getStoredPassword());
                startActivityForResult(i, 14);
            }
            else if(securityType == 13){
                // Type 13 shows no screen: an empty stored value is replaced with the literal
                // "nopassword", which also becomes the session value, and the activity then
                // finishes as onActivityResult would.
                if(passwordStore.getStoredPassword().equals("")){
                    passwordStore.setPassword((byte) 13, "nopassword");
                }
                passwordStore.setSessionPassword("nopassword");
                if(!lockOver) {
                    Intent i = new Intent(this, Secnotes.class);
                    startActivity(i);
                }
                finish();
            }
        }
        firstResume = false;
    }
}
