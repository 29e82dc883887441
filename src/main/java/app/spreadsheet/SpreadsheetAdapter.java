/*
 * Backs a spreadsheet grid for one stored note. loadData reads the note row and decodes its title
 * and body through a TextCodec, then parseJson fills a sparse CellRefTable of Cell objects along
 * with per-row heights and per-column widths. getView draws headers and cells from that table: it
 * applies each cell's style, then the tint of the current selection, and passes body text through
 * a FormulaEvaluator for display. Styling methods change the cells inside the selection rectangle
 * held in four shared fields, while insert, delete and sort rebuild or rearrange the table.
 * saveData serializes with toJson and writes only when the JSON's MD5 changes, and exportToXls
 * writes the same cells to an .xls file with jxl; loadData must run before anything that touches
 * cells.
 */
package app.spreadsheet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.SecnotesApplication;
import com.zenratro.secnotes.spreadsheet.SpreadsheetEdit;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.AppUtils;
import com.zenratro.secnotes.utils.CodecFactory;
import com.zenratro.secnotes.utils.TextCodec;

import app.notes.data.NoteRepository;

import app.notes.attachments.AttachmentCleaner;

import app.notes.list.BaseActivity;

import formula.CellRefTable;
import formula.FormulaEvaluator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.Formula;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body rows and columns are zero-based, and -1 stands for the header row or header column in every
 * grid callback here (getView, getColumnWidth, getRowHeight, getCellText).
 */
@SuppressLint("UseSparseArrays")
public class SpreadsheetAdapter extends BaseGridAdapter {
	private final Context context;
	private final long noteId;
	private final LayoutInflater inflater;
	/**
	 * Heights in setting units, keyed by row index. Rows without an entry use defaultRowHeight.
	 * getRowHeight converts entries to pixels, toJson stores the raw values, and insertRow,
	 * deleteRow and sortRange re-key entries so they follow their rows.
	 */
	private final HashMap<Integer, Integer> rowHeights = new HashMap<Integer, Integer>();
	
	/**
	 * Widths in setting units, keyed by column index. Columns without an entry use
	 * defaultColumnWidth, and insertColumn and deleteColumn re-key entries so they stay with their
	 * columns.
	 */
	private final HashMap<Integer, Integer> columnWidths = new HashMap<Integer, Integer>();
	/**
	 * Shared default-styled cell that applyCellStyle uses for positions with no Cell, so blank
	 * positions render with default font, colours and alignment without allocating a cell per
	 * view.
	 */
	private final Cell emptyCell;
	
	/**
	 * Selection corners exactly as passed to setSelection, not normalised, so a start may exceed
	 * its end. -2 means no selection, and -1 in a row or column slot means a header selection.
	 * Most styling getters and setters require all four to be non-negative, so header selections
	 * are never styled.
	 */
	private int selectionStartRow , selectionEndRow, selectionStartCol, selectionEndCol;
	
	private final NoteRepository dataStore;
	/**
	 * Stays null until loadData, so every method that reads it needs loadData first. Insert and
	 * delete replace it with a freshly built table rather than editing it in place.
	 */
	private CellRefTable<Cell> cells;
	/**
	 * md5Hash holds the MD5 of the body JSON as last loaded or saved. saveData compares against
	 * it, and while it is null no write happens.
	 */
	private String title, md5Hash;
	
	/**
	 * Built in the constructor with a reference to this adapter. getView uses it to produce
	 * displayed values, and the structural edits use it to rewrite cell references.
	 */
	private final FormulaEvaluator formulaHelper;
	private final int cellPaddingH;
	private final int cellPaddingV;

	// default height and width
	private final int defaultColumnWidth;

	private final int defaultRowHeight;
	private final int headerWidth;
	private final int headerHeight;

	/**
	 * Read once from the repository in the constructor. It decides whether the codecs in loadData
	 * and saveData get the application's password or a fixed literal.
	 */
	private final boolean encrypted;

	/**
	 * Reads only resources and the protection flag; cells stay unset until loadData.
	 */
	public SpreadsheetAdapter(final Context ctx, final long id) {
		context = ctx;
		noteId = id;
		inflater = LayoutInflater.from(context);
		emptyCell = new Cell(-1, -1);
		// The value is -2 rather than -1 because getView treats a -1 start as a header selection
		// and would tint a header column or row.
		selectionStartRow = -2;
		selectionEndRow = -2;
		selectionStartCol = -2;
		selectionEndCol = -2;
		// set some bogus selection coordinates so when the first selection initiates nothing is selected
		
		dataStore = NoteRepository.getInstance(ctx);
		formulaHelper = new FormulaEvaluator(this);

		encrypted = dataStore.isProtected(noteId);
		
		// load constants from resources
		final Resources resources = context.getResources();
		cellPaddingH = resources.getDimensionPixelSize(R.dimen.padding_cell_h);
		cellPaddingV = resources.getDimensionPixelSize(R.dimen.padding_cell_v);
		// Default width and height are setting values like the per-column and per-row entries and
		// pass through dpToPx in the getters. The header sizes are pixel dimensions and are used
		// as they are.
		defaultColumnWidth = resources.getInteger(R.integer.default_column_width);
		defaultRowHeight = resources.getInteger(R.integer.default_row_height);
		headerWidth = resources.getDimensionPixelSize(R.dimen.header_cell_width);
		headerHeight = resources.getDimensionPixelSize(R.dimen.header_cell_height);
		
	}
	
