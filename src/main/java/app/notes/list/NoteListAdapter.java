/*
 * Feeds note rows from a database cursor to a RecyclerView, optionally with one ad row at
 * adPosition. positions maps each note row to a cursor row and noteIds holds each cursor row's
 * _id; reloadPositions rebuilds both, moveItem reorders positions during a drag, and syncPositions
 * writes the new order back through NoteRepository.setPosition. swapCursor must run with a
 * non-null cursor before note rows bind, because the constructor leaves both lists empty. View
 * type 0 is the ad row and 1 a note row.
 */
package app.notes.list;

import app.notes.data.NoteRepository;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class NoteListAdapter extends RecyclerView.Adapter<NoteViewHolder> {
    private final NotesListActivity activity;

    /**
     * Static and replaced by a new empty map on each adapter construction, as are the bitmaps
     * below.
     */
    public static  HashMap<String, Bitmap> thumbnailCache;
    private final LayoutInflater inflater;
    private final NoteRepository notesDb;
    private Cursor cursor;

    private final ArrayList<Integer> positions;
    public static Bitmap checkedBitmap;
    public static Bitmap uncheckedBitmap;
    /**
     * Adapter row of the ad; only used while showAdRow is true.
     */
    private int adPosition;
    private final ArrayList<Long> noteIds;
    static Bitmap infoIcon;
    static Bitmap alarmIcon;

    private boolean showAdRow = false;

    public NoteListAdapter(Context context, Cursor cursor, NoteRepository db, int adPosition) {
        // The context must be a NotesListActivity, or this cast throws ClassCastException.
        activity = (NotesListActivity) context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.cursor = cursor;
        notesDb = db;
        this.adPosition = adPosition;
        positions = new ArrayList<>();
        thumbnailCache = new HashMap<>();
        noteIds = new ArrayList();
        infoIcon = AppUtils.loadBitmap(context, R.drawable.ic_info);
        alarmIcon = AppUtils.loadBitmap(context, R.drawable.ic_alarm);
        checkedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_checkbox_active);
        uncheckedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_checkbox_inactive);
    }
    /**
     * Looks the id up in cursor order and shifts it past the ad row, e.g. adPosition 2 and index 3
     * give row 4; an unknown id gives -1.
     */
    public int getPositionForId(long id) {
        int position = noteIds.indexOf(id);
        if (showAdRow && position >= adPosition) {
            position += 1;
        }
        return position;
    }
    @Override
    public int getItemViewType(int position) {
        if (showAdRow &&  adPosition == position) {
            return 0;
        }
        return 1;
    }
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(NoteViewHolder holder, int pos) {
        boolean rowIsAd = false;
        // rows after the ad slot map to one cursor position earlier
        if (showAdRow) {
            if (pos == adPosition) {
                rowIsAd = true;
            } else if (pos > adPosition) {
                // For example, with adPosition 2, row 5 reads positions index 4.
                pos -= 1;
            }
        }
        if (rowIsAd) {
            AppLog.addLogMessage("Binding for ad");
            // The ad row binds with the cursor at whatever row it was last moved to.
            holder.bind(cursor, notesDb);
            return;
        }
        // Going through positions lets dragged rows show in their new order without reordering the
        // cursor.
        int position = positions.get(pos);
        cursor.moveToPosition(position);
        holder.bind(cursor, notesDb);
        // Touching the selection icon starts a drag through the activity; returning false still
        // lets the view handle the event.
        holder.getSelectionIcon().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    NoteListAdapter.getActivity(NoteListAdapter.this).onStartDrag(holder);
                }
                return false;
            }
        });
    }
    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 0) {
            view = inflater.inflate(R.layout.nativead_layout, parent, false);
        } else {
            view = inflater.inflate(R.layout.notes_row, parent, false);
        }
        return new NoteViewHolder(activity, view, viewType);
    }

    /**
     * Moves one entry by adjacent swaps so the entries in between shift by one, e.g. positions
     * [0,1,2,3] moved 0 to 2 become [1,2,0,3].
     */
    public void moveItem(int fromPosition, int toPosition) {

        AppLog.addLogMessage("Moving item from " + fromPosition + " to " + toPosition);
        AppLog.addLogMessage(positions.toString());

        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(positions, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(positions, i, i - 1);
            }
        }
        AppLog.addLogMessage(positions.toString());
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * An insertion at or above the ad pushes it down one row, e.g. adPosition 3 and insert at 3
     * give 4.
     */
    public void onItemInserted(int position) {
        if (showAdRow && position <= adPosition) {
            adPosition += 1;
        }
    }

    public void onItemRemoved(int position) {
        // The adPosition > 0 check keeps the ad row from going below zero.
        if (showAdRow && (position < adPosition) && (adPosition > 0)) {
            adPosition -= 1;
        }
    }

    public void reloadPositions() {
        positions.clear();
        noteIds.clear();
        // Rewinding to -1 makes the first moveToNext land on row 0, so every row is read; the
        // cursor needs an _id column.
        cursor.moveToPosition(-1);
        int position = 0;

        while (cursor.moveToNext()) {
            positions.add(position, position);
            noteIds.add(position, cursor.getLong(cursor.getColumnIndex("_id")));
            position++;
        }
        AppLog.addLogMessage("Note id pos after reset - " + noteIds.toString());
    }

    /**
     * Stores, for each slot whose order changed, that slot's index as the position of the note now
     * shown there. With positions [1,2,0,3], noteIds[1] gets 0, noteIds[2] gets 1, noteIds[0] gets
     * 2, and slot 3 is skipped.
     */
    public void syncPositions() {
        for (int index = 0; index < positions.size(); index++) {
            if (positions.get(index) != index) {
                AppLog.addLogMessage("Changing position from " + index + " to " + positions.get(index));
                notesDb.setPosition(noteIds.get(positions.get(index)), index);
            }
        }
    }

    public void swapCursor(Cursor newCursor, boolean resetAdPosition) {
        cursor = newCursor;
        // A null cursor leaves the lists and ad state as they were and sends no notification;
        // getItemCount then returns 0.
        if (newCursor != null) {
            AppLog.addLogMessage("From swapCursor: " + newCursor.getCount());
            reloadPositions();
            if (resetAdPosition) {
                if (activity.canSelectItems()) {
                    // The ad can take any of count slots; e.g. with 3 notes count is 4, so
                    // randomIndex 3 puts it after the last note, while randomIndex 5 falls back to
                    // 0.
                    int count = 1 + newCursor.getCount();
                    int index = activity.randomIndex;
                    if (count < (index + 1)) {
                        adPosition = 0;
                    } else {
                        adPosition = index;
                    }
                    showAdRow = true;
                } else {
                    showAdRow = false;
                }
                // Only a reset notifies the RecyclerView here; otherwise the caller has to send
                // its own change notification.
                notifyDataSetChanged();
           }
        }
    }

    @Override
    public int getItemCount() {
        // The ad row is counted only when there is at least one note: 3 notes with an ad give 4
        // rows, 0 notes give 0.
        return cursor == null ? 0 : showAdRow && cursor.getCount() > 0 ? (1 + cursor.getCount()) : cursor.getCount();
    }

    /**
     * Static accessor that the touch listener in onBindViewHolder uses to reach the activity.
     */
    static NotesListActivity getActivity(NoteListAdapter adapter) {
        return adapter.activity;
    }
}
