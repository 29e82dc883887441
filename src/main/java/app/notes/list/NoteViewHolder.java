/*
 * Binds one row of a notes list from a database cursor and passes taps on that row to the hosting
 * list activity. bind reads the cursor's current row (type, seclevel, rawtitle, flags, _id,
 * viewedat, shared, time, repeat) and sets the icon, title, details line, the info, share, alarm,
 * check and selection icons, and the background. It also tags the row view with protection and
 * node-type values. Type icons are loaded once per cache key into the adapter's static
 * thumbnailCache, which all holders share. The id from the latest bind is kept in lastItemId, so
 * the click handlers do nothing until bind has run.
 */
package app.notes.list;

import app.notes.data.NoteRepository;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;
import com.zenratro.secnotes.R;
import com.zenratro.secnotes.SecnotesApplication;
import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.AppLog;

public class NoteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    private final NotesListActivity host;
    private final SecnotesApplication app;
    /**
     * Zero stops both click and long-click forwarding to the host; any other value lets them
     * through.
     */
    private final int mode;
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView detailsView;
    private final ImageButton infoButton;
    private final ImageButton shareButton;
    private final ImageView checkIcon; // selected checkbox icon
    private final ImageView selectionIcon; // Selection + icon
    public View rootView;
    /**
     * -1000 marks a holder that has not been bound yet, and both click handlers ignore taps while
     * it holds.
     */
    private long lastItemId = -1000;

    /**
     * The listeners are registered once here and stay on the row view as the holder is rebound to
     * other rows, so they rely on lastItemId rather than on the cursor.
     */
    public NoteViewHolder( NotesListActivity host, View itemView, int mode ) {
        super( itemView );
        rootView = itemView;
        this.host = host;
        this.app = host.app;
        this.mode = mode;

        iconView = itemView.findViewById( R.id.note_list_item_icon );
        titleView = itemView.findViewById( R.id.note_list_item_title );
        detailsView = itemView.findViewById( R.id.note_list_item_details );
        infoButton = itemView.findViewById( R.id.note_list_item_lock_butt );
        checkIcon = itemView.findViewById( R.id.note_list_item_checkmarked );
        selectionIcon = itemView.findViewById( R.id.image_selection_plus_icon );
        shareButton = itemView.findViewById( R.id.note_list_item_share_butt );

        itemView.setOnClickListener( this );
        itemView.setOnLongClickListener( this );
    }

    /**
     * The cursor must sit on the row to show. Each view state is set in both branches because a
     * recycled holder keeps whatever the previous row left on it.
     */
    @SuppressLint("Range")
    public void bind( Cursor cursor, NoteRepository noteRepo ) {

        String iconType = cursor.getString( cursor.getColumnIndex( "type" ) );
        String protectStr = cursor.getString( cursor.getColumnIndex( "seclevel" ) );
        // Only the exact string "protected" counts as protected; any other seclevel value is
        // treated as unprotected.
        boolean isProtected = protectStr.equals( "protected" ) ? true : false;

        if (iconView != null) {
            // Protected items get their own cache key
            String iconKey = iconType;
            // For example, a protected note uses the key "note_l" and a plain one uses "note", so
            // both bitmaps can be cached side by side.
            if (isProtected) iconKey += "_l";
            rootView.setTag( R.id.item_password_protected, isProtected );
            switch (iconType) {
                case "spreadsheet":
                    if (!NoteListAdapter.thumbnailCache.containsKey( iconKey )) {
                        // The secured drawable is chosen only when the row is protected and the
                        // application's protection mode is nonzero. Otherwise the plain drawable
                        // is stored, even under an "_l" key. The choice is made only on a cache
                        // miss, so the first bitmap stored for a key stays there.
                        if (isProtected && app.getProtectionMode() != 0) {
                            NoteListAdapter.thumbnailCache.put( iconKey,
                                    AppUtils.loadBitmap( host,
                                            R.drawable.document_spreadsheet_thumb_secured_l_48_48 ) );
                        } else {
                            NoteListAdapter.thumbnailCache.put( iconKey,
                                    AppUtils.loadBitmap( host,
                                            R.drawable.document_spreadsheet_thumb_48_48 ) );
                        }
                    }
                    // Node-type tags used here: note 1, spreadsheet 2, checklist 3, folder 4.
                    rootView.setTag( R.id.item_node_type, 2 );
                    break;
                case "folder":
                    if (!NoteListAdapter.thumbnailCache.containsKey( iconKey )) {
                        if (isProtected && app.getProtectionMode() != 0) {
                            NoteListAdapter.thumbnailCache.put( iconKey,
                                    AppUtils.loadBitmap( host,
                                            R.drawable.document_folder_zipped_l_48_48 ) );
                        } else {
                            NoteListAdapter.thumbnailCache.put( iconKey,
                                    AppUtils.loadBitmap( host,
                                            R.drawable.document_folder_zipped_48_48 ) );
                        }
                    }
                    rootView.setTag( R.id.item_node_type, 4 );
                    break;
                case "note":
                    if (!NoteListAdapter.thumbnailCache.containsKey( iconKey )) {
                        if (isProtected && app.getProtectionMode() != 0) {
                            NoteListAdapter.thumbnailCache.put( iconKey,
                                    AppUtils.loadBitmap( host, R.drawable.document_edit_l_48_48 ) );
                        } else {
                            NoteListAdapter.thumbnailCache.put( iconKey,
                                    AppUtils.loadBitmap( host, R.drawable.document_edit_48_48 ) );
                        }
                    }
                    rootView.setTag( R.id.item_node_type, 1 );
                    break;
                case "checklist":
                    if (!NoteListAdapter.thumbnailCache.containsKey( iconKey )) {
                        if (isProtected && app.getProtectionMode() != 0) {
                            NoteListAdapter.thumbnailCache.put( iconKey,
                                    AppUtils.loadBitmap( host, R.drawable.document_checklist_l_48_48 ) );
                        } else {
                            NoteListAdapter.thumbnailCache.put( iconKey,
                                    AppUtils.loadBitmap( host, R.drawable.document_checklist_48_48 ) );
                        }
                    }
                    rootView.setTag( R.id.item_node_type, 3 );
                    break;
            }

            iconView.setImageBitmap( NoteListAdapter.thumbnailCache.get( iconKey ) );

            String nodeTitle = cursor.getString( cursor.getColumnIndex( "rawtitle" ) );
            titleView.setText( nodeTitle );

            String nodeType = cursor.getString( cursor.getColumnIndex( "type" ) );

            // flags is stored as text and parsed here; strikethrough applies only to a checklist
            // whose value is exactly 1.
            int flagVal = Integer.parseInt( cursor.getString( cursor.getColumnIndex( "flags" ) ) );
            if (nodeType.equals( "checklist" ) && 1 == flagVal) { // checked
                // paint it
                titleView.setPaintFlags( titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG );
            } else {
                // unpaint it
                titleView.setPaintFlags( titleView.getPaintFlags() & ~( Paint.STRIKE_THRU_TEXT_FLAG ) );
            }

            if (nodeType.equals( "folder" ) ) {
                long fid = cursor.getLong( cursor.getColumnIndex( "_id" ) );
                // counts[0] is taken as the number of notes and counts[1] as the number of folders
                // inside folder fid.
                int counts[] = noteRepo.getChildCounts( fid );
                String details = "";
                // Worked cases: {0,0} gives "empty", {3,1} gives "3 notes, 1 folder", {0,2} gives
                // "2 folders", {1,0} gives "1 note".
                if ( counts[0] == 0 && counts[1] == 0 ) {
                    details = "empty";
                } else {
                    String text1 = "";
                    if ( counts[0] == 1 ) {
                        text1 = text1 + "1 note";
                    } else if ( counts[0] > 1 ) {
                        text1 = counts[0] + " notes";
                    }

                    String text2 = "";
                    if ( counts[1] == 1 ) {
                        text2 = text2 + "1 folder";
                    } else if ( counts[1] > 1 ) {
                        text2 = counts[1] + " folders";
                    }
                    if ( !text1.isEmpty() ) {
                        details = text2.isEmpty() ? text1 : text1 + ", " + text2;
                    } else {
                        details = text2;
                    }
                }
                detailsView.setText( details );
            } else {
                String details = "Viewed: ";
                try {
                    // viewedat is read as epoch milliseconds and compared with now at a resolution
                    // of one minute, in abbreviated form.
                    details += DateUtils.getRelativeTimeSpanString(
                            Long.parseLong( cursor.getString( cursor.getColumnIndex( "viewedat" ) ) ),
                            System.currentTimeMillis(),
                            60 * 1000,
                            DateUtils.FORMAT_ABBREV_RELATIVE ).toString();
                } catch (Exception e) {
                    // Any failure, such as an unparsable viewedat, replaces the whole text,
                    // including the "Viewed: " prefix.
                    details = "Date error!";
                    AppLog.addException( e );
                }
                detailsView.setText( details );
            }

            // Set the ID field
            lastItemId = Long.parseLong( cursor.getString( cursor.getColumnIndex( "_id" ) ) );
            // The info button carries the row id as a string and the protection flag, so the
            // host's listener can act without the cursor.
            infoButton.setTag( R.id.item_node_id, cursor.getString( cursor.getColumnIndex( "_id" ) ) );
            boolean isSecured = cursor.getString( cursor.getColumnIndex( "seclevel" ) )
                    .equals( "protected" ) ? true : false;
            infoButton.setTag( R.id.item_password_protected, isSecured );
            infoButton.setImageBitmap( NoteListAdapter.infoIcon );
            // The host attaches its listener on every bind, so a recycled button always gets the
            // host's current handler.
            host.setClickListenerForInfoButt( infoButton );
            // The info button is hidden while the host is in search or selection mode.
            if ( host.isSearchMode() || host.isSelectionMode() ) {
                infoButton.setVisibility( View.GONE );
            } else {
                infoButton.setVisibility( View.VISIBLE );
            }
            // show shared icon
            if ( cursor.getInt( cursor.getColumnIndex( "shared" ) ) != 0 ) {
                shareButton.setVisibility( View.VISIBLE );
            } else {
                shareButton.setVisibility( View.GONE );
            }

            ImageView alarmIconView = rootView.findViewById( R.id.note_list_item_due_icon );
            String item_due_time = cursor.getString( cursor.getColumnIndex( "time" ) );
            String item_repeat_item = cursor.getString( cursor.getColumnIndex( "repeat" ) );
            // A null or empty time hides the alarm icon. Otherwise the time is parsed as
            // milliseconds and repeat as an int, and the icon shows only when AppUtils.isAlarmDue
            // reports true.
            if ( item_due_time == null || item_due_time.isEmpty() ) {
                alarmIconView.setVisibility( View.GONE );
            } else {
                if ( AppUtils.isAlarmDue( Long.parseLong( item_due_time ),
                        Integer.parseInt( item_repeat_item ) ) ) {
                    alarmIconView.setImageBitmap( NoteListAdapter.alarmIcon );
                    alarmIconView.setVisibility( View.VISIBLE );
                } else {
                    alarmIconView.setVisibility( View.GONE );
                }
            }

            // Set check icon. Note: lastItemId is set before this
            if ( host.isSelectionMode() ) {
                // The check icon shows in selection mode only, with its bitmap chosen by whether
                // this row's id is among the host's selected ids.
                Long itemId = cursor.getLong( cursor.getColumnIndex( "_id" ) );
                checkIcon.setVisibility( View.VISIBLE );
                // A selected row shows checkedBitmap and an unselected one uncheckedBitmap.
                if ( host.getSelectedIds().contains( itemId ) ) {
                    checkIcon.setImageBitmap( NoteListAdapter.checkedBitmap );
                } else {
                    checkIcon.setImageBitmap( NoteListAdapter.uncheckedBitmap );
                }
            } else {
                checkIcon.setVisibility( View.GONE );
            }

            // The selection icon is tied to search mode, not to selection mode.
            if ( host.isSearchMode() ) {
                // Show the Selection icon
                selectionIcon.setVisibility( View.VISIBLE );
            } else {
                selectionIcon.setVisibility( View.GONE );
            }

            // Highlight the item depending on which id list contains it
            if ( host.getAllItemIds().contains( lastItemId ) ) {
                rootView.setBackgroundColor( ContextCompat.getColor( host, R.color.MultiSelectItemSelectorBackground ) );
            } else if ( host.getSelectedIds().contains( lastItemId ) ) {
                rootView.setBackgroundColor( ContextCompat.getColor( host, R.color.MultiSelectSelectedItemBackground ) );
            } else {
                rootView.setBackgroundColor( Color.TRANSPARENT );
            }
        }
    }

    /**
     * Lets the host or adapter reach this row's selection icon directly.
     */
    public ImageView getSelectionIcon() {
        return selectionIcon;
    }

    @Override
    public void onClick( View view ) {
        // Every tap is logged, including taps that are then ignored.
        AppLog.addLogMessage( "Got click on list item " + lastItemId );
        if ( mode != 0 && lastItemId != -1000 ) {
            host.onItemClicked( lastItemId, rootView );
        }
    }

    @Override
    public boolean onLongClick( View view ) {
        // Returning false leaves the long press unconsumed while forwarding is off or the holder
        // is unbound; otherwise the host's return value decides.
        if ( mode == 0 || lastItemId == -1000 ) {
            return false;
        }
        return host.onItemLongClicked( lastItemId, rootView );
    }
}
