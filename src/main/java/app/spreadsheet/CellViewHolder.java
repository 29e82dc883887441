/*
 * Holder that keeps one spreadsheet cell's TextView; it has no behaviour of its own.
 */
package app.spreadsheet;

import android.widget.TextView;

public class CellViewHolder {

	TextView textView;
}
