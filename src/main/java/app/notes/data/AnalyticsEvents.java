/*
 * Persists the fields of SecnotesApplication as item/value text rows in the prefs table of
 * NotesDatabase. init reads every row and passes it to apply, which parses the text and calls the
 * matching setter. savePref works in the other direction through valueOf, which formats a getter's
 * value as text, and then putPref, which writes the row. The two switches and ITEMS must stay in
 * step: an item with no valueOf case is never written, and a stored row with no apply case is
 * ignored on load. Many constants share one item string, so saving through any of those names
 * writes the same row.
 */
package app.notes.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenratro.secnotes.SecnotesApplication;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.CodecFactory;
import com.zenratro.secnotes.utils.NotesDatabase;

/**
 * The settings store: loads every field of SecnotesApplication from the prefs table at start and writes
 * back the field that each call names.
 */
public class AnalyticsEvents {
    // Item names of the prefs table; several constants may name one item.
    public static final String passwordKey = "secpsswd";
    public static final String SECURITY_TYPE = "sectype";
    public static final String FULL_PREMIUM = "ispremium", PURCHASE_SUCCESS = FULL_PREMIUM;
    public static final String SEC_PREMIUM = "secpremium", PREMIUM_ACTIVE = SEC_PREMIUM;
    /**
     * These six names all refer to the backuptype item, so a save through any of them writes the
     * backup types byte.
     */
    public static final String BACKUP_TYPES = "backuptype", KEY_BACKUP_TYPES = BACKUP_TYPES, BACKUP_TYPE = BACKUP_TYPES,
            BACKUP_TYPE_ADDED = BACKUP_TYPES, BACKUP_CHANGED = BACKUP_TYPES, AUTH_TOKEN_EMPTY = BACKUP_TYPES;
    /**
     * valueOf and apply store the pending backup types byte under this item.
     */
    public static final String FEATURE_FLAGS = "needbackup";
    /**
     * Stores the recovery-enabled flag, through all three names.
     */
    public static final String LOGIN_PENDING = "passwordrecovery", RECOVERY_CHANGED = LOGIN_PENDING, RECOVERY_SAVED = LOGIN_PENDING;
    /**
     * Stores getLastBackupTime under the promostart item.
     */
    public static final String LAST_BACKUP_TIME = "promostart", PROMO_START = LAST_BACKUP_TIME;
    /**
     * Stores getLastSyncTime under the promoend item.
     */
    public static final String LAST_SYNC_TIME = "promoend", PROMO_END = LAST_SYNC_TIME, KEY_LAST_SYNC = LAST_SYNC_TIME;
    /**
     * Stores the session count as an int.
     */
    public static final String APP_OPEN = "usecount";
    public static final String BACKUP_REMINDER = "backupreminder";
    public static final String ANIMATION_CHANGED = "listanimation";
    /**
     * Stores the protection mode byte. NoteSearchHelper hides protected notes when this mode is 2
     * and the app is locked.
     */
    public static final String LISTING_TYPE_CHANGED = "seclevel";
    public static final String SCREEN_LOCK_CHANGED = "disablephonelock";
    public static final String STEALTH_PATTERN_CHANGED = "stealthpattern";
    public static final String TIMEOUT_CHANGED = "timeout";
    public static final String TOKEN_REFRESHED = "fcmtoken";
    public static final String TOKEN_SET = "authtoken";
    public static final String KEY_SET = "enckey";
    public static final String KEY_SORT = "allnotessort";
    public static final String KEY_BACKGROUND_COLOR = "defaultnotecolor";
    public static final String DEFAULT_FONT = "defaultfont";
    public static final String DEFAULT_FONT_SIZE = "defaultfontsize";
    public static final String LIMITED_PREMIUM = "limitedpremium";
    public static final String KEY_VERSION = "preUpgradeVersion", VERSION_ITEM = KEY_VERSION;
    // The copy of the real password, kept under the fixed key REV_KEY.
    public static final String KEY_REV = "ssecval", PASSWORD_ITEM = KEY_REV;
    /**
     * Codec key used by valueOf to encrypt KEY_REV and by apply to decrypt it. Both sides use
     * codec type 1, and both must keep the same key and type or stored values stop decoding.
     */
    public static final String REV_KEY = "dontshowtoanybody";

