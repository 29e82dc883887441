/*
 * Moves app settings between the "prefs" table and the SecnotesApplication object, storing each
 * setting as an item/value text row keyed by one of the ENV_ constants. initEnv reads the rows
 * once, parses each value into its typed setter, and then marks the environment as initiated.
 * saveEnv goes the other way, turning one named setting into text, or all of them when the name is
 * null, and writing each through upsert. Both methods cast the given Context to Activity to reach
 * the application, so they need an Activity whose application is a SecnotesApplication.
 */
package com.zenratro.secnotes;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenratro.secnotes.utils.DatabaseHelper;
import com.zenratro.secnotes.utils.Tea;
import com.zenratro.secnotes.utils.Utils;

//Initiates environment variables
public class EnvInitiatorHelper {
	/**
	 * These strings are the literal values of the prefs "item" column, so renaming one orphans any
	 * row already saved under the old name.
	 */
	public static String ENV_NEEDBACKUP = "needbackup";
	public static String ENV_BACKUPTYPE = "backuptype";
	public static String ENV_PREUPGRDVERSION = "preUpgradeVersion";
	public static String ENV_TIMEOUT = "timeout";
	public static String ENV_ISPREMIUM = "ispremium";
	public static String ENV_LIMITEDPREMIUM = "limitedpremium";
	public static String ENV_SECPSSWD = "secpsswd";
	public static String ENV_SSECVAL = "ssecval";
	public static String ENV_SECTYPE = "sectype";
	public static String ENV_SECLEVEL = "seclevel";
	public static String ENV_ALLNOTES_SORT="allnotessort";
	public static String ENV_DISABLE_PHONELOCK="disablephonelock";
	public static String ENV_LISTANIM="listanimation";
	public static String ENV_STEALTHPATTERN="stealthpattern";
	public static String ENV_DEFAULT_FONT="defaultfont";
	public static String ENV_DEFAULT_FONTSIZE="defaultfontsize";
	public static String ENV_TEXTNOTE_DEFAULT_BG="defaulttextnotebg";
	public static String ENV_USECOUNT="usecount";
	
