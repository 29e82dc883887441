package com.zenratro.secnotes.spreadsheet.adapters;

import android.widget.TextView;

/**
 * Holds the cell TextView so a recycled view skips the lookup.
 */
public class SpreadsheetCellViewHolder {

	TextView text;
}
