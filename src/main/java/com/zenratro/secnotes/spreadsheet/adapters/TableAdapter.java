package com.zenratro.secnotes.spreadsheet.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies a grid's size, per-column widths, per-row heights and cell views, the two-dimensional
 * counterpart of a list adapter.
 */
public interface TableAdapter {
    /**
     * Returned by getItemViewType for views that are never recycled; it lies outside the 0 to
     * getViewTypeCount - 1 range.
     */
    final static int IGNORE_ITEM_VIEW_TYPE = -1;
    int getRowCount();
    int getColumnCount();
    int getWidth(int column);
    int getHeight(int row);

    void registerDataSetObserver(DataSetObserver observer);
    void unregisterDataSetObserver(DataSetObserver observer);

    /**
     * Get the type of View that will be created by {@link #getView} for the specified item.
     * @param row The row of the item for which to retrieve the view type.
     * @param col The column of the item for which to retrieve the view type.
     *
     * @return An integer representing the type of View. Two views should share the same type if one
     * can be converted to the other in {@link #getView}. Note: Integers must be in the
     * range 0 to {@link #getViewTypeCount} - 1. {@link #IGNORE_ITEM_VIEW_TYPE} can
     * also be returned.
     *
     *
     * @see #getViewTypeCount()
     */
    int getItemViewType(int row, int col);

    /**
     * <p>
     * Returns the number of types of Views that will be created by
     * {@link #getView}. Each type represents a set of views that can be
     * converted in {@link #getView}. If the adapter always returns the same
     * type of View for all items, this method should return 1.
     * </p>
     *
     * @return The number of types of Views that will be created by this adapter
     */
    int getViewTypeCount();

    /**
     * convertView may be null or a recycled view of the same view type; either reuse it or build a
     * new view for parent.
     */
    View getView(int row, int column, View convertView, ViewGroup parent);
}