	public static void initEnv(Context context)
	{
		Utils.logData("Loading preferences");
		DatabaseHelper dbHandler = DatabaseHelper.getInstance(context);
		Cursor cursor = null;
		// The IN list names all eighteen keys, so rows for any other item are never loaded here.
		cursor = dbHandler.query("prefs",
				true, 
				new String[]{"item", "value"}, 
				"item IN ('"+ENV_ISPREMIUM
				+"', '"+ENV_LIMITEDPREMIUM
				+"', '"+ENV_ALLNOTES_SORT
				+"', '"+ENV_DISABLE_PHONELOCK
				+"', '"+ENV_BACKUPTYPE
				+"', '"+ENV_NEEDBACKUP
				+"', '"+ENV_PREUPGRDVERSION
				+"', '"+ENV_SECTYPE
				+"', '"+ENV_SECPSSWD
				+"', '"+ENV_SSECVAL
				+"', '"+ENV_TIMEOUT
				+"', '"+ENV_SECLEVEL
				+"', '"+ENV_LISTANIM
				+"', '"+ENV_STEALTHPATTERN
				+"', '"+ENV_DEFAULT_FONT
				+"', '"+ENV_DEFAULT_FONTSIZE
				+"', '"+ENV_TEXTNOTE_DEFAULT_BG
				+"', '"+ENV_USECOUNT
				+"' )");
				
		// When the query returns no cursor, no setting is loaded, but the environment is still
		// flagged as initiated below, so the application's defaults stay in effect.
		if(cursor!=null)
		{
			while(cursor.moveToNext())
			{
				// The catch covers one row at a time, so a bad value skips only that setting; for
				// example, a stored sort order of "200" makes Byte.parseByte throw, since bytes
				// only reach 127, and the sort order keeps its previous value.
				try{
					// Boolean.parseBoolean never throws: any text other than "true", ignoring
					// case, reads as false.
					if(cursor.getString(0).equals(ENV_ISPREMIUM))
					{
						((SecnotesApplication)((Activity)context).getApplication()).setFullPremium(Boolean.parseBoolean((cursor.getString(1))));
					}
					else if(cursor.getString(0).equals(ENV_LIMITEDPREMIUM))
					{
						((SecnotesApplication)((Activity)context).getApplication()).setLimitedPremium(Long.parseLong((cursor.getString(1))));
					}
					else if(cursor.getString(0).equals(ENV_ALLNOTES_SORT))
					{
						((SecnotesApplication)((Activity)context).getApplication()).setAllNotesSortOrder(Byte.parseByte((cursor.getString(1))));
					}
					else if(cursor.getString(0).equals(ENV_DISABLE_PHONELOCK))
					{
						((SecnotesApplication)((Activity)context).getApplication()).setPhoneLockDisabled(Boolean.parseBoolean((cursor.getString(1))));
					}
					else if(cursor.getString(0).equals(ENV_BACKUPTYPE))
					{
						((SecnotesApplication)((Activity)context).getApplication()).setFullBackupFlag(Byte.parseByte((cursor.getString(1))));
					}
					else if(cursor.getString(0).equals(ENV_NEEDBACKUP))
					{
						((SecnotesApplication)((Activity)context).getApplication()).setFullIsBackingUp(Byte.parseByte((cursor.getString(1))));
					}
					else if(cursor.getString(0).equals(ENV_PREUPGRDVERSION))
					{
						((SecnotesApplication)((Activity)context).getApplication()).setPrevUpgradeVersion(Byte.parseByte((cursor.getString(1))));
					}
					else if(cursor.getString(0).equals(ENV_SECTYPE))
					{
						((SecnotesApplication)((Activity)context).getApplication()).setSecType(Byte.parseByte((cursor.getString(1))));
					}
					else if(cursor.getString(0).equals(ENV_SECPSSWD))
					{
						((SecnotesApplication)((Activity)context).getApplication()).setSecPsswd((cursor.getString(1)));
					}
					else if(cursor.getString(0).equals(ENV_SSECVAL))
					{
						// The stored value is kept encrypted in the table and is decrypted with
						// Tea before it reaches the application.
						Tea tea = new Tea("TEA_KEY_PLACEHOLDER");
						String decKey = tea.decryptString((cursor.getString(1)));
						((SecnotesApplication)((Activity)context).getApplication()).setSsecval(tea.decryptString((cursor.getString(1))));
						// Only whether decryption returned non-null is logged, never the value
						// itself.
						Utils.logData("Got sskey "+(decKey != null));
					}
					else if(cursor.getString(0).equals(ENV_TIMEOUT))
					{
						((SecnotesApplication)((Activity)context).getApplication()).setTimeoutPeriod(cursor.getLong((1)));
					}
					else if(cursor.getString(0).equals(ENV_SECLEVEL))
					{
						((SecnotesApplication)((Activity)context).getApplication()).setSecLevel(Byte.parseByte((cursor.getString(1))));
					}
					else if(cursor.getString(0).equals(ENV_LISTANIM))
					{
						((SecnotesApplication)((Activity)context).getApplication()).setListAnim(Byte.parseByte((cursor.getString(1))));
					}					
					else if(cursor.getString(0).equals(ENV_STEALTHPATTERN))
					{
						((SecnotesApplication)((Activity)context).getApplication()).setStealthPattern(Boolean.parseBoolean((cursor.getString(1))));
					}
					else if(cursor.getString(0).equals(ENV_DEFAULT_FONT))
					{
						((SecnotesApplication)((Activity)context).getApplication()).setDefaultFont(Byte.parseByte((cursor.getString(1))));
					}
					else if(cursor.getString(0).equals(ENV_DEFAULT_FONTSIZE))
					{
						((SecnotesApplication)((Activity)context).getApplication()).setDefaultFontSize(Byte.parseByte((cursor.getString(1))));
					}
					else if(cursor.getString(0).equals(ENV_TEXTNOTE_DEFAULT_BG))
					{
						((SecnotesApplication)((Activity)context).getApplication()).setTextNoteDefaultBg(Byte.parseByte((cursor.getString(1))));
					}
					else if(cursor.getString(0).equals(ENV_USECOUNT))
					{
						((SecnotesApplication)((Activity)context).getApplication()).setNumUses(Integer.parseInt((cursor.getString(1))));
					}
				}catch(Exception e){}
			}	
			// The cursor is closed only after every row has been read, and this sits outside the
			// per-row catch, so a bad row cannot leave it open.
			cursor.close();
		}		
		((SecnotesApplication)((Activity)context).getApplication()).setEnvInitiated(true);
	}
	
