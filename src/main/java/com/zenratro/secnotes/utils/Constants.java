/*
 * Names of the SQLite file, the schema version, and the tables and columns that NotesDatabase
 * builds its SQL from.
 */
package com.zenratro.secnotes.utils;

public final class Constants {
    public static final String DATABASE_NAME = "data";
    /**
     * onUpgrade has one block for each version up to 8. Raising this number needs a matching
     * oldVersion block there, and onCreate must build the new layout directly.
     */
    public static final int DATABASE_VERSION = 8;
    public static final String TABLE_NOTES = "notes";
    public static final String TABLE_ATTACHMENTS = "attachments";
    public static final String TABLE_ALARMS = "alarms";
    /**
     * Used in the upgrade to version 4, which copies this table's rows into the prefs table and
     * then drops it.
     */
    public static final String TABLE_IDENTIFIER = "identifier";
    public static final String TABLE_PREFERENCES = "prefs";
    public static final String TABLE_SYNC = "sync";
    public static final String TABLE_NOTIFICATIONS = "notifications";
    public static final String COL_ID = "_id";
    /**
     * Old key of the password row in the identifier table; the version 4 upgrade renames that
     * prefs item to AnalyticsEvents.passwordKey.
     */
    public static final String COL_PSWD = "psswd";
    public static final String COL_VALUE = "value";
    public static final String COL_TYPE = "type";
    public static final String COL_TITLE = "title";
    public static final String COL_BODY = "body";
    public static final String COL_MD5 = "md5";
    public static final String COL_DATETIME = "createdat";
    public static final String COL_VIEWEDAT = "viewedat";
    public static final String COL_UPDATEDAT = "updatedat";
    public static final String COL_FLAGS = "flags";
    public static final String COL_SECLEVEL = "seclevel";
    public static final String COL_STATUS = "status";
    public static final String COL_NOTEID = "noteid";
    public static final String COL_TIME = "time";
    public static final String COL_REPEAT = "repeat";
    public static final String COL_PATH = "path";
    public static final String COL_CAPTION = "caption";
    public static final String COL_POSITION = "position";
    public static final String COL_PARENT = "parent";
    public static final String COL_RAWTITLE = "rawtitle";
    public static final String COL_UUID = "uuid";
    public static final String COL_APP_VERSION = "version";
    public static final String COL_SERVER_VERSION = "serversion";
    public static final String COL_SYNC_ACTION = "naction";
    /**
     * Same text as DATABASE_NAME, but here it names a nullable column of the sync table.
     */
    public static final String COL_SYNC_DATA = "data";

    /**
     * The three notification parameter columns are nullable, and shown defaults to 0.
     */
    public static final String COL_NOTIF_PARAM1 = "param1";
    public static final String COL_NOTIF_PARAM2 = "param2";
    public static final String COL_NOTIF_PARAM3 = "param3";
    public static final String COL_SHOWN = "shown";
    public static final String COL_IS_SHARED = "shared";
}
