/*
 * Draws each color string of the list as a square or circle swatch into a fresh bitmap for a grid,
 * sizing swatches from the parent's width and the column count. The swatch at the initial index
 * also gets the selected icon drawn on it. One Paint is shared by all calls, so its style and
 * color are set anew before each drawing.
 */
package com.zenratro.secnotes.utils.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.utils.AppUtils;

public class ColorPickerAdapter extends BaseAdapter
{
    private Context context;
    private int spacing;
    private byte initColor;
    /**
     * Strings go through Color.parseColor, so each must be a form it accepts such as "#rrggbb", or
     * getView and getColor throw IllegalArgumentException.
     */
    private String[] colorList;
    private Paint paint;
    private int colCount;
    private byte colorShape;

    //color shape type
    public static final byte SHAPE_SQUARE = 1;
    public static final byte SHAPE_CIRCLE = 2;

    public ColorPickerAdapter(Context c, String[] colorList, byte initCol, int columnCount, byte colorShape)
    {
        context = c;
        spacing = AppUtils.dpToPx(context, 4);
        this.colorList = colorList;
        this.initColor = initCol;
        colCount = columnCount;
        this.colorShape = colorShape;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }

    public int getColor(int pos)
    {
        return Color.parseColor(colorList[pos]);
    }

    public int getCount() {
        return colorList.length;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position)
    {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        ImageView iv;

        // Example: parent width 600 px, 5 columns and spacing of 8 px give 600/5-8 = 112 px.
        // columnCount must not be 0, or this division throws ArithmeticException.
        final int itemWidth = parent.getWidth()/colCount - spacing;
        final int itemHeight = parent.getWidth()/colCount - spacing;

        // Before layout the parent width is 0, giving a non-positive size that Bitmap.createBitmap
        // would reject, so a blank view is returned instead.
        if (itemWidth <= 0)
        {
            return (convertView != null) ? convertView : new ImageView(context);
        }

        if (convertView == null)
        {
            iv = new ImageView(context);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemWidth));
        }
        else
        {
            iv = (ImageView) convertView;
        }

        Bitmap bmp = Bitmap.createBitmap(itemWidth, itemHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawARGB(0, 0, 0, 0);

        //if its white then draw only an outline in a hard coded grey
        if(colorList[position].equals("#ffffff"))
        {
            // Only the exact lowercase string "#ffffff" gets the grey outline; "#FFFFFF" is drawn
            // filled.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.parseColor("#b8b8b8"));
        }
        else
        {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.parseColor(colorList[position]));
        }

        if(colorShape == SHAPE_CIRCLE)
        {
            // With itemWidth 112 the center is 56-0.7 = 55.3 and the radius 56-0.8 = 55.2, so the
            // circle reaches 110.5 and stays inside the bitmap.
            float x = itemWidth/2;
            float y = x;
            x = x - 0.7f;
            y = y - 0.7f;

            canvas.drawCircle(x, y, itemWidth/2-0.8f, paint);
        }
        else
        {
            canvas.drawRect(0, 0, itemWidth, itemHeight, paint);
        }

        // initColor is compared by value with the position, so a value such as -1 marks no swatch.
        if(position == initColor)
        {
            Bitmap img = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_selected);
            float x = itemWidth/2 - img.getWidth()/2;
            float y = x;
            canvas.drawBitmap(img, x, y, paint);
        }

        iv.setImageBitmap(bmp);
        iv.setId(position);

        return iv;
    }
}