	/**
	 * Passing null saves every setting the method knows about. Passing a key saves just that one,
	 * and a key with no branch here, such as ENV_SSECVAL, saves nothing. Each branch turns the
	 * typed getter's value into the same text form that initEnv parses back.
	 */
	public static void saveEnv(Context context, String item) {
		Utils.logData("Saving preferences");
		DatabaseHelper dbHandler = DatabaseHelper.getInstance(context);
		
		// The checks are independent ifs rather than else-ifs, which is what lets a null item fall
		// through and write every setting.
		if(item== null || item.equals(ENV_ALLNOTES_SORT)){
			upsert(dbHandler, ENV_ALLNOTES_SORT, Byte.toString(((SecnotesApplication)((Activity)context).getApplication()).getAllNotesSortOrder()));
		}
		if(item== null || item.equals(ENV_DISABLE_PHONELOCK)){
			upsert(dbHandler, ENV_DISABLE_PHONELOCK, Boolean.toString(((SecnotesApplication)((Activity)context).getApplication()).isPhoneLockDisabled()));
		}
		if(item== null || item.equals(ENV_BACKUPTYPE)){
			upsert(dbHandler, ENV_BACKUPTYPE, Byte.toString(((SecnotesApplication)((Activity)context).getApplication()).getFullBackupFlag()));
		}
		if(item== null || item.equals(ENV_NEEDBACKUP)){
			upsert(dbHandler, ENV_NEEDBACKUP, Byte.toString(((SecnotesApplication)((Activity)context).getApplication()).getFullNeedBackupFlag()));
		}
		
		if(item== null || item.equals(ENV_PREUPGRDVERSION)){
			upsert(dbHandler, ENV_PREUPGRDVERSION, Byte.toString(((SecnotesApplication)((Activity)context).getApplication()).getPrevUpgradeVersion()));
		}
		
		if(item== null || item.equals(ENV_SECTYPE)){
			upsert(dbHandler, ENV_SECTYPE, Byte.toString(((SecnotesApplication)((Activity)context).getApplication()).getSecType()));
		}
		
		if(item== null || item.equals(ENV_TIMEOUT)){
			upsert(dbHandler, ENV_TIMEOUT, Long.toString(((SecnotesApplication)((Activity)context).getApplication()).getTimeoutPeriod()));
		}
		
		if(item== null || item.equals(ENV_SECLEVEL)){
			upsert(dbHandler, ENV_SECLEVEL, Byte.toString(((SecnotesApplication)((Activity)context).getApplication()).getSecLevel()));
		}
		
		if(item== null || item.equals(ENV_USECOUNT)){
			upsert(dbHandler, ENV_USECOUNT, Integer.toString(((SecnotesApplication)((Activity)context).getApplication()).getNumUses()));
		}

		if(item== null || item.equals(ENV_SECPSSWD)){
			// The password is written exactly as the application holds it, with no conversion.
			upsert(dbHandler, ENV_SECPSSWD, ((SecnotesApplication)((Activity)context).getApplication()).getSecPsswd());
		}
		
		if(item== null || item.equals(ENV_ISPREMIUM)){
			upsert(dbHandler, ENV_ISPREMIUM, Boolean.toString(((SecnotesApplication)((Activity)context).getApplication()).getFullPremium()));
		}
		
		if(item== null || item.equals(ENV_LISTANIM)){
			upsert(dbHandler, ENV_LISTANIM, Byte.toString(((SecnotesApplication)((Activity)context).getApplication()).getListAnim()));
		}
		
		if(item== null || item.equals(ENV_STEALTHPATTERN)){
			upsert(dbHandler, ENV_STEALTHPATTERN, Boolean.toString(((SecnotesApplication)((Activity)context).getApplication()).getStealthPattern()));
		}
		
		if(item== null || item.equals(ENV_DEFAULT_FONT)){
			upsert(dbHandler, ENV_DEFAULT_FONT, Byte.toString(((SecnotesApplication)((Activity)context).getApplication()).getDefaultFont()));
		}
		if(item== null || item.equals(ENV_DEFAULT_FONTSIZE)){
			upsert(dbHandler, ENV_DEFAULT_FONTSIZE, Byte.toString(((SecnotesApplication)((Activity)context).getApplication()).getDefaultFontSize()));
		}
		if(item== null || item.equals(ENV_TEXTNOTE_DEFAULT_BG)){
			upsert(dbHandler, ENV_TEXTNOTE_DEFAULT_BG, Byte.toString(((SecnotesApplication)((Activity)context).getApplication()).getTextNoteDefaultBg()));
		}
		
		if(item== null || item.equals(ENV_LIMITEDPREMIUM)){
			// The limited-premium value is a long, written in full so large values round-trip
			// through Long.parseLong in initEnv.
			upsert(dbHandler, ENV_LIMITEDPREMIUM, Long.toString(((SecnotesApplication)((Activity)context).getApplication()).getLimitedPremium()));
		}
	}

	/**
	 * Writes one setting as an update of the existing row for the item, or as a new row when none
	 * exists, so saving a key twice changes one row instead of adding another.
	 */
	public static void upsert(DatabaseHelper dbhandler, String item, String value)
	{
		// Checks whether a prefs row with this item already exists, which decides between update
		// and insert.
		if(dbhandler.colExists("prefs", "item", item)) {
			ContentValues newValues = new ContentValues();	
			// Assign values for each Column.
			newValues.put("value", value);
			// Update Row
			dbhandler.update("prefs", newValues, "item = '"+item+"'");
		}
		else {
			// A new row needs the item column as well as the value, whereas the update path only
			// changes value.
			ContentValues newValues = new ContentValues();	
			// Assign values for each Column.
			newValues.put("item", item);
			newValues.put("value", value);
			// Insert Row
			dbhandler.insert("prefs", newValues);
		}
	}
}
