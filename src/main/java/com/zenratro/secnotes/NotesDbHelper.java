package com.zenratro.secnotes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.SQLException;

import com.zenratro.secnotes.utils.Common;
import com.zenratro.secnotes.utils.DatabaseHelper;
import com.zenratro.secnotes.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class NotesDbHelper {
	private Context context;
	private static NotesDbHelper instance;
	public static synchronized NotesDbHelper getInstance(Context context){
		if(instance == null){
			instance = new NotesDbHelper(context.getApplicationContext());
		}
		return instance;
	}
	public NotesDbHelper(Context ctx) 
	{
		this.context = ctx;
	}
	/**
	 * Create a new Note of the given type under the given parent, with the current time
	 * as viewed, created and updated time. Returns the result of the insert.
	 * 
	 * @param type the type of Note you want to create
	 * @param parent id of the parent folder
	 * @return rowId of the new note
	 */
	public long createNote(String type, String title, String rawtitle, String body, long parent) {

		return createNote(type, title, rawtitle, body, "0", parent);
	}
	/**
	 * The md5 starts as the string "0", not a hash of the body; updateNote and updateNotebody
	 * later store a real hash.
	 */
	private long createNote(String type, String title, String rawtitle, String body, String md5, long parent) {

		// Viewed, created and updated times are read separately and can differ by a millisecond.
		return createNote(type, title, rawtitle, body, Long.toString(Calendar.getInstance().getTimeInMillis()), Long.toString(Calendar.getInstance().getTimeInMillis()), Long.toString(Calendar.getInstance().getTimeInMillis()), md5, "0", "normal", "protected", parent);
	}
	public long createNote(String type, String title, String rawtitle, String body, String viewedat, String createdat, String updatedat, String md5, String flags, String status, String seclevel, long parent) 
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("type", type);
		initialValues.put("title", title);
		initialValues.put("rawtitle", rawtitle);
		initialValues.put("body", body);
		initialValues.put("viewedat", viewedat);
		initialValues.put("createdat", createdat);
		initialValues.put("updatedat", updatedat);
		initialValues.put("md5", md5);
		initialValues.put("flags", flags);
		initialValues.put("status", status);
		initialValues.put("seclevel", seclevel);
		// New rows take position -1, so with a position sort they appear before every renumbered
		// row until the list is renumbered.
		initialValues.put("position", -1);
		initialValues.put("parent", parent);
		return DatabaseHelper.getInstance(context).insert("notes", initialValues);
		
	}
	/**
	 * The copy gets fresh timestamps but keeps the source row's parent; newParent is not used.
	 * Only one level is copied: items under a folder are not copied. The source row is read with
	 * change true so its viewedat is left alone.
	 */
	public Long createNoteCopy(Long rowid, Long newParent){
		Cursor c = fetchNote(rowid, true);
		c.moveToFirst();
		Long id = createNote(c.getString(c.getColumnIndex("type")),
				c.getString(c.getColumnIndex("title")),
				c.getString(c.getColumnIndex("rawtitle")),
				c.getString(c.getColumnIndex("body")),
				Long.toString(Calendar.getInstance().getTimeInMillis()),
				Long.toString(Calendar.getInstance().getTimeInMillis()),
				Long.toString(Calendar.getInstance().getTimeInMillis()),
				c.getString(c.getColumnIndex("md5")),
				c.getString(c.getColumnIndex("flags")),
				c.getString(c.getColumnIndex("status")),
				c.getString(c.getColumnIndex("seclevel")),
				c.getLong(c.getColumnIndex("parent")));
		c.close();
		return id;
	}

	public void deleteNote(long rowId)
	{
		DatabaseHelper.getInstance(context).delete("notes", "_id=" + rowId);
	}
	/**
	 * Removes the folder and everything under it for good, children first and the folder row last.
	 * Returns false if any delete fails, but the rest still goes ahead.
	 */
	public boolean deleteFolder(long rowId)
	{
		Cursor c = DatabaseHelper.getInstance(context).query("notes", true, new String[]{"_id", "type", "rawtitle"}, "parent="+rowId);
		boolean res = true;
		if(c != null){
			while(c.moveToNext()){
				long id = c.getLong(c.getColumnIndex("_id"));
				// check if the entry is folder
				if(c.getString(c.getColumnIndex("type")).equals("folder")){
					Utils.logData("Deleting folder- "+ c.getString(c.getColumnIndex("rawtitle")));
					if(!deleteFolder(id))
						res = false;
				}else{
					Utils.logData("Deleting file- "+ c.getString(c.getColumnIndex("rawtitle")));
					if(!DatabaseHelper.getInstance(context).delete("notes", "_id=" + id))
						res = false;
				}
			}
			c.close();
		}
		Utils.logData("Deleting parent folder");
		if(!DatabaseHelper.getInstance(context).delete("notes", "_id=" + rowId))
			res = false;
		return res;
	}



	/***
	 * Move note to bin
	 * @param rowId
	 */
	public void deleteNoteToBin(long rowId, int position)
	{
		ContentValues args = new ContentValues();
		args.put("status", "deleted");
		args.put("parent", 0);
		args.put("position", position);
		DatabaseHelper.getInstance(context).update("notes", args, "_id=" + rowId);
	}
	/***
	 * delete folder to bin
	 * @param rowid
	 */
	public void deleteFolderToBin(long rowid, int position){
		deleteFolderToBin(rowid, true, position);
	}
	/***
	 * delete folder to bin
	 * @param rowid
	 */
	private boolean deleteFolderToBin(long rowid,boolean top, int position){
		Cursor c = DatabaseHelper.getInstance(context).query("notes", true, new String[]{"_id", "type"}, "parent="+rowid);
		boolean res = true;
		if(c != null){
			while(c.moveToNext()){
				long id = c.getLong(c.getColumnIndex("_id"));
				// check if the entry is folder
				if(c.getString(c.getColumnIndex("type")).equals("folder")){
					if(!deleteFolderToBin(id, false, position))
						res = false;
				}else{
					ContentValues _delete = new ContentValues();
					_delete.put("status", "deleted");
					if(!DatabaseHelper.getInstance(context).update("notes", _delete, "_id=" + id))
						res = false;
				}
			}
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put("status", "deleted");
		if(top){
			values.put("parent", 0);
			values.put("position", position);
		}
		if(!DatabaseHelper.getInstance(context).update("notes", values, "_id=" + rowid))
			res = false;
		return res;
	}
	/***
	 * Reinitialise the positions in bin
	 */
	public void reinitDeletedPositions(){
		Cursor mNotesCursor = fetchDeletedNotes(0, 3, 0L);
		reinitPositions(mNotesCursor);
		mNotesCursor.close();
	}
	/***
	 * Delete All Notes from Bin
	 */
	public void deleteAllNotesFromBin(){
		DatabaseHelper.getInstance(context).delete("notes", "status='deleted'");
	}
	/**
	 * Update note to Archived
	 * @param rowId
	 */
	public void archiveNote(long rowId, int position){
		ContentValues args = new ContentValues();
		args.put("status", "archived");
		args.put("parent", 0);
		args.put("position", position);
		DatabaseHelper.getInstance(context).update("notes", args, "_id=" + rowId);
	}
	/***
	 * archive folder
	 * @param rowid
	 */
	public void archiveFolder(long rowid, int position){
		archiveFolder(rowid, true, position);
	}
	/***
	 * archive folder
	 * @param rowid
	 */
	private boolean archiveFolder(long rowid,boolean top, int position){
		Cursor c = DatabaseHelper.getInstance(context).query("notes", true, new String[]{"_id", "type"}, "parent="+rowid);
		boolean res = true;
		if(c != null){
			while(c.moveToNext()){
				long id = c.getLong(c.getColumnIndex("_id"));
				// check if the entry is folder
				if(c.getString(c.getColumnIndex("type")).equals("folder")){
					if(!archiveFolder(id, false, position))
						res = false;
				}else{
					ContentValues _delete = new ContentValues();
					_delete.put("status", "archived");
					if(!DatabaseHelper.getInstance(context).update("notes", _delete, "_id=" + id))
						res = false;
				}
			}
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put("status", "archived");
		if(top){
			values.put("parent", 0);
			values.put("position", position);
		}
		if(!DatabaseHelper.getInstance(context).update("notes", values, "_id=" + rowid))
			res = false;
		return res;
	}
	/***
	 * Reinitialise the positions in archived items
	 */
	public void reinitArchivedPositions(){
		Cursor mNotesCursor = fetchArchivedNotes(0, 3, 0L);
		reinitPositions(mNotesCursor);
		mNotesCursor.close();
	}
	/**
	 * Update note to normal
	 * @param rowId
	 */
	public void restoreNote(long rowId, int position){
		ContentValues args = new ContentValues();
		args.put("status", "normal");
		args.put("position", position);
		DatabaseHelper.getInstance(context).update("notes", args, "_id=" + rowId);
	}
	/***
	 * restore folder
	 * @param rowid
	 */
	public void restoreFolder(long rowid, int position){
		restoreFolder(rowid, true, position);
	}
	/***
	 * restore folder
	 * @param rowid
	 */
	private boolean restoreFolder(long rowid,boolean top, int position){
		Cursor c = DatabaseHelper.getInstance(context).query("notes", true, new String[]{"_id", "type"}, "parent="+rowid);
		boolean res = true;
		if(c != null){
			while(c.moveToNext()){
				long id = c.getLong(c.getColumnIndex("_id"));
				// check if the entry is folder
				if(c.getString(c.getColumnIndex("type")).equals("folder")){
					if(!restoreFolder(id, false, position))
						res = false;
				}else{
					ContentValues _delete = new ContentValues();
					_delete.put("status", "normal");
					if(!DatabaseHelper.getInstance(context).update("notes", _delete, "_id=" + id))
						res = false;
				}
			}
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put("status", "normal");
		if(top){
			values.put("parent", 0);
			values.put("position", position);
		}
		if(!DatabaseHelper.getInstance(context).update("notes", values, "_id=" + rowid))
			res = false;
		return res;
	}

	/***
	 * Reinitialise the positions in normal items
	 */
	public void reinitNormalPositions(long parent){
		Cursor mNotesCursor = fetchNormalNotes((byte) 3, "", parent);
		reinitPositions(mNotesCursor);
		mNotesCursor.close();
	}
	/***
	 * Reinit all the normal notes from all the folders
	 */
	public void reinitAllNormalPositions(byte sort, long parent){
		Cursor mNotesCursor = fetchNormalNotes((byte) sort, "", parent);
		if(mNotesCursor != null){
			if(mNotesCursor.getCount() > 0){
				while(mNotesCursor.moveToNext()){
					long id = mNotesCursor.getLong(mNotesCursor.getColumnIndex("_id"));
					// check if the entry is folder
					if(getNoteType((long)id) == 4){
						reinitAllNormalPositions(sort, id);
					}
				}
				// The loop above leaves the cursor after its last row; reinitPositions starts with
				// moveToNext, so it must be rewound to -1 or no positions would be rewritten.
				mNotesCursor.moveToPosition(-1);
				reinitPositions(mNotesCursor);
			}
			mNotesCursor.close();
		}
	}
	/***
	 * Move note to a folder
	 * @param rowId
	 * @param folder
	 */
	public void moveNoteToFolder(long rowId, long folder, int position)
	{
		ContentValues args = new ContentValues();
		args.put("parent", folder);
		args.put("position", position);
		DatabaseHelper.getInstance(context).update("notes", args, "_id=" + rowId);
	}
	/***
	 * set note protection
	 * @param rowId
	 * @param level
	 */
	public void setNoteProtection(long rowId, boolean level)
	{
		ContentValues args = new ContentValues();
		args.put("seclevel", level?"protected":"unprotected");
		DatabaseHelper.getInstance(context).update("notes", args, "_id=" + rowId);
	}
	/***
	 * return is the note protected or not
	 * @param rowId
	 * @return
	 */
	public boolean getNoteProtection(long rowId){
		boolean res = true;
		Cursor c = DatabaseHelper.getInstance(context).query("notes", true, new String[]{"seclevel"}, "_id="+rowId);
		if(c != null){
			c.moveToFirst();
			res = c.getString(c.getColumnIndex("seclevel")).equals("protected");
			c.close();
		}
		return res;
	}
	/***
	 * get count of notes and folders in a folder
	 * @param folderId
	 * @return
	 */
	public int[] getNoteCountInFolder(long folderId){
		int[] res = new int[]{0, 0};
		Cursor c = DatabaseHelper.getInstance(context).query("notes", true, new String[]{"_id", "type"}, "parent="+folderId);
		if(c != null){
			while(c.moveToNext()){
				// check if the entry is folder
				if(c.getString(c.getColumnIndex("type")).equals("folder")){
					res[1]++;
				}else{
					res[0]++;
				}
			}
			c.close();
		}
		return res;
	}
	/***
	 * return total number of created notes and folders
	 * @return
	 */
	public int getTotalNoteCount(){
		int res = 0;
		Cursor c = DatabaseHelper.getInstance(context).query("notes", true, new String[]{"_id"}, "");
		if(c != null){
			res = c.getCount();
			c.close();
		}
		return res;
	}
	/**
	 * Return a Cursor over the list of all Notes in the database
	 * 
	 * @return Cursor over all Notes
	 */
	public Cursor fetchAllNotes() {
		return fetchAllNotes(0);
	}
	/**
	 * Return a Cursor over the list of all Notes in the database
	 * filtered by the specific type the user specifies
	 * +----- Filter list ------------+
	 * | 0  all                       |
	 * | 1  note                      |
	 * | 2  spreadsheet               |
	 * | 3  checklist                 |
	 * +------------------------------+
	 * @param type The type of Notes to be returned
	 * @return Cursor over all Notes
	 */
	public Cursor fetchAllNotes(int type) {
		String where = null;
		switch(type){
		case 0:
			where = null;
			break;
		case 1:
			where = "type='note'";
			break;
		case 2:
			where = "type='spreadsheet'";
			break;
		case 3:
			where = "type='checklist'";
			break;
		default:
			where = "";
			break;
		}
		return DatabaseHelper.getInstance(context).query("notes", new String[]{"_id", "type", "title", "body", "viewedat", "createdat", "updatedat", "md5", "flags", "status", "seclevel", "parent"}, where);
	}
	/**
	 * Return a Cursor over the list of all Protected Notes in the database
	 * 
	 * @return Cursor over all Notes
	 */
	public Cursor fetchProtectedNotes() {
		String where = "seclevel='protected'";
		return DatabaseHelper.getInstance(context).query("notes", new String[]{"_id", "type", "title", "body", "viewedat", "createdat", "updatedat", "md5", "flags", "status", "seclevel"}, where);
	}
	/**
	 * aparam holds sort, level and parent as strings in that order; a non-numeric entry throws
	 * NumberFormatException.
	 */
	public Cursor fetchNormalNotes(String[] aparam){
		return fetchNormalNotes(Byte.parseByte(aparam[0]), aparam[1], Long.parseLong(aparam[2]));
	}
	/**
	 * Return a Cursor over the list of all Normal Notes in the given folder
	 * sorted by the specific sort the user specifies
	 * @param sortby 0 updated, 1 created, 2 title, 3 position
	 * @param level security level to filter on, empty for all
	 * @param parent id of the parent folder
	 * @return Cursor over all Notes
	 */
	private Cursor fetchNormalNotes(byte sortby, String level, long parent) {

		String order = "";
		switch(sortby){
		case 0:
			order = "nt.updatedat DESC";
			break;
		case 1:
			order = "nt.createdat DESC";
			break;
		case 2:
			order = "nt.rawtitle COLLATE NOCASE ASC";
			break;
		case 3:
			order = "nt.position ASC";
			break;
		default:
			order = "";
			break;
		}
		if(!order.equals("")){
			order = " ORDER BY "+order;
		}

		String sec = "";
		String[] selArgs = null;
		if(!level.equals("")){//if password protected files are to be shown
			sec = " AND nt.seclevel=?";
			selArgs = new String[]{level};
		}

		String qry = "SELECT nt._id, nt.type, nt.rawtitle, nt.body, nt.viewedat, nt.createdat, nt.updatedat, nt.md5, nt.flags, al.time, al.repeat, nt.seclevel, nt.position "
				+ "FROM notes nt LEFT OUTER JOIN (SELECT noteid, time, repeat FROM alarms GROUP BY noteid) al on nt._id=al.noteid "
				+ "WHERE nt.status=\"normal\" AND nt.parent="+parent+sec+order;
		return DatabaseHelper.getInstance(context).getReadableDatabase().rawQuery(qry, selArgs);
	}
	/**
	 * aparam holds type, sort and parent as strings.
	 */
	public Cursor fetchArchivedNotes(String[] aparam){
		return fetchArchivedNotes( Integer.parseInt(aparam[0]), Integer.parseInt(aparam[1]), Long.parseLong(aparam[2]));
	}
	/**
	 * Return a Cursor over the list of all Archived Notes in the database
	 * sorted by the specific sort the user specifies
	 * @param type 0 all, 1 note, 2 spreadsheet, 3 checklist, 4 folder
	 * @param sort 0 updated, 1 created, 2 title, 3 position
	 * @param parent id of the parent folder
	 * @return Cursor over all Notes
	 */
	private Cursor fetchArchivedNotes(int type, int sort, long parent) {
		String where = "";
		String order = "";

		switch(type){
		case 0:
			where = "";
			break;
		case 1:
			where = " AND type='note'";
			break;
		case 2:
			where = " AND type='spreadsheet'";
			break;
		case 3:
			where = " AND type='checklist'";
			break;
		case 4:
			where = " AND type='folder'";
			break;
		}
		switch(sort){
		case 0:
			order = "updatedat DESC";
			break;
		case 1:
			order = "createdat DESC";
			break;
		case 2:
			order = "rawtitle COLLATE NOCASE ASC";
			break;
		case 3:
			order = "position ASC";
			break;
		default:
			order = "";
			break;
		}
		String qry = "SELECT nt._id, nt.type, nt.title, nt.body, nt.viewedat, nt.createdat, nt.updatedat, nt.md5, nt.rawtitle, nt.flags, al.time, al.repeat, nt.seclevel, nt.position "
				+ "FROM notes nt LEFT OUTER JOIN (SELECT noteid, time, repeat FROM alarms GROUP BY noteid) al on nt._id=al.noteid "
				+ "WHERE nt.status='archived' "+where+" AND nt.parent="+parent+" "+(!order.equals("") ? " ORDER BY "+order : order);
		return DatabaseHelper.getInstance(context).getReadableDatabase().rawQuery(qry, null);
	}
	public Cursor fetchDeletedNotes(String[] aparam){
		return fetchDeletedNotes(Integer.parseInt(aparam[0]), Integer.parseInt(aparam[1]), Long.parseLong(aparam[2]));
	}
	/**
	 * Return a Cursor over the list of all Deleted Notes in the database
	 * sorted by the specific sort the user specifies
	 * @param type 0 all, 1 note, 2 spreadsheet, 3 checklist, 4 folder
	 * @param sort 0 updated, 1 created, 2 title, 3 position
	 * @param parent id of the parent folder
	 * @return Cursor over all Notes
	 */
	private Cursor fetchDeletedNotes(int type, int sort, long parent)
	{
		String where = "";
		String order = "";

		switch(type){
		case 0:
			where = "";
			break;
		case 1:
			where = " AND type='note'";
			break;
		case 2:
			where = " AND type='spreadsheet'";
			break;
		case 3:
			where = " AND type='checklist'";
			break;
		case 4:
			where = " AND type='folder'";
			break;
		}

		switch(sort){
		case 0:
			order = "updatedat DESC";
			break;
		case 1:
			order = "createdat DESC";
			break;
		case 2:
			order = "rawtitle COLLATE NOCASE ASC";
			break;
		case 3:
			order = "position ASC";
			break;
		default:
			order = "";
			break;
		}
		String qry = "SELECT nt._id, nt.type, nt.title, nt.body, nt.viewedat, nt.createdat, nt.updatedat, nt.md5, nt.rawtitle, nt.flags, al.time, al.repeat, nt.seclevel "
				+ "FROM notes nt LEFT OUTER JOIN (SELECT noteid, time, repeat FROM alarms GROUP BY noteid) al on nt._id=al.noteid "
				+ "WHERE nt.status='deleted' "+where+" AND nt.parent="+parent+" "+(!order.equals("") ? " ORDER BY "+order : order);
		return DatabaseHelper.getInstance(context).getReadableDatabase().rawQuery(qry, null);
	}
	/**
	 * Return a Cursor over the Note that matches the given rowId
	 * 
	 * @param rowId id of Note to retrieve
	 * @param change if false, the note's viewedat time is updated
	 * @return Cursor over the matching Note
	 */
	public Cursor fetchNote(long rowId, boolean change) throws SQLException 
	{

		Cursor mCursor =
				DatabaseHelper.getInstance(context).query("notes", true, new String[] {"_id", "type",
						"title","rawtitle", "body", "viewedat", "createdat", "updatedat",
						"md5", "flags", "status", "seclevel", "parent"}, "_id="
								+ rowId);
		if(!change){
			//update the note's viewedat time when it is viewed
			ContentValues args = new ContentValues();
			args.put("viewedat", Calendar.getInstance().getTimeInMillis());
			DatabaseHelper.getInstance(context).update("notes", args, "_id=" + rowId);
		}
		return mCursor;
	}
	/**
	 * Matches on created time and raw title together; returns the first match's id, or -1 if there
	 * is none.
	 */
	public long checkNoteExists(long createdat, String title) 
	{

		Cursor mCursor =
				DatabaseHelper.getInstance(context).query("notes", true, new String[] {"_id"}, "createdat="
						+ createdat + " AND rawtitle=?", new String[]{title}, null, null, null, null);
		if(mCursor!=null){
			if(mCursor.getCount() > 0){
				mCursor.moveToFirst();
				long id = mCursor.getLong(0);
				mCursor.close();
				return id;
			}else{
				mCursor.close();
			}
		}
		return -1;
	}
	public void changeNotePosition(long id, int pos){
		//update the note's position in the list at the given event
		ContentValues args = new ContentValues();
		args.put("position", pos);
		DatabaseHelper.getInstance(context).update("notes", args, "_id=" + id);
	}
	/**
	 * Index 0 is normal, 1 archived and 2 deleted. Items inside folders are counted too, not just
	 * those at top level.
	 */
	public int[] getNoteCounts(){
		int[] res = new int[3];
		//Normal items
		Cursor mCursor = DatabaseHelper.getInstance(context).query("notes", true, new String[] {"COUNT(*)"}, "status='normal'");
		if(mCursor!=null){
			mCursor.moveToFirst();
			res[0] = mCursor.getInt(0);
			mCursor.close();
		}
		//Archived items
		mCursor = DatabaseHelper.getInstance(context).query("notes", true, new String[] {"COUNT(*)"}, "status='archived'");
		if(mCursor!=null){
			mCursor.moveToFirst();
			res[1] = mCursor.getInt(0);
			mCursor.close();
		}
		//Deleted items
		mCursor = DatabaseHelper.getInstance(context).query("notes", true, new String[] {"COUNT(*)"}, "status='deleted'");
		if(mCursor!=null){
			mCursor.moveToFirst();
			res[2] = mCursor.getInt(0);
			mCursor.close();
		}
		
		return res;
	}

	/**
	 * update a note using the details provided. The note to be updated is
	 * specified using the rowId, and it is altered to use the title and
	 * body values passed in
	 * 
	 * @param rowId id of note to update
	 * @param notetitle value to set note title to
	 * @param rawtitle value to set note raw title to
	 * @param notebody value to set note body to
	 */
	public void updateNote(long rowId, String notetitle,String rawtitle, String notebody) 
	{
		ContentValues args = new ContentValues();
		args.put("title", notetitle);
		args.put("rawtitle", rawtitle);
		args.put("body", notebody);
		args.put("updatedat", Calendar.getInstance().getTimeInMillis());
		args.put("md5", Common.getMD5EncryptedString(notebody));
		DatabaseHelper.getInstance(context).update("notes", args, "_id=" + rowId);
	}
	public void updateNote(long rowId, String notetitle,String rawtitle, String notebody, String flags, String status, String seclevel) 
	{
		ContentValues args = new ContentValues();
		args.put("title", notetitle);
		args.put("rawtitle", rawtitle);
		args.put("body", notebody);
		args.put("flags", flags);
		args.put("status", status);
		args.put("updatedat", Calendar.getInstance().getTimeInMillis());
		args.put("md5", Common.getMD5EncryptedString(notebody));
		args.put("seclevel", seclevel);
		DatabaseHelper.getInstance(context).update("notes", args, "_id=" + rowId);
	}
	/**
	 * update a note using the details provided. The note to be updated is
	 * specified using the rowId, and it is altered to use the body value passed
	 *
	 */
	public void updateNotebody(long rowId, String body) 
	{
		ContentValues args = new ContentValues();
		args.put("body", body);
		args.put("updatedat", Calendar.getInstance().getTimeInMillis());
		args.put("md5", Common.getMD5EncryptedString(body));
		DatabaseHelper.getInstance(context).update("notes", args, "_id=" + rowId);
	}

	/**
	 * update a note using the details provided. The note to be updated is
	 * specified using the rowId, and it is altered to use the title value
	 * passed
	 *
	 */
	public void updateNotetitle(long rowId, String notetitle, String rawtitle) 
	{
		ContentValues args = new ContentValues();
		args.put("title", notetitle);
		args.put("rawtitle", rawtitle);
		args.put("updatedat", Calendar.getInstance().getTimeInMillis());
		DatabaseHelper.getInstance(context).update("notes", args, "_id=" + rowId);
	}
	/***
	 * return the status of the note: 0 normal, 1 archived, 2 deleted
	 */
	public byte getNoteStatus(Long rowId){
		byte res = 0;

		Cursor c = DatabaseHelper.getInstance(context).query("notes", true, new String[]{"status"}, "_id="+rowId);
		if(c != null){
			c.moveToFirst();
			switch(c.getString(c.getColumnIndex("status"))){
			case "normal":
				res = 0;
				break;
			case "archived":
				res = 1;
				break;
			case "deleted":
				res = 2;
				break;
			}
			c.close();
		}
		return res;
	}

	public boolean checkExists(Long rowId) {
		boolean res = false;
		Cursor c = DatabaseHelper.getInstance(context).query("notes", true, new String[]{"status"}, "_id="+rowId);
		if(c != null){
			res = c.getCount() > 0 ? true : false;
			c.close();
		}
		return res;
	}
	public Cursor fetchAttachments(long rowid)
	{
		return DatabaseHelper.getInstance(context).query("attachments", false, new String[] {"_id", "path", "type", "caption"}, "noteid=" + rowid);

	}
	public ArrayList<HashMap<String,Object>> getAttachments(long rowid){
		ArrayList<HashMap<String,Object>> items = new ArrayList<HashMap<String,Object>>();

		Cursor c = DatabaseHelper.getInstance(context).query("attachments", false, new String[] {"_id", "path", "type", "caption"}, "noteid=" + rowid);
		if(c!=null)
		{
			while(c.moveToNext())
			{
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", Long.valueOf(c.getString(c.getColumnIndex("_id"))));
				map.put("type", Integer.valueOf(c.getString(c.getColumnIndex("type"))));
				map.put("path", c.getString(c.getColumnIndex("path")));
				map.put("caption", c.getString(c.getColumnIndex("caption")));
				items.add(map);
			}
			c.close();
		}
		return items;
	}
	public boolean changeAttachmentCaption(long attachid, String caption)
	{
		ContentValues args = new ContentValues();
		args.put("caption", caption);
		return DatabaseHelper.getInstance(context).update("attachments", args, "_id=" + attachid);
	}
	public long addAttachment(long noteid, int type, String path, String caption)
	{
		//add data to the list
		ContentValues initialValues = new ContentValues();
		initialValues.put("noteid", noteid);
		initialValues.put("path", path);
		initialValues.put("type", type);
		initialValues.put("caption", caption);
		return DatabaseHelper.getInstance(context).insert("attachments", initialValues);
	}
	public void deleteAttachment(long rowid)
	{
		DatabaseHelper.getInstance(context).delete("attachments", "_id="+rowid);
	}
	/***
	 * return the type of the note: 1 note, 2 spreadsheet, 3 checklist, 4 folder
	 * @param rowid  
	 * @return type of the note
	 */

	public int getNoteType(Long rowid) {
		int res = 1;
		Cursor c = DatabaseHelper.getInstance(context).query("notes", true, new String[]{"type"}, "_id="+rowid);
		if(c != null){
			c.moveToFirst();
			switch (c.getString(c.getColumnIndex("type"))) {
			case "note":
				res = 1;
				break;
			case "spreadsheet":
				res = 2;
				break;
			case "checklist":
				res = 3;
				break;
			case "folder":
				res = 4;
				break;
			}
			c.close();
		}
		return res;
	}

	/**
	 * Returns the empty string when no row has this id.
	 */
	public String getNoteTitle(Long rowid) {
		String res = "";
		Cursor c = DatabaseHelper.getInstance(context).query("notes", true, new String[]{"rawtitle"}, "_id="+rowid);
		if(c != null){
			if(c.getCount() > 0){
				c.moveToFirst();
				res = c.getString(c.getColumnIndex("rawtitle"));
			}
			c.close();
		}
		return res;
	}
	/****
	 * gets the parent folders of the given folder
	 * @param rowid id of folder or note
	 * @return the ArrayList<Long> of parents of the folder
	 */
	public ArrayList<Long> getFolderParents(long rowid) {
		ArrayList<Long> res = new ArrayList<Long>();
		Cursor c = DatabaseHelper.getInstance(context).query("notes", true, new String[]{"parent"}, "_id="+rowid);
		if(c != null){
			if(c.getCount() > 0){
				c.moveToFirst();
				long parent = c.getLong(c.getColumnIndex("parent"));
				if(parent > 0){
					res.addAll(getFolderParents(parent));
					res.add(parent);

				}
			}
			c.close();
		}
		return res;
	}
	/****
	 * get the path of the note in the db
	 * @param rowid id of the note
	 * @return return the parent folder path of a note
	 */
	public String getNotePath(long rowid) {
		ArrayList<Long> folders = getFolderParents(rowid);
		String path = Common.notesExportFolder;
		for(long id : folders){
			path = path+"/"+getNoteTitle(id);
		}
		return path;
	}
	/****
	 * reinitialise the positions after an update
	 * @param cursor
	 */
	private void reinitPositions(Cursor cursor) {

		if(cursor != null
				&& cursor.getCount() > 0){
			String query = "UPDATE notes SET position = CASE _id";
			String query2 = "";
			int pos = 0;
			// The cursor must be positioned before its first row on entry, since the loop starts
			// with moveToNext; callers that have already walked it must reset it to -1 first.
			while(cursor.moveToNext()){
				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				query += " WHEN "+id+" THEN "+(pos++);
				// The first id opens the IN list; later ids are appended with a comma, so the list
				// always matches the WHEN branches one for one.
				if(query2.isEmpty()){
					query2 = " END WHERE _id IN ("+id;
				}else{
					query2 += ","+id;
				}
			}
			query = query+query2+")";
			Utils.logData("Query "+ query);			
			// moving the cursor makes rawQuery execute the update
			Cursor cursor2 = DatabaseHelper.getInstance(context).getReadableDatabase().rawQuery(query, null);
			cursor2.moveToFirst();
			cursor2.close();
		}
	}
	/***
	 * add alarm to db
	 * @param time UTC time
	 * @param repeat
	 * @param noteid
	 */
	public void addAlarm(long time, long repeat, long noteid, String title) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("noteid", noteid);
		initialValues.put("time", time);
		initialValues.put("repeat", repeat);
		initialValues.put("title", title);
		DatabaseHelper.getInstance(context).insert("alarms", initialValues);

	}
	public void removeAlarm(long noteid) {
		DatabaseHelper.getInstance(context).delete("alarms", "noteid="+noteid);
	}
	public boolean hasAlarm(long noteid) {
		boolean res = false;
		Cursor c = DatabaseHelper.getInstance(context).query("alarms", false, new String[]{"_id"}, "noteid="+noteid);
		if(c != null){
			Utils.logData("Has items "+ c.getCount());
			res = c.getCount() > 0 ? true : false;
			c.close();
		}
		return res;
	}
	/***
	 * get the details of the alarm
	 * @param noteid the id of the note
	 * @return alarm details id, time, repeat, title
	 */
	public ArrayList<Object> getAlarm(long noteid) {
		ArrayList<Object> res = new ArrayList<Object>();
		Cursor c = DatabaseHelper.getInstance(context).query("alarms", true, new String[]{"_id", "time", "title", "repeat"}, "noteid="+noteid);
		if(c != null){
			if(c.getCount() > 0){
				c.moveToFirst();
				res.add(Long.parseLong(c.getString(c.getColumnIndex("_id"))));
				res.add(Long.parseLong(c.getString(c.getColumnIndex("time"))));
				res.add(Integer.parseInt(c.getString(c.getColumnIndex("repeat"))));
				res.add(c.getString(c.getColumnIndex("title")));
			}
			c.close();
		}
		return res;
	}
	/***
	 * get the list of all alarms
	 * @return alarms list
	 */
	public ArrayList<ArrayList<Object>> getAllAlarms(){
		ArrayList<ArrayList<Object>> items = new ArrayList<ArrayList<Object>>();
		Cursor c = DatabaseHelper.getInstance(context).query("alarms", true, new String[]{"_id", "time", "repeat", "title", "noteid"}, null);
		if(c!=null)
		{
			if(c.getCount()>0){
				while(c.moveToNext())
				{
					ArrayList<Object> map = new ArrayList<Object>();
					map.add(Long.parseLong(c.getString(c.getColumnIndex("_id"))));
					map.add(Long.parseLong(c.getString(c.getColumnIndex("time"))));
					map.add(Long.parseLong(c.getString(c.getColumnIndex("repeat"))));
					map.add(Long.parseLong(c.getString(c.getColumnIndex("noteid"))));
					map.add(c.getString(c.getColumnIndex("title")));
					items.add(map);
				}
			}
			c.close();
		}
		return items;
	}
	public void changeParent(long noteId, long folderId){
		ContentValues args = new ContentValues();
		args.put("parent", folderId);
		DatabaseHelper.getInstance(context).update("notes", args, "_id=" + noteId);
	}
	public DatabaseHelper getDatabaseHelper(){
		return DatabaseHelper.getInstance(context);
	}
	/****
	 * add ad row to the cursor
	 * @param c
	 */
	public Cursor AddAdRowToCursor(Cursor c){
		MatrixCursor cAd = new MatrixCursor(new String[]{"_id", "type", "title", "body", "viewedat", "createdat", "updatedat", "md5", "flags", "status", "seclevel", "parent"}, 1);
		MatrixCursor.RowBuilder builder = cAd.newRow();
		builder.add(Integer.valueOf(-500));
		builder.add("ad");
		builder.add("Ad item");
		builder.add("Ad item");
		builder.add("");
		builder.add("");
		builder.add("");
		builder.add("");
		builder.add("");
		builder.add("");
		builder.add("");
		builder.add("");
		
		Cursor[] cursors = {cAd, c};
		return new MergeCursor(cursors);
	}
}
