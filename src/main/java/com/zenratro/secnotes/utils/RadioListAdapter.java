/*
 * Binds a list of maps to rows with an icon, a label and a radio button, and tracks one selected
 * position. bindRow sets every row from its map, where "icon" must be a non-null Integer, "text" a
 * String and "radio" a non-null Boolean. setSelectedPosition redraws the list when the choice
 * changes.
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
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenratro.secnotes.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RadioListAdapter extends SimpleAdapter
{
    private final static String [] FROM_KEYS = {"text", "icon", "radio"};
    private static final int[] TO_IDS = {R.id.textView, R.id.list_item_image, R.id.list_item_radio};

    private final ArrayList items;
    private final Context context;
    /**
     * -1 means that no row is selected by position.
     */
    private int selectedPosition = -1;

    @SuppressWarnings("unchecked")
    public RadioListAdapter(Context context, List<? extends Map<String, ?>> items) {
        super(context, items, R.layout.image_text_radio_listview_row, FROM_KEYS, TO_IDS);

        this.context = context;
        // The list must be an ArrayList or this cast throws; each map is cast to HashMap per row
        // in bindRow.
        this.items = (ArrayList<HashMap<String, Object>>)items;
    }

    @SuppressWarnings("unchecked")
    private void bindRow(int position, View row) {
        HashMap<String, Object> data = (HashMap<String, Object>)items.get(position);

        // If the map has a "coloricon" key, the icon gets full opacity and no tint; otherwise it
        // is dimmed to alpha 154 and tinted black.
        if(data.containsKey("coloricon")) {
            ((ImageView) row.findViewById(R.id.list_item_image)).setImageAlpha(255);
            ((ImageView) row.findViewById(R.id.list_item_image)).setColorFilter(0);
        }
        else {
            ((ImageView) row.findViewById(R.id.list_item_image)).setImageAlpha(154);
            ((ImageView) row.findViewById(R.id.list_item_image)).setColorFilter(Color.BLACK);
        }

        ((ImageView) row.findViewById(R.id.list_item_image)).setImageResource(
                (Integer) Objects.requireNonNull(data.get("icon")));

        ((TextView) row.findViewById(R.id.textView)).setText((String)data.get("text"));

        RadioButton radioButton = row.findViewById(R.id.list_item_radio);
        // A row whose "radio" value is true is always checked; other rows are checked only at
        // selectedPosition. With selectedPosition 2 and every flag false, only row 2 shows as
        // checked. Setting the state explicitly in both branches clears a stale check on recycled
        // rows.
        if ((Boolean) Objects.requireNonNull(data.get("radio"))) {
            radioButton.setChecked(true);
        }
        else
            radioButton.setChecked(position == selectedPosition);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;

        // notifyDataSetChanged makes the visible rows rebind, which moves the check mark.
        notifyDataSetChanged();
    }

    @SuppressLint("ViewHolder")
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.image_text_radio_listview_row, new LinearLayout(context));
        }

        bindRow(position, convertView);
        return convertView;
    }
}
