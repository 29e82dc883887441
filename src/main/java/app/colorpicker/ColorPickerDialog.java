/*
 * Shows a grid of color swatches in a dialog and reports the tapped index back through a listener.
 * The constructor builds the swatch adapter up front, and onCreate inflates the layout and picks
 * the padding. The grid is bound to the adapter, column count and click handler only once the
 * window gains focus. A tap closes the dialog before the listener is called.
 */
package app.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.utils.AppUtils;

public class ColorPickerDialog extends Dialog {
	
	private Context context;
	/**
	 * Tag handed back with every selection; the dialog uses it for nothing else.
	 */
	private byte pickerId;
	
	private OnColorSelectedListener listener;
	
	private SwatchAdapter adapter;
	private int columns;
	
	public ColorPickerDialog(Context context, OnColorSelectedListener listener,
			 byte pickerId, String[] colorsArray, byte selected, int columns, byte shape) {
		
        super(context);
        
        this.context = context;
        this.pickerId = pickerId;
        this.listener = listener;
		this.columns = columns;
        
        adapter = new SwatchAdapter(getContext(), colorsArray, selected, columns, shape);
        
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.color_picker_dialog);
		
		// Grids with fewer than six columns get 25dp side and 10dp vertical padding; six or more
		// columns get 4dp on every side.
		if (columns < 6) {
			findViewById(R.id.color_picker_view).setPadding
			(
				AppUtils.dpToPx(context, 25),
				AppUtils.dpToPx(context, 10),
				AppUtils.dpToPx(context, 25),
				AppUtils.dpToPx(context, 10)
			);
		} else {
			findViewById(R.id.color_picker_view).setPadding
			(
				AppUtils.dpToPx(context, 4),
				AppUtils.dpToPx(context, 4),
				AppUtils.dpToPx(context, 4),
				AppUtils.dpToPx(context, 4)
			);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// The adapter divides the parent's width by the column count to size each cell, so binding
		// here, after the window is shown, gives it a laid-out width. This runs again on every
		// focus change, including losing focus, and rebinds the same adapter each time.
		GridView gridView = findViewById(R.id.swatch_grid_view);
		
		gridView.setNumColumns(columns);
		gridView.setAdapter(adapter);
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				dismiss();
				// Position is cast to byte, so indexes above 127 wrap to negative values.
				// pickerId is passed back unchanged so the caller can tell which picker
				// fired.
				listener.onColorSelected((byte)position, pickerId);
			}
		});
	}
}
