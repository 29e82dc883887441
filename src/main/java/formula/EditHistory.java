/*
 * Keeps one undo/redo history that mixes typed text in a cell editor with style and colour changes
 * over a range of cells. Text items are recorded by a TextWatcher, which is attached only between
 * beginEdit and endEdit and merges quick keystrokes into one item. Range items are recorded by
 * callers with before and after arrays, and undo or redo hands those arrays back to the adapter. A
 * cursor splits the list: items before it can be undone and items from it onward can be redone,
 * and any new item drops the redo part.
 */
package formula;

import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import app.spreadsheet.SpreadsheetAdapter;
import com.zenratro.secnotes.spreadsheet.TableFixHeaders;

import java.util.LinkedList;

public class EditHistory {
    /**
     * Text items always carry ACTION_NORMAL. Bold, italic, strike and both alignments replay
     * through setStyles, text size through setFontSizes, and the two colours through the colour
     * setters.
     */
    public static final byte ACTION_NORMAL = 0;
    public static final byte ACTION_BOLD = 1;
    public static final byte ACTION_ITALIC = 2;
    public static final byte ACTION_STRIKE = 3;
    public static final byte ACTION_TEXTCOLOR = 4;
    public static final byte ACTION_BGCOLOR = 5;
    public static final byte ACTION_TEXTSIZE = 6;
    public static final byte ACTION_HORIZALIGN = 7;
    public static final byte ACTION_VERTALIGN = 8;

    /**
     * getActionType picks the type from the texts captured before and after a change. Only removed
     * text gives DELETE and only added text gives INSERT; a replacement, or no text on either
     * side, gives PASTE.
     */
    enum ActionType {
        INSERT,
        DELETE,
        PASTE,
        NOT_DEF
    }

    private TableFixHeaders tableFixHeaders;
    private SpreadsheetAdapter adapter;
    private TextView mTextView;

    private History mEditHistory;
    private EditTextChangeListener mChangeListener;
    /**
     * Set only around the replace done by undo or redo, because the watcher fires during that
     * call. Without it, an undo would be recorded as a new item, and add would delete the very
     * item just undone from the redo part.
     */
    private boolean mIsUndoOrRedo = false;

    /**
     * The cell of the last recorded text item, -1 until the first one. makeBatch uses them to
     * start a new item when typing moves to another cell.
     */
    private int lastRow = -1;
    private int lastCol = -1;

    private final class History {
        /**
         * Counts the undoable items and is also the index of the next redo item. It stays between
         * 0 and the list size.
         */
        private int mmPosition = 0;
        /**
         * A negative value means no limit.
         */
        private int mmMaxHistorySize = -1;
        private final LinkedList<EditItem> mmHistory = new LinkedList<EditItem>();

        private void add(EditItem item) {
            // Drops every item at or after the cursor, so recording after an undo discards what
            // could have been redone.
            while (mmHistory.size() > mmPosition) {
                mmHistory.removeLast();
            }

            mmHistory.add(item);
            mmPosition++;

            if (mmMaxHistorySize >= 0) {
                trimHistory();
            }
        }

        private void setMaxHistorySize(int maxHistorySize) {
            mmMaxHistorySize = maxHistorySize;
            if (mmMaxHistorySize >= 0) {
                trimHistory();
            }
        }

        /**
         * Removes the oldest items and shifts the cursor with them. With limit 3, four items and
         * the cursor at 4, one item goes and the cursor becomes 3. Limit 0 with three items and
         * the cursor at 1 would drive the cursor to -2, so it is clamped to 0.
         */
        private void trimHistory() {
            while (mmHistory.size() > mmMaxHistorySize) {
                mmHistory.removeFirst();
                mmPosition--;
            }

            if (mmPosition < 0) {
                mmPosition = 0;
            }
        }

        /**
         * Both getCurrent and getPreviousItem peek at the item just before the cursor without
         * moving it.
         */
        private EditItem getCurrent() {
            if (mmPosition == 0) {
                return null;
            }
            int index = mmPosition - 1;
            return mmHistory.get(index);
        }

