/*
 * Shows rows of an icon, a text and a radio button, each row read from a HashMap in the given
 * list. getView reuses or inflates a row, and bindView fills it from the map. A row's radio is
 * checked when its "radio" value is true or when its position equals the one stored by
 * setSelected.
 */
package com.zenratro.secnotes.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenratro.secnotes.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleRadioAdapter extends SimpleAdapter
{
	private static String[] from = {"text", "icon", "radio"};
	private static int[] to = {R.id.listItemText, R.id.listItemImage, R.id.listItemRadio};

	private Context context;
    private ArrayList dataList;
	private int selected = -1; //for List mode operation

	/**
	 * data must be an ArrayList of HashMaps, or the casts here and in bindView throw
	 * ClassCastException.
	 */
	public SimpleRadioAdapter(Context context, List<? extends Map<String, ?>> data)
	{
		super(context, data, R.layout.image_text_radio_listview_row, from, to);
		this.context = context;

        //hold a reference to the list for later check of selected
        dataList = (ArrayList)data;
	}
	
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	if(convertView == null)
    	{
    		//inflate the layout resource into a view
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // With a root passed, inflate returns the new LinearLayout holding the row, so that
	        // wrapper is what gets reused later, and findViewById still reaches the row's
	        // children.
	        convertView = inflater.inflate(R.layout.image_text_radio_listview_row, new LinearLayout(context));
    	}
    	
        bindView(position, convertView);
 
        return convertView;
    }
    
    private void bindView(int position, View row)
    {
        // Only the presence of "coloricon" counts, not its value: present keeps the icon opaque
        // and untinted, while absent sets alpha 154 of 255 and an opaque black color filter.
        HashMap item = (HashMap)dataList.get(position);
        
        //set the icon
        if(item.containsKey("coloricon"))
		{  
            ((ImageView)row.findViewById(R.id.listItemImage)).setImageAlpha(255);
            ((ImageView)row.findViewById(R.id.listItemImage)).setColorFilter(0);
		}
		else
		{
            ((ImageView)row.findViewById(R.id.listItemImage)).setImageAlpha(154);
            ((ImageView)row.findViewById(R.id.listItemImage)).setColorFilter(0xFF000000);
		}
		
        ((ImageView)row.findViewById(R.id.listItemImage)).setImageResource((int)item.get("icon"));
        ((TextView)row.findViewById(R.id.listItemText)).setText((String)item.get("text"));
        
        //set the radio
        RadioButton radio = (RadioButton)row.findViewById(R.id.listItemRadio);
        
        // A missing "radio" value fails unboxing with NullPointerException. Example: with selected
        // 2, row 0 holding radio true and row 2 holding false, both rows show checked.
        if((boolean)item.get("radio"))
        {
        	radio.setChecked(true);
        }
        else
        {
            //otherwise check if this item is the selected one
	        if(position == selected)
	        {
	        	radio.setChecked(true);
	        }
	        else
	        {
	            radio.setChecked(false);
	        }
        }
	}

    public void setSelected(int sel)
    {
        selected = sel;
        notifyDataSetChanged();
    }
}
