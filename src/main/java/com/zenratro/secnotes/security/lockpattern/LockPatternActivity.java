/*
 * Runs a pattern screen that either returns a newly drawn pattern or first checks the drawing
 * against a stored verifier. LockPatternView reports each finished drawing to onPattern as digit
 * text. onPattern answers with RESULT_OK and the plain pattern in "pattern_extra".
 */
package com.zenratro.secnotes.security.lockpattern;

import app.notes.list.BaseActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.security.lockpattern.widget.LockPatternView;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.CodecFactory;

/**
 * Pattern screen. The create action returns the drawn pattern; the compare action checks it
 * against the stored value in "pattern_extra" and returns the plain pattern on a match.
 */
public class LockPatternActivity extends BaseActivity {
    public static final String createPatternAction = "create_pattern";
    public static final String comparePatternAction = "compare_pattern";

    private String storedPattern;
    /**
     * Counts mismatches for this activity instance only; the field is not saved, so recreating the
     * screen starts again from zero.
     */
    byte failedAttempts = 0;

    protected void onCreate(Bundle savedInstanceState) {
        lockEnabled = false;
        fullscreen = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_pattern_activity);
        storedPattern = getIntent().getStringExtra("pattern_extra");
        LockPatternView patternView = findViewById(R.id.lock_pattern);
        patternView.setInStealthMode(getIntent().getBooleanExtra("stealth", false));
        if (createPatternAction.equals(getIntent().getAction())) {
            ((TextView) findViewById(R.id.pattern_info)).setText("Draw new pattern");
        }
        // Leaving by BACK reports failure to the caller.
        setResult(Activity.RESULT_CANCELED);
        patternView.setOnPatternListener(cells -> onPattern(patternView, LockPatternView.patternToString(cells)));
    }

    private void onPattern(LockPatternView patternView, String pattern) {
        patternView.clearPattern();
        // A release that touched no dot gives an empty string; it is ignored and does not count as
        // a failure.
        if (pattern.isEmpty()) {
            return;
        }
        if (comparePatternAction.equals(getIntent().getAction())) {
            // As on the password and pin screens, five failed checks are allowed.
            if (failedAttempts > 4) {
                // Reached on the sixth drawing after five mismatches; finishing here leaves the
                // RESULT_CANCELED result set in onCreate.
                showToast("Max tries exceeded!!", Toast.LENGTH_SHORT);
                finish();
                return;
            }
            // Same verifier form that PasswordStore stores: the pattern text encrypted by a type 1
            // codec keyed with that same text.
            if (!new CodecFactory().createCodec((byte) 1, pattern).encrypt(pattern).equals(storedPattern)) {
                showToast("Incorrect Pattern!!", Toast.LENGTH_SHORT);
                ++failedAttempts;
                return;
            }
        }
        AppLog.addLogMessage("Returning pattern");
        Intent resultIntent = new Intent();
        resultIntent.putExtra("pattern_extra", pattern);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
}