        private EditItem getPreviousItem() {
            if (mmPosition == 0) {
                return null;
            }
            int index = mmPosition - 1;
            return mmHistory.get(index);
        }

        /**
         * Steps the cursor back and returns the item it passed, which is the one to undo.
         */
        private EditItem getPrevious() {
            if (mmPosition == 0) {
                return null;
            }
            mmPosition--;
            return mmHistory.get(mmPosition);
        }

        private EditItem getNextItem() {
            if (mmPosition >= mmHistory.size()) {
                return null;
            }
            return mmHistory.get(mmPosition);
        }

        /**
         * Returns the item at the cursor and moves past it, so the next redo or undo acts on the
         * neighbour.
         */
        private EditItem getNext() {
            if (mmPosition >= mmHistory.size()) {
                return null;
            }

            EditItem item = mmHistory.get(mmPosition);
            mmPosition++;

            return item;
        }

    }

    /**
     * The first constructor makes a range item whose payload is arrays. The second makes a
     * one-cell text item, where mmStart is the offset in the editor, mmBefore the text that was
     * replaced and mmAfter the text put in its place.
     */
    private final class EditItem {
        private int selectedRowStart = -1;
        private int selectedRowEnd = -1;
        private int selectedColStart = -1;
        private int selectedColEnd = -1;

        private int mmStart = -1;
        private CharSequence mmBefore = "";
        private CharSequence mmAfter = "";

        private byte mmAct = 0;

        private short[] mBeforeStates = new short[0];
        private short[] mAfterStates = new short[0];
        private String[] mBeforeColors;
        private String[] mAfterColors;


        public EditItem(int selectedRowStart, int selectedRowEnd, int selectedColStart, int selectedColEnd,
                        short[] beforeStates, short[] afterStates, byte mmAct) {
            this.selectedRowStart = selectedRowStart;
            this.selectedRowEnd = selectedRowEnd;
            this.selectedColStart = selectedColStart;
            this.selectedColEnd = selectedColEnd;

            this.mmAct = mmAct;

            mBeforeStates = beforeStates;
            mAfterStates = afterStates;
        }

        public EditItem(int row, int col, int start, CharSequence before, CharSequence after) {
            selectedRowStart = row;
            selectedRowEnd = row;

            selectedColStart = col;
            selectedColEnd = col;

            mmStart = start;
            mmBefore = before;
            mmAfter = after;
        }

        @Override
        public String toString() {
            return "EditItem{" +
                    "mmStart=" + mmStart +
                    ", mmBefore=" + mmBefore +
                    ", mmAfter=" + mmAfter +
                    '}';
        }
    }

    public EditHistory(TextView textView, TableFixHeaders tableFixHeaders, SpreadsheetAdapter adapter) {
        this.mTextView = textView;
        this.tableFixHeaders = tableFixHeaders;
        this.adapter = adapter;
        mEditHistory = new History();
        mChangeListener = new EditTextChangeListener();
    }

    /**
     * endEdit and beginEdit detach and attach the watcher. Text typed while detached is not
     * recorded.
     */
    public void endEdit() {
        mTextView.removeTextChangedListener(mChangeListener);
    }

    public void beginEdit() {
        mTextView.addTextChangedListener(mChangeListener);
    }

    public void setLimit(int maxHistorySize) {
        mEditHistory.setMaxHistorySize(maxHistorySize);
    }

    public boolean getCanUndo() {
        return mEditHistory.mmPosition > 0;
    }

    /**
     * Gives the row start, row end, column start and column end of the item the next popUndo will
     * act on, or an empty array when there is none.
     */
    public int[] peekUndo() {
        EditItem editItem = mEditHistory.getPreviousItem();
        return editItem != null ? new int[]{editItem.selectedRowStart, editItem.selectedRowEnd, editItem.selectedColStart,
                editItem.selectedColEnd} : new int[0];
    }

