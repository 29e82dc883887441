/*
 * Evaluates spreadsheet formula text into numeric result strings, keeps a graph of which cells
 * each formula reads, and rewrites cell references when rows or columns are inserted or removed.
 * getValueOfCell is the entry point: it drops the cell's old relations, resets the shared
 * ITER_COUNT budget and hands the text to getValue. getValue repeatedly replaces innermost
 * function calls with their values, fetching referenced cells through the adapter and evaluating
 * their text recursively. saveCellRefs records each reference it finds in the two relation maps,
 * and CheckScc then checks those maps for cycles. getDependentCellRefs later reads the reverse map
 * to find the cells that must be recomputed after a change.
 */
package com.zenratro.secnotes.spreadsheet;

import com.zenratro.secnotes.spreadsheet.adapters.CellRef;
import com.zenratro.secnotes.spreadsheet.adapters.MyAdapter;
import com.zenratro.secnotes.spreadsheet.adapters.TableCell;
import com.zenratro.secnotes.utils.Common;
import com.zenratro.secnotes.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormulaHelper {

    public static String EXCEPTION_TYPE_DIVBY0 = "#DIV/0-ERROR";
    /**
     * Returned when the ITER_COUNT budget runs out or when a formula cell reaches itself through
     * its references.
     */
    private static String EXCEPTION_TYPE_INFILOOP = "#∞-ERROR";
    /**
     * Returned for malformed arguments, for reduced text that does not parse as a number and for
     * any unexpected exception during evaluation.
     */
    private static String EXCEPTION_TYPE_ERROR = "#ERROR";
    /**
     * Source of cell text. getValue asks it for cells by corner coordinates and reads getText()
     * from what it returns.
     */
    public MyAdapter adapter;
    /**
     * Holds one CellRef object per coordinate, created on first use and then reused. Within this
     * class every CellRef is created and stored here, so a cell always maps to the same instance,
     * and saveCellRefs relies on this when it compares references with ==.
     */
    ArrayList2D<CellRef> cellRefData = new ArrayList2D<CellRef>();
    /**
     * Reverse relation: a referenced cell maps to the formula cells that read it. saveCellRefs
     * adds each formula cell at most once per list, clearRelsForFormulaCell drops a key once its
     * list is empty, and getDependentCellRefs walks this map.
     */
    private HashMap<CellRef, ArrayList<CellRef>> cellRels1;
    /**
     * Forward relation: a formula cell maps to every cell it reads, including cells reached
     * through nested references. Additions are not checked for repeats, so a list can hold the
     * same cell twice. This map is the edge set that CheckScc tests for cycles.
     */
    private HashMap<CellRef, ArrayList<CellRef>> cellRels2;
    /**
     * Shared evaluation budget. It is reset once per top-level evaluation and counts both nested
     * formula evaluations and rewrite passes. Past 50, the result is the infinite-loop marker.
     */
    public static int ITER_COUNT;
    /**
     * Used only by the fixFormula methods to decide whether a cell's text is a supported formula.
     * It requires the leading = followed directly by a known function name, in any case.
     */
    private String FORMULA_PATTERN = "(?i)^=(?:SUM|MINUS|MULTIPLY|DIVIDE|COUNT|AVERAGE|MAX|MIN|PERCENTAGE).*";
    /**
     * Group layout shared with MINUS_PATTERN and MULTIPLY_TWO_PATTERN: 1 is the text before the
     * call, 2 the call itself, 3 and 4 the optional column letter and number of the first
     * argument, 6 and 7 the same for the second, 9 any further comma-separated arguments and 10
     * the text after. Arguments must be plain numbers or single-letter cell names, so a call
     * matches only after every call nested inside it has been replaced by a number.
     */
    private static final String SUM_TWO_PATTERN = "(?i)^(.*)"
            + "(SUM\\(\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*,\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*"
            + "((?:,\\s*(?:[a-zA-z])?(?:\\d+(?:\\.\\d++)?)\\s*)+)?\\))\\s*" + "(.*)";
    /**
     * Takes exactly two arguments and has no extra-argument group, so the trailing text is group 9
     * rather than 10.
     */
    private static final String DIVIDE_TWO_PATTERN = "(?i)^(.*)"
            + "(DIVIDE\\(\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*,\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*\\))"
            + "\\s*(.*)";
    private static final String MINUS_PATTERN = "(?i)^(.*)"
            + "(MINUS\\(\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*,\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*"
            + "((?:,\\s*(?:[a-zA-z])?(?:\\d+(?:\\.\\d++)?)\\s*)+)?\\))\\s*" + "(.*)";
    private static final String MULTIPLY_TWO_PATTERN = "(?i)^(.*)"
            + "(MULTIPLY\\(\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*,\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*"
            + "((?:,\\s*(?:[a-zA-z])?(?:\\d+(?:\\.\\d++)?)\\s*)+)?\\))\\s*" + "(.*)";
    /**
     * Range form shared by COUNT, AVERAGE, MAX and MIN: groups 3 and 4 and groups 6 and 7 are the
     * two corners, each an optional letter and an integer row, and group 9 is the trailing text.
     * Groups 5 and 8 only capture optional whitespace, so the corner groups sit at the same
     * numbers as in the two-argument patterns and saveCellRefs can read 3, 4, 6 and 7 from either.
     */
    private static final String SUM_ALL_PATTERN = "(?i)^(.*)"
            + "(SUM\\(\\s*([a-zA-z])?(\\d+(\\s)?)\\s*:\\s*([a-zA-z])?(\\d+(\\s)?)"
            + "\\s*\\))\\s*(.*)";
    private static final String COUNT_PATTERN = "(?i)^(.*)"
            + "(COUNT\\(\\s*([a-zA-z])?(\\d+(\\s)?)\\s*:\\s*([a-zA-z])?(\\d+(\\s)?)\\s*\\))\\s*"
            + "(.*)";
    private static final String AVERAGE_PATTERN = "(?i)^(.*)"
            + "(AVERAGE\\(\\s*([a-zA-z])?(\\d+(\\s)?)\\s*:\\s*([a-zA-z])?(\\d+(\\s)?)\\s*\\))\\s*"
            + "(.*)";
    private static final String MAX_PATTERN = "(?i)^(.*)"
            + "(MAX\\(\\s*([a-zA-z])?(\\d+(\\s)?)\\s*:\\s*([a-zA-z])?(\\d+(\\s)?)\\s*\\))\\s*"
            + "(.*)";
    private static final String MIN_PATTERN = "(?i)^(.*)"
            + "(MIN\\(\\s*([a-zA-z])?(\\d+(\\s)?)\\s*:\\s*([a-zA-z])?(\\d+(\\s)?)\\s*\\))\\s*"
            + "(.*)";
    /**
     * Finds every single-letter cell name together with its row digits, e.g. B12 gives group 1 "B"
     * and group 2 "12". The fixFormula methods use it to shift references.
     */
    private static final String CELL_PATTERN = "(?i)([a-zA-z])(\\d+)";
    /**
     * Like the range patterns, with an added integer divisor in group 9, which pushes the trailing
     * text to group 10.
     */
    private static final String PERCENT_PATTERN = "(?i)^(.*)"
            + "(PERCENTAGE\\(\\s*([a-zA-z])?(\\d+(\\s)?)\\s*:\\s*([a-zA-z])?(\\d+(\\s)?)\\s*,\\s*(\\d+)\\s*\\))\\s*"
            + "(.*)";

    /**
     * Formula type codes for getFormulaString. Each value is also the index of its display name in
     * formulaNames.
     */
    public static final byte FORMULA_SUM_ALL = 0;
    public static final byte FORMULA_SUM_TWO = 1;
    public static final byte FORMULA_MINUS_TWO = 2;
    public static final byte FORMULA_MULTIPLY_TWO = 3;
    public static final byte FORMULA_DIVIDE_TWO = 4;
    public static final byte FORMULA_COUNT_ALL = 5;
    public static final byte FORMULA_AVERAGE_ALL = 6;
    public static final byte FORMULA_MAX_ALL = 7;
    public static final byte FORMULA_MIN_ALL = 8;
    public static final byte FORMULA_PERCENT_ALL = 9;

    /**
     * Indexed by the FORMULA_* codes, so index 0 is the range sum and index 1 the two-argument
     * sum. The order must stay in step with those constants.
     */
    public static final String formulaNames[] = {"SUM-RANGE", "SUM", "MINUS", "MULTIPLY",
            "DIVIDE", "COUNT", "AVERAGE", "MAX", "MIN", "PERCENTAGE"};

    public FormulaHelper(MyAdapter adapter) {
        this.adapter = adapter;
        cellRels1 = new HashMap<CellRef, ArrayList<CellRef>>();
        cellRels2 = new HashMap<CellRef, ArrayList<CellRef>>();
    }

    /**
     * Returns the display value for the cell at row and col from its raw text: plain text comes
     * back trimmed and formula text is evaluated. Relations are cleared first, so each call
     * rebuilds the cell's dependency entries from scratch.
     */
    public String getValueOfCell(String value, int row, int col) {

        if (cellRefData.get(row, col) != null) {
            clearRelsForFormulaCell(cellRefData.get(row, col));
        }
        // The clear above has already run, so a cell set to empty text stops being listed as
        // reading other cells and gains no new entries.
        if (value == null || value.equals("")) {
            return "";
        }
        value = value.trim();

        // The CellRef is created only after the empty check, so a cell that has never held text
        // gets no entry. Later calls reuse this instance as the key in the relation maps.
        if (cellRefData.get(row, col) == null) {
            cellRefData.setData(row, col, new CellRef(row, col));
        }

        CellRef c = cellRefData.get(row, col);

        if (couldBeFormula(value)) {
            // All whitespace is removed before evaluation, so "= SUM( A1 , 2 )" becomes
            // "=SUM(A1,2)", which the patterns accept.
            value = value.replaceAll("\\s", "");
            // The budget is reset only here. Every nested getValue call made for this cell,
            // including the calls for referenced cells, draws on the same allowance of about 50
            // steps.
            ITER_COUNT = 0;
            return getValue(value, c);
        } else {
            return value;
        }
    }

    /**
     * Evaluates formula text for formula cell c and returns a plain decimal string or a marker.
     * Each loop pass tries the ten patterns in a fixed order, and each pattern that finds a call
     * replaces it with the computed number; passes repeat until no pattern matches. Referenced
     * cells are read through the adapter and their text is fed back into this method with the same
     * c, so references found at any depth are recorded against c.
     */
    private synchronized String getValue(String value, final CellRef c) {

        Utils.logData("Getting value for " + value);

        // Empty text, including the text of an empty referenced cell, returns "". Each caller then
        // decides whether to treat it as 0 or to skip it.
        if (value == null || value.equals("")) {
            return "";
        }

        // Plain text from a referenced cell comes back unchanged. The caller then filters it with
        // Common.isNumeric.
        if (!couldBeFormula(value)) {
            return value;
        }

        // The budget is checked on entry as well as on every loop pass, so deep or circular chains
        // of references also stop once the count passes 50.
        if (ITER_COUNT > 50) {
            return EXCEPTION_TYPE_INFILOOP;
        } else {
            ITER_COUNT++;
        }

        // Only the first = is removed. Formula text read from referenced cells starts with one
        // too.
        if (value.startsWith("=")) {
            value = value.replaceFirst("=", "");
        }
        String newValue;

        Utils.logData("Got a formula string");
        BigDecimal bd = new BigDecimal(0);
        // Each pass replaces the formulas found with their results until none is left
        while ((value.matches(SUM_TWO_PATTERN) || value.matches(SUM_ALL_PATTERN)
                || value.matches(MINUS_PATTERN) || value.matches(MULTIPLY_TWO_PATTERN)
                || value.matches(DIVIDE_TWO_PATTERN) || value.matches(COUNT_PATTERN)
                || value.matches(AVERAGE_PATTERN) || value.matches(MAX_PATTERN)
                || value.matches(MIN_PATTERN) || value.matches(PERCENT_PATTERN))
                ) {

            Utils.logData("Got sum two pattern");
            // Each pass spends one unit of the shared budget, so the number of passes is bounded
            // even if the text keeps matching.
            if (ITER_COUNT > 50) {
                Utils.logData("Infinite loop in SUM_TWO_PATTERN");
                return EXCEPTION_TYPE_INFILOOP;
            } else {
                ITER_COUNT++;
            }

            try {
                // The leading greedy (.*) makes find() pick the last call in the string whose
                // arguments are already plain. For "SUM(2,MULTIPLY(3,4))" this step finds nothing
                // in the first pass, MULTIPLY later in that pass turns the text into "SUM(2,12)",
                // and the second pass reduces it to "14".
                Pattern p = Pattern.compile(SUM_TWO_PATTERN);
                Matcher matcher = p.matcher(value);

                if (matcher.find()) {
                    Utils.logData("Found SUM_TWO_PATTERN " + matcher.group(2));
                    bd = new BigDecimal(0);

                    // References are recorded and cycle-checked before any referenced cell is
                    // evaluated. A formula that reaches back to c throws here, and the catch at
                    // the end of this loop returns the infinite-loop marker from this call.
                    saveCellRefs(c, matcher, false);

                    String value1, value2;

                    // An empty group 3 means the argument is a literal number used as written.
                    // Otherwise groups 3 and 4 name a cell.
                    if (matcher.group(3) == null) {
                        value1 = matcher.group(4);
                        Utils.logData("Cell text as it is " + value1);
                    } else {
                        // The adapter is asked for a one-cell range, and the text of the first
                        // cell returned is evaluated recursively. For example, B3 becomes row 2,
                        // column 1.
                        int row1col1[] = getCellRowCol(matcher.group(4), matcher.group(3));
                        value1 = getValue(adapter
                                .fillAndGetSelectedCells(row1col1[0], row1col1[1], row1col1[0],
                                        row1col1[1]).get(0).getText(), c);
                        // An empty referenced cell counts as 0.
                        if (value1.isEmpty()) {
                            value1 = "0";
                        }
                        Utils.logData("Got from getValue for " + matcher.group(3)
                                + matcher.group(4) + " - " + value1);
                    }
                    // A value that fails Common.isNumeric is left out, so for the first argument
                    // bd then stays 0.
                    if (Common.isNumeric(value1)) {
                        bd = new BigDecimal(value1);
                    }

                    if (matcher.group(6) == null) {
                        value2 = matcher.group(7);
                        Utils.logData("Second cell text as it is " + value2);
                    } else {
                        int row2col2[] = getCellRowCol(matcher.group(7), matcher.group(6));
                        value2 = getValue(adapter
                                .fillAndGetSelectedCells(row2col2[0], row2col2[1], row2col2[0],
                                        row2col2[1]).get(0).getText(), c);
                        if (value2.isEmpty()) {
                            value2 = "0";
                        }
                        Utils.logData("Got from getValue for " + matcher.group(6)
                                + matcher.group(7) + " - " + value2);
                    }

                    if (Common.isNumeric(value2)) {
                        bd = bd.add(new BigDecimal(value2));
                    }

                    // Group 9 holds the remaining arguments as one string that starts with a
                    // comma, e.g. ",3,C2". Splitting on commas gives a leading empty piece, which
                    // the isEmpty check below skips.
                    if (matcher.group(9) != null) {

                        String[] vals = matcher.group(9).split(",");
                        for (String v : vals) {
                            v = v.trim();
                            String vv = "0";
                            if (!v.isEmpty()) {
                                // Each remaining argument is parsed on its own: group 1 is the
                                // optional column letter and group 2 the number.
                                Pattern p1 = Pattern.compile("^\\s*([a-zA-z])?(\\d+(?:\\.\\d++)?)"
                                        + "\\s*$");
                                Matcher m2 = p1.matcher(v);
                                if (m2.find()) {

                                    if (m2.group(1) != null && m2.group(2) != null) {
                                        int row1col1[] = getCellRowCol(m2.group(2), m2.group(1));
                                        // The matcher overload of saveCellRefs only sees the first
                                        // two arguments, so each extra cell reference is recorded
                                        // here as a single cell. The -1 values mark the second
                                        // corner as absent.
                                        saveCellRefs(c, row1col1[0], row1col1[1], -1, -1, false);
                                        vv = getValue(adapter
                                                .fillAndGetSelectedCells(row1col1[0], row1col1[1],
                                                        row1col1[0], row1col1[1]).get(0).getText(),
                                                c);
                                        if (vv.isEmpty()) {
                                            vv = "0";
                                        }
                                    } else if (m2.group(2) != null) {
                                        vv = m2.group(2);
                                    } else {
                                        return EXCEPTION_TYPE_ERROR;
                                    }

                                    if (Common.isNumeric(vv)) {
                                        bd = bd.add(new BigDecimal(vv));
                                    }
                                } else {
                                    return EXCEPTION_TYPE_ERROR;
                                }
                            }
                        }
                    }

                    Utils.logData("Got sum as " + bd);
                    // Replaces the call in place with its result and keeps the surrounding text,
                    // so enclosing calls can match afterwards. For "MULTIPLY(SUM(1,2),4)" this
                    // turns the text into "MULTIPLY(3,4)", and the MULTIPLY step later in the same
                    // pass reduces it to "12".
                    value = matcher.group(1) + bd.toPlainString() + matcher.group(10);
                    Utils.logData("Re-evaluated string - " + value);
                }

                p = Pattern.compile(SUM_ALL_PATTERN);
                matcher = p.matcher(value);

                // Range sum: both corners must be cell names, and the numeric values of all cells
                // in the rectangle between them are added.
                if (matcher.find()) {
                    Utils.logData("Found SUM_ALL_PATTERN " + matcher.group(2));
                    bd = new BigDecimal(0);

                    saveCellRefs(c, matcher, true);

                    // A literal number as either corner, as in SUM(1:A3), returns the generic
                    // marker. This happens after saveCellRefs has already recorded any cell name
                    // that was given.
                    if (matcher.group(3) == null || matcher.group(6) == null) {
                        return EXCEPTION_TYPE_ERROR;
                    }

                    int row1col1[] = getCellRowCol(matcher.group(4), matcher.group(3));
                    int row2col2[] = getCellRowCol(matcher.group(7), matcher.group(6));

                    // Each cell's text goes through getValue, so formula cells inside the range
                    // contribute their results rather than their text.
                    ArrayList<TableCell> cells = adapter
                            .fillAndGetSelectedCells(row1col1[0], row1col1[1], row2col2[0],
                                    row2col2[1]);

                    for (TableCell cell : cells) {
                        newValue = getValue(cell.getText(), c);
                        if (newValue.isEmpty()) {
                            newValue = "0";
                        }

                        Utils.logData("Got value for " + cell.getText() + " - " + newValue);

                        if (Common.isNumeric(newValue)) {
                            bd = bd.add(new BigDecimal(newValue));
                        }
                    }

                    // Range patterns keep the trailing text in group 9.
                    value = matcher.group(1) + bd.toPlainString() + matcher.group(9);
                    Utils.logData("Re-evaluated string - " + value);
                }

                p = Pattern.compile(MINUS_PATTERN);
                matcher = p.matcher(value);

                // MINUS starts from the first argument and subtracts the second and then each
                // extra argument in turn, e.g. MINUS(10,3,2) gives 10 - 3 - 2 = 5.
                if (matcher.find()) {
                    Utils.logData("Found MINUS_PATTERN " + matcher.group(2));
                    bd = new BigDecimal(0);

                    saveCellRefs(c, matcher, false);

                    String value1, value2;

                    if (matcher.group(3) == null) {
                        value1 = matcher.group(4);
                        Utils.logData("Cell text as it is " + value1);
                    } else {
                        int row1col1[] = getCellRowCol(matcher.group(4), matcher.group(3));
                        value1 = getValue(adapter
                                .fillAndGetSelectedCells(row1col1[0], row1col1[1], row1col1[0],
                                        row1col1[1]).get(0).getText(), c);
                        if (value1.isEmpty()) {
                            value1 = "0";
                        }
                        Utils.logData("Got from getValue for " + matcher.group(3)
                                + matcher.group(4) + " - " + value1);
                    }
                    if (Common.isNumeric(value1)) {
                        bd = new BigDecimal(value1);
                    }

                    if (matcher.group(6) == null) {
                        value2 = matcher.group(7);
                        Utils.logData("Second cell text as it is " + value2);
                    } else {
                        int row2col2[] = getCellRowCol(matcher.group(7), matcher.group(6));
                        value2 = getValue(adapter
                                .fillAndGetSelectedCells(row2col2[0], row2col2[1], row2col2[0],
                                        row2col2[1]).get(0).getText(), c);
                        if (value2.isEmpty()) {
                            value2 = "0";
                        }
                        Utils.logData("Got from getValue for " + matcher.group(6)
                                + matcher.group(7) + " - " + value2);
                    }

                    if (Common.isNumeric(value2)) {
                        bd = bd.subtract(new BigDecimal(value2));
                    }

                    if (matcher.group(9) != null) {

                        String[] vals = matcher.group(9).split(",");
                        for (String v : vals) {
                            v = v.trim();
                            String vv = "0";
                            if (!v.isEmpty()) {
                                Pattern p1 = Pattern.compile("^\\s*([a-zA-z])?(\\d+(?:\\.\\d++)?)"
                                        + "\\s*$");
                                Matcher m2 = p1.matcher(v);

                                if (m2.find()) {

                                    if (m2.group(1) != null && m2.group(2) != null) {
                                        int row1col1[] = getCellRowCol(m2.group(2), m2.group(1));
                                        saveCellRefs(c, row1col1[0], row1col1[1], -1, -1, false);
                                        vv = getValue(adapter
                                                .fillAndGetSelectedCells(row1col1[0], row1col1[1],
                                                        row1col1[0], row1col1[1]).get(0).getText(),
                                                c);
                                        if (vv.isEmpty()) {
                                            vv = "0";
                                        }
                                    } else if (m2.group(2) != null) {
                                        vv = m2.group(2);
                                    } else {
                                        return EXCEPTION_TYPE_ERROR;
                                    }

                                    if (Common.isNumeric(vv)) {
                                        bd = bd.subtract(new BigDecimal(vv));
                                    }
                                } else {
                                    return EXCEPTION_TYPE_ERROR;
                                }
                            }
                        }
                    }

                    Utils.logData("Got minus as " + bd);
                    value = matcher.group(1) + bd.toPlainString() + matcher.group(10);
                    Utils.logData("Re-evaluated string - " + value);
                }

                p = Pattern.compile(MULTIPLY_TWO_PATTERN);
                matcher = p.matcher(value);

                // MULTIPLY starts from the first argument and multiplies in the second and each
                // extra argument, e.g. MULTIPLY(2,3,4) gives 24.
                if (matcher.find()) {
                    Utils.logData("Found MULTIPLY_TWO_PATTERN " + matcher.group(2));
                    bd = new BigDecimal(0);

                    saveCellRefs(c, matcher, false);

                    String value1, value2;

                    if (matcher.group(3) == null) {
                        value1 = matcher.group(4);
                        Utils.logData("Cell text as it is " + value1);
                    } else {
                        int row1col1[] = getCellRowCol(matcher.group(4), matcher.group(3));
                        value1 = getValue(adapter
                                .fillAndGetSelectedCells(row1col1[0], row1col1[1], row1col1[0],
                                        row1col1[1]).get(0).getText(), c);
                        if (value1.isEmpty()) {
                            value1 = "0";
                        }
                        Utils.logData("Got from getValue for " + matcher.group(3)
                                + matcher.group(4) + " - " + value1);
                    }
                    if (Common.isNumeric(value1)) {
                        bd = new BigDecimal(value1);
                    }

                    if (matcher.group(6) == null) {
                        value2 = matcher.group(7);
                        Utils.logData("Second cell text as it is " + value2);
                    } else {
                        int row2col2[] = getCellRowCol(matcher.group(7), matcher.group(6));
                        value2 = getValue(adapter
                                .fillAndGetSelectedCells(row2col2[0], row2col2[1], row2col2[0],
                                        row2col2[1]).get(0).getText(), c);
                        if (value2.isEmpty()) {
                            value2 = "0";
                        }
                        Utils.logData("Got from getValue for " + matcher.group(6)
                                + matcher.group(7) + " - " + value2);
                    }

                    if (Common.isNumeric(value2)) {
                        bd = bd.multiply(new BigDecimal(value2));
                    }

                    if (matcher.group(9) != null) {

                        String[] vals = matcher.group(9).split(",");
                        for (String v : vals) {
                            v = v.trim();
                            String vv = "0";
                            if (!v.isEmpty()) {
                                Pattern p1 = Pattern.compile("^\\s*([a-zA-z])?(\\d+(?:\\.\\d++)?)"
                                        + "\\s*$");
                                Matcher m2 = p1.matcher(v);
                                if (m2.find()) {

                                    if (m2.group(1) != null && m2.group(2) != null) {
                                        int row1col1[] = getCellRowCol(m2.group(2), m2.group(1));
                                        saveCellRefs(c, row1col1[0], row1col1[1], -1, -1, false);
                                        vv = getValue(adapter
                                                .fillAndGetSelectedCells(row1col1[0], row1col1[1],
                                                        row1col1[0], row1col1[1]).get(0).getText(),
                                                c);
                                        if (vv.isEmpty()) {
                                            vv = "0";
                                        }
                                    } else if (m2.group(2) != null) {
                                        vv = m2.group(2);
                                    } else {
                                        return EXCEPTION_TYPE_ERROR;
                                    }

                                    if (Common.isNumeric(vv)) {
                                        bd = bd.multiply(new BigDecimal(vv));
                                    }
                                } else {
                                    return EXCEPTION_TYPE_ERROR;
                                }
                            }
                        }
                    }

                    Utils.logData("Got multiply as " + bd);
                    value = matcher.group(1) + bd.toPlainString() + matcher.group(10);
                    Utils.logData("Re-evaluated string - " + value);
                }

                p = Pattern.compile(DIVIDE_TWO_PATTERN);
                matcher = p.matcher(value);

                // DIVIDE takes exactly two arguments and divides the first by the second at scale
                // 2, rounding half down. DIVIDE(10,4) gives 2.50, which the final normalisation
                // prints as 2.5, and DIVIDE(10,3) gives 3.33.
                if (matcher.find()) {
                    Utils.logData("Found DIVIDE_TWO_PATTERN " + matcher.group(2));
                    bd = new BigDecimal(0);

                    saveCellRefs(c, matcher, false);

                    String value1, value2;

                    if (matcher.group(3) == null) {
                        value1 = matcher.group(4);
                        Utils.logData("Cell text as it is " + value1);
                    } else {
                        int row1col1[] = getCellRowCol(matcher.group(4), matcher.group(3));
                        value1 = getValue(adapter
                                .fillAndGetSelectedCells(row1col1[0], row1col1[1], row1col1[0],
                                        row1col1[1]).get(0).getText(), c);
                        if (value1.isEmpty()) {
                            value1 = "0";
                        }
                        Utils.logData("Got from getValue for " + matcher.group(3)
                                + matcher.group(4) + " - " + value1);
                    }
                    if (Common.isNumeric(value1)) {
                        bd = new BigDecimal(value1);
                    }

                    if (matcher.group(6) == null) {
                        value2 = matcher.group(7);
                        Utils.logData("Second cell text as it is " + value2);
                    } else {
                        int row2col2[] = getCellRowCol(matcher.group(7), matcher.group(6));
                        value2 = getValue(adapter
                                .fillAndGetSelectedCells(row2col2[0], row2col2[1], row2col2[0],
                                        row2col2[1]).get(0).getText(), c);
                        if (value2.isEmpty()) {
                            value2 = "0";
                        }
                        Utils.logData("Got from getValue for " + matcher.group(6)
                                + matcher.group(7) + " - " + value2);
                    }

                    if (Common.isNumeric(value2)) {
                        bd = bd.divide(new BigDecimal(value2), 2, RoundingMode.HALF_DOWN);
                    }

                    Utils.logData("Got divide as " + bd);
                    // DIVIDE_TWO_PATTERN has no extra-argument group, so the trailing text is
                    // group 9 here.
                    value = matcher.group(1) + bd.toPlainString() + matcher.group(9);
                    Utils.logData("Re-evaluated string - " + value);
                }

                p = Pattern.compile(COUNT_PATTERN);
                matcher = p.matcher(value);

                // COUNT counts the cells in the range whose raw text is non-empty, without
                // evaluating them. Text cells and formula cells therefore count too: A1:A4 holding
                // 5, an empty cell, x and =SUM(1,2) gives 3.
                if (matcher.find()) {

                    Utils.logData("Found COUNT_PATTERN " + matcher.group(2));
                    bd = new BigDecimal(0);

                    saveCellRefs(c, matcher, true);

                    if (matcher.group(3) == null || matcher.group(6) == null) {
                        return EXCEPTION_TYPE_ERROR;
                    }

                    int row1col1[] = getCellRowCol(matcher.group(4), matcher.group(3));
                    int row2col2[] = getCellRowCol(matcher.group(7), matcher.group(6));

                    ArrayList<TableCell> cells = adapter
                            .fillAndGetSelectedCells(row1col1[0], row1col1[1], row2col2[0],
                                    row2col2[1]);

                    int ccount = 0;
                    for (TableCell cell : cells) {
                        if (!cell.getText().isEmpty()) {
                            ccount++;
                        }
                    }

                    value = matcher.group(1) + ccount + matcher.group(9);
                    Utils.logData("Re-evaluated string - " + value);
                }

                p = Pattern.compile(AVERAGE_PATTERN);
                matcher = p.matcher(value);

                // AVERAGE sums the values that pass Common.isNumeric and divides by how many
                // passed. Empty cells are turned into "0" before that test.
                if (matcher.find()) {

                    Utils.logData("Found AVERAGE_PATTERN " + matcher.group(2));
                    bd = new BigDecimal(0);

                    saveCellRefs(c, matcher, true);

                    if (matcher.group(3) == null || matcher.group(6) == null) {
                        return EXCEPTION_TYPE_ERROR;
                    }

                    int row1col1[] = getCellRowCol(matcher.group(4), matcher.group(3));
                    int row2col2[] = getCellRowCol(matcher.group(7), matcher.group(6));

                    ArrayList<TableCell> cells = adapter
                            .fillAndGetSelectedCells(row1col1[0], row1col1[1], row2col2[0],
                                    row2col2[1]);

                    int ccount = 0;
                    for (TableCell cell : cells) {
                        newValue = getValue(cell.getText(), c);
                        if (newValue.isEmpty()) {
                            newValue = "0";
                        }

                        Utils.logData("Got value for " + cell.getText() + " - " + newValue);

                        if (Common.isNumeric(newValue)) {
                            ccount++;
                            bd = bd.add(new BigDecimal(newValue));
                        }
                    }

                    // The quotient is taken at scale 2, rounded half down, and trailing zeros are
                    // stripped. Values 1, 2 and 4 give 7 / 3 = 2.33, and values 2 and 4 give 3.00,
                    // which is shown as 3.
                    BigDecimal avg = bd.divide(new BigDecimal(ccount), 2,
                            BigDecimal.ROUND_HALF_DOWN).setScale(2, BigDecimal.ROUND_HALF_DOWN)
                            .stripTrailingZeros();

                    value = matcher.group(1) + avg.toPlainString() + matcher.group(9);
                    Utils.logData("Re-evaluated string - " + value);
                }

                p = Pattern.compile(MAX_PATTERN);
                matcher = p.matcher(value);

                // MAX seeds bd with the first numeric value and replaces it whenever a larger one
                // appears. Empty cells count as 0, so 3, an empty cell and 7 give 7.
                if (matcher.find()) {

                    Utils.logData("Found MAX_PATTERN " + matcher.group(2));
                    bd = new BigDecimal(0);

                    saveCellRefs(c, matcher, true);

                    if (matcher.group(3) == null || matcher.group(6) == null) {
                        return EXCEPTION_TYPE_ERROR;
                    }

                    int row1col1[] = getCellRowCol(matcher.group(4), matcher.group(3));
                    int row2col2[] = getCellRowCol(matcher.group(7), matcher.group(6));

                    ArrayList<TableCell> cells = adapter
                            .fillAndGetSelectedCells(row1col1[0], row1col1[1], row2col2[0],
                                    row2col2[1]);

                    boolean first = true;
                    for (TableCell cell : cells) {
                        newValue = getValue(cell.getText(), c);
                        if (newValue.isEmpty()) {
                            newValue = "0";
                        }

                        Utils.logData("Got value for " + cell.getText() + " - " + newValue);

                        if (Common.isNumeric(newValue)) {
                            if (first || bd.compareTo(new BigDecimal(newValue)) == -1) {
                                first = false;
                                bd = new BigDecimal(newValue);
                            }
                        }
                    }

                    value = matcher.group(1) + bd.toPlainString() + matcher.group(9);
                    Utils.logData("Re-evaluated string - " + value);
                }

                p = Pattern.compile(MIN_PATTERN);
                matcher = p.matcher(value);

                // MIN skips empty cells entirely, so they do not pull the result down to 0. The
                // first numeric value seeds bd and smaller ones replace it, and if no cell is
                // numeric the result stays at its initial 0.
                if (matcher.find()) {

                    Utils.logData("Found MIN_PATTERN " + matcher.group(2));
                    bd = new BigDecimal(0);

                    saveCellRefs(c, matcher, true);

                    if (matcher.group(3) == null || matcher.group(6) == null) {
                        return EXCEPTION_TYPE_ERROR;
                    }

                    int row1col1[] = getCellRowCol(matcher.group(4), matcher.group(3));
                    int row2col2[] = getCellRowCol(matcher.group(7), matcher.group(6));

                    ArrayList<TableCell> cells = adapter
                            .fillAndGetSelectedCells(row1col1[0], row1col1[1], row2col2[0],
                                    row2col2[1]);

                    boolean first = true;
                    for (TableCell cell : cells) {
                        newValue = getValue(cell.getText(), c);
                        if (newValue.isEmpty()) {
                            continue;
                        }

                        Utils.logData("Got value for " + cell.getText() + " - " + newValue);

                        if (Common.isNumeric(newValue)) {
                            if (first) {
                                first = false;
                                bd = new BigDecimal(newValue);
                            } else {
                                if (bd.compareTo(new BigDecimal(newValue)) == 1) {
                                    bd = new BigDecimal(newValue);
                                }
                            }
                        }
                    }

                    value = matcher.group(1) + bd.toPlainString() + matcher.group(9);
                    Utils.logData("Re-evaluated string - " + value);
                }

                p = Pattern.compile(PERCENT_PATTERN);
                matcher = p.matcher(value);

                // PERCENTAGE multiplies the sum of the numeric cells by 100, then divides by the
                // count of those cells times the integer in group 9.
                if (matcher.find()) {

                    Utils.logData("Found PERCENT_PATTERN " + matcher.group(2));
                    bd = new BigDecimal(0);

                    saveCellRefs(c, matcher, true);

                    if (matcher.group(3) == null || matcher.group(6) == null) {
                        return EXCEPTION_TYPE_ERROR;
                    }

                    int row1col1[] = getCellRowCol(matcher.group(4), matcher.group(3));
                    int row2col2[] = getCellRowCol(matcher.group(7), matcher.group(6));

                    ArrayList<TableCell> cells = adapter
                            .fillAndGetSelectedCells(row1col1[0], row1col1[1], row2col2[0],
                                    row2col2[1]);

                    int ccount = 0;
                    for (TableCell cell : cells) {
                        newValue = getValue(cell.getText(), c);
                        if (newValue.isEmpty()) {
                            newValue = "0";
                        }

                        Utils.logData("Got value for " + cell.getText() + " - " + newValue);

                        if (Common.isNumeric(newValue)) {
                            ccount++;
                            bd = bd.add(new BigDecimal(newValue));
                        }
                    }

                    int denomP = Integer.parseInt(matcher.group(9));

                    // For example, cells 5, 10 and 15 with divisor 20 give 30 x 100 = 3000,
                    // divided by 3 x 20 = 60, which is 50.00 and is printed as 50.
                    BigDecimal percent = bd.multiply(new BigDecimal(100)).divide(
                            new BigDecimal(ccount * denomP), 2, BigDecimal.ROUND_HALF_DOWN).setScale(
                            2, BigDecimal.ROUND_HALF_DOWN).stripTrailingZeros();

                    value = matcher.group(1) + percent.toPlainString() + matcher.group(10);
                    Utils.logData("Re-evaluated string - " + value);
                }

            } catch (FormulaException e) {
                // FormulaException comes from saveCellRefs when a self-reference or cycle is
                // found, and it carries the marker to return.
                Utils.logData(e);
                return e.getType();
            } catch (Exception e) {
                // Any other failure becomes the generic error marker. This covers a number that
                // does not parse, an empty adapter result and arithmetic that BigDecimal refuses.
                Utils.logData(e);
                return EXCEPTION_TYPE_ERROR;
            }
        }

        // The fully reduced text must now be a single number. It is rounded to 2 places half down
        // and its trailing zeros are removed, and toPlainString keeps it out of exponent form, so
        // 100 prints as "100" rather than "1E+2". Leftover text such as "14abc" fails to parse and
        // gives the generic marker.
        try {
            newValue = new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_DOWN)
                    .stripTrailingZeros().toPlainString();
        } catch (Exception e) {
            Utils.logData(e);
            newValue = EXCEPTION_TYPE_ERROR;
        }

        return newValue;
    }

    /**
     * Only the leading = decides; the text need not contain a known function.
     */
    private boolean couldBeFormula(String value) {
        return value.startsWith("=");
    }

    /**
     * Undoes what saveCellRefs recorded for formula cell c. It removes c from the reverse list of
     * each cell c read, drops any list left empty and deletes c's forward entry.
     */
    private void clearRelsForFormulaCell(CellRef c) {
        Utils.logData("Removing all cellrefs for " + Common.getTableCellName(c.row, c.col));
        if (c == null) {
            return;
        }

        if (cellRels2.containsKey(c)) {
            for (CellRef ref : cellRels2.get(c)) {

                if (cellRels1.containsKey(ref)) {
                    ArrayList<CellRef> list = cellRels1.get(ref);
                    list.remove(c);
                    if (list.isEmpty()) {
                        cellRels1.remove(ref);
                    }
                }
            }
            cellRels2.remove(c);
        }
    }

    /**
     * Records the cell names in the first two arguments of a matched call as cells read by c, then
     * checks the whole forward map for cycles. With wholeRange and two cell names, every cell in
     * the rectangle is recorded; otherwise only the named cells are. Literal arguments add
     * nothing, and a call without cell names returns before the maps are touched.
     */
    private void saveCellRefs(CellRef c, final Matcher matcher, boolean wholeRange)
            throws FormulaException {
        boolean r1 = false, r2 = false;

        int x1 = 0, y1 = 0, x2 = 0, y2 = 0;

        if (matcher.group(3) != null) {
            r1 = true;
            int row1col1[] = getCellRowCol(matcher.group(4), matcher.group(3));
            x1 = row1col1[0];
            y1 = row1col1[1];
        }

        if (matcher.group(6) != null) {
            r2 = true;
            int row2col2[] = getCellRowCol(matcher.group(7), matcher.group(6));
            x2 = row2col2[0];
            y2 = row2col2[1];
        }

        ArrayList<CellRef> refs = new ArrayList<>();

        if (!r1 && !r2) {
            return;
        } else {
            if (wholeRange && r1 && r2) {
                refs = getRefsForSelectedCells(x1, y1, x2, y2);
            } else {
                if (r1) {
                    for (CellRef ref : getRefsForSelectedCells(x1, y1, x1, y1)) {
                        refs.add(ref);
                    }
                }

                if (r2) {
                    for (CellRef ref : getRefsForSelectedCells(x2, y2, x2, y2)) {
                        refs.add(ref);
                    }
                }
            }

            // Identity comparison works because c and the refs both come from cellRefData. This
            // catches a formula that names its own cell, a one-cell loop that the size check in
            // CheckScc does not flag.
            for (CellRef item : refs) {
                if (item == c) {
                    throw new FormulaException(EXCEPTION_TYPE_INFILOOP);
                }
            }

            // An existing forward list is extended, so references from nested evaluations for the
            // same c accumulate until the next clearRelsForFormulaCell.
            if (cellRels2.containsKey(c)) {
                for (CellRef ref : refs) {
                    Utils.logData("Added to cellRels2 for " + Common.getTableCellName(c.row, c.col)
                            + " - " + Common.getTableCellName(ref.row, ref.col));
                    cellRels2.get(c).add(ref);
                }
            } else {
                cellRels2.put(c, refs);
                for (CellRef ref : refs) {
                    Utils.logData("Added to cellRels2 for " + Common.getTableCellName(c.row, c.col)
                            + " - " + Common.getTableCellName(ref.row, ref.col));
                }
            }

            // Reverse entries skip c when it is already present, which keeps each dependent listed
            // once per referenced cell.
            for (CellRef ref : refs) {
                if (cellRels1.containsKey(ref)) {
                    ArrayList<CellRef> refs1 = cellRels1.get(ref);
                    if (!refs1.contains(c)) {
                        refs1.add(c);
                    }
                } else {
                    ArrayList<CellRef> list = new ArrayList<>();
                    list.add(c);
                    cellRels1.put(ref, list);
                }

                Utils.logData("Added to cellRels1 for " + Common.getTableCellName(ref.row, ref.col)
                        + " - " + Common.getTableCellName(c.row, c.col));
            }

            // Runs after both maps have been updated and checks the whole forward map, not only
            // the refs just added.
            CheckScc(cellRels2);
        }
    }

    /**
     * Coordinate form used for the extra arguments of SUM, MINUS and MULTIPLY. A negative row or
     * column marks that corner as absent, as in the calls with -1, -1 above.
     */
    private void saveCellRefs(CellRef c, int x1, int y1, int x2, int y2, boolean wholeRange)
            throws FormulaException {
        boolean r1 = false;
        boolean r2 = false;

        if (x1 >= 0 && y1 >= 0) {
            r1 = true;
        }

        if (x2 >= 0 && y2 >= 0) {
            r2 = true;
        }

        ArrayList<CellRef> refs = new ArrayList<>();

        if (!r1 && !r2) {
            return;
        } else {
            if (wholeRange && r1 && r2) {
                refs = getRefsForSelectedCells(x1, y1, x2, y2);
            } else {
                if (r1) {
                    refs = getRefsForSelectedCells(x1, y1, x1, y1);
                }

                if (r2) {
                    refs = getRefsForSelectedCells(x2, y2, x2, y2);
                }
            }

            for (CellRef item : refs) {
                if (item == c) {
                    throw new FormulaException(EXCEPTION_TYPE_INFILOOP);
                }
            }

            if (!cellRels2.containsKey(c)) {
                cellRels2.put(c, new ArrayList<CellRef>());
            }

            for (CellRef ref : refs) {
                Utils.logData("Added to cellRels2 for " + c.row + "," + c.col + " - " + ref.row
                        + "," + ref.col);
                cellRels2.get(c).add(ref);
            }

            for (CellRef ref : refs) {
                if (cellRels1.containsKey(ref)) {
                    ArrayList<CellRef> refs1 = cellRels1.get(ref);
                    if (!refs1.contains(c)) {
                        refs1.add(c);
                    }
                } else {
                    ArrayList<CellRef> list = new ArrayList<>();
                    list.add(c);
                    cellRels1.put(ref, list);
                }

                Utils.logData("Added to cellRels1 for " + ref.row + "," + ref.col + " - " + c.row
                        + "," + c.col);
            }

            CheckScc(cellRels2);
        }
    }

    /**
     * Returns every cell whose formula depends on c, directly or through other formulas, or null
     * when nothing reads c. With A1 reading B1 and C1 reading A1, asking for B1 gives [A1, C1].
     */
    public ArrayList<CellRef> getDependentCellRefs(CellRef c) {
        return getDependentCellRefs(c, new ArrayList<CellRef>());
    }

    /**
     * l collects the cells already visited, so shared or circular dependencies are not walked
     * twice. The result can still hold a cell more than once when two paths reach it.
     */
    private ArrayList<CellRef> getDependentCellRefs(CellRef c, ArrayList<CellRef> l) {
        ArrayList<CellRef> list = new ArrayList<>();

        l.add(c);
        if (cellRels1.containsKey(c)) {
            list.addAll(cellRels1.get(c));

            for (CellRef ref : cellRels1.get(c)) {
                if (!l.contains(ref)) {
                    l.add(ref);
                    ArrayList<CellRef> list2 = getDependentCellRefs(ref, l);
                    if (list2 != null) {
                        list.addAll(list2);
                    }
                }
            }

            return list;
        } else {
            // A cell with no dependents returns null rather than an empty list, and the recursive
            // caller checks for that.
            return null;
        }
    }

    /**
     * Returns the CellRefs of every cell in the rectangle between two corners, row by row,
     * accepting the corners in either order. Corners (2,3) and (0,1) give rows 0 to 2 by columns 1
     * to 3, nine refs. Missing CellRefs are created and stored in cellRefData, so the returned
     * objects are the shared ones.
     */
    public ArrayList<CellRef> getRefsForSelectedCells(int x1, int y1, int x2, int y2) {
        ArrayList<CellRef> refs = new ArrayList<>();

        if (x1 > x2) {
            int temp = x2;
            x2 = x1;
            x1 = temp;
        }

        if (y1 > y2) {
            int temp = y2;
            y2 = y1;
            y1 = temp;
        }

        for (int row = x1; row <= x2; row++) {
            for (int col = y1; col <= y2; col++) {

                if (cellRefData.get(row, col) == null) {
                    Utils.logData("Adding to cellref for selected " + row + ", " + col);
                    CellRef ref = new CellRef(row, col);
                    cellRefData.setData(row, col, ref);
                }

                refs.add(cellRefData.get(row, col));
            }
        }

        return refs;
    }

    /**
     * Builds formula text from a type code and argument strings; FORMULA_PERCENT_ALL with "A1",
     * "A5" and "10" gives "=PERCENTAGE(A1:A5,10)". Only that type uses arg3, and an unknown code
     * gives "".
     */
    public String getFormulaString(byte formulaType, String arg1, String arg2, String arg3) {
        String fString = "";

        switch (formulaType) {
            case FORMULA_SUM_ALL:
                fString = "=SUM(" + arg1 + ":" + arg2 + ")";
                break;
            case FORMULA_SUM_TWO:
                fString = "=SUM(" + arg1 + "," + arg2 + ")";
                break;
            case FORMULA_MINUS_TWO:
                fString = "=MINUS(" + arg1 + "," + arg2 + ")";
                break;
            case FORMULA_MULTIPLY_TWO:
                fString = "=MULTIPLY(" + arg1 + "," + arg2 + ")";
                break;
            case FORMULA_DIVIDE_TWO:
                fString = "=DIVIDE(" + arg1 + "," + arg2 + ")";
                break;
            case FORMULA_COUNT_ALL:
                fString = "=COUNT(" + arg1 + ":" + arg2 + ")";
                break;
            case FORMULA_AVERAGE_ALL:
                fString = "=AVERAGE(" + arg1 + ":" + arg2 + ")";
                break;
            case FORMULA_MAX_ALL:
                fString = "=MAX(" + arg1 + ":" + arg2 + ")";
                break;
            case FORMULA_MIN_ALL:
                fString = "=MIN(" + arg1 + ":" + arg2 + ")";
                break;
            case FORMULA_PERCENT_ALL:
                fString = "=PERCENTAGE(" + arg1 + ":" + arg2 + "," + arg3 + ")";
                break;
            default:
                break;
        }

        return fString;
    }

    /**
     * Rewrites the references in a formula cell after a column is inserted at index col, moving
     * each reference at or right of col one column to the right. Text that is not a supported
     * formula is left untouched. Otherwise the cell is changed in place, its stored text also
     * loses its whitespace, and the same object is returned.
     */
    public TableCell fixFormulaForColAddition(TableCell cell, int col) {
        String text = cell.getText();

        if (!text.startsWith("=")) {
            return cell;
        }

        text = text.replaceAll("\\s", "");

        if (text.matches(FORMULA_PATTERN)) {

            Pattern p = Pattern.compile(CELL_PATTERN);
            Matcher matcher = p.matcher(text);

            // Maps each distinct reference to its new name, so the new name is computed once even
            // when the reference appears several times.
            HashMap<String, String> h = new HashMap<>();
            while (matcher.find()) {
                String s = matcher.group(0);

                if (h.containsKey(s)) {
                    continue;
                }

                int row1col1[] = getCellRowCol(matcher.group(2), matcher.group(1));

                // For example, inserting at col 1 turns B1 into C1 and leaves A1 alone. With
                // "=SUM(B1,C1)" the single-pass replacement below yields "=SUM(C1,D1)", whereas
                // replacing one name at a time would give "=SUM(D1,D1)".
                if (col <= row1col1[1]) {
                    row1col1[1]++;
                }

                String s1 = rowColToString(row1col1[0], row1col1[1]);

                h.put(s, s1);
            }

            // Replace every reference in one pass so a shifted name is not shifted again
            matcher.reset();
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                matcher.appendReplacement(sb, h.get(matcher.group(0)));
            }
            matcher.appendTail(sb);
            text = sb.toString();

            cell.setText(text);
        }

        return cell;
    }

    /**
     * Works like column insertion, for a row inserted at index row: references at or below row
     * move down one, so inserting at row 2 turns A3 into A4.
     */
    public TableCell fixFormulaForRowAddition(TableCell cell, int row) {
        String text = cell.getText();

        if (!text.startsWith("=")) {
            return cell;
        }

        text = text.replaceAll("\\s", "");

        if (text.matches(FORMULA_PATTERN)) {

            Pattern p = Pattern.compile(CELL_PATTERN);
            Matcher matcher = p.matcher(text);

            HashMap<String, String> h = new HashMap<>();
            while (matcher.find()) {
                String s = matcher.group(0);

                if (h.containsKey(s)) {
                    continue;
                }

                int row1col1[] = getCellRowCol(matcher.group(2), matcher.group(1));

                if (row <= row1col1[0]) {
                    row1col1[0]++;
                }

                String s1 = rowColToString(row1col1[0], row1col1[1]);

                h.put(s, s1);
            }

            // Replace every reference in one pass so a shifted name is not shifted again
            matcher.reset();
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                matcher.appendReplacement(sb, h.get(matcher.group(0)));
            }
            matcher.appendTail(sb);
            text = sb.toString();

            cell.setText(text);
        }

        return cell;
    }

    /**
     * For column removal, references strictly right of col move one column left, so removing col 1
     * turns C1 into B1. References to the removed column itself keep their name.
     */
    public TableCell fixFormulaForColRemoval(TableCell cell, int col) {
        String text = cell.getText();

        if (!text.startsWith("=")) {
            return cell;
        }

        text = text.replaceAll("\\s", "");

        if (text.matches(FORMULA_PATTERN)) {
            Pattern p = Pattern.compile(CELL_PATTERN);
            Matcher matcher = p.matcher(text);

            HashMap<String, String> h = new HashMap<>();
            while (matcher.find()) {
                String s = matcher.group(0);

                if (h.containsKey(s)) {
                    continue;
                }

                int row1col1[] = getCellRowCol(matcher.group(2), matcher.group(1));

                if (col < row1col1[1]) {
                    row1col1[1]--;
                }

                String s1 = rowColToString(row1col1[0], row1col1[1]);

                h.put(s, s1);
            }

            // Replace every reference in one pass so a shifted name is not shifted again
            matcher.reset();
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                matcher.appendReplacement(sb, h.get(matcher.group(0)));
            }
            matcher.appendTail(sb);
            text = sb.toString();

            cell.setText(text);
        }

        return cell;
    }

    /**
     * For row removal, references strictly below row move up one, so removing row 0 turns A3 into
     * A2. References in the removed row itself keep their name.
     */
    public TableCell fixFormulaForRowRemoval(TableCell cell, int row) {
        String text = cell.getText();

        if (!text.startsWith("=")) {
            return cell;
        }

        text = text.replaceAll("\\s", "");

        if (text.matches(FORMULA_PATTERN)) {

            Pattern p = Pattern.compile(CELL_PATTERN);
            Matcher matcher = p.matcher(text);

            HashMap<String, String> h = new HashMap<>();
            while (matcher.find()) {
                String s = matcher.group(0);

                if (h.containsKey(s)) {
                    continue;
                }

                int row1col1[] = getCellRowCol(matcher.group(2), matcher.group(1));

                if (row < row1col1[0]) {
                    row1col1[0]--;
                }

                String s1 = rowColToString(row1col1[0], row1col1[1]);

                h.put(s, s1);
            }

            // Replace every reference in one pass so a shifted name is not shifted again
            matcher.reset();
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                matcher.appendReplacement(sb, h.get(matcher.group(0)));
            }
            matcher.appendTail(sb);
            text = sb.toString();

            cell.setText(text);
        }

        return cell;
    }

    // Builds a graph of cell dependencies and fails when any cycle exists
    private void CheckScc(HashMap<CellRef, ArrayList<CellRef>> data) throws FormulaException {
        HashMap<CellRef, Integer> ids = new HashMap<>();

        for (HashMap.Entry<CellRef, ArrayList<CellRef>> entry : data.entrySet()) {
            CellRef cell = entry.getKey();
            // Each distinct cell gets its own node number, in the order it is first seen.
            // The array size follows the number of distinct cells.
            if (!ids.containsKey(cell)) {
                ids.put(cell, ids.size());
            }

            ArrayList<CellRef> refs = entry.getValue();
            for (CellRef ref : refs) {
                if (!ids.containsKey(ref)) {
                    ids.put(ref, ids.size());
                }
            }
        }

        int count = ids.size();
        List<Integer>[] graph = new List[count];
        for (int i = 0; i < count; i++) {
            graph[i] = new ArrayList<>();
        }

        // Adds one edge from each formula cell to each cell it reads. Repeated entries in a
        // forward list become repeated edges.
        for (HashMap.Entry<CellRef, ArrayList<CellRef>> entry : data.entrySet()) {
            CellRef cell = entry.getKey();
            int id = ids.get(cell);

            ArrayList<CellRef> refs = entry.getValue();
            for (CellRef ref : refs) {
                int id2 = ids.get(ref);
                graph[id].add(id2);
            }
        }

        // Scc.scc groups the node indices into components. Any component with two or more cells
        // means formulas read each other in a loop, such as A1 reading B1 while B1 reads A1.
        List<List<Integer>> comps = Scc.scc(graph);

        for (List<Integer> list : comps) {
            if (list.size() > 1) {
                throw new FormulaException(EXCEPTION_TYPE_INFILOOP);
            }
        }
    }

    /**
     * Converts a row-number string and a column letter into zero-based {row, column}, so ("3",
     * "B") gives {2, 1}. A row of 0 would become -1 and is clamped to 0, so A0 and A1 name the
     * same cell.
     */
    private int[] getCellRowCol(String row, String col) {
        int rownum = Integer.parseInt(row);
        rownum--;

        if (rownum < 1) {
            rownum = 0;
        }

        String colchar = col.toLowerCase(Locale.getDefault());
        // 'a' is 97, so a gives 0, b gives 1 and z gives 25.
        int colnum = colchar.charAt(0) - 97;

        return new int[]{rownum, colnum};
    }

    /**
     * Reverse of getCellRowCol for the shifting methods. It passes the one-based column number to
     * Common.intToChar and appends the one-based row, so row index 2 ends the name with "3".
     */
    private String rowColToString(int rownum, int colnum) {
        String col = Common.intToChar(colnum + 1);
        return col + (rownum + 1);
    }

    /**
     * Logs both relation maps for debugging, one line per key that lists the cells it maps to.
     */
    public void printAllCellRefs() {
        Utils.logData("Printing all cell refs");
        for (HashMap.Entry<CellRef, ArrayList<CellRef>> entry : cellRels1.entrySet()) {
            CellRef cell = entry.getKey();

            String s = Common.getTableCellName(cell.row, cell.col) + " -> ";

            ArrayList<CellRef> refs = entry.getValue();

            for (CellRef ref : refs) {
                s += Common.getTableCellName(ref.row, ref.col) + ", ";
            }

            Utils.logData("CellRels1: " + s);
        }

        for (HashMap.Entry<CellRef, ArrayList<CellRef>> entry : cellRels2.entrySet()) {
            CellRef cell = entry.getKey();

            String s = Common.getTableCellName(cell.row, cell.col) + " -> ";

            ArrayList<CellRef> refs = entry.getValue();

            for (CellRef ref : refs) {
                s += Common.getTableCellName(ref.row, ref.col) + ", ";
            }

            Utils.logData("CellRels2: " + s);
        }
    }

    /**
     * Reports whether a supported call with already-plain arguments appears anywhere in str. No
     * leading = is needed, and a call with nested calls inside matches only through its innermost
     * call.
     */
    public static boolean isFormula(String str) {

        return str.matches(SUM_TWO_PATTERN) || str.matches(SUM_ALL_PATTERN) || str
                .matches(MINUS_PATTERN) || str.matches(MULTIPLY_TWO_PATTERN) || str
                .matches(DIVIDE_TWO_PATTERN) || str.matches(COUNT_PATTERN) || str
                .matches(AVERAGE_PATTERN) || str.matches(MAX_PATTERN) || str
                .matches(MIN_PATTERN) || str.matches(PERCENT_PATTERN);
    }

    /**
     * Carries one of the marker strings out of saveCellRefs and CheckScc to the catch in getValue,
     * which returns getType() as the cell's result.
     */
    private class FormulaException extends Exception {
        private static final long serialVersionUID = 1;
        private String type = "";

        public FormulaException(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
