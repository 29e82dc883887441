/*
 * Draws each color string as a square or circular swatch bitmap for a GridView, with a check icon
 * on the index passed as selected. A single Paint is shared by all cells, so getView resets its
 * style and color before every draw. Cells are sized from the parent's current width, so the grid
 * must already be laid out when views are requested.
 */
package app.colorpicker;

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

public class SwatchAdapter extends BaseAdapter {

	private final Context context;
    private final int spacing;
    
    private final String[] colors;
    private final byte selected;
    private final int columns;
    private final byte shape;
    
    private final Paint paint;
    
    public SwatchAdapter(Context context, String[] colors, byte selected, int columns, byte shape) {
        this.context = context;
        spacing = AppUtils.dpToPx(context, 4);
        this.colors = colors;
        this.selected = selected;
        this.columns = columns;
        this.shape = shape;
        
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }
	
    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // Each cell's side is the parent width split by columns, minus spacing. A 600px grid with
        // 5 columns and 8px spacing gives 600 / 5 - 8 = 112. The height repeats the same formula,
        // so cells are square.
        int width = parent.getWidth() / columns - spacing;
        int height = parent.getWidth() / columns - spacing;
        
        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Layout params are set only on new views; a recycled view keeps the size it was
            // created with.
            imageView.setLayoutParams(new AbsListView.LayoutParams(width, width));
        } else {
            imageView = (ImageView) convertView;
        }
        
        Canvas bitmapCanvas = null;
        // A new bitmap is drawn on every call and cleared to transparent, so the corners outside a
        // circle stay see-through.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
        bitmapCanvas.drawARGB(0, 0, 0, 0);
        
        // Only the exact lowercase string "#ffffff" is drawn as a gray outline instead of a fill;
        // any other spelling of white is filled.
        if (colors[position].equals("#ffffff")) {
        	paint.setStyle(Paint.Style.STROKE);
        	paint.setColor(Color.parseColor("#b8b8b8"));
        } else {
        	paint.setStyle(Paint.Style.FILL_AND_STROKE);
        	paint.setColor(Color.parseColor(colors[position]));
        }
        
        // shape 2 draws a circle, anything else a square
        if (shape == 2) {
        	
        	float cx = width / 2f, cy = cx;
        	float radius = cx;
        	// With a width of 112, cx and cy become 55.3 and the radius 55.2. The circle then
        	// spans 0.1 to 110.5, so its stroke stays inside the 112px bitmap.
        	cx -= 0.7f;
        	cy -= 0.7f;
        	radius -= 0.8f;
        	
        	bitmapCanvas.drawCircle(cx, cy, radius, paint);
        } else {
        	bitmapCanvas.drawRect(0, 0, width, height, paint);
        }
        
        // If selected matches no position, no check mark is drawn.
        if (position == selected) {
        	Bitmap check = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_check_white);
        	
        	// position check image in bitmap's center
        	float posX = (width / 2) - (check.getWidth() / 2), posY = posX;
        	// posY reuses posX, so the icon is centered vertically only when it is as tall as it
        	// is wide.
        	bitmapCanvas.drawBitmap(check, posX, posY, paint);
        	
        }
        
        imageView.setImageBitmap(bitmap);
        imageView.setId(position);
        
        return imageView;
    }
}
