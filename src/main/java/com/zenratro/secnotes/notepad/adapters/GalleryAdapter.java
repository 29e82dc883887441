/*
 * Shows the image and video attachments of one note in a horizontal gallery, and keeps an
 * in-memory list of attachment maps in step with the database helper. Entries are loaded by
 * initData or appended by addImage and addVideo, each of which writes the database row before
 * adding the map. Thumbnails are decoded lazily and cached in the same maps by initImages and
 * getView. handleClicks routes taps and long presses to a dialog for viewing, recaptioning,
 * sharing or removing, and an entry whose thumbnail failed to load offers only removal. The
 * context must be a NoteEdit activity holding gallery_listview, whose height and visibility the
 * adapter changes as captions and entries change.
 */
package com.zenratro.secnotes.notepad.adapters;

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
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zenratro.secnotes.NotesDbHelper;
import com.zenratro.secnotes.R;
import com.zenratro.secnotes.notepad.HorizontalListView;
import com.zenratro.secnotes.notepad.NoteEdit;
import com.zenratro.secnotes.utils.Common;
import com.zenratro.secnotes.utils.SimpleTextAdapter;
import com.zenratro.secnotes.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class GalleryAdapter extends BaseAdapter
{
    /**
     * Cast to NoteEdit in several methods to reach gallery_listview and showToast, so it must be
     * that activity; it also supplies the content resolver and inflater.
     */
    private Context context;
    /**
     * One map per attachment with keys type (1 image, 2 video), path (a URI string), caption and
     * id (the database row, read back as a Long); getView and initImages add a cached thumb
     * Bitmap, and getView sets error to true when loading fails.
     */
    private ArrayList<HashMap<String, Object>> attachData;
    /**
     * Pixel length of a thumbnail's longer side that getThumbnail aims to stay at or above when it
     * picks a sample size.
     */
    private static final int THUMBNAIL_SIZE=90;
    /**
     * Gallery heights in dp used by correctHeightForCaption; the taller one applies when at least
     * one caption is shown.
     */
    private static final int GALLERY_HEIGHT=120;
    private static final int GALLERY_HEIGHT_NOCAPTION=105;
    private NotesDbHelper mDbHelper;
    /**
     * Database id of the note whose attachments are shown, passed to getAttachments and
     * addAttachment.
     */
    private long rowId;
    /**
     * Kept in each row's tag so that recycled rows reuse their child views without repeating
     * findViewById.
     */
    private static class ViewHolder {
        ImageView img;
        TextView text;
        ImageView play;
    }
    /**
     * Starts with an empty list, so getCount returns 0 until initData loads the stored
     * attachments.
     */
    public GalleryAdapter(Context c, long rowId, NotesDbHelper dbHelper) {
        this.context = c;
        this.mDbHelper=dbHelper;
        this.rowId=rowId;
        attachData=new ArrayList<HashMap<String, Object>>();
    }
    /**
     * Replaces the whole list with the note's rows from the database, which drops any cached
     * thumbnails, then sizes the gallery for the loaded captions; call it before initImages.
     */
    public void initData() {
        attachData=mDbHelper.getAttachments(rowId);
        correctHeightForCaption();
    }
    public void initImages() {
        // Preloads thumbnails for the leading entries: with 3 attachments loopMax is 2, so indices
        // 0 and 1 are loaded; with 5 or more it is 4; with none it is -1 and the loop does not
        // run. The other entries are loaded on demand in getView.
        int loopMax=(attachData.size()<5?attachData.size()-1:4);
        for(int i=0;i<loopMax;i++) {
            if((int)attachData.get(i).get("type")==1) {
                if(!attachData.get(i).containsKey("thumb")) {
                    //Load image
                    try {
                        // A failed image load is swallowed here and leaves no thumb, so getView
                        // tries again and flags the entry if it fails there too.
                        attachData.get(i).put("thumb",
                                getThumbnail(Uri.parse((String) attachData.get(i).get("path"))));
                    } catch (Exception ee) {
                    }
                }
            } else if((int)attachData.get(i).get("type")==2) {
                // createVideoThumbnail takes a file path, so the stored content URI is first
                // resolved to a path through Common.getRealPathFromURI.
                if(!attachData.get(i).containsKey("thumb")) {
                    //Load video thumbnail
                        attachData.get(i).put("thumb",
                                ThumbnailUtils.createVideoThumbnail(
                                        Common.getRealPathFromURI(context, Uri.parse((String) attachData.get(i).get("path"))),
                                        MediaStore.Images.Thumbnails.MICRO_KIND));
                }
            }
        }
    }
    public void addImage(String path, String caption) {
        Utils.logData("Adding Image "+path);
        // The row is written first so that its generated id can be stored in the map; caption
        // edits and removal later find the row by that id.
        long rowNum=mDbHelper.addAttachment(rowId,1,path,caption);
        HashMap<String, Object> attachmentDat=new HashMap<String, Object>();
        attachmentDat.put("type",1);
        attachmentDat.put("path",path);
        attachmentDat.put("caption",caption);
        attachmentDat.put("id",rowNum);
        attachData.add(attachmentDat);
        // Height is recomputed before notifying, because a non-empty caption may switch the
        // gallery to the taller height.
        correctHeightForCaption();
        // After the list refreshes, the gallery is made visible, because the removal handlers hide
        // it once its last entry is gone.
        notifyDataSetChanged();
        ((NoteEdit)context).findViewById(R.id.gallery_listview).setVisibility(View.VISIBLE);
    }

    public void addVideo(String path, String caption) {
        Utils.logData("Adding Video "+path);
        long rowNum=mDbHelper.addAttachment(rowId,2,path,caption);
        HashMap<String, Object> attachmentDat=new HashMap<String, Object>();
        attachmentDat.put("type",2);
        attachmentDat.put("path",path);
        attachmentDat.put("caption",caption);
        attachmentDat.put("id",rowNum);
        attachData.add(attachmentDat);
        correctHeightForCaption();
        notifyDataSetChanged();
        ((NoteEdit)context).findViewById(R.id.gallery_listview).setVisibility(View.VISIBLE);
    }

    @Override
    public int getCount() {
        return attachData.size();
    }

    /**
     * Positions travel in the image view's tag instead, so nothing in this adapter reads getItem
     * or getItemId.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        // A new row is inflated against a throwaway LinearLayout with attach set to false, so its
        // root gets layout params without being added to any parent.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout tempLayout=new LinearLayout(context);
            rowView = inflater.inflate(R.layout.image_gallery_item, tempLayout,false);
            viewHolder = new ViewHolder();
            viewHolder.text = (TextView) rowView.findViewById(R.id.title);
            viewHolder.img = (ImageView) rowView.findViewById(R.id.image);
            viewHolder.play=(ImageView) rowView.findViewById(R.id.playbutt);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        viewHolder.text.setText((String)attachData.get(position).get("caption"));
        try {
            // The position is stored on the image view so that handleItemClick can tell which
            // attachment a tapped row shows, even after the row has been recycled for another
            // position.
            viewHolder.img.setTag(position);
            if((int)attachData.get(position).get("type")==1) {
                //Image
                if (!attachData.get(position).containsKey("thumb")) {
                    //Load image
                    attachData.get(position).put("thumb",
                            getThumbnail(Uri.parse((String) attachData.get(position).get("path"))));
                }
                // The cached thumb is null when getThumbnail could not read the image's size;
                // setImageBitmap(null) then leaves the row with no image.
                viewHolder.img.setImageBitmap((Bitmap)attachData.get(position).get("thumb"));
                viewHolder.play.setVisibility(View.GONE);
            } else if((int)attachData.get(position).get("type")==2) {
                //Video
                if (!attachData.get(position).containsKey("thumb")) {
                    //Load video thumbnail
                    attachData.get(position).put("thumb",
                                ThumbnailUtils.createVideoThumbnail(
                                        Common.getRealPathFromURI(context, Uri.parse((String) attachData.get(position).get("path"))),
                                        MediaStore.Images.Thumbnails.MICRO_KIND));
                }
                viewHolder.img.setImageBitmap((Bitmap) attachData.get(position).get("thumb"));
                viewHolder.play.setVisibility(View.VISIBLE);
            }
        } catch (Exception ee) {
            // Any failure, such as a URI that can no longer be opened, shows the placeholder and
            // sets error, so showAttachContextMenu offers only removal; thumb stays unset, so the
            // next bind tries again.
            viewHolder.img.setImageResource(R.drawable.ic_img_not_available);
            attachData.get(position).put("error",true);
        }
        return rowView;
    }
    /**
     * Tap and long press both open the same menu; call this once, with the gallery view this
     * adapter backs.
     */
    public void handleClicks(HorizontalListView galleryLV) {
        galleryLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                handleItemClick(view, i);
            }
        });
        galleryLV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                handleItemClick(view, i);
                // Returns false, so the list view is told the long press was not handled.
                return false;
            }
        });
    }
    private void handleItemClick(final View view, int i) {
        Utils.logData("Ok got click " +i);
        // Flashes the row background blue as touch feedback; the Handler belongs to the calling UI
        // thread and turns it white again 100 ms later.
        view.findViewById(R.id.image_bg).setBackgroundColor(ContextCompat.getColor(context,R.color.SECBLUE));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.findViewById(R.id.image_bg).setBackgroundColor(ContextCompat.getColor(context,R.color.WHITE));
            }
        },100);//ms to blue and change back
        ImageView img=(ImageView)view.findViewById(R.id.image);
        // The position comes from the tag set in getView, so the view must be a row this adapter
        // created.
        showAttachContextMenu((int)img.getTag());
    }
    /**
     * posi is fixed when the menu opens, and every option acts on the entry at that index.
     */
    private void showAttachContextMenu(final int posi) {
        Utils.logData("From showAttachContextMenu");
        int type=(int)attachData.get(posi).get("type");
        // The error key is present only after getView failed on this entry; such entries get the
        // reduced menu.
        if(attachData.get(posi).containsKey("error")) {
            if((boolean)attachData.get(posi).get("error")) {
                showAttachErrorContextMenu(posi);
                return;
            }
        }
        // The order of these options must match cases 0 to 3 in the click listener below.
        ArrayList<HashMap<String, Object>> imgOptionsList = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> textOpts=new HashMap<>();
        textOpts.put("text","Show "+"image");
        textOpts.put("icon",R.drawable.ic_photo_camera_black_48dp);
        imgOptionsList.add(textOpts);
        textOpts=new HashMap<>();
        textOpts.put("text","Add/Change Caption");
        textOpts.put("icon",R.drawable.ic_size_black_48dp);
        imgOptionsList.add(textOpts);
        textOpts=new HashMap<>();
        textOpts.put("text","Share "+"image");
        textOpts.put("icon",R.drawable.ic_share_black_48dp);
        imgOptionsList.add(textOpts);
        textOpts=new HashMap<>();
        textOpts.put("text","Remove "+"image");
        textOpts.put("icon",R.drawable.ic_close_black_48dp);
        imgOptionsList.add(textOpts);
        SimpleTextAdapter adapter = new SimpleTextAdapter(context, imgOptionsList);

        final AlertDialog.Builder imglistMenu=new AlertDialog.Builder(context);
        imglistMenu.setTitle("Choose...");
        imglistMenu.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch(i) {
                    case 0:
                        // Case 0 hands the stored URI to another app through ACTION_VIEW.
                        Utils.logData("Opening path "+attachData.get(posi).get("path"));
                        Intent intent=new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse((String)attachData.get(posi).get("path")));
                        context.startActivity(intent);
                        break;
                    case 1:
                        //Add/edit caption
                        final LayoutInflater inflater=LayoutInflater.from(context);
                        LinearLayout tempLayout=new LinearLayout(context);
                        final View captionEditLayout=inflater.inflate(R.layout.single_edittext, tempLayout, false);
                        AlertDialog.Builder addTitleBuilder = new AlertDialog.Builder(context);
                        addTitleBuilder.setView(captionEditLayout);
                        final EditText userInput = (EditText) captionEditLayout.findViewById(R.id.txtTitle);
                        // The field is prefilled with the current caption so editing starts from
                        // it.
                        userInput.setText((String)attachData.get(posi).get("caption"));
                        addTitleBuilder.setCancelable(true)
                                .setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        })
                                .setPositiveButton("Go", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        String inputtedCaption=userInput.getText().toString();
                                        // The database is updated first; the map and the height
                                        // change only if the update reports success, so the shown
                                        // caption matches storage.
                                        boolean dbChanged=mDbHelper.changeAttachmentCaption(
                                                (Long)attachData.get(posi).get("id"),
                                                inputtedCaption);
                                        if(dbChanged) {
                                            attachData.get(posi).put("caption",inputtedCaption);
                                            // Adding or clearing a caption can change the number
                                            // of captions and so the gallery height.
                                            correctHeightForCaption();
                                            notifyDataSetChanged();
                                        } else {
                                            ((NoteEdit)context).showToast("Error adding caption!!",
                                                    Toast.LENGTH_SHORT);
                                        }
                                        dialog.dismiss();
                                    }
                                });
                        final AlertDialog captionDialog=addTitleBuilder.create();
                        captionDialog.setTitle("Change Title");
                        // When the text field gains focus, the dialog window is asked to keep the
                        // soft keyboard visible.
                        userInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean b) {
                                if(b)
                                captionDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        });
                        captionDialog.show();
                        break;
                    case 2:
                        //Share image
                        Intent share = new Intent(Intent.ACTION_SEND);
                        Uri shareUri = Uri.parse((String)attachData.get(posi).get("path"));
                        // The MIME type follows the attachment type, while the chooser title says
                        // image for both.
                        if((int)attachData.get(posi).get("type")==1)
                            share.setType("image/*");
                        else if((int)attachData.get(posi).get("type")==2)
                            share.setType("video/*");
                        // The stream extra carries the same URI that case 0 opens.
                        share.putExtra(Intent.EXTRA_STREAM, shareUri);
                        context.startActivity(Intent.createChooser(share, "Share "+"image"+"..."));
                        break;
                    case 3:
                        //Remove image
                        Utils.logData("Removing image at "+posi);
                        AlertDialog.Builder removerBuilder=new AlertDialog.Builder(context);
                        removerBuilder.setTitle("Remove this "+"image"+"?");
                        removerBuilder.setCancelable(true)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    // The row id is read from the map before that entry is removed
                                    // from the list, so the database delete must come first.
                                    public void onClick(DialogInterface dialog, int id) {
                                        //delete from database
                                        mDbHelper.deleteAttachment((Long)attachData.get(posi).get("id"));
                                        //delete from arraylist
                                        attachData.remove(posi);
                                        //hide the gallery once it is empty
                                        if(attachData.size()==0) {
                                            // When no entries are left, the gallery slides out
                                            // first, and it is hidden, refreshed and the toast
                                            // shown only when the animation ends; otherwise the
                                            // list refreshes at once with no toast.
                                            final View galView=((NoteEdit)context).findViewById(R.id.gallery_listview);
                                            Animation a= AnimationUtils.loadAnimation(context,R.anim.moveout_top);
                                            a.setAnimationListener(new Animation.AnimationListener() {
                                                @Override
                                                public void onAnimationStart(Animation animation) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animation animation) {
                                                    galView.setVisibility(View.GONE);
                                                    notifyDataSetChanged();
                                                    ((NoteEdit)context).showToast(R.string.attachment_deleted_toast, Toast.LENGTH_SHORT);
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animation animation) {

                                                }
                                            });
                                            galView.startAnimation(a);
                                        } else {
                                            notifyDataSetChanged();
                                        }
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert=removerBuilder.create();
                        alert.show();
                        break;
                }
            }
        });
        AlertDialog dia = imglistMenu.create();
        dia.show();
    }

    /**
     * Offers only removal, for entries that getView flagged with error.
     */
    private void showAttachErrorContextMenu(final int posi) {
        ArrayList<HashMap<String, Object>> imgOptionsList = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> textOpts=new HashMap<>();
        textOpts.put("text","Remove Image");
        textOpts.put("icon",R.drawable.ic_close_black_48dp);
        imgOptionsList.add(textOpts);
        SimpleTextAdapter adapter = new SimpleTextAdapter(context, imgOptionsList);

        final AlertDialog.Builder imglistMenu=new AlertDialog.Builder(context);
        imglistMenu.setTitle("Choose...");
        imglistMenu.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch(i) {
                    case 0:
                        //Remove image
                        AlertDialog.Builder removerBuilder=new AlertDialog.Builder(context);
                        removerBuilder.setTitle("Remove this image?");
                        removerBuilder.setCancelable(true)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    // Same removal as the full menu, but the gallery is hidden at
                                    // once with no animation and the deletion toast is always
                                    // shown.
                                    public void onClick(DialogInterface dialog, int id) {
                                        //delete from database
                                        mDbHelper.deleteAttachment((Long)attachData.get(posi).get("id"));
                                        //delete from arraylist
                                        attachData.remove(posi);
                                        //delete from image view
                                        notifyDataSetChanged();
                                        if(attachData.size()==0) {
                                            ((NoteEdit)context).findViewById(R.id.gallery_listview).setVisibility(View.GONE);
                                        }
                                        ((NoteEdit)context).showToast(R.string.attachment_deleted_toast, Toast.LENGTH_SHORT);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert=removerBuilder.create();
                        alert.show();
                        break;
                }
            }
        });
        AlertDialog dia = imglistMenu.create();
        dia.show();
    }
    /**
     * Decodes in two passes, first reading only the image size and then a subsampled bitmap near
     * THUMBNAIL_SIZE, opening the stream once for each pass.
     */
    public Bitmap getThumbnail (Uri uri) throws IOException {
        InputStream input = context.getContentResolver().openInputStream (uri) ;

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options () ;
        // A bounds-only decode returns no bitmap and only fills outWidth and outHeight, so the
        // size is known without allocating pixels.
        onlyBoundsOptions.inJustDecodeBounds = true ;
        // inDither is deprecated and ignored from API 24, so it is set only below that level.
        if(Build.VERSION.SDK_INT<24) {
            //set the dithering flag, this might reduce the blending of colors whilst resampling the image
            onlyBoundsOptions.inDither = true ;
        }
        //set the preferred output colorspace configuration
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888 ;

        BitmapFactory.decodeStream (input, null, onlyBoundsOptions) ;
        // The first decode has consumed this stream, so the second pass opens a new one.
        input.close () ;
        // Sizes of -1 mean the data could not be decoded as an image; callers then cache null as
        // the thumb.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) {
            return null ;
        }
        int originalSize = Math.max(onlyBoundsOptions.outHeight, onlyBoundsOptions.outWidth) ;

        // The division is done on ints before widening: a 1000 px longer side gives 1000/90 = 11,
        // which getPowerOfTwoForSampleRatio turns into 8, for a decoded side of about 125 px;
        // sides of 90 px or less keep a ratio of 1.0.
        double ratio = (originalSize > THUMBNAIL_SIZE)
                ? (originalSize /
                THUMBNAIL_SIZE) : 1.0 ;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options ();
        // BitmapFactory works with power-of-two sample sizes, so the ratio is rounded down to one.
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio (ratio) ;
        if(Build.VERSION.SDK_INT<24) {
            //set the dithering flag, this might reduce the blending of colors whilst resampling the image
            bitmapOptions.inDither = true;
        }
        //set the preferred output colorspace configuration
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888 ;
        input = context.getContentResolver ().openInputStream (uri) ;
        Bitmap bitmap = BitmapFactory.decodeStream (input, null, bitmapOptions) ;
        input.close () ;

        return bitmap ;
    }
    private static int getPowerOfTwoForSampleRatio (double ratio) {
        // Rounds down to a power of two, so 11 gives 8 and 1.0 gives 1; a ratio below 1 floors to
        // 0, highestOneBit(0) is 0, and the fallback returns 1.
        int k = Integer.highestOneBit ((int)Math.floor (ratio)) ;
        if (k == 0) return 1 ;
        else return k ;
    }

    /**
     * Counts entries whose caption is not empty; every entry needs a non-null caption.
     */
    private int getNumCaptions() {
        int ret=0;
        for(HashMap<String, Object> attachmentDat: attachData)
            if(!attachmentDat.get("caption").equals(""))ret++;
        return ret;
    }
    /**
     * Sets gallery_listview to 105 dp high when no entry has a caption and to 120 dp when any has
     * one, converting dp to pixels and replacing its layout params with new MATCH_PARENT-width
     * ones.
     */
    private void correctHeightForCaption() {
        int numCaps=getNumCaptions();
        if(numCaps==0) {
            LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Common.dp2Pixels(context,GALLERY_HEIGHT_NOCAPTION));
            ((NoteEdit)context).findViewById(R.id.gallery_listview).setLayoutParams(lp);
        } else {
            LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Common.dp2Pixels(context,GALLERY_HEIGHT));
            ((NoteEdit)context).findViewById(R.id.gallery_listview).setLayoutParams(lp);
        }
    }
}
