/*
 * Collects a password in one of two modes chosen by the "sectype" byte: 10 asks for a new password
 * of at least four characters, and 11 checks the entry against a stored encoded value. onCreate
 * reads the mode and, in mode 11, the stored value, preferring restored instance state over the
 * launching intent's extras. It then wires the confirm button and gives focus to the input field.
 * On success the entry goes back in the "psswd" extra with RESULT_OK; after five wrong tries the
 * next press returns RESULT_CANCELED.
 */
package com.zenratro.secnotes.security;

import app.notes.list.BaseActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.CodecFactory;
import com.zenratro.secnotes.utils.FontUtils;

public class PasswordInput extends BaseActivity {
    /**
     * Mode byte read in onCreate; null when neither saved state nor extras supply it, and 0 when
     * extras exist without the key, since Bundle.getByte defaults to 0, which matches neither
     * mode.
     */
    Byte secType;
    /**
     * Encoded form of the current password, loaded only in mode 11; the click handler compares the
     * encoded entry with it, never the plain text.
     */
    private String storedPassword;
    private EditText passwordField;
    /**
     * Counts wrong entries in mode 11; set to zero on every onCreate and checked before each
     * comparison.
     */
    byte failedAttempts;
    /**
     * True for two seconds after a first BACK press; a second press inside that window exits.
     */
    private boolean exitPending = false;

    public void setupConfirmButton(){
        passwordField = findViewById(R.id.pass_field);
        Button confirmButton = findViewById(R.id.confirm_password_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before any check, so it closes whether or not the entry
                // is accepted.
                imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                String enteredPassword = passwordField.getText().toString();
                if(secType.byteValue() == 10){
                    // Set mode: an entry such as "abc" (length 3) stops here with a toast and the
                    // screen stays open.
                    if(enteredPassword.length() < 4){
                        showToast("Password should have atleast 4 characters!!", Toast.LENGTH_SHORT);
                        return;
                    }
                }
                if(secType.byteValue() == 11){
                    // The limit is tested before comparing: five wrong tries bring failedAttempts
                    // to 5, so the sixth press cancels instead of checking again.
                    if(failedAttempts > 4) {
                        showToast("Max tries exceeded!!", Toast.LENGTH_SHORT);
                        setResult(Activity.RESULT_CANCELED, null);
                        finish();
                        return;
                    }
                    if (enteredPassword.equals("")) {
                        showToast("Empty Password!!", Toast.LENGTH_SHORT);
                        return;
                    }

                    // Compare the transformed input with the stored value; the plain password is returned
                    if (!new CodecFactory().createCodec((byte) 1, enteredPassword).encrypt(enteredPassword).equals(storedPassword)) {
                        showToast("Incorrect Password!!", Toast.LENGTH_SHORT);
                        ++failedAttempts;
                        return;
                    }
                }
                // Reached in mode 10 after the length check and in mode 11 after a match; any
                // other mode value skips both checks and returns the entry as typed.
                findViewById(R.id.loading_pb).setVisibility(View.VISIBLE);
                Intent resultData = new Intent();
                resultData.putExtra("psswd", enteredPassword);
                setResult(Activity.RESULT_OK, resultData);
                finish();
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onBackPressed(){
        // The first press only arms exitPending and shows a hint; a Handler on the current
        // thread's looper disarms it and cancels the toast field, if set, after 2000 ms.
        if(exitPending){
            super.onBackPressed();
        }
        else {
            exitPending = true;
            showToast("Please click BACK again to exit", Toast.LENGTH_SHORT);
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    exitPending = false;
                    if (toast != null) {
                        toast.cancel();
                    }
                }
            }, 2000);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        // fullscreen and lockEnabled are assigned before super.onCreate, so they already hold
        // these values while the base class's onCreate runs.
        fullscreen = true;
        lockEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_entry);
        failedAttempts = 0;
        FontUtils.applyFont(PasswordInput.this, findViewById(R.id.password_active_label), (byte) 11);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The typed getSerializable overload exists only from API 33; older releases use the
            // cast form with the same key.
            secType = savedInstanceState == null ? null : savedInstanceState.getSerializable("sectype", Byte.class);
        } else {
            secType = savedInstanceState == null ? null : (Byte) savedInstanceState.getSerializable("sectype");
        }
        if(secType == null){
            Bundle extras = this.getIntent().getExtras();
            secType = extras == null ? null: extras.getByte("sectype");
        }
        if(null != secType) {
            if(secType.byteValue() == 10) {
                TextView textView;
                textView = findViewById(R.id.password_active_label);
                textView.setText("Please set a password");
            }
            else if(secType.byteValue() == 11){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    storedPassword = savedInstanceState == null ? null :savedInstanceState.getSerializable("stored", String.class);
                } else {
                    storedPassword = savedInstanceState == null ? null :(String) savedInstanceState.getSerializable("stored");
                }
                if(storedPassword == null) {
                    Bundle extras = this.getIntent().getExtras();
                    storedPassword = extras == null ? null: extras.getString("stored");
                }
                AppLog.addLogMessage("Orig psswd loaded");
            }
        }

        // setupConfirmButton also assigns passwordField, which the click handler uses to read the
        // entry and to hide the keyboard.
        this.setupConfirmButton();

        EditText e = findViewById(R.id.pass_field);
        e.setFocusableInTouchMode(true);
        e.setFocusable(true);
        e.requestFocus();

        // SHOW_IMPLICIT is only a request, so the system may leave the keyboard hidden even though
        // the field has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(e, InputMethodManager.SHOW_IMPLICIT);
    }
}
