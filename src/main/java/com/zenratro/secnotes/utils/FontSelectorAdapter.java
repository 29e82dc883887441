/*
 * List adapter that shows each font name drawn in its own font, for use in a font picker. The row
 * at position p gets font code p + 1, so values must follow the FontUtils font codes starting at
 * 1.
 */
package com.zenratro.secnotes.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenratro.secnotes.R;

public class FontSelectorAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] values;

    public FontSelectorAdapter(Context context, String[] values) {
        super(context, R.layout.text_listview_row, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list supplies one and inflates a new row only otherwise.
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.text_listview_row, parent, false);
        }
        TextView textView = rowView.findViewById(R.id.listItemText);
        textView.setText(values[position]);
        // Position 0 gets font code 1 and position 4 gets 5; the byte cast wraps to a negative
        // code beyond position 126.
        FontUtils.applyFont(context, textView, (byte) (position + 1));
        return rowView;
    }
}
