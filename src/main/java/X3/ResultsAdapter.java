/*
 * Shows the rows of the search query in a RecyclerView, one title per matching note. Each holder
 * copies the note id while it is bound, so a tap hands that id to the activity's openEntry without
 * reading the cursor again. A new result set is passed in through swapCursor, which redraws the
 * whole list.
 */
package X3;

import android.app.SearchManager;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.search.SearchResultsActivity;

/**
 * Rows of the search results screen: the title of each matching note. A tap opens the note and
 * keeps the results screen open.
 */
public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ResultHolder> {
    private final SearchResultsActivity activity;
    private Cursor cursor;

    public ResultsAdapter(SearchResultsActivity activity, Cursor cursor) {
        this.activity = activity;
        this.cursor = cursor;
    }

    /**
     * The loader owns the cursors and closes the old one itself.
     */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null cursor, as before the first results arrive, shows an empty list.
        return cursor == null ? 0 : cursor.getCount();
    }

    @NonNull
    @Override
    public ResultHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ResultHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ResultHolder holder, int position) {
        // The one cursor is shared by all rows, so it is moved to the row's position before each
        // read.
        cursor.moveToPosition(position);
        // Both columns come from the aliases in the search query; getColumnIndexOrThrow throws if
        // an alias is missing.
        holder.noteId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
    }

    class ResultHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        /**
         * Rewritten on every bind, because holders are reused for other positions.
         */
        long noteId;

        ResultHolder(View view) {
            super(view);
            title = view.findViewById(R.id.search_result_title);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Uses the id stored by the latest bind, not the adapter position.
            activity.openEntry(noteId, false);
        }
    }
}