	/**
	 * Expects
	 * {"body":{"styles":[...],"rows":{"<row>":{"height":h,"cells":{"<col>":{"text":t,"style":i}}}},"cols":{"<col>":{"width":w}}}},
	 * where i indexes the styles array. Missing "styles", "rows" or "cols" throws a JSONException,
	 * which loadData catches. Results are added to the existing cell table and size maps.
	 */
	private void parseJson(final String json) throws JSONException 
	{
		AppLog.addLogMessage("Loading json");
		final JSONObject parsed_body = new JSONObject(json), body = parsed_body.getJSONObject("body");
		final JSONArray styles = body.getJSONArray("styles");
		cells = new CellRefTable<Cell>();
		// Every key except "len" must be an integer string, because Integer.parseInt throws
		// NumberFormatException otherwise; loadData's catch handles that too.
		for(Iterator<?> row_iter = body.getJSONObject("rows").keys();row_iter.hasNext();){
			String row = (String)row_iter.next();
			if(row.equals("len"))
				continue;
			
			final JSONObject row_obj = body.getJSONObject("rows").getJSONObject(row);
			// A height is kept even for a row that has no "cells" object, which is how toJson
			// writes rows that only have a custom height.
			if(row_obj.has("height"))
				rowHeights.put(Integer.parseInt(row), row_obj.getInt("height"));
			
			// go through each cell and store it 
			if(row_obj.has("cells")){
				final JSONObject cells_obj = row_obj.getJSONObject("cells");
				for(Iterator<?> cell_iter = cells_obj.keys();cell_iter.hasNext();){
					String col = (String)cell_iter.next();
					if(col.equals("len"))
						continue;
					AppLog.addLogMessage("Processing cell - " + row + " , " + col);
					// A Cell is created for every listed key, even one with neither text nor
					// style, so it keeps its place in the table.
					final Cell cell = new Cell(Integer.parseInt(row), Integer.parseInt(col));
					if(cells_obj.getJSONObject(col).has("text"))
						cell.setText(cells_obj.getJSONObject(col).getString("text"));
					
					if(cells_obj.getJSONObject(col).has("style")){
						// The number is a position in the styles array. An index outside it makes
						// getJSONObject throw, which ends parsing at this cell.
						final int index = cells_obj.getJSONObject(col).getInt("style");
						AppLog.addLogMessage("Got style index - " + index);
						final JSONObject style = styles.getJSONObject(index);
						if(style.has("font")){
							// Only the presence of "bold" or "italic" sets the flag; the stored
							// value is not read. toJson always writes true here.
							if(style.getJSONObject("font").has("bold"))
									cell.setStyle(Cell.boldFlag);
							if(style.getJSONObject("font").has("italic"))
								cell.setStyle(Cell.italicFlag);
							if(style.getJSONObject("font").has("size"))
								cell.setFontSize((byte) AppUtils.parseFontSize(style.getJSONObject("font").getString("size")));
						}
						if(style.has("strike"))
							cell.setStyle(Cell.strikeFlag);
						if(style.has("align")){
							// An align or valign value other than the three listed leaves the cell
							// without any alignment flag.
							if(style.getString("align").equals("left"))
								cell.setStyle(Cell.hleftalignedFlag);
							else if(style.getString("align").equals("center"))
								cell.setStyle(Cell.hcenteralignedFlag);
							else if(style.getString("align").equals("right"))
								cell.setStyle(Cell.hrightalignedFlag);
						}
						if(style.has("valign")){
							if(style.getString("valign").equals("bottom"))
								cell.setStyle(Cell.vbottomalignedFlag);
							else if(style.getString("valign").equals("middle"))
								cell.setStyle(Cell.vcenteralignedFlag);
							else if(style.getString("valign").equals("top"))
								cell.setStyle(Cell.vtopalignedFlag);
						}
						if(style.has("color")){
							AppLog.addLogMessage("Assigning color of " + style.getString("color") + " to " + style.getString("color"));	
							cell.setTextColor(style.getString("color"));
						}
						if(style.has("bgcolor")){
							AppLog.addLogMessage("Assigning bgcolor of " + style.getString("bgcolor") + " to " + style.getString("bgcolor"));	
							cell.setBackgroundColor(style.getString("bgcolor"));
						}
					}
					cells.put(Integer.parseInt(row), Integer.parseInt(col), cell);
				}
			}
		}
		
		// Column widths are read after all rows; "len" is skipped the same way as for rows.
		for(Iterator<?> col_iter = body.getJSONObject("cols").keys();col_iter.hasNext();){
			String col = (String)col_iter.next();
			
			if(col.equals("len"))
				continue;
			
			final JSONObject col_obj = body.getJSONObject("cols").getJSONObject(col);
			if(col_obj.has("width")){
				AppLog.addLogMessage("Adding width for column " + col + " - " + col_obj.getInt("width"));
				columnWidths.put(Integer.parseInt(col), col_obj.getInt("width"));
			}
		}
		
	}
	
