package com.zenratro.secnotes.security;

import android.content.Context;

import app.notes.data.AnalyticsEvents;

import com.zenratro.secnotes.SecnotesApplication;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.CodecFactory;
import com.zenratro.secnotes.utils.NotesDatabase;

/**
 * Keeps the security type, the stored verifier of the password, pin or pattern and the session
 * password. The verifier is the secret encrypted with itself as key; the ssecval copy is the
 * secret under the fixed key, so protected content can be rebuilt without the user.
 */
public class PasswordStore {
    private final Context context;
    private final SecnotesApplication app;

    public PasswordStore(Context context) {
        this.context = context;
        app = (SecnotesApplication) context.getApplicationContext();
    }

    public byte getSecurityType() {
        return app.getSecurityType();
    }

    /**
     * @return the stored verifier, "" when none is stored yet.
     */
    public String getStoredPassword() {
        // A missing preference reads as "", so callers can compare without a null check.
        String stored = AnalyticsEvents.getPref(NotesDatabase.getInstance(context), AnalyticsEvents.passwordKey);
        return stored == null ? "" : stored;
    }

    /**
     * setSessionPassword compares by string equality, so it relies on this giving the same text
     * for the same password.
     */
    private static String verifier(String password) {
        return new CodecFactory().createCodec((byte) 1, password).encrypt(password);
    }

    /**
     * Stores a new secret of the given type and makes it the session password.
     */
    public void setPassword(byte securityType, String password) {
        AppLog.addLogMessage("Storing new secret of type " + securityType);
        // The new verifier is stored before setSessionPassword runs, so the unlock check at the
        // end compares against it.
        AnalyticsEvents.putPref(NotesDatabase.getInstance(context), AnalyticsEvents.passwordKey, verifier(password));
        app.setSecurityType(securityType);
        AnalyticsEvents.savePref(context, AnalyticsEvents.SECURITY_TYPE);
        app.setSecValue(password);
        AnalyticsEvents.savePref(context, AnalyticsEvents.KEY_REV);
        // Last step: it checks against the verifier just stored, so the app ends unlocked.
        setSessionPassword(password);
    }

    /**
     * Sets the session password; the app is unlocked only when it matches the stored verifier.
     */
    public void setSessionPassword(String password) {
        // The password is kept even when it does not match; only the unlocked flag tells the two
        // cases apart.
        app.setPassword(password);
        app.setUnlocked(getStoredPassword().equals(verifier(password)));
        AppLog.addLogMessage("Session password set, unlocked " + app.isUnlocked());
    }

    public String getPassword() {
        return app.getPassword();
    }

    public void setUnlocked(boolean unlocked) {
        app.setUnlocked(unlocked);
    }
}
