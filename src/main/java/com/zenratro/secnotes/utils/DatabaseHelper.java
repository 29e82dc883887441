/*
 * Defines the SQLite schema of four tables (notes, attachments, alarms and key/value prefs) and
 * the column-name constants the rest of the app uses to reach them. It builds that schema on first
 * open and upgrades older databases step by step. One process-wide instance holds a single
 * writable connection. The insert, query, update and delete wrappers below all run through that
 * connection. getInstance creates the helper lazily, and cleanDbConnection closes it and drops it
 * so the next getInstance call opens a fresh one.
 */
package com.zenratro.secnotes.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenratro.secnotes.EnvInitiatorHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "data";
    /**
     * Raising this number makes the platform call onUpgrade with the stored version as oldVersion.
     * Each new schema step needs a matching oldVersion branch there and the same column in
     * DATABASE_CREATE, because fresh installs only run onCreate.
     */
    public static final int DATABASE_VERSION = 7;

    public static final String KEY_ROWID = "_id";
    public static final String KEY_TYPE = "type";
    public static final String KEY_TITLE = "title";
    public static final String KEY_RAWTITLE = "rawtitle";
    public static final String KEY_BODY = "body";
    public static final String KEY_MD5 = "md5";
    public static final String KEY_CREATED = "createdat";
    public static final String KEY_VIEWDATE = "viewedat";
    public static final String KEY_UPDATEDAT = "updatedat";
    public static final String KEY_FLAGS = "flags";
    public static final String KEY_SECLEVEL = "seclevel";
    public static final String KEY_STATUS = "status";
    /**
     * Values stored in the status column; new rows default to normal through the table definition.
     */
    public static final String KEY_STATUS_NORMAL = "normal";
    public static final String KEY_STATUS_ARCHIVED = "archived";
    public static final String KEY_STATUS_DELETED = "deleted";
    public static final String KEY_POSITION = "position";
    public static final String KEY_PARENT = "parent";

    public static final String KEY_SECLEVEL_UNPROTECTED = "unprotected";
    public static final String KEY_SECLEVEL_PROTECTED = "protected";

    public static final String KEY_TYPE_NOTE = "note";
    public static final String KEY_TYPE_SPREADSHEET = "spreadsheet";
    public static final String KEY_TYPE_CHECKLIST = "checklist";
    public static final String KEY_TYPE_AD = "ad";
    public static final String KEY_TYPE_FOLDER = "folder";

    public static final String DATABASE_TABLE = "notes";
    public static final String DATABASE_TABLE_PREFS = "prefs";
    public static final String DATABASE_TABLE_ATTACH = "attachments";
    public static final String DATABASE_TABLE_ALARMS = "alarms";

    public static final String KEY_ITEM = "item";
    public static final String KEY_VALUE = "value";
    /**
     * Same text as KEY_TYPE but used in the attachments table, where it holds the integer codes
     * below (1 image, 2 video).
     */
    public static final String KEY_ATTACHTYPE = "type";
    public static final int KEY_ATTACHTYPE_IMG = 1;
    public static final int KEY_ATTACHTYPE_VIDEO = 2;

    public static final String KEY_NOTEID = "noteid";
    public static final String KEY_ATTACHPATH = "path";
    public static final String KEY_ATTACHCAPTION = "caption";
    public static final String KEY_ALARMTIME = "time";
    public static final String KEY_ALARMREPEAT = "repeat";

    /**
     * The notes table as a fresh install sees it, with every column that onUpgrade adds piece by
     * piece. Defaults: rawtitle '', flags '0', seclevel protected, status normal, position 0,
     * parent 0.
     */
    private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " ("
            + KEY_ROWID + " integer primary key autoincrement, " + KEY_TYPE + " text not null, " + KEY_TITLE
            + " text not null, " + KEY_RAWTITLE + " text not null DEFAULT '', " + KEY_BODY + " text not null, "
            + KEY_MD5 + " text not null, " + KEY_CREATED + " datetime not null, " + KEY_VIEWDATE
            + " datetime not null, " + KEY_UPDATEDAT + " datetime not null, " + KEY_FLAGS + " text not null DEFAULT '0', " +
            KEY_SECLEVEL + " text not null DEFAULT '" + KEY_SECLEVEL_PROTECTED + "' , " + KEY_STATUS + " text not null DEFAULT '" +
            KEY_STATUS_NORMAL + "' , " + KEY_POSITION + " integer not null DEFAULT 0, " + KEY_PARENT + " integer not null DEFAULT 0);";

    /**
     * item is the primary key, so inserting an item that already exists fails and insert returns
     * -1 instead of replacing the value.
     */
    private static final String DATABASE_CREATE_PREFS = "create table " + DATABASE_TABLE_PREFS + " ("
            + KEY_ITEM + " text primary key, " + KEY_VALUE + " text not null);";

    /**
     * Attachments point at a notes row through noteid; no foreign key is declared, so nothing in
     * SQL removes them when the note goes.
     */
    private static final String DATABASE_CREATE_ATTACH = "create table " + DATABASE_TABLE_ATTACH + " ("
            + KEY_ROWID + " integer primary key autoincrement, " + KEY_NOTEID + " integer not null, "
            + KEY_ATTACHTYPE + " integer not null, " + KEY_ATTACHPATH + " text not null, "
            + KEY_ATTACHCAPTION + " text not null);";

    private static final String DATABASE_CREATE_ALARMS = "create table " + DATABASE_TABLE_ALARMS + " ("
            + KEY_ROWID + " integer primary key autoincrement, " + KEY_NOTEID + " integer not null, "
            + KEY_ALARMTIME + " datetime not null, " + KEY_TITLE + " text not null, " + KEY_ALARMREPEAT
            + " integer not null);";

    /**
     * The initializer runs right after the super constructor, so building a helper opens the
     * database at once, which is when onCreate or onUpgrade runs.
     */
    private SQLiteDatabase mDb = getWritableDatabase();
    private static DatabaseHelper instance;

    /**
     * Synchronized so that two threads can't each create a helper; the application context keeps
     * the singleton from holding on to an Activity.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Any exception from closing is swallowed so the instance is still cleared; the next
     * getInstance then builds a new helper, which reopens the database.
     */
    public static synchronized void cleanDbConnection() {
        if (instance != null) {
            try {
                Utils.logData("Cleaning previous db connection");
                instance.closeDb();
            } catch (Exception ignored) {
            }
            instance = null;
        }
    }

    /**
     * After this mDb is null, and the wrappers below use it without a check, so callers must get a
     * new helper through getInstance before using it again.
     */
    public void closeDb() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }

    /**
     * public constructor to facilitate help
     *
     * @param context - context to use to open or create the database
     */
    public DatabaseHelper(Context context) {
        // The application context is used here too, so a helper built directly also outlives no
        // Activity.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        Utils.logData("Creating db Helper");
    }

    /**
     * Runs only when no database file exists yet, creating all four tables at the current version.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Utils.logData("Creating tables..");
        db.execSQL(DATABASE_CREATE);
        db.execSQL(DATABASE_CREATE_ATTACH);
        db.execSQL(DATABASE_CREATE_ALARMS);
        db.execSQL(DATABASE_CREATE_PREFS);
    }

    /**
     * The branches are independent ifs, not else-ifs, so steps apply cumulatively. For example,
     * oldVersion 4 runs the <5, <6 and <7 steps, adding seclevel, position and parent in that
     * order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Utils.logData("From onupgrade of database");
        if (oldVersion < 2) {
            String qry = "ALTER TABLE " + DatabaseHelper.DATABASE_TABLE + " ADD COLUMN " + DatabaseHelper.KEY_STATUS + " text not null DEFAULT '" + DatabaseHelper.KEY_STATUS_NORMAL + "'";
            db.execSQL(qry);
            qry = "ALTER TABLE " + DatabaseHelper.DATABASE_TABLE + " ADD COLUMN " + DatabaseHelper.KEY_FLAGS + " text not null DEFAULT '0'";
            db.execSQL(qry);
        }
        if (oldVersion < 3) {
            db.execSQL(DATABASE_CREATE_ATTACH);
            db.execSQL(DATABASE_CREATE_ALARMS);
        }
        if (oldVersion < 4) {
            String qry;
            db.execSQL(DATABASE_CREATE_PREFS);
            // Moves the rows of the old identifier table into prefs, with its _id becoming the
            // item key; the later DROP depends on this copy having run first.
            qry = "INSERT INTO " + DatabaseHelper.DATABASE_TABLE_PREFS + "(" + DatabaseHelper.KEY_ITEM + ", " + DatabaseHelper.KEY_VALUE + ") SELECT _id, value FROM identifier";
            db.execSQL(qry);
            // Renames the stored legacy entry to the key EnvInitiatorHelper uses, so later lookups
            // by that constant find the migrated value.
            qry = "UPDATE " + DatabaseHelper.DATABASE_TABLE_PREFS + " SET " + DatabaseHelper.KEY_ITEM + "='" + EnvInitiatorHelper.ENV_SECPSSWD + "' WHERE " + DatabaseHelper.KEY_ITEM + "='psswd'";
            db.execSQL(qry);
            qry = "DROP TABLE identifier";
            db.execSQL(qry);
        }
        if (oldVersion < 5) {
            String qry = "ALTER TABLE " + DatabaseHelper.DATABASE_TABLE + " ADD COLUMN " + DatabaseHelper.KEY_SECLEVEL + " text not null DEFAULT '" + DatabaseHelper.KEY_SECLEVEL_PROTECTED + "'";
            db.execSQL(qry);
        }
        if (oldVersion < 6) {
            String qry = "ALTER TABLE " + DatabaseHelper.DATABASE_TABLE + " ADD COLUMN " + DatabaseHelper.KEY_POSITION + " integer not null DEFAULT 0";
            db.execSQL(qry);
        }
        if (oldVersion < 7) {
            String qry = "ALTER TABLE " + DatabaseHelper.DATABASE_TABLE + " ADD COLUMN " + DatabaseHelper.KEY_PARENT + " integer not null DEFAULT 0";
            db.execSQL(qry);
        }
    }

    /**
     * Returns true when at least one row of tabName has colKey equal to colVal, using a DISTINCT
     * query over that one column. String.valueOf turns a null colVal into the text null, so the
     * match is against that word.
     */
    public boolean colExists(String tabName, String colKey, String colVal) {
        boolean ret = false;
        // quotes in the value are doubled so it stays a single SQL literal
        Cursor c = mDb.query(true, tabName, new String[]{colKey}, colKey + "='" + String.valueOf(colVal).replace("'", "''") + "'", null, null, null, null, null);
        // The cursor is closed before returning in both outcomes.
        if (c.getCount() > 0) ret = true;
        c.close();
        return ret;
    }

    public long insert(String table, ContentValues contentValues) {
        // Returns the new row id, or -1 when SQLite rejects the row, for example on a duplicate
        // prefs item.
        return mDb.insert(table, null, contentValues);
    }

    public boolean delete(String table, String whereArgs) {
        // The second argument is a complete WHERE clause with no bind arguments. A null clause
        // deletes every row, and the result is true only if some row was removed.
        return (mDb.delete(table, whereArgs, null) > 0);
    }

    public Cursor query(String table, String[] cols, String whereCols) {
        // Plain query with no ordering, grouping or limit; the caller owns and must close the
        // returned cursor.
        return mDb.query(table, cols, whereCols, null, null, null, null, null);
    }

    public Cursor query(String table, boolean distinct, String[] cols, String whereCols, String[] whereArgs, String groupBy, String having, String order, String limit) {
        return mDb.query(distinct, table, cols, whereCols, whereArgs, groupBy, having, order, limit);
    }

    public Cursor query(String table, boolean distinct, String[] cols, String whereCols) {
        return mDb.query(distinct, table, cols, whereCols, null, null, null, null, null);
    }

    public boolean update(String table, ContentValues cv, String whereArgs) {
        // Like delete, this takes a whole WHERE clause and returns true only when at least one row
        // changed.
        return mDb.update(table, cv, whereArgs, null) > 0;
    }
}
