/*
 * Drives drag-to-reorder for NoteListAdapter through ItemTouchHelper: only vertical drags are
 * allowed, and only while swipeEnabled is true, and each move step is passed to adapter.moveItem.
 * Long-press dragging and swiping are turned off, so a drag has to be started explicitly, as the
 * adapter's touch listener asks the activity to do.
 */
package app.notes.list;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class NoteTouchCallback extends ItemTouchHelper.Callback {
    private final NoteListAdapter adapter;
    private boolean swipeEnabled;
    public NoteTouchCallback(NoteListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // swipeEnabled controls the drag directions, up and down; the swipe flags are always 0.
        return makeMovementFlags(swipeEnabled ? ItemTouchHelper.UP | ItemTouchHelper.DOWN :  0, 0);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fades linearly with horizontal offset, e.g. width 400 and dX 100 give alpha 0.75.
            float alpha = 1 - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Receives adapter positions as they are and returns true so ItemTouchHelper treats every
        // step as applied.
        adapter.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }
}
