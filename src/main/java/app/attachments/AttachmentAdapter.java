/*
 * Backs a horizontal strip of a note's attachments, each held as a map with the keys type (1
 * image, 2 video), path, caption and id, plus thumb and error once they are worked out. addImage
 * and addVideo copy a picked Uri into the attachments folder, store a record through the
 * repository and append a row, while reload replaces the whole list from the repository. getView
 * and generateThumbnails fill thumb lazily, and getView flags a row with error when building it
 * fails. Taps open a menu to view, caption, share or remove an item, and these changes resize or
 * hide the attach bar of the hosting NoteEdit, which the context is cast to.
 */
package app.attachments;

import app.notes.data.NoteRepository;

import app.notes.list.BaseActivity;

import org.apache.commons.io.FileUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.notepad.HorizontalListView;
import com.zenratro.secnotes.notepad.NoteEdit;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.IconListAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class AttachmentAdapter extends BaseAdapter {
	private final Context context;
	private final NoteRepository store;
	private final long noteId;
	/**
	 * One map per attachment, indexed by row position; reload swaps in a new list and removals
	 * shift later positions down.
	 */
	private ArrayList<HashMap<String,Object>> items;

	/**
	 * Caches a row's child views in the row's tag, so recycled rows in getView skip repeated
	 * findViewById lookups.
	 */
	static private class ViewHolder {
		TextView titleView;
		ImageView thumbView;
		ImageView playIcon;
	}

	public AttachmentAdapter(Context c, long id, NoteRepository store){
		this.context=c;
		this.store=store;
		this.noteId=id;
		items=new ArrayList<HashMap<String,Object>>();
	}

	// Sets the attach bar height depending on whether any attachment has a caption.
	private void updateListHeight(){
		// The 120dp height leaves room for caption text under the thumbnails, and 105dp is used
		// when no item has a caption; dpToPx turns both into pixels for the screen's density.
		if(this.countCaptioned()==0)
			((NoteEdit)context).findViewById(R.id.AttachBar).setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(context, 105)));
		else
			((NoteEdit)context).findViewById(R.id.AttachBar).setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(context, 120)));
	}

	private int countCaptioned(){
		int count=0;
		for(HashMap<String, Object> i: items){
			// Assumes every map holds a non-null caption, with an empty string meaning no caption.
			if(!i.get("caption").equals(""))
				count++;
		}
		return count;
	}

	// Resample for faster thumbnails
	private static int sampleSize(double maxSize)
	{
		// Rounds the ratio down to a power of two, as BitmapFactory uses for sample sizes: a ratio
		// of 13.0 gives highestOneBit(13) = 8. A ratio below 1 floors to 0 and is raised to 1,
		// meaning no downscaling.
		int recSize = Integer.highestOneBit((int) Math.floor(maxSize));
		if (recSize == 0) {
			recSize = 1;
		}
		return recSize;
	}

	/**
	 * Flashes the row background for 100 ms as press feedback, then opens the menu for the index
	 * stored in the thumbnail's tag rather than the click position.
	 */
	private void onItemPressed(final View view, final int position) {
		AppLog.addLogMessage("Ok got click " + position);
		view.findViewById(R.id.AttachListBack).setBackgroundColor(ContextCompat.getColor(context, R.color.option_selected_bg));
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.findViewById(R.id.AttachListBack).setBackgroundColor(ContextCompat.getColor(context, R.color.option_bg));
			}
		}, 100);

		// getView writes the bound position into this tag, so the menu targets the item the
		// recycled row currently shows.
		int iTag=(int)(view.findViewById(R.id.AttachListThumb).getTag());
		showAttachMenu(iTag);
	}
	// Method to build and  show context menu on click
	private void showAttachMenu(final int posx) {
		AppLog.addLogMessage("From showAttachContextMenu");
		String mt="image";
		// Type 2 means video, and anything else is labelled as an image in the menu text and MIME type.
		if( ((int) items.get(posx).get("type")==2))
			mt="video";
		// Rows that getView flagged with error get only the remove menu, with no view, caption or
		// share entries.
		if(items.get(posx).containsKey("error") && (boolean)items.get(posx).get("error")){
			// delete only if error
			showRemoveMenu(posx);
			return;
		}
		// The order of the entries added below must match the switch cases in the click listener:
		// 0 show, 1 caption, 2 share, 3 remove.
		ArrayList<HashMap<String,Object>> commands = new ArrayList<HashMap<String,Object>>();
		// view command
		HashMap<String, Object> itmx = new HashMap<String, Object>();
		itmx.put("text", "Show "+mt);
		itmx.put("icon",R.drawable.ic_fullscreen_black_24dp);
		commands.add(itmx);
		// edit Caption
		itmx = new HashMap<String, Object>();
		itmx.put("text", "Add/Change Caption");
		itmx.put("icon",R.drawable.ic_rename_black_24dx);
		commands.add(itmx);
		// Share
		itmx = new HashMap<String, Object>();
		itmx.put("text", "Share "+mt);
		itmx.put("icon",R.drawable.ic_share_black_24dp);
		commands.add(itmx);
		// remove
		itmx = new HashMap<String, Object>();
		itmx.put("text", "Remove "+mt);
		itmx.put("icon",R.drawable.ic_close_2_24dp);
		commands.add(itmx);

		// A final copy so the anonymous listeners can use the type word in titles and MIME types.
		final String fmt=mt;
		// Create the list using above list.
		IconListAdapter adapter = new IconListAdapter(context, commands);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Choose...");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// id is the index of the tapped entry in commands.
				switch(id){
					case 0:
						AppLog.addLogMessage("Opening path "+items.get(posx).get("path"));
						Intent showIntent = new Intent(Intent.ACTION_VIEW);
						// The file is exposed through a FileProvider whose authority is the
						// package name plus .provider, and the read-permission flag lets the
						// receiving app open the content Uri.
						Uri uri = FileProvider.getUriForFile(context,
								context.getApplicationContext().getPackageName() + ".provider",
								new File((String) items.get(posx).get("path")));
						showIntent.setDataAndType(uri, fmt + "/*");
						showIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						context.startActivity(showIntent);
						break;
					case 1:
						// Get Prompts.xml view
						LayoutInflater li = LayoutInflater.from(context);
						View promptsView = li.inflate(R.layout.prompts, new LinearLayout(context), false);

						// Set prompts.xml to alertdialog builder
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								context);

						alertDialogBuilder.setView(promptsView);

						final EditText capText = promptsView.findViewById(R.id.capText);
						// Prefills the prompt with the current caption, so Go with no edits stores
						// the same text again.
						capText.setText((String) items.get(posx).get("caption"));
						// set dialog message
						alertDialogBuilder
								.setCancelable(true)
								.setNegativeButton("Cancel",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton("Go",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										// get user input and set it to result
										// edit text
										String fs = capText.getText().toString();
										// Update caption
										if(store.updateCaption((long)items.get(posx).get("id"), fs)){
											items.get(posx).put("caption",fs);
											updateListHeight();
											notifyDataSetChanged();}
										else
											((NoteEdit)context).showToast("Error adding caption!!", Toast.LENGTH_SHORT);
										dialog.dismiss();
									}
								});

						// create alert dialog
						final AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.setTitle("Change Title");
						// Show the soft keyboard when the caption field gets focus
						capText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if(hasFocus){
									// Asks for the keyboard to stay up once the caption field is
									// focused, so typing can start at once.
									alertDialog.getWindow()
											.setSoftInputMode(
													WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
								}
							}
						});
						alertDialog.show();
						break;
					case 2:
						Intent sharingIntent = new Intent(Intent.ACTION_SEND);
						Uri imageUri = FileProvider.getUriForFile(context,
								context.getApplicationContext().getPackageName() + ".provider",
								new File((String) items.get(posx).get("path")));
						sharingIntent.setType(fmt + "/*");
						sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
						sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						context.startActivity(Intent.createChooser(sharingIntent, "Share via.."));
						break;
					case 3:
						AppLog.addLogMessage("Removing image at " + posx);
						AlertDialog.Builder nbuilder = new AlertDialog.Builder(context);
						nbuilder.setTitle("Remove this "+fmt+"?");
						nbuilder.setCancelable(true).setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// remove path
										String filePath = (String) items.get(posx).get("path");
										FileUtils.deleteQuietly(new File(filePath));
										store.deleteAttachment((long) items.get(posx).get("id"));
										items.remove(posx);
										AppLog.addLogMessage(items.toString());

										// When the last item goes, the bar slides out with
										// push_down_out and is set GONE only when the animation
										// ends; the removed toast appears only on this path.
										if(items.size() == 0){
											final View attBar = ((NoteEdit)context).findViewById(R.id.AttachBar);
											Animation pullOut= AnimationUtils.loadAnimation(context,
													R.anim.push_down_out);
											pullOut.setAnimationListener(new Animation.AnimationListener() {
												@Override
												public void onAnimationStart(Animation animation) {
												}
												@Override
												public void onAnimationEnd(Animation animation) {
													attBar.setVisibility(View.GONE);
													notifyDataSetChanged();
													((NoteEdit) context).showToastRes(
															R.string.txt_image_removed,
															Toast.LENGTH_SHORT);
												}
												@Override
												public void onAnimationRepeat(Animation animation) {
												}
											});
											attBar.startAnimation(pullOut);
										}
										// Refreshes the strip at once, before any slide-out
										// animation finishes.
										notifyDataSetChanged();
									}
								}).setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int id) {
										// if this button is clicked, just close
										// the dialog box and do nothing
										dialog.cancel();
									}
								});
						AlertDialog removeAlert = nbuilder.create();
						removeAlert.show();
						break;
				}
			}
		});
		AlertDialog showMenu = builder.create();

		showMenu.show();

	}
	// Method to show a simpe remove menu
	private void showRemoveMenu(final int posx) {
		ArrayList<HashMap<String,Object>> commands = new ArrayList<HashMap<String,Object>>();
		// remove
		HashMap<String, Object> itmx = new HashMap<String, Object>();
		itmx.put("text", "Remove Image");
		itmx.put("icon",R.drawable.ic_close_2_24dp);
		commands.add(itmx);

		// Create the list using above list.
		IconListAdapter adapter = new IconListAdapter(context, commands);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Choose...");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				switch(id){
					case 0:
						//remove logic here
						AlertDialog.Builder nbuilder = new AlertDialog.Builder(context);
						nbuilder.setTitle("Remove this image?");
						nbuilder.setCancelable(true).setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// remove the attachment record
										store.deleteAttachment((long) items.get(posx).get("id"));
										items.remove(posx);
										notifyDataSetChanged();
										// Unlike the full remove path, the bar is hidden at once
										// without animation.
										if(items.size()==0)
											((NoteEdit)context).findViewById(R.id.AttachBar).setVisibility(View.GONE);
										((NoteEdit) context).showToastRes(
												R.string.txt_image_removed, Toast.LENGTH_SHORT);
									}
								}).setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// if this button is clicked, just close
										// the dialog box and do nothing
										dialog.cancel();
									}
								});
						AlertDialog removeAlert = nbuilder.create();
						removeAlert.show();
				}
			}
		});
		AlertDialog showMenu = builder.create();

		showMenu.show();
	}

	// Method to add image to Attachment container
	public void addImage(Uri uri, String capText) {
		AppLog.addLogMessage("Adding Image " + uri);
		// The extension comes from the MIME type the content resolver reports for the Uri, with
		// jpg used when no extension is found.
		String fx = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
		if(fx==null)
			fx="jpg";
		// Names the copy after the current time in milliseconds, so an image/png source becomes
		// attachmentsPath/<current millis>.png.
		String attPath = AppUtils.attachmentsPath + "/" + System.currentTimeMillis()
				+ "." + fx;
		// copy the uri content to the path
		try {
			// Copy, then insert, then add the row: if the copy or the insert throws, the catch
			// shows a toast and no row is added.
			AppUtils.copyUriToFile(context, uri, attPath);
			long x = store.addAttachment(noteId, 1, attPath, capText);
			HashMap<String, Object> imgx = new HashMap<String,Object>();
			imgx.put("type", 1);
			imgx.put("path",attPath);
			imgx.put("caption",capText);
			// x is the repository id, used later by updateCaption and deleteAttachment.
			imgx.put("id",x);
			items.add(imgx);
			// Adding can change whether any caption exists, so the bar height is worked out again
			// before the bar is made visible.
			updateListHeight();
			notifyDataSetChanged();
			((NoteEdit) context).findViewById(R.id.AttachBar).setVisibility(
					View.VISIBLE);
		} catch (Exception e) {
			AppLog.addException(e);
			((BaseActivity)context).showToast("Could not attach image!", Toast.LENGTH_SHORT);

		}
	}
	/**
	 * Same flow as addImage, with type 2 and mp4 as the fallback extension.
	 */
	public void addVideo(Uri uri, String capText){
		AppLog.addLogMessage("Adding Video " + uri);
		String fx = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
		if(fx==null)
			fx="mp4";
		String attPath = AppUtils.attachmentsPath + "/" + System.currentTimeMillis()
				+ "." + fx;
		// copy the uri content to the path
		try {
			AppUtils.copyUriToFile(context, uri, attPath);
			long x = store.addAttachment(noteId, 2, attPath, capText);
			HashMap<String, Object> imgx = new HashMap<String,Object>();
			imgx.put("type", 2);
			imgx.put("path",attPath);
			imgx.put("caption",capText);
			imgx.put("id",x);
			items.add(imgx);
			updateListHeight();
			notifyDataSetChanged();
			((NoteEdit) context).findViewById(R.id.AttachBar).setVisibility(
					View.VISIBLE);
		} catch (Exception e) {
			AppLog.addException(e);
			((BaseActivity)context).showToast("Could not attach video!", Toast.LENGTH_SHORT);

		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
	    return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses convertView when one is given; otherwise inflates a new row and stores a
		// ViewHolder in its tag.
		View rowView = convertView;
		ViewHolder viewHolder;
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			rowView = inflater.inflate(R.layout.horizontal_list_item, new LinearLayout(context), false);

			viewHolder = new ViewHolder();
			viewHolder.titleView = rowView.findViewById(R.id.AttachListTitle);

			viewHolder.thumbView = rowView.findViewById(R.id.AttachListThumb);
			viewHolder.playIcon = rowView.findViewById(R.id.IconPlay);

			rowView.setTag(viewHolder);
		}
		else{
			viewHolder = (ViewHolder) rowView.getTag();
		}

		viewHolder.titleView.setText((String)items.get(position).get("caption"));

		try {
			// Each bound row's thumbnail is tagged with its current position, which onItemPressed
			// reads back.
			viewHolder.thumbView.setTag(position);
			if ((int) items.get(position).get("type") == 1) {
				// An image thumbnail is decoded once and cached under thumb, so later binds reuse
				// it; a null result from decodeThumbnail is cached too, because containsKey is
				// then true.
				if(!items.get(position).containsKey("thumb"))
					items.get(position).put("thumb", decodeThumbnail(Uri.parse("file://"+items.get(position).get("path"))));
				viewHolder.thumbView.setImageBitmap(
						(Bitmap)items.get(position).get("thumb"));
				// Set type view
				viewHolder.playIcon.setVisibility(View.GONE);
			}
			else if((int) items.get(position).get("type") == 2){

				// Generate video thumbnail
				if (!items.get(position).containsKey("thumb")) {
					// Below API 29 the path-based MICRO_KIND call is used; from 29 the File and
					// Size overload, whose IOException is caught here so that null is stored and
					// the row shows no image rather than the error icon.
					if(Build.VERSION.SDK_INT<29)
						items.get(position).put("thumb", ThumbnailUtils.createVideoThumbnail((String)items.get(position).get("path"),
								MediaStore.Images.Thumbnails.MICRO_KIND));
					else{
						try {
							AppLog.addLogMessage("Creating thumbnail for "+items.get(position).get("path"));
							items.get(position).put("thumb", ThumbnailUtils.createVideoThumbnail(
									new File((String)items.get(position).get("path")),
									new Size(90, 90), null));
						}
						catch(IOException x){
							items.get(position).put("thumb", null);
							AppLog.addException(x);
						}
					}
				}
				viewHolder.thumbView.setImageBitmap(
						(Bitmap) items.get(position).get("thumb"));

				// Set type view
				viewHolder.playIcon.setVisibility(View.VISIBLE);
			}

		} catch (Exception e) {
			// Any other failure, such as an image file that cannot be opened, shows the error icon
			// and sets error, which limits this row's menu to removal.
			viewHolder.thumbView.setImageResource(R.drawable.ic_error_outline_24dp);
			items.get(position).put("error",true);

		}

		return rowView;
	}

	/**
	 * Decodes in two passes, first only the bounds and then the pixels, using a sample size taken
	 * from the longer side divided by 90.
	 */
	public Bitmap decodeThumbnail(Uri uri) throws IOException {
		// Downscale to thumbnail size to keep memory use low
		int THUMBNAIL_SIZE = 90;
		InputStream input = context.getContentResolver().openInputStream(uri);
		BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
		onlyBoundsOptions.inJustDecodeBounds = true;
		onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// optional
		BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
		input.close();
		// A width or height of -1 means the bounds pass could not read an image, so null is
		// returned without a second pass.
		if ((onlyBoundsOptions.outWidth == -1)
				|| (onlyBoundsOptions.outHeight == -1))
			return null;
		int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
				: onlyBoundsOptions.outWidth;
		// The division is between ints, so a 1000x600 image gives 1000 / 90 = 11; sampleSize turns
		// that into 8, and the decoded bitmap is about 125x75.
		double ratio = (originalSize > THUMBNAIL_SIZE) ? (originalSize / THUMBNAIL_SIZE)
				: 1.0;
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inSampleSize = sampleSize(ratio);
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// optional
		// The bounds pass used up the first stream, so a new one is opened for the pixel decode.
		input = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
		input.close();
		return bitmap;
	}

	/**
	 * Tap and long press open the same menu; the long-press handler returns false, reporting the
	 * event as not consumed.
	 */
	public void setupListeners(HorizontalListView cx) {
		cx.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onItemPressed(view, position);
			}
		});
		cx.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				onItemPressed(view,position);
				return false;
			}

		});

	}
	/**
	 * Replaces items with the repository's list for this note and resizes the bar;
	 * notifyDataSetChanged is not called here, so the list shows the new items only after
	 * something else notifies it.
	 */
	public void reload() {
		items = store.getAttachmentList(noteId);
		updateListHeight();
	}
	/**
	 * Builds thumbnails ahead of time for the first items, using the same caching rules as
	 * getView.
	 */
	public void generateThumbnails(){
		// With five or more items the first four are done; with fewer, all but the last: 3 items
		// give pNum 2, and an empty list gives -1, so the loop does not run.
		int pNum=4;
		if(this.items.size()<5)
			pNum=this.items.size()-1;
		for(int i=0;i<pNum;i++){
			if (((int) items.get(i).get("type")) == 1) {
				if (!items.get(i).containsKey("thumb")) {
					try {
						items.get(i).put("thumb",decodeThumbnail(
								Uri.parse("file://" + items.get(i).get("path"))));
					} catch (Exception e) {}
				}
			} else if ((int) items.get(i).get("type") == 2) {
				// Generate video thumbnail
				if (!items.get(i).containsKey("thumb")) {
					if (Build.VERSION.SDK_INT < 29)
						items.get(i).put("thumb", ThumbnailUtils.createVideoThumbnail((String) items.get(i).get("path"),
								MediaStore.Images.Thumbnails.MICRO_KIND));
					else {
						try {
							items.get(i).put("thumb", ThumbnailUtils.createVideoThumbnail(
									new File((String) items.get(i).get("path")),
									new Size(90, 90), null));
						} catch (IOException x) {
							items.get(i).put("thumb", null);
							AppLog.addException(x);
						}
					}
				}
			}
		}

	}
}