    /**
     * The 25 items that savePref(context, null) writes. passwordKey is not in this list, so a full
     * save never writes it.
     */
    private static final String[] ITEMS = {SECURITY_TYPE, FULL_PREMIUM, SEC_PREMIUM, BACKUP_TYPES, FEATURE_FLAGS,
            LOGIN_PENDING, LAST_BACKUP_TIME, LAST_SYNC_TIME, APP_OPEN, BACKUP_REMINDER, ANIMATION_CHANGED,
            LISTING_TYPE_CHANGED, SCREEN_LOCK_CHANGED, STEALTH_PATTERN_CHANGED, TIMEOUT_CHANGED, TOKEN_REFRESHED,
            TOKEN_SET, KEY_SET, KEY_SORT, KEY_BACKGROUND_COLOR, DEFAULT_FONT, DEFAULT_FONT_SIZE, LIMITED_PREMIUM,
            KEY_VERSION, KEY_REV};

    /**
     * Formats one field as the text to store. A null result, from an unknown item or a String
     * getter that returns null, makes savePref skip the write.
     */
    private static String valueOf(SecnotesApplication app, String item) {
        switch (item) {
            case SECURITY_TYPE: return Byte.toString(app.getSecurityType());
            case FULL_PREMIUM: return Boolean.toString(app.isFullPremium());
            case SEC_PREMIUM: return Boolean.toString(app.isSecPremium());
            case BACKUP_TYPES: return Byte.toString(app.getBackupTypes());
            case FEATURE_FLAGS: return Byte.toString(app.getPendingBackupTypes());
            case LOGIN_PENDING: return Boolean.toString(app.isRecoveryEnabled());
            case LAST_BACKUP_TIME: return Long.toString(app.getLastBackupTime());
            case LAST_SYNC_TIME: return Long.toString(app.getLastSyncTime());
            case APP_OPEN: return Integer.toString(app.getSessionCount());
            case BACKUP_REMINDER: return Long.toString(app.getBackupReminderTime());
            case ANIMATION_CHANGED: return Byte.toString(app.getListAnimation());
            case LISTING_TYPE_CHANGED: return Byte.toString(app.getProtectionMode());
            case SCREEN_LOCK_CHANGED: return Boolean.toString(app.isPhoneLockDisabled());
            case STEALTH_PATTERN_CHANGED: return Boolean.toString(app.isStealthPattern());
            case TIMEOUT_CHANGED: return Long.toString(app.getLockTimeoutMs());
            case TOKEN_REFRESHED: return app.getFirebaseToken();
            case TOKEN_SET: return app.getAuthToken();
            case KEY_SET: return app.getEncryptionKey();
            case KEY_SORT: return Byte.toString(app.getAllNotesSortOrder());
            case KEY_BACKGROUND_COLOR: return app.getBackgroundColor();
            case DEFAULT_FONT: return Byte.toString(app.getDefaultFont());
            case DEFAULT_FONT_SIZE: return Byte.toString(app.getDefaultSize());
            case LIMITED_PREMIUM: return Long.toString(app.getLimitedPremiumUntil());
            case KEY_VERSION: return Byte.toString(app.getPreUpgradeVersion());
            // Encrypted with codec type 1 under REV_KEY before it is stored, and apply reverses
            // this with the same pair.
            case KEY_REV: return new CodecFactory().createCodec((byte) 1, REV_KEY).encrypt(app.getSecValue());
            default: return null;
        }
    }

