/*
 * Feeds a reorderable note list from a database cursor, with an optional ad row inserted at
 * adPosition. sortOrderArr maps each displayed note index to a cursor row, and notePosIdArr maps
 * each cursor row to its note id. resetSortArr, reached through swapCursor, rebuilds both lists in
 * cursor order. Drags only permute sortOrderArr; saveSortOrderPositions later writes the changed
 * positions back through the helper. Every adapter position after the ad is one more than its note
 * index. The static bitmaps and icon cache are shared with the row holders.
 */
package com.zenratro.secnotes.broadcaster;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenratro.secnotes.NotesDbHelper;
import com.zenratro.secnotes.R;
import com.zenratro.secnotes.utils.Common;
import com.zenratro.secnotes.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class NotesListRecyclerAdapter extends RecyclerView.Adapter<NotesListRecyclerHolder> {
    private Cursor cursor;
    private NotesDbHelper notesAdapter;
    private LayoutInflater cursorInflater;
    public static final int ROWTYPE_AD = 0;
    private static final int ROWTYPE_NOTE = 1;
    private NotesListsActivity notesListsActivity;
    /**
     * This static cache is shared with NotesListRecyclerHolder and keyed by note type, with "_l"
     * added for protected notes. Each new adapter replaces it with an empty map.
     */
    public static HashMap<String, Bitmap> icoCache;
    public static Bitmap checkboxActiveBitmap, checkboxInActiveBitmap;
    static Bitmap infoBitmap, reminderBitmap;
    /**
     * Entry i is the cursor row shown at note index i.
     */
    private ArrayList<Integer> sortOrderArr;
    /**
     * Entry r is the _id of cursor row r, kept in the original cursor order even after drags.
     */
    private ArrayList<Long> notePosIdArr;
    private int lastPosition = -1;
    private boolean animationsLocked = false;
    private int lastAnimatedPosition = -1;
    /**
     * Changed only by swapCursor when startCycle is true.
     */
    private boolean showAd = false;

    /**
     * The context must be a NotesListsActivity or the cast throws. sortOrderArr starts empty, so
     * resetSortArr (normally via swapCursor) must run before any note row is bound.
     */
    public NotesListRecyclerAdapter(Context context, Cursor cursor, NotesDbHelper adapter, int adPosition) {
        notesListsActivity = (NotesListsActivity) context;
        cursorInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.cursor = cursor;
        notesAdapter = adapter;
        this.adPosition = adPosition;
        this.sortOrderArr = new ArrayList<>();
        icoCache = new HashMap<>();
        notePosIdArr = new ArrayList<>();
        infoBitmap = Common.getBitmapFromVectorDrawable(context, R.drawable.ic_info_outline_black_48dp);
        reminderBitmap = Common.getBitmapFromVectorDrawable(context, R.drawable.ic_alarm_black_48dp);
        checkboxActiveBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_checkbox_active);
        checkboxInActiveBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_checkbox_inactive);
    }



    @Override
    public NotesListRecyclerHolder onCreateViewHolder(ViewGroup ViewGroup, int viewType) {
        View v;
        if (viewType == ROWTYPE_AD) {
            v = cursorInflater.inflate(R.layout.nativead_layout, ViewGroup, false);
        } else {
            v = cursorInflater.inflate(R.layout.notes_row, ViewGroup, false);
        }
        return new NotesListRecyclerHolder(notesListsActivity, v, viewType);
    }


    @Override
    public void onBindViewHolder(final NotesListRecyclerHolder holder, int position) {
        int rowType;
        RecyclerView.ViewHolder boundHolder = holder;

        int notePosition = position;
        if (showAd) {
            if (position == adPosition) {
                rowType = ROWTYPE_AD;
            } else {
                rowType = ROWTYPE_NOTE;
                if (position > adPosition) {
                    notePosition = position - 1;
                } else {
                    notePosition = position;
                }
            }
        } else {
            rowType = ROWTYPE_NOTE;
            notePosition = position;
        }


        if (rowType == ROWTYPE_AD) {
            Utils.logData("Binding for ad");
            holder.bindNote(cursor, notesAdapter);
        } else {
            final int notePosi = sortOrderArr.get(notePosition);
            cursor.moveToPosition(notePosi);
            holder.bindNote(cursor, notesAdapter);

            // A press on the drag handle starts a drag. Returning false leaves the event
            // unconsumed.
            holder.getSortImg().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        notesListsActivity.startDraggingListItem(boundHolder);
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        if (cursor == null) {
            return 0;
        }

        // The ad adds a row only when there is at least one note; an empty cursor gives zero rows
        // even if showAd is true.
        if (showAd && cursor.getCount()>0) {
            return cursor.getCount() + 1;
        }
        return cursor.getCount();
    }


    @Override
    public int getItemViewType(int position) {
        if (showAd && adPosition == position) {
            return ROWTYPE_AD;
        } else
            return ROWTYPE_NOTE;
    }

    private int adPosition;

    /**
     * The cursor is rewound to before the first row, and both lists are rebuilt in identity order.
     * For example, ids 10, 11, 12 give sortOrderArr [0,1,2] and notePosIdArr [10,11,12]. The
     * cursor is left past its last row.
     */
    public void resetSortArr() {
        sortOrderArr.clear();
        notePosIdArr.clear();
        cursor.moveToPosition(-1);
        int i = 0;
        while (cursor.moveToNext()) {
            sortOrderArr.add(i, i);
            notePosIdArr.add(i, cursor.getLong(cursor.getColumnIndex("_id")));
            i++;
        }
        Utils.logData("Note id pos after reset - " + notePosIdArr.toString());
    }

    /**
     * Only note indexes whose row differs are written. For example, [1,0,2] moves notePosIdArr[1]
     * to position 0 and notePosIdArr[0] to position 1, and skips index 2. This relies on
     * notePosIdArr still matching the cursor the order was built from.
     */
    public void saveSortOrderPositions() {
        for (int i = 0; i < sortOrderArr.size(); i++) {
            if (sortOrderArr.get(i) != i) {
                Utils.logData("Changing position from " + i + " to " + sortOrderArr.get(i));
                notesAdapter.changeNotePosition(notePosIdArr.get(sortOrderArr.get(i)), i);
            }
        }
    }

    /**
     * The id is boxed to Long for indexOf, which gives its cursor row, or -1 when absent. Rows at
     * or after the ad are then shifted by one.
     */
    public int getNotePositionForId(long id) {
        int notePos = notePosIdArr.indexOf(id);
        if (showAd && notePos >= adPosition) {
            notePos += 1;
        }
        return notePos;
    }

    /**
     * A null cursor is stored with no other work, so getItemCount reports 0. Ad placement and
     * notifyDataSetChanged happen only when startCycle is true; otherwise the caller must refresh
     * the view.
     */
    public void swapCursor(Cursor c, boolean startCycle) {
        cursor = c;
        if (c != null) {
            Utils.logData("From swapCursor: " + c.getCount());
            resetSortArr();
            if (startCycle) {
                if (notesListsActivity.canLoadAd()) {
                    // The test amounts to count < listAdPos. With listAdPos 5, three notes put the
                    // ad at 0 and eight notes put it at 5.
                    if ((c.getCount() + 1) < (notesListsActivity.listAdPos + 1)) {
                        adPosition = 0;
                    } else {
                        adPosition = notesListsActivity.listAdPos;
                    }
                    showAd = true;
                } else {
                    showAd = false;

                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Deleting a row above the ad moves the ad up one, never below 0.
     */
    public void resetAdPositionForNoteDelete(int position) {
        if (showAd) {
            if (position < adPosition && adPosition > 0) {
                adPosition = adPosition - 1;
            }
        }
    }

    public void resetAdPositionForNoteAddition(int position) {
        if (showAd) {
            // Inserting at or above the ad pushes it down one.
            if (position <= adPosition) {
                adPosition = adPosition + 1;
            }
        }
    }

    public void onItemMove(int fromPosition, int toPosition) {
        Utils.logData("Moving item from " + fromPosition + " to " + toPosition);
        Utils.logData(sortOrderArr.toString());
        // fromNote uses the ad position before the move, and toNote uses it after. For example,
        // with the ad at 2, moving from 1 to 3 puts the ad at 1 and gives toNote 2, so note 1
        // swaps down one slot.
        int fromNote = toNoteIndex(fromPosition);
        // A note moved across the ad row shifts the ad by one in the opposite direction.
        if (showAd && fromPosition < adPosition && toPosition >= adPosition) {
            adPosition = adPosition - 1;
        } else if (showAd && fromPosition > adPosition && toPosition <= adPosition) {
            adPosition = adPosition + 1;
        }
        int toNote = toNoteIndex(toPosition);
        // Repeated adjacent swaps act as a remove-and-insert, shifting the entries in between by
        // one.
        if (fromNote < toNote) {//Move down
            for (int i = fromNote; i < toNote; i++) {
                Collections.swap(sortOrderArr, i, i + 1);
            }
        } else {
            for (int i = fromNote; i > toNote; i--) {
                Collections.swap(sortOrderArr, i, i - 1);
            }
        }
        Utils.logData(sortOrderArr.toString());
        notifyItemMoved(fromPosition, toPosition);
    }

    private int toNoteIndex(int position) {
        // This depends on the current adPosition, so it gives a different result before and after
        // onItemMove adjusts the ad.
        return (showAd && position > adPosition) ? position - 1 : position;
    }
}
