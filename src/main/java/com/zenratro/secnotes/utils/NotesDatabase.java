/*
 * Opens the app's SQLite database through SQLiteOpenHelper, keeps one writable connection in a
 * field, and exposes thin table-level wrappers around it. The constructor opens the connection at
 * once, which runs onCreate on a fresh install or onUpgrade on an older file before anything else
 * happens. getInstance hands out a process-wide shared object, and closeInstance closes and
 * forgets it, so the next getInstance opens a new connection. Most wrappers take raw selection
 * strings with no bound arguments; exists and queryFull bind values.
 */
package com.zenratro.secnotes.utils;

import app.notes.data.AnalyticsEvents;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotesDatabase extends SQLiteOpenHelper {

  private static NotesDatabase instance;
  /**
   * Set in the constructor and nulled by closeDatabase. Every wrapper dereferences it, so none may
   * be called on this object after closeDatabase.
   */
  private SQLiteDatabase database;

  public NotesDatabase(Context context) {
    super(context.getApplicationContext(), Constants.DATABASE_NAME, null, Constants.DATABASE_VERSION);
    // getWritableDatabase triggers onCreate or onUpgrade here, so schema work runs on whichever
    // thread first builds the helper.
    database = getWritableDatabase();
    AppLog.addLogMessage("Creating db Helper");
  }

  public synchronized static void closeInstance() {
    if (instance != null) {
      try {
        AppLog.addLogMessage("Cleaning previous db connection");
        instance.closeDatabase();
      } catch (Exception e) {
        // ignored
      }
      // Close errors are ignored and the reference is cleared anyway, so even a failed close leads
      // getInstance to build a fresh helper.
      instance = null;
    }
  }

  public synchronized static NotesDatabase getInstance(Context context) {
    // Both static methods lock on the class, so concurrent first calls create only one helper.
    // Holding the application context keeps no activity alive.
    if (instance == null) {
      instance = new NotesDatabase(context.getApplicationContext());
    }
    return instance;
  }

  public void closeDatabase() {
    if (database != null) {
      database.close();
      database = null;
    }
  }

  public boolean exists(String tableName, String column, String value) {
    // Only the value is bound; table and column names are concatenated in. A null value becomes
    // the text "null" through String.valueOf. Example: exists(TABLE_PREFERENCES, "item", k) is
    // true when any prefs row has item equal to k.
    Cursor cursor = database.query(true, tableName, new String[]{column}, column + "=?", new String[]{String.valueOf(value)}, null, null, null, null);
    boolean contains = cursor.getCount() > 0;
    cursor.close();
    return contains;
  }

  public boolean delete(String tableName, String where) {
    // The where string is used as is, with no arguments, and a null where deletes every row.
    // Returns true when at least one row was removed.
    return database.delete(tableName, where, null) > 0;
  }

  @SuppressWarnings("UnusedReturnValue")
  public long insert(String table, ContentValues values) {
    // Returns the new row id, or -1 when SQLite rejects the row.
    return database.insert(table, null, values);
  }

  /**
   * Returned cursors stay open until the caller closes them.
   */
  public Cursor query(String tableName, boolean distinct, String[] columns, String selection) {
    return database.query(distinct, tableName, columns, selection, null, null, null, null, null);
  }

  public Cursor queryFull(String table, boolean distinct, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
    return database.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
  }

  public Cursor simpleQuery(String tableName, String[] columns, String selection) {
    return database.query(tableName, columns, selection, null, null, null, null, null);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    AppLog.addLogMessage("Creating tables..");
    // A fresh install builds all six tables at version 8 in one go, and onUpgrade never runs for
    // it. Here uuid is declared not null, unlike the column added by the version 8 upgrade.
    db.execSQL("create table " + Constants.TABLE_NOTES + " (" + Constants.COL_ID + " integer primary key autoincrement, " + Constants.COL_UUID + " text not null, " + Constants.COL_APP_VERSION + " integer not null DEFAULT 1, " + Constants.COL_SERVER_VERSION + " integer not null DEFAULT 1, " + Constants.COL_TYPE + " text not null, " + Constants.COL_TITLE + " text not null, " + Constants.COL_RAWTITLE + " text not null DEFAULT '', " + Constants.COL_BODY + " text not null, " + Constants.COL_MD5 + " text not null, " + Constants.COL_DATETIME + " datetime not null, " + Constants.COL_VIEWEDAT + " datetime not null, " + Constants.COL_UPDATEDAT + " datetime not null, " + Constants.COL_FLAGS + " text not null DEFAULT '0', " + Constants.COL_SECLEVEL + " text not null DEFAULT 'protected' , " + Constants.COL_STATUS + " text not null DEFAULT 'normal' , " + Constants.COL_POSITION + " integer not null DEFAULT 0, " + Constants.COL_IS_SHARED + " integer not null DEFAULT 0, " + Constants.COL_PARENT + " integer not null DEFAULT 0);");

    db.execSQL("create table " + Constants.TABLE_ATTACHMENTS + " (" + Constants.COL_ID + " integer primary key autoincrement, " + Constants.COL_NOTEID + " integer not null, " + Constants.COL_TYPE + " integer not null, " + Constants.COL_PATH + " text not null, " + Constants.COL_CAPTION + " text not null);");
    db.execSQL("create table " + Constants.TABLE_ALARMS + " (" + Constants.COL_ID + " integer primary key autoincrement, " + Constants.COL_NOTEID + " integer not null, " + Constants.COL_TIME + " datetime not null, " + Constants.COL_TITLE + " text not null, " + Constants.COL_REPEAT + " integer not null);");

    // prefs is keyed by the item column, so each preference name holds a single value.
    db.execSQL("create table " + Constants.TABLE_PREFERENCES + " (item text primary key, " + Constants.COL_VALUE + " text not null);");
    db.execSQL("create table " + Constants.TABLE_SYNC + " (" + Constants.COL_ID + " integer primary key autoincrement, " + Constants.COL_NOTEID + " integer not null, " + Constants.COL_UUID + " text not null, " + Constants.COL_SYNC_DATA + " text, " + Constants.COL_SYNC_ACTION + " text not null);");
    db.execSQL("create table " + Constants.TABLE_NOTIFICATIONS + " (" + Constants.COL_ID + " integer primary key autoincrement, " + Constants.COL_NOTIF_PARAM1 + " text, " + Constants.COL_NOTIF_PARAM2 + " text, " + Constants.COL_NOTIF_PARAM3 + " text, " + Constants.COL_SHOWN + " integer not null DEFAULT 0, " + Constants.COL_TYPE + " integer not null, " + Constants.COL_TITLE + " text not null);");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    AppLog.addLogMessage("From onupgrade of database");
    // The blocks are separate ifs, not else-ifs, so each one runs when oldVersion is below its
    // number. A file at version 3 gets blocks 4, 5, 6, 7 and 8 in that order, and one at version 1
    // gets all seven.
    if (oldVersion < 2) {
      db.execSQL("ALTER TABLE " + Constants.TABLE_NOTES + " ADD COLUMN " + Constants.COL_STATUS + " text not null DEFAULT 'normal'");
      db.execSQL("ALTER TABLE " + Constants.TABLE_NOTES + " ADD COLUMN " + Constants.COL_FLAGS + " text not null DEFAULT '0'");
    }
    if (oldVersion < 3) {
      db.execSQL("create table " + Constants.TABLE_ATTACHMENTS + " (" + Constants.COL_ID + " integer primary key autoincrement, " + Constants.COL_NOTEID + " integer not null, " + Constants.COL_TYPE + " integer not null, " + Constants.COL_PATH + " text not null, " + Constants.COL_CAPTION + " text not null);");
      db.execSQL("create table " + Constants.TABLE_ALARMS + " (" + Constants.COL_ID + " integer primary key autoincrement, " + Constants.COL_NOTEID + " integer not null, " + Constants.COL_TIME + " datetime not null, " + Constants.COL_TITLE + " text not null, " + Constants.COL_REPEAT + " integer not null);");
    }
    if (oldVersion < 4) {
      db.execSQL("create table " + Constants.TABLE_PREFERENCES + " (item text primary key, " + Constants.COL_VALUE + " text not null);");
      // The rows are copied first, then the password row is renamed, then the table is dropped.
      // The identifier table holds the only copy of these rows, so dropping it earlier would lose
      // them. Its _id values become the item keys.
      db.execSQL("INSERT INTO " + Constants.TABLE_PREFERENCES + "(item, value) SELECT _id, value FROM " + Constants.TABLE_IDENTIFIER);
      db.execSQL("UPDATE " + Constants.TABLE_PREFERENCES + " SET item='" + AnalyticsEvents.passwordKey + "' WHERE item='" + Constants.COL_PSWD + "'");
      db.execSQL("DROP TABLE " + Constants.TABLE_IDENTIFIER);
    }
    if (oldVersion < 5) {
      db.execSQL("ALTER TABLE " + Constants.TABLE_NOTES + " ADD COLUMN " + Constants.COL_SECLEVEL + " text not null DEFAULT 'protected'");
    }
    if (oldVersion < 6) {
      db.execSQL("ALTER TABLE " + Constants.TABLE_NOTES + " ADD COLUMN " + Constants.COL_POSITION + " integer not null DEFAULT 0");
    }
    if (oldVersion < 7) {
      db.execSQL("ALTER TABLE " + Constants.TABLE_NOTES + " ADD COLUMN " + Constants.COL_PARENT + " integer not null DEFAULT 0");
    }
    if (oldVersion < 8) {
      // SQLite only lets ADD COLUMN add a NOT NULL column that has a non-null default, so uuid is
      // added as nullable and existing notes get null there.
      db.execSQL("ALTER TABLE " + Constants.TABLE_NOTES + " ADD COLUMN " + Constants.COL_UUID + " text");
      db.execSQL("ALTER TABLE " + Constants.TABLE_NOTES + " ADD COLUMN " + Constants.COL_APP_VERSION + " integer not null DEFAULT 1");
      db.execSQL("ALTER TABLE " + Constants.TABLE_NOTES + " ADD COLUMN " + Constants.COL_SERVER_VERSION + " integer not null DEFAULT 1");
      db.execSQL("ALTER TABLE " + Constants.TABLE_NOTES + " ADD COLUMN " + Constants.COL_IS_SHARED + " integer not null DEFAULT 0");
      // These are the same sync and notifications definitions as in onCreate, so upgraded and
      // fresh files share these two tables.
      db.execSQL("create table " + Constants.TABLE_SYNC + " (" + Constants.COL_ID + " integer primary key autoincrement, " + Constants.COL_NOTEID + " integer not null, " + Constants.COL_UUID + " text not null, " + Constants.COL_SYNC_DATA + " text, " + Constants.COL_SYNC_ACTION + " text not null);");
      db.execSQL("create table " + Constants.TABLE_NOTIFICATIONS + " (" + Constants.COL_ID + " integer primary key autoincrement, " + Constants.COL_NOTIF_PARAM1 + " text, " + Constants.COL_NOTIF_PARAM2 + " text, " + Constants.COL_NOTIF_PARAM3 + " text, " + Constants.COL_SHOWN + " integer not null DEFAULT 0, " + Constants.COL_TYPE + " integer not null, " + Constants.COL_TITLE + " text not null);");
    }
  }

  public void execRawSql(String sql) {
    // Runs one statement with no bound arguments and no result; reads go through the query
    // wrappers.
    database.execSQL(sql);
  }

  public boolean update(String tableName, ContentValues values, String selection) {
    // As with delete, the selection is raw, and a null one updates every row. True means at least
    // one row changed.
    return database.update(tableName, values, selection, null) > 0;
  }
}