    public boolean popUndo() {
        EditItem edit = mEditHistory.getPrevious();
        if (edit == null) {
            return false;
        }
        // Range items end here and never touch the editor text.
        if (edit.mmAct == ACTION_BOLD || edit.mmAct == ACTION_ITALIC || edit.mmAct == ACTION_STRIKE || edit.mmAct == ACTION_HORIZALIGN || edit.mmAct == ACTION_VERTALIGN) {
            adapter.setStyles(edit.mBeforeStates);
            return true;
        }
        if (edit.mmAct == ACTION_BGCOLOR) {
            adapter.setBackgroundColors(edit.mBeforeColors);
            return true;
        }
        if (edit.mmAct == ACTION_TEXTCOLOR) {
            adapter.setTextColors(edit.mBeforeColors);
            return true;
        }
        if (edit.mmAct == ACTION_TEXTSIZE) {
            adapter.setFontSizes(edit.mBeforeStates);
            return true;
        }
        Editable text = mTextView.getEditableText();

        int start = edit.mmStart;
        // Undo swaps the inserted text back for the removed text. If "ab" was typed at offset 3,
        // the item holds start 3, before "" and after "ab", so characters 3 to 5 are replaced with
        // "" and the cursor lands at 3.
        int end = start + (edit.mmAfter != null ? edit.mmAfter.length() : 0);

        mIsUndoOrRedo = true;
        text.replace(start, end, edit.mmBefore);
        mIsUndoOrRedo = false;

        for (Object o : text.getSpans(0, text.length(), UnderlineSpan.class)) {
            text.removeSpan(o);
        }

        // Puts the cursor right after the restored text.
        Selection.setSelection(text,
                edit.mmBefore != null ? (start + edit.mmBefore.length()) : start);

        return true;
    }

    public boolean getCanRedo() {
        return mEditHistory.mmPosition < mEditHistory.mmHistory.size();
    }

    public int[] peekRedo() {
        EditItem editItem = mEditHistory.getNextItem();
        return editItem != null ? new int[]{editItem.selectedRowStart, editItem.selectedRowEnd, editItem.selectedColStart,
                editItem.selectedColEnd} : new int[0];
    }

    public boolean popRedo() {
        EditItem edit = mEditHistory.getNext();
        if (edit == null) {
            return false;
        }
        if (edit.mmAct == ACTION_BOLD || edit.mmAct == ACTION_ITALIC || edit.mmAct == ACTION_STRIKE || edit.mmAct == ACTION_HORIZALIGN || edit.mmAct == ACTION_VERTALIGN) {
            adapter.setStyles(edit.mAfterStates);
            return true;
        }
        if (edit.mmAct == ACTION_BGCOLOR) {
            adapter.setBackgroundColors(edit.mAfterColors);
            return true;
        }
        if (edit.mmAct == ACTION_TEXTCOLOR) {
            adapter.setTextColors(edit.mAfterColors);
            return true;
        }
        if (edit.mmAct == ACTION_TEXTSIZE) {
            adapter.setFontSizes(edit.mAfterStates);
            return true;
        }
        Editable editable = mTextView.getEditableText();

        int start = edit.mmStart;
        // Redo swaps the removed text for the inserted text. For the item above, characters 3 to 3
        // are replaced with "ab" and the cursor lands at 5.
        int end = start + (edit.mmBefore != null ? edit.mmBefore.length() : 0);

        mIsUndoOrRedo = true;
        editable.replace(start, end, edit.mmAfter);
        mIsUndoOrRedo = false;

        for (Object o : editable.getSpans(0, editable.length(), UnderlineSpan.class)) {
            editable.removeSpan(o);
        }

        Selection.setSelection(editable,
                edit.mmAfter != null ? (start + edit.mmAfter.length()) : start);

        return true;
    }

    public void recordStyleChange(int rowStart, int rowEnd, int colStart, int colEnd, short[] beforeStates, short[] afterStates, byte act) {
        EditItem batch = new EditItem(rowStart, rowEnd, colStart, colEnd, beforeStates, afterStates, act);
        mEditHistory.add(batch);
    }

