/*
 * Binds a list of maps to icon-plus-text rows and styles each icon by optional flags in its map.
 * getView reuses or inflates a row, and bindRow fills it entirely from the map at that position,
 * bypassing SimpleAdapter's own binding. Each map needs a non-null Integer under "icon" and a
 * String under "text".
 */
package com.zenratro.secnotes.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenratro.secnotes.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class IconListAdapter extends SimpleAdapter
{
    private final Context context;
    private final static String [] FROM_KEYS = {"text", "icon"};
    private static final int[] TO_IDS = {R.id.textView, R.id.list_item_image};

    private final ArrayList items;

    @SuppressWarnings("unchecked")
    public IconListAdapter(Context context, List<? extends Map<String, ?>> items) {
        super(context, items, R.layout.image_text_listview_row, FROM_KEYS, TO_IDS);

        // The list must be an ArrayList or this cast throws; the maps themselves are cast to
        // HashMap only when each row is bound.
        this.items = (ArrayList<HashMap<String, Object>>)items;
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    private void bindRow(int position, View row) {
        HashMap<String, Object> data = (HashMap<String, Object>)items.get(position);

        ImageView icon = row.findViewById(R.id.list_item_image);
        // Only the presence of the "coloricon" and "bigicon" keys matters, not their values.
        // Without "coloricon", alpha 154 of 255 (about 60%) plus a black filter gives a dimmed
        // monochrome icon. Colour filter 0 is fully transparent, so the icon keeps its own
        // colours.
        if(data.containsKey("coloricon")) {
            icon.setImageAlpha(255);
            icon.setColorFilter(0);
        }
        else {
            icon.setImageAlpha(154);
            icon.setColorFilter(Color.BLACK);
        }

        if(data.containsKey("bigicon")) {
            // Both branches set width and height, so a recycled row that had a big icon shrinks
            // back when it is reused for a normal one.
            icon.getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen.icon_big);
            icon.getLayoutParams().width = context.getResources().getDimensionPixelSize(R.dimen.icon_big);
        }
        else {
            icon.getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen.icon_normal);
            icon.getLayoutParams().width = context.getResources().getDimensionPixelSize(R.dimen.icon_normal);
        }

        ((ImageView) row.findViewById(R.id.list_item_image)).setImageResource(
                (Integer) Objects.requireNonNull(data.get("icon")));
        ((TextView) row.findViewById(R.id.textView)).setText((String)data.get("text"));
    }

    @SuppressLint("ViewHolder")
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a non-null root and no attach flag, inflate attaches the row to the new
            // LinearLayout and returns that wrapper. The view handed back is therefore the wrapper
            // that holds the row.
            convertView = inflater.inflate(R.layout.image_text_listview_row, new LinearLayout(context));
        }

        bindRow(position, convertView);
        return convertView;
    }
}
