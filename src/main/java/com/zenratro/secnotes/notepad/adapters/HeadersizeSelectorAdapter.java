/*
 * Fills a list of header size choices, showing each string left-aligned with a text size that
 * shrinks over the first four rows.
 */
package com.zenratro.secnotes.notepad.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.utils.Utils;

public class HeadersizeSelectorAdapter extends ArrayAdapter<String> {
    private final Context context;
    /**
     * Kept so getView can read the label for each position directly.
     */
    private final String[] values;

    public HeadersizeSelectorAdapter(Context context, String[] values) {
        super(context, R.layout.text_listview_row, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Utils.logData("Inflating view at position "+position);
        View rowView = convertView;
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated against parent without attaching, so it gets the parent's layout params
            // while the adapter returns the row.
            rowView = inflater.inflate(R.layout.text_listview_row, parent, false);
        }
        TextView textView = rowView.findViewById(R.id.listItemText);
        String s = values[position];
        textView.setText(s);
        textView.setGravity(Gravity.START);
        textView.setPadding(15,0,0,0);
        // first four rows get decreasing header text sizes
        if(position<4) {
            textView.setTextSize(22 - (3 * position));
        }
        return rowView;
    }
}
