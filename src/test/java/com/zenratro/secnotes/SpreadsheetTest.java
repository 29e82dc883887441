package com.zenratro.secnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zenratro.secnotes.spreadsheet.SpreadsheetEdit;
import com.zenratro.secnotes.spreadsheet.TableFixHeaders;
import com.zenratro.secnotes.tryout.AppDriver;
import com.zenratro.secnotes.utils.AppUtils;

import app.spreadsheet.SpreadsheetAdapter;
import formula.FormulaEvaluator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import jxl.FormulaCell;
import jxl.Sheet;
import jxl.Workbook;

/** The spreadsheet editor from the app's start, its formulas and its Excel export. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpreadsheetTest {
    private final AppDriver driver = new AppDriver();

    /** + → Spreadsheet → title → OK, as a user creates a sheet from the list. */
    private Activity newSheet(String title) {
        driver.launch();
        driver.top().findViewById(R.id.fab).performClick();
        driver.settle();
        pick(1);
        AlertDialog titleDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) titleDialog.findViewById(R.id.edittitle)).setText(title);
        titleDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        assertTrue(driver.top() instanceof SpreadsheetEdit);
        return driver.top();
    }

    /** Picks a row of the showing list dialog. */
    private void pick(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        driver.settle();
    }

    /** The grid's view of a cell: "B3", "B" (column header) or "3" (row header). */
    private View cell(String name) {
        int col = Character.isLetter(name.charAt(0)) ? name.charAt(0) - 'A' : -1;
        int row = name.matches(".*\\d") ? Integer.parseInt(name.replaceAll("\\D", "")) - 1 : -1;
        ViewGroup grid = driver.top().findViewById(R.id.spreadsheet_grid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
        for (int i = 0; i < grid.getChildCount(); i++) {
            View v = grid.getChildAt(i);
            if (Integer.valueOf(row).equals(v.getTag(R.id.tag_row)) && Integer.valueOf(col).equals(v.getTag(R.id.tag_column))) {
                return v;
            }
        }
        throw new AssertionError("no cell " + name);
    }

    private void tap(String name) {
        cell(name).performClick();
        driver.settle();
    }

    private void typeIn(String name, String text) {
        tap(name);
        ((EditText) driver.top().findViewById(R.id.cell_editor)).setText(text);
    }

    /** Sets the header's seek bar to the value and lets go at once; the header, picked again after another, shows it. */
    private void letGo(int barId, String header, int value, String other) {
        tap(header);
        SeekBar bar = driver.top().findViewById(barId);
        bar.setProgress(value);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        tap(other);
        tap(header);
        assertEquals(value, bar.getProgress());
    }

    private TextView shown(String name) {
        return cell(name).findViewById(android.R.id.text1);
    }

    private void click(int id) {
        driver.top().findViewById(id).performClick();
        driver.settle();
    }

    private void menu(int id) {
        shadowOf(driver.top()).clickMenuItem(id);
        driver.settle();
    }

    private boolean bold(String name) {
        Typeface t = shown(name).getTypeface();
        return t != null && t.isBold();
    }

    @Test
    public void createTypeSumBoldUndoLeaveReopenAndExport() throws Exception {
        newSheet("Budget");
        typeIn("A1", "5");
        typeIn("A2", "7");
        typeIn("A3", "11");
        typeIn("A4", "=SUM(A1:A3)");
        typeIn("B1", "Total SUM(1,2)");
        click(R.id.cell_edit_close);
        assertEquals("23", shown("A4").getText().toString());

        tap("A4");
        menu(R.id.menu_format);
        click(R.id.bold_button);
        assertTrue(bold("A4"));
        menu(R.id.menu_done);
        menu(R.id.menu_undo);
        assertFalse(bold("A4"));
        menu(R.id.menu_redo);
        assertTrue(bold("A4"));

        // the largest text size in A1
        tap("A1");
        menu(R.id.menu_format);
        click(R.id.text_size_button);
        pick(4);
        driver.back();
        driver.back();
        assertFalse(driver.top() instanceof SpreadsheetEdit);

        // reopen from the list: the sheet was saved when it was left
        View row = driver.top().findViewById(R.id.note_list_item_title);
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        driver.settle();
        assertTrue(driver.top() instanceof SpreadsheetEdit);
        assertEquals("23", shown("A4").getText().toString());
        assertTrue(bold("A4"));

        menu(R.id.menu_export_xls);
        File xls = new File(driver.top().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Budget.xls");
        Workbook book = Workbook.getWorkbook(xls);
        Sheet sheet = book.getSheet("SecNote");
        assertEquals("5", sheet.getCell(0, 0).getContents());
        // the largest size is exported as 24 pt; text that merely holds a call stays text
        assertEquals(24, sheet.getCell(0, 0).getCellFormat().getFont().getPointSize());
        assertEquals("SUM(A1:A3)", ((FormulaCell) sheet.getCell(0, 3)).getFormula());
        assertTrue(sheet.getCell(0, 3).getCellFormat().getFont().getBoldWeight() > 400);
        assertEquals("Total SUM(1,2)", sheet.getCell(1, 0).getContents());
        assertFalse(sheet.getCell(1, 0) instanceof FormulaCell);
        book.close();
    }

    @Test
    public void formulasOverChainsLongRangesAndNegatives() {
        newSheet("Sums");
        SpreadsheetAdapter adapter = ((TableFixHeaders) driver.top().findViewById(R.id.spreadsheet_grid)).getAdapter();
        FormulaEvaluator engine = adapter.getFormulaHelper();
        // K1 and A2 are separate nodes of the cycle search
        adapter.setCellText(0, 10, "5");
        adapter.setCellText(0, 2, "=SUM(K1,1)");
        assertEquals("6", engine.setCellValue("=SUM(K1,1)", 0, 2));
        adapter.setCellText(1, 0, "=SUM(C1,1)");
        assertEquals("7", engine.setCellValue("=SUM(C1,1)", 1, 0));
        // every cell of a long range counts
        for (int r = 0; r < 60; r++) {
            adapter.setCellText(r, 3, "1");
        }
        assertEquals("60", engine.setCellValue("=SUM(D1:D60)", 0, 4));
        // MAX of negatives starts from the first value, not from 0
        adapter.setCellText(0, 5, "-3");
        adapter.setCellText(1, 5, "-5");
        assertEquals("-3", engine.setCellValue("=MAX(F1:F2)", 2, 5));
        // a real cycle is still an error
        adapter.setCellText(0, 6, "=SUM(G2,1)");
        adapter.setCellText(1, 6, "=SUM(G1,1)");
        engine.setCellValue("=SUM(G2,1)", 0, 6);
        assertEquals("#\u221e-ERROR", engine.setCellValue("=SUM(G1,1)", 1, 6));
        // the loop's links are taken back, also when a further argument closes it: later formulas are computed
        assertEquals("6", engine.setCellValue("=SUM(K1,1)", 0, 7));
        adapter.setCellText(1, 6, "=SUM(1,1,G1)");
        assertEquals("#\u221e-ERROR", engine.setCellValue("=SUM(1,1,G1)", 1, 6));
        assertEquals("6", engine.setCellValue("=SUM(K1,1)", 0, 8));
    }

    @Test
    public void rowAndColumnOptionsKeepReferencesAndSeekBarsTheirAxis() {
        newSheet("Grid");
        typeIn("A3", "=SUM(A1,A10)");
        typeIn("C1", "=SUM(A1,B1)");
        click(R.id.cell_edit_close);
        // a column header tap shows the column width; insert a column left of A: A1,B1 become B1,C1
        tap("A");
        assertEquals(100, ((SeekBar) driver.top().findViewById(R.id.column_seek_bar)).getProgress());
        click(R.id.left_insert_button);
        click(R.id.row_options_close);
        // a row header tap shows the row height; insert a row above row 1: A10, now B10, becomes B11, not B20
        tap("1");
        assertEquals(40, ((SeekBar) driver.top().findViewById(R.id.row_seek_bar)).getProgress());
        click(R.id.top_insert_button);
        click(R.id.column_options_close);
        tap("B4");
        assertEquals("=SUM(B2,B11)", ((EditText) driver.top().findViewById(R.id.cell_editor)).getText().toString());
        SpreadsheetAdapter adapter = ((TableFixHeaders) driver.top().findViewById(R.id.spreadsheet_grid)).getAdapter();
        assertEquals("=SUM(B2,C2)", adapter.getCellText(1, 3));
        // a drag let go inside the 300 ms throttle keeps the width and height where the thumb was let go
        typeIn("C1", "=SUM(A1,1)");
        letGo(R.id.column_seek_bar, "B", 250, "A");
        letGo(R.id.row_seek_bar, "1", 120, "2");
        // C1, which the wider B pushed out of view, gets no view of its own when A1, which it uses, changes
        typeIn("A1", "7");
        ViewGroup grid = driver.top().findViewById(R.id.spreadsheet_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertFalse(Integer.valueOf(2).equals(grid.getChildAt(i).getTag(R.id.tag_column)));
        }
    }

    @Test
    public void rangeSortColourWizardAndDeleteColumn() {
        newSheet("Range");
        typeIn("A1", "b");
        typeIn("A2", "c");
        typeIn("A3", "a");
        typeIn("B1", "x");
        // a long press extends the selection from A1 to A3; one column of rows can be sorted
        tap("A1");
        cell("A3").performLongClick();
        menu(R.id.menu_format);
        assertEquals(View.GONE, driver.top().findViewById(R.id.formula_button).getVisibility());
        click(R.id.sort_button);
        pick(0);
        assertEquals("a", shown("A1").getText().toString());
        assertEquals("c", shown("A3").getText().toString());
        click(R.id.bcolor_button);
        // the picker fills its swatches when its window gains focus, as the system gives it
        ShadowDialog.getLatestDialog().onWindowFocusChanged(true);
        GridView swatches = ShadowDialog.getLatestDialog().findViewById(R.id.swatch_grid_view);
        swatches.performItemClick(null, 1, 1);
        menu(R.id.menu_done);
        assertEquals(Color.parseColor(AppUtils.COLORS[1]), ((ColorDrawable) cell("A2").getBackground()).getColor());
        // the wizard: COUNT, then the first and last cell of the range
        tap("C1");
        menu(R.id.menu_format);
        click(R.id.formula_button);
        pick(5);
        tap("A1");
        // the picked cell flashes for 150 ms; scrolled out of view meanwhile, its view is gone
        TableFixHeaders grid = driver.top().findViewById(R.id.spreadsheet_grid);
        grid.scrollBy(0, 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        grid.scrollBy(0, -2000);
        tap("A3");
        assertEquals("=COUNT(A1:A3)", ((EditText) driver.top().findViewById(R.id.cell_editor)).getText().toString());
        assertEquals("3", shown("C1").getText().toString());
        click(R.id.cell_edit_close);
        // deleting column A asks first
        tap("A");
        click(R.id.delete_column_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        // the sort moved whole rows: x went with b to row 2
        assertEquals("x", shown("A2").getText().toString());
    }

    @Test
    public void renamedAndSharedAsTextComesBackAsASheet() {
        newSheet("Shared");
        typeIn("B2", "42");
        click(R.id.cell_edit_close);
        // the menu has the editors' common items once; "Change title" renames the sheet itself: the export's file name
        // follows
        Menu items = ((Toolbar) driver.top().findViewById(R.id.toolbar)).getMenu();
        int titleItems = 0;
        for (int i = 0; i < items.size(); i++) {
            titleItems += items.getItem(i).getTitle().toString().equals("Change title") ? 1 : 0;
        }
        assertEquals(1, titleItems);
        menu(R.id.editor_title);
        AlertDialog titleDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) titleDialog.findViewById(R.id.edittitle)).setText("Trip");
        titleDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        assertEquals("Trip", ((SpreadsheetEdit) driver.top()).getSupportActionBar().getTitle().toString());
        menu(R.id.menu_export_xls);
        assertTrue(new File(driver.top().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Trip.xls").exists());
        menu(R.id.menu_share_text);
        Intent chooser = (Intent) driver.requests.get(driver.requests.size() - 1)[1];
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("secnotessharedspreadsheet\n"));
        driver.back();
        driver.start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setPackage(driver.top().getPackageName()));
        assertTrue(driver.top() instanceof SpreadsheetEdit);
        assertEquals("42", shown("B2").getText().toString());
    }
}
