/*
 * Backs a spreadsheet grid of 26 columns by 100 rows for a stored note. populateTableData reads
 * the note row, decrypts it with Tea and parses its XML into a sparse grid of TableCell objects,
 * plus per-row and per-column size offsets. getView draws header and data cells from that grid,
 * applying each cell's formatting, the current selection and the value FormulaHelper computes.
 * Formatting setters and getters work on the selected rectangle. Row and column insertion, removal
 * and sorting rebuild the grid and shift the size maps. saveState reverses the load path, and
 * exportNote writes an .xls file.
 */
package com.zenratro.secnotes.spreadsheet.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.SpannedString;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zenratro.secnotes.NotesDbHelper;
import com.zenratro.secnotes.R;
import com.zenratro.secnotes.SecnotesApplication;
import com.zenratro.secnotes.broadcaster.ReceiverActivity;
import com.zenratro.secnotes.search.SearchIndexer;
import com.zenratro.secnotes.spreadsheet.ArrayList2D;
import com.zenratro.secnotes.spreadsheet.FormulaHelper;
import com.zenratro.secnotes.spreadsheet.SpreadsheetEdit;
import com.zenratro.secnotes.utils.Common;
import com.zenratro.secnotes.utils.Tea;
import com.zenratro.secnotes.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.UnderlineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.Formula;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class MyAdapter extends BaseTableAdapter
{
    /**
     * Decrypted, HTML-decoded note title, set by populateTableData or setTitle.
     */
    private String title;
    /**
     * Sparse grid indexed by row, then column; rows may differ in length, and a null entry is an
     * empty cell. It stays null until populateTableData runs, so that call must come before
     * getView, getCellString or any editing method.
     */
    private ArrayList2D<TableCell> tableData;
    private final Context context;
    private final LayoutInflater inflater;
    private NotesDbHelper mDbHelper;
    private long mRowId;
    /**
     * Read once in the constructor. It decides whether the Tea key is the application password and
     * whether loading needs authentication first.
     */
    private boolean isProtected;
    private FormulaHelper formulaHelper;
    /**
     * Formatting source for positions with no stored TableCell, so a recycled view is reset to
     * TableCell's defaults instead of keeping another cell's style.
     */
    private TableCell emptySampleCell;
    /**
     * Selection bounds, with start and end in either order. All four at -2 means no selection. A
     * -1 row or column refers to the header, which selects a whole column or a whole row.
     */
    private int selRowStart, selRowEnd, selColStart, selColEnd;
    /**
     * Maps a row index to a height offset that getHeight adds to baseHeight after
     * Common.dp2Pixels; rows without an entry use normalHeightOffset. colWidthData does the same
     * for column widths.
     */
    private HashMap<Integer,Integer> rowHeightData = new HashMap<Integer,Integer>();
    private HashMap<Integer,Integer> colWidthData = new HashMap<Integer,Integer>();
    /**
     * Checksum of the encrypted body as loaded or last saved. saveState writes only when the new
     * body's checksum differs, and writes nothing while this is null.
     */
    private String origMd5;
    /**
     * Fixed at construction from resources. The base and header sizes are pixel values, while the
     * two offsets are plain integers passed through Common.dp2Pixels like the stored per-row and
     * per-column offsets.
     */
    private final int baseWidth, baseHeight, colHeaderWidth, rowHeaderHeight, normalWidthOffset, normalHeightOffset;
    
    public FormulaHelper getFormulaHelper()
    {
        return formulaHelper;
    }

    public Context getContext()
    {
        return context;
    }

    /**
     * Only sets up helpers and reads the protection flag; the grid stays unloaded until
     * populateTableData is called, and the selection starts cleared.
     */
    public MyAdapter(Context context, long id)
    {
        this.context = context;
        mRowId = id;
        inflater = LayoutInflater.from(context);
        emptySampleCell = new TableCell(-1, -1);
        selRowStart = selRowEnd = selColStart = selColEnd = -2;
        mDbHelper = NotesDbHelper.getInstance(context);
        // FormulaHelper receives this adapter. It is later asked for the shown value of each data
        // cell and to rewrite formulas when rows or columns are inserted or removed.
        formulaHelper = new FormulaHelper(this);
        isProtected = mDbHelper.getNoteProtection(mRowId);
        
        Resources r = context.getResources();
        baseWidth = r.getDimensionPixelSize(R.dimen.table_base_cellwidth);
        baseHeight = r.getDimensionPixelSize(R.dimen.table_base_cellheight);
        normalWidthOffset = r.getInteger(R.integer.table_cellwidth_offset);
        normalHeightOffset = r.getInteger(R.integer.table_cellheight_offset);
        colHeaderWidth = r.getDimensionPixelSize(R.dimen.table_header_col_width);
        rowHeaderHeight = r.getDimensionPixelSize(R.dimen.table_header_row_height);
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    /**
     * Type 0 is any header cell, meaning row or column -1 and including the corner; type 1 is a
     * data cell. getLayoutResource maps these to the two layouts, in line with getViewTypeCount
     * returning 2.
     */
    @Override
    public int getItemViewType(int row, int column)
    {
        if (row < 0 || column < 0)
        {
            return 0;
        }
        return 1;
    }

    /**
     * The visible grid size is fixed and does not depend on how many cells tableData holds.
     */
    @Override
    public int getColumnCount()
    {
        return 26;
    }

    @Override
    public int getRowCount()
    {
        return 100;
    }

    @Override
    public View getView(int row, int column, View convertView, ViewGroup parent)
    {
        // Normalises the selection so that from is at most to. With no selection all four bounds
        // are -2, and no selection branch below can match, because headers are -1 and data cells
        // are 0 or more.
        int fromRow = selRowStart, toRow = selRowEnd, fromCol = selColStart, toCol = selColEnd;
        if (fromRow > toRow)
        {
            fromRow = selRowEnd;
            toRow = selRowStart;
        }
        if (fromCol > toCol)
        {
            fromCol = selColEnd;
            toCol = selColStart;
        }
        View view = convertView;
        SpreadsheetCellViewHolder holder;
        // A new view is inflated from the layout chosen by the view type. A recycled view carries
        // its holder in the tag, so the TextView lookup is done only once per view.
        if ((convertView == null))
        {
            view = inflater.inflate(getLayoutResource(row, column), parent, false);

            holder = new SpreadsheetCellViewHolder();
            holder.text = (TextView)view.findViewById(android.R.id.text1);
            view.setTag(holder);
        }
        else
        {
            holder = (SpreadsheetCellViewHolder)view.getTag();
        }
        // Data cells get their stored formatting first, so the selection colours set below
        // overwrite the background that applyFormatting chose.
        if ((column > -1 && row > -1))
        {
            applyFormatting(view, holder, row, column);
        }
        // A fromRow of -1 selects a whole column. For example, setSelected(-1, 3, -1, 3) gives the
        // header of column 3 the selected-header colour and every data cell in that column the
        // selected colour.
        if ((fromRow == -1 && column == fromCol))
        {
            if (row == -1)
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.table_selected_header_bg_color));
            else
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.table_selected_bg_color));
        }
        else if ((fromCol == -1 && row == fromRow))
        {
            // Row selection mirrors the column case: setSelected(2, -1, 2, -1) selects row 2, its
            // header at column -1 gets the header colour and its data cells the selected colour.
            if (column == -1)
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.table_selected_header_bg_color));
            else
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.table_selected_bg_color));
        }
        else if (row >= fromRow && row <= toRow && column >= fromCol && column <= toCol)
        {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.table_selected_bg_color));
            // Selected cells use the default text color, whatever color the cell has been given.
            ((TextView)view.findViewById(android.R.id.text1)).setTextColor(ContextCompat.getColor(context, R.color.table_text_color));
        }
        else if (column == -1 || row == -1)
        {
            // Unselected header cells get the plain header background, since applyFormatting never
            // runs for them.
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.table_header_bg_color));
        }

        // Data cells show FormulaHelper's result for the stored text, so a formula is displayed as
        // its computed value. Headers show the row number or the column label from getCellString.
        if ((row != -1) && (column != -1))
        {
            holder.text.setText(formulaHelper.getValueOfCell(getCellString(row, column), row, column));
        }
        else
        {
            holder.text.setText(getCellString(row, column));
        }
        return view;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }
    
    // Flag bits: 1 bold, 2 italic, 4 strikethrough, 256/512/1024 left/center/right,
    // 2048/4096/8192 top/middle/bottom
    private void applyFormatting(View view, SpreadsheetCellViewHolder holder, int row, int column)
    {
        // Positions with nothing stored fall back to emptySampleCell, so a recycled view is reset
        // to the default formatting.
        TableCell d = emptySampleCell;
        if (tableData.get(row, column) != null)
        {
            d = tableData.get(row, column);
        }

        // The typeface is reset before the bold and italic bits are read, because the view may
        // have shown another cell. Flags 1 and 2 together give BOLD_ITALIC.
        holder.text.setTypeface(null, Typeface.NORMAL);
        if (d.isSet((short) 1))
        {
            if (d.isSet((short) 2))
            {
                holder.text.setTypeface(null, Typeface.BOLD_ITALIC);
            }
            else
            {
                holder.text.setTypeface(null, Typeface.BOLD);
            }
        }
        else if (d.isSet((short) 2))
        {
            holder.text.setTypeface(null, Typeface.ITALIC);
        }

        // Strikethrough is cleared explicitly in the else branch for the same reason: the paint
        // flags survive view recycling.
        if (d.isSet((short) 4))
        {
            holder.text.setPaintFlags(holder.text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else
        {
            holder.text.setPaintFlags(holder.text.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }
        
        // Text and background colours are stored as indexes into Common.colorList, so a stored
        // index must be a valid position in that list.
        holder.text.setTextColor(Color.parseColor(Common.colorList[d.getTextColor()]));
        view.setBackgroundColor(Color.parseColor(Common.colorList[d.getBgColor()]));
        
        // The first matching alignment bit wins, in the order left, center, right; the vertical
        // bits below work the same way. If none of the bits is set, the gravity is left as it is.
        if (d.isSet((short) 256))
        {
            ((LinearLayout)view).setHorizontalGravity(Gravity.START);
        }
        else if (d.isSet((short) 512))
        {
            ((LinearLayout)view).setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        }
        else if (d.isSet((short) 1024))
        {
            ((LinearLayout)view).setHorizontalGravity(Gravity.END);
        }
        
        if (d.isSet((short) 2048))
        {
            ((LinearLayout)view).setVerticalGravity(Gravity.TOP);
        }
        else if (d.isSet((short) 4096))
        {
            ((LinearLayout)view).setVerticalGravity(Gravity.CENTER_VERTICAL);
        }
        else if (d.isSet((short) 8192))
        {
            ((LinearLayout)view).setVerticalGravity(Gravity.BOTTOM);
        }

        // The stored byte size is applied in scaled pixels (sp).
        holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, d.getTextSize());
    }

    /**
     * Sets on targetCell only the attributes that a and b agree on and leaves its other attributes
     * as they are. For example, a bold red cell and a bold blue cell give a bold target with an
     * unchanged colour. Flags are only added here, never cleared.
     */
    private void copyCommonFormatting(TableCell a, TableCell b, TableCell targetCell)
    {
        if ((a.isSet((short) 1) && b.isSet((short) 1)))
            targetCell.setFlag((short) 1);
        if ((a.isSet((short) 2) && b.isSet((short) 2)))
            targetCell.setFlag((short) 2);
        if ((a.isSet((short) 4) && b.isSet((short) 4)))
            targetCell.setFlag((short) 4);
        if ((a.getTextColor() == b.getTextColor()))
            targetCell.setTextColor(a.getTextColor());
        if ((a.getBgColor() == b.getBgColor()))
            targetCell.setBgColor(a.getBgColor());
        if (a.isSet((short) 256) && b.isSet((short) 256))
            targetCell.setFlag((short) 256);
        if (a.isSet((short) 512) && b.isSet((short) 512))
            targetCell.setFlag((short) 512);
        if (a.isSet((short) 1024) && b.isSet((short) 1024))
            targetCell.setFlag((short) 1024);
        if (a.isSet((short) 2048) && b.isSet((short) 2048))
            targetCell.setFlag((short) 2048);
        if (a.isSet((short) 4096) && b.isSet((short) 4096))
            targetCell.setFlag((short) 4096);
        if (a.isSet((short) 8192) && b.isSet((short) 8192))
            targetCell.setFlag((short) 8192);
        if (a.getTextSize() == b.getTextSize())
            targetCell.setTextSize(a.getTextSize());
    }

    /**
     * The argument order is row start, column start, row end, column end. An end may be lower than
     * its start, because every reader normalises the range.
     */
    public void setSelected(int rowStart, int colStart, int rowEnd, int colEnd)
    {
        selRowStart = rowStart;
        selRowEnd = rowEnd;
        selColStart = colStart;
        selColEnd = colEnd;
    }

    /**
     * Uses -2 rather than -1, because -1 is the header index used for whole-row and whole-column
     * selections.
     */
    public void unSetSelected()
    {
        selRowStart = -2;
        selRowEnd = -2;
        selColStart = -2;
        selColEnd = -2;
    }

    /**
     * Stores a per-column offset that getWidth adds to baseWidth after dp conversion. addNewCol
     * and removeCol shift these keys when columns move.
     */
    public void setWidthOffset(int column, int relativeSize)
    {
        colWidthData.put(column, relativeSize);
    }

    /**
     * Column -1 is the row-header column. For example, with an offset of 20 stored for column 4,
     * the width is baseWidth plus Common.dp2Pixels(context, 20); columns without an entry use
     * normalWidthOffset instead.
     */
    @Override
    public int getWidth(int column)
    {
        if (column == -1)
        {
            return this.colHeaderWidth;
        }
        if (colWidthData.containsKey(column))
        {
            return (baseWidth + Common.dp2Pixels(context, colWidthData.get(column)));
        }
        else
        {
            return baseWidth + Common.dp2Pixels(context, normalWidthOffset);
        }
    }

    /**
     * Returns the raw stored offset, not pixels, so the value can be passed back to
     * setWidthOffset.
     */
    public int getWidthOffset(int column)
    {
        if (colWidthData.containsKey(column))
        {
            return colWidthData.get(column);
        }
        else
        {
            return normalWidthOffset;
        }
    }

    public void setHeightOffset(int row, int relativeSize)
    {
        rowHeightData.put(row, relativeSize);
    }

    /**
     * Same scheme as getWidth: row -1 is the column-header row, and any other row adds its own or
     * the normal offset to baseHeight.
     */
    @Override
    public int getHeight(int row)
    {
        if (row == -1)
        {
            return this.rowHeaderHeight;
        }
        if (rowHeightData.containsKey(row))
        {
            return baseHeight + Common.dp2Pixels(context, rowHeightData.get(row));
        }
        else
        {
            return baseHeight + Common.dp2Pixels(context, normalHeightOffset);
        }
    }

    public int getHeightOffset(int row)
    {
        if (rowHeightData.containsKey(row))
        {
            return rowHeightData.get(row);
        }
        else
        {
            return normalHeightOffset;
        }
    }

    /**
     * Returns the raw stored text, so a formula comes back as the formula itself; getView passes
     * it through FormulaHelper. For example, (5, -1) gives "6" because row labels are one-based,
     * and (-1, 0) gives Common.getCharForNumber(0).
     */
    public String getCellString(int row, int column)
    {
        if (column == -1 && row == -1)
        {
            return "";
        }
        if (column == -1)
        {
            return row + 1 + "";
        }
        else if (row == -1)
        {
            return Common.getCharForNumber(column);
        }
        else if ((row < tableData.getNumRows()) && (column < tableData.getNumCols(row)))
        {
            // Rows can differ in length, so the column bound is checked per row before reading.
            // Anything out of range or null reads as the empty string.
            if (tableData.get(row, column) != null)
            {
                return tableData.get(row, column).getText();
            }
        }
        return "";
    }

    /**
     * Any other view type throws. A new type in getItemViewType therefore needs a layout here and
     * a matching getViewTypeCount.
     */
    private int getLayoutResource(int row, int column)
    {
        final int layoutResource;
        switch (getItemViewType(row, column))
        {
            case 0:
                layoutResource = R.layout.item_table1_header;
                break;
            case 1:
                layoutResource = R.layout.item_table1;
                break;
            default:
                throw new RuntimeException("wtf?");
        }
        return layoutResource;
    }

    /**
     * Must run before the grid is used. It reads the note row, decrypts title and body using the
     * same key choice as saveState, and parses the body. origMd5 is taken from the stored row, so
     * the first save can tell whether anything changed.
     */
    public void populateTableData()
    {
        // Get the note!
        if (isProtected && !((SecnotesApplication) ((SpreadsheetEdit)context).getApplication()).isAuthenticated())
        {
            // A protected note is not decrypted without authentication. The grid is left empty and
            // origMd5 stays null on a fresh adapter, so a later saveState writes nothing.
            Utils.logData("Exiting table population becuse not authenticated.");
            tableData = new ArrayList2D<TableCell>();
            return;
        }
        // Assumes the note row exists: the cursor is moved to its first row without checking the
        // result.
        Cursor note = mDbHelper.fetchNote(mRowId, false);
        note.moveToFirst();
        String notetitle = note.getString(note.getColumnIndexOrThrow("title"));
        // Protected notes use the application password as the Tea key. Other notes use a fixed key
        // string, so their bodies also pass through Tea.
        Tea tea = new Tea(isProtected ? ((SecnotesApplication) ((SpreadsheetEdit)context).getApplication()).getPassword() : "nopassword");
        // The decrypted title is HTML-decoded, and trim removes surrounding whitespace. The flag
        // form of fromHtml is used from API 24 (N) on, the older form below that.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            title = Html.fromHtml(tea.decryptString(notetitle), Html.FROM_HTML_MODE_LEGACY).toString().trim();
        else
            title = Html.fromHtml(tea.decryptString(notetitle)).toString().trim();

        // Stored checksum of the encrypted body; saveState compares the next encrypted body's
        // checksum with it.
        origMd5 = note.getString(note.getColumnIndexOrThrow("md5"));
        String notebody = note.getString(note.getColumnIndexOrThrow("body"));
        notebody = tea.decryptString(notebody);
        // Get all of the notes data and Parse it:

        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            
            // The decrypted body is the XML document that getRawXml produces. getBytes uses the
            // platform default charset.
            ByteArrayInputStream in_s = new ByteArrayInputStream(notebody.getBytes());
            
            // auto-detect the encoding from the stream
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xpp.setInput(in_s, null);
            
            parseXML(xpp);
        }
        catch (Exception e)
        {
            // Parse failures are only logged. tableData keeps whatever parseXML had built before
            // the error, or its previous value if parsing never started.
            Utils.logData(e);
        }
    }

    /**
     * Walks the events of a document shaped like <data><row value="r"><col value="c"
     * ...>text</col></row><rowdim row="r" height="h"/><coldim col="c" width="w"/></data>.
     * START_DOCUMENT replaces the grid, but the size maps are added to, not cleared. The loop
     * advances with next() at the bottom until END_DOCUMENT.
     */
    private void parseXML(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        int eventType = parser.getEventType();
        // row stays -1 until the first row tag, so col tags that come before one are ignored.
        int row = -1, col = -1;
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            switch (eventType)
            {
                case XmlPullParser.START_DOCUMENT:
                {
                    // initialize the data object
                    tableData = new ArrayList2D<TableCell>();
                }
                break;
                case XmlPullParser.START_TAG:
                {
                    String name = parser.getName();
                    if (name.equals("rowdim"))
                    {
                        // A missing or non-numeric attribute throws NumberFormatException, which
                        // populateTableData catches and logs.
                        rowHeightData.put(Integer.valueOf(parser.getAttributeValue(null, "row")), Integer.valueOf(parser.getAttributeValue(null, "height")));
                    }
                    else if (name.equals("coldim"))
                    {
                        colWidthData.put(Integer.valueOf(parser.getAttributeValue(null, "col")), Integer.valueOf(parser.getAttributeValue(null, "width")));
                    }
                    else if (name.equals("row"))
                    {
                        // Sets the current row for all following col tags. The end tag of the row
                        // is not tracked, so a col after </row> still goes to the last row seen.
                        row = Integer.parseInt(parser.getAttributeValue(null, "value"));
                    }
                    else if (row != -1)
                    {
                        if (name.equals("col"))
                        {
                            col = Integer.parseInt(parser.getAttributeValue(null, "value"));
                            // Each optional attribute overrides a TableCell default. A missing
                            // attribute keeps the constructor's value, which is what lets
                            // getRawXml omit default values.
                            TableCell td = new TableCell(row, col);
                            if (parser.getAttributeValue(null, "flags") != null)
                            {
                                td.setFullFlag(Short.parseShort(parser.getAttributeValue(null, "flags")));
                            }
                            if (parser.getAttributeValue(null, "bgcol") != null)
                            {
                                td.setBgColor(Byte.parseByte(parser.getAttributeValue(null, "bgcol")));
                            }
                            if (parser.getAttributeValue(null, "txtcol") != null)
                            {
                                td.setTextColor(Byte.parseByte(parser.getAttributeValue(null, "txtcol")));
                            }
                            if (parser.getAttributeValue(null, "txtsize") != null)
                            {
                                // Colours and size parse as bytes, so a value outside -128..127
                                // throws NumberFormatException.
                                td.setTextSize(Byte.parseByte(parser.getAttributeValue(null, "txtsize")));
                            }
                            // nextText reads the element's text and leaves the parser on the col
                            // end tag, so the next() at the bottom moves on to the following
                            // element.
                            String text2 = parser.nextText();
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                                text2 = Html.fromHtml(text2, Html.FROM_HTML_MODE_LEGACY).toString().trim();
                            else
                                text2 = Html.fromHtml(text2).toString().trim();
                            // HTML decoding reverses the Html.toHtml encoding done in getRawXml.
                            // The trim also removes any leading or trailing spaces that were part
                            // of the cell text.
                            td.setText(text2);
                            tableData.setData(row, col, td);
                        }
                    }
                }
                ;
                break;
            }
            eventType = parser.next();
        }
    }
    
    /**
     * An existing cell keeps its formatting and only its text is replaced; an empty position gets
     * a new cell with default formatting.
     */
    public void setCellData(int row, int column, String text)
    {
        if (tableData.get(row, column) != null)
        {
            tableData.get(row, column).setText(text);
        }
        else
        {
            tableData.setData(row, column, new TableCell(text, row, column));
        }

    }
    
    /**
     * Formatting setters reach only stored cells, since getSelectedCells skips nulls, so an empty
     * position needs a cell created here before it can take formatting.
     */
    public void createCellIfEmpty(int row, int column)
    {
        if (tableData.get(row, column) == null)
        {
            tableData.setData(row, column, new TableCell("", row, column));
        }
    }
    
    /**
     * Does nothing without a data-cell selection: a header bound of -1 or a cleared bound of -2
     * fails the >= 0 test. Only stored cells in the rectangle are changed.
     */
    public void setFlagForSelectedCells(short j)
    {
        if (selRowStart >= 0 && selColStart >= 0 && selRowEnd >= 0 && selColEnd >= 0)
        {
            ArrayList<TableCell> cells = getSelectedCells();
            if (TableCell.isTogglingFlag(j))
            {
                // When the selection is mixed, the flag is cleared everywhere; otherwise it is toggled
                boolean isAnyBold = false, prevSet = false, isFirst = true;
                for (TableCell td : cells)
                {
                    if (isFirst)
                    {
                        prevSet = td.isSet(j);
                        isFirst = false;
                    }
                    else
                    {
                        if (td.isSet(j) != prevSet)
                        {
                            isAnyBold = true;
                            break;
                        }
                    }
                }
                for (TableCell td : cells)
                {
                    if (isAnyBold)
                    {
                        td.unSetFlag(j);
                    }
                    else
                    {
                        td.applyFlag(j);
                    }
                    
                }
            }
            else
            {
                // For flags that TableCell.isTogglingFlag rejects, each cell just gets setFlag(j),
                // with no check for a mixed selection.
                for (TableCell td : cells)
                {
                    td.setFlag(j);
                }
            }
            
        }
    }
    
    /**
     * flags[i] goes to the i-th cell of getSelectedCells, which lists stored cells row by row. The
     * array has to line up with getFlagsForSelectedCells taken over the same selection and cells;
     * a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public void setFullFlagsForSelectedCells(short[] flags)
    {
        if (selRowStart >= 0 && selColStart >= 0 && selRowEnd >= 0 && selColEnd >= 0)
        {
            ArrayList<TableCell> cells = getSelectedCells();
            for (int i=0; i < cells.size(); i++)
            {
                cells.get(i).setFullFlag(flags[i]);
            }
        }
    }
    
    /**
     * Applies one colour index to every stored cell in the selection; empty positions are skipped.
     */
    public void setCellTextColor(byte j)
    {
        if (selRowStart >= 0 && selColStart >= 0 && selRowEnd >= 0 && selColEnd >= 0)
        {
            for (TableCell td : getSelectedCells())
            {
                td.setTextColor(j);
            }
        }
    }

    /**
     * Uses the same index alignment as setFullFlagsForSelectedCells. The short values are narrowed
     * to byte, the reverse of the widening done in getTextColorArrForSelectedCells.
     */
    public void setCellTextColorForSelectedCells(short[] colors)
    {
        if (selRowStart >= 0 && selColStart >= 0 && selRowEnd >= 0 && selColEnd >= 0)
        {
            ArrayList<TableCell> cells = getSelectedCells();
            for (int i=0; i < cells.size(); i++)
            {
                cells.get(i).setTextColor((byte)colors[i]);
            }
        }
    }
    
    /**
     * Background counterpart of setCellTextColor, with the same selection check and the same
     * skipping of empty positions.
     */
    public void setCellBgColor(byte j)
    {
        if (selRowStart >= 0 && selColStart >= 0 && selRowEnd >= 0 && selColEnd >= 0)
        {
            for (TableCell td : getSelectedCells())
            {
                td.setBgColor(j);
            }
        }
    }
    
    /**
     * Paired with getBgColorArrForSelectedCells. Index i refers to the same cell in both only
     * while the selection and the stored cells stay unchanged.
     */
    public void setCellBgColorForSelectedCells(short[] colors)
    {
        if (selRowStart >= 0 && selColStart >= 0 && selRowEnd >= 0 && selColEnd >= 0)
        {
            ArrayList<TableCell> cells = getSelectedCells();
            for (int i=0; i < cells.size(); i++)
            {
                cells.get(i).setBgColor((byte)colors[i]);
            }
        }
    }
    
    /**
     * Sets one text size on every stored cell in the selection; empty positions are skipped.
     */
    public void setCellTextSize(byte j)
    {
        if (selRowStart >= 0 && selColStart >= 0 && selRowEnd >= 0 && selColEnd >= 0)
        {
            for (TableCell td : getSelectedCells())
            {
                td.setTextSize(j);
            }
        }
    }

    /**
     * Counterpart to getTextSizeArrForSelectedCells, with the same row-by-row index alignment.
     */
    public void setCellTextSizeForSelectedCells(short[] sizes)
    {
        if (selRowStart >= 0 && selColStart >= 0 && selRowEnd >= 0 && selColEnd >= 0)
        {
            ArrayList<TableCell> cells = getSelectedCells();
            for (int i=0; i < cells.size(); i++)
            {
                cells.get(i).setTextSize((byte)sizes[i]);
            }
        }
    }

    /**
     * Reads the selection fields as they are, without the >= 0 check that the public setters apply
     * first.
     */
    private ArrayList<TableCell> getSelectedCells()
    {
        return getSelectedCells(selRowStart, selColStart, selRowEnd, selColEnd);
    }
    
    /**
     * Ends may come in either order. For example, (3, 2, 1, 0) is swapped to rows 1..3 and columns
     * 0..2. The result lists the stored cells among those nine positions row by row; empty
     * positions are left out, so the list can be shorter than the area.
     */
    public ArrayList<TableCell> getSelectedCells(int fR, int fC, int tR, int tC)
    {
        ArrayList<TableCell> ret = new ArrayList<TableCell>();
        int  ti;

        // Make sure the range runs from the lower to the higher index
        if (fR > tR)
        {
            ti = tR;
            tR = fR;
            fR = ti;
        }
        if (fC > tC)
        {
            ti = tC;
            tC = fC;
            fC = ti;
        }
        
        for (int r = fR; r <= tR; r++)
        {
            for (int c = fC; c <= tC; c++)
            {
                if (tableData.get(r, c) != null)
                {
                    ret.add(tableData.get(r, c));
                }
            }
        }
        return ret;
    }
    
    /**
     * Like getSelectedCells, but empty positions are filled with new default cells, so the list
     * always has rows times columns entries. The new cells are not put into tableData, so changing
     * them does not change the grid.
     */
    public ArrayList<TableCell> fillAndGetSelectedCells(int fR, int fC, int tR, int tC)
    {
        ArrayList<TableCell> ret = new ArrayList<TableCell>();
        int  ti;

        // Make sure the range runs from the lower to the higher index
        if (fR > tR)
        {
            ti = tR;
            tR = fR;
            fR = ti;
        }
        if (fC > tC)
        {
            ti = tC;
            tC = fC;
            fC = ti;
        }
        
        for (int r = fR; r <= tR; r++)
        {
            for (int c = fC; c <= tC; c++)
            {
                if (tableData.get(r, c) != null)
                {
                    ret.add(tableData.get(r, c));
                }
                else
                {
                    ret.add(new TableCell(r, c));
                }
            }
        }
        return ret;
    }

    /**
     * Returns the shared text size, or -1 when the sizes differ or there is no data-cell
     * selection. If the rectangle holds no stored cell, prev is never assigned and 0 is returned.
     */
    public byte getTextSizeForSelectedCells()
    {
        if (selRowStart >= 0 && selColStart >= 0 && selRowEnd >= 0 && selColEnd >= 0)
        {
            boolean diffDetected = false, isFirst = true;
            byte prev = 0;
            for (TableCell td : getSelectedCells())
            {
                if (isFirst)
                {
                    prev = td.getTextSize();
                    isFirst = false;
                }
                else
                {
                    if (td.getTextSize() != prev)
                    {
                        diffDetected = true;
                        break;
                    }
                }
            }
            if (diffDetected)
            {
                return -1;
            }
            else return prev;
        }
        return -1;
    }
    
    /**
     * Lists the size of each stored selected cell in getSelectedCells order, in the layout that
     * setCellTextSizeForSelectedCells reads back. The array is empty without a data-cell
     * selection.
     */
    public short[] getTextSizeArrForSelectedCells()
    {
        if (selRowStart >= 0 && selColStart >= 0 && selRowEnd >= 0 && selColEnd >= 0)
        {
            ArrayList<TableCell> cells = getSelectedCells();
            short[] textSizes = new short[cells.size()];
            for (int i=0; i < cells.size(); i++)
            {
                textSizes[i] = (short)cells.get(i).getTextSize();
            }
            return textSizes;
        }
        else
        {
            return new short[0];
        }
    }
    
    /**
     * Returns the shared background index, or -1 when the colours differ or nothing is selected. A
     * prev of -1 means no cell has been seen yet and -2 marks a mismatch, which the -1 test then
     * never resets. An empty rectangle also gives -1.
     */
    public Byte getBgColorForSelectedCells()
    {
        if (selRowStart >= 0 && selColStart >= 0 && selRowEnd >= 0 && selColEnd >= 0)
        {
            byte prev = -1;
            for (TableCell td : getSelectedCells())
            {
                if (prev == -1)
                {
                    prev = td.getBgColor();
                }
                else
                {
                    if (prev != td.getBgColor())
                    {
                        prev = -2;
                    }
                }
            }
            return (prev == -2 ? -1 : prev);
        }
        return -1;
    }
    
    public short[] getBgColorArrForSelectedCells()
    {
        if (selRowStart >= 0 && selColStart >= 0 && selRowEnd >= 0 && selColEnd >= 0)
        {
            ArrayList<TableCell> cells = getSelectedCells();
            short[] colors = new short[cells.size()];
            for (int i=0; i < cells.size(); i++)
            {
                colors[i] = (short)cells.get(i).getBgColor();
            }
            return colors;
        }
        else
        {
            return new short[0];
        }
    }
    
    /**
     * Same scheme as getBgColorForSelectedCells, applied to the text colour.
     */
    public Byte getTextColorForSelectedCells()
    {
        if (selRowStart >= 0 && selColStart >= 0 && selRowEnd >= 0 && selColEnd >= 0)
        {
            byte prev = -1;
            for (TableCell td : getSelectedCells())
            {
                if (prev == -1)
                {
                    prev = td.getTextColor();
                }
                else
                {
                    if (prev != td.getTextColor())
                    {
                        prev = -2;
                    }
                }
            }
            return (prev == -2 ? (byte)-1 : prev);
        }
        return (byte)-1;
    }

    public short[] getTextColorArrForSelectedCells()
    {
        if (selRowStart >= 0 && selColStart >= 0 && selRowEnd >= 0 && selColEnd >= 0)
        {
            ArrayList<TableCell> cells = getSelectedCells();
            short[] colors = new short[cells.size()];
            for (int i=0; i < cells.size(); i++)
            {
                colors[i] = (short)cells.get(i).getTextColor();
            }
            return colors;
        }
        else
        {
            return new short[0];
        }
    }

    /**
     * True only when the selection holds at least one stored cell and every one of them has flag
     * j; empty positions are ignored.
     */
    public boolean isFlagSetForSelectedCells(short j)
    {
        if (selRowStart >= 0 && selColStart >= 0 && selRowEnd >= 0 && selColEnd >= 0)
        {
            ArrayList<TableCell> cells = getSelectedCells();
            if (cells.size() <= 0)
            {
                return false;
            }
            boolean isAllSet = true;
            for (TableCell td : cells)
            {
                if (!td.isSet(j))
                {
                    isAllSet = false;
                }
            }
            return isAllSet;
        }
        return false;
    }
    
    /**
     * Unlike the other selection methods, this one does not test for a data-cell selection first.
     * Flags are listed in getSelectedCells order, the layout that setFullFlagsForSelectedCells
     * expects.
     */
    public short[] getFlagsForSelectedCells()
    {
        ArrayList<TableCell> cells = getSelectedCells();
        if (cells.size() <= 0)
        {
            return new short[0];
        }
        short[] flagSet = new short[cells.size()];
        for (int i=0; i < cells.size(); i++)
        {
            flagSet[i] = cells.get(i).getFullFlag();
        }
        return flagSet;
    }
    
    /**
     * Rebuilds the grid with a new empty column left or right of column; pos is compared with
     * "left" and "right". Every stored cell first goes through fixFormulaForColAddition with the
     * insertion index, and cells at or past that index move one column right. For example, "left"
     * of 2 moves index 2 to 3, while "right" of 2 inserts at 3 and moves index 3 to 4.
     */
    public void addNewCol(int column, String pos)
    {
        ArrayList2D<TableCell> newData = new ArrayList2D<TableCell>();
        for (int r = 0; r < tableData.getNumRows(); r++)
        {
            for (int c = 0; c < tableData.getNumCols(r); c++)
            {
                if (tableData.get(r, c) != null)
                {
                    TableCell cell;
                    if (pos.equals("left"))
                    {
                        cell = formulaHelper.fixFormulaForColAddition(tableData.get(r, c), (column));
                    }
                    else
                    {
                        cell = formulaHelper.fixFormulaForColAddition(tableData.get(r, c), (column + 1));
                    }
                    if ((pos.equals("left") && (c >= column)) || (pos.equals("right") && (c > column)))
                    {
                        cell.setRowCol(r, c + 1);
                        newData.setData(r, c + 1, cell);
                    }
                    else
                    {
                        cell.setRowCol(r, c);
                        newData.setData(r, c, cell);
                    }

                    // Runs when the loop reaches the original cell at the insertion index, which
                    // now sits at column + 1. Columns are visited left to right, so the cell at
                    // column - 1 is already in newData. Column 0 has no left neighbour, hence the
                    // column > 0 check.
                    if (pos.equals("left") && c == column)
                    {
                        // New column added to the left

                        // The new cell takes the formatting its left and right neighbours share.

                        // Only when both neighbours exist
                        if (column > 0 && (newData.get(r, column - 1) != null) && (newData.get(r, column + 1) != null))
                        {
                            // Overwrite the previous correction
                            newData.setData(r, column, new TableCell(r, column));
                            copyCommonFormatting(newData.get(r, column - 1), newData.get(r, column + 1), newData.get(r, column));
                        }

                    }
                    else if (pos.equals("right") && c == column + 1)
                    {
                        // new column added to the right

                        // Only when both neighbours exist
                        if ((newData.get(r, c - 1) != null) && (newData.get(r, c + 1) != null))
                        {
                            // Overwrite the previous correction
                            newData.setData(r, c, new TableCell(r, c));
                            // Here c - 1 is the unmoved column and c + 1 is the cell that just
                            // shifted out of position c, so the blank cell between them gets only
                            // their shared formatting.
                            copyCommonFormatting(newData.get(r, c - 1), newData.get(r, c + 1), newData.get(r, c));
                        }
                    }
                }

            }
        }

        // The old grid is dropped; newData already holds every stored cell at its new position.
        tableData = newData;

        // Width offsets move with their columns. Keys before the insertion index keep their place,
        // the rest shift by one, and the new column gets no entry, so it uses the normal width. A
        // temporary map avoids overwriting keys while iterating.
        Iterator<Entry<Integer,Integer>> iter = colWidthData.entrySet().iterator();
        HashMap<Integer,Integer> tmpHash = new HashMap<Integer,Integer>();

        while (iter.hasNext())
        {
            Entry<Integer,Integer> keyValuePairs = iter.next();

            if ( (pos.equals("left") && (keyValuePairs.getKey() < column)) ||
                    (pos.equals("right") && (keyValuePairs.getKey() <= column))
                    )
            {
                tmpHash.put(keyValuePairs.getKey(), keyValuePairs.getValue());
            }
            else if ( (pos.equals("left") && (keyValuePairs.getKey() >= column)) ||
                            (pos.equals("right") && (keyValuePairs.getKey() > column)) )
            {
                tmpHash.put(keyValuePairs.getKey() + 1, keyValuePairs.getValue());
            }
        }
        colWidthData.clear();
        colWidthData.putAll(tmpHash);
    }
    
    /**
     * Drops every cell in column, shifts later columns left by one, and lets
     * fixFormulaForColRemoval rewrite each remaining cell for the removal. For example, removing
     * column 1 moves a cell at index 3 to index 2. The width entry of the removed column is
     * discarded.
     */
    public void removeCol(int column)
    {
        ArrayList2D<TableCell> newData = new ArrayList2D<TableCell>();
        for (int r = 0; r < tableData.getNumRows(); r++)
        {
            for (int c = 0; c < tableData.getNumCols(r); c++)
            {
                if (tableData.get(r, c) != null)
                {
                    if (c != column)
                    {
                        TableCell cell = formulaHelper.fixFormulaForColRemoval(tableData.get(r, c), (column));
                        if (c > column)
                        {
                            cell.setRowCol(r, c - 1);
                            newData.setData(r, c - 1, cell);
                        }
                        else
                        {
                            cell.setRowCol(r, c);
                            newData.setData(r, c, cell);
                        }
                    }
                }

            }
        }

        tableData = newData;

        // Update the widths data table
        Iterator<Entry<Integer,Integer>> iter = colWidthData.entrySet().iterator();
        HashMap<Integer,Integer> tmpHash = new HashMap<Integer,Integer>();

        while (iter.hasNext())
        {
            Entry<Integer,Integer> keyValuePairs = iter.next();

            if (keyValuePairs.getKey() < column)
            {
                tmpHash.put(keyValuePairs.getKey(), keyValuePairs.getValue());
            }
            else if (keyValuePairs.getKey() > column)
            {
                tmpHash.put(keyValuePairs.getKey() - 1, keyValuePairs.getValue());
            }

        }
        colWidthData.clear();
        colWidthData.putAll(tmpHash);
    }
        
    /**
     * Row version of addNewCol, with pos "top" or "bottom". The insertion index is row or row + 1,
     * and cells at or past it move down one. Formulas go through fixFormulaForRowAddition, and a
     * new blank cell copies the formatting shared by the cells above and below it.
     */
    public void addNewRow(int row, String pos)
    {
        ArrayList2D<TableCell> newData = new ArrayList2D<TableCell>();
        for (int r = 0; r < tableData.getNumRows(); r++)
        {
            for (int c = 0; c < tableData.getNumCols(r); c++)
            {
                if (tableData.get(r, c) != null)
                {
                    TableCell cell;
                    if (pos.equals("top"))
                    {
                        cell = formulaHelper.fixFormulaForRowAddition(tableData.get(r, c), (row));
                    }
                    else
                    {
                        cell = formulaHelper.fixFormulaForRowAddition(tableData.get(r, c), (row + 1));
                    }
                    if ((pos.equals("top") && (r >= row)) || (pos.equals("bottom") && (r > row)))
                    {
                        cell.setRowCol(r + 1, c);
                        newData.setData(r + 1, c, cell);
                    }
                    else
                    {
                        cell.setRowCol(r, c);
                        newData.setData(r, c, cell);
                    }
                    // Runs at the original cell from the insertion index, which now sits at row +
                    // 1. Earlier rows are already in newData because rows are visited in order.
                    // Row 0 has no row above it, hence the row > 0 check.
                    if (pos.equals("top") && r == row)
                    {

                        // Only when both neighbours exist
                        if (row > 0 && (newData.get(row - 1, c) != null) && (newData.get(row + 1, c) != null))
                        {
                            // Overwrite the previous correction
                            newData.setData(row, c, new TableCell(row, c));
                            copyCommonFormatting(newData.get(row - 1, c), newData.get(row + 1, c), newData.get(row, c));
                        }

                    }
                    else if (pos.equals("bottom") && r == row + 1)
                    {
                        // Only when both neighbours exist
                        if ((newData.get(r - 1, c) != null) && (newData.get(r + 1, c) != null))
                        {
                            // Overwrite the previous correction
                            newData.setData(r, c, new TableCell(r, c));
                            copyCommonFormatting(newData.get(r - 1, c), newData.get(r + 1, c), newData.get(r, c));

                        }
                    }
                }
            }
        }
        tableData = newData;

        // Height offsets shift the same way as the cells, so the new row keeps the normal height.
        Iterator<Entry<Integer,Integer>> iter = rowHeightData.entrySet().iterator();
        HashMap<Integer,Integer> tmpHash = new HashMap<Integer,Integer>();

        while (iter.hasNext())
        {
            Entry<Integer,Integer> keyValuePairs = iter.next();

            if ((pos.equals("top") && (keyValuePairs.getKey() < row)) || (pos.equals("bottom") && (keyValuePairs.getKey() <= row)))
            {
                tmpHash.put(keyValuePairs.getKey(), keyValuePairs.getValue());
            }
            else if ((pos.equals("top") && (keyValuePairs.getKey() >= row)) || (pos.equals("bottom") && (keyValuePairs.getKey() > row)))
            {
                tmpHash.put((keyValuePairs.getKey() + 1), keyValuePairs.getValue());
            }
        }
        rowHeightData.clear();
        rowHeightData.putAll(tmpHash);
    }

    /**
     * Drops row, moves later rows up by one and updates formulas through fixFormulaForRowRemoval.
     * The height entry of the removed row is discarded, and later entries shift down by one key.
     */
    public void removeRow(int row)
    {
        ArrayList2D<TableCell> newData = new ArrayList2D<TableCell>();
        for (int r = 0; r < tableData.getNumRows(); r++)
        {
            if (r != row)
            {
                for (int c = 0; c < tableData.getNumCols(r); c++)
                {
                    if (tableData.get(r, c) != null)
                    {
                        TableCell cell = formulaHelper.fixFormulaForRowRemoval(tableData.get(r, c), (row));
                        if (r > row)
                        {
                            cell.setRowCol(r - 1, c);
                            newData.setData(r - 1, c, cell);
                        }
                        else
                        {
                            cell.setRowCol(r, c);
                            newData.setData(r, c, cell);
                        }
                    }
                }
            }
        }

        tableData = newData;
        // Update the heights data table
        Iterator<Entry<Integer,Integer>> iter = rowHeightData.entrySet().iterator();
        HashMap<Integer,Integer> tmpHash = new HashMap<Integer,Integer>();

        while (iter.hasNext())
        {
            Entry<Integer,Integer> keyValuePairs = iter.next();

            if (keyValuePairs.getKey() < row)
            {
                tmpHash.put(keyValuePairs.getKey(), keyValuePairs.getValue());
            }
            else if (keyValuePairs.getKey() > row)
            {
                tmpHash.put(keyValuePairs.getKey() - 1, keyValuePairs.getValue());
            }

        }
        rowHeightData.clear();
        rowHeightData.putAll(tmpHash);
    }

    /**
     * Orders row indexes by the text stored for them in base. It never returns 0, so a TreeMap
     * using it keeps rows with equal text as separate keys instead of merging them. asc false
     * swaps the two results, which reverses the order. Every key compared must be present in base,
     * or compareTo is called on null.
     */
    static class ValueComparator implements Comparator<Integer>
    {
        Map<Integer,String> base;
        boolean asc;
        int ret1 = 1, ret2 = -1;

        ValueComparator(Map<Integer,String> base, boolean asc)
        {
            this.base = base;
            this.asc = asc;
            if (!asc)
            {
                ret1 = -1;
                ret2 = 1;
            }
        }

        @Override
        public int compare(Integer a, Integer b)
        {
            // String.compareTo compares UTF-16 units lexicographically, so case matters and
            // numbers compare as text: "10" sorts before "9".
            if (base.get(a).compareTo(base.get(b)) >= 0)
            {
                return ret1;
            }
            else
            {
                return ret2;
            }
        }
    }

    /**
     * Sorts rows beginCell..endCell by the text in colNumber, moving whole rows together with
     * their height offsets. For example, column texts "b", empty, "a", "c" in rows 0..3, sorted
     * ascending, give the rows from 2, 0 and 3, then the empty row 1.
     */
    public void sortColCells(int colNumber, int beginCell, int endCell, boolean asc)
    {

        if (endCell == -1) //That means we need to sort till the end --> detect it.
        {
            //get the last non empty cell:
            endCell = tableData.getLastNonEmptyRowIndex(colNumber);
        }

        int tmp;

        if (beginCell > endCell)
        {
            tmp = endCell;
            endCell = beginCell;
            beginCell = tmp;
        }

        HashMap<Integer,String> hss = new HashMap<Integer,String>();
        ValueComparator vc = new ValueComparator(hss, asc);
        TreeMap<Integer,String> sorted_hss = new TreeMap<Integer,String>(vc);
        ArrayList<Integer> emptyRows = new ArrayList<Integer>();
        HashMap<Integer,Integer> tmpRowHeight = new HashMap<Integer,Integer>();
        
        // Positions with no cell are collected separately and placed after the sorted rows, in
        // their original order.
        for (int r = beginCell; r <= endCell; r++)
        {
            if (tableData.get(r, colNumber) == null)
            {
                emptyRows.add(r);
            }
            else
            {
                hss.put(r, tableData.get(r, colNumber).getText());
            }
        }

        // putAll inserts the entries one by one through ValueComparator; iterating sorted_hss then
        // yields the row indexes in text order.
        sorted_hss.putAll(hss);

        ArrayList2D<TableCell> newData = new ArrayList2D<TableCell>();

        Set<Entry<Integer,String>> set = sorted_hss.entrySet();
        Iterator<Entry<Integer,String>> i = set.iterator();
        int row = beginCell;
        while (i.hasNext())
        {
            Map.Entry<Integer,String> me = i.next();
            // Places the whole source row at the next target position, so the other columns follow
            // the sorted cell.
            newData.setRow(row, tableData.getRow(me.getKey()));
            if (rowHeightData.containsKey(me.getKey()))
            {
                tmpRowHeight.put(row, rowHeightData.get(me.getKey()));
            }
            row++;
        }
        
        // Rows with an empty cell in the sorted column go to the end
        int j = 0;
        // Runs once per empty row, starting right after the last sorted row.
        for (int i2 = row; i2 < (emptyRows.size() + row); i2++)
        {
            newData.setRow(i2, tableData.getRow(emptyRows.get(j)));
            if (rowHeightData.containsKey(emptyRows.get(j)))
            {
                tmpRowHeight.put(i2, rowHeightData.get(emptyRows.get(j)));
            }
            j++;
        }
        
        // Only the sorted range is written back from newData; rows outside beginCell..endCell are
        // left untouched.
        for (int p = beginCell; p <= endCell; p++)
        {
            tableData.setRow(p, newData.getRow(p));
            if (tmpRowHeight.containsKey(p))
            {
                rowHeightData.put(p, tmpRowHeight.get(p));
            }
        }
    }

    /**
     * Serialises the grid as the XML that parseXML reads. Only cells that differ from TableCell
     * defaults are written, and for those only the non-default attributes, so a row holding only
     * default cells gets no row tag. The size entries follow the rows.
     */
    public String getRawXml() throws Exception
    {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        serializer.setOutput(writer);

        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "data");

        // Save the data where it is different from default values!
        if (tableData.getNumRows() > 0)
        {
            for (int r = 0; r < tableData.getNumRows(); r++)
            {
                // avoid "<row>" tags for rows in which all cells are default
                boolean rowActive = false;
                for (int c = 0; c < tableData.getNumCols(r); c++)
                {
                    if (tableData.get(r, c) != null)
                    {
                        TableCell td = tableData.get(r, c);
                        if (!td.isAtDefaults())
                        {
                            if (!rowActive)
                            {
                                serializer.startTag("", "row");
                                serializer.attribute("", "value", Integer.toString(r));
                                rowActive = true;
                            }
                            serializer.startTag("", "col");
                            serializer.attribute("", "value", Integer.toString(c));
                            // 8448 is 256 | 8192, the left and bottom alignment bits; 63, 0 and 14
                            // are the colour and size values left out. Leaving them out
                            // round-trips only while they match the values TableCell starts with,
                            // because parseXML keeps the constructor values for missing
                            // attributes.
                            if (td.getFullFlag() != 8448)
                            {
                                serializer.attribute("", "flags", Short.toString(td.getFullFlag()));
                            }
                            if (td.getBgColor() != 63)
                            {
                                serializer.attribute("", "bgcol", Byte.toString(td.getBgColor()));
                            }
                            if (td.getTextColor() != 0)
                            {
                                serializer.attribute("", "txtcol", Byte.toString(td.getTextColor()));
                            }
                            if (td.getTextSize() != 14)
                            {
                                serializer.attribute("", "txtsize", Byte.toString(td.getTextSize()));
                            }
                            // Cell text is stored as the output of Html.toHtml, which the
                            // Html.fromHtml call in parseXML reverses.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                                serializer.text(Html.toHtml(new SpannedString(td.getText()), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE));
                            else
                                serializer.text(Html.toHtml(new SpannedString(td.getText())));
                            serializer.endTag("", "col");
                        }
                    }
                }
                if (rowActive)
                {
                    serializer.endTag("", "row");
                }
            }
        }
        
        // Save the row sizes:

        Set<?> set = rowHeightData.entrySet();
        // Every stored height offset is written, including ones equal to normalHeightOffset.
        Iterator<?> i = set.iterator();
        while (i.hasNext())
        {
            @SuppressWarnings("rawtypes")
            Map.Entry me = (Map.Entry)i.next();
            Integer key = (Integer)me.getKey();
            Integer value = (Integer)me.getValue();

            serializer.startTag("", "rowdim");
            serializer.attribute("", "row", Integer.toString(key));
            serializer.attribute("", "height", Integer.toString(value));
            serializer.endTag("", "rowdim");
        }
                
        set = colWidthData.entrySet();

        i = set.iterator();
        while (i.hasNext())
        {
            @SuppressWarnings("rawtypes")
            Map.Entry me = (Map.Entry)i.next();
            Integer key = (Integer)me.getKey();
            Integer value = (Integer)me.getValue();

            serializer.startTag("", "coldim");
            serializer.attribute("", "col", Integer.toString(key));
            serializer.attribute("", "width", Integer.toString(value));
            serializer.endTag("", "coldim");
        }
        
        serializer.endTag("", "data");
        serializer.endDocument();

        String body = writer.toString();
        return body;
    }

    /**
     * Serialises the grid, encrypts it with the same key rule as populateTableData, and writes the
     * body only if its MD5 differs from origMd5. A serialisation failure shows a message and
     * leaves the stored note unchanged.
     */
    public void saveState()
    {
        String body = "";
        boolean success = true;

        try
        {
            body = getRawXml();
        }
        catch (Exception e)
        {
            success = false;
            // We will simply not save it.
            Toast.makeText(context, "Oops, somethng went wrong saving the data. Your previous data should be in-tact", Toast.LENGTH_LONG).show();
        }

        if (success)
        {
            Tea tea = new Tea(isProtected ? ((SecnotesApplication) ((SpreadsheetEdit)context).getApplication()).getPassword() : "nopassword");
            body = tea.encryptString(body);

            // Only write when the encrypted body has changed
            if (origMd5 != null && !origMd5.equals(Common.getMD5EncryptedString(body)))
            {
                // origMd5 is updated before the write, so saving the same content again is
                // skipped.
                origMd5 = Common.getMD5EncryptedString(body);

                // After the body is written, the note's search index is rebuilt. An indexing
                // failure is only logged and does not undo the save.
                mDbHelper.updateNotebody(mRowId, body);
                SearchIndexer se = new SearchIndexer(context);
                try
                {
                    se.rebuildIndexForNote(mRowId);
                }
                catch (Exception e)
                {
                    Utils.logData("Exception", e);
                }
                ((ReceiverActivity)context).markForBackup(true);
            }
        }
    }
    
    public NotesDbHelper getDbAdapter()
    {
        return mDbHelper;
    }

    /**
     * Writes the grid to an .xls workbook with one sheet named "Main" in the note's folder.
     * Numeric text becomes a number cell, formula text a formula cell without its first character,
     * and everything else a label. jxl takes the column before the row. Exceptions from creating
     * or writing the file reach the caller.
     */
    public void exportNote() throws Exception
    {
        String historyPath = mDbHelper.getNotePath(mRowId);
        //create Folders if needed
        if (!new File(historyPath).exists())
        {
            new File(historyPath).mkdirs();
        }

        // The file name is the note title as returned by getNoteTitle, followed by .xls.
        File file = new File(historyPath + "/" + mDbHelper.getNoteTitle(mRowId) + ".xls");

        WorkbookSettings ws = new WorkbookSettings();
        ws.setLocale(new Locale("en", "EN"));

        WritableWorkbook workbook = Workbook.createWorkbook(file, ws);
        WritableSheet sheet = workbook.createSheet("Main", 0);
        
        if (tableData.getNumRows() > 0)
        {
            for (int r = 0; r < tableData.getNumRows(); r++)
            {
                for (int c = 0; c < tableData.getNumCols(r); c++)
                {
                    if (tableData.get(r, c) != null)
                    {
                        TableCell td = tableData.get(r, c);
                        String txt = td.getText();
                        Utils.logData(txt);
                        if (Common.isNumeric(txt))
                        {
                            sheet.addCell(new jxl.write.Number(c, r, Double.parseDouble(txt), getCellFormat(td)));
                        }
                        else if (FormulaHelper.isFormula(txt))
                        {
                            sheet.addCell(new Formula(c, r, txt.substring(1), getCellFormat(td)));
                        }
                        else
                        {
                            sheet.addCell(new Label(c, r, td.getText(), getCellFormat(td)));
                        }
                    }
                }
            }
        }
        // Nothing reaches the file until write; close then releases the workbook.
        workbook.write();
        workbook.close();
    }
    
    /**
     * Builds a jxl format from a cell. Common.fontSizes positions 0, 2, 3 and 4 map to 8, 12, 18
     * and 24 points, and any other size, including position 1, maps to 10. Bold and italic come
     * from flags 1 and 2, and the text colour from Common.HSSF_colorList at the cell's colour
     * index.
     */
    private WritableCellFormat getCellFormat(TableCell td)
    {
        WritableCellFormat cellFormat;
        WritableFont font;

        int fontSize = 10;
        if (td.getTextSize() == Common.fontSizes.get(0))
        {
            fontSize = 8;
        }
        else if (td.getTextSize() == Common.fontSizes.get(2))
        {
            fontSize = 12;
        }
        else if (td.getTextSize() == Common.fontSizes.get(3))
        {
            fontSize = 18;
        }
        else if (td.getTextSize() == Common.fontSizes.get(4))
        {
            fontSize = 24;
        }
        
        font = new WritableFont(WritableFont.createFont("Arial"), fontSize, td.isSet((short) 1) ? WritableFont.BOLD : WritableFont.NO_BOLD, td.isSet((short) 2), UnderlineStyle.NO_UNDERLINE, Common.HSSF_colorList[td.getTextColor()]);
        // A strikeout failure is logged, and the font is used without it.
        if (td.isSet((short) 4))
        {
            try
            {
                font.setStruckout(true);
            }
            catch (Exception e)
            {
                Utils.logData(e);
            }
        }
        cellFormat = new WritableCellFormat(font);
        
        // One try covers the background and both alignments, so an exception from an earlier
        // setter skips the later ones; the format built so far is still returned.
        try
        {
            // The default background index 63 is not set, so the sheet's own default background
            // applies.
            if (td.getBgColor() != 63)
            {
                cellFormat.setBackground(Common.HSSF_colorList[td.getBgColor()]);
            }

            // Alignment uses the same flag bits and the same first-match order as applyFormatting.
            if (td.isSet((short) 256))
            {
                cellFormat.setAlignment(Alignment.LEFT);
            }
            else if (td.isSet((short) 512))
            {
                cellFormat.setAlignment(Alignment.CENTRE);
            }
            else if (td.isSet((short) 1024))
            {
                cellFormat.setAlignment(Alignment.RIGHT);
            }

            if (td.isSet((short) 2048))
            {
                cellFormat.setVerticalAlignment(VerticalAlignment.TOP);
            }
            else if (td.isSet((short) 4096))
            {
                cellFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
            }
            else if (td.isSet((short) 8192))
            {
                cellFormat.setVerticalAlignment(VerticalAlignment.BOTTOM);
            }
        }
        catch (Exception e)
        {
            Utils.logData(e);
        }
        
        return cellFormat;
    }

}