    /**
     * Builds a colour item with null state arrays, so act should be one of the colour actions that
     * popUndo and popRedo read the colour arrays for.
     */
    public void recordEdit(int rowStart, int rowEnd, int colStart, int colEnd, String[] before, String[] after, byte act) {
        EditItem batch = new EditItem(rowStart, rowEnd, colStart, colEnd, null, null, act);
        batch.mBeforeColors = before;
        batch.mAfterColors = after;
        mEditHistory.add(batch);
    }

    private final class EditTextChangeListener implements TextWatcher {

        private ActionType lastActionType = ActionType.NOT_DEF;
        private long lastActionTime = 0;

        private CharSequence mBeforeChange;
        private CharSequence mAfterChange;

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
            if (mIsUndoOrRedo) {
                return;
            }
            // Captures the count characters at start that are about to be replaced. onTextChanged
            // reads this together with the new text.
            mBeforeChange = s.subSequence(start, start + count);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (mIsUndoOrRedo) {
                return;
            }
            // Captures the count new characters at start and records or merges them into history
            // straight away.
            mAfterChange = s.subSequence(start, start + count);
            makeBatch(start);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        private void makeBatch(int start) {
            ActionType type = getActionType();
            EditItem current = mEditHistory.getCurrent();

            // A change in another cell always starts a new history item
            boolean specChange = false;

            // The cell check applies only after a text item has been recorded.
            if (lastRow > -1 && lastCol > -1) {
                if (tableFixHeaders.selectionStartRow != lastRow || tableFixHeaders.selectionStartColumn != lastCol) {
                    specChange = true;
                }
            }

            // A new item starts when the action type changes, on any paste or replace, after more
            // than 1000 ms since the last change, when the selected cell differs, when nothing
            // is left to undo into, when the current item is not a text item or not the newest
            // item, or when an insert does not continue the current one. Otherwise the keystroke
            // merges into the current item.
            if (lastActionType != type || ActionType.PASTE == type
                    || (System.currentTimeMillis() - lastActionTime) > 1000
                    || specChange
                    || current == null
                    || current.mmAct != ACTION_NORMAL
                    || mEditHistory.mmPosition < mEditHistory.mmHistory.size()
                    || (type == ActionType.INSERT
                        && start != current.mmStart + current.mmAfter.length())) {

                // A change that puts back exactly the same text is not recorded. The cell markers
                // move only when an item is actually added.
                if (!mBeforeChange.toString().equals(mAfterChange.toString())) {
                    mEditHistory.add(new EditItem(tableFixHeaders.selectionStartRow,
                            tableFixHeaders.selectionStartColumn, start, mBeforeChange, mAfterChange));
                    lastRow = tableFixHeaders.selectionStartRow;
                    lastCol = tableFixHeaders.selectionStartColumn;
                }
            } else {
                if (type == ActionType.DELETE) {
                    // A backspace run grows to the left. If the item has start 4 and before "x",
                    // deleting "y" at 3 gives start 3 and before "yx".
                    current.mmStart = start;
                    current.mmBefore = TextUtils.concat(mBeforeChange, current.mmBefore);
                } else {
                    // Only INSERT reaches this branch, because PASTE always opens a new item. For
                    // an item with start 2 and after "ab", typing "c" at 4 gives after "abc".
                    current.mmAfter = TextUtils.concat(current.mmAfter, mAfterChange);
                }
            }

            // The type and time update even when nothing was recorded, so the next keystroke is
            // compared with this one.
            lastActionType = type;
            lastActionTime = System.currentTimeMillis();
        }

        private ActionType getActionType() {
            if (!TextUtils.isEmpty(mBeforeChange)
                    && TextUtils.isEmpty(mAfterChange)) {
                return ActionType.DELETE;
            }

            if (TextUtils.isEmpty(mBeforeChange)
                    && !TextUtils.isEmpty(mAfterChange)) {
                return ActionType.INSERT;
            }

            return ActionType.PASTE;
        }
    }

}
