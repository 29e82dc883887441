/*
 * Drives the main notes list for the folder on top of folderStack. It creates notes, checklists,
 * spreadsheets and folders from title dialogs, and runs the selection-mode actions: archive,
 * purge, cut and paste, rename, copy, shortcut, protect and unprotect. On create it also runs
 * one-time data migrations keyed on the stored app version. Actions that need an unlocked app
 * either run at once or call lockAppWithMode with a request code, and onActivityResult maps that
 * code back to the same action on selectedIds. List rows come from a CursorLoader whose arguments
 * carry the sort mode, a protection filter and the current folder id, while onSelectionChanged
 * also starts any pending backups.
 */
package com.zenratro.secnotes.lists;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.backup.AutoBackupTask;
import app.backup.DropboxRestoreTask;
import app.backup.ZipUtils;

import app.notes.data.AnalyticsEvents;
import app.notes.data.NoteImporter;
import app.notes.data.NoteRepository;

import app.notes.list.NoteTouchCallback;
import app.notes.list.NotesListActivity;

import app.notes.attachments.AttachmentCleaner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannedString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SearchView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenratro.secnotes.R;
import com.zenratro.secnotes.SettingsManager;
import com.zenratro.secnotes.alarms.MyAlarmManager;
import com.zenratro.secnotes.checklist.ChecklistEdit;
import com.zenratro.secnotes.notepad.NoteEdit;
import com.zenratro.secnotes.spreadsheet.SpreadsheetEdit;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.CodecFactory;
import com.zenratro.secnotes.utils.IconListAdapter;
import com.zenratro.secnotes.utils.ProgressDialogHelper;
import com.zenratro.secnotes.utils.RadioListAdapter;
import com.zenratro.secnotes.utils.ShareUtils;
import com.zenratro.secnotes.utils.TeaCipher;
import com.zenratro.secnotes.utils.TextCodec;
import com.zenratro.secnotes.utils.XmlNoteParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

public class Secnotes extends NotesListActivity {

  /**
   * Set by requestStoragePermissions. onCreate only asks for storage permissions while this is
   * still false, so one activity instance asks at most once from onCreate.
   */
  private boolean permissionRequested = false;
   /**
    * True for 2000 ms after a first back press that handleBackPressed did not consume; a second
    * press inside that window exits.
    */
   private boolean backPressedOnce = false;
   /**
    * Set when the search item is expanded while the app is locked. The next onCreateOptionsMenu
    * expands search again and clears the flag, so search resumes after authentication.
    */
   private boolean resumeSearchAfterAuth = false;
   /**
    * Built in onCreate around notesAdapter and attached to recyclerView. onStartDrag hands row
    * holders to it, so it must exist before any drag starts.
    */
   ItemTouchHelper itemTouchHelper;
   /**
    * Touch callback wrapping the list adapter; onDataLoaded enables or disables its swipe handling
    * from searchMode after every load.
    */
   NoteTouchCallback notesAdapter;
   /**
    * Floating add button. startSelection hides it, clearSelection shows it again, and its click
    * opens the note type chooser.
    */
   FloatingActionButton addButton;


   /**
    * Stores the selection as a pending cut: allItemIds becomes the buffer that pasteCutNotes later
    * moves into whatever folder is open, and the select_buttons bar with the paste action is
    * shown. With several ids, only those present in the current cursor are kept, in reverse cursor
    * order; e.g. cursor rows 7, 3, 9 with selection {9, 7} give [9, 7]. A single id is taken as
    * is. selectedIds must not be empty, since the single-id branch reads element 0.
    */
   private void cutSelectedNotes(ArrayList<Long> selectedIds) {
       ArrayList<Long> currentIds = new ArrayList<Long>();
       if (selectedIds.size() > 1) {
           // The cursor is shared with the list and may sit on any row; moving it before the first
           // row lets moveToNext start at row 0.
           cursor.moveToPosition(-1);
           while (cursor.moveToNext()) {
               for (long id :selectedIds) {
                   if (id == cursor.getLong(cursor.getColumnIndex("_id"))) {
                       // Inserting at index 0 reverses the cursor order, and pasteCutNotes hands
                       // out decreasing positions in this list order.
                       currentIds.add(0, id);
                   }
               }
           }
       } else {
           currentIds.add(selectedIds.get(0));
       }

       // replace allItemIds with currentIds
       allItemIds.clear();
       // The cut ids stay in allItemIds until pasteCutNotes or the cancel-selection button clears
       // them.
       allItemIds.addAll(currentIds);

       // Selection mode ends here but the cut buffer stays filled, so the paste target is whatever
       // folder is open when paste is pressed.
       clearSelection();

       findViewById( R.id.select_buttons ).setVisibility(View.VISIBLE);

   }

   /**
    * Opens the system document picker for a file to import. Request code 18 brings the chosen uri
    * back to onActivityResult, which runs NoteImporter on it only when the result is RESULT_OK.
    */
   private void openImportPicker() {
       Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

       final String[] mimetypes = {
               "text/plain",
               "application/excel",
       };

       intent.addCategory(Intent.CATEGORY_OPENABLE);
       intent.setType("application/*");
       intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
       startActivityForResult(intent, 18);
   }

