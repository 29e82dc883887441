/*
 * Shows a grid of color swatches in a dialog and reports the tapped index to the caller's callback
 * along with the caller's colorContext value. The adapter is built in the constructor, padding is
 * set in onCreate, and the grid gets its columns, adapter and click listener in
 * onWindowFocusChanged.
 */
package com.zenratro.secnotes.utils.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.utils.AppUtils;

public class ColorPickerDialog extends Dialog
{
    private byte colorContext;
    private ColorPickerAdapter colorAdapter;
    private ColorPickerUserInterface userInterface;
    private int colCount;
    private Context context;

    public ColorPickerDialog(Context context, ColorPickerUserInterface colorPickerUserInterface, byte colorContext, String[] colors, byte initCol, int columnCount, byte colorShape)
    {
        super(context);

        this.context = context;
        this.colorContext = colorContext;
        userInterface = colorPickerUserInterface;
        colCount = columnCount;
        colorAdapter = new ColorPickerAdapter(getContext(), colors, initCol, columnCount, colorShape);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.color_picker);

        // Fewer than 6 columns get 25dp side padding and 10dp top and bottom padding; 6 or more
        // get 4dp all round.
        if(colCount < 6)
            findViewById(R.id.colorpicker_parent).setPadding(AppUtils.dpToPx(context, 25), AppUtils.dpToPx(context, 10), AppUtils.dpToPx(context, 25), AppUtils.dpToPx(context, 10));
        else
            findViewById(R.id.colorpicker_parent).setPadding(AppUtils.dpToPx(context, 4), AppUtils.dpToPx(context, 4), AppUtils.dpToPx(context, 4), AppUtils.dpToPx(context, 4));
    }

    /**
     * Runs both on gaining and on losing focus, so the columns, adapter and listener are set again
     * each time and the grid reloads its views.
     */
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        GridView gridView = findViewById(R.id.gridViewColors);

        gridView.setNumColumns(colCount);
        gridView.setAdapter(colorAdapter);

        gridView.setOnItemClickListener(
            new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View v,
                    int position, long id)
                {
                    dismiss();
                    // position is narrowed to byte, so indexes past 127 wrap, such as 130 becoming
                    // -126.
                    userInterface.onColorSelected((byte)position, colorContext);
                }
            }
        );
    }
}
