/*
 * LinearLayout that outlines its current clip bounds with a hairline in the resp_win_color
 * resource color.
 */
package com.zenratro.secnotes.utils;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zenratro.secnotes.R;

public class BorderedLinearLayout extends LinearLayout {

    int borderColor;
    Paint borderPaint;
    Rect clipRect;

    public BorderedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; without this line the border is never drawn.
        setWillNotDraw(false);
        clipRect = new Rect();
        borderPaint = new Paint();
        borderColor = ContextCompat.getColor(context, R.color.resp_win_color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        // A width of 0 draws a hairline, one pixel wide whatever the canvas scale.
        borderPaint.setStrokeWidth(0f);

        // getClipBounds returns false when the clip is empty, and nothing is drawn in that case.
        if (canvas.getClipBounds(clipRect)) {
            canvas.drawRect(clipRect, borderPaint);
        }
    }

}