   /**
    * Compares the stored pre-upgrade version with the installed versionCode. When they differ, it
    * saves the new value and then runs every migration block whose range covers the previous
    * version, in ascending order, so a jump from 5 straight to 80 runs all of them in turn. A
    * previous version of 0 counts as a fresh install: blocks tested with prevVersion > 0 skip it,
    * while the blocks for 63 and 70, tested with >= 0, still run. Per-note failures are logged and
    * each loop moves on.
    */
   private void handleAppUpgrade() {
      byte prevVersion = app.getPreUpgradeVersion();
      byte curVersion;

      try {
          // versionCode is narrowed to a byte to match the stored value; narrowing keeps the low 8
          // bits, so a code such as 76 stays 76.
          curVersion = (byte) getPackageManager().getPackageInfo( getPackageName(),0 ).versionCode;
      } catch (PackageManager.NameNotFoundException e) {
          AppLog.addLogMessage("Got exception -" + e);
          return;
      }

      AppLog.addLogMessage("From onAppUpgrade - prevV:" + prevVersion + ", curV:" + curVersion);

      if (prevVersion != curVersion) {
          // The new version is saved before any migration runs, so a block whose notes failed is
          // not retried on the next start.
          app.setPreUpgradeVersion(curVersion);
          AnalyticsEvents.savePref(this, AnalyticsEvents.KEY_VERSION);
          // Versions below 6: each type-1 note body is decrypted with codec 1 under the password.
          // parseNoteAttributes splits it into text (index 0), a colour code (1) and two byte
          // fields (2 and 3). The body is then rebuilt with the text turned into HTML and the
          // colour code mapped to a hex colour, with #fff6d5 as the fallback. The result is
          // encrypted again and stored with an empty hash.
          if ((prevVersion > 0) && (prevVersion < 6 )) {
              AppLog.addLogMessage("Upgrading text to html for version upgrade to 6");
              Cursor c = database.getNotesByType( 1 );
              if (c != null) {
                  while (c.moveToNext()) {
                      String bodyText = c.getString(c.getColumnIndex("body"));
                      TextCodec aes = new CodecFactory().createCodec( (byte) 1, app.getPassword() );
                      String body = aes.decrypt( bodyText );

                      try {
                          ArrayList<Object> data = XmlNoteParser.parseNoteAttributes(body);
                          String noteText = (String) data.get(0);

                          body = NoteEdit.buildNoteBody( AppUtils.spannedToHtml(new Editable.Factory().newEditable(noteText)),
                                  AppUtils.colorForCode( (byte) data.get(1),
                                  "#fff6d5"), (byte) data.get(2),  (byte) data.get(3),  0);

                          // change table body
                          body = aes.encrypt(body);
                          database.updateBodyAndHash( c.getLong(c.getColumnIndex("_id")),
                                  body, "");
                      } catch (Exception pe) {
                          AppLog.addException(pe);
                      }
                  }

              }
          }

          // Versions below 10: the password is encrypted with codec 1 under a fixed key string and
          // stored in the prefs table under KEY_REV. The same password becomes the sec value that
          // later blocks use as their key. The version 62 block reads KEY_REV back out of a backup
          // database with TeaCipher under the same fixed string.
          if ((prevVersion > 0) && (prevVersion < 10 )) {
              TextCodec c = new CodecFactory().createCodec( (byte) 1,
                      "dontshowtoanybody" );
              String decryptedData = c.encrypt(app.getPassword());
              AnalyticsEvents.putPref(database.getDatabase(), AnalyticsEvents.KEY_REV, decryptedData);
              app.setSecValue(app.getPassword());
          }

          // Versions below 28, for users past their first session: backup type 2 is removed from
          // the enabled set and saved. A one-button notice then asks them to enable that backup
          // again in settings.
          if ((prevVersion > 0) && (prevVersion < 28)) {
              if (app.getSessionCount() > 1) {
                  app.removeBackupType((byte) 2);
                  AnalyticsEvents.savePref(this, AnalyticsEvents.KEY_BACKUP_TYPES);
                  AppLog.addLogMessage("Showing dropbox alert");
                  AlertDialog ad = new AlertDialog.Builder(this).create();
                  ad.setTitle("DropBox API change!");
                  ad.setMessage("ATTENTION:\nIf you are using Dropbox backups, please enable it once again from the settings page.\n\nDropbox did a major API upgrade recently and re-authentication is needed for backups.");
                  ad.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                          new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int which) {
                                  dialog.dismiss();
                              }
                          });
                  ad.show();
              }
          }

          // Versions below 29: the same body rebuild as the version 6 block, but keyed by the sec
          // value instead of the password. The note text is passed through as stored rather than
          // converted to HTML.
          if ((prevVersion > 0) && (prevVersion < 29)) {
              AppLog.addLogMessage("Upgrading text to html for version upgrade to 29");
              TextCodec c = new CodecFactory().createCodec( (byte) 1,
                      app.getSecValue());
              AppLog.addLogMessage("Got password");

              Cursor cu = database.getNotesByType( 1 );
              if (cu != null) {
                  while (cu.moveToNext()) {

                      String bodyText = cu.getString(cu.getColumnIndex("body"));
                      bodyText = c.decrypt( bodyText );

                      try {
                          ArrayList<Object> data = XmlNoteParser.parseNoteAttributes(bodyText);
                          String noteText = (String) data.get(0);

                          String body =  NoteEdit.buildNoteBody(noteText, AppUtils.colorForCode( (byte) data.get(1),
                                  "#fff6d5"), (byte) data.get(2),
                                  (byte) data.get(3),  0);

                          AppLog.addLogMessage("Reinitialized defaults in note " +
                             cu.getLong(cu.getColumnIndex("_id")) + " - " + body);
                          body = c.encrypt(body);

                          database.updateBodyAndHash( cu.getLong(cu.getColumnIndex("_id")),
                                  body, "");
                      } catch (Exception pe) {
                          AppLog.addException(pe);
                      }
                  }
              }
          }

          // Versions below 57, in three steps. First, a numeric background colour code is replaced
          // by its hex colour. Second, each attachment is copied out of its content uri into
          // attachmentsPath and its row replaced. Third, every note is converted: rows with an
          // empty type or status are deleted, and empty seclevel or flags get defaults. The body
          // is decrypted with codec 1, reparsed per note type, hashed, and encrypted with codec 2
          // along with the title, and each note gets a fresh UUID. Cloud backup is then marked and
          // an explanatory dialog queued.
          if ((prevVersion > 0) && (prevVersion < 57) ) {

              AppLog.addLogMessage("Cutting over to better RSA for upgrade to 57");

              if (AppUtils.isNumeric( app.getBackgroundColor() ) ) {
                  // b keeps -1 when the numeric string does not fit in a byte, e.g. "300";
                  // colorForCode then gets -1 with #fff6d5 as its fallback argument.
                  byte b = -1;
                  try {
                      b = Byte.parseByte( app.getBackgroundColor() );
                  } catch (NumberFormatException nfe) {
                      AppLog.addException(nfe);
                  }

                  String s = AppUtils.colorForCode(b, "#fff6d5");
                  app.setBackgroundColor(s);
                  AnalyticsEvents.savePref(this, AnalyticsEvents.KEY_BACKGROUND_COLOR);
              }

              // Cutting over attachments
              Cursor attachmentCursor = database.getAttachments();
              if ( attachmentCursor != null ) {
                  while( attachmentCursor.moveToNext() ) {
                      try {
                          Uri path = Uri.parse(attachmentCursor.getString(attachmentCursor.getColumnIndex("path")));
                          String caption = attachmentCursor.getString(attachmentCursor.getColumnIndex("caption"));
                          long attachmentId = attachmentCursor.getLong(attachmentCursor.getColumnIndex("_id"));
                          long parentId = attachmentCursor.getLong(attachmentCursor.getColumnIndex("noteid"));
                          int type = attachmentCursor.getInt(attachmentCursor.getColumnIndex("type"));

                          // The extension comes from the content resolver's MIME type for the old
                          // uri. When that lookup yields null, type 2 attachments get mp4 and all
                          // others jpg.
                          String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(path));
                          if ( ext == null ) {
                              ext = ((type == 2) ? "mp4" : "jpg");
                          }

                          // The new file is named by System.currentTimeMillis() plus the
                          // extension, inside attachmentsPath.
                          String newPath = AppUtils.attachmentsPath + "/" + System.currentTimeMillis() + "." + ext;

                          AppUtils.copyUriToFile(this, path, newPath);

                          // The row is deleted and added again rather than edited, so the
                          // attachment gets a new id pointing at the copied file. If the copy
                          // throws first, the old row stays untouched.
                          database.deleteAttachment(attachmentId);
                          database.addAttachment(parentId,type,newPath,caption);
                      } catch (Exception e) {
                          AppLog.addException(e);
                      }
                  }
                  attachmentCursor.close();
              }

              // convert notes cursor into json
              Cursor c = database.getAllNotes();
              ArrayList<String> gen = new ArrayList<String>();
              if ( c != null) {
                  // Ids of notes with an empty type or status are collected here and deleted only
                  // after the cursor has been walked.
                  ArrayList<Long> corruptIds = new ArrayList<Long>();
                  while ( c.moveToNext() ) {
                      try {

                          // Notes whose seclevel equals "protected" are decrypted and re-encrypted
                          // under the sec value; every other note uses the fixed "nopassword" key
                          // string for both codecs.
                          boolean reencrypt = (c.getString( c.getColumnIndex( "seclevel" ) ).equals( "protected" ) );

                          String noteType = c.getString(c.getColumnIndex("type"));
                          TextCodec ci = (new CodecFactory()).createCodec((byte) 1, (reencrypt ? app.getSecValue() : "nopassword"));

                          // rsa codec for the converted data
                          TextCodec rsa = (new CodecFactory()).createCodec((byte) 2, (reencrypt ? app.getSecValue() : "nopassword"));

                          if ( (noteType.isEmpty()) || (c.getString(c.getColumnIndex("status")).isEmpty()) ) {
                              corruptIds.add(c.getLong( c.getColumnIndex( "_id" ) ));
                              continue;
                          }

                          // A note with an empty seclevel is written as unprotected. Its key
                          // choice above already used the "nopassword" string, because an empty
                          // seclevel does not equal "protected".
                          if (c.getString( c.getColumnIndex( "seclevel" ) ).isEmpty()) {
                              // This note will be set to unprotected
                              database.setProtected(c.getLong( c.getColumnIndex( "_id" ) ), false );
                          }

                          if (c.getString( c.getColumnIndex( "flags" ) ).isEmpty()) {
                              // set flag to 0
                              database.setFlags(c.getLong( c.getColumnIndex( "_id" ) ), "0");
                          }

                          // Decryption runs before the type switch, so notes of any other type,
                          // such as folders, keep the decrypted text unchanged.
                          String encryptedText = ci.decrypt( c.getString(c.getColumnIndex( "body" )) );

                          switch( noteType ) {
                              case "note":
                                  encryptedText = XmlNoteParser.parseNote( encryptedText );
                                  break;
                              case "checklist":
                                  encryptedText = XmlNoteParser.parseChecklist( encryptedText );
                                  break;
                              case "spreadsheet":
                                  encryptedText = XmlNoteParser.parseSpreadsheet( encryptedText );
                                  break;
                          }

                          // The hash is taken over the converted plain text before encryption, so
                          // it does not depend on the key that encrypts the body.
                          String hash = AppUtils.md5( encryptedText );

                          String decryptedText = rsa.encrypt( encryptedText );

                          database.updateBodyAndHash( c.getLong( c.getColumnIndex( "_id" ) ), decryptedText, hash );

                          // The stored raw title is encrypted with the new codec and written back
                          // together with the raw title itself.
                          String decryptedTitle = c.getString( c.getColumnIndex( "rawtitle" ));

                          String encyptedTitle = rsa.encrypt( decryptedTitle );

                          database.updateTitles(c.getLong( c.getColumnIndex( "_id" ) ), encyptedTitle, decryptedTitle);

                          // Generate uuid for the note
                          String u = UUID.randomUUID().toString();
                          // New UUIDs are checked only against those generated in this run; a
                          // repeat is redrawn until unique.
                          while( gen.contains( u ) ) {
                              u = UUID.randomUUID().toString();
                          }

                          gen.add( u );

                          database.setUuid(c.getLong( c.getColumnIndex( "_id" ) ), u );
                      } catch (Exception ce) {
                          // A failing note is logged and reported, and keeps whatever fields were
                          // already updated before the exception.
                          AppLog.addMessageWithExceptionAndSend("Exception converting note to json", ce, true);

                          continue;
                      }
                  }

                  // Corrupt notes are deleted only now, after the walk over the notes cursor has
                  // ended.
                  if ( !corruptIds.isEmpty() ) {
                      for ( long id : corruptIds ) {
                          AppLog.addLogMessage("Deleting corrupted note - " + id);
                          database.deleteNote( id );
                      }
                  }
              }

              markCloudBackup( true );

              // Both branches queue the same type-2 dialog; only the message resource differs
              // between full-premium users and the rest.
              if (app.isFullPremium()) {
                  dialogHelper.enqueue((byte) 2,
                          "Please read carefully!", getResources().getString(R.string.upgrade_dialog_message_after), "", "");
              } else {
                  dialogHelper.enqueue((byte) 2,
                          "Please read carefully!", getResources().getString(R.string.upgrade_dialog_message), "", "");
              }
          }

          // Previous versions 57 to 61: the database inside the backup zip is extracted. When the
          // backup's recorded version is above 52, each spreadsheet in it is matched to the
          // current note with the same creation time and raw title. If hasSameRows reports true
          // for the backup body and the current body, the current body is rebuilt from the backup,
          // hashed and stored encrypted under the current key.
          if ( (prevVersion >= 57) && (prevVersion < 62)
                  ) {

              AppLog.addLogMessage("Attempting to fix notes for 62");
              String newPath = AppUtils.tempPath + "_extracted";
              File newFolderPath = new File(newPath);

              // Any earlier extraction is removed before unzipping, so the database opened below
              // comes from this run's archive.
              AppUtils.deleteRecursively(newFolderPath);

              AppLog.addLogMessage("Starting extracting from zip");
              boolean result = ZipUtils.unzipEntry(AppUtils.backupZipPath, "secnotes.db", newFolderPath);

              if (result) {

                  try {
                      // version stays 0 when the prefs query returns no cursor, which fails the
                      // above-52 test and skips the repair.
                      int version = 0;
                      SQLiteDatabase db =
                              SQLiteDatabase.openDatabase(newPath, null, SQLiteDatabase.OPEN_READONLY);

                      Cursor c = db.rawQuery("select value from prefs where item = '" +
                              AnalyticsEvents.KEY_VERSION +"'", null);

                      if (c != null) {
                          c.moveToFirst();
                          // An empty result leaves no row to read, so the read throws; the outer
                          // catch logs and reports it and the repair is skipped.
                          version = Byte.parseByte(c.getString( c.getColumnIndex( "value" ) ));
                          c.close();
                      }

                      AppLog.addLogMessage("Backup version - " + version);

                      Cursor revCursor = db.rawQuery("select value from prefs where item = '" +
                              AnalyticsEvents.KEY_REV +"'", null);

                      // The backup's own key is recovered from its KEY_REV entry with TeaCipher
                      // under the fixed string, matching how the version 10 block stored it.
                      if ( (version > 52) && (revCursor != null) ) {
                          // get rev
                          revCursor.moveToFirst();
                          String backupRev = (new TeaCipher("dontshowtoanybody")).decrypt( revCursor.getString(
                                  revCursor.getColumnIndex( "value" ) ));
                          revCursor.close();

                          Cursor spreadsheetCursor = db.rawQuery("SELECT type,rawtitle,body,seclevel,createdat,_id FROM notes WHERE type='spreadsheet'", null);
                          if (spreadsheetCursor != null) {
                              while (spreadsheetCursor.moveToNext()) {
                                  try {
                                      String title = spreadsheetCursor.getString(spreadsheetCursor.getColumnIndex("rawtitle"));
                                      AppLog.addLogMessage("Checking note for 62 fix - " + title);

                                      // find the note in existing db
                                      long noteId = database.findNoteId(spreadsheetCursor.getLong(spreadsheetCursor.getColumnIndex("createdat")),
                                              title);

                                      // findNoteId yields -1 when no current note has that
                                      // creation time and title, and such backup rows are skipped.
                                      if (noteId == -1) {
                                          // note has gone
                                      } else {
                                          String p = spreadsheetCursor.getString(spreadsheetCursor.getColumnIndex("seclevel"));
                                          try {
                                              boolean reencrypt = p.equals("protected");

                                              // decrypt the body with backup creds
                                              TextCodec startingCodec = new CodecFactory().createCodec((byte) 1,
                                                      (reencrypt ? backupRev : "nopassword"));
                                              // Protected spreadsheets use the backup's recovered
                                              // key to read the backup body and the current sec
                                              // value for the current body. Unprotected ones use
                                              // the fixed "nopassword" key string on both sides.
                                              TextCodec hashingCodec = new CodecFactory().createCodec((byte) 2,
                                                      (reencrypt ? app.getSecValue() : "nopassword"));

                                              String existingBody = startingCodec.decrypt(spreadsheetCursor.getString(spreadsheetCursor.getColumnIndex("body")));
                                              String newBody = hashingCodec.decrypt(database.getBody(noteId));

                                              // Only when hasSameRows returns true is the current
                                              // note overwritten with the reparsed backup body and
                                              // a fresh md5 hash.
                                              if (XmlNoteParser.hasSameRows(existingBody, newBody)) {
                                                  // needs update
                                                  AppLog.addLogMessage("Note needs update - " + title);
                                                  String body = XmlNoteParser.parseSpreadsheet(existingBody);
                                                  String hash = AppUtils.md5(body);
                                                  database.updateBodyAndHash(noteId, hashingCodec.encrypt(body), hash);
                                              }
                                          } catch (Exception e) {
                                              AppLog.addException(e);
                                          }
                                      }
                                  } catch (Exception e) {
                                      AppLog.addException(e);
                                  }
                              }
                              spreadsheetCursor.close();
                          }
                      }
                  } catch (Exception e) {
                      AppLog.addMessageWithExceptionAndSend("Exception opening external db " + AppUtils.backupZipPath, e, true );
                  }
              }
          }

          // Any install below 63, fresh ones included. When a backup time exists but no sync time,
          // the sync time is set to the backup time plus 30*86400*12 = 31,104,000 in the stored
          // time unit, then saved.
          if ((prevVersion >= 0) && (prevVersion < 63) ) {
             if ( (app.getLastBackupTime() > 0) && (app.getLastSyncTime() == 0 ) ) {
                 app.setLastSyncTime( app.getLastBackupTime() + 30*86400*12 );
                 AnalyticsEvents.savePref(this, AnalyticsEvents.KEY_LAST_SYNC);
             }
         }

          // Any install below 70, fresh ones included, gets backup type 4 enabled;
          // onSelectionChanged later starts type-4 backups when they are pending.
          if ((prevVersion >= 0) && (prevVersion < 70) ) {
              app.addBackupType( (byte) 4 );
              AnalyticsEvents.savePref(this, AnalyticsEvents.KEY_BACKUP_TYPES);
          }

          // Installs coming from versions 1 to 75 that had backup type 5 enabled get it swapped
          // for types 8 and 4; without type 5 nothing changes.
          if ((prevVersion > 0) && (prevVersion < 76) ) {
              if ( app.hasBackupType( (byte) 5 ) ) {
                  app.removeBackupType( (byte) 5 );
                  app.addBackupType( (byte) 8 );
                  app.addBackupType( (byte) 4 );

                  AnalyticsEvents.savePref(this, AnalyticsEvents.KEY_BACKUP_TYPES);
              }
          }


      }
   }

   /**
    * Moves the cut buffer into the open folder, the last entry of folderStack. The folder's order
    * is normalised first, then each id gets a decreasing position starting at -1 in buffer order;
    * e.g. buffer [9, 7] puts 9 at -1 and 7 at -2. An id that is itself on folderStack is skipped,
    * so a folder cannot be pasted into itself or into one of its own open subfolders, but its
    * position is still used up. The moves are queued for server saves, the buffer cleared and the
    * paste bar hidden.
    */
   private void pasteCutNotes() {
    // reorder items in the database so that the reordering works

    database.reorderNormal(folderStack.get(folderStack.size()-1));

     int slider = -1;
     pendingMovePositions.clear();

     for (long id : allItemIds) {
         if (!folderStack.contains(id)) {
             database.moveToFolder(id, folderStack.get(folderStack.size()-1), slider );
         }
         slider--;
     }

     queueServerSaves(allItemIds, true);

     allItemIds.clear();
     // Scroll state is saved before reloadData so the list can return to the same place after the
     // rows move.
     saveScrollState();
     reloadData(false);

     findViewById( R.id.select_buttons ).setVisibility(View.GONE);
     markCloudBackup( true );
     onSelectionChanged();

   }

    /**
     * Called at the end of every onResume. onSelectionChanged checks whether backups need
     * starting, and app.loaded acts as a one-shot flag that shows the rate dialog once each time
     * it has been set.
     */
    private void runPostStartOperations() {
     AppLog.addLogMessage("From postStartUniqOperations");

     onSelectionChanged();
        if (app.loaded) {
            app.loaded = false;
            showRateDialog();
        }
    }

   /**
    * Clears the running-backup flags on every create, so onSelectionChanged's lacksRunningBackup
    * checks start from none. The help dialog is queued only in the first session with no items
    * counted, and only once. The firsthelpshown extra is set here and also in
    * onRestoreInstanceState.
    */
   private void showFirstHelp() {
     app.setRunningBackupTypes((byte) 0);
     if ((app.getSessionCount() == 1) && (totalItemCount == 0)) {
          if (app.getExtra("firsthelpshown") == null ) {
              app.putExtra("firsthelpshown", true);
              dialogHelper.enqueue((byte) 4, "",
                      getResources().getString(R.string.help_dialog_message), "", "");
              }
      }
   }

   /**
    * Shows a rename dialog pre-filled with the stored raw title. On Change the title is saved by
    * renameNote, the row's adapter position is queued in pendingUpdatePositions, the rows reload
    * and the list scrolls back to the note. renameNote itself refuses an empty title with a toast
    * and returns silently while the app is locked.
    */
   private void showRenameDialog( final Long id) {
    View customView = LayoutInflater.from( this ).inflate( R.layout.titleedit, new LinearLayout(this));
    AlertDialog.Builder altdial = new AlertDialog.Builder(this);
    altdial.setView(customView);
    final EditText input = customView.findViewById( R.id.edittitle );
    input.setText(database.getRawTitle( id ));
    altdial.setCancelable(true)
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            })
            .setPositiveButton("Change", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                String title = input.getText().toString();
                renameNote(id, title);
                clearSelection();

                dialog.dismiss();
                // The position is looked up while the old rows are still loaded; after the reload
                // the id may sit elsewhere.
                pendingUpdatePositions.add(adapter.getPositionForId(id));
                reloadData(false);

                scrollToItem(id);

                markCloudBackup( true );
                onSelectionChanged();

              }
            });
    final AlertDialog dialog = altdial.create();
    dialog.setTitle("Rename note");

    // Keeps the soft keyboard visible whenever the title field gains focus inside this dialog's
    // window.
    input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          Objects.requireNonNull( dialog.getWindow() ).setSoftInputMode(
                  WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
      }
    });

    dialog.show();


  }

   /**
    * Asks for read and write storage together whenever either is missing; request code 1 is
    * answered in onRequestPermissionsResult.
    */
   private void requestStoragePermissions() {
    permissionRequested = true;

    int perm = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE ));
    int perm2 = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE ));

    if ( (perm != PackageManager.PERMISSION_GRANTED) || (perm2 != PackageManager.PERMISSION_GRANTED) ) {
      ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
    }
   }

   /**
    * A locked app is sent to authentication with request code 5, and onActivityResult reopens this
    * chooser afterwards. Otherwise it lists five entries whose order must match the switch below,
    * which adds 1 to the clicked index: 1 text note, 2 spreadsheet, 3 checklist, 4 folder, 5
    * import. The current folder's order is normalised on every pick, import included, before the
    * chosen dialog opens.
    */
   private void showNewNoteTypeChooser() {

     AppLog.addLogMessage("From showNewNoteTypeDialog");
     if (!app.isUnlocked()) {
        AppLog.addLogMessage("Not authenticated, showing auth");
        lockAppWithMode( 5 );
     } else {

       ArrayList<HashMap<String, Object>> itemDataList = new ArrayList<HashMap<String, Object>>();

       // icons and titles are parallel arrays; each entry also needs its own map below and a case
       // in the switch.
       final int icons[] = {R.drawable.text24, R.drawable.spreadsheet, R.drawable.checklist, R.drawable.folder, R.drawable.import_icon};
       final String titles[] = {"Text Note", "Spreadsheet", "Checklist", "Folder", "Import from file"};

       HashMap<String, Object> itemData = new HashMap<String, Object>();

       itemData.put("text", titles[0]);
       itemData.put("icon", icons[0]);
       itemData.put("coloricon", "true");
       itemDataList.add(itemData);

       itemData = new HashMap<String, Object>();
       itemData.put("text", titles[1]);
       itemData.put("icon", icons[1]);
       itemData.put("coloricon", "true");
       itemDataList.add(itemData);

       itemData = new HashMap<String, Object>();
       itemData.put("text", titles[2]);
       itemData.put("icon", icons[2]);
       itemData.put("coloricon", "true");
       itemDataList.add(itemData);

       itemData = new HashMap<String, Object>();
       itemData.put("text", titles[3]);
       itemData.put("icon", icons[3]);
       itemData.put("coloricon", "true");
       itemDataList.add(itemData);

       itemData = new HashMap<String, Object>();
       itemData.put("text", titles[4]);
       itemData.put("icon", icons[4]);
       itemData.put("coloricon", "true");
       itemDataList.add(itemData);

       IconListAdapter iconListAdapter = (new IconListAdapter( Secnotes.this, itemDataList ));

      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      builder.setTitle("Select type");

      builder.setAdapter(iconListAdapter, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            database.reorderNormal(folderStack.get(folderStack.size()-1));
            switch (which + 1) {
              case 1:
                showNewNoteDialog();
                break;
              case 2:
                showNewSpreadsheetDialog();
                break;
              case 3:
                showNewChecklistDialog();
                break;
              case 4:
                showNewFolderDialog();
                break;
              case 5:
                openImportPicker();
                break;
            }
          }
        });

      builder.create().show();
     }

   }

   /**
    * Radio list whose positions equal the sort mode values 0 to 3, with the current mode
    * preselected. For modes 0 to 2, choosing the active mode changes nothing but the icon.
    * Switching saves the sort order, reloads with true, marks backup and runs onSelectionChanged.
    * Custom order always saves and reloads, with false and without those last two steps.
    */
   private void showSortDialog() {

    ArrayList<HashMap<String, Object>> itemDataList = new ArrayList<HashMap<String, Object>>();

    final int icons[] = {R.drawable.oclock, R.drawable.clock, R.drawable.alpha, R.drawable.custom};
    final String titles[] = {"Modified Time", "Created Time", "Alphabetically", "Custom"};

    HashMap<String, Object> itemData = new HashMap<String, Object>();
    itemData.put("text", titles[0]);
    itemData.put("icon", icons[0]);
    itemData.put( "radio", false );
    itemDataList.add(itemData);

    itemData = new HashMap<String, Object>();
    itemData.put("text", titles[1]);
    itemData.put("icon", icons[1]);
    itemData.put( "radio", false );
    itemDataList.add(itemData);

    itemData = new HashMap<String, Object>();
    itemData.put("text", titles[2]);
    itemData.put("icon", icons[2]);
    itemData.put( "radio", false );
    itemDataList.add(itemData);

    itemData = new HashMap<String, Object>();
    itemData.put("text", titles[3]);
    itemData.put("icon", icons[3]);
    itemData.put( "radio", false );
    itemDataList.add(itemData);

    final RadioListAdapter radioListAdapter = (new RadioListAdapter( Secnotes.this,
            itemDataList));

    radioListAdapter.setSelectedPosition( mode );

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setTitle("Select type");

    builder.setAdapter(radioListAdapter, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
          radioListAdapter.setSelectedPosition(which);
          switch (which) {
              case 0:
                  if (mode != 0) {
                      mode = 0;
                      app.setAllNotesSortOrder((byte) 0);
                      AnalyticsEvents.savePref(Secnotes.this, AnalyticsEvents.KEY_SORT);
                      reloadData(true);
                      markCloudBackup( true );
                      onSelectionChanged();
                  }
                  break;
              case 1:
                  if (mode != 1) {
                      mode = 1;
                      app.setAllNotesSortOrder((byte) 1);
                      AnalyticsEvents.savePref(Secnotes.this, AnalyticsEvents.KEY_SORT);
                      reloadData(true);
                      markCloudBackup( true );
                      onSelectionChanged();
                  }
                  break;
              case 2:
                  if (mode != 2) {
                      mode = 2;
                      app.setAllNotesSortOrder((byte) 2);
                      AnalyticsEvents.savePref(Secnotes.this, AnalyticsEvents.KEY_SORT);
                      reloadData(true);
                      markCloudBackup( true );
                      onSelectionChanged();
                  }
                  break;
              case 3:
                  if (mode != 3) {
                      // On a switch to custom, the stored order is rewritten recursively using the
                      // still-old mode value, before mode becomes 3.
                      database.reorderNormalRecursive(mode, 0);
                  }

                  mode = 3;
                  app.setAllNotesSortOrder((byte) 3);

                  AnalyticsEvents.savePref(Secnotes.this, AnalyticsEvents.KEY_SORT);

                  saveScrollState();
                  // Custom order sets searchMode, which onDataLoaded passes to
                  // notesAdapter.setSwipeEnabled.
                  searchMode = true;

                  reloadData(false);
                  break;
          }
          updateSortIcon();
          dialog.dismiss();
      }
    });

    builder.create().show();

   }

   /**
    * Mode 3 has no case, so the sort item keeps whichever icon it already shows.
    */
   private void updateSortIcon() {
    switch( mode ) {
        case 2:
            actionMenuItem.setIcon(R.drawable.alpha);
            break;
        case 1:
            actionMenuItem.setIcon(R.drawable.clock);
            break;
        case 0:
            actionMenuItem.setIcon(R.drawable.oclock);
            break;
    }
   }

   /**
    * Returns silently while locked. A non-empty title is converted to HTML and encrypted with
    * codec 2: under the password for protected notes, or the fixed "nopassword" key string
    * otherwise. It is stored together with the plain title through the NoteRepository instance.
    * copyNote also goes through here, so a copy's title follows the same key choice.
    */
   private void renameNote(Long id, String title) {

        if (!app.isUnlocked()) {
            // Somebody pressing back
            return;
        }

        if (title.length() < 1) {
            showToast("Oops, empty title!!", 0);

        } else {

            NoteRepository n = NoteRepository.getInstance( this );
            boolean isProtected = database.isProtected(id);

            TextCodec c = new CodecFactory().createCodec( (byte) 2, (isProtected ? app.getPassword() : "nopassword") );
            String encryptedTitle = c.encrypt( AppUtils.textToHtml( title ) );

            n.updateTitles( id, encryptedTitle, title );
            showToast("Title changed successfully.", 0);
            scrollToItem(id);
        }
    }

    /**
     * Creates a checklist in the open folder. The HTML title and an empty checklist body are both
     * encrypted with codec 2 under the password, and the plain title is stored beside them. The
     * editor opens on the new id with request code 0, and the app-wide isnew extra is set to true.
     * An empty title only shows a toast and creates nothing.
     */
    private void showNewChecklistDialog() {
        View customView = LayoutInflater.from( this ).inflate( R.layout.titleedit, new LinearLayout(this));
        AlertDialog.Builder altdial = new AlertDialog.Builder(this);
        altdial.setView(customView);
        final EditText input = customView.findViewById( R.id.edittitle );
        altdial.setTitle("Note Title")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (input.getText().toString().equals("")) {
                            showToast("Title can't be emtpy!!", 0);
                        } else {
                            TextCodec c = new CodecFactory().createCodec( (byte) 2, app.getPassword() );
                            String title = input.getText().toString();

                            String encData = AppUtils.textToHtml( title );
                            encData = c.encrypt( encData );

                            String body = ChecklistEdit.emptyChecklistJson();
                            body = c.encrypt( body );

                            // createNote returns the new row id, which the editor receives as its
                            // _id extra.
                            long cid = database.createNote( "checklist", encData,
                                    title, body, folderStack.get(folderStack.size()-1) );
                            Intent i = new Intent(Secnotes.this, ChecklistEdit.class);
                            i.putExtra("_id", cid);
                            app.putExtra("isnew", true);
                            startActivityForResult(i, 0);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = altdial.create();

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Objects.requireNonNull( dialog.getWindow() ).setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        dialog.show();
    }

    /**
     * Creates a folder in the open folder with an encrypted title and an empty body, then enters
     * it. The parent's scroll state is saved, the new id is pushed onto folderStack, navigation is
     * rebuilt and the new current folder's rows are loaded.
     */
    private void showNewFolderDialog() {
        View customView = LayoutInflater.from( this ).inflate( R.layout.titleedit, new LinearLayout(this));
        AlertDialog.Builder altdial = new AlertDialog.Builder(this);
        altdial.setView(customView);
        final EditText input = customView.findViewById( R.id.edittitle );
        altdial.setTitle("Folder Name")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (input.getText().toString().equals("")) {
                            showToast("Name can't be emtpy!!", 0);
                        } else {
                            AppLog.addLogMessage("Creating folder note");

                            TextCodec c = new CodecFactory().createCodec( (byte) 2, app.getPassword() );

                            String title = input.getText().toString();
                            // Folders and spreadsheets build the title HTML via spannedToHtml on a
                            // SpannedString, while notes, checklists and renames use textToHtml.
                            String encryptedTitle = c.encrypt( AppUtils.spannedToHtml( new SpannedString(title) ) );

                            long fid = database.createNote( "folder", encryptedTitle,
                                    title, "", folderStack.get(folderStack.size()-1) );
                            // saveScrollState runs before the push, so it records the parent
                            // folder's scroll.
                            saveScrollState();
                            folderStack.add(fid);
                            uiHelper.initNavigation();
                            reloadData(false);
                            scrollToItem(fid);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = altdial.create();

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Objects.requireNonNull( dialog.getWindow() ).setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        dialog.show();
    }

    /**
     * Same flow as the checklist dialog but with an empty note body and NoteEdit. It also requests
     * focus before showing and opens the keyboard once the field has focus, so typing can start at
     * once.
     */
    private void showNewNoteDialog() {
        View customView = LayoutInflater.from( this ).inflate( R.layout.titleedit, new LinearLayout(this));
        AlertDialog.Builder altdial = new AlertDialog.Builder(this);
        altdial.setView(customView);
        final EditText input = customView.findViewById( R.id.edittitle );
        altdial.setTitle("Note Title")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (input.getText().toString().equals("")) {
                            showToast("Title can't be emtpy!!", 0);
                        } else {
                            AppLog.addLogMessage("Creating note");
                            TextCodec c = new CodecFactory().createCodec( (byte) 2, app.getPassword() );

                            String title = input.getText().toString();
                            String encData = AppUtils.textToHtml( title );
                            AppLog.addLogMessage("Creating note with title/rawtitle - " + encData + "/" + title);
                            encData = c.encrypt( encData );

                            String body = c.encrypt(
                                    NoteEdit.emptyNoteBody() );

                            long cid = database.createNote( "note", encData,
                                    title, body, folderStack.get(folderStack.size()-1));
                            Intent i = new Intent(Secnotes.this, NoteEdit.class);
                            i.putExtra("_id", cid);
                            app.putExtra("isnew", true);
                            startActivityForResult(i, 0);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = altdial.create();

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Objects.requireNonNull( dialog.getWindow() ).setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    showKeyboard( input );
                }
            }
        });
        input.requestFocus();
        dialog.show();
    }

    /**
     * Spreadsheet variant with an empty spreadsheet body, the SpreadsheetEdit editor and request
     * code 0; unlike the note and checklist dialogs it does not set the isnew extra.
     */
    private void showNewSpreadsheetDialog() {
        View customView = LayoutInflater.from( this ).inflate( R.layout.titleedit, new LinearLayout(this));
        AlertDialog.Builder altdial = new AlertDialog.Builder(this);
        altdial.setView(customView);
        final EditText input = customView.findViewById( R.id.edittitle );
        altdial.setTitle("Note Title")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (input.getText().toString().equals("")) {
                            showToast("Title can't be emtpy!!", 0);
                        } else {

                            TextCodec c = new CodecFactory().createCodec( (byte) 2, app.getPassword() );
                            String title = input.getText().toString();

                            String encData = AppUtils.spannedToHtml(new SpannedString(title));
                            encData = c.encrypt( encData );

                            String body = SpreadsheetEdit.emptySpreadsheetBody();
                            body = c.encrypt( body );

                            long sid = database.createNote( "spreadsheet", encData,
                                    title, body, folderStack.get(folderStack.size()-1) );
                            Intent i = new Intent(Secnotes.this, SpreadsheetEdit.class);
                            i.putExtra("_id", sid);
                            startActivityForResult(i, 0);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = altdial.create();

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Objects.requireNonNull( dialog.getWindow() ).setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        dialog.show();
    }

    /**
     * Hands the given row to the ItemTouchHelper built in onCreate, which then runs the drag.
     */
    @Override
    public void onStartDrag(final RecyclerView.ViewHolder holder) {
        itemTouchHelper.startDrag(holder);
    }

    /**
     * Rating prompt reached through runPostStartOperations. Rate opens the store page by its
     * market uri and then cancels the dialog; a missing store app is only logged. The share and
     * tweet buttons hand off to ShareUtils and leave the dialog open, and cancelrate closes it.
     */
    public void showRateDialog() {

        View v = LayoutInflater.from(this).inflate(R.layout.ratedialog, new LinearLayout(this), false);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setView(v);
        final androidx.appcompat.app.AlertDialog dialog = builder.create();

        v.findViewById(R.id.rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + "com.zenratro.secnotes")));
                } catch (ActivityNotFoundException e) {
                    AppLog.addLogMessage("No app to open store page");
                }
                dialog.cancel();
            }
        });

        v.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareUtils.shareOnFacebook( Secnotes.this );
            }
        });

        v.findViewById(R.id.tweet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareUtils.shareOnTwitter( Secnotes.this );

            }
        });

        v.findViewById(R.id.cancelrate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Only NoteImporter's completion rebuilds navigation and reloads the rows; other finished
     * tasks are ignored here.
     */
    @Override
    public void onTaskFinished(final String taskClass) {
      if (taskClass.equals(NoteImporter.class.getName())) {
        AppLog.addLogMessage("Finished importing...");
        uiHelper.initNavigation();
        reloadData(false);
      }
    }

    /**
     * After locking, navigation is rebuilt and the rows reloaded, so onCreateLoader can apply its
     * unprotected-only filter for protection mode 2.
     */
    @Override
    public void onPostLock() {
     uiHelper.initNavigation();
     reloadData(true);
   }

    /**
     * Always returns true, after reloading the rows and rebuilding the options menu.
     */
    @Override
    public boolean isTimeoutOverridden() {
        AppLog.addLogMessage("Timeout override from Secnotes");
        reloadData(false);
        invalidateOptionsMenu();
        return true;
    }

    /**
     * Keeps only the selected ids present in the current cursor, in reverse cursor order, before
     * the base class archives them. Unlike purge, this filter also runs for a single id, so an id
     * missing from the cursor yields an empty list.
     */
    @Override
   protected void archiveItems(ArrayList<Long> selectedIds) {
     cursor.moveToPosition(-1);

     ArrayList<Long> currentIds = new ArrayList<Long>();

     while (cursor.moveToNext()) {
       for (long id :selectedIds) {
          if (id == cursor.getLong(cursor.getColumnIndex("_id"))
                  ) {
              currentIds.add(0, id);
            }
      }
     }

     super.archiveItems( currentIds );
    }

    /**
     * Applies the same cursor filter as archiveItems when there are several ids; a single id is
     * passed on unchecked. selectedIds must not be empty.
     */
    @Override
    protected void purgeItems(ArrayList<Long> selectedIds) {

    ArrayList<Long> currentIds = new ArrayList<Long>();

    if (selectedIds.size() > 1) {
      cursor.moveToPosition(-1);


      while (cursor.moveToNext()) {
        for (long id : selectedIds) {
          if (id == cursor.getLong(cursor.getColumnIndex("_id"))
                  ) {
            currentIds.add(0, id);
          }
        }
      }
    } else {
      currentIds.add( selectedIds.get( 0 ) );
    }

    super.purgeItems( currentIds );
  }

    /**
     * After the base class starts the selection, the add button is hidden and the option bar's
     * click listeners are set again. Each listener reads selectedIds at click time. While the app
     * is locked, each one calls lockAppWithMode with a code that onActivityResult maps back: 7
     * archive, 8 purge, 12 cut, 13 paste. From the more menu: 6 rename, 17 copy, 9 shortcut, 10
     * protect, 14 protect all, 11 unprotect, 15 unprotect all.
     */
    @Override
    protected void startSelection(final long id) {

    super.startSelection(id);

    addButton.hide();

    // The menu is rebuilt only when the bar first appears, so the options menu is refreshed once
    // for the selection rather than on every added item.
    if (findViewById( R.id.select_options).getVisibility() != View.VISIBLE) {
      // Show select buttons
      findViewById( R.id.select_options).setVisibility(View.VISIBLE);
      invalidateOptionsMenu();
    }

    findViewById( R.id.archive ).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (app.isUnlocked()) {
                archiveItems(selectedIds);
            } else {
                lockAppWithMode(7);
            }
        }
    });

    findViewById( R.id.purge ).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (app.isUnlocked()) {
                purgeItems(selectedIds);
            } else {
                lockAppWithMode(8);
            }
        }
    });

    // The selectallattree button cuts the selection, and the selectallinfolder button below pastes
    // the cut buffer.
    findViewById( R.id.selectallattree ).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (app.isUnlocked()) {
                cutSelectedNotes(selectedIds);
            } else {
                lockAppWithMode(12);
            }
        }
    });

    findViewById( R.id.selectallinfolder ).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (app.isUnlocked()) {
                pasteCutNotes();
            } else {
                lockAppWithMode(13);
            }
        }
    });

    // Empties the cut buffer and hides the paste bar; the current selection is left as it is.
    findViewById( R.id.cancelselection ).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            allItemIds.clear();
            adapter.notifyDataSetChanged();
            findViewById( R.id.select_buttons ).setVisibility(View.GONE);
        }
    });

    final Button moreButton = findViewById( R.id.more );

    moreButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppLog.addLogMessage("Got more button click");

            // Creating the instance of PopupMenu
            PopupMenu popup = new PopupMenu( Secnotes.this, moreButton);

            // One selected note gets rename, copy and shortcut, plus protect or unprotect matching
            // its state when protection mode is 1 or 2. Several notes get protect-all unless all
            // are already protected, and unprotect-all unless none are, so a mixed selection shows
            // both.
            if (selectedIds.size() == 1) {
                // Rename
                popup.getMenu().add(Menu.NONE, R.id.createrenameopt, 1, "Rename");

                // Create copy opt
                popup.getMenu().add(Menu.NONE, R.id.createcopyopt, 1, "Create copy");

                // create Shortcut
                popup.getMenu().add(Menu.NONE, R.id.createshortcutopt, 1, "Create Shortcut");

                // protect opt
                boolean isProtected = database.isProtected( selectedIds.get(0) );

                if ((app.getProtectionMode() == 2 ) ||
                        (app.getProtectionMode() == 1)
                        ) {

                    if (isProtected) {
                        // unprotect opt
                        popup.getMenu().add(Menu.NONE, R.id.unptrotectopt, 1, R.string.unprotect_opt);
                    } else {
                        // protect opt
                        popup.getMenu().add(Menu.NONE, R.id.protectopt, 1, R.string.protect_opt);
                    }
                }
            } else {
                // protect all opt
                boolean isSelectedProtected = true;
                // Both flags start true and each id clears one of them; e.g. one protected and one
                // unprotected note clear both.
                boolean isSelectedUnprotected = true;

                for (long id :selectedIds) {
                    if (database.isProtected( id )) {
                        isSelectedUnprotected = false;
                    } else {
                        isSelectedProtected = false;
                    }

                }

                if (!isSelectedProtected)
                    popup.getMenu().add(Menu.NONE, R.id.protectallopt, 1, R.string.protectall_opt);

                if (!isSelectedUnprotected)
                    popup.getMenu().add(Menu.NONE, R.id.unpotectallopt, 1, R.string.unprotectall_opt);
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.createrenameopt) {
                        AppLog.addLogMessage("Got menu click on rename");
                        if (app.isUnlocked()) {
                            showRenameDialog(selectedIds.get(0));
                        } else {
                            lockAppWithMode(6);
                        }
                    } else if (item.getItemId() == R.id.createcopyopt) {
                        AppLog.addLogMessage("Got menu click on create copy");
                        if (app.isUnlocked()) {
                            copyNote(selectedIds.get(0));
                        } else {
                            lockAppWithMode(17);
                        }
                    } else if (item.getItemId() == R.id.createshortcutopt) {
                        AppLog.addLogMessage("Got menu click on shortcut");
                        if (app.isUnlocked()) {
                            handleShortcut(true, selectedIds.get(0),
                                    database.getRawTitle(selectedIds.get(0)),
                                    database.getTypeCode(selectedIds.get(0)));
                            clearSelection();
                            showToast("Added Shortcut.", 0);
                        } else {
                            lockAppWithMode(9);
                        }

                    } else if (item.getItemId() == R.id.protectopt) {
                        if (app.isUnlocked()) {
                            // reencryptNote runs while the stored flag still has the old state,
                            // and the flag flips only afterwards; the same order holds in every
                            // protect and unprotect path here and in onActivityResult.
                            SettingsManager.reencryptNote(Secnotes.this, selectedIds.get(0));
                            database.setProtected(selectedIds.get(0), true);
                            // The adapter position is taken before clearSelection and the reload,
                            // while the rows are still the old ones.
                            pendingUpdatePositions.add(adapter.getPositionForId(selectedIds.get(0)));
                            clearSelection();
                            reloadData(false);
                            showToast("Note Protected.", 0);
                        } else {
                            lockAppWithMode(10);
                        }
                    } else if (item.getItemId() == R.id.protectallopt) {
                        AppLog.addLogMessage("Got menu click on protectall");
                        if (app.isUnlocked()) {
                            // Only notes not yet protected are re-encrypted, so protect-all over a
                            // mixed selection leaves already protected notes alone.
                            for (long id : selectedIds) {
                                if (!database.isProtected( id )) {
                                    SettingsManager.reencryptNote(Secnotes.this, id);
                                    database.setProtected(id, true);
                                    pendingUpdatePositions.add(adapter.getPositionForId(id));
                                }
                            }

                            clearSelection();
                            reloadData(false);
                            showToast("All Notes Protected.", 0);
                        } else {
                            lockAppWithMode(14);
                        }
                    } else if (item.getItemId() == R.id.unptrotectopt) {
                        AppLog.addLogMessage("Got menu click on unprotect");
                        if (app.isUnlocked()) {
                            SettingsManager.reencryptNote(Secnotes.this, selectedIds.get(0));
                            database.setProtected( selectedIds.get(0), false);
                            pendingUpdatePositions.add(adapter.getPositionForId(selectedIds.get(0)));
                            clearSelection();
                            reloadData(false);
                            showToast("Note Un-Protected.", 0);
                        } else {
                            lockAppWithMode(11);
                        }


                    } else if (item.getItemId() == R.id.unpotectallopt) {
                        AppLog.addLogMessage("Got menu click on unprotectall");
                        if (app.isUnlocked()) {
                            for (long id : selectedIds) {
                                if (database.isProtected( id )) {
                                    SettingsManager.reencryptNote(Secnotes.this,
                                            id);
                                    database.setProtected( id, false);
                                    pendingUpdatePositions.add(adapter.getPositionForId(id));
                                }
                            }

                            clearSelection();
                            reloadData(false);
                            showToast("All Notes Un-Protected.", 0);
                        } else {
                            lockAppWithMode(15);
                        }
                    }
                    // Every click, recognised or not, is reported as handled.
                    return true;
                }
            });

            popup.show();  // Showing the popup menu
        }
    });


}

    /**
     * Besides the base reset, hides the selection option bar and brings back the add button; the
     * cut buffer is not touched.
     */
    @Override
    protected void clearSelection() {
        super.clearSelection();
        findViewById( R.id.select_options).setVisibility(View.GONE);
        addButton.show();
    }

    /**
     * Resumes whatever action was waiting for authentication, keyed by the request code passed to
     * lockAppWithMode. These codes act on selectedIds regardless of resultCode. Code 4 opens the
     * item whose id is the first entry of pendingActionArgs. Code 18 is the import picker and acts
     * only on RESULT_OK. Every code, including 3 from settings, then reaches the base class.
     */
    @Override
   protected void onActivityResult(final int requestCode, final int resultCode,
                                   final Intent intent) {

     if (requestCode == 4) {
       // pendingActionArgs[0] holds the id as a string and must parse as a long.
       showItemDetails( Long.parseLong( pendingActionArgs[0] ) );
     } else if (requestCode == 5) {
       showNewNoteTypeChooser();
     } else if (requestCode == 16) {
       showSortDialog();
     } else if (requestCode == 6) {
       showRenameDialog(selectedIds.get(0));
     } else if (requestCode == 7) {
       archiveItems( selectedIds );
     } else if (requestCode == 8) {
       purgeItems( selectedIds );
     } else if (requestCode == 12) {
       cutSelectedNotes(selectedIds);
     } else if (requestCode == 13) {
       pasteCutNotes();
     } else if (requestCode == 17) {
         AppLog.addLogMessage("Creating duplicate of 0" + String.valueOf(selectedIds.get(0)));
         copyNote(selectedIds.get(0));
         clearSelection();
        showToast("Created new copy of the note.", 0);
     } else if (requestCode == 9) {
         handleShortcut(true, selectedIds.get(0),
                 database.getRawTitle(selectedIds.get(0)), database.getTypeCode(selectedIds.get(0)));
         clearSelection();
        showToast("Added Shortcut.", 0);
     } else if (requestCode == 10) {
         SettingsManager.reencryptNote(Secnotes.this, selectedIds.get(0));
         database.setProtected(selectedIds.get(0), true);
         clearSelection();

         showToast("Note Protected.", 0);
     } else if (requestCode == 14) {
         for (long id: selectedIds) {
             if (!database.isProtected(id)) {
                 SettingsManager.reencryptNote(Secnotes.this, id);
                 database.setProtected(id, true);
             }
         }
        clearSelection();
        showToast("All Notes Protected.", 0);
     } else if (requestCode == 11) {
         SettingsManager.reencryptNote(Secnotes.this, selectedIds.get(0));
         database.setProtected(selectedIds.get(0), false);
         clearSelection();
        showToast("Note Un-Protected.", 0);
     } else if (requestCode == 15) {
         for (long id: selectedIds) {
             if (database.isProtected(id)) {
                 SettingsManager.reencryptNote(Secnotes.this, id);
                 database.setProtected(id, false);
             }
         }
        clearSelection();
        showToast("All Notes Un-Protected.", 0);
     } else if (requestCode == 18) {
       if (resultCode == Activity.RESULT_OK) {
         AppLog.addLogMessage("Starting import");
         // The picked uri goes to NoteImporter with the database and a progress dialog;
         // onTaskFinished reloads the rows once the importer reports completion.
         Uri intentUri = intent.getData();
         AppLog.addLogMessage(intentUri.getPath());
         ProgressDialogHelper p = ProgressDialogHelper.showProgress(Secnotes.this, "Importing notes", "Please wait.", true, false);
         NoteImporter a = new NoteImporter();
         a.setup( this, intentUri, database, p );
         a.execute();
       }
     }

     // The base class sees every result after the local handling.
     super.onActivityResult( requestCode, resultCode, intent );
   }

   /**
    * handleBackPressed gets the first chance, and if it consumes the press nothing else happens.
    * Otherwise the first press only shows a toast and arms backPressedOnce. A second press within
    * 2000 ms calls the base handler and then shutdownApp.
    */
   @Override
   public void onBackPressed() {

    if ( handleBackPressed() ) {
      return;
    }

    if (backPressedOnce) {
      super.onBackPressed();
      shutdownApp();
      return;
    }

    backPressedOnce = true;
    showToast("Press again to exit", 0);

    // The Handler posts to the calling thread's looper, the main thread here, and clears the flag
    // after 2000 ms.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        backPressedOnce = false;
      }
    }, 2000);
  }

   /**
    * Order matters here. The pending folder id is resolved and billing set up, then migrations run
    * before the sort mode is read and before the loader starts, so the first query already sees
    * converted rows. After that, the touch helper is attached, first help queued, storage
    * requested, the app folder created when missing, and the rows loaded or reloaded.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
     super.onCreate( savedInstanceState );

     // Saved state wins over the intent extra. When extras exist without an _id key, getLong gives
     // 0, which passes the > -1 test and stores 0 as the pending note id; onResume only acts on
     // ids above 0.
     pendingFolderId = (savedInstanceState == null) ? null :
             (Long) savedInstanceState.getSerializable( "_id" );
     if (pendingFolderId == null) {
       Bundle extras = getIntent().getExtras();
       pendingFolderId = extras != null ? extras.getLong( "_id" ) : null;
     }

     if ( (pendingFolderId != null) && (pendingFolderId > -1) ) {
        app.setPendingNoteId( pendingFolderId );
     }

     initBillingClient();

     handleAppUpgrade();

     mode = app.getAllNotesSortOrder();
     AppLog.addLogMessage("Got sort order " + mode);

     folderTitle = "All notes";

     notesAdapter = new NoteTouchCallback(adapter);
     itemTouchHelper = new ItemTouchHelper( notesAdapter );
     itemTouchHelper.attachToRecyclerView( recyclerView );

     showFirstHelp();

     if (!permissionRequested)
       requestStoragePermissions();

     // When the app folder is missing, it is created and AttachmentCleaner runs once; any failure
     // there is swallowed so startup goes on.
     File dir = new File(AppUtils.appFolderPath);
     if (!dir.exists()) {
            AppLog.addLogMessage("Creating folder " + AppUtils.appFolderPath);
            AppUtils.createFolder( AppUtils.appFolderPath );
            AttachmentCleaner a = new AttachmentCleaner( this );
            try {
              a.clean();
            } catch ( Exception e ) {
              // Ignore it
            }
     }

     // On the first resume the loader is started with this activity as callbacks; otherwise
     // reloadData refreshes the existing data.
     if (firstResume) {
       getLoaderManager().initLoader( 0, null, this );
     } else {
       reloadData( false );
     }

     addButton = findViewById( R.id.fab );
     addButton.show();
     addButton.setOnClickListener(new View.OnClickListener() {
       @Override
       public void onClick(View view) {
         showNewNoteTypeChooser();
       }
     });

   }

  /**
   * The query arguments travel in the projection slot as [sort mode, security filter, folder id],
   * e.g. ["2", "", "15"] for alphabetical order in folder 15. The filter becomes "unprotected"
   * only when protection mode is 2 and the app is locked.
   */
  @Override
  public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
    AppLog.addLogMessage("From oncreate loader..");

    String secLevel = "";

    if ((app.getProtectionMode() == 2) && (!app.isUnlocked())) {
      // Filter unprotected
      secLevel = "unprotected";
    }

    String[] params = new String[]{Byte.toString(mode),
            secLevel, Long.toString(folderStack.get(folderStack.size()-1))};
    final Uri baseUri = Uri.parse( "content://com.zenratro.secnotes.lists.NotesListCursorProvider/getNormalNotesList" );

    return new CursorLoader(this, baseUri, params, null, null, null);
  }

  @Override
   public boolean onCreateOptionsMenu(Menu menu) {
     AppLog.addLogMessage("From onCreateOptionsMenu");
    getMenuInflater().inflate(R.menu.activity_secnotes, menu);
    // Kept for updateSortIcon, which changes this item's icon after a sort choice.
    actionMenuItem = menu.findItem(R.id.item_sort_menu);

    // Associate searchable configuration with the SearchView
    SearchManager searchManager = (SearchManager)
            getSystemService( Context.SEARCH_SERVICE);
    MenuItem searchItem = menu.findItem( R.id.item_search );
    final SearchView searchView =
            (SearchView) menu.findItem(R.id.item_search).getActionView();

    if (searchManager != null) {
      searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
    }
    searchView.setIconifiedByDefault(false);

    // Expanding search while locked sets resumeSearchAfterAuth and locks the app instead, and the
    // later menu rebuild expands search again. When unlocked, the query field gets focus and a
    // listener that forces the soft keyboard open whenever the field gains focus.
    searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        AppLog.addLogMessage("Got search collapse");
        return true; // Return true to collapse action view
      }

      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        AppLog.addLogMessage("Got search expand");
        if (!app.isUnlocked()) {
          AppLog.addLogMessage("Password not valid. Starting lockover");
          resumeSearchAfterAuth = true;
          lockApp();
        } else {
          searchView.setOnQueryTextFocusChangeListener( new View.OnFocusChangeListener() {
            public void onFocusChange( View v, boolean hasFocus) {
              AppLog.addLogMessage("Got focus change on search");
              if(hasFocus) {
                AppLog.addLogMessage("Showing keyboard");
                InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );

                imm.toggleSoftInput( InputMethodManager.SHOW_FORCED, 0 );
              }
            }
          });

          searchView.requestFocus();
        }
        // Both listeners return true, so expand and collapse always proceed, even while the app is
        // being locked.
        return true; // Return true to expand action view
      }
    });

    // The flag is cleared right after expanding, so later menu rebuilds leave search alone.
    if (resumeSearchAfterAuth) {
      AppLog.addLogMessage("Expanding menu for resumeAfterAuthForSearch");
      searchItem.expandActionView();
      resumeSearchAfterAuth = false;
    }

    // In selection mode, search, settings and sort are hidden and select-all is shown as an action
    // button; outside it the reverse holds.
    if (selectionMode) {
        // Make search/settings/sort invible. Make other titles visible
        menu.findItem( R.id.item_search ).setVisible(false);
        menu.findItem( R.id.item_settings ).setVisible(false);
        menu.findItem( R.id.item_sort_menu ).setVisible(false);
        menu.findItem( R.id.menu_selectall ).setVisible(true);
        menu.findItem( R.id.menu_selectall ).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    } else {
        menu.findItem( R.id.item_search ).setVisible(true);
        menu.findItem( R.id.item_settings ).setVisible(true);
        menu.findItem( R.id.item_sort_menu ).setVisible(true);
        menu.findItem( R.id.menu_selectall ).setVisible(false);
        menu.findItem( R.id.menu_selectall ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

     return super.onCreateOptionsMenu(menu);

   }

   @Override
  protected void onDestroy() {
     AnalyticsEvents.savePref(this, null );

    super.onDestroy();
   }

   /**
    * A new intent with an _id above -1 is only recorded as the pending note; the onResume that
    * follows opens it when the id is above 0.
    */
   @Override
  public void onNewIntent(final Intent intent) {
     super.onNewIntent( intent );
     AppLog.addLogMessage("from onNewIntent secnotes");


     long extraId = intent.getLongExtra("_id", -1);
     if (extraId > -1) {
       app.setPendingNoteId( extraId );
     }
   }

   /**
    * Sorting needs an unlocked app; otherwise code 16 reopens the sort dialog after
    * authentication. Settings opens with request code 3, which only the base class handles. Every
    * item is reported as handled.
    */
   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {

    if (item.getItemId() == R.id.item_lock) {
      lockApp();
    } else if (item.getItemId() == R.id.item_sort_menu) {
      if (!app.isUnlocked()) {
          lockAppWithMode(16);
      } else {
        showSortDialog();
        }
      } else if (item.getItemId() == R.id.item_settings) {
        startActivityForResult( new Intent( this, SettingsManager.class), 3 );
      } else if (item.getItemId() == R.id.menu_selectall) {
          toggleSelectAll();
      }

    return true;
   }

   @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    MenuItem lock = menu.findItem(R.id.item_lock);
    // The lock item shows only when protection mode is 2 and the app is still locked.
    lock.setVisible( (app.getProtectionMode() == 2)  && (!app.isUnlocked()));

    super.onPrepareOptionsMenu( menu );

    return true;

  }

   /**
    * Only request code 1, from requestStoragePermissions, is handled, and only the first grant
    * result is checked; a denial just shows a warning toast. Other codes are not passed to the
    * base class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == 1) {
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        AppLog.addLogMessage("Got permissions");
      } else {
        showToast("Without access to SD card, backup functions will not work!", 0);
        }

      return;
    }

    }

   @Override
  public void onRestoreInstanceState(Bundle savedState) {
       super.onRestoreInstanceState( savedState );
       // Marks the first-help dialog as shown whenever saved state is restored.
       app.putExtra("firsthelpshown", true);
   }

   /**
    * Opens the note recorded as pending by onCreate or onNewIntent, once its id is above 0.
    * Missing ancestor folders are pushed onto folderStack, stopping at the first one already
    * there. A protected note in a locked app with protection enabled sends the user to the lock
    * screen and keeps the pending id for a later resume. Archived or deleted notes open their list
    * screens; otherwise the pending id is reset and the note opened. A note gone from the database
    * gets a toast and its alarm cancelled.
    */
   @Override
   public void onResume() {

    super.onResume();

    Long lid = app.getPendingNoteId();

    if (lid > 0) {
      // Resuming cursor to show note that was open
      app.resumeInactivityTimer();

      if (database.exists( lid ) ) {
        int typeCode = database.getTypeCode( lid );

        ArrayList<Long> ancestors = database.getAncestorIds( lid );
        // add the scroll states
        for( long i : ancestors ) {
          if (!folderStack.contains( i )) {
            // Each pushed folder gets a scroll state of [0, 0], so it starts at the top.
            scrollStates.add(new ArrayList<Integer>(Arrays.asList( 0, 0) ));
            folderStack.add(i);
          } else {
            break;
          }
        }

        boolean isProtected = NoteRepository.getInstance(this).isProtected( lid );

        AppLog.addLogMessage("Protection test: " + app.getProtectionMode() + "," + app.isUnlocked() +
                "," + isProtected);

        // All three must hold to lock: protection enabled (mode not 0), app locked, and the note
        // protected. Otherwise the code goes on to open it.
        if ( ( app.getProtectionMode() != 0
          ) &&
                ( !app.isUnlocked() ) &&
                 isProtected ) {

          // app is still locked. Go through the lock screen progress stream
          lockApp();

        } else{

          // Status code 1 opens ArchivedNotes and 2 opens DeletedNotes. The pending id is reset
          // only on the path that opens the note directly.
          byte type = database.getStatusCode( lid );
          if ( type == 1 ) {
            startActivity(new Intent(this, ArchivedNotes.class));
          } else if ( type == 2 ) {
            startActivity(new Intent(this, DeletedNotes.class));
          } else {
            app.setPendingNoteId((long) (-1)); // Reset the flag
            openItem( typeCode, lid );
          }
        }
      } else {
            showToast("The note seems to be deleted permanently!!", 0);
            AppLog.addLogMessage("Checking for alarm of note " + lid);
            if ( database.hasAlarm( lid ) ) {
              ArrayList<Object> alarmData = database.getAlarm( lid );
              // The alarm row's fourth field is passed to cancelAlarm with the note id before the
              // note's alarm rows are deleted.
              MyAlarmManager.cancelAlarm( this, lid, (String) alarmData.get( 3 ) );
              database.deleteAlarms( lid );
            }

          }
    }

    // The menu is rebuilt on each resume, so the lock item reflects the current lock state.
    invalidateOptionsMenu();
    runPostStartOperations();
   }

    /**
     * Doubles as the backup trigger. When all three status counts are zero, both backup flag sets
     * are cleared and nothing starts. Otherwise backup types 2 and 4 each start only when pending
     * and not already running, and each is marked running before its task starts; e.g. if type 2
     * is pending but already running, nothing starts for it.
     */
    @Override
    protected void onSelectionChanged() {
        int[] counts = database.getStatusCounts();
        if ((counts[0] + counts[1] + counts[2]) == 0 ) {
            AppLog.addLogMessage("Got note count 0!!!");
            app.setRunningBackupTypes((byte) 0);
            app.setPendingBackupTypes((byte) 0);
            return;
        }

        AppLog.addLogMessage("Got need backup status - " + app.getPendingBackupTypes() + ", " +
                app.getRunningBackupTypes());

        AppLog.addLogMessage("Checking dropbox backup needed");
        if ( app.hasPendingBackup((byte) 2) &&
            app.lacksRunningBackup((byte) 2) ) {
            app.addRunningBackup( (byte) 2 );
            AppLog.addLogMessage("Starting dropbox backup.");
            // A failure building or starting the type-2 task is only logged.
            try {
                DropboxRestoreTask dtask = new DropboxRestoreTask(this, database,
                        null,
                        (byte) 1);
                dtask.execute();
            } catch( Exception de ) {
                AppLog.addLogMessage("Backing up to dropbox failed. Probably corrupted credentials");
            }
        }

        if ( app.hasPendingBackup((byte) 4) &&
                app.lacksRunningBackup((byte) 4) ) {
            app.addRunningBackup( (byte) 4 );
            AppLog.addLogMessage("Starting sd card backup.");

            AutoBackupTask abTask = new AutoBackupTask();
            abTask.configure( this, null, true);
            abTask.execute();
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it opens the same chooser as the add
     * button.
     */
    public void showNewNoteTypeDialog( View v ) {
        showNewNoteTypeChooser();
    }

    /**
     * After the base load, swipe handling follows searchMode. A non-empty list is shown and
     * totalItemCount updated. An empty one hides the list and shows emptyfolder inside a subfolder
     * or emptyfirst at the root, and totalItemCount keeps its previous value.
     */
    @Override
    public void onDataLoaded() {
       AppLog.addLogMessage("Starting postFillData");
       super.onDataLoaded();

        notesAdapter.setSwipeEnabled(searchMode);

        if ( adapter.getItemCount() > 0) {
            recyclerView.setVisibility( View.VISIBLE );
            findViewById( R.id.emptyfirst ).setVisibility(View.GONE);
            findViewById( R.id.emptyfolder ).setVisibility(View.GONE);
            totalItemCount = adapter.getItemCount();
        } else {
            recyclerView.setVisibility( View.GONE );
            if ( folderStack.size() > 1 ) {
                findViewById( R.id.emptyfirst ).setVisibility(View.GONE);
                findViewById( R.id.emptyfolder ).setVisibility(View.VISIBLE);
            } else {
                findViewById( R.id.emptyfirst ).setVisibility(View.VISIBLE);
                findViewById( R.id.emptyfolder ).setVisibility(View.GONE);
            }
        }

    }

    /**
     * Duplicates a note into a new row, normalises the open folder's order, ends selection and
     * renames the copy with a -Copy suffix, e.g. "Taxes" becomes "Taxes-Copy". Attachment rows are
     * duplicated onto the new id with the same type, path and caption, so both notes refer to the
     * same stored paths. The copy is then opened in its editor.
     */
    protected void copyNote(Long id) {

      Long newId = database.duplicateNote( id );
      database.reorderNormal(folderStack.get(folderStack.size()-1));
      clearSelection();

      renameNote(newId,
              (database.getRawTitle( newId )) + "-Copy");

      // Duplicate attachments
      Cursor attachment = database.getAttachmentsForNote( id );

      // The attachment cursor is walked from its start and closed once every row has been added
      // for the copy.
      while(attachment.moveToNext()) {
        database.addAttachment(newId, attachment.getInt( attachment.getColumnIndex(
                "type" )),
                attachment.getString( attachment.getColumnIndex(
                        "path"
                )),
                attachment.getString( attachment.getColumnIndex(
                        "caption"
                )));
      }

      attachment.close();

      // Open the copy
      openItem(database.getTypeCode(newId), newId);
    }
}
