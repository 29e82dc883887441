/*
 * Returns the builder without showing it, so the caller decides when to create and show the
 * dialog. The message is fixed when build runs, so a later change to the premium or backup state
 * needs a new build.
 */
package com.zenratro.secnotes.utils;

import app.notes.list.BaseActivity;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.zenratro.secnotes.SettingsManager;

/**
 * The drawer's "Sync" dialog: tells whether notes sync through premium backup and leads to
 * Settings to change it.
 */
public class MessageDialog {
    private final BaseActivity activity;

    public MessageDialog(BaseActivity activity) {
        this.activity = activity;
    }

    public AlertDialog.Builder build() {
        // The synced text is chosen only when both checks pass. A premium account without that
        // backup type still gets the off text.
        String message = activity.app.isSecPremium() && activity.app.hasBackupType((byte) 8)
                ? "Premium backup is on: your notes are synced with the server."
                : "Premium backup is off. Turn it on in Settings to sync your notes across phones.";
        return new AlertDialog.Builder(activity)
                .setTitle("Sync")
                .setMessage(message)
                .setPositiveButton("Settings", (dialog, which) -> activity.startActivity(new Intent(activity, SettingsManager.class)))
                .setNegativeButton("Close", null);
    }
}
