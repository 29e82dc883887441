/*
 * Shows a numeric keypad that works in two modes chosen by the intent action: create shows digits
 * and accepts four or more, and compare masks them and checks the encoded entry against a stored
 * value. onCreate presets a cancelled result so that leaving by BACK reports RESULT_CANCELED.
 * onButtonClick builds pinEntry from the labels of the buttons pressed and, on "Go", puts the
 * plain pin in the "newpin" extra with RESULT_OK. In compare mode five wrong pins make the next
 * "Go" cancel.
 */
package com.zenratro.secnotes.security.pin;

import app.notes.list.BaseActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.CodecFactory;
import com.zenratro.secnotes.utils.FontUtils;

public class PinInput extends BaseActivity {
    /**
     * Any action other than createPinAction, including none, is handled as compare mode.
     */
    public static final String createPinAction = PinInput.class.getName() + ".create_pin";
    public static final String comparePinAction = PinInput.class.getName() + ".compare_pin";

    /**
     * Digits typed so far; set to "" in onCreate and reset by Clear and by a wrong compare.
     */
    private String pinEntry;
    private String storedPin;
    byte failedAttempts;
    /**
     * Created in onCreate with RESULT_CANCELED already set; "Go" reuses it for RESULT_OK.
     */
    private Intent resultIntent;
    private boolean exitPending = false;

    @Override
    public void onBackPressed(){
        // Create mode exits on a single press; compare mode needs a second press within 2000 ms.
        if(createPinAction.equals(getIntent().getAction()) ||
                exitPending){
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

    public void onButtonClick(View view){
        Button button = (Button) view;
        String buttonValue = button.getText().toString();
        // matches tests the whole label, so only single-digit labels append; e.g. "7" after "12"
        // gives "127".
        if(buttonValue.matches("[0-9]")){
            pinEntry += buttonValue;
            if(createPinAction.equals(this.getIntent().getAction())) {
                ((TextView) findViewById(R.id.pin_field)).setText(pinEntry);
            }
            else{
                // Compare mode shows one asterisk per digit, so "127" appears as "***".
                StringBuilder builder = new StringBuilder();
                for(int i = 0; i< pinEntry.length(); ++i){
                    builder.append("*");
                }
                ((TextView) findViewById(R.id.pin_field)).setText(builder.toString());
            }
        }
        else if(buttonValue.equals("Clear")){
            pinEntry = "";
            ((TextView) findViewById(R.id.pin_field)).setText(pinEntry);
        }
        else if(buttonValue.equals("Go")){
            if(createPinAction.equals(this.getIntent().getAction())) {
                // Create mode rejects fewer than four digits; an accepted pin is returned as
                // typed, not encoded.
                if(pinEntry.length() < 4){
                    showToast("Pin should be at least 4 in length!!", Toast.LENGTH_SHORT);
                    return;
                }
                resultIntent.putExtra("newpin", pinEntry);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
            else {
                // The limit is tested before the empty check: after five wrong pins failedAttempts
                // is 5, so the sixth "Go" cancels.
                if (failedAttempts > 4) {
                    showToast("Max tries exceeded!!", Toast.LENGTH_SHORT);
                    setResult(Activity.RESULT_CANCELED, null);
                    finish();
                    return;
                }
                if (pinEntry.equals("")) {
                    showToast("Empty Pin!!", Toast.LENGTH_SHORT);
                    return;
                }
                AppLog.addLogMessage("Returning password");
                // Compare the transformed input with the stored value; the plain pin is returned
                if (!new CodecFactory().createCodec((byte) 1, pinEntry).encrypt(pinEntry).equals(storedPin)) {
                    showToast("Incorrect Pin!!", Toast.LENGTH_SHORT);
                    // A wrong pin also clears the entry and its display, so the next try starts
                    // from nothing.
                    pinEntry = "";
                    ((TextView) findViewById(R.id.pin_field)).setText(pinEntry);
                    ++failedAttempts;
                    return;
                }
                resultIntent.putExtra("newpin", pinEntry);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the base class's onCreate already sees these values.
        lockEnabled = false;
        fullscreen = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_entry);
        FontUtils.applyFont(PinInput.this, findViewById(R.id.pin_active_label), (byte) 11);
        if(createPinAction.equals(this.getIntent().getAction())) {
            ((TextView) findViewById(R.id.pin_active_label)).setText("Enter new pin");
        }
        failedAttempts = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Restored state first, then the "stored" extra; the typed overload needs API 33.
            storedPin = savedInstanceState == null ? null :savedInstanceState.getSerializable("stored", String.class);
        } else {
            storedPin = savedInstanceState == null ? null :(String) savedInstanceState.getSerializable("stored");
        }
        if(storedPin == null) {
            Bundle extras = this.getIntent().getExtras();
            storedPin = extras == null ? null: extras.getString("stored");
        }
        resultIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, resultIntent);
        // pinEntry must be non-null before the first digit, since += on null would yield "null7".
        pinEntry = "";
    }
}
