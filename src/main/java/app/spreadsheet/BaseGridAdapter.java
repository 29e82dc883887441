/*
 * Abstract data source for the spreadsheet grid. Subclasses provide the cell views, column widths,
 * row heights and selection types, and they load and save the data. This base keeps the list of
 * observers, and notifyDataChanged calls onChanged on each observer that is registered.
 */
package app.spreadsheet;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the grid's adapter: the grid registers its observer here and the adapter notifies it
 * after data changes.
 */
public abstract class BaseGridAdapter {
	/**
	 * Observers stay registered until unregisterObserver is called.
	 */
	private final DataSetObservable dataSetObservable = new DataSetObservable();

	public void registerObserver(DataSetObserver observer) {
		dataSetObservable.registerObserver(observer);
	}

	public void unregisterObserver(DataSetObserver observer) {
		dataSetObservable.unregisterObserver(observer);
	}

	public void notifyDataChanged() {
		dataSetObservable.notifyChanged();
	}

	public abstract View getView(int row, int col, View view, ViewGroup parent);

	public abstract int getViewTypeCount();

	public abstract int getColumnWidth(int col);

	public abstract int getColumnWidthSetting(int col);

	public abstract int getRowHeight(int row);

	public abstract int getRowHeightSetting(int row);

	public abstract int getSelectionType(int row, int col);

	public abstract void loadData();

	public abstract void saveData();
}