	/**
	 * Copies one cell's look onto a view that may be recycled. For that reason the typeface is
	 * reset to NORMAL and the strike-through bit is cleared as well as set, rather than only set.
	 * The view must be a LinearLayout, because alignment goes through its gravity.
	 */
	private void applyCellStyle(View view, CellViewHolder holder, final int row, final int col)
	{
		// A position with no Cell renders with emptyCell's defaults.
		final Cell cell = cells.get(row, col) == null ? emptyCell : cells.get(row, col);
		
		holder.textView.setTypeface(null, Typeface.NORMAL);
		if(cell.hasStyle(Cell.boldFlag)){
			if(cell.hasStyle(Cell.italicFlag)){
				holder.textView.setTypeface(null, Typeface.BOLD_ITALIC);
			}
			else
				holder.textView.setTypeface(null, Typeface.BOLD);
		}
		else if(cell.hasStyle(Cell.italicFlag))
			holder.textView.setTypeface(null, Typeface.ITALIC);
		
		if(cell.hasStyle(Cell.strikeFlag))
			holder.textView.setPaintFlags(holder.textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		else
			holder.textView.setPaintFlags(holder.textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			
		// Color.parseColor throws IllegalArgumentException on a string it cannot parse, so stored
		// colours must be in a form it accepts, such as "#222222".
		holder.textView.setTextColor(Color.parseColor(cell.getTextColor()));
		view.setBackgroundColor(Color.parseColor(cell.getBackgroundColor()));
		
		if(cell.hasStyle(Cell.hleftalignedFlag))
			((LinearLayout)view).setHorizontalGravity(Gravity.START);
		else if(cell.hasStyle(Cell.hcenteralignedFlag))
			((LinearLayout)view).setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		else if(cell.hasStyle(Cell.hrightalignedFlag))
			((LinearLayout)view).setHorizontalGravity(Gravity.END);
		
		if(cell.hasStyle(Cell.vtopalignedFlag))
			((LinearLayout)view).setVerticalGravity(Gravity.TOP);
		else if(cell.hasStyle(Cell.vcenteralignedFlag))
			((LinearLayout)view).setVerticalGravity(Gravity.CENTER_VERTICAL);
		else if(cell.hasStyle(Cell.vbottomalignedFlag))
			((LinearLayout)view).setVerticalGravity(Gravity.BOTTOM);
		
		// The stored size is applied in scaled pixels (sp).
		holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, cell.getFontSize());
		
	}
	
	/**
	 * cell_holder is the blank cell the insert methods just created. Any attribute where the two
	 * neighbours differ keeps that cell's default. Colours are compared by exact string equality.
	 * Example: a bold red cell next to a bold blue cell gives a bold cell with the default text
	 * colour.
	 */
	private void mergeCellStyles(final Cell cell1, final Cell cell2, final Cell cell_holder)
	{
		// keep only the styles both neighbouring cells share
		if(cell1.hasStyle(Cell.boldFlag) && cell2.hasStyle(Cell.boldFlag))
			cell_holder.setStyle(Cell.boldFlag);
		if(cell1.hasStyle(Cell.italicFlag) && cell2.hasStyle(Cell.italicFlag))
			cell_holder.setStyle(Cell.italicFlag);
		if(cell1.hasStyle(Cell.strikeFlag) && cell2.hasStyle(Cell.strikeFlag))
			cell_holder.setStyle(Cell.strikeFlag);
	  
		if(cell1.getTextColor().equals(cell2.getTextColor()))
			cell_holder.setTextColor(cell1.getTextColor());
		
		if(cell1.getBackgroundColor().equals(cell2.getBackgroundColor()))
			cell_holder.setBackgroundColor(cell1.getBackgroundColor());
		
		if(cell1.hasStyle(Cell.hleftalignedFlag) && cell2.hasStyle(Cell.hleftalignedFlag))
			cell_holder.setStyle(Cell.hleftalignedFlag);
		if(cell1.hasStyle(Cell.hcenteralignedFlag) && cell2.hasStyle(Cell.hcenteralignedFlag))
			cell_holder.setStyle(Cell.hcenteralignedFlag);
		if(cell1.hasStyle(Cell.hrightalignedFlag) && cell2.hasStyle(Cell.hrightalignedFlag))
			cell_holder.setStyle(Cell.hrightalignedFlag);
		
		if(cell1.hasStyle(Cell.vtopalignedFlag) && cell2.hasStyle(Cell.vtopalignedFlag))
			cell_holder.setStyle(Cell.vtopalignedFlag);
		if(cell1.hasStyle(Cell.vcenteralignedFlag) && cell2.hasStyle(Cell.vcenteralignedFlag))
			cell_holder.setStyle(Cell.vcenteralignedFlag);
		if(cell1.hasStyle(Cell.vbottomalignedFlag) && cell2.hasStyle(Cell.vbottomalignedFlag))
			cell_holder.setStyle(Cell.vbottomalignedFlag);
		
		if(cell1.getFontSize() == cell2.getFontSize())
			cell_holder.setFontSize(cell1.getFontSize());
	}

	/**
	 * Maps a Cell's style onto a jxl cell format for exportToXls, using an Arial font with the
	 * cell's weight, italic and text colour.
	 */
	private WritableCellFormat buildCellFormat(final Cell cell) 
	 {
		// The 12 is always overwritten below. Sizes equal to entries 0, 2, 3 or 4 of
		// AppUtils.fontSizes become 8, 12, 18 or 24 points. Anything else, including entry 1,
		// becomes 10.
		int cellSize = 12;
		if(cell.getFontSize() == AppUtils.fontSizes.get(0))
			cellSize = 8;
		else if(cell.getFontSize() == AppUtils.fontSizes.get(2))
			cellSize = 12;
		else if(cell.getFontSize() == AppUtils.fontSizes.get(3))
			cellSize = 18;
		else if(cell.getFontSize() == AppUtils.fontSizes.get(4))
			cellSize = 24;
		else
			cellSize = 10;
		
		final Colour fontColor = AppUtils.toExcelColour(cell.getTextColor());
		final WritableFont font = new WritableFont(WritableFont.createFont("Arial"), cellSize, cell.hasStyle(Cell.boldFlag) ? WritableFont.BOLD : WritableFont.NO_BOLD,
				cell.hasStyle(Cell.italicFlag), UnderlineStyle.NO_UNDERLINE, fontColor);
		
		// add strike through here:
		if(cell.hasStyle(Cell.strikeFlag))
		{
			// setStruckout is declared to throw WriteException, so a failure is logged and the
			// font stays without strike-through.
			try {
				font.setStruckout(true);
			} catch (Exception e) {
				AppLog.addException(e);
			}
		}
		
		
		final WritableCellFormat format = new WritableCellFormat(font);
		
		try
		{
			// "#ffffff" is the default background, so no fill is written for it.
			if(!cell.getBackgroundColor().equals("#ffffff"))
				format.setBackground(AppUtils.toExcelColour(cell.getBackgroundColor()));
			
			if(cell.hasStyle(Cell.hleftalignedFlag)) 
				format.setAlignment(Alignment.LEFT);
			else if(cell.hasStyle(Cell.hcenteralignedFlag)) 
				format.setAlignment(Alignment.CENTRE);
			else if(cell.hasStyle(Cell.hrightalignedFlag)) 
				format.setAlignment(Alignment.RIGHT);

			if(cell.hasStyle(Cell.vtopalignedFlag))
				format.setVerticalAlignment(VerticalAlignment.TOP);
			else if(cell.hasStyle(Cell.vcenteralignedFlag))
				format.setVerticalAlignment(VerticalAlignment.CENTRE);
			else if(cell.hasStyle(Cell.vbottomalignedFlag))
				format.setVerticalAlignment(VerticalAlignment.BOTTOM);
			
			
		}
		catch(Exception ex)
		{
			// A failure part way leaves whatever was already applied, and the format is still
			// returned, so export goes on.
			AppLog.addException(ex);
		}
		return format;
		 
	}
	/**
	 * Picks the layout by view type: selected_layout for body cells and not_selected_layout for
	 * headers.
	 */
	private int cellLayoutResId(final int row, final int col) 
	{
		switch(getSelectionType(row, col))
		{
		case 1:
			 return R.layout.cell_selected_layout;
		case 0:
			 return R.layout.cell_not_selected_layout;
		// getSelectionType as written returns only 0 or 1, so this branch is reached only if that
		// method changes.
		default: throw new RuntimeException("wtf?");
		}
		
	}
	
	/**
	 * Returns existing cells only, row by row from the top-left corner after normalising the
	 * rectangle. The parallel-array getters and setters depend on this fixed order.
	 */
	private ArrayList<Cell> getSelectedCells()
	{
		return collectCells(selectionStartRow, selectionStartCol, selectionEndRow, selectionEndCol);
	}
	
	/**
	 * Returns an empty array when there is no selection. Otherwise the entries line up with
	 * getSelectedCells, so setTextColors can write the array back while the selection is
	 * unchanged.
	 */
	public String[] getTextColors() {
		String[] colors;
		if(selectionStartRow < 0 || selectionStartCol < 0 || selectionEndRow < 0 || selectionEndCol < 0){
			colors = new String[0];
		}
		else {
			final ArrayList<Cell> cells = getSelectedCells();
			colors = new String[cells.size()];
			for(int i = 0; i < cells.size(); i ++) {
				colors[i] = cells.get(i).getTextColor();
			}
		}
		return colors;
	}
	
	/**
	 * Returns the colour shared by every selected cell, or "" when colours differ, nothing is
	 * selected, or no cell exists. Example: colours "#222222", "#222222", "#ff0000" end as "".
	 */
	public String getCommonTextColor()
	{
		if(selectionStartRow < 0 || selectionStartCol < 0 || selectionEndRow < 0 || selectionEndCol < 0)
			return "";
		
		final ArrayList<Cell> cells = getSelectedCells();
		String color = null;
		
		for(Cell cell : cells)
		{
			if(color == null)
				color = cell.getTextColor();
			else if(!color.equals(cell.getTextColor()))
				color = "";
		}
		
		return color == null ? "" : color;
	}
	
	/**
	 * Returns one entry per existing selected cell, in getSelectedCells order, for setFontSizes.
	 */
	public short[] getFontSizes() {
		short[] sizes;
		if(selectionStartRow < 0 || selectionStartCol < 0 || selectionEndRow < 0 || selectionEndCol < 0)
			sizes = new short[0];
		else {
			final ArrayList<Cell> cells = getSelectedCells();
			sizes = new short[cells.size()];
			for(int i = 0; i < cells.size(); i ++)
				sizes[i] = cells.get(i).getFontSize();
		}
		return sizes;
	}
	
	/**
	 * Returns -1 when nothing is selected or any size differs from the first cell's, and 0 when
	 * the selection holds no existing cell.
	 */
	public byte getCommonFontSize()
	{
		if(selectionStartRow < 0 || selectionStartCol < 0 || selectionEndRow < 0 || selectionEndCol < 0)
			return -1;
		
		final ArrayList<Cell> cells = getSelectedCells();
		byte size = 0;
		boolean firstCell = true;
		for(Cell cell : cells)
		{
			if(firstCell)
			{
				firstCell = false;
				size = cell.getFontSize();
			}
			else if(cell.getFontSize() != size) 
				return -1;
		}
		
		return size;
	}
	
	
	public String getTitle() {
		return title;
	}

	/**
	 * Styles each view first and applies the selection tint afterwards, so the selection overrides
	 * the cell's own colours. Text is set last.
	 */
	@Override
	public View getView(final int row, final int col, View view, final ViewGroup parent) {

		int startRow = selectionStartRow, endRow = selectionEndRow, startCol = selectionStartCol, endCol = selectionEndCol;
		
		// Normalises a local copy so that start is at most end. Example: a stored start of 5 and
		// end of 2 become 2 and 5. The fields themselves keep their order.
		if(startRow > endRow){
			startRow = endRow;
			endRow = selectionStartRow;
		}
		
		if(startCol > endCol){
			startCol = endCol;
			endCol = selectionStartCol;
		}
		
		// Inflated only when no view is given. A reused view keeps the layout it was inflated with
		// and its CellViewHolder tag.
		if(view == null) {
			view = inflater.inflate(cellLayoutResId(row, col), parent, false);
			final CellViewHolder holder = new CellViewHolder();
			holder.textView = view.findViewById(android.R.id.text1);
			view.setTag(holder);
		}
		
		final CellViewHolder holder = (CellViewHolder) view.getTag();
		
		// Header cells have no Cell to style.
		if(col > -1 && row > -1)
			applyCellStyle(view, holder, row, col);

		// A start row of -1 marks a whole-column selection. Only startCol is tinted, and its
		// header cell gets the header shade.
		if(startRow == -1 && col == startCol)
		{
			if(row == -1) {
				view.setBackgroundColor(ContextCompat.getColor(context, R.color.grid_selected_header));
			} else {
				view.setBackgroundColor(ContextCompat.getColor(context, R.color.grid_selected_section));
			}
		}
		else if(startCol  == -1 && row == startRow)
		{
			// A start column of -1 marks a whole-row selection: the row header gets the header
			// shade and the rest of startRow the section tint.
			if(col == -1) {
				view.setBackgroundColor(ContextCompat.getColor(context, R.color.grid_selected_header));
			} else {
				view.setBackgroundColor(ContextCompat.getColor(context, R.color.grid_selected_section));
			}	
		}
		else if(row >= startRow && row <= endRow && col >= startCol && col <= endCol)
		{
			// The text colour is forced here because applyCellStyle has just set the cell's own
			// colour.
			view.setBackgroundColor(ContextCompat.getColor(context, R.color.grid_selected_section));
			TextView textView = view.findViewById(android.R.id.text1);
			textView.setTextColor(ContextCompat.getColor(context, R.color.grid_selected_text));
		}
		else if(row == -1 || col == -1) {
			// Unselected headers need their colour reset because a reused view may still carry a
			// selection tint.
			view.setBackgroundColor(ContextCompat.getColor(context, R.color.grid_section_background));
		}
		
		// Header labels come straight from getCellText. Body text goes to
		// formulaHelper.setCellValue with its position, and its result is displayed.
		if(row == -1 || col == -1 )
			holder.textView.setText(getCellText(row, col));
		else
			holder.textView.setText(formulaHelper.setCellValue(getCellText(row, col), row, col));
		
		return view;
	}
	
	/**
	 * Matches the two values getSelectionType can return, one for headers and one for body cells.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Returns pixels: headerWidth for the header column, otherwise cellPaddingH plus
	 * AppUtils.dpToPx of the stored or default setting. Example: if dpToPx returns 200 and the
	 * padding is 8, the width is 208.
	 */
	@Override
	public int getColumnWidth(final int col) {
		if(col == -1)
			return headerWidth;
		else if(columnWidths.containsKey(col))
			return cellPaddingH + AppUtils.dpToPx(context, columnWidths.get(col));
		else
			return cellPaddingH + AppUtils.dpToPx(context, defaultColumnWidth);
	}
	
	/**
	 * Returns the raw setting, not pixels; this is the unit setColumnWidth takes and toJson saves.
	 */
	@Override
	public int getColumnWidthSetting(final int col)
	{
		if(columnWidths.containsKey(col))
			return columnWidths.get(col);
		else
			return defaultColumnWidth;
	}
	
	/**
	 * True only with a valid selection that holds at least one existing cell and every such cell
	 * has the flag; false otherwise.
	 */
	public boolean allHaveStyle(final short style) {
		boolean cellsHaveStyle = false;
		if(selectionStartRow >= 0 && selectionStartCol >= 0 && selectionEndRow >= 0 && selectionEndCol >= 0)
		{
			final ArrayList<Cell> cells = getSelectedCells();
			if(cells.size() > 0)
				cellsHaveStyle = true;
			for(Cell cell : cells) {
				if(cell.hasStyle(style) == false)
					cellsHaveStyle = false;
			}
		}
		
		return cellsHaveStyle;	
	}
	
	/**
	 * Reads the note's title, hash and body in that order, then parses the body. The cursor is
	 * expected to hold the note, as moveToFirst's result is not checked.
	 */
	@Override
	public void loadData() {
		final Cursor cur = dataStore.getNoteById(noteId, false);
		String json,  rawTitle, decodedTitle;
		cur.moveToFirst();
		rawTitle = cur.getString(cur.getColumnIndexOrThrow("title"));
		// Codec type 2 is used for both title and body. When the note is protected, the context
		// must be a SpreadsheetEdit so the application password can be fetched; otherwise the cast
		// throws.
		final TextCodec dec = new CodecFactory().createCodec((byte) 2,
				encrypted ? ((SecnotesApplication) ((SpreadsheetEdit) context).getApplication()).getPassword() : "nopassword");
		decodedTitle = dec.decrypt(rawTitle);
		// The decoded title is treated as HTML and reduced to trimmed plain text.
		title = Html.fromHtml(decodedTitle, Html.FROM_HTML_MODE_LEGACY).toString().trim();
		
		// Saved as the baseline that saveData compares new JSON against.
		md5Hash = cur.getString(cur.getColumnIndexOrThrow("md5"));
		json = dec.decrypt(cur.getString(cur.getColumnIndexOrThrow("body")));
		
		cur.close();
		// A malformed body is only logged. In that case the sheet shows what was read, or starts
		// empty, and the loaded hash is dropped so saveData does not overwrite the stored body.
		try
		{
			parseJson(json);
		}
		catch (Exception ex)
		{
			AppLog.addException(ex);
			if(cells == null)
				cells = new CellRefTable<Cell>();
			md5Hash = null;
		}
	}
	
	
	/**
	 * Rebuilds the table without column col and moves later columns one step left. Example:
	 * deleting column 1 moves a cell at (0,3) to (0,2) and drops (0,1). The selection fields are
	 * not adjusted.
	 */
	public void deleteColumn(final int col)
	{
		final CellRefTable<Cell> newCells = new CellRefTable<Cell>();
		for(int i = 0; i < cells.getRowCount(); i ++)
		{
			for(int j = 0; j < cells.getColumnCount(i); j ++)
			{
				if(cells.get(i, j) != null)
				{
					if(j != col)
					{
						// Every kept cell passes through removeColumnRef, including those left of
						// col, and the Cell it returns is the one stored.
						final Cell cell = formulaHelper.removeColumnRef(cells.get(i, j), col);
						if(j > col)
						{
							cell.setPosition(i, j-1);
							newCells.put(i, j-1, cell); 	
						}
						else
						{
							cell.setPosition(i, j);
							newCells.put(i, j, cell);
						}
					}
				}
			}
		}
		cells = newCells;
		
		// adjust col widths
		final Iterator<Map.Entry<Integer, Integer>> iter = columnWidths.entrySet().iterator();
		final HashMap<Integer, Integer> newColWidths = new HashMap<Integer, Integer>();
		while(iter.hasNext())
		{
			final Map.Entry<Integer, Integer> entry = iter.next();
			if(entry.getKey() < col)
				newColWidths.put(entry.getKey(), entry.getValue());
			else if(entry.getKey() > col)
				newColWidths.put(entry.getKey() - 1, entry.getValue());
		}
		columnWidths.clear();
		columnWidths.putAll(newColWidths);
		
	}
	
	/**
	 * Same scheme as deleteColumn for rows: row is dropped, later rows move up by one, and every
	 * kept cell goes through removeRowRef.
	 */
	public void deleteRow(final int row)
	{
		final CellRefTable<Cell> newCells = new CellRefTable<Cell>();
		for(int i = 0; i < cells.getRowCount(); i ++)
		{
			if(i != row) {
				for(int j = 0; j < cells.getColumnCount(i); j ++)
				{
					if(cells.get(i, j) != null) {
						final Cell cell = formulaHelper.removeRowRef(cells.get(i, j), row);
						if(i > row)
						{
							cell.setPosition(i-1, j);
							newCells.put(i-1, j, cell);
						}
						else 
						{
							cell.setPosition(i, j);
							newCells.put(i, j, cell);
						}
					}
				}
			
			}
		}
		cells = newCells;
		
		// also adjust row heights
		final Iterator<Map.Entry<Integer, Integer>> iter = rowHeights.entrySet().iterator();
		final HashMap<Integer, Integer> newRowHeights = new HashMap<Integer, Integer>();
		while(iter.hasNext())
		{
			final Map.Entry<Integer, Integer> entry = iter.next();
			if(entry.getKey() < row)
				newRowHeights.put(entry.getKey(), entry.getValue());
			else if(entry.getKey() > row)
				newRowHeights.put(entry.getKey() - 1, entry.getValue());
		}
		rowHeights.clear();
		rowHeights.putAll(newRowHeights);

	}

	/**
	 * Writes only when the JSON's hash differs from md5Hash. If md5Hash is null, because loading
	 * failed, nothing is ever written.
	 */
	@Override
	public void saveData() {
		String newRawRepresentatin = "";
		String encodedData = "";
		boolean continueSaving = true;
		
		// Only exceptions that escape toJson reach this catch. A JSONException inside toJson is
		// handled there, and toJson then returns null.
		try {
			newRawRepresentatin = toJson();
		}
		catch(Exception e){
			Toast.makeText(context, 
					"Oops, somethng went wrong saving the data. Your previous data should be in-tact", 
					Toast.LENGTH_LONG).show();
			continueSaving = false;
		}
		
		AppLog.addLogMessage("Saving json");
		if(continueSaving)
		{
			final TextCodec enc = new CodecFactory().createCodec((byte) 2,
					encrypted ? ((SecnotesApplication) ((SpreadsheetEdit) context).getApplication()).getPassword() : "nopassword");
			// Saving runs the codec's encrypt to produce the stored form, and loadData runs decrypt
			// to reverse it. The two directions must stay paired, and both must use the same
			// password choice.
			encodedData = enc.encrypt(newRawRepresentatin);
			
			// The hash covers the plain JSON, not the encoded form, so unchanged content never
			// causes a write.
			final String currHash = AppUtils.md5(newRawRepresentatin);
			
			if(md5Hash != null && !md5Hash.equals(currHash))
			{
				// The baseline is updated before the write, so a second call without edits does
				// nothing.
				md5Hash = currHash;
				
				dataStore.updateBodyAndHash(noteId, encodedData, currHash);

				// Runs after the body is stored, and a failure does not stop the backup and
				// server-save marks that follow.
				final AttachmentCleaner cleaner = new AttachmentCleaner(context);
				try {
					cleaner.clean(noteId);
				} catch (Exception e) {
					// a failure here is non-fatal, so just log the error
					AppLog.addMessageWithException("Exception", e);
				}
				
				((BaseActivity)context).markCloudBackup(true);
				((BaseActivity)context).markForServerSave(noteId);
			}
		}
	}
	
	/**
	 * Changes only cells that already exist. Empty positions inside the selection stay unstyled
	 * until ensureCell or setCellText creates them.
	 */
	public void setBackgroundColor(final String color) {
		if(selectionStartRow >= 0 && selectionStartCol >= 0 && selectionEndRow >= 0 && selectionEndCol >= 0)
		{
			final ArrayList<Cell> cells = getSelectedCells();
			for(Cell cell : cells)
				cell.setBackgroundColor(color);
		}
	}
	
	/**
	 * colors must hold at least one entry per existing selected cell, in getSelectedCells order; a
	 * shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public void setBackgroundColors(final String[] colors) {
		if(selectionStartRow >= 0 && selectionStartCol >= 0 && selectionEndRow >= 0 && selectionEndCol >= 0)
		{
			final ArrayList<Cell> cells = getSelectedCells();
			for(int i = 0; i < cells.size(); i ++)
				cells.get(i).setBackgroundColor(colors[i]);
		}
	}

	/**
	 * Updates the existing Cell or creates one at the position. Nothing is validated here; the
	 * text is shown through formulaHelper later.
	 */
	public void setCellText(final int row, final int col, String text) {
		if(cells.get(row, col) != null)
			cells.get(row, col).setText(text);
		else
			cells.put(row, col, new Cell(text, row, col));

	}

	/**
	 * Same rule as setBackgroundColor: only existing selected cells change.
	 */
	public void setTextColor(final String textColor) {
		if(selectionStartRow >= 0 && selectionStartCol >= 0 && selectionEndRow >= 0 && selectionEndCol >= 0)
		{
			final ArrayList<Cell> cells = getSelectedCells();
			for(Cell cell : cells)
				cell.setTextColor(textColor);
		}
	}
	
	/**
	 * Same length and order rule as setBackgroundColors.
	 */
	public void setTextColors(final String[] colors) {
		if(selectionStartRow >= 0 && selectionStartCol >= 0 && selectionEndRow >= 0 && selectionEndCol >= 0)
		{
			final ArrayList<Cell> cells = getSelectedCells();
			for(int i = 0; i < cells.size(); i ++)
				cells.get(i).setTextColor(colors[i]);
		}
	}

	/**
	 * Applies one size to every existing selected cell.
	 */
	public void setFontSize(final byte size) {
		if(selectionStartRow >= 0 && selectionStartCol >= 0 && selectionEndRow >= 0 && selectionEndCol >= 0)
		{
			final ArrayList<Cell> cells = getSelectedCells();
			for(Cell cell : cells)
				cell.setFontSize(size);
		}
	}
	
	/**
	 * Each short is narrowed to a byte, the type Cell stores.
	 */
	public void setFontSizes(final short[] sizes) {
		if(selectionStartRow >= 0 && selectionStartCol >= 0 && selectionEndRow >= 0 && selectionEndCol >= 0)
		{
			final ArrayList<Cell> cells = getSelectedCells();
			for(int i = 0; i < cells.size(); i ++)
				cells.get(i).setFontSize((byte) sizes[i]);
		}
	}

	/**
	 * For toggle styles, when every selected cell is in the same state each one is flipped, and
	 * when the states are mixed each one is set. Example: two bold cells and one plain cell all
	 * become bold; three bold cells all lose bold.
	 */
	public void toggleStyle(final short style)
	{
		if(selectionStartRow >= 0 && selectionStartCol >= 0 && selectionEndRow >= 0 && selectionEndCol >= 0)
		{
			final ArrayList<Cell> cells = getSelectedCells();
			if(Cell.isToggleStyle(style))
			{
				boolean setStyle = true;
				boolean firstCell = true;
				boolean allCellsStyleSame = true;
				boolean currCellStyle = false;
				for(Cell cell : cells)
				{
					if(firstCell)
					{
						currCellStyle = cell.hasStyle(style);
						firstCell = false;
					}
					else if(currCellStyle != cell.hasStyle(style))
					{
						allCellsStyleSame = false;
						break;
					}
				}
					
				// A selection with only one cell counts as uniform, so it always flips.
				if(allCellsStyleSame)
					setStyle = false;
						
				for(Cell cell : cells)
					if(setStyle)
						cell.setStyle(style);
					else
						cell.toggleStyle(style);	
				
			}
			else
			{
				// Styles that are not toggle styles, as judged by Cell.isToggleStyle, are simply
				// set on every cell.
				for(Cell cell : cells)
					cell.setStyle(style);
			}
		}
	}
	
	/**
	 * Replaces each cell's whole flag set, in getSelectedCells order; the array must be at least
	 * that long.
	 */
	public void setStyles(final short[] styles) {
		if(selectionStartRow >= 0 && selectionStartCol >= 0 && selectionEndRow >= 0 && selectionEndCol >= 0)
		{
			final ArrayList<Cell> cells = getSelectedCells();
			for(int i = 0; i < cells.size(); i ++)
				cells.get(i).setStyleFlags(styles[i]);
		}
	}
	
	/**
	 * Takes a setting value, not pixels, with no range check.
	 */
	public void setRowHeight(final int row, final int height) {
		rowHeights.put(row, height);
	}
	
	/**
	 * Stored as given; getView and collectCells normalise the order when they read it.
	 */
	public void setSelection(final int startRow, final int startCol, final int endRow, final int endCol) {
		selectionStartRow = startRow;
		selectionEndRow = endRow;
		selectionStartCol = startCol;
		selectionEndCol = endCol;
	}

	public void setTitle(final String title) {
		this.title = title;
	}
	
	public void setColumnWidth(final int col, final int width) {
		columnWidths.put(col, width);
	}

	/**
	 * Orders row indices by the text stored for them in valueMap, using String.compareTo, so the
	 * order is lexicographic ("10" before "9"). The signs are swapped for descending order.
	 */
	static class CellOrderComparator implements Comparator<Integer> 
	{
		int ascendingSign = 1;
		int descendingSign = -1;
		Map<Integer, String> valueMap; 
		boolean ascending; 
		
		CellOrderComparator(Map<Integer, String> base, boolean asc) {
	        this.valueMap = base;
	        ascending = asc;
	        
	        if(!ascending)
	        {
	        	ascendingSign = -1;
	        	descendingSign = 1;
	        }
	    }

		// Note: this comparator imposes orderings that are inconsistent with equals. 
		@Override
		public int compare(Integer a, Integer b) {
			// Equal text returns ascendingSign instead of 0. Because compare never returns 0, the
			// TreeMap keeps every row, even rows with identical text, and sortRange only iterates
			// it.
			if(valueMap.get(a).compareTo(valueMap.get(b)) >= 0)
				return ascendingSign;
			else
				return descendingSign;
		}
	}
	
	/**
	 * Sorts the rows startRow..endRow by the text in column col. Whole rows move, together with
	 * their heights, and rows with no cell in col go after the sorted ones in their original
	 * order.
	 */
	@SuppressLint("UseValueOf")
	public void sortRange(final int col, int startRow, int endRow, boolean ascending)
	{
		// An end of -1 means the range runs through getRowCountInColumn(col).
		if(endRow == -1)
			endRow = cells.getRowCountInColumn(col);

		// swap if reverse
		if(startRow > endRow)
		{
			int tmp = startRow;
			int startRowNew = endRow;
			endRow = tmp;
			startRow = startRowNew;
		}
		
		// map holds the text of each non-blank row; the TreeMap re-sorts those keys with the
		// comparator.
		final HashMap<Integer, String> map = new HashMap<Integer, String>();
		final CellOrderComparator comp = new CellOrderComparator(map, ascending);
		final TreeMap<Integer, String> sortedmap = new TreeMap<>(comp);
		
		final ArrayList<Integer> blankRows = new ArrayList<Integer>();
		final HashMap<Integer, Integer> newRowHeights = new HashMap<Integer, Integer>();
		
		for(int i = startRow; i <= endRow; i++)
		{
			if(cells.get(i, col) == null)
				blankRows.add(i);
			else
				map.put(i, cells.get(i, col).getText());
		}
		
		sortedmap.putAll(map);
		int currRow = startRow;
		int newRow, blankRowCount;
		final CellRefTable<Cell> tmp = new CellRefTable<Cell>();
		// Sorted rows are written to tmp from startRow onward. Example: texts "b", "a", "c" in
		// rows 0, 1, 2 sorted ascending put old rows 1, 0, 2 into rows 0, 1, 2.
		for (Iterator<Map.Entry<Integer, String>> it = sortedmap.entrySet().iterator(); it.hasNext(); currRow++) {
			newRow = it.next().getKey();
			tmp.setRow(currRow, cells.getRow(newRow));
			
			if(rowHeights.containsKey(newRow))
				newRowHeights.put(currRow, rowHeights.get(newRow));
		}
		
		// blank rows go after the sorted ones
		blankRowCount = 0;
		// currRow already points past the sorted rows, so blank rows fill the remaining slots up
		// to endRow.
		for(int i = currRow; i < blankRows.size() + currRow; i++, blankRowCount++)
		{
			newRow = blankRows.get(blankRowCount);
			tmp.setRow(i, cells.getRow(newRow));
			
			if(rowHeights.containsKey(newRow))
				newRowHeights.put(i, rowHeights.get(newRow));

		}
		
		// Only the range is copied back from tmp, so rows outside it are untouched.
		for(int i = startRow; i <= endRow; i++)
		{
			cells.setRow(i, tmp.getRow(i));
			
			if(newRowHeights.containsKey(i))
				rowHeights.put(i, newRowHeights.get(i));
		}
	}
	
	/**
	 * Inserts an empty column at col when side is "left" or at col + 1 when side is "right". The
	 * side must be one of those two strings, because each branch below tests them exactly.
	 */
	public void insertColumn(final int col, final String side)
	{
		final CellRefTable<Cell> newCells = new CellRefTable<Cell>();
		for(int i = 0; i < cells.getRowCount(); i ++)
		{
			for(int j = 0; j < cells.getColumnCount(i); j ++)
			{
				if(cells.get(i, j) != null)
				{
					Cell cell;
					// References are shifted from the new column's index, col for "left" and col +
					// 1 for "right", and every cell's references are rewritten.
					if(side.equals("left"))
						cell = formulaHelper.insertColumnRef(cells.get(i, j), col);
					else
						cell = formulaHelper.insertColumnRef(cells.get(i, j), col+1);
						
					// Cells at or after the new column move one place right. Example: inserting
					// left of column 2 moves (0,2) to (0,3).
					if(side.equals("left") && j >= col || (side.equals("right") && j > col)) {
						cell.setPosition(i, j + 1);
						newCells.put(i, j + 1, cell); 
					}
					else {
						cell.setPosition(i, j);
						newCells.put(i, j, cell);
					}
						
					// When the old cell at col has moved, and cells exist at col - 1 and col + 1,
					// a new cell is placed at col with the styles both neighbours share. The left
					// neighbour is already in newCells because columns are visited in ascending
					// order.
					if(side.equals("left") && j == col && col > 0)
					{
						if(newCells.get(i, j-1) != null && newCells.get(i, j+1) != null)
						{
							newCells.put(i, col, new Cell(i, j));
							mergeCellStyles(newCells.get(i, j-1), newCells.get(i, j+1), 
									newCells.get(i, j));
						}	
					}
					else if(side.equals("right") && j == col + 1)
					{
						// For "right" the same fill happens while the old cell at col + 1 is
						// handled, since that cell has just moved to col + 2, next to the new
						// column.
						if(newCells.get(i, j-1) != null && newCells.get(i, j+1) != null)
						{
							newCells.put(i, col + 1, new Cell(i, col + 1));
							mergeCellStyles(newCells.get(i, j-1), newCells.get(i, j+1), 
									newCells.get(i, col+1));
						}
					}
				}
			}
		}
		cells = newCells;
		
		//adjust col widths
		final Iterator<Map.Entry<Integer, Integer>> iter = columnWidths.entrySet().iterator();
		// The new column gets no width entry, so it uses the default; entries at or after it shift
		// up by one.
		final HashMap<Integer, Integer> newColWidths = new HashMap<Integer, Integer>();
		while(iter.hasNext())
		{
			final Map.Entry<Integer, Integer> entry = iter.next();
			if((side.equals("left") && entry.getKey() < col) || 
			(side.equals("right") && entry.getKey() <= col))
				newColWidths.put(entry.getKey(), entry.getValue());
			else if((side.equals("left") && entry.getKey() >= col) || 
					 side.equals("right") && entry.getKey() > col)
				newColWidths.put(entry.getKey() + 1, entry.getValue());
		}
		columnWidths.clear();
		columnWidths.putAll(newColWidths);
	}

	/**
	 * Restores the -2 state that means no selection.
	 */
	public void clearSelection() {
		selectionStartRow = -2;
		selectionEndRow = -2;
		selectionStartCol = -2;
		selectionEndCol = -2;
		
	}

	/**
	 * Row version of insertColumn, with "top" inserting at row and "bottom" inserting at row + 1.
	 * Cells at or below the new row move down, references are shifted, and a new cell is filled
	 * with shared styles wherever both vertical neighbours exist.
	 */
	public void insertRow(final int row, final String side) {
		final CellRefTable<Cell> newCells = new CellRefTable<Cell>();
		for(int i = 0; i < cells.getRowCount(); i ++)
		{
			for(int j = 0; j < cells.getColumnCount(i); j ++)
			{
				if(cells.get(i, j) != null)
				{
					Cell cell;
					if(side.equals("top"))
						cell = formulaHelper.insertRowRef(cells.get(i, j), row);
					else
						cell = formulaHelper.insertRowRef(cells.get(i, j), row+1);
					
					if(side.equals("top") && i >= row || (side.equals("bottom") && i > row)) {
						cell.setPosition(i + 1, j);
						newCells.put(i + 1, j, cell);
					}
					else
					{
						cell.setPosition(i, j);
						newCells.put(i, j, cell);
					} 
					
					// The row above is already in newCells because rows are visited in ascending
					// order, and the row below was put there just before.
					if(side.equals("top") && i == row && row > 0)
					{
						if(newCells.get(i-1, j) != null && newCells.get(i+1, j) != null)
						{
							newCells.put(i, j, new Cell(i, j));
							mergeCellStyles(newCells.get(i-1, j), newCells.get(i+1, j), 
									newCells.get(i, j));
						}
					}
					else if( side.equals("bottom") && i == row + 1)
					{
						if(newCells.get(i-1, j) != null && newCells.get(i+1, j) != null)
						{
							newCells.put(i, j, new Cell(i, j));
							mergeCellStyles(newCells.get(i-1, j), newCells.get(i+1, j), 
									newCells.get(i, j));
						}
					}
				}
			}
		}
		cells = newCells;
		
		//adjust row heights
		final Iterator<Map.Entry<Integer, Integer>> iter = rowHeights.entrySet().iterator();
		// The new row has no height entry and uses the default; later entries move down by one.
		final HashMap<Integer, Integer> newRowHeights = new HashMap<Integer, Integer>();
		while(iter.hasNext())
		{
			final Map.Entry<Integer, Integer> entry = iter.next();
			if((side.equals("top") && entry.getKey() < row) ||
			(side.equals("bottom") && entry.getKey() <= row))
				newRowHeights.put(entry.getKey(), entry.getValue());
			else if((side.equals("top") && entry.getKey() >= row) ||
				(side.equals("bottom") && entry.getKey() > row))
				newRowHeights.put(entry.getKey() + 1, entry.getValue());
		}
		rowHeights.clear();
		rowHeights.putAll(newRowHeights);
	}

	/**
	 * Makes sure a Cell exists at the position, so selection-based styling can reach it.
	 */
	public void ensureCell(final int row, final int col) {
		if(cells.get(row, col) == null)
			cells.put(row, col, new Cell("", row, col));
	}
	/**
	 * Writes every existing cell to a one-sheet .xls file at filePath. When share is set, the file
	 * is then handed to AppUtils.shareFile under the note's raw title.
	 */
	public void exportToXls(final String filePath, final boolean share) throws IOException, WriteException
	{
		
		final WorkbookSettings wbSettings = new WorkbookSettings();
		wbSettings.setLocale(new Locale("en", "EN"));
		
		final WritableWorkbook workbook = Workbook.createWorkbook(new File(filePath), wbSettings);
		
		final WritableSheet sheet = workbook.createSheet("SecNote", 0);
		
		String cell_val = "";
		if(cells.getRowCount() > 0)
		{
			for(int i = 0; i < cells.getRowCount(); i ++)
			{
				for(int j = 0; j < cells.getColumnCount(i); j ++)
				{
					if(cells.get(i, j) != null)
					{
						Cell cell = cells.get(i, j);
						cell_val = cell.getText();
						// Numeric text becomes a number cell, text starting with "=" that
						// FormulaEvaluator.containsFunction accepts becomes a formula, and
						// everything else becomes a label.
						if(AppUtils.isNumeric(cell_val)) 
						{
							double value = Double.parseDouble(cell_val);
							// jxl takes the column before the row, which is why j comes first.
							sheet.addCell(new jxl.write.Number(j, i, value, buildCellFormat(cell)));
							
						}
						else if(cell_val.startsWith("=") && FormulaEvaluator.containsFunction(cell_val))
						{
							// The leading "=" is removed, since jxl's Formula takes the expression
							// without it.
							sheet.addCell(new Formula(j, i, cell_val.substring(1), buildCellFormat(cell)));
								
						}
						else
						{
							sheet.addCell(new Label(j, i, cell.getText(), buildCellFormat(cell)));
						}
					}
				}
			}
		}
		
		// write must come before close for the workbook to reach the file, and both must finish
		// before the file is shared.
		workbook.write();
		workbook.close();
		
		if(share)
			AppUtils.shareFile(context, new File(filePath), dataStore.getRawTitle(noteId) + ".xls", 
					"application/excel");

	}
	
	/**
	 * Unlike collectCells, an empty position yields a new Cell that is not put in the table, so
	 * changes to it are lost. The result always has one entry per position, row by row.
	 */
	public ArrayList<Cell> getCellsInRange(int startRow, int startCol, int endRow, int endCol)
	{
		final ArrayList<Cell> range = new ArrayList<Cell>();
		
		// swap if reverse
		if(startRow > endRow)
		{
			int tmp = startRow;
			startRow = endRow;
			endRow = tmp;
		}
		
		if(startCol > endCol)
		{
			final int tmp = startCol;
			startCol = endCol;
			endCol = tmp;
		}
		
		// missing cells are filled with empty ones
		for(int i = startRow; i <= endRow; i++)
		{
			for(int j = startCol; j <= endCol; j ++)
			{
				if(cells.get(i, j) != null)
				{
					range.add(cells.get(i, j));
				}
				else
					range.add(new Cell(i, j));
			}
		}
		
		return range;
	}

	/**
	 * Same contract as getTextColors, for backgrounds; the result is meant for
	 * setBackgroundColors.
	 */
	public String[] getBackgroundColors() 
	{
		String[] colors;
		if(selectionStartRow < 0 || selectionStartCol < 0 || selectionEndRow < 0 || selectionEndCol < 0)
		{
			colors = new String[0];
		}
		else
		{
			final ArrayList<Cell> cells = getSelectedCells();
			colors = new String[cells.size()];
			for(int i = 0; i < cells.size(); i ++)
			{
				colors[i] = cells.get(i).getBackgroundColor();
			}
		}
		return colors;	
	}

	/**
	 * Same rule as getCommonTextColor, for backgrounds: the shared colour, or "".
	 */
	public String getCommonBackgroundColor() 
	{
		if(selectionStartRow < 0 || selectionStartCol < 0 || selectionEndRow < 0 || selectionEndCol < 0)
			return "";
		
		final ArrayList<Cell> cells = getSelectedCells();
		String color = null;
		
		for(Cell cell : cells)
		{
			if(color == null)
				color = cell.getBackgroundColor();
			else if(!color.equals(cell.getBackgroundColor()))
				color = "";
		}
		
		return color == null ? "" : color;
	}

	/**
	 * The corner is blank, a row header shows row + 1, and a column header shows
	 * AppUtils.columnLetter(col + 1).
	 */
	public String getCellText(final int row, final int col)
	{
		if(col == -1 && row == -1)
			return "";
		// row header shows the 1-based row number, column header the column name
		if(col == -1)
			return "" + (row + 1);
		if(row == -1)
			return AppUtils.columnLetter(col + 1);
		// The bounds are checked before get, so positions past the table return "" instead of
		// being looked up.
		if(row < cells.getRowCount() && col < cells.getColumnCount(row) && cells.get(row, col) != null)
			return cells.get(row, col).getText();
		return "";
	}

	/**
	 * Fixed value; nothing in this class enforces it.
	 */
	public int getMaxColumns() 
	{
		return 26;
	}
	
	public NoteRepository getDataStore()
	{
		return dataStore;
	}

	/**
	 * Unlike the other getters it does not check the selection fields first. It returns an empty
	 * array whenever getSelectedCells finds no cell, otherwise the flags in getSelectedCells order
	 * for setStyles.
	 */
	public short[] getStyleFlags() 
	{
		final ArrayList<Cell> cells = getSelectedCells();
		short[] flags;
		
		if(cells.size() <= 0)
			return new short[0];
		
		
		{
			flags = new short[cells.size()];
			for(int i = 0; i < cells.size(); i ++)
			{
				flags[i] = cells.get(i).getStyleFlags();
			}
		}
		return flags;
	}
	
	public FormulaEvaluator getFormulaHelper(){ return formulaHelper; }
	
	/**
	 * Returns pixels, the vertical counterpart of getColumnWidth: headerHeight for the header row,
	 * otherwise cellPaddingV plus dpToPx of the stored or default setting.
	 */
	@Override
	public int getRowHeight(final int row) {
		if(row == -1)
			return headerHeight;
		if(rowHeights.containsKey(row))
			return cellPaddingV + AppUtils.dpToPx(context, rowHeights.get(row));
		else
			return cellPaddingV + AppUtils.dpToPx(context, defaultRowHeight);
	}
	
	@Override
	public int getRowHeightSetting(final int row) {
		if(rowHeights.containsKey(row))
			return rowHeights.get(row);
		else
			return defaultRowHeight;
	}
	
	/**
	 * 1 for body cells and 0 for any header; getViewTypeCount and cellLayoutResId depend on these
	 * two values.
	 */
	@Override
	public int getSelectionType(final int row, final int col)
	{
		if(row >= 0 && col >= 0)
			return 1;
		else
			return 0;
	}
	
	/**
	 * Builds the body JSON that parseJson reads back, starting from
	 * SpreadsheetEdit.emptySpreadsheetBody(), which must contain "styles", "rows" and "cols".
	 * Returns null after logging if a JSONException occurs.
	 */
	public String toJson()
	{

		AppLog.addLogMessage("Getting raw json");
		try {
			final JSONObject parsed_body = new JSONObject(SpreadsheetEdit.emptySpreadsheetBody()), body = parsed_body.getJSONObject("body");
			
			// Counts the styles appended so far. The indices are correct only if the template's
			// styles array starts empty. Styles are not shared, so two identical bold cells add
			// two entries.
			int nextStyle = -1;
			
			// don't bother doing this if the adapter is empty
			if(cells.getRowCount() > 0){
				for(int i = 0; i < cells.getRowCount(); i ++)
				{
					for(int j = 0; j < cells.getColumnCount(i); j ++){
						if(cells.get(i, j) != null){
							final Cell cell = cells.get(i, j);
							final JSONObject style = new JSONObject();
							boolean hasStyle = false;
							
							// don't create new style if the style would be the same as default
							if(!cell.hasDefaultStyle()){
								hasStyle = true;
								++nextStyle;
								if(cell.hasStyle(Cell.boldFlag)){
									if(!style.has("font"))
										style.put("font", new JSONObject());
									style.getJSONObject("font").put("bold", true);
								}
								
								if(cell.hasStyle(Cell.italicFlag)){
									if(!style.has("font"))
										style.put("font", new JSONObject());
									style.getJSONObject("font").put("italic", true);
								}
								
								if(cell.getFontSize() != Cell.defaultTextSize){
									if(!style.has("font"))
										style.put("font", new JSONObject());
									style.getJSONObject("font").put("size", AppUtils.fontSizeToString(cell.getFontSize()));
								}
								
								if(cell.hasStyle(Cell.strikeFlag))
									style.put("strike", true);
								
								if(cell.hasStyle(Cell.hleftalignedFlag))
									style.put("align", "left");
								else if(cell.hasStyle(Cell.hcenteralignedFlag))
									style.put("align", "center");
								else if(cell.hasStyle(Cell.hrightalignedFlag))
									style.put("align", "right");
								
								if(cell.hasStyle(Cell.vbottomalignedFlag))
									style.put("valign", "bottom");
								else if(cell.hasStyle(Cell.vcenteralignedFlag))
									style.put("valign", "middle");
								else if(cell.hasStyle(Cell.vtopalignedFlag))
									style.put("valign", "top");
								
								// "#222222" and "#ffffff" are treated as the default text and
								// background colours and are not written.
								if(!cell.getTextColor().equals("#222222"))
									style.put("color", cell.getTextColor());
								
								if(!cell.getBackgroundColor().equals("#ffffff"))
									style.put("bgcolor", cell.getBackgroundColor());
								
								body.getJSONArray("styles").put(style);
							}
							
								// Every existing cell writes its text, even an empty string, so
								// empty cells survive a save and reload.
								final String row = Integer.toString(i), col = Integer.toString(j);
								
								if(!body.getJSONObject("rows").has(row))
									body.getJSONObject("rows").put(row, new JSONObject().put("cells", new JSONObject()));
								
								if(!body.getJSONObject("rows").getJSONObject(row).getJSONObject("cells").has(col))
									body.getJSONObject("rows").getJSONObject(row).getJSONObject("cells").put(col, new JSONObject());
								
								
								body.getJSONObject("rows").getJSONObject(row).getJSONObject("cells").getJSONObject(col).put("text", cell.getText());
							
							if(hasStyle)
								body.getJSONObject("rows").getJSONObject(row).getJSONObject("cells").getJSONObject(col).put("style", nextStyle);
						}
					}
				}
			}
			
			
			// add sizes here
			for(Map.Entry<Integer, Integer> entry : rowHeights.entrySet())
			{
				// Heights are added after the cells. A row with a height but no cells gets an
				// empty "cells" object, which parseJson accepts.
				final String row = Integer.toString(entry.getKey());
				final Integer height = entry.getValue();
				
				if(!body.getJSONObject("rows").has(row))
					body.getJSONObject("rows").put(row, new JSONObject().put("cells", new JSONObject()));
				body.getJSONObject("rows").getJSONObject(row).put("height", height);
			}
			
			for(Map.Entry<Integer, Integer> entry : columnWidths.entrySet())
			{
				final String column = Integer.toString(entry.getKey());
				final Integer width = entry.getValue();
				
				// A width is written only when the template has no entry for that column already.
				if(!body.getJSONObject("cols").has(column))
					body.getJSONObject("cols").put(column, new JSONObject().put("width", width));
			}
			
			AppLog.addLogMessage("Returning raw json");
			// The body is wrapped in a new object, so only "body" from the template is kept.
			return				new JSONObject().put("body", body).toString();	

		}
		catch(JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Fixed value; nothing in this class enforces it.
	 */
	public int getMaxRows() {
		return 100;
	}
	
	/**
	 * Normalises the rectangle and returns only the cells that exist, row by row. An empty area
	 * gives an empty list, and no cells are created.
	 */
	public ArrayList<Cell> collectCells(int startRow, int startCol, int endRow, int endCol)
	{
		final ArrayList<Cell> values = new ArrayList<Cell>();
		
		// swap if reverse
		if(startRow > endRow)
		{
			int tmp = startRow;
			int startRowNew = endRow;
			endRow = tmp;
			startRow = startRowNew;
		}
		
		if(startCol > endCol)
		{
			final int tmp = startCol;
			startCol = endCol;
			endCol = tmp;
		}
		
		// only existing cells are collected
		for(int i = startRow; i <= endRow; i++)
		{
			for(int j = startCol; j <= endCol; j ++)
			{
				// Positions with no Cell are skipped, unlike in getCellsInRange.
				if(cells.get(i, j) != null)
				{
					values.add(cells.get(i, j));
				}
			}
		}
		
		return values;
		

	}
	
}
