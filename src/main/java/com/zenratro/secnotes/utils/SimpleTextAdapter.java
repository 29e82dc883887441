/*
 * Shows list rows of an icon and a text, each read from a HashMap in the given list, by inflating
 * or reusing a row in getView and filling it in bindView. Map keys pick the look: "coloricon"
 * present keeps the icon opaque and untinted while absent dims it and tints it black, and
 * "bigicon" present sizes the icon by the big dimension instead of the normal one.
 */
package com.zenratro.secnotes.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenratro.secnotes.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleTextAdapter extends SimpleAdapter
{
	private static String[] from = {"text", "icon"};
	private static int[] to = {R.id.textView, R.id.list_item_image};
	private Context context;
    private ArrayList dataList;

	public SimpleTextAdapter(Context context, List<? extends Map<String, ?>> data)
	{
		super(context, data, R.layout.image_text_listview_row, from, to);
        // data must be an ArrayList whose items are HashMaps, or the casts here and in bindView
        // throw ClassCastException.
        dataList = (ArrayList)data;
		this.context = context;
	}
	
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	if(convertView == null)
    	{
    		//inflate the layout resource into a view
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // Since a root is passed, inflate returns the new LinearLayout holding the row, and
	        // that wrapper is what gets recycled.
	        convertView = inflater.inflate(R.layout.image_text_listview_row, new LinearLayout(context));
    	}
    	
        bindView(position, convertView);
 
        return convertView;
    }
    
    private void bindView(int position, View row)
    {
        HashMap item = (HashMap)dataList.get(position);
        
        //set the icon
		
		if(item.containsKey("coloricon"))
		{
            ((ImageView)row.findViewById(R.id.list_item_image)).setImageAlpha(255);
            ((ImageView)row.findViewById(R.id.list_item_image)).setColorFilter(0);
		}
		else
		{
            ((ImageView)row.findViewById(R.id.list_item_image)).setImageAlpha(154);
            ((ImageView)row.findViewById(R.id.list_item_image)).setColorFilter(0xFF000000);
		}

        // Width and height are set on every bind, in both branches, because a reused row may still
        // carry the other size; only the presence of the key counts, not its value.
        if(item.containsKey("bigicon"))
		{
            row.findViewById(R.id.list_item_image).getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen.icon_big);
            row.findViewById(R.id.list_item_image).getLayoutParams().width = context.getResources().getDimensionPixelSize(R.dimen.icon_big);
		}
		else
		{
            row.findViewById(R.id.list_item_image).getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen.icon_normal);
            row.findViewById(R.id.list_item_image).getLayoutParams().width = context.getResources().getDimensionPixelSize(R.dimen.icon_normal);
		}

        ((ImageView)row.findViewById(R.id.list_item_image)).setImageResource((Integer)item.get("icon"));
        ((TextView)row.findViewById(R.id.textView)).setText((String)item.get("text"));
	}
}
