/*
 * Adapts a list of font names to rows of the font_li layout, drawing each name in its own font.
 * getView reuses a recycled row when one is passed, sets the label, then hands the same TextView
 * to FontUtils.applyFont with an id taken from the row position.
 */
package com.zenratro.secnotes.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenratro.secnotes.R;

public class FontArrayAdapter extends ArrayAdapter<String>
{
    private final Context context;
    private final String[] items;

    public FontArrayAdapter(Context context, String[] items) {
        super(context, R.layout.font_li, items);
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.font_li, parent, false);
        }

        ((TextView)convertView.findViewById(R.id.textView)).setText(items[position]);

        TextView tv = convertView.findViewById(R.id.textView);
        // Ids are one-based, so position 0 gives id 1 and position 5 gives id 6; each label shows
        // in its own font only when items follows the FontUtils.FONT_NAMES order.
        FontUtils.applyFont(context, tv, (byte)(position + 1));

        return convertView;
    }
}
