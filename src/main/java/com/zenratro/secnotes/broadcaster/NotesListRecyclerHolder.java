/*
 * Holds one list row, either an ad row or a note row; the kind is fixed when the holder is built.
 * bindNote loads an ad when none is shown yet, or fills a note row from the cursor's current row.
 * A note row gets an icon from the adapter's shared cache, its title and a subtitle, tags for the
 * info button, an alarm mark, and a checkbox and drag handle that follow the activity's selecting
 * and sorting modes. Both kinds then colour the background from the activity's cut and selected
 * lists. Clicks and long clicks are forwarded to NotesListsActivity with noteId.
 */
package com.zenratro.secnotes.broadcaster;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.zenratro.secnotes.NotesDbHelper;
import com.zenratro.secnotes.R;
import com.zenratro.secnotes.SecnotesApplication;
import com.zenratro.secnotes.utils.Common;
import com.zenratro.secnotes.utils.Utils;

public class NotesListRecyclerHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    private ImageView noteImgView, selectboxView, alarmView, sortingImg;
    private ImageButton infoButt;
    private TextView titleView, dateView;
    public View view;
    private int noteType;
    private NotesListsActivity notesListsActivity;
    private SecnotesApplication mySecnotesApplication;
    /**
     * -1000 means no note is bound. Ad holders never leave this value, and the click handlers
     * ignore it.
     */
    private long noteId = -1000;
    private NativeExpressAdView nativeAdView;


    public NotesListRecyclerHolder(NotesListsActivity listActivity, View view, int noteType) {
        super(view);
        this.view = view;
        notesListsActivity = listActivity;
        mySecnotesApplication = notesListsActivity.mySecnotesApplication;
        this.noteType = noteType;

        noteImgView = view.findViewById(R.id.note_img);
        titleView = view.findViewById(R.id.text1);
        dateView = view.findViewById(R.id.text2);
        infoButt = view.findViewById(R.id.BtnToClick);
        alarmView = view.findViewById(R.id.list_alarm_img);
        selectboxView = view.findViewById(R.id.listselect_checkbox);
        sortingImg = view.findViewById(R.id.drag_handle);
        nativeAdView = view.findViewById(R.id.nativeAdView);

        // itemView is the same view passed to super, so the whole row is clickable.
        this.itemView.setOnClickListener(this);
        this.itemView.setOnLongClickListener(this);

    }

    public void bindNote(Cursor cursor, NotesDbHelper notesDbHelper) {
        if (noteType == NotesListRecyclerAdapter.ROWTYPE_AD) {
            // Tag value 6 marks the row as an ad for code reading NOTE_TYPE.
            int type = 6;
            view.setTag(R.id.NOTE_TYPE, type);
            // A load starts when the activity has no loaded ad yet or this ad view is still empty;
            // otherwise the existing ad view is reused.
            if (!(notesListsActivity.adLoaded) || nativeAdView.getChildCount() == 0) {
                Utils.logData("Loading ad");
                try {
                    AdRequest adRequest = new AdRequest.Builder()
                            .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                            .build();
                    nativeAdView.loadAd(adRequest);

                    // On success the flag is set on the shared activity so later ad binds skip
                    // reloading, the row is made visible, and the activity runs its post-load
                    // work.
                    nativeAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            Utils.logData("Ad is now loaded ");
                            notesListsActivity.adLoaded = true;
                            view.setVisibility(View.VISIBLE);
                            nativeAdView.setVisibility(View.VISIBLE);
                            notesListsActivity.doPostAdLoadOperations();
                        }
                    });
                } catch (Exception e) {
                    Utils.logData(e);
                }
                noteId = -1000;
            }

        } else {
            String type = cursor.getString(cursor.getColumnIndex("type"));
            boolean protection = cursor.getString(cursor.getColumnIndex("seclevel")).equals("protected");
            // Protected rows use a separate cache key, so a locked and a plain icon can coexist;
            // for example, a protected folder uses "folder_l".
            String key = protection ? type + "_l" : type;
            // The method returns before setting any tag or view when the note image view is
            // missing.
            if (noteImgView == null) {
                return;
            }
            view.setTag(R.id.NOTE_PROTECTED, protection);

            // Each key is filled lazily, once. The locked drawable is chosen only when the note is
            // protected and the app security level is non-zero. The level is not part of the key,
            // so a cached choice holds until a new adapter clears the cache. An unrecognised type
            // adds no entry and sets no NOTE_TYPE tag.
            switch (type) {
                case "spreadsheet": {
                    if (!NotesListRecyclerAdapter.icoCache.containsKey(key)) {
                        if (protection && mySecnotesApplication.getSecLevel() != 0) {
                            NotesListRecyclerAdapter.icoCache.put(key, Common.getBitmapFromVectorDrawable(notesListsActivity, R.drawable.ic_spreadsheet_locked_color_48dp));
                        } else {
                            NotesListRecyclerAdapter.icoCache.put(key, Common.getBitmapFromVectorDrawable(notesListsActivity, R.drawable.ic_spreadsheet_color_48dp));
                        }
                    }
                    view.setTag(R.id.NOTE_TYPE, 2);
                    break;
                }
                case "note": {
                    if (!NotesListRecyclerAdapter.icoCache.containsKey(key)) {
                        if (protection && mySecnotesApplication.getSecLevel() != 0) {
                            NotesListRecyclerAdapter.icoCache.put(key, Common.getBitmapFromVectorDrawable(notesListsActivity, R.drawable.ic_notepad_locked_color_48dp));
                        } else {
                            NotesListRecyclerAdapter.icoCache.put(key, Common.getBitmapFromVectorDrawable(notesListsActivity, R.drawable.ic_notepad_color_rounded_48dp));
                        }
                    }
                    view.setTag(R.id.NOTE_TYPE, 1);
                    break;
                }
                case "checklist": {
                    if (!NotesListRecyclerAdapter.icoCache.containsKey(key)) {
                        if (protection && mySecnotesApplication.getSecLevel() != 0) {
                            NotesListRecyclerAdapter.icoCache.put(key, Common.getBitmapFromVectorDrawable(notesListsActivity, R.drawable.ic_checklist_locked_color_48dp));
                        } else {
                            NotesListRecyclerAdapter.icoCache.put(key, Common.getBitmapFromVectorDrawable(notesListsActivity, R.drawable.ic_checklist_color_48dp));
                        }
                    }
                    view.setTag(R.id.NOTE_TYPE, 3);
                    break;
                }
                case "folder": {
                    if (!NotesListRecyclerAdapter.icoCache.containsKey(key)) {
                        if (protection && mySecnotesApplication.getSecLevel() != 0) {
                            NotesListRecyclerAdapter.icoCache.put(key, Common.getBitmapFromVectorDrawable(notesListsActivity, R.drawable.ic_folder_locked_color_48dp));
                        } else {
                            NotesListRecyclerAdapter.icoCache.put(key, Common.getBitmapFromVectorDrawable(notesListsActivity, R.drawable.ic_folder_color_48dp));
                        }
                    }
                    view.setTag(R.id.NOTE_TYPE, 4);
                    break;
                }
            }
            Bitmap icoBitmap = NotesListRecyclerAdapter.icoCache.get(key);
            noteImgView.setImageBitmap(icoBitmap);

            String rawTitle = cursor.getString(cursor.getColumnIndex("rawtitle"));
            titleView.setText(rawTitle);
            String ctype = cursor.getString(cursor.getColumnIndex("type"));
            String ctypeflags = cursor.getString(cursor.getColumnIndex("flags"));
            // A non-numeric flags value throws NumberFormatException. Strike-through is cleared
            // explicitly in the other case because recycled holders may still carry it from an
            // earlier row.
            int typeflags = Integer.parseInt(ctypeflags);
            if (ctype.equals("checklist") && typeflags == 1) {
                titleView.setPaintFlags(titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                titleView.setPaintFlags(titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            String dateText;
            if (ctype.equals("folder")) {
                // Index 0 holds the note count and index 1 the folder count. For example, {0,0}
                // gives "empty", {1,2} gives "1 note, 2 folders", {0,1} gives "1 folder" and {3,0}
                // gives "3 notes".
                int noteCount[] = notesDbHelper.getNoteCountInFolder(cursor.getLong(cursor.getColumnIndex("_id")));
                dateText = "";
                if (noteCount[0] == 0 && noteCount[1] == 0) {
                    dateText = "empty";
                } else {
                    String sbuff = "";
                    if (noteCount[0] == 1) {
                        sbuff = "1 note";
                    } else if (noteCount[0] > 1) {
                        sbuff = noteCount[0] + " notes";
                    }

                    String fbuff = "";
                    if (noteCount[1] == 1) {
                        fbuff = fbuff + "1 folder";
                    } else if (noteCount[1] > 1) {
                        fbuff = noteCount[1] + " folders";
                    }
                    if (!sbuff.isEmpty()) {
                        dateText = (!fbuff.isEmpty()) ? sbuff + ", " + fbuff : sbuff;
                    } else {
                        dateText = fbuff;
                    }
                }
            } else {
                try {
                    // viewedat is parsed as epoch milliseconds and shown relative to now at minute
                    // resolution in abbreviated form. A missing or non-numeric value falls to
                    // "Date error!".
                    dateText = "Viewed: " + DateUtils.getRelativeTimeSpanString(Long.parseLong(cursor.getString(cursor.getColumnIndex("viewedat"))), java.lang.System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                } catch (Exception ex) {
                    Utils.logData(ex);
                    dateText = "Date error!";
                }
            }
            dateView.setText(dateText);
            noteId = Long.parseLong(cursor.getString(cursor.getColumnIndex("_id")));

            // The info button carries the id string and the protection flag so the activity's
            // listener can act without the cursor.
            infoButt.setTag(R.id.NOTE_ID, cursor.getString(cursor.getColumnIndex("_id")));
            boolean notePassword = cursor.getString(cursor.getColumnIndex("seclevel")).equals("protected");
            infoButt.setTag(R.id.NOTE_PROTECTED, notePassword);
            infoButt.setImageBitmap(NotesListRecyclerAdapter.infoBitmap);
            notesListsActivity.setClickListenerForInfoButt(infoButt);
            // The info button is shown only outside both sorting and selecting modes.
            if (!notesListsActivity.isSorting() && !notesListsActivity.isSelecting()) {
                infoButt.setVisibility(View.VISIBLE);
            } else {
                infoButt.setVisibility(View.GONE);
            }

            final ImageView alarmImage = view.findViewById(R.id.list_alarm_img);
            final String ctime = cursor.getString(cursor.getColumnIndex("time"));
            final String crepeat = cursor.getString(cursor.getColumnIndex("repeat"));

            // The alarm icon shows only when time is non-empty and Common.hasAlarm accepts the
            // parsed time and repeat values; every other case hides it.
            if (ctime != null && !ctime.isEmpty()) {
                if (Common.hasAlarm(Long.parseLong(ctime), Integer.parseInt(crepeat))) {
                    alarmImage.setImageBitmap(NotesListRecyclerAdapter.reminderBitmap);
                    alarmImage.setVisibility(View.VISIBLE);
                } else {
                    alarmImage.setVisibility(View.GONE);
                }
            } else {
                alarmImage.setVisibility(View.GONE);
            }

            // In selecting mode the checkbox is always shown, and its image reflects whether this
            // _id is in the activity's selected list.
            if (notesListsActivity.isSelecting()) {
                Long noteToCheckId = cursor.getLong(cursor.getColumnIndex("_id"));
                selectboxView.setVisibility(View.VISIBLE);
                if (notesListsActivity.getSelectedArr().contains(noteToCheckId)) {
                    selectboxView.setImageBitmap(NotesListRecyclerAdapter.checkboxActiveBitmap);
                } else {
                    selectboxView.setImageBitmap(NotesListRecyclerAdapter.checkboxInActiveBitmap);
                }
            } else {
                selectboxView.setVisibility(View.GONE);
            }

            if (notesListsActivity.isSorting()) {
                sortingImg.setVisibility(View.VISIBLE);
            } else {
                sortingImg.setVisibility(View.GONE);
            }
        }

        // Cut takes precedence over selected. The explicit transparent case resets recycled rows.
        // Ad rows also pass through here, with noteId -1000.
        if (notesListsActivity.getCutArr().contains(noteId)) {
            view.setBackgroundColor(ContextCompat.getColor(notesListsActivity, R.color.listitemselectedforcutbg));
        } else {
            if (notesListsActivity.getSelectedArr().contains(noteId)) {
                view.setBackgroundColor(ContextCompat.getColor(notesListsActivity, R.color.listitemselectedbg));
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Utils.logData("Got click on list item " + noteId);
        if (noteType == NotesListRecyclerAdapter.ROWTYPE_AD) {
            return;
        }
        if (noteId != -1000) {
            notesListsActivity.onListItemClick(noteId, view, this);
        }
    }


    @Override
    public boolean onLongClick(View v) {
        if (noteType == NotesListRecyclerAdapter.ROWTYPE_AD) {
            return false;
        }
        if (noteId != -1000) {
            return notesListsActivity.onListItemLongClick(noteId, view);
        } else return false;
    }

    /**
     * The adapter attaches the drag-start touch listener to this view.
     */
    public ImageView getSortImg() {
        return sortingImg;
    }
}
