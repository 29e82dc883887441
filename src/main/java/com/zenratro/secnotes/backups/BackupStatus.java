/*
 * Pairs a status keyword with a message; the one-argument constructor sets the message to an empty
 * string instead of null.
 */
package com.zenratro.secnotes.backups;

public class BackupStatus {
    public String status;
    public String message;

    BackupStatus(String status, String message) {
        this.status = status;
        this.message = message;
    }

    BackupStatus(String status) {
        this.status = status;
        message = "";
    }
}
