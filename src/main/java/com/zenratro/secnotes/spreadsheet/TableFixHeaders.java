/*
 * Shows a spreadsheet as a scrolling grid with a fixed header row, a fixed header column and a
 * corner view. It creates child views only for the rows and columns that fit, and recycles them
 * through a view pool as scrolling drops or adds them. onMeasure copies header and cell sizes from
 * the adapter into columnWidths and rowHeights, onLayout rebuilds every visible view, and
 * scrollBy, touch drags and flings shift the visible set between rebuilds. Taps and long presses
 * set a selection that colours views, opens one of three panels or, in formula mode, feeds cell
 * names into a formula.
 */
package com.zenratro.secnotes.spreadsheet;

import app.colorpicker.ColorPickerDialog;
import app.colorpicker.OnColorSelectedListener;
import app.spreadsheet.CellRef;
import app.spreadsheet.SpreadsheetAdapter;
import formula.CellRefTable;
import formula.EditHistory;
import formula.FormulaEvaluator;
import formula.ViewPool;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.IconListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import androidx.core.content.ContextCompat;

public class TableFixHeaders extends ViewGroup
        implements OnColorSelectedListener {
    /**
     * Formula helper obtained from the adapter in setAdapter; it builds formula text for the
     * editor and reports which cells depend on a saved cell, so saveCell can re-create their
     * views.
     */
    private FormulaEvaluator dataModel;
    /**
     * Detached cell views grouped by view type, rebuilt in every setAdapter call with the
     * adapter's view-type count; removeView puts views back and obtainCellView takes them out.
     */
    private ViewPool viewPool;
    private Context context;
    private SpreadsheetAdapter adapter;
    /**
     * Registered with the current adapter; any data change it reports forces a full remeasure and
     * rebuild of the visible views.
     */
    private DataObserver dataObserver;
    /**
     * Count of data columns, excluding the header, refreshed from the adapter in each onMeasure;
     * the layout fill loops stop at it.
     */
    private int columnCount;
    private int rowCount;
    /**
     * Distance in pixels, scaled for the screen density, that a finger must exceed before
     * onInterceptTouchEvent takes a gesture away from the cell views and turns it into scrolling.
     */
    private final int touchSlop;
    /**
     * Last touch position in raw screen coordinates, which do not shift when scrolling moves the
     * children, so successive move deltas stay consistent.
     */
    private int touchX;
    private int touchY;
    /**
     * Pixel offset into the first visible column, not the total scroll: after scrollBy it lies
     * between zero and that column's width. getActualScrollX adds the widths of all earlier
     * columns to get the absolute position.
     */
    private int scrollX;
    /**
     * Same as scrollX for rows: an offset into firstRow, made absolute by getActualScrollY.
     */
    private int scrollY;
    /**
     * Index 0 holds the header column width and index c + 1 the width of data column c, so the
     * array is one longer than columnCount. It is rebuilt in onMeasure and may be stretched there
     * to fill an exact width.
     */
    private int[] columnWidths;
    /**
     * Index 0 holds the header row height and index r + 1 the height of data row r, mirroring
     * columnWidths.
     */
    private int[] rowHeights;
    /**
     * Data index of the leftmost column that has views; headerRowViews and each list in cellRows
     * start at this column.
     */
    private int firstColumn;
    /**
     * Data index of the topmost row that has views; headerColumnViews and cellRows start at this
     * row.
     */
    private int firstRow;
    private View cornerView;
    /**
     * Header views along the top, one per visible column in left-to-right order; its size is the
     * number of visible columns, which the scroll helpers use to find the right edge.
     */
    private final List<View> headerRowViews;
    /**
     * Header views down the left side, one per visible row in top-to-bottom order; its size is the
     * number of visible rows.
     */
    private final List<View> headerColumnViews;
    /**
     * One list of cell views per visible row, parallel to headerColumnViews, and each list
     * parallel to headerRowViews, so every insertion or removal must update all three together.
     */
    private final List<List<View>> cellRows;
    /**
     * While true, the next onLayout rebuilds every view and scrollBy only accumulates offsets
     * without moving views. setAdapter, data changes and the resize seek bars set it.
     */
    private boolean needsLayout;
    /**
     * Size of this view from the last full layout; the fill loops stop at these edges and the
     * maximum scrolls are derived from them.
     */
    private int viewportWidth;
    private int viewportHeight;

    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private final ScrollFlinger flinger;
    /**
     * Editor bound to the anchor cell; a TextWatcher installed in setHeaderViews saves its text to
     * that cell on every change.
     */
    public EditText cellEditor = null;
    /**
     * Anchor of the selection. A -2 in these four fields means no selection. A row of -1 selects a
     * whole column through its header, and a column of -1 selects a whole row. Long presses move
     * only the end fields.
     */
    public int selectionStartRow = -2;
    public int selectionStartColumn = -2;
    public int selectionEndRow = -2;
    public int selectionEndColumn = -2;

    private View editPanel = null;
    private View rowOptionsPanel = null;
    private View columnOptionsPanel = null;
    private View editToolbar = null;
    private View defaultToolbar = null;

    private TextView formulaLabel = null;
    /**
     * While true, taps on data cells become formula arguments instead of moving the selection, so
     * the anchor stays on the cell receiving the formula.
     */
    public boolean formulaMode;
    /**
     * False until the first argument cell has been picked; the next pick completes the formula.
     */
    private boolean awaitingSecondCell;
    /**
     * Text the anchor cell held when a formula was started; cancelEdit puts it back.
     */
    private String savedCellText;
    /**
     * Index into FormulaEvaluator.functionNames of the formula being built, or -1 when there is
     * none.
     */
    private byte formulaType = -1;
    /**
     * Arguments passed to buildFunctionFormula: the two picked cell names and, for formula 9, the
     * maximum typed into its dialog. All three return to empty strings when a formula ends.
     */
    private String firstValue = "";
    private String secondValue = "";
    private String thirdValue = "";

    public EditHistory history;

    private SeekBar columnSeekBar;
    private SeekBar rowSeekBar;
    private ImageButton sortButton;
    private ImageButton formulaButton;
    /**
     * True between startSelecting and stopSelecting, and also set by refreshStyleButtons. While
     * true, the bottom shadow is kept transparent.
     */
    public boolean hasSelection;
    private ImageButton boldButton;
    private ImageButton underlineButton;
    private ImageButton italicButton;
    /**
     * Bottom shadow alpha saved by startSelecting and restored by stopSelecting.
     */
    float savedAlpha;

    /**
     * Shadow images in the order left, top, right, bottom; updateShadows relies on this order to
     * pair each shadow with its scroll distance.
     */
    private final ImageView[] shadowViews;
    /**
     * Thickness of the shadow strips in pixels, and also the scroll distance at which a shadow
     * reaches full opacity.
     */
    private final int shadowSize;

    // Cell views indexed by (row + 1, column + 1) so that headers sit at index 0
    private CellRefTable<View> cellViewGrid = new CellRefTable<View>();

    /**
     * Sets up the shadows, the fling helper and the touch thresholds; no cell views exist until an
     * adapter is set and a layout pass runs.
     */
    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);

        formulaMode = false;
        awaitingSecondCell = false;
        savedCellText = "";

        this.context = context;

        this.cornerView = null;
        this.headerRowViews = new ArrayList<View>();
        this.headerColumnViews = new ArrayList<View>();
        this.cellRows = new ArrayList<List<View>>();
        this.needsLayout = true;

        // The four strips are created once and re-added on each full layout, because clearCells
        // removes all children.
        this.shadowViews = new ImageView[4];
        (this.shadowViews[0] = new ImageView(context))
                .setImageResource(R.drawable.shadow_left);
        (this.shadowViews[1] = new ImageView(context))
                .setImageResource(R.drawable.shadow_top);
        (this.shadowViews[2] = new ImageView(context))
                .setImageResource(R.drawable.shadow_right);
        (this.shadowViews[3] = new ImageView(context))
                .setImageResource(R.drawable.shadow_bottom);

        this.shadowSize = this.getResources().getDimensionPixelSize(
                R.dimen.grid_shadow);
        this.flinger = new ScrollFlinger(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        this.touchSlop = configuration.getScaledTouchSlop();
        this.minFlingVelocity = configuration
                .getScaledMinimumFlingVelocity();
        this.maxFlingVelocity = configuration
                .getScaledMaximumFlingVelocity();
        this.setBackgroundColor(ContextCompat.getColor(context, R.color.grid_background));
    }

    /**
     * Adds the row just below the last visible one at the end of the lists. For example, with
     * firstRow 5 and ten visible rows it creates row 15 at index 10.
     */
    private void appendRow() {
        int row = this.firstRow + this.headerColumnViews.size();
        this.insertRow(row, this.headerColumnViews.size());
    }

    /**
     * Creates the column left of firstColumn at index 0; scrollBy decrements firstColumn
     * afterwards and corrects scrollX.
     */
    private void prependColumn() {
        int column = this.firstColumn - 1;
        this.insertColumn(column, 0);
    }

    /**
     * Creates a header view and one cell view per visible row for the given data column, inserting
     * them at position index in headerRowViews and in each row list. Row numbers count up from
     * firstRow because cellRows[0] is that row. The views are only measured here; layoutCells
     * gives them positions.
     */
    private void insertColumn(int column, int index) {
        View headerView = this.obtainCellView(-1, column,
                this.columnWidths[column + 1], this.rowHeights[0]);
        this.headerRowViews.add(index, headerView);
        int row = this.firstRow;
        for (List<View> cellRow : this.cellRows) {
            cellRow.add(index, this.obtainCellView(row, column,
                    this.columnWidths[column + 1], this.rowHeights[row + 1]));
            row++;
        }
    }

    /**
     * Adds the column just right of the last visible one, at the end of each list.
     */
    private void appendColumn() {
        int column = this.firstColumn + this.headerRowViews.size();
        this.insertColumn(column, this.headerRowViews.size());
    }

    /**
     * Positions a shadow strip and adds it on top of all children. onLayout adds all four before
     * any cell, so attachCellView's offsets from the end of the child list land below them.
     */
    private void layoutShadow(ImageView shadowView, int left,
                              int top, int right, int bottom) {
        shadowView.layout(left, top, right, bottom);
        this.addView(shadowView);
    }

    /**
     * Keeps the drawing order as cells, then headers, then corner, then the four shadows, because
     * later children draw over earlier ones. The corner goes just below the shadows, headers just
     * below the corner and data cells at the bottom, so headers cover scrolled cells. This needs
     * the four shadows already added, and for headers also the corner.
     */
    private void attachCellView(View cellView, int row, int column) {
        if (row == -1 && column == -1) {
            this.addView(cellView, this.getChildCount() - 4);
        } else if (row != -1 && column != -1) {
            this.addView(cellView, 0);
        } else {
            this.addView(cellView, this.getChildCount() - 5);
        }

    }

    /**
     * Creates the row above firstRow at index 0; scrollBy then decrements firstRow.
     */
    private void prependRow() {
        int row = this.firstRow - 1;
        this.insertRow(row, 0);
    }

    /**
     * Creates a header view and a full row of cell views, one for each column from firstColumn
     * across the visible width, and inserts them at position index.
     */
    private void insertRow(int row, int index) {
        View headerView = this.obtainCellView(row, -1,
                this.columnWidths[0], this.rowHeights[row + 1]);
        this.headerColumnViews.add(index, headerView);
        List<View> cellRow = new ArrayList<View>();

        int end = this.firstColumn + this.headerRowViews.size();
        for (int column = this.firstColumn; column < end; column++) {
            cellRow.add(this.obtainCellView(row, column,
                    this.columnWidths[column + 1], this.rowHeights[row + 1]));
        }

        this.cellRows.add(index, cellRow);
    }

    /**
     * Converts scroll offsets that reach beyond the first column or row into a new first index
     * plus a smaller offset, so onLayout can start filling from the right item; onLayout runs it
     * after clampScrolls.
     */
    private void realignScroll() {
        int[] realignedX = this.resolveScroll(this.scrollX,
                this.firstColumn, this.columnWidths);
        this.scrollX = realignedX[0];
        this.firstColumn = realignedX[1];
        int[] realignedY = this.resolveScroll(this.scrollY, this.firstRow,
                this.rowHeights);
        this.scrollY = realignedY[0];
        this.firstRow = realignedY[1];
    }

    /**
     * Returns {offset, index}. A positive offset skips items while the item is narrower than the
     * offset. For example, sizes {40, 100, 80, 120}, index 0 and offset 250 give 250 - 100 = 150
     * at index 1, then 150 - 80 = 70 at index 2. Since 120 >= 70 it stops, giving {70, 2}. An
     * offset equal to the size keeps that item.
     */
    private int[] resolveScroll(int scroll, int firstIndex, int[] sizes) {
        if (scroll > 0) {
            while (true) {
                int size = sizes[firstIndex + 1];
                if (size >= scroll) {
                    break;
                }

                scroll -= size;
                ++firstIndex;
            }
        } else if (scroll < 0) {
            // A negative offset steps back one item at a time; sizes[firstIndex] is the width of
            // item firstIndex - 1 because of the header slot. With sizes {40, 100, 80, 120}, index
            // 2 and offset -30, the result is -30 + 80 = 50 at index 1.
            while (scroll < 0) {
                scroll += sizes[firstIndex];
                --firstIndex;
            }
        }

        int[] resolved = new int[]{scroll, firstIndex};
        return resolved;
    }

    /**
     * Highlights a picked cell for 150 ms in formula mode. The view is looked up again when the
     * delay ends, so the colour is reset on whatever view the grid holds for that cell at that
     * time (none once the cell has scrolled out of view).
     */
    private void flashCell(final int row, final int column) {
        // Header taps are not highlighted; onCellClick already ignores them in formula mode.
        if (row != -1 && column != -1) {
            View cell = this.cellViewGrid.get(1 + row, 1 + column);
            cell.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.grid_picked_cell));
            // The Handler is bound to the looper of the calling thread, which is the UI thread for
            // click callbacks, so the reset runs there.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    View cell = TableFixHeaders.this.cellViewGrid
                            .get(1 + row, 1 + column);
                    if (cell != null) {
                        cell.setBackgroundColor(
                                ContextCompat.getColor(context, R.color.grid_cell_background));
                    }
                }
            }, 150L);
        }

    }

    /**
     * Leaves formula mode without touching the editor text, so a completed formula remains for
     * saveCell; cancelEdit is the variant that restores the old text.
     */
    private void resetEditState() {
        this.defaultToolbar.setVisibility(View.VISIBLE);
        this.editToolbar.setVisibility(GONE);
        this.cellEditor.setEnabled(true);
        this.formulaMode = false;
        this.awaitingSecondCell = false;
        this.formulaType = -1;
        this.firstValue = "";
        this.secondValue = "";
        this.thirdValue = "";
    }

    /**
     * Marks each of the bold, underline and italic buttons as on only when the adapter reports its
     * flag on every selected cell. The flags are 1, 2 and 4, the same values the buttons toggle.
     * The method also sets hasSelection.
     */
    private void refreshStyleButtons() {
        hasSelection = true;
        if (adapter.allHaveStyle((short) 1)) {
            TableFixHeaders.this.boldButton.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.style_button_on));
        } else {
            TableFixHeaders.this.boldButton.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.style_button_off));
        }
        if (adapter.allHaveStyle((short) 2)) {
            TableFixHeaders.this.underlineButton.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.style_button_on));
        } else {
            TableFixHeaders.this.underlineButton.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.style_button_off));
        }
        if (adapter.allHaveStyle((short) 4)) {
            TableFixHeaders.this.italicButton.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.style_button_on));
        } else {
            TableFixHeaders.this.italicButton.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.style_button_off));
        }
    }

    /**
     * Builds a view sized to the given rectangle and places it there at once; used by onLayout and
     * by code that refreshes one cell at its current bounds.
     */
    private View placeCell(int row, int column, int left,
                           int top, int right, int bottom) {
        View cellView = this.obtainCellView(row, column, right - left,
                bottom - top);
        cellView.layout(left, top, right, bottom);
        return cellView;
    }

    /**
     * Hides the two other panels and shows visiblePanel. The soft keyboard is hidden only when a
     * row or column panel is newly shown; if the target is already visible, nothing else changes.
     * All three panels must be set, because each is dereferenced.
     */
    private void showOnlyPanel(Object visiblePanel) {
        Object[] panels = {editPanel, rowOptionsPanel, columnOptionsPanel};

        for (Object panel1 : panels) {
            if (!panel1.equals(visiblePanel)) {
                View panel = (View) panel1;
                if (panel.getVisibility() != View.GONE) {
                    panel.setVisibility(View.GONE);
                }
            }
        }
        View targetPanel = (View) visiblePanel;
        if (targetPanel.getVisibility() != View.VISIBLE) {
            targetPanel.setVisibility(View.VISIBLE);
            if (visiblePanel != editPanel) {
                editPanel.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(targetPanel.getWindowToken(), 0);
            }
        }
    }

    /**
     * Gets a view for a cell or header from the adapter, reusing a pooled view of the same type,
     * except that type -1 never takes one. The tags set here are read back by the click handlers,
     * drawChild and removeView. The view replaces any earlier entry at its grid slot, and click
     * listeners are attached afresh, including on reused views.
     */
    private View obtainCellView(int row, int column, int width, int height) {
        int cellType = this.adapter.getSelectionType(row, column);
        View recycledView = cellType == -1 ? null : this.viewPool.take(cellType);
        View cellView = this.adapter.getView(row, column, recycledView, this);
        cellView.setTag(R.id.tag_view_type, Integer.valueOf(cellType));
        cellView.setTag(R.id.tag_row, Integer.valueOf(row));
        cellView.setTag(R.id.tag_column, Integer.valueOf(column));
        // Exact measure specs make the view take the grid's size regardless of its content.
        cellView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        attachCellView(cellView, row, column);

        cellViewGrid.put(1 + row, 1 + column, cellView);
        cellView.setClickable(true);

        cellView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                TableFixHeaders.this.onCellClick(v);

            }
        });

        cellView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                TableFixHeaders.this.onCellLongClick(v);
                return true;
            }
        });
        return cellView;

    }

    /**
     * Handles a tap. The corner does nothing. Headers select their whole row or column and open an
     * options panel. Data cells become the anchor and load their text into the editor, or in
     * formula mode become formula arguments.
     */
    private void onCellClick(View cellView) {
        int row = Integer.valueOf(((Integer) cellView.getTag(R.id.tag_row))
                .intValue());
        int column = Integer.valueOf(((Integer) cellView
                .getTag(R.id.tag_column)).intValue());

        if (row == -1 && column == -1) {
            return;
        }

        // While picking cells for a formula only regular cells react
        if (formulaMode && (row == -1 || column == -1)) {
            return;
        }

        // Outside formula mode, the tapped cell or header becomes a one-cell selection. In formula
        // mode the selection is left alone, so saveCell still writes to the cell where the formula
        // began.
        if (!formulaMode) {
            setSelection(row, column, row, column);
        } else {
            flashCell(row, column);
        }

        if (row > -1 && column > -1) {
            ((SpreadsheetEdit) this.context).onCellSelected();

            showOnlyPanel(this.editPanel);

            if (hasSelection) {
                refreshStyleButtons();
            }

            if (formulaMode) {
                // Picking the second cell completes the formula, leaves formula mode and saves it
                // to the anchor; setText also runs the editor's TextWatcher, which saves the same
                // text.
                if (awaitingSecondCell) {
                    // getting second cell
                    secondValue = AppUtils.cellName(row, column);
                    cellEditor.setText(dataModel
                            .buildFunctionFormula(formulaType, firstValue,
                                    secondValue, thirdValue));
                    resetEditState();
                    saveCell(cellEditor.getText().toString());

                } else {
                    // getting first cell
                    firstValue = AppUtils.cellName(row, column);
                    cellEditor.setText(dataModel
                            .buildFunctionFormula(formulaType, firstValue,
                                    secondValue, thirdValue));
                    // After the first pick, the editor already shows the partial formula and the
                    // TextWatcher has saved it; this flag makes the next tap finish the formula.
                    awaitingSecondCell = true;
                    formulaLabel.setText(FormulaEvaluator.functionNames[formulaType] + ": " + "Select the next cell");
                }
            } else {
                // Loading the cell text also fires the TextWatcher, so the unchanged text is
                // written back and the view re-created before the history begins a new edit.
                cellEditor.setText(this.adapter.getCellText(row, column));
                cellEditor.requestFocus();

                history.beginEdit();

            }
            // Puts the caret after the last character.
            cellEditor.setSelection(cellEditor.getText().length());

            return;

        } else if (row == -1) {
            showOnlyPanel(this.rowOptionsPanel);

            if (hasSelection) {
                stopSelecting();
            }

            ((SpreadsheetEdit) this.context).selectionCleared = false;
            ((SpreadsheetEdit) this.context).showSelectionMenu();

            return;
        } else if (column == -1) {
            showOnlyPanel(this.columnOptionsPanel);

            if (hasSelection) {
                stopSelecting();
            }

            ((SpreadsheetEdit) this.context).selectionCleared = false;
            ((SpreadsheetEdit) this.context).showSelectionMenu();

            return;
        }

    }

    /**
     * Extends the selection from the existing anchor to the long-pressed data cell. For example,
     * anchor (2, 1) and a press on (5, 3) select rows 2 to 5 and columns 1 to 3. Nothing happens
     * without an anchor, in formula mode or on headers.
     */
    private void onCellLongClick(View cellView) {

        if (selectionStartRow == -2 || selectionStartColumn == -2) {
            return;
        }
        if (formulaMode) {
            return;
        }

        int row = Integer.valueOf(((Integer) cellView.getTag(R.id.tag_row))
                .intValue());
        int column = Integer.valueOf(((Integer) cellView
                .getTag(R.id.tag_column)).intValue());

        if (row == -1 || column == -1) {
            return;
        }

        setSelection(selectionStartRow, selectionStartColumn, row, column);

    }

    /**
     * Replaces a visible cell's view with a freshly obtained one at the same bounds. This drops
     * colouring applied directly to the old view and shows the adapter's current content; cells
     * without a view are skipped.
     */
    private void relayoutCell(int row, int column) {
        if (this.cellViewGrid.get(1 + row, 1 + column) != null) {
            int left = this.cellViewGrid.get(1 + row, 1 + column).getLeft();
            int right = this.cellViewGrid.get(1 + row, 1 + column).getRight();
            int top = this.cellViewGrid.get(1 + row, 1 + column).getTop();
            int bottom = this.cellViewGrid.get(1 + row, 1 + column).getBottom();
            // removeView returns the old view to the pool and clears its grid slot before
            // placeCell fills the slot again.
            this.removeView(this.cellViewGrid.get(1 + row, 1 + column));

            this.placeCell(row, column, left, top, right, bottom);
        }

    }

    /**
     * Refreshes each visible view inside a data-cell selection; selections involving a header are
     * ignored. Corners are ordered first, so start (5, 3) and end (2, 1) cover rows 2 to 5 and
     * columns 1 to 3.
     */
    private void relayoutSelection() {
        if (this.selectionStartRow > -1 && this.selectionStartColumn > -1 && this.selectionEndRow > -1 && this.selectionEndColumn > -1) {
            int startX;
            int endX;
            if (this.selectionStartRow > this.selectionEndRow) {
                startX = this.selectionEndRow;
                endX = this.selectionStartRow;
            } else {
                startX = this.selectionStartRow;
                endX = this.selectionEndRow;
            }

            int startY;
            int endY;
            if (this.selectionStartColumn > this.selectionEndColumn) {
                startY = this.selectionEndColumn;
                endY = this.selectionStartColumn;
            } else {
                startY = this.selectionStartColumn;
                endY = this.selectionEndColumn;
            }
            int rn = startX;

            while (rn <= endX) {
                for (int x = startY; x <= endY; ++x) {
                    this.relayoutCell(rn, x);
                }
                ++rn;
            }

        }
    }

    /**
     * Drops the bottom visible row.
     */
    private void removeLastRow() {
        int index = this.headerColumnViews.size() - 1;
        this.removeRow(index);
    }

    private void removeFirstColumn() {
        this.removeColumn(0);
    }

    /**
     * Removes the header view at position index and the view at the same position in every row
     * list; removeView returns them to the pool.
     */
    private void removeColumn(int index) {
        View headerView = this.headerRowViews.remove(index);
        this.removeView(headerView);

        for (List<View> cellRow : this.cellRows) {
            this.removeView(cellRow.remove(index));
        }

    }

    private void removeLastColumn() {
        this.removeColumn(this.headerRowViews.size() - 1);
    }

    private void removeFirstRow() {
        this.removeRow(0);
    }

    /**
     * Removes the header view and every cell view of the row at position index.
     */
    private void removeRow(int index) {
        View headerView = this.headerColumnViews.remove(index);
        this.removeView(headerView);

        for (View cellView : this.cellRows.remove(index)) {
            this.removeView(cellView);
        }

    }

    /**
     * Positions all held views from running edges that start at the header size minus the scroll
     * offset. With columnWidths[0] = 60, scrollX = 25 and firstColumn = 3, the first header spans
     * 35 to 35 + columnWidths[4]. The counter is incremented before indexing to account for the
     * header slot.
     */
    private void layoutCells() {
        int left = this.columnWidths[0] - this.scrollX;
        int column = this.firstColumn;
        for (View headerView : this.headerRowViews) {
            column++;
            int right = this.columnWidths[column] + left;
            headerView.layout(left, 0, right, this.rowHeights[0]);
            left = right;
        }

        int top = this.rowHeights[0] - this.scrollY;
        int row = this.firstRow;
        for (View headerView : this.headerColumnViews) {
            row++;
            int bottom = this.rowHeights[row] + top;
            headerView.layout(0, top, this.columnWidths[0], bottom);
            top = bottom;
        }

        // Cells use the same running edges as the headers, so each row lines up with its header
        // and each column with its header.
        int cellTop = this.rowHeights[0] - this.scrollY;
        int cellRowIndex = this.firstRow;
        for (List<View> cellRow : this.cellRows) {
            cellRowIndex++;
            int cellBottom = this.rowHeights[cellRowIndex] + cellTop;
            int cellLeft = this.columnWidths[0] - this.scrollX;
            int cellColumn = this.firstColumn;
            for (View cellView : cellRow) {
                cellColumn++;
                int cellRight = this.columnWidths[cellColumn] + cellLeft;
                cellView.layout(cellLeft, cellTop, cellRight, cellBottom);
                cellLeft = cellRight;
            }
            cellTop = cellBottom;
        }

        // The views were only moved, so a redraw is requested explicitly.
        this.invalidate();
    }

    /**
     * Forgets every view and removes all children, including the shadows; the grid map is replaced
     * rather than emptied.
     */
    private void clearCells() {
        this.cornerView = null;
        this.headerRowViews.clear();
        this.headerColumnViews.clear();
        this.cellRows.clear();
        this.cellViewGrid = new CellRefTable<View>();
        this.removeAllViews();
    }

    /**
     * Bottom edge of the last visible row in view coordinates. For example, header height 30,
     * three visible rows of 20 and scrollY 5 give 30 + 60 - 5 = 85.
     */
    private int getFilledHeight() {
        return this.rowHeights[0]
                + this.sumRange(this.rowHeights, 1 + this.firstRow,
                this.headerColumnViews.size()) - this.scrollY;
    }

    /**
     * Right edge of the last visible column, computed like getFilledHeight.
     */
    private int getFilledWidth() {
        return this.columnWidths[0]
                + this.sumRange(this.columnWidths, 1 + this.firstColumn,
                this.headerRowViews.size()) - this.scrollX;
    }

    /**
     * Largest absolute horizontal scroll: the total width including the header minus the viewport,
     * never below zero. The header is fixed, so the value is comparable with getActualScrollX,
     * which excludes it.
     */
    private int getMaxScrollX() {
        return Math.max(0, this.totalSize(this.columnWidths) - this.viewportWidth);
    }

    /**
     * Vertical counterpart of getMaxScrollX.
     */
    private int getMaxScrollY() {
        return Math.max(0, this.totalSize(this.rowHeights) - this.viewportHeight);
    }

    /**
     * Writes cellText to the anchor cell, then asks the formula helper for the reference of that
     * one-cell range and for the cells depending on it. The anchor and every visible dependent get
     * a fresh view at their current bounds, so recalculated values appear; cells out of view are
     * left to the next layout.
     */
    private void saveCell(String cellText) {
        AppLog.addLogMessage("Saving cell value " + selectionStartRow + "," + selectionStartColumn);
        this.adapter.setCellText(selectionStartRow, selectionStartColumn, cellText);
        ArrayList<CellRef> commonGridRangeRefs = dataModel.getCellRefsInRange(selectionStartRow, selectionStartColumn, selectionStartRow, selectionStartColumn);
        CellRef commonGridRNRef = commonGridRangeRefs.get(0);
        ArrayList<CellRef> dependents = dataModel.getDependents(commonGridRNRef);

        if (this.cellViewGrid.get(1 + selectionStartRow, 1 + selectionStartColumn) != null) {
            int left = this.cellViewGrid.get(1 + selectionStartRow, 1 + selectionStartColumn).getLeft();
            int right = this.cellViewGrid.get(1 + selectionStartRow, 1 + selectionStartColumn).getRight();
            int top = this.cellViewGrid.get(1 + selectionStartRow, 1 + selectionStartColumn).getTop();
            int bottom = this.cellViewGrid.get(1 + selectionStartRow, 1 + selectionStartColumn).getBottom();
            this.removeView(this.cellViewGrid.get(1 + selectionStartRow, 1 + selectionStartColumn));

            this.placeCell(selectionStartRow, selectionStartColumn, left, top, right, bottom);
        } else {
            AppLog.addLogMessage("Skipping explicit view change for saving");
        }

        if (dependents != null) {
            Iterator<CellRef> dependentIterator = dependents.iterator();

            while (dependentIterator.hasNext()) {
                CellRef dependent = dependentIterator.next();
                int dependentRow = dependent.row;
                int dependentColumn = dependent.col;
                // Dependents in header positions are skipped.
                if (dependentRow != -1 && dependentColumn != -1)
                    if (this.cellViewGrid.get(1 + dependentRow, 1 + dependentColumn) != null) {
                        int left = this.cellViewGrid.get(1 + dependentRow, 1 + dependentColumn).getLeft();
                        int right = this.cellViewGrid.get(1 + dependentRow, 1 + dependentColumn).getRight();
                        int top = this.cellViewGrid.get(1 + dependentRow, 1 + dependentColumn).getTop();
                        int bottom = this.cellViewGrid.get(1 + dependentRow, 1 + dependentColumn).getBottom();
                        this.removeView(this.cellViewGrid.get(1 + dependentRow, 1 + dependentColumn));

                        this.placeCell(dependentRow, dependentColumn, left, top, right, bottom);
                    } else {
                        AppLog.addLogMessage("Skipping explicit view change for saving");
                    }
            }
        }

    }

    /**
     * Limits an offset relative to firstIndex. A negative offset can go back at most over all
     * items before firstIndex. A positive one can go at most until the items from firstIndex on,
     * plus the header, end at the viewport edge. With sizes {40, 100, 80, 120}, index 1 and
     * viewport 200: 80 + 120 + 40 = 240, so 70 becomes 40. With index 2, -250 becomes -180.
     */
    private int clampScroll(int scroll, int firstIndex, int[] sizes,
                            int viewportSize) {
        if (scroll < 0) {
            scroll = Math.max(scroll, -this.sumRange(sizes, 1, firstIndex));
        } else if (scroll > 0) {
            int filledSize = this.sumRange(sizes, 1 + firstIndex,
                    sizes.length - 1 - firstIndex) + sizes[0];
            scroll = Math.min(scroll, Math.max(0, filledSize - viewportSize));
        }

        return scroll;
    }

    /**
     * Applies clampScroll to both axes with the current first indices and viewport.
     */
    private void clampScrolls() {
        this.scrollX = this.clampScroll(this.scrollX, this.firstColumn,
                this.columnWidths, this.viewportWidth);
        this.scrollY = this.clampScroll(this.scrollY, this.firstRow,
                this.rowHeights, this.viewportHeight);
    }

    /**
     * Replaces the selection. The old one is cleared internally, the corners are stored and passed
     * to the adapter, and the sort and formula buttons are reset before the new area is coloured.
     * A header selection colours its header and visible cells and loads the size seek bar; a data
     * rectangle colours its visible cells. The context then shows the selection menu.
     */
    private void setSelection(int startRow, int startColumn, int endRow, int endColumn) {

        clearSelection(true);

        selectionStartRow = startRow;
        selectionStartColumn = startColumn;
        selectionEndRow = endRow;
        selectionEndColumn = endColumn;

        adapter.setSelection(startRow, startColumn, endRow, endColumn);

        // Defaults are sort hidden and formula shown; the rectangle branch may change both.
        sortButton.setVisibility(GONE);
        formulaButton.setVisibility(VISIBLE);

        // Whole-column selection; it only acts when the column's header view is visible.
        if (startRow == -1) {
            int gridColumn = startColumn + 1;

            if (this.cellViewGrid.get(0, gridColumn) != null) {
                history.endEdit();

                int row;
                int cellViewGridRowCount = this.cellViewGrid.getRowCount();
                this.cellViewGrid
                        .get(0, gridColumn)
                        .setBackgroundColor(
                                ContextCompat.getColor(context, R.color.grid_picked_header));

                // Grid rows start at 1 because grid row 0 is the header row.
                for (row = 1; row < cellViewGridRowCount; ++row) {
                    if (this.cellViewGrid.get(row, gridColumn) != null) {
                        View cellView2 = this.cellViewGrid.get(row, gridColumn);
                        TextView ltv2 = (TextView) cellView2
                                .findViewById(android.R.id.text1);

                        cellView2.setBackgroundColor(
                                ContextCompat.getColor(context, R.color.grid_picked_cell));
                        ltv2.setTextColor(
                                ContextCompat.getColor(context, R.color.grid_picked_text));

                    }

                }

                // setProgress notifies the seek bar listener installed in setHeaderViews when the
                // value changes. That listener does not check fromUser, so it writes the width
                // back and requests a layout.
                columnSeekBar.setProgress(adapter.getColumnWidthSetting(startColumn));
            }

        } else if (startColumn == -1) {

            // Whole-row selection, following the same steps along grid row startRow + 1.
            int gridRow = startRow + 1;

            if (this.cellViewGrid.get(gridRow, 0) != null) {
                history.endEdit();

                int column;
                int cellViewGridColumnCount = this.cellViewGrid.getColumnCount(gridRow);
                this.cellViewGrid
                        .get(gridRow, 0)
                        .setBackgroundColor(
                                ContextCompat.getColor(context, R.color.grid_picked_header));

                for (column = 1; column < cellViewGridColumnCount; ++column) {
                    if (this.cellViewGrid.get(gridRow, column) != null) {
                        View cellView2 = this.cellViewGrid.get(gridRow, column);
                        TextView ltv2 = (TextView) cellView2
                                .findViewById(android.R.id.text1);

                        cellView2.setBackgroundColor(
                                ContextCompat.getColor(context, R.color.grid_picked_cell));
                        ltv2.setTextColor(
                                ContextCompat.getColor(context, R.color.grid_picked_text));

                    }

                }

                rowSeekBar.setProgress(adapter.getRowHeightSetting(startRow));
            }

        } else {

            // Data rectangle: the corners are ordered, so any two opposite corners work.
            if (startRow > -1 && startColumn > -1 && endRow > -1 && endColumn > -1) {
                int firstRow;
                int lastRow;

                if (startRow > endRow) {
                    firstRow = endRow;
                    lastRow = startRow;
                } else {
                    firstRow = startRow;
                    lastRow = endRow;
                }

                int firstColumn;
                int lastColumn;

                if (startColumn > endColumn) {
                    firstColumn = endColumn;
                    lastColumn = startColumn;
                } else {
                    firstColumn = startColumn;
                    lastColumn = endColumn;
                }

                int row1 = firstRow;

                while (row1 <= lastRow) {
                    for (int col1 = firstColumn; col1 <= lastColumn; ++col1) {
                        if (this.cellViewGrid.get(1 + row1, 1 + col1) != null) {
                            View cellView2 = this.cellViewGrid.get(1 + row1, 1 + col1);
                            TextView ltv2 = (TextView) cellView2
                                    .findViewById(android.R.id.text1);

                            cellView2.setBackgroundColor(
                                    ContextCompat.getColor(context, R.color.grid_picked_cell));
                            ltv2.setTextColor(
                                    ContextCompat.getColor(context, R.color.grid_picked_text));

                        }
                    }

                    ++row1;
                }

                // Formulas take exactly one cell, so any multi-cell range hides the formula
                // button.
                if ((Math.abs(endRow - startRow) > 0 || Math.abs(endColumn - startColumn) > 0)) {
                    formulaButton.setVisibility(View.GONE);
                }

                // Sorting is offered only for a range inside one column spanning more than one
                // row, for example (2, 1) to (5, 1).
                if (Math.abs(endRow - startRow) > 0 && startColumn == endColumn) {
                    sortButton.setVisibility(View.VISIBLE);
                }

            }

        }

        ((SpreadsheetEdit) context).selectionCleared = false;
        ((SpreadsheetEdit) context).showSelectionMenu();
    }

    /**
     * Sets a shadow's opacity, where 0 hides it and 1 shows it fully.
     */
    private void setShadowAlpha(ImageView shadowView, float alpha) {
        shadowView.setAlpha(alpha);
    }

    /**
     * Scales each shadow's opacity by the distance it stands for: scrolled from the left, scrolled
     * from the top, remaining to the right and remaining to the bottom. With shadowSize 8, a
     * distance of 4 gives 0.5, and 8 or more gives 1. The bottom shadow stays hidden while
     * hasSelection is set.
     */
    private void updateShadows() {
        int[] actualScrolls = new int[]{this.getActualScrollX(),
                this.getActualScrollY(),
                this.getMaxScrollX() - this.getActualScrollX(),
                this.getMaxScrollY() - this.getActualScrollY()};

        for (int i = 0; i < this.shadowViews.length; ++i) {
            if (i == 3 && this.hasSelection)
                this.setShadowAlpha(this.shadowViews[i], 0);
            else
                this.setShadowAlpha(this.shadowViews[i], Math.min(
                        actualScrolls[i] / (float) this.shadowSize, 1.0F));
        }

    }

    /**
     * Enters formula mode for the given type. It saves the anchor's current text for cancelEdit,
     * swaps in the edit toolbar, disables typing and shows the formula with the arguments set so
     * far (only thirdValue for formula 9). The saved text is read before setText, whose
     * TextWatcher overwrites the cell.
     */
    private void startFormula(byte type) {
        savedCellText = adapter.getCellText(selectionStartRow, selectionStartColumn);
        defaultToolbar.setVisibility(View.GONE);
        editToolbar.setVisibility(View.VISIBLE);
        cellEditor.setEnabled(false);
        formulaMode = true;
        awaitingSecondCell = false;
        formulaType = type;
        cellEditor.setText(dataModel.buildFunctionFormula(formulaType, firstValue, secondValue, thirdValue));
    }

    /**
     * Sum of all entries, header slot included.
     */
    private int totalSize(int[] array) {
        return this.sumRange(array, 0, array.length);
    }

    /**
     * Sums count entries from start, and a count of zero gives 0. For example, sumRange({40, 100,
     * 80}, 1, 2) = 180.
     */
    private int sumRange(int[] array, int start, int count) {
        int sum = 0;

        for (int i = start; i < start + count; ++i) {
            sum += array[i];
        }

        return sum;
    }

    /**
     * Calls ensureCell for every cell of a data-cell rectangle before a formatting change;
     * selections involving headers are skipped.
     */
    private void clearSelectionValues() {
        if (this.selectionStartRow > -1 && this.selectionStartColumn > -1 && this.selectionEndRow > -1 && this.selectionEndColumn > -1) {
            int startX;
            int endX;
            if (this.selectionStartRow > this.selectionEndRow) {
                startX = this.selectionEndRow;
                endX = this.selectionStartRow;
            } else {
                startX = this.selectionStartRow;
                endX = this.selectionEndRow;
            }

            int startY;
            int endY;
            if (this.selectionStartColumn > this.selectionEndColumn) {
                startY = this.selectionEndColumn;
                endY = this.selectionStartColumn;
            } else {
                startY = this.selectionStartColumn;
                endY = this.selectionEndColumn;
            }

            for (int rn = startX; rn <= endX; ++rn) {
                for (int x = startY; x <= endY; ++x) {
                    this.adapter.ensureCell(rn, x);
                }
            }

        }
    }

    /**
     * Leaves formula mode and restores the editor text saved by startFormula; through the
     * TextWatcher that text is written back to the anchor cell.
     */
    public void cancelEdit() {
        defaultToolbar.setVisibility(View.VISIBLE);
        editToolbar.setVisibility(View.GONE);
        cellEditor.setEnabled(true);
        cellEditor.setText(savedCellText);
        formulaMode = false;
        awaitingSecondCell = false;
        formulaType = -1;
        firstValue = "";
        secondValue = "";
        thirdValue = "";
    }

    /**
     * Any selection counts, including a whole row or column marked with -1; only the -2 marker
     * means none.
     */
    public boolean isSelectionValid() {

        if ((selectionStartRow != -2 && selectionEndRow != -2 && selectionStartColumn != -2
                && selectionEndColumn != -2)) {
            return true;
        }

        return false;

    }

    /**
     * Ends selecting mode: the bottom shadow gets its saved alpha back, the default toolbar slides
     * away if shown and the editor takes focus.
     */
    public void stopSelecting() {

        hasSelection = false;

        setShadowAlpha(shadowViews[3], savedAlpha);

        if (defaultToolbar.getVisibility() == View.VISIBLE) {
            defaultToolbar.setVisibility(View.GONE);
            Animation slideDown = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.slide_down);
            defaultToolbar.startAnimation(slideDown);
        }

        cellEditor.requestFocus();
    }

    /**
     * Hides all three panels unconditionally and calls onPanelsHidden on the context.
     */
    public void hideAllPanels() {
        Object[] panels = {editPanel, rowOptionsPanel, columnOptionsPanel};

        for (Object panel1 : panels) {
            View panel = (View) panel1;
            panel.setVisibility(View.GONE);
        }
        ((SpreadsheetEdit) context).onPanelsHidden();
    }

    /**
     * Reselects the area of the next redo step and applies it. The history returns {startRow,
     * endRow, startColumn, endColumn}, the same order recordEdit receives, so the values are
     * swapped into setSelection's order. An empty array means there is nothing to redo.
     */
    public void redo() {
        int selectionData[] = history.peekRedo();

        if (selectionData.length == 0) {
            AppLog.addLogMessage("Got empty redo");
            return;
        }

        setSelection(selectionData[0], selectionData[2], selectionData[1], selectionData[3]);

        // For one cell, the editor is loaded first and its TextWatcher saves the current text.
        // Then popRedo applies the change and relayoutSelection refreshes the views.
        if (selectionData[0] == selectionData[1] && selectionData[2] == selectionData[3]) {
            AppLog.addLogMessage("Setting text before redo - " + adapter.getCellText(selectionData[0], selectionData[2]));
            cellEditor.setText(adapter.getCellText(selectionData[0], selectionData[2]));
        }

        history.popRedo();

        relayoutSelection();

        ((SpreadsheetEdit) context).onSheetChanged();

        AppLog.addLogMessage("After undo - " + cellEditor.getText().toString());
    }

    /**
     * Clips scrolled views so they never draw over the fixed headers. Top-row headers stay right
     * of the header column, left headers stay below the header row, and data cells stay clear of
     * both. The corner and views without a row tag, such as the shadows, draw unclipped.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        Integer row = (Integer) child.getTag(R.id.tag_row);
        Integer column = (Integer) child.getTag(R.id.tag_column);
        if (row != null && (row != -1 || column != -1)) {
            canvas.save();
            if (row == -1) {
                canvas.clipRect(this.columnWidths[0], 0, canvas.getWidth(),
                        canvas.getHeight());
            } else if (column == -1) {
                canvas.clipRect(0, this.rowHeights[0], canvas.getWidth(),
                        canvas.getHeight());
            } else {
                canvas.clipRect(this.columnWidths[0], this.rowHeights[0],
                        canvas.getWidth(), canvas.getHeight());
            }

            boolean drawn = super.drawChild(canvas, child, drawingTime);
            canvas.restore();
            return drawn;
        } else {
            return super.drawChild(canvas, child, drawingTime);
        }
    }

    /**
     * Absolute horizontal scroll: the widths of all columns before firstColumn plus the offset.
     * For example, columns 0 and 1 of widths 100 and 80 with scrollX 30 give 210.
     */
    public int getActualScrollX() {
        return this.scrollX
                + this.sumRange(this.columnWidths, 1, this.firstColumn);
    }

    /**
     * Absolute vertical scroll, computed the same way from rowHeights.
     */
    public int getActualScrollY() {
        return this.scrollY + this.sumRange(this.rowHeights, 1, this.firstRow);
    }

    public SpreadsheetAdapter getAdapter() {
        return this.adapter;
    }

    /**
     * Enters selecting mode. It returns early only when the anchor is a header (-1), not when
     * there is no selection (-2). It asks the context to hide the keyboard, saves and hides the
     * bottom shadow, refreshes the style buttons and slides the default toolbar in if it was
     * hidden.
     */
    public void startSelecting() {
        if (selectionStartRow == -1 || selectionStartColumn == -1) {
            return;
        }
        hasSelection = true;

        ((SpreadsheetEdit) this.context).hideKeyboard(cellEditor);

        savedAlpha = shadowViews[3].getAlpha();
        setShadowAlpha(shadowViews[3], 0);

        refreshStyleButtons();

        if (defaultToolbar.getVisibility() != View.VISIBLE) {
            defaultToolbar.setVisibility(View.VISIBLE);
            Animation slideUp = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.slide_up);
            defaultToolbar.startAnimation(slideUp);
        }

    }

    /**
     * Receives a colour picked in a ColorPickerDialog opened by the colour buttons: option 1 sets
     * the text colour and option 2 the background colour of the selection. The adapter's colours
     * are read before and after the change and recorded with edit codes 4 and 5. The corners are
     * passed as startRow, endRow, startColumn, endColumn.
     */
    @Override
    public void onColorSelected(byte color, int option) {
        if (option == 1) {
            String stringColor = AppUtils.colorOrDefault(color, "#222222");

            String[] wStyle = adapter.getTextColors();

            adapter.setTextColor(stringColor);

            String[] aStyle = adapter.getTextColors();

            history.recordEdit(selectionStartRow, selectionEndRow, selectionStartColumn,
                    selectionEndColumn, wStyle, aStyle, (byte) 4);

            ((SpreadsheetEdit) context).onSheetChanged();

            if (hasSelection) {
                refreshStyleButtons();
            }

        } else if (option == 2) {
            String[] bStyle = adapter.getBackgroundColors();

            String stringColor = AppUtils.colorOrDefault(color, "#ffffff");

            adapter.setBackgroundColor(stringColor);

            String[] aStyle = adapter.getBackgroundColors();

            history.recordEdit(selectionStartRow, selectionEndRow, selectionStartColumn,
                    selectionEndColumn, bStyle, aStyle, (byte) 5);

            ((SpreadsheetEdit) context).onSheetChanged();

            if (hasSelection) {
                refreshStyleButtons();
            }

        }

    }

    /**
     * Lets taps reach the cell views but takes the gesture once the finger has moved more than
     * touchSlop on either axis. The down position is recorded here because onTouchEvent does not
     * see the down of a gesture it takes over, and its first move needs a start point.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.touchX = (int) event.getRawX();
                this.touchY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaX = Math.abs(this.touchX - (int) event.getRawX());
                int deltaY = Math.abs(this.touchY - (int) event.getRawY());
                if (deltaX > this.touchSlop || deltaY > this.touchSlop) {
                    return true;
                }
        }

        return false;
    }

    /**
     * Full rebuild, run only when needsLayout is set or the bounds changed. It clears all
     * children, re-adds the shadows, places the corner and resolves the stored scroll into a first
     * index and offset. It then fills headers and cells up to the viewport edge or the last row or
     * column. With no adapter, everything is removed and nothing is placed.
     */
    @Override
    @SuppressLint("DrawAllocation")
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (this.needsLayout || changed) {
            this.needsLayout = false;
            this.clearCells();
            if (this.adapter != null) {
                this.viewportWidth = right - left;
                this.viewportHeight = bottom - top;
                // The filled area is the smaller of the viewport and the whole sheet, so the
                // shadows hug a sheet smaller than the view.
                int filledWidth = Math.min(this.viewportWidth,
                        this.totalSize(this.columnWidths));
                int filledHeight = Math.min(this.viewportHeight,
                        this.totalSize(this.rowHeights));
                this.layoutShadow(this.shadowViews[0], this.columnWidths[0], 0,
                        this.columnWidths[0] + this.shadowSize, filledHeight);
                this.layoutShadow(this.shadowViews[1], 0, this.rowHeights[0],
                        filledWidth, this.rowHeights[0] + this.shadowSize);
                this.layoutShadow(this.shadowViews[2], filledWidth - this.shadowSize,
                        0, filledWidth, filledHeight);
                this.layoutShadow(this.shadowViews[3], 0,
                        filledHeight - this.shadowSize, filledWidth, filledHeight);
                this.cornerView = this.placeCell(-1, -1, 0, 0,
                        this.columnWidths[0], this.rowHeights[0]);
                // Clamping before realigning turns a scroll of Integer.MAX_VALUE set by onMeasure
                // into the largest allowed scroll, and then into the matching first index.
                this.clampScrolls();
                this.realignScroll();

                int headerLeft = this.columnWidths[0] - this.scrollX;
                for (int column = this.firstColumn; column < this.columnCount
                        && headerLeft < this.viewportWidth; column++) {
                    int headerRight = headerLeft + this.columnWidths[column + 1];
                    this.headerRowViews.add(this.placeCell(-1, column, headerLeft, 0,
                            headerRight, this.rowHeights[0]));
                    headerLeft = headerRight;
                }

                int headerTop = this.rowHeights[0] - this.scrollY;
                for (int row = this.firstRow; row < this.rowCount
                        && headerTop < this.viewportHeight; row++) {
                    int headerBottom = headerTop + this.rowHeights[row + 1];
                    this.headerColumnViews.add(this.placeCell(row, -1, 0, headerTop,
                            this.columnWidths[0], headerBottom));
                    headerTop = headerBottom;
                }

                int cellTop = this.rowHeights[0] - this.scrollY;
                for (int row = this.firstRow; row < this.rowCount
                        && cellTop < this.viewportHeight; row++) {
                    int cellBottom = cellTop + this.rowHeights[row + 1];
                    int cellLeft = this.columnWidths[0] - this.scrollX;
                    List<View> cellRow = new ArrayList<View>();
                    for (int column = this.firstColumn; column < this.columnCount
                            && cellLeft < this.viewportWidth; column++) {
                        int cellRight = this.columnWidths[column + 1] + cellLeft;
                        cellRow.add(this.placeCell(row, column, cellLeft, cellTop,
                                cellRight, cellBottom));
                        cellLeft = cellRight;
                    }
                    this.cellRows.add(cellRow);
                    cellTop = cellBottom;
                }

                this.updateShadows();
            }
        }
    }

    /**
     * Reads row and column counts and sizes from the adapter, with index -1 giving the header
     * sizes. It measures to the content size for UNSPECIFIED and to the smaller of content and
     * limit for AT_MOST. An exact width larger than the content stretches the columns, but the
     * height is never stretched. Without an adapter, an AT_MOST height or an UNSPECIFIED width
     * gives 0 by 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (this.adapter == null) {
            if (heightMode == MeasureSpec.AT_MOST
                    || widthMode == MeasureSpec.UNSPECIFIED) {
                widthSize = 0;
                heightSize = 0;
            }
        } else {
            this.rowCount = this.adapter.getMaxRows();
            this.columnCount = this.adapter.getMaxColumns();
            this.columnWidths = new int[this.columnCount + 1];

            int i;
            for (i = -1; i < this.columnCount; ++i) {
                // The array is freshly allocated and zero-filled, so += simply stores the
                // adapter's value.
                this.columnWidths[i + 1] += this.adapter.getColumnWidth(i);
            }

            this.rowHeights = new int[this.rowCount + 1];

            for (i = -1; i < this.rowCount; ++i) {
                this.rowHeights[i + 1] += this.adapter.getRowHeight(i);
            }

            int sum;
            if (widthMode == MeasureSpec.AT_MOST) {
                widthSize = Math.min(widthSize, this.totalSize(this.columnWidths));
            } else if (widthMode == MeasureSpec.UNSPECIFIED) {
                widthSize = this.totalSize(this.columnWidths);
            } else {
                sum = this.totalSize(this.columnWidths);
                if (sum < widthSize) {
                    // Stretch the columns to fill the available width
                    float scale = (float) widthSize / (float) sum;

                    for (int j = 1; j < this.columnWidths.length; ++j) {
                        this.columnWidths[j] = Math
                                .round(this.columnWidths[j] * scale);
                    }

                    // The header column takes whatever rounding leaves over, so the total matches
                    // exactly. For example, widths {40, 100, 100} in 300 pixels scale by 1.25 to
                    // 125 and 125, and the header gets 300 - 250 = 50.
                    this.columnWidths[0] = widthSize
                            - this.sumRange(this.columnWidths, 1,
                            this.columnWidths.length - 1);
                }
            }

            if (heightMode == MeasureSpec.AT_MOST) {
                heightSize = Math.min(heightSize, this.totalSize(this.rowHeights));
            } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                heightSize = this.totalSize(this.rowHeights);
            }
        }

        // If the first row no longer exists or the view is scrolled past the new maximum,
        // scrolling restarts at row 0 with an offset of Integer.MAX_VALUE, which onLayout clamps
        // and realigns into the last page. For example, row heights {30, 50, 50, 50, 50} in 120
        // pixels give a maximum of 110, so firstRow becomes 2 with scrollY 10.
        if (this.firstRow >= this.rowCount
                || this.getMaxScrollY() - this.getActualScrollY() < 0) {
            this.firstRow = 0;
            this.scrollY = Integer.MAX_VALUE;
        }

        // Same reset for columns.
        if (this.firstColumn >= this.columnCount
                || this.getMaxScrollX() - this.getActualScrollX() < 0) {
            this.firstColumn = 0;
            this.scrollX = Integer.MAX_VALUE;
        }

        this.setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Drags scroll by the finger's movement, opposite in sign: moving the finger left by 10 gives
     * dx = +10, revealing columns to the right. On release, a velocity in pixels per second,
     * capped at the maximum, starts a fling if either axis exceeds the minimum; otherwise the
     * tracker is recycled. A down stops a running fling. The method always returns true, so the
     * rest of the gesture is delivered here.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        }

        this.velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!this.flinger.isFlingFinished()) {
                    this.flinger.stopFling();
                }

                this.touchX = (int) event.getRawX();
                this.touchY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int rawX = (int) event.getRawX();
                int rawY = (int) event.getRawY();
                int dx = this.touchX - rawX;
                int dy = this.touchY - rawY;
                this.touchX = rawX;
                this.touchY = rawY;
                this.scrollBy(dx, dy);
                break;
            case MotionEvent.ACTION_UP:
                VelocityTracker velocityTracker = this.velocityTracker;
                velocityTracker.computeCurrentVelocity(1000, this.maxFlingVelocity);
                int vx = (int) velocityTracker.getXVelocity();
                int vy = (int) velocityTracker.getYVelocity();
                if (Math.abs(vx) > this.minFlingVelocity || Math.abs(vy) > this.minFlingVelocity) {
                    this.flinger.startFling(this.getActualScrollX(), this.getActualScrollY(), vx, vy, this.getMaxScrollX(), this.getMaxScrollY());
                } else if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }
        }

        return true;
    }

    /**
     * Every view removed through this method must carry the row, column and type tags set in
     * obtainCellView, because they are unboxed to int. Views of type -1 are neither returned to
     * the pool nor dropped from cellViewGrid. clearCells uses removeAllViews, which does not pass
     * through here, so the shadows never need tags; it starts an empty cellViewGrid itself.
     */
    @Override
    public void removeView(View view) {
        // The view is detached from this parent before being pooled, so a later addView of the
        // same view does not find it still attached.
        super.removeView(view);
        int row = (Integer) view.getTag(R.id.tag_row);
        int column = (Integer) view.getTag(R.id.tag_column);
        int type = (Integer) view.getTag(R.id.tag_view_type);
        if (type != -1) {
            this.viewPool.recycle(view, type);
            this.cellViewGrid.remove(1 + row, 1 + column);
        }
    }

    /**
     * Ends the selection if one exists. It clears the selection in the adapter, closes the open
     * history edit, restores header backgrounds and re-creates the affected visible cells from the
     * adapter to remove the colouring. Only when internal is false does it also switch the host to
     * its default menu. All four fields end at -2.
     */
    public void clearSelection(boolean internal) {
        if (this.selectionStartRow != -2 && this.selectionEndRow != -2 && this.selectionStartColumn != -2 && this.selectionEndColumn != -2) {
            this.adapter.clearSelection();
            this.history.endEdit();
            if (this.selectionStartRow == -1) {
                int gridRows = this.cellViewGrid.getRowCount();

                if (this.cellViewGrid.get(0, 1 + this.selectionStartColumn) != null) {
                    this.cellViewGrid
                            .get(0, 1 + this.selectionStartColumn)
                            .setBackgroundResource(R.drawable.header_cell_background);
                }

                // Grid row gridRow holds data row gridRow - 1; re-creating each visible cell in
                // the column removes the highlight.
                for (int gridRow = 1; gridRow < gridRows; ++gridRow) {
                    this.relayoutCell(gridRow - 1, this.selectionStartColumn);
                }
            } else if (this.selectionStartColumn == -1) {
                int gridColumns = this.cellViewGrid.getColumnCount(1 + this.selectionStartRow);

                if (this.cellViewGrid.get(1 + this.selectionStartRow, 0) != null) {
                    this.cellViewGrid
                            .get(1 + this.selectionStartRow, 0)
                            .setBackgroundResource(R.drawable.header_cell_background);
                }

                for (int gridColumn = 1; gridColumn < gridColumns; ++gridColumn) {
                    this.relayoutCell(this.selectionStartRow, gridColumn - 1);
                }
            } else if (this.selectionStartRow > -1 && this.selectionStartColumn > -1 && this.selectionEndRow > -1 && this.selectionEndColumn > -1) {
                int startX;
                int endX;
                if (this.selectionStartRow > this.selectionEndRow) {
                    startX = this.selectionEndRow;
                    endX = this.selectionStartRow;
                } else {
                    startX = this.selectionStartRow;
                    endX = this.selectionEndRow;
                }

                int startY;
                int endY;
                if (this.selectionStartColumn > this.selectionEndColumn) {
                    startY = this.selectionEndColumn;
                    endY = this.selectionStartColumn;
                } else {
                    startY = this.selectionStartColumn;
                    endY = this.selectionEndColumn;
                }

                int rn = startX;

                while (rn <= endX) {
                    for (int x = startY; x <= endY; ++x) {
                        this.relayoutCell(rn, x);
                    }
                    ++rn;
                }
            }

            if (!internal) {
                ((SpreadsheetEdit) this.context).selectionCleared = true;
                ((SpreadsheetEdit) this.context).showDefaultMenu();
            }

            this.selectionStartRow = -2;
            this.selectionEndRow = -2;
            this.selectionStartColumn = -2;
            this.selectionEndColumn = -2;
        }

    }

    /**
     * Moves by the deltas, drops views scrolled fully out of view and creates views for newly
     * exposed rows and columns, keeping firstColumn and firstRow in step with the lists. Before
     * the first layout, only the offsets are stored for onLayout to resolve. Views are
     * repositioned and the shadows updated at the end.
     */
    @Override
    public void scrollBy(int deltaX, int deltaY) {
        this.scrollX += deltaX;
        this.scrollY += deltaY;
        if (this.needsLayout) {
            return;
        }
        this.clampScrolls();
        if (this.scrollX > 0) {
            // A column is dropped only once the offset exceeds its whole width; an offset equal to
            // the width keeps it.
            while (this.columnWidths[1 + this.firstColumn] < this.scrollX) {
                // After a large jump the lists can already be empty, in which case only the index
                // and offset advance.
                if (!this.headerRowViews.isEmpty()) {
                    this.removeFirstColumn();
                }

                this.scrollX -= this.columnWidths[1 + this.firstColumn];
                ++this.firstColumn;
            }

            // Appends columns at the right until the last one reaches the viewport edge.
            while (this.getFilledWidth() < this.viewportWidth) {
                this.appendColumn();
            }
        } else if (this.scrollX < 0) {
            // Removes trailing columns as long as the rest still reaches the viewport edge;
            // columnWidths[firstColumn + size] is the width of the last visible column because of
            // the header slot.
            while (!this.headerRowViews.isEmpty()
                    && this.getFilledWidth()
                    - this.columnWidths[this.firstColumn
                    + this.headerRowViews.size()] >= this.viewportWidth) {
                this.removeLastColumn();
            }

            // With no columns left there is nothing to prepend to, so firstColumn just moves back
            // until the offset is non-negative and the columns are refilled from there.
            if (this.headerRowViews.isEmpty()) {
                while (this.scrollX < 0) {
                    // columnWidths[firstColumn] is the width of column firstColumn - 1, read
                    // before the decrement.
                    this.scrollX += this.columnWidths[this
                            .firstColumn--];
                }

                while (this.getFilledWidth() < this.viewportWidth) {
                    this.appendColumn();
                }
            } else {
                // Each step creates the column to the left and adds its width to the offset. For
                // example, firstColumn 3, scrollX -30 and column 2 of width 80 give firstColumn 2
                // and scrollX 50.
                while (this.scrollX < 0) {
                    this.prependColumn();
                    this.scrollX += this.columnWidths[this.firstColumn--];
                }
            }
        }

        // Rows follow the same steps as columns, using rowHeights, headerColumnViews, appendRow
        // and prependRow.
        if (this.scrollY > 0) {
            while (this.rowHeights[1 + this.firstRow] < this.scrollY) {
                if (!this.headerColumnViews.isEmpty()) {
                    this.removeFirstRow();
                }

                this.scrollY -= this.rowHeights[1 + this.firstRow];
                ++this.firstRow;
            }

            while (this.getFilledHeight() < this.viewportHeight) {
                this.appendRow();
            }
        } else if (this.scrollY < 0) {
            while (!this.headerColumnViews.isEmpty()
                    && this.getFilledHeight()
                    - this.rowHeights[this.firstRow
                    + this.headerColumnViews.size()] >= this.viewportHeight) {
                this.removeLastRow();
            }

            if (this.headerColumnViews.isEmpty()) {
                while (this.scrollY < 0) {
                    this.scrollY += this.rowHeights[this.firstRow--];
                }

                while (this.getFilledHeight() < this.viewportHeight) {
                    this.appendRow();
                }
            } else {
                while (this.scrollY < 0) {
                    this.prependRow();
                    this.scrollY += this.rowHeights[this.firstRow--];
                }
            }
        }

        this.layoutCells();
        this.updateShadows();
    }

    /**
     * Scrolls to an absolute position in pixels from the top-left of the data, and a target of (0,
     * 0) is ignored. Before the first layout, the target is stored as an offset from the first row
     * and column for onLayout to resolve. After it, the target becomes a scrollBy of the
     * difference from getActualScrollX and getActualScrollY.
     */
    @Override
    public void scrollTo(int x, int y) {
        if (x != 0 || y != 0) {
            if (this.needsLayout) {
                this.scrollX = x;
                this.firstColumn = 0;
                this.scrollY = y;
                this.firstRow = 0;
            } else {
                this.scrollBy(x
                        - this.sumRange(this.columnWidths, 1, this.firstColumn)
                        - this.scrollX, y
                        - this.sumRange(this.rowHeights, 1, this.firstRow)
                        - this.scrollY);
            }

        }
    }

    /**
     * Switches to a new adapter. The observer moves from the old adapter to this one, a new view
     * pool is made for its view types, scrolling returns to the top-left and a full layout is
     * requested.
     */
    public void setAdapter(SpreadsheetAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterObserver(this.dataObserver);
        }

        this.adapter = adapter;
        dataModel = adapter.getFormulaHelper();

        this.dataObserver = new DataObserver();

        this.adapter.registerObserver(this.dataObserver);
        this.viewPool = new ViewPool(adapter.getViewTypeCount());
        this.scrollX = this.scrollY = this.firstColumn = this.firstRow = 0;
        this.needsLayout = true;
        this.requestLayout();
    }

    /**
     * The context is cast to SpreadsheetEdit throughout this class, so it must be one.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Looks up the editor, panels, toolbars, seek bars and buttons in lv and attaches their
     * listeners. The EditHistory is built here from cellEditor, this view and the adapter held at
     * this moment, with a limit of 20. Each formatting button follows the same order: ensure the
     * selected cells, read the adapter's flags, apply the change, read the flags again, record
     * both arrays with an edit code, notify the host and refresh the selected views.
     */
    @SuppressLint("NewApi")
    public void setHeaderViews(View lv) {

        this.editPanel = lv.findViewById(R.id.edit_panel);
        this.rowOptionsPanel = lv.findViewById(R.id.row_options_panel);
        this.columnOptionsPanel = lv.findViewById(R.id.column_options_panel);
        this.editToolbar = lv.findViewById(R.id.edit_toolbar);
        this.defaultToolbar = lv.findViewById(R.id.default_toolbar);

        this.formulaLabel = (TextView) lv.findViewById(R.id.formula_label);

        this.cellEditor = (EditText) lv.findViewById(R.id.cell_editor);

        ImageButton cellEditClose = (ImageButton) lv
                .findViewById(R.id.cell_edit_close);
        this.columnSeekBar = (SeekBar) lv
                .findViewById(R.id.column_seek_bar);

        this.rowSeekBar = (SeekBar) lv
                .findViewById(R.id.row_seek_bar);

        ImageButton rowOptionsClose = (ImageButton) lv
                .findViewById(R.id.row_options_close);

        ImageButton columnOptionsClose = (ImageButton) lv
                .findViewById(R.id.column_options_close);

        ImageButton rightInsertButton = (ImageButton) lv
                .findViewById(R.id.right_insert_button);
        ImageButton leftInsertButton = (ImageButton) lv
                .findViewById(R.id.left_insert_button);
        ImageButton deleteColumnButton = (ImageButton) lv
                .findViewById(R.id.delete_column_button);

        ImageButton topInsertButton = (ImageButton) lv
                .findViewById(R.id.top_insert_button);
        ImageButton bottomInsertButton = (ImageButton) lv
                .findViewById(R.id.bottom_insert_button);
        ImageButton deleteRowButton = (ImageButton) lv
                .findViewById(R.id.delete_row_button);

        ImageButton sortColumnButton = (ImageButton) lv
                .findViewById(R.id.sort_column_button);

        this.boldButton = (ImageButton) lv
                .findViewById(R.id.bold_button);
        this.underlineButton = (ImageButton) lv
                .findViewById(R.id.underline_button);
        this.italicButton = (ImageButton) lv
                .findViewById(R.id.italic_button);

        View fcolorButton = lv.findViewById(R.id.fcolor_button);
        View bcolorButton = lv.findViewById(R.id.bcolor_button);

        ImageButton textLeftAlignButton = (ImageButton) lv
                .findViewById(R.id.text_left_align_button);
        ImageButton textCenterAlignButton = (ImageButton) lv
                .findViewById(R.id.text_center_align_button);
        ImageButton textRightAlignButton = (ImageButton) lv
                .findViewById(R.id.text_right_align_button);

        ImageButton textTopAlignButton = (ImageButton) lv
                .findViewById(R.id.text_top_align_button);
        ImageButton textMiddleAlignButton = (ImageButton) lv
                .findViewById(R.id.text_middle_align_button);
        ImageButton textBottomAlignButton = (ImageButton) lv
                .findViewById(R.id.text_bottom_align_button);

        ImageButton textSizeButton = (ImageButton) lv
                .findViewById(R.id.text_size_button);

        this.formulaButton = (ImageButton) lv
                .findViewById(R.id.formula_button);

        this.sortButton = (ImageButton) lv
                .findViewById(R.id.sort_button);

        history = new EditHistory(cellEditor, this, this.adapter);
        history.setLimit(20);

        // Runs on every editor change, including this class's own setText calls when loading a
        // cell, building a formula, cancelling, undoing and redoing, so each of them writes the
        // editor text to the anchor cell.
        cellEditor.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                saveCell(cellEditor.getText().toString());
                ((SpreadsheetEdit) context).onCellTextChanged();
                ((SpreadsheetEdit) context).onSheetChanged();
            }

        });
        // In formula mode, the close button only cancels the formula. Otherwise it closes the edit
        // panel and keyboard, clears the selection as a user action and leaves selecting mode.
        cellEditClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (formulaMode) {
                    cancelEdit();
                } else {

                    editPanel.setVisibility(GONE);
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    clearSelection(false);
                    stopSelecting();

                    ((SpreadsheetEdit) context).onPanelsHidden();

                }
            }
        });

        // Closing either options panel clears the selection as a user action, which also switches
        // the host to its default menu.
        rowOptionsClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clearSelection(false);
                rowOptionsPanel.setVisibility(GONE);

            }
        });

        columnOptionsClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clearSelection(false);
                columnOptionsPanel.setVisibility(GONE);

            }
        });

        // Resizes the selected column while dragging, at most once per 300 ms. A change applies at
        // once and blocks later ones until the timer ends, so values 10, 11 and 12 within 300 ms
        // apply only 10. Releasing applies the final value. Each update sets needsLayout, so
        // onMeasure rereads the widths.
        this.columnSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            private int lastProgress = 0;
            private boolean canUpdate = true;

            @Override
            public void onProgressChanged(SeekBar seekBar, int p,
                                          boolean fromUser) {

                // Throttle updates while dragging
                if (canUpdate) {

                    canUpdate = false;
                    lastProgress = p;
                    adapter.setColumnWidth(selectionStartColumn, lastProgress);

                    needsLayout = true;
                    requestLayout();

                    CountDownTimer timer = new CountDownTimer(300, 300) {

                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            canUpdate = true;
                        }
                    };

                    timer.start();

                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, the value where the thumb was let go is applied and a full layout is
                // requested.
                adapter.setColumnWidth(selectionStartColumn, seekBar.getProgress());
                needsLayout = true;
                requestLayout();
            }

        });

        // Inserts a column through the adapter, clears the highlighting, reports the change and
        // selects the header at the same index again.
        rightInsertButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final int column = selectionStartColumn;

                adapter.insertColumn(column, "right");
                clearSelection(true);
                adapter.notifyDataChanged();
                setSelection(-1, column, -1, column);
            }
        });

        // Same as the right insert, but afterwards it selects the header one index to the right of
        // the old one.
        leftInsertButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                int column = selectionStartColumn;

                adapter.insertColumn(column, "left");
                clearSelection(true);
                adapter.notifyDataChanged();
                column++;
                setSelection(-1, column, -1, column);
            }
        });

        // Deletes the selected column after a Yes in a confirmation dialog, then selects the
        // header at the same index.
        deleteColumnButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setTitle("Delete this column?");
                dialogBuilder
                        .setCancelable(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                final int column = selectionStartColumn;

                                adapter.deleteColumn(column);
                                clearSelection(true);
                                adapter.notifyDataChanged();
                                setSelection(-1, column, -1, column);

                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        });

        // Offers ascending (item 0) or descending (item 1) order and sorts rows selectionStartRow
        // to selectionEndRow of the anchor's column. This button is visible only for a
        // single-column range of several rows.
        sortButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();

                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("text", "Ascending");
                map.put("icon", R.drawable.ic_sort_ascending);
                listItem.add(map);

                map = new HashMap<String, Object>();
                map.put("text", "Descending");
                map.put("icon", R.drawable.ic_sort_descending);
                listItem.add(map);

                IconListAdapter iconAdapter = new IconListAdapter(context, listItem);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setAdapter(iconAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                adapter.sortRange(selectionStartColumn, selectionStartRow, selectionEndRow, true);
                                adapter.notifyDataChanged();
                                break;
                            case 1:
                                adapter.sortRange(selectionStartColumn, selectionStartRow, selectionEndRow, false);
                                adapter.notifyDataChanged();
                                break;
                            default:
                                break;
                        }
                    }
                });
                builder.setTitle("Sort Options");
                Dialog dialog = builder.create();
                dialog.show();
            }

        });

        // Same dialog, but it sorts the whole column, passing 0 and -1 as the row range.
        sortColumnButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();

                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("text", "Ascending");
                map.put("icon", R.drawable.ic_sort_ascending);
                listItem.add(map);

                map = new HashMap<String, Object>();
                map.put("text", "Descending");
                map.put("icon", R.drawable.ic_sort_descending);
                listItem.add(map);

                IconListAdapter iconAdapter = new IconListAdapter(context, listItem);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setAdapter(iconAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Sort the whole column
                                adapter.sortRange(selectionStartColumn, 0, -1, true);
                                adapter.notifyDataChanged();
                                break;
                            case 1:
                                adapter.sortRange(selectionStartColumn, 0, -1, false);
                                adapter.notifyDataChanged();
                                break;
                            default:
                                break;
                        }
                    }
                });
                builder.setTitle("Sort Options");
                Dialog dialog = builder.create();
                dialog.show();

            }

        });

        // Inserts a row through the adapter and selects the same row header again.
        bottomInsertButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                int row = selectionStartRow;

                adapter.insertRow(selectionStartRow, "bottom");
                clearSelection(true);
                adapter.notifyDataChanged();
                setSelection(row, -1, row, -1);
            }
        });

        // Inserts a row and selects the header one row below the old one.
        topInsertButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                int row = selectionStartRow + 1;

                adapter.insertRow(selectionStartRow, "top");
                clearSelection(true);
                adapter.notifyDataChanged();

                setSelection(row, -1, row, -1);
            }
        });

        // Deletes the selected row after a Yes in a confirmation dialog and selects the header at
        // the same index.
        deleteRowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        context);
                alertDialogBuilder.setTitle("Delete this row?");
                alertDialogBuilder
                        .setCancelable(true)
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        int givenRow = selectionStartRow;

                                        adapter.deleteRow(selectionStartRow);

                                        clearSelection(true);
                                        adapter.notifyDataChanged();

                                        setSelection(givenRow, -1, givenRow, -1);
                                    }
                                })
                        .setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();

            }
        });

        // Row height counterpart of the column seek bar, with the same 300 ms throttle.
        this.rowSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            private int lastProgress = 0;
            private boolean canUpdate = true;

            @Override
            public void onProgressChanged(SeekBar seekBar, int p,
                                          boolean fromUser) {

                // Throttle updates while dragging
                if (canUpdate) {

                    canUpdate = false;
                    lastProgress = p;
                    adapter.setRowHeight(selectionStartRow, lastProgress);

                    needsLayout = true;
                    requestLayout();

                    CountDownTimer timer = new CountDownTimer(300, 300) {

                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            canUpdate = true;
                        }
                    };

                    timer.start();

                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                adapter.setRowHeight(selectionStartRow, seekBar.getProgress());
                needsLayout = true;
                requestLayout();
            }

        });

        // Toggles flag 1 on the selection and records it with edit code 1; underline and italic
        // below use flags 2 and 4 with codes 2 and 3.
        this.boldButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearSelectionValues();

                short[] oldStyle = adapter.getStyleFlags();

                adapter.toggleStyle((short) 1);

                short[] newStyle = adapter.getStyleFlags();

                history.recordStyleChange(selectionStartRow, selectionEndRow, selectionStartColumn,
                        selectionEndColumn, oldStyle, newStyle, (byte) 1);

                ((SpreadsheetEdit) context).onSheetChanged();
                relayoutSelection();

                if (hasSelection) {
                    refreshStyleButtons();
                }
            }
        });

        this.underlineButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearSelectionValues();

                short[] oldStyle = adapter.getStyleFlags();

                adapter.toggleStyle((short) 2);

                short[] newStyle = adapter.getStyleFlags();

                history.recordStyleChange(selectionStartRow, selectionEndRow, selectionStartColumn,
                        selectionEndColumn, oldStyle, newStyle, (byte) 2);

                ((SpreadsheetEdit) context).onSheetChanged();
                relayoutSelection();

                if (hasSelection) {
                    refreshStyleButtons();
                }
            }
        });

        this.italicButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearSelectionValues();

                short[] oldStyle = adapter.getStyleFlags();

                adapter.toggleStyle((short) 4);

                short[] newStyle = adapter.getStyleFlags();

                history.recordStyleChange(selectionStartRow, selectionEndRow, selectionStartColumn,
                        selectionEndColumn, oldStyle, newStyle, (byte) 3);

                ((SpreadsheetEdit) context).onSheetChanged();
                relayoutSelection();

                if (hasSelection) {
                    refreshStyleButtons();
                }
            }
        });

        // Opens the colour picker with the index of the common text colour; a pick arrives in
        // onColorSelected as option 1. The background button below does the same for option 2.
        fcolorButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearSelectionValues();

                Dialog dialog = new ColorPickerDialog(context, TableFixHeaders.this, (byte) 1, AppUtils.COLORS,
                        AppUtils.colorIndex(adapter.getCommonTextColor(), (byte) -1), 7,
                        (byte) 1);
                dialog.setTitle("Text color");
                dialog.show();
            }
        });

        bcolorButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearSelectionValues();

                Dialog dialog = new ColorPickerDialog(context, TableFixHeaders.this, (byte) 2, AppUtils.COLORS,
                        AppUtils.colorIndex(adapter.getCommonBackgroundColor(), (byte) -1), 7,
                        (byte) 1);
                dialog.setTitle("Background color");
                dialog.show();
            }
        });

        // The horizontal alignments toggle flags 256, 512 and 1024, all recorded with edit code 7;
        // the vertical ones below use 2048, 4096 and 8192 with code 8.
        textLeftAlignButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearSelectionValues();

                short[] oldStyle = adapter.getStyleFlags();

                adapter.toggleStyle((short) 256);

                short[] newStyle = adapter.getStyleFlags();

                history.recordStyleChange(selectionStartRow, selectionEndRow, selectionStartColumn,
                        selectionEndColumn, oldStyle, newStyle, (byte) 7);

                ((SpreadsheetEdit) context).onSheetChanged();
                relayoutSelection();
            }
        });

        textCenterAlignButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearSelectionValues();

                short[] oldStyle = adapter.getStyleFlags();

                adapter.toggleStyle((short) 512);

                short[] newStyle = adapter.getStyleFlags();

                history.recordStyleChange(selectionStartRow, selectionEndRow, selectionStartColumn,
                        selectionEndColumn, oldStyle, newStyle, (byte) 7);

                ((SpreadsheetEdit) context).onSheetChanged();
                relayoutSelection();
            }
        });

        textRightAlignButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearSelectionValues();

                short[] oldStyle = adapter.getStyleFlags();

                adapter.toggleStyle((short) 1024);

                short[] newStyle = adapter.getStyleFlags();

                history.recordStyleChange(selectionStartRow, selectionEndRow, selectionStartColumn,
                        selectionEndColumn, oldStyle, newStyle, (byte) 7);

                ((SpreadsheetEdit) context).onSheetChanged();
                relayoutSelection();
            }
        });

        textTopAlignButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearSelectionValues();

                short[] oldStyle = adapter.getStyleFlags();

                adapter.toggleStyle((short) 2048);

                short[] newStyle = adapter.getStyleFlags();

                history.recordStyleChange(selectionStartRow, selectionEndRow, selectionStartColumn,
                        selectionEndColumn, oldStyle, newStyle, (byte) 8);

                ((SpreadsheetEdit) context).onSheetChanged();
                relayoutSelection();
            }
        });

        textMiddleAlignButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearSelectionValues();

                short[] oldStyle = adapter.getStyleFlags();
                adapter.toggleStyle((short) 4096);
                short[] newStyle = adapter.getStyleFlags();

                history.recordStyleChange(selectionStartRow, selectionEndRow, selectionStartColumn,
                        selectionEndColumn, oldStyle, newStyle, (byte) 8);

                ((SpreadsheetEdit) context).onSheetChanged();
                relayoutSelection();
            }
        });

        textBottomAlignButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearSelectionValues();

                short[] oldStyle = adapter.getStyleFlags();

                adapter.toggleStyle((short) 8192);

                short[] newStyle = adapter.getStyleFlags();

                history.recordStyleChange(selectionStartRow, selectionEndRow, selectionStartColumn,
                        selectionEndColumn, oldStyle, newStyle, (byte) 8);

                ((SpreadsheetEdit) context).onSheetChanged();
                relayoutSelection();
            }
        });

        // Offers five sizes, mapping 12, 14, 18, 22 and 28 to list positions 0 to 4 in both
        // directions; a common size outside these preselects nothing. The choice is applied to the
        // selection, the before and after sizes are recorded with edit code 6 and the dialog
        // closes.
        textSizeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearSelectionValues();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Text size");

                String options[] = {"Very Small", "Small", "medium", "Large",
                        "Extra Large"};

                int index = -1;

                switch (adapter.getCommonFontSize()) {
                    case 12:
                        index = 0;
                        break;
                    case 14:
                        index = 1;
                        break;
                    case 18:
                        index = 2;
                        break;
                    case 22:
                        index = 3;
                        break;
                    case 28:
                        index = 4;
                        break;
                }
                alertDialogBuilder
                        .setSingleChoiceItems(options, index, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                int size = 14;

                                switch (which) {
                                    case 0:
                                        size = 12;
                                        break;
                                    case 1:
                                        size = 14;
                                        break;
                                    case 2:
                                        size = 18;
                                        break;
                                    case 3:
                                        size = 22;
                                        break;
                                    case 4:
                                        size = 28;
                                        break;
                                }

                                clearSelectionValues();

                                short[] bStyle = adapter.getFontSizes();

                                adapter.setFontSize((byte) size);

                                short[] aStyle = adapter.getFontSizes();

                                history.recordStyleChange(selectionStartRow, selectionEndRow,
                                        selectionStartColumn, selectionEndColumn, bStyle, aStyle,
                                        (byte) 6);

                                ((SpreadsheetEdit) context).onSheetChanged();
                                relayoutSelection();

                                dialog.dismiss();
                            }

                        });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();

            }
        });

        // Builds a formula for the single selected cell: the user picks a function, then taps
        // argument cells. Items 0 to 8 start at once, while item 9 first asks for a maximum in a
        // further dialog.
        this.formulaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionStartRow != selectionEndRow || selectionStartColumn != selectionEndColumn) {
                    ((SpreadsheetEdit) context).showToast("Formulas can only be added to one cell at a time", Toast.LENGTH_SHORT);
                    return;
                }

                clearSelectionValues();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                alertDialogBuilder.setTitle("Select Formula");
                alertDialogBuilder.setItems(FormulaEvaluator.functionNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                startFormula((byte) 0);
                                break;
                            case 1:
                                startFormula((byte) 1);
                                break;
                            case 2:
                                startFormula((byte) 2);
                                break;
                            case 3:
                                startFormula((byte) 3);
                                break;
                            case 4:
                                startFormula((byte) 4);
                                break;
                            case 5:
                                startFormula((byte) 5);
                                break;
                            case 6:
                                startFormula((byte) 6);
                                break;
                            case 7:
                                startFormula((byte) 7);
                                break;
                            case 8:
                                startFormula((byte) 8);
                                break;
                            case 9:
                                // Asks for the maximum value before picking cells
                                View maxLayout = LayoutInflater.from(context).inflate(R.layout.percentage_dialog, new LinearLayout(context));

                                AlertDialog.Builder maxDialogBuilder = new AlertDialog.Builder(context);
                                maxDialogBuilder.setView(maxLayout);

                                final EditText fmaxMaxText = (EditText) maxLayout.findViewById(R.id.percentage_max);

                                maxDialogBuilder.setCancelable(true)
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setPositiveButton("Go", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String maxText = fmaxMaxText.getText().toString();

                                                // A non-numeric maximum closes the dialog without
                                                // entering formula mode.
                                                if (!AppUtils.isNumber(maxText)) {
                                                    ((SpreadsheetEdit) context).showToast("Invalid number!!", Toast.LENGTH_SHORT);
                                                    dialog.dismiss();
                                                    return;
                                                }

                                                thirdValue = maxText;
                                                startFormula((byte) 9);
                                                // The label is set here because formulaType is only
                                                // known once startFormula has run.
                                                formulaLabel.setText(FormulaEvaluator.functionNames[formulaType] + ": " + "Select first cell");

                                                dialog.dismiss();
                                            }
                                        });
                                final AlertDialog functionMaxAlert = maxDialogBuilder.create();

                                functionMaxAlert.setTitle("Maximum (E.g. out of 100)");

                                // Keeps the soft keyboard shown while the maximum field has focus.
                                fmaxMaxText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        if (hasFocus) {
                                            functionMaxAlert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                        }
                                    }
                                });

                                functionMaxAlert.show();
                                break;
                            default:
                                break;
                        }

                        // Item 9 sets its label in the maximum dialog instead, since formula mode
                        // has not started yet.
                        if (which != 9) {
                            formulaLabel.setText(FormulaEvaluator.functionNames[formulaType] + ": " + "Select first cell");
                        }
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();

            }

        });

    }

    /**
     * Mirror of redo, using the undo side of the history.
     */
    public void undo() {
        int selectionData[] = history.peekUndo();

        if (selectionData.length == 0) {
            AppLog.addLogMessage("Got empty undo");
            return;
        }

        setSelection(selectionData[0], selectionData[2], selectionData[1], selectionData[3]);

        if (selectionData[0] == selectionData[1] && selectionData[2] == selectionData[3]) {
            AppLog.addLogMessage("Setting text before undo - " + adapter.getCellText(selectionData[0], selectionData[2]));
            cellEditor.setText(adapter.getCellText(selectionData[0], selectionData[2]));
        }

        history.popUndo();

        relayoutSelection();

        ((SpreadsheetEdit) context).onSheetChanged();

        AppLog.addLogMessage("After undo - " + cellEditor.getText().toString());
    }

    /**
     * Drives a fling frame by frame: each run reads the Scroller's position, scrolls by the change
     * since the last frame and posts itself again until the Scroller is done.
     */
    private class ScrollFlinger implements Runnable {
        private final Scroller scroller;
        private int lastFlingX = 0;
        private int lastFlingY = 0;

        ScrollFlinger(Context context) {
            this.scroller = new Scroller(context);
        }

        void stopFling() {
            if (!this.scroller.isFinished()) {
                this.scroller.forceFinished(true);
            }

        }

        boolean isFlingFinished() {
            return this.scroller.isFinished();
        }

        /**
         * Positions are absolute scroll values bounded by 0 and the maximum scroll on each axis.
         */
        void startFling(int initialX, int initialY, int velocityX,
                        int velocityY, int maximumX, int maximumY) {
            this.scroller.fling(initialX, initialY, velocityX, velocityY,
                    0, maximumX, 0, maximumY);
            this.lastFlingX = initialX;
            this.lastFlingY = initialY;
            TableFixHeaders.this.post(this);
        }

        @Override
        public void run() {
            if (!this.scroller.isFinished()) {
                boolean more = this.scroller.computeScrollOffset();
                int x = this.scroller.getCurrX();
                int y = this.scroller.getCurrY();
                // The Scroller moves with the finger's velocity, which is opposite to the scroll
                // direction, so the difference is taken as last minus current before it goes to
                // scrollBy.
                int deltaX = this.lastFlingX - x;
                int deltaY = this.lastFlingY - y;
                if (deltaX != 0 || deltaY != 0) {
                    TableFixHeaders.this.scrollBy(deltaX, deltaY);
                    this.lastFlingX = x;
                    this.lastFlingY = y;
                }

                if (more) {
                    TableFixHeaders.this.post(this);
                }
            }

        }
    }

    /**
     * Turns any adapter data change into a full remeasure and rebuild; invalidation is ignored.
     */
    private class DataObserver extends DataSetObserver {
        private DataObserver() {
        }

        @Override
        public void onChanged() {
            TableFixHeaders.this.needsLayout = true;
            TableFixHeaders.this.requestLayout();
        }

        @Override
        public void onInvalidated() {
        }
    }
}