    /**
     * Parses the stored text into the field. A malformed number throws NumberFormatException,
     * which init catches for each row. Boolean.parseBoolean never throws: any text other than
     * "true", ignoring case, loads false.
     */
    private static void apply(SecnotesApplication app, String item, String v) {
        switch (item) {
            case SECURITY_TYPE: app.setSecurityType(Byte.parseByte(v)); break;
            case FULL_PREMIUM: app.setFullPremium(Boolean.parseBoolean(v)); break;
            case SEC_PREMIUM: app.setSecPremium(Boolean.parseBoolean(v)); break;
            case BACKUP_TYPES: app.setBackupTypes(Byte.parseByte(v)); break;
            case FEATURE_FLAGS: app.setPendingBackupTypes(Byte.parseByte(v)); break;
            case LOGIN_PENDING: app.setRecoveryEnabled(Boolean.parseBoolean(v)); break;
            case LAST_BACKUP_TIME: app.setLastBackupTime(Long.parseLong(v)); break;
            case LAST_SYNC_TIME: app.setLastSyncTime(Long.parseLong(v)); break;
            case APP_OPEN: app.setSessionCount(Integer.parseInt(v)); break;
            case BACKUP_REMINDER: app.setBackupReminderTime(Long.parseLong(v)); break;
            case ANIMATION_CHANGED: app.setListAnimation(Byte.parseByte(v)); break;
            case LISTING_TYPE_CHANGED: app.setProtectionMode(Byte.parseByte(v)); break;
            case SCREEN_LOCK_CHANGED: app.setPhoneLockDisabled(Boolean.parseBoolean(v)); break;
            case STEALTH_PATTERN_CHANGED: app.setStealthPattern(Boolean.parseBoolean(v)); break;
            case TIMEOUT_CHANGED: app.setLockTimeoutMs(Long.parseLong(v)); break;
            case TOKEN_REFRESHED: app.setFirebaseToken(v); break;
            case TOKEN_SET: app.setAuthToken(v); break;
            case KEY_SET: app.setEncryptionKey(v); break;
            case KEY_SORT: app.setAllNotesSortOrder(Byte.parseByte(v)); break;
            case KEY_BACKGROUND_COLOR: app.setBackgroundColor(v); break;
            case DEFAULT_FONT: app.setDefaultFont(Byte.parseByte(v)); break;
            case DEFAULT_FONT_SIZE: app.setDefaultSize(Byte.parseByte(v)); break;
            case LIMITED_PREMIUM: app.setLimitedPremiumUntil(Long.parseLong(v)); break;
            case KEY_VERSION: app.setPreUpgradeVersion(Byte.parseByte(v)); break;
            // Any exception from decrypt is caught for this row by init, and the sec value keeps
            // its current value.
            case KEY_REV: app.setSecValue(new CodecFactory().createCodec((byte) 1, REV_KEY).decrypt(v)); break;
        }
    }

    /**
     * Loads every stored item into the application and marks it initialised, even when no rows exist.
     */
    public static void init(Context context) {
        AppLog.addLogMessage("Loading preferences");
        SecnotesApplication app = (SecnotesApplication) context.getApplicationContext();
        // A null cursor loads nothing, and the app is still marked as initialised below.
        Cursor cursor = NotesDatabase.getInstance(context).simpleQuery("prefs", new String[]{"item", "value"}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // A value that does not parse keeps the field's current value.
                try {
                    // An unknown item matches no case in apply's switch and is ignored.
                    apply(app, cursor.getString(0), cursor.getString(1));
                } catch (Exception e) {
                    AppLog.addMessageWithException("Could not load " + cursor.getString(0), e);
                }
            }
            cursor.close();
        }
        app.setAnalyticsInitialized(true);
    }

    /**
     * Writes the application field that item names, or every field when item is null.
     */
    public static void savePref(Context context, String item) {
        SecnotesApplication app = (SecnotesApplication) context.getApplicationContext();
        NotesDatabase db = NotesDatabase.getInstance(context);
        // For example, savePref(ctx, "timeout") writes only the lock timeout, while savePref(ctx,
        // null) goes through all 25 ITEMS.
        for (String each : item == null ? ITEMS : new String[]{item}) {
            String value = valueOf(app, each);
            // A null value is skipped rather than written, so any existing row for the item stays
            // as it was.
            if (value != null) {
                putPref(db, each, value);
            }
        }
    }

    /**
     * Same as savePref: writes the named field to the prefs table and sends nothing anywhere else.
     */
    public static void log(Context context, String item) {
        savePref(context, item);
    }

    /**
     * Also only saves the named field to the prefs table.
     */
    public static void logEvent(Context context, String item) {
        savePref(context, item);
    }

    /**
     * Inserts the item, or replaces its value when it exists.
     */
    public static void putPref(NotesDatabase db, String item, String value) {
        ContentValues values = new ContentValues();
        values.put("item", item);
        values.put("value", value);
        db.getWritableDatabase().insertWithOnConflict("prefs", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * @return the stored value of item, null when there is none.
     */
    public static String getPref(NotesDatabase db, String item) {
        // Only the first matching row is read.
        Cursor cursor = db.queryFull("prefs", false, new String[]{"value"}, "item=?", new String[]{item}, null, null, null, null);
        String value = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
            cursor.close();
        }
        return value;
    }
}
