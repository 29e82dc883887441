/*
 * Draws a 3x3 dot grid and turns one touch gesture into an ordered list of cells. onTouchEvent
 * maps each touch point to a cell and adds any cell not yet used to both the pattern list and the
 * selected matrix. On release it hands a copy of the list to the listener. onDraw reads the same
 * two structures to colour the dots and join them with lines, and clearPattern resets both between
 * drawings.
 */
package com.zenratro.secnotes.security.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots the user draws a pattern across. The drawn path is shown unless the view is
 * in stealth mode.
 */
public class LockPatternView extends View {

    /**
     * One dot of the grid.
     */
    public static class Cell {
        public final int row;
        public final int column;

        public Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        @Override
        public String toString() {
            // Numbers cells 1-9 row by row, so row 1, column 2 prints 6; one digit per cell keeps
            // the text from patternToString unambiguous.
            return Integer.toString(row * 3 + column + 1);
        }
    }

    public interface OnPatternListener {
        void onPatternDetected(List<Cell> pattern);
    }

    private final List<Cell> pattern = new ArrayList<>();
    /**
     * Mirrors the cells in pattern, so each dot joins a drawing at most once and onDraw can colour
     * it without searching the list.
     */
    private final boolean[][] selected = new boolean[3][3];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private boolean stealth = false;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(12);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setInStealthMode(boolean stealth) {
        this.stealth = stealth;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        for (boolean[] row : selected) {
            java.util.Arrays.fill(row, false);
        }
        invalidate();
    }

    /**
     * @return the cells as text, one digit 1-9 per cell in the order drawn.
     */
    public static String patternToString(List<Cell> cells) {
        StringBuilder sb = new StringBuilder();
        for (Cell cell : cells) {
            sb.append(cell);
        }
        return sb.toString();
    }

    private float centerX(int column) {
        // Centres sit at 1/6, 3/6 and 5/6 of the size; on a view 600 px wide, column 2 is centred
        // at 500 px.
        return getWidth() * (column * 2 + 1) / 6f;
    }

    private float centerY(int row) {
        return getHeight() * (row * 2 + 1) / 6f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each new touch starts a fresh drawing and discards the cells left from the last one.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            clearPattern();
        }
        // Truncation picks the cell: x = 250 on a view 600 px wide gives 250 * 3 / 600 = 1.25,
        // which is column 1. A point on or past the right or bottom edge gives 3 and fails the
        // range check.
        int column = (int) (event.getX() * 3 / getWidth());
        int row = (int) (event.getY() * 3 / getHeight());
        // A cell counts when the finger comes within a third of a cell of its centre.
        if (row >= 0 && row < 3 && column >= 0 && column < 3 && !selected[row][column]
                && Math.hypot(event.getX() - centerX(column), event.getY() - centerY(row)) < getWidth() / 9f) {
            selected[row][column] = true;
            pattern.add(new Cell(row, column));
            invalidate();
        }
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            // Only the release reports the drawing. The listener gets a copy, so it can keep the
            // list while clearPattern empties this one.
            listener.onPatternDetected(new ArrayList<>(pattern));
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                paint.setColor(selected[row][column] && !stealth ? Color.GREEN : Color.GRAY);
                // The dot radius is a 24th of the width, 25 px on a view 600 px wide. In stealth
                // mode every dot stays gray.
                canvas.drawCircle(centerX(column), centerY(row), getWidth() / 24f, paint);
            }
        }
        if (stealth) {
            return;
        }
        paint.setColor(Color.GREEN);
        // Joins consecutive cells in drawing order; a pattern of one cell draws no line.
        for (int i = 1; i < pattern.size(); i++) {
            Cell from = pattern.get(i - 1), to = pattern.get(i);
            canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), paint);
        }
    }
}
