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
    public void A(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.A(viewHolder, actionState);
    }

    @Override
    public void B(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public int k(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only vertical drag is allowed, and only while swipe is enabled; swipe directions are
        // always 0.
        return t(swipeEnabled ? ItemTouchHelper.UP | ItemTouchHelper.DOWN :  0, 0);
    }

    @Override
    public boolean q() {
        return false;
    }

    @Override
    public boolean r() {
        return false;
    }

    @Override
    public void u(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fades in proportion to horizontal travel: at half the row width alpha is 0.5, at
            // full width 0.
            float alpha = 1 - Math.abs(dX) / (float)viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.u(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean y(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // The adapter reorders its position list and reports the move; returning true accepts it.
        adapter.moveItem(source.k(), target.k());
        return true;
    }
}
