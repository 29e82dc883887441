/*
 * Receives plain text that another app shares and saves it as a new encrypted note, checklist or
 * spreadsheet. onCreate keeps the launching intent and the note repository. onResume first checks
 * shutdown and lock state, then passes ACTION_SEND text/plain intents to handleSharedText. That
 * method sorts the text by its lines, builds the matching JSON body, encrypts body and title with
 * a codec made from the app password, inserts the row and opens it through ActivityInitiator. Any
 * other intent shows a toast, and the activity then closes itself.
 */
package com.zenratro.secnotes;

import app.notes.data.NoteRepository;
import app.notes.list.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zenratro.secnotes.checklist.ChecklistEdit;
import com.zenratro.secnotes.notepad.NoteEdit;
import com.zenratro.secnotes.spreadsheet.SpreadsheetEdit;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.CodecFactory;
import com.zenratro.secnotes.utils.TextCodec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.json.JSONException;
import org.json.JSONObject;

public class IncomingSharingHandler extends BaseActivity
{
	NoteRepository database;
	Intent intent=null;
	String oldTop=null;// passed on to ActivityInitiator once the shared item is saved
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.ciphertext_create);
		intent = getIntent();
		this.database = NoteRepository.getInstance(this);

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}//end onDestroy
	
	@Override
	public void onResume()
	{
		// The app's value is read only while the field is still null, so a value set on an earlier
		// pass survives later resumes.
		if(oldTop==null)
			oldTop=app.getOldTop();
		AppLog.addLogMessage("SharingHandler OldTop - "+oldTop);
		super.onResume();

		if(app.shuttingDown)
		{
			finish();
			return;
		}
		else if(!app.isUnlocked())
		{
			// Nothing is saved while the app is locked. The field becomes this class name, and
			// because it is now non-null the next onResume keeps it rather than reading the app's
			// value again.
			lockAppForced(true);
			oldTop= IncomingSharingHandler.class.getName();
			return;
		}
		String action = intent.getAction();
		String type = intent.getType();

		// Only ACTION_SEND with a type of exactly text/plain is handled; text/html or any other
		// action falls through to the toast below.
		if (Intent.ACTION_SEND.equals(action) && type != null)
		{
			if ("text/plain".equals(type))
			{
				 handleSharedText(intent,oldTop);
				 finish();
				 return;
			}
		}
		showToast("Unknown sharing!!",Toast.LENGTH_LONG);
        new Thread(() -> {
            try
            {
                Thread.sleep(200);//so that toast is displayed, then close activity
            }
            catch(InterruptedException ex)
            {
                AppLog.addException(ex);
            }
            finish();
        }).start();
    }
	
	private void handleSharedText(Intent intent,String oldTop)
	{
		String targetType="note",noteTxt,title;
		String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
		AppLog.addLogMessage("Got text "+sharedText);

		title=subject==null?"New Note":subject;
		long id=-1;
		if (sharedText != null)
		{
			int lineCount=0;
			BufferedReader br=null;
			br=new BufferedReader(new StringReader(sharedText));
			String line=null;
			try
			{
				// Blank lines are skipped, and the first non-blank line may mark a spreadsheet.
				// The first line that is not a checklist item leaves the type as note, while
				// reaching the end makes it a checklist. For example, "[ ] milk\n[x] eggs" becomes
				// a checklist and "[ ] milk\nbread" a note, while an empty or all-blank text also
				// ends as a checklist.
				while(true)
				{
					line=br.readLine();
					if(line==null)//every non-empty line looked like a checklist item
					{
						targetType="checklist";
						break;
					}
					line=line.trim();
					if(line.trim().isEmpty())
					{
						continue;
					}
					lineCount++;
					if(lineCount==1)//for first line only
					{
						AppLog.addLogMessage("First line-"+line);
						// matches needs the whole trimmed line to equal the marker word, so a
						// first line with anything after the marker is not taken as a spreadsheet.
						if(line.matches("^secnotessharedspreadsheet"))
						{
							AppLog.addLogMessage("Got spreadsheet");
							targetType="spreadsheet";
							break;
						}

					}
					// A checklist line starts with brackets holding either one or more spaces, as
					// in "[ ] task", or one ASCII letter or digit, as in "[x] task"; "[]" and
					// "[xy]" both fail.
					if(!line.matches("^\\[ +\\].*") && !line.matches("^\\[[a-zA-Z0-9]\\].*"))
					{
						AppLog.addLogMessage("Got unmatched:"+line);
						break;
					}
				}

			}
			catch(IOException ex)
			{
				AppLog.addMessageWithException("Exception",ex);
			}
			if(!targetType.equals("spreadsheet"))
			{
				if(!targetType.equals("checklist"))//note
				{
					noteTxt=NoteEdit.textToNoteJson(sharedText);
					if(noteTxt!=null)
					{
						// The same codec encrypts the JSON body and the HTML form of the title,
						// while the plain title is also passed to createNote.
						TextCodec codec=new CodecFactory().createCodec((byte) 2,app.getPassword());
                        noteTxt=codec.encrypt(noteTxt);
                        String fatTitle = codec.encrypt(AppUtils.textToHtml(title));
						id=database.createNote("note",
								fatTitle, title,
								noteTxt,0);
					}
					else
					{
						showToast("Corrupted data!!",Toast.LENGTH_LONG);
                        new Thread(() -> {
                            try
                            {
                                Thread.sleep(200);//so that toast is displayed, then close activity
                            }
                            catch(InterruptedException ex)
                            {
                                AppLog.addException(ex);
                            }
                            finish();
                          }).start();
						return;
					}
				}
				else//checklist
				{
					noteTxt=ChecklistEdit.textToChecklistJson(sharedText);
					if(noteTxt!=null)
					{
                        TextCodec codec=new CodecFactory().createCodec((byte) 2,app.getPassword());
                        noteTxt=codec.encrypt(noteTxt);
                        String fatTitle = codec.encrypt(AppUtils.textToHtml(title));
						id=database.createNote("checklist",
								fatTitle, title,
								noteTxt,0);
					}
					else
					{
						showToast("Corrupted data!!",Toast.LENGTH_LONG);
                        new Thread(() -> {
                            try {
                                Thread.sleep(200);//so that toast is displayed, then close activity
                            }
                            catch(InterruptedException ex)
                            {
                                AppLog.addException(ex);
                            }
                            finish();
                        }).start();
						return;
					}
				}
			}
			else//spreadsheet
			{
				// The first occurrence of the marker is removed wherever it sits. The rest must
				// parse as a JSON object, which is placed under "body" of an empty spreadsheet
				// template.
				noteTxt=sharedText.replaceFirst("secnotessharedspreadsheet","");
				TextCodec codec=new CodecFactory().createCodec((byte) 2,app.getPassword());
                try
				{
					JSONObject newJson=new JSONObject(SpreadsheetEdit.emptySpreadsheetBody());
					JSONObject fromTxtJson=new JSONObject(noteTxt);
					newJson.put("body",fromTxtJson);
					noteTxt=codec.encrypt(newJson.toString());
					String fatTitle = codec.encrypt(AppUtils.textToHtml(title));
					id=database.createNote("spreadsheet",fatTitle,title,noteTxt,0);
				}
				catch(JSONException ex)
				{
					AppLog.addException(ex);
					// On a parse failure id stays -1, so the check below shows the unknown-sharing
					// toast instead of opening anything.
					id=-1;
				}
			}
			if(id!=-1)
			{
				Intent launchIntent=new Intent(this,ActivityInitiator.class);
				launchIntent.putExtra("_id",id);
				launchIntent.putExtra("oldTop",oldTop);
				launchIntent.putExtra("clearTop",true);
				startActivity(launchIntent);
			}
			else
			{
				showToast("Unknown sharing!!",Toast.LENGTH_LONG);
			}
		}
	}
}
