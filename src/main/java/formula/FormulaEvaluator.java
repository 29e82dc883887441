/*
 * Turns cell text into display values, tracks which cells read which, and shifts cell names in
 * formulas when rows or columns are inserted or removed. setCellValue drops the cell's old
 * outgoing links, strips whitespace and resets the shared depth counter. evaluateText then keeps
 * replacing the rightmost match of each supported call with its number, evaluating referenced
 * cells' text recursively. Before computing a call, registerRange and addRelation link its cell
 * arguments in precedents and dependents, reject self-reads and take back links that close a loop.
 * Both maps and those checks rely on cellRefs holding one CellRef per cell. getDependents walks
 * the dependents map transitively.
 */
package formula;

import app.spreadsheet.Cell;
import app.spreadsheet.CellRef;
import app.spreadsheet.SpreadsheetAdapter;
import com.zenratro.secnotes.utils.AppLog;
import com.zenratro.secnotes.utils.AppUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormulaEvaluator {
    /**
     * Result text when the depth limit in evaluateText is passed. It is also the message of the
     * FormulaException thrown for a formula that reads its own cell or closes a loop of cells.
     */
    private static String infiniteErrorText = "#∞-ERROR";
    /**
     * Result text for a call whose range ends are not cell references, an extra argument that is
     * neither a number nor a cell name, any exception while computing, or a final formula that is
     * not a single number.
     */
    private static String errorText = "#ERROR";
    /**
     * Shared by every instance and reset to 0 only by setCellValue. Each resolveValue call and
     * each rewrite pass adds one, and past 50 evaluation stops with the infinite-loop text. A
     * resolveValue call gives its steps back when it returns, so the limit bounds nesting, not
     * the number of cells in a range.
     */
    public static int recursionDepth;
    /**
     * Index i names the formula that buildFunctionFormula builds for code i. "SUM-RANGE" at 0 is
     * the colon form SUM(A1:B2), and "SUM" at 1 is the comma form SUM(A1,B2).
     */
    public static final String[] functionNames = new String[]{"SUM-RANGE", "SUM", "MINUS", "MULTIPLY", "DIVIDE", "COUNT", "AVERAGE", "MAX", "MIN", "PERCENTAGE"};
    /**
     * Source of cell text during evaluation. It is queried with the zero-based row and column
     * pairs produced by parseCellAddress.
     */
    public SpreadsheetAdapter sheet;
    /**
     * Holds one CellRef per row and column, created on first use by getCellRefsInRange and
     * setCellValue. The self-reference checks compare with ==, and both relation maps key on these
     * objects, so any CellRef used with them has to come from this table.
     */
    CellRefTable<CellRef> cellRefs = new CellRefTable<>();
    /**
     * Only text that starts with "=" followed directly by a function name, in any case, is
     * rewritten by the insert and remove methods. Whitespace is stripped before the test, so "=
     * sum (A1:A3)" qualifies.
     */
    private String containsFormulaPattern = "(?i)^=(?:SUM|MINUS|MULTIPLY|DIVIDE|COUNT|AVERAGE|MAX|MIN|PERCENTAGE).*";
    // cell -> cells whose formulas refer to it
    private HashMap<CellRef, ArrayList<CellRef>> dependents;
    // cell -> cells its formula refers to
    private HashMap<CellRef, ArrayList<CellRef>> precedents;

    /**
     * Starts with no relations. Nothing is evaluated or linked until setCellValue is called for a
     * cell.
     */
    public FormulaEvaluator(SpreadsheetAdapter sheet) {
        this.sheet = sheet;
        this.dependents = new HashMap<>();
        this.precedents = new HashMap<>();
    }

    /**
     * Returns true when any of the ten call shapes appears anywhere in text; no leading "=" is
     * needed. The patterns are the same as the loop test in evaluateText, so true means at least
     * one rewrite pass would run. SUM, MINUS and MULTIPLY take two or more comma arguments and
     * DIVIDE exactly two, each a number or a letter plus row number. SUM, COUNT, AVERAGE, MAX and
     * MIN take a colon range, and PERCENTAGE takes a range plus a whole number. Arguments must
     * already be plain, so "SUM(MAX(A1:A3),2)" is found through its inner MAX, not its SUM.
     */
    public static boolean containsFunction(String text) {
        return text.matches("(?i)^(.*)(SUM\\(\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*,\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*((?:,\\s*(?:[a-zA-z])?(?:\\d+(?:\\.\\d++)?)\\s*)+)?\\))\\s*(.*)") || text
                .matches("(?i)^(.*)(SUM\\(\\s*([a-zA-z])?(\\d+(\\s)?)\\s*:\\s*([a-zA-z])?(\\d+(\\s)?)\\s*\\))\\s*(.*)") || text
                .matches("(?i)^(.*)(MINUS\\(\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*,\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*((?:,\\s*(?:[a-zA-z])?(?:\\d+(?:\\.\\d++)?)\\s*)+)?\\))\\s*(.*)") || text
                .matches("(?i)^(.*)(MULTIPLY\\(\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*,\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*((?:,\\s*(?:[a-zA-z])?(?:\\d+(?:\\.\\d++)?)\\s*)+)?\\))\\s*(.*)") || text
                .matches("(?i)^(.*)(DIVIDE\\(\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*,\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*\\))\\s*(.*)") || text
                .matches("(?i)^(.*)(COUNT\\(\\s*([a-zA-z])?(\\d+(\\s)?)\\s*:\\s*([a-zA-z])?(\\d+(\\s)?)\\s*\\))\\s*(.*)") || text
                .matches("(?i)^(.*)(AVERAGE\\(\\s*([a-zA-z])?(\\d+(\\s)?)\\s*:\\s*([a-zA-z])?(\\d+(\\s)?)\\s*\\))\\s*(.*)") || text
                .matches("(?i)^(.*)(MAX\\(\\s*([a-zA-z])?(\\d+(\\s)?)\\s*:\\s*([a-zA-z])?(\\d+(\\s)?)\\s*\\))\\s*(.*)") || text
                .matches("(?i)^(.*)(MIN\\(\\s*([a-zA-z])?(\\d+(\\s)?)\\s*:\\s*([a-zA-z])?(\\d+(\\s)?)\\s*\\))\\s*(.*)") || text
                .matches("(?i)^(.*)(PERCENTAGE\\(\\s*([a-zA-z])?(\\d+(\\s)?)\\s*:\\s*([a-zA-z])?(\\d+(\\s)?)\\s*,\\s*(\\d+)\\s*\\))\\s*(.*)");
    }

    /**
     * Carries the display text for a failed link. The constructor passes nothing to Exception, so
     * getMessage() returns null; callers read errorMessage(), which evaluateText returns as the
     * cell's result.
     */
    private class FormulaException extends Exception {
        private String message;

        public FormulaException(String message) {
            this.message = message;
        }

        public String errorMessage() {
            return this.message;
        }
    }

    /**
     * Builds an index graph from relations and throws when GraphUtils.findCycles reports a loop
     * through two or more cells. Each cell maps to row * 26 + col, which gives every cell its own
     * index only while columns stay below 26, the span of the one-letter column names
     * parseCellAddress reads. For example, C2 is row 1, column 2, index 28.
     */
    private void checkForCycles(HashMap<CellRef, ArrayList<CellRef>> relations) throws FormulaException {
        // cells are indexed as row * 26 + col for the cycle search
        int maxIndex = 0;
        for (Map.Entry<CellRef, ArrayList<CellRef>> entry : relations.entrySet()) {
            int keyIndex = entry.getKey().row * 26 + entry.getKey().col;
            if (keyIndex > maxIndex) {
                maxIndex = keyIndex;
            }
            for (CellRef ref : entry.getValue()) {
                int refIndex = ref.row * 26 + ref.col;
                if (refIndex > maxIndex) {
                    maxIndex = refIndex;
                }
            }
        }

        // The array is sized by the largest index, not by the number of cells. If the highest cell
        // is row 9, column 3, that is index 237, so 238 lists are made, most of them empty.
        int size = maxIndex + 1;
        List[] adjacency = new List[size];
        for (int index = 0; index < size; index++) {
            adjacency[index] = new ArrayList<Integer>();
        }

        // Edges run from a formula cell to each cell it reads, the direction of the precedents map
        // passed in by addRelation and registerRange.
        for (Map.Entry<CellRef, ArrayList<CellRef>> entry : relations.entrySet()) {
            int keyIndex = entry.getKey().row * 26 + entry.getKey().col;
            for (CellRef ref : entry.getValue()) {
                adjacency[keyIndex].add(Integer.valueOf(ref.row * 26 + ref.col));
            }
        }

        // A one-element cycle is ignored here. A cell naming itself never reaches the graph,
        // because addRelation and registerRange throw on the == check first.
        for (List<Integer> cycle : GraphUtils.findCycles(adjacency)) {
            if (cycle.size() > 1) {
                throw new FormulaException(infiniteErrorText);
            }
        }
    }

    /**
     * Drops only the outgoing links of cellRef: it is removed from each precedent's dependents
     * list, and its own precedents entry is deleted. Entries where cellRef is read by other cells
     * stay, so after a cell is rewritten, getDependents still finds the formulas that read it.
     */
    private void removeCellRefs(CellRef cellRef) {
        AppLog.addLogMessage("Removing all cellrefs for " + AppUtils.cellName(cellRef.row, cellRef.col));
        if (this.precedents.containsKey(cellRef)) {
            for (CellRef precedent : this.precedents.get(cellRef)) {
                if (this.dependents.containsKey(precedent)) {
                    ArrayList<CellRef> refs = this.dependents.get(precedent);
                    // remove(Object) deletes one occurrence. Dependents lists hold each cell at
                    // most once, because additions check contains first. So one removal clears the
                    // link, and a precedent listed twice just finds nothing to remove on its
                    // second visit.
                    refs.remove(cellRef);
                    // Empty lists are deleted so that a dependents key always means at least one
                    // reader. collectDependents relies on that when it returns null.
                    if (refs.isEmpty()) {
                        this.dependents.remove(precedent);
                    }
                }
            }

            this.precedents.remove(cellRef);
        }
    }

    /**
     * Turns a row number and a column letter into zero-based {row, col}. Example: ("3","B") gives
     * {2,1} and ("1","a") gives {0,0}. Row text "0" gives -1 and is clamped to 0, the same as "1".
     * Only the first character of columnText is read. Non-digit row text throws
     * NumberFormatException, which evaluateText turns into errorText.
     */
    private int[] parseCellAddress(String rowText, String columnText) {
        int row = Integer.parseInt(rowText) - 1;
        return new int[]{row < 1 ? 0 : row, columnText.toLowerCase(Locale.ROOT).charAt(0) - 97};
    }

    /**
     * Depth-first walk over dependents. The visited list is shared by every level, so each cell is
     * expanded once and a loop of cells still ends. It returns null when cellRef has no dependents
     * entry, and null results from deeper levels are skipped. Each level adds its whole direct
     * list before recursing, so a cell reached along two paths appears twice. Example: if B and C
     * read A and C also reads B, the result for A is [B, C, C].
     */
    private ArrayList<CellRef> collectDependents(CellRef cellRef, ArrayList<CellRef> visited) {
        ArrayList<CellRef> result = new ArrayList<>();
        visited.add(cellRef);
        if (this.dependents.containsKey(cellRef)) {
            result.addAll(this.dependents.get(cellRef));
            for (CellRef dependent : this.dependents.get(cellRef)) {
                // Cells already walked, including those reached through another branch, are not
                // expanded again; this is what stops a walk around a loop.
                if (!visited.contains(dependent)) {
                    visited.add(dependent);
                    ArrayList<CellRef> nested = this.collectDependents(dependent, visited);
                    if (nested != null) {
                        result.addAll(nested);
                    }
                }
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * The finally block restores the counter even on early returns and exceptions inside
     * evaluateText. The lock is this instance's monitor and is reentrant, so the recursive calls
     * through evaluateText do not block themselves. The counter it guards, however, is static.
     */
    private synchronized String resolveValue(String text, CellRef cellRef) {
        int depth = recursionDepth;
        try {
            return evaluateText(text, cellRef);
        } finally {
            recursionDepth = depth;
        }
    }

    /**
     * Returns "" for null or empty text, and returns text that does not start with "=" exactly as
     * given, without trimming. Any other text is evaluated as a formula. Only the top-level text
     * has its whitespace removed, by setCellValue. Text read from referenced cells arrives here as
     * stored.
     */
    private synchronized String evaluateText(String text, CellRef cellRef) {
        String formula = text;
        AppLog.addLogMessage("Getting value for " + text);
        int depth = recursionDepth;
        // The test comes before the increment, so a call entered at depth 51 returns without
        // evaluating anything.
        if (depth > 50) {
            return infiniteErrorText;
        }
        recursionDepth = depth + 1;
        if (text != null && !text.equals("")) {
            if (text.startsWith("=")) {
                if (text.startsWith("=")) {
                    // replaceFirst treats "=" as a regex, which matches the literal sign. Only the
                    // leading sign goes; any later "=" stays and makes the final parse fail.
                    formula = text.replaceFirst("=", "");
                }
                AppLog.addLogMessage("Got a formula string");
                new BigDecimal(0);
                // each pass replaces function calls with their computed values until none is left
                while (formula.matches(
                        "(?i)^(.*)(SUM\\(\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*,\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*((?:,\\s*(?:[a-zA-z])?(?:\\d+(?:\\.\\d++)?)\\s*)+)?\\))\\s*(.*)")
                        || formula.matches("(?i)^(.*)(SUM\\(\\s*([a-zA-z])?(\\d+(\\s)?)\\s*:\\s*([a-zA-z])?(\\d+(\\s)?)\\s*\\))\\s*(.*)")
                        || formula.matches(
                        "(?i)^(.*)(MINUS\\(\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*,\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*((?:,\\s*(?:[a-zA-z])?(?:\\d+(?:\\.\\d++)?)\\s*)+)?\\))\\s*(.*)")
                        || formula.matches(
                        "(?i)^(.*)(MULTIPLY\\(\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*,\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*((?:,\\s*(?:[a-zA-z])?(?:\\d+(?:\\.\\d++)?)\\s*)+)?\\))\\s*(.*)")
                        || formula.matches(
                        "(?i)^(.*)(DIVIDE\\(\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*,\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*\\))\\s*(.*)")
                        || formula.matches(
                        "(?i)^(.*)(COUNT\\(\\s*([a-zA-z])?(\\d+(\\s)?)\\s*:\\s*([a-zA-z])?(\\d+(\\s)?)\\s*\\))\\s*(.*)")
                        || formula.matches(
                        "(?i)^(.*)(AVERAGE\\(\\s*([a-zA-z])?(\\d+(\\s)?)\\s*:\\s*([a-zA-z])?(\\d+(\\s)?)\\s*\\))\\s*(.*)")
                        || formula.matches("(?i)^(.*)(MAX\\(\\s*([a-zA-z])?(\\d+(\\s)?)\\s*:\\s*([a-zA-z])?(\\d+(\\s)?)\\s*\\))\\s*(.*)")
                        || formula.matches("(?i)^(.*)(MIN\\(\\s*([a-zA-z])?(\\d+(\\s)?)\\s*:\\s*([a-zA-z])?(\\d+(\\s)?)\\s*\\))\\s*(.*)")
                        || formula.matches(
                        "(?i)^(.*)(PERCENTAGE\\(\\s*([a-zA-z])?(\\d+(\\s)?)\\s*:\\s*([a-zA-z])?(\\d+(\\s)?)\\s*,\\s*(\\d+)\\s*\\))\\s*(.*)")) {
                    // Each pass tries the functions in a fixed order: SUM comma, SUM range, MINUS,
                    // MULTIPLY, DIVIDE, COUNT, AVERAGE, MAX, MIN, PERCENTAGE. Each matcher sees
                    // the text left by the ones before it. So "DIVIDE(SUM(1,2),3)" becomes
                    // "DIVIDE(3,3)" and then "1.00" within a single pass. The greedy group 1 makes
                    // each matcher take the rightmost call of its kind whose arguments are already
                    // plain.
                    AppLog.addLogMessage("Got sum two pattern");
                    // Passes draw on the same budget as nesting. A formula that needs more rewrite
                    // passes than the depth left ends with infiniteErrorText, even if no cells
                    // form a loop.
                    int loopDepth = recursionDepth;
                    if (loopDepth > 50) {
                        AppLog.addLogMessage("Infinite loop in SUM_TWO_PATTERN");
                        return infiniteErrorText;
                    }
                    loopDepth++;
                    recursionDepth = loopDepth;
                    try {
                        // Groups: 1 is the text before the call, 3 and 4 are the first argument's
                        // letter and number, 6 and 7 the second's, 9 is any further ",arg" text
                        // and 10 the text after. Example: in "SUM(A1,2.5,B2)", 3 is "A", 4 is "1",
                        // 6 is null, 7 is "2.5" and 9 is ",B2".
                        Matcher sumTwoMatcher = Pattern.compile(
                                "(?i)^(.*)(SUM\\(\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*,\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*((?:,\\s*(?:[a-zA-z])?(?:\\d+(?:\\.\\d++)?)\\s*)+)?\\))\\s*(.*)")
                                .matcher(formula);
                        if (sumTwoMatcher.find()) {
                            AppLog.addLogMessage("Found SUM_TWO_PATTERN " + sumTwoMatcher.group(2));
                            BigDecimal sum = new BigDecimal(0);
                            // Only the first two arguments are linked here; further cell arguments
                            // are linked one at a time below. Linking happens before any value is
                            // read, so a self-read or loop throws FormulaException before other
                            // cells are evaluated.
                            this.registerRange(cellRef, sumTwoMatcher, false);
                            String firstValue;
                            // A literal argument is used as its own text. A cell argument has its
                            // stored text evaluated again through resolveValue, so a referenced
                            // formula is recomputed for this call.
                            if (sumTwoMatcher.group(3) == null) {
                                firstValue = sumTwoMatcher.group(4);
                                AppLog.addLogMessage("Cell text as it is " + firstValue);
                            } else {
                                int[] address = this.parseCellAddress(sumTwoMatcher.group(4), sumTwoMatcher.group(3));
                                int row = address[0];
                                int col = address[1];
                                // Asking for a one-cell range returns that cell. If the adapter
                                // returns an empty list, get(0) throws, and the catch below turns
                                // that into errorText.
                                firstValue = this.resolveValue(this.sheet.getCellsInRange(row, col, row, col).get(0).getText(), cellRef);
                                // An empty referenced cell reads as 0.
                                if (firstValue.isEmpty()) {
                                    firstValue = "0";
                                }
                                AppLog.addLogMessage("Got from getValue for " + sumTwoMatcher.group(3) + sumTwoMatcher.group(4) + " - " + firstValue);
                            }
                            // A first value that AppUtils.isNumeric rejects is skipped and leaves
                            // the sum at 0; the second value is handled the same way.
                            if (AppUtils.isNumeric(firstValue)) {
                                sum = new BigDecimal(firstValue);
                            }
                            String secondValue;
                            if (sumTwoMatcher.group(6) == null) {
                                secondValue = sumTwoMatcher.group(7);
                                AppLog.addLogMessage("Second cell text as it is " + secondValue);
                            } else {
                                int[] address = this.parseCellAddress(sumTwoMatcher.group(7), sumTwoMatcher.group(6));
                                int row = address[0];
                                int col = address[1];
                                secondValue = this.resolveValue(this.sheet.getCellsInRange(row, col, row, col).get(0).getText(), cellRef);
                                if (secondValue.isEmpty()) {
                                    secondValue = "0";
                                }
                                AppLog.addLogMessage("Got from getValue for " + sumTwoMatcher.group(6) + sumTwoMatcher.group(7) + " - " + secondValue);
                            }
                            if (AppUtils.isNumeric(secondValue)) {
                                sum = sum.add(new BigDecimal(secondValue));
                            }
                            // Group 9 such as ",B2,4" splits into "", "B2" and "4". The leading
                            // empty piece is skipped. Each other piece must again be a number or a
                            // letter plus row number; one that is not ends the whole formula with
                            // errorText.
                            if (sumTwoMatcher.group(9) != null) {
                                String[] parts = sumTwoMatcher.group(9).split(",");
                                for (String part : parts) {
                                    String argument = part.trim();
                                    if (!argument.isEmpty()) {
                                        Matcher argMatcher = Pattern.compile("^\\s*([a-zA-z])?(\\d+(?:\\.\\d++)?)\\s*$")
                                                .matcher(argument);
                                        if (!argMatcher.find()) {
                                            return errorText;
                                        }
                                        String argValue;
                                        if (argMatcher.group(1) != null && argMatcher.group(2) != null) {
                                            int[] address = this.parseCellAddress(argMatcher.group(2), argMatcher.group(1));
                                            // End coordinates of -1 tell addRelation that only the
                                            // single cell at address is read.
                                            this.addRelation(cellRef, address[0], address[1], -1, -1, false);
                                            int row = address[0];
                                            int col = address[1];
                                            argValue = this.resolveValue(this.sheet.getCellsInRange(row, col, row, col).get(0).getText(), cellRef);
                                            if (argValue.isEmpty()) {
                                                argValue = "0";
                                            }
                                        } else {
                                            if (argMatcher.group(2) == null) {
                                                return errorText;
                                            }
                                            argValue = argMatcher.group(2);
                                        }
                                        if (AppUtils.isNumeric(argValue)) {
                                            sum = sum.add(new BigDecimal(argValue));
                                        }
                                    }
                                }
                            }
                            AppLog.addLogMessage("Got sum as " + sum);
                            // The call is replaced in place and the surrounding text is kept.
                            // toPlainString avoids exponent notation, so the number can serve as
                            // an argument to an enclosing call. Example: "SUM(SUM(1,2),4)" becomes
                            // "SUM(3,4)" in one pass and "7" in the next.
                            formula = sumTwoMatcher.group(1) + sum.toPlainString() + sumTwoMatcher.group(10);
                            AppLog.addLogMessage("Re-evaluated string - " + formula);
                        }

                        // Groups: 3 and 4 are the start cell's letter and row, 6 and 7 the end
                        // cell's, and 9 is the text after. "SUM(1:5)" still matches the loop test,
                        // but it returns errorText below because its ends are not cells.
                        Matcher sumAllMatcher = Pattern.compile(
                                "(?i)^(.*)(SUM\\(\\s*([a-zA-z])?(\\d+(\\s)?)\\s*:\\s*([a-zA-z])?(\\d+(\\s)?)\\s*\\))\\s*(.*)")
                                .matcher(formula);
                        if (sumAllMatcher.find()) {
                            AppLog.addLogMessage("Found SUM_ALL_PATTERN " + sumAllMatcher.group(2));
                            BigDecimal sum = new BigDecimal(0);
                            // With isRange true and both ends present, every cell of the rectangle
                            // is linked, not just the two corners.
                            this.registerRange(cellRef, sumAllMatcher, true);
                            if (sumAllMatcher.group(3) == null || sumAllMatcher.group(6) == null) {
                                return errorText;
                            }
                            int[] start = this.parseCellAddress(sumAllMatcher.group(4), sumAllMatcher.group(3));
                            int[] end = this.parseCellAddress(sumAllMatcher.group(7), sumAllMatcher.group(6));
                            // Each cell's text is evaluated recursively. Empty cells add 0 and
                            // values isNumeric rejects are skipped. Example: cells holding 1,
                            // nothing, "x" and 4 give 5.
                            ArrayList<Cell> cells = this.sheet.getCellsInRange(start[0], start[1], end[0], end[1]);
                            for (Cell cell : cells) {
                                String value = this.resolveValue(cell.getText(), cellRef);
                                if (value.isEmpty()) {
                                    value = "0";
                                }
                                AppLog.addLogMessage("Got value for " + cell.getText() + " - " + value);
                                if (AppUtils.isNumeric(value)) {
                                    sum = sum.add(new BigDecimal(value));
                                }
                            }
                            formula = sumAllMatcher.group(1) + sum.toPlainString() + sumAllMatcher.group(9);
                            AppLog.addLogMessage("Re-evaluated string - " + formula);
                        }

                        // Starts from the first argument and subtracts each later numeric one:
                        // MINUS(10,3,2) gives 5. If the first value is not numeric, the start
                        // stays 0, so MINUS(A1,5) with text in A1 gives -5.
                        Matcher minusMatcher = Pattern.compile(
                                "(?i)^(.*)(MINUS\\(\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*,\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*((?:,\\s*(?:[a-zA-z])?(?:\\d+(?:\\.\\d++)?)\\s*)+)?\\))\\s*(.*)")
                                .matcher(formula);
                        if (minusMatcher.find()) {
                            AppLog.addLogMessage("Found MINUS_PATTERN " + minusMatcher.group(2));
                            BigDecimal difference = new BigDecimal(0);
                            this.registerRange(cellRef, minusMatcher, false);
                            String firstValue;
                            if (minusMatcher.group(3) == null) {
                                firstValue = minusMatcher.group(4);
                                AppLog.addLogMessage("Cell text as it is " + firstValue);
                            } else {
                                int[] address = this.parseCellAddress(minusMatcher.group(4), minusMatcher.group(3));
                                int row = address[0];
                                int col = address[1];
                                firstValue = this.resolveValue(this.sheet.getCellsInRange(row, col, row, col).get(0).getText(), cellRef);
                                if (firstValue.isEmpty()) {
                                    firstValue = "0";
                                }
                                AppLog.addLogMessage("Got from getValue for " + minusMatcher.group(3) + minusMatcher.group(4) + " - " + firstValue);
                            }
                            if (AppUtils.isNumeric(firstValue)) {
                                difference = new BigDecimal(firstValue);
                            }
                            String secondValue;
                            if (minusMatcher.group(6) == null) {
                                secondValue = minusMatcher.group(7);
                                AppLog.addLogMessage("Second cell text as it is " + secondValue);
                            } else {
                                int[] address = this.parseCellAddress(minusMatcher.group(7), minusMatcher.group(6));
                                int row = address[0];
                                int col = address[1];
                                secondValue = this.resolveValue(this.sheet.getCellsInRange(row, col, row, col).get(0).getText(), cellRef);
                                if (secondValue.isEmpty()) {
                                    secondValue = "0";
                                }
                                AppLog.addLogMessage("Got from getValue for " + minusMatcher.group(6) + minusMatcher.group(7) + " - " + secondValue);
                            }
                            if (AppUtils.isNumeric(secondValue)) {
                                difference = difference.subtract(new BigDecimal(secondValue));
                            }
                            if (minusMatcher.group(9) != null) {
                                String[] parts = minusMatcher.group(9).split(",");
                                for (String part : parts) {
                                    String argument = part.trim();
                                    if (!argument.isEmpty()) {
                                        Matcher argMatcher = Pattern.compile("^\\s*([a-zA-z])?(\\d+(?:\\.\\d++)?)\\s*$")
                                                .matcher(argument);
                                        if (!argMatcher.find()) {
                                            return errorText;
                                        }
                                        String argValue;
                                        if (argMatcher.group(1) != null && argMatcher.group(2) != null) {
                                            int[] address = this.parseCellAddress(argMatcher.group(2), argMatcher.group(1));
                                            this.addRelation(cellRef, address[0], address[1], -1, -1, false);
                                            int row = address[0];
                                            int col = address[1];
                                            argValue = this.resolveValue(this.sheet.getCellsInRange(row, col, row, col).get(0).getText(), cellRef);
                                            if (argValue.isEmpty()) {
                                                argValue = "0";
                                            }
                                        } else {
                                            if (argMatcher.group(2) == null) {
                                                return errorText;
                                            }
                                            argValue = argMatcher.group(2);
                                        }
                                        if (AppUtils.isNumeric(argValue)) {
                                            difference = difference.subtract(new BigDecimal(argValue));
                                        }
                                    }
                                }
                            }
                            AppLog.addLogMessage("Got minus as " + difference);
                            // A negative result cannot be the argument of an enclosing call, since
                            // the patterns take no sign. SUM(MINUS(1,6),2) becomes SUM(-5,2),
                            // which matches nothing, and the final parse turns it into errorText.
                            formula = minusMatcher.group(1) + difference.toPlainString() + minusMatcher.group(10);
                            AppLog.addLogMessage("Re-evaluated string - " + formula);
                        }

                        // The product starts at 0 and is replaced by the first numeric value, so a
                        // non-numeric first argument keeps the result at 0. A later argument that
                        // is not numeric is skipped, not multiplied in. Example: MULTIPLY(2,3,4)
                        // gives 24.
                        Matcher multiplyMatcher = Pattern.compile(
                                "(?i)^(.*)(MULTIPLY\\(\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*,\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*((?:,\\s*(?:[a-zA-z])?(?:\\d+(?:\\.\\d++)?)\\s*)+)?\\))\\s*(.*)")
                                .matcher(formula);
                        if (multiplyMatcher.find()) {
                            AppLog.addLogMessage("Found MULTIPLY_TWO_PATTERN " + multiplyMatcher.group(2));
                            BigDecimal product = new BigDecimal(0);
                            this.registerRange(cellRef, multiplyMatcher, false);
                            String firstValue;
                            if (multiplyMatcher.group(3) == null) {
                                firstValue = multiplyMatcher.group(4);
                                AppLog.addLogMessage("Cell text as it is " + firstValue);
                            } else {
                                int[] address = this.parseCellAddress(multiplyMatcher.group(4), multiplyMatcher.group(3));
                                int row = address[0];
                                int col = address[1];
                                firstValue = this.resolveValue(this.sheet.getCellsInRange(row, col, row, col).get(0).getText(), cellRef);
                                if (firstValue.isEmpty()) {
                                    firstValue = "0";
                                }
                                AppLog.addLogMessage("Got from getValue for " + multiplyMatcher.group(3) + multiplyMatcher.group(4) + " - " + firstValue);
                            }
                            if (AppUtils.isNumeric(firstValue)) {
                                product = new BigDecimal(firstValue);
                            }
                            String secondValue;
                            if (multiplyMatcher.group(6) == null) {
                                secondValue = multiplyMatcher.group(7);
                                AppLog.addLogMessage("Second cell text as it is " + secondValue);
                            } else {
                                int[] address = this.parseCellAddress(multiplyMatcher.group(7), multiplyMatcher.group(6));
                                int row = address[0];
                                int col = address[1];
                                secondValue = this.resolveValue(this.sheet.getCellsInRange(row, col, row, col).get(0).getText(), cellRef);
                                if (secondValue.isEmpty()) {
                                    secondValue = "0";
                                }
                                AppLog.addLogMessage("Got from getValue for " + multiplyMatcher.group(6) + multiplyMatcher.group(7) + " - " + secondValue);
                            }
                            if (AppUtils.isNumeric(secondValue)) {
                                product = product.multiply(new BigDecimal(secondValue));
                            }
                            if (multiplyMatcher.group(9) != null) {
                                String[] parts = multiplyMatcher.group(9).split(",");
                                for (String part : parts) {
                                    String argument = part.trim();
                                    if (!argument.isEmpty()) {
                                        Matcher argMatcher = Pattern.compile("^\\s*([a-zA-z])?(\\d+(?:\\.\\d++)?)\\s*$")
                                                .matcher(argument);
                                        if (!argMatcher.find()) {
                                            return errorText;
                                        }
                                        String argValue;
                                        if (argMatcher.group(1) != null && argMatcher.group(2) != null) {
                                            int[] address = this.parseCellAddress(argMatcher.group(2), argMatcher.group(1));
                                            this.addRelation(cellRef, address[0], address[1], -1, -1, false);
                                            int row = address[0];
                                            int col = address[1];
                                            argValue = this.resolveValue(this.sheet.getCellsInRange(row, col, row, col).get(0).getText(), cellRef);
                                            if (argValue.isEmpty()) {
                                                argValue = "0";
                                            }
                                        } else {
                                            if (argMatcher.group(2) == null) {
                                                return errorText;
                                            }
                                            argValue = argMatcher.group(2);
                                        }
                                        if (AppUtils.isNumeric(argValue)) {
                                            product = product.multiply(new BigDecimal(argValue));
                                        }
                                    }
                                }
                            }
                            AppLog.addLogMessage("Got multiply as " + product);
                            // The product keeps the full scale of its factors, for example 1.5 *
                            // 1.5 = 2.25. Only the final parse rounds to two places.
                            formula = multiplyMatcher.group(1) + product.toPlainString() + multiplyMatcher.group(10);
                            AppLog.addLogMessage("Re-evaluated string - " + formula);
                        }

                        // DIVIDE takes exactly two arguments, so group 9 is the text after the
                        // call; there are no further arguments.
                        Matcher divideMatcher = Pattern.compile(
                                "(?i)^(.*)(DIVIDE\\(\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*,\\s*([a-zA-z])?(\\d+(\\.\\d++)?)\\s*\\))\\s*(.*)")
                                .matcher(formula);
                        if (divideMatcher.find()) {
                            AppLog.addLogMessage("Found DIVIDE_TWO_PATTERN " + divideMatcher.group(2));
                            BigDecimal quotient = new BigDecimal(0);
                            this.registerRange(cellRef, divideMatcher, false);
                            String firstValue;
                            if (divideMatcher.group(3) == null) {
                                firstValue = divideMatcher.group(4);
                                AppLog.addLogMessage("Cell text as it is " + firstValue);
                            } else {
                                int[] address = this.parseCellAddress(divideMatcher.group(4), divideMatcher.group(3));
                                int row = address[0];
                                int col = address[1];
                                firstValue = this.resolveValue(this.sheet.getCellsInRange(row, col, row, col).get(0).getText(), cellRef);
                                if (firstValue.isEmpty()) {
                                    firstValue = "0";
                                }
                                AppLog.addLogMessage("Got from getValue for " + divideMatcher.group(3) + divideMatcher.group(4) + " - " + firstValue);
                            }
                            if (AppUtils.isNumeric(firstValue)) {
                                quotient = new BigDecimal(firstValue);
                            }
                            String secondValue;
                            if (divideMatcher.group(6) == null) {
                                secondValue = divideMatcher.group(7);
                                AppLog.addLogMessage("Second cell text as it is " + secondValue);
                            } else {
                                int[] address = this.parseCellAddress(divideMatcher.group(7), divideMatcher.group(6));
                                int row = address[0];
                                int col = address[1];
                                secondValue = this.resolveValue(this.sheet.getCellsInRange(row, col, row, col).get(0).getText(), cellRef);
                                if (secondValue.isEmpty()) {
                                    secondValue = "0";
                                }
                                AppLog.addLogMessage("Got from getValue for " + divideMatcher.group(6) + divideMatcher.group(7) + " - " + secondValue);
                            }
                            if (AppUtils.isNumeric(secondValue)) {
                                // The quotient is rounded here to two places, HALF_DOWN: 1/8 =
                                // 0.125 gives 0.12 and 2/3 gives 0.67. A zero divisor throws
                                // ArithmeticException, which becomes errorText. A non-numeric
                                // divisor leaves the first value undivided, so DIVIDE(6,A1) with
                                // text in A1 gives 6.
                                quotient = quotient.divide(new BigDecimal(secondValue), 2, RoundingMode.HALF_DOWN);
                            }
                            AppLog.addLogMessage("Got divide as " + quotient);
                            formula = divideMatcher.group(1) + quotient.toPlainString() + divideMatcher.group(9);
                            AppLog.addLogMessage("Re-evaluated string - " + formula);
                        }

                        // Counts cells whose stored text is not empty, whether it holds a number,
                        // a word or a formula. Cell text is not evaluated here, although the range
                        // is still linked. Example: A1:A3 holding "5", "" and "abc" gives 2.
                        Matcher countMatcher = Pattern.compile(
                                "(?i)^(.*)(COUNT\\(\\s*([a-zA-z])?(\\d+(\\s)?)\\s*:\\s*([a-zA-z])?(\\d+(\\s)?)\\s*\\))\\s*(.*)")
                                .matcher(formula);
                        if (countMatcher.find()) {
                            AppLog.addLogMessage("Found COUNT_PATTERN " + countMatcher.group(2));
                            new BigDecimal(0);
                            this.registerRange(cellRef, countMatcher, true);
                            if (countMatcher.group(3) == null || countMatcher.group(6) == null) {
                                return errorText;
                            }
                            int[] start = this.parseCellAddress(countMatcher.group(4), countMatcher.group(3));
                            int[] end = this.parseCellAddress(countMatcher.group(7), countMatcher.group(6));
                            ArrayList<Cell> cells = this.sheet.getCellsInRange(start[0], start[1], end[0], end[1]);
                            int count = 0;
                            for (Cell cell : cells) {
                                if (!cell.getText().isEmpty()) {
                                    count++;
                                }
                            }
                            formula = countMatcher.group(1) + count + countMatcher.group(9);
                            AppLog.addLogMessage("Re-evaluated string - " + formula);
                        }

                        // Divides the sum of the numeric values by how many there were. An empty
                        // cell is read as 0 before the isNumeric test, so it adds one to the
                        // count. Example: 4, empty and 5 give 9 / 3 = 3. If no value is numeric,
                        // the count is 0 and the division throws, so the result is errorText.
                        Matcher averageMatcher = Pattern.compile(
                                "(?i)^(.*)(AVERAGE\\(\\s*([a-zA-z])?(\\d+(\\s)?)\\s*:\\s*([a-zA-z])?(\\d+(\\s)?)\\s*\\))\\s*(.*)")
                                .matcher(formula);
                        if (averageMatcher.find()) {
                            AppLog.addLogMessage("Found AVERAGE_PATTERN " + averageMatcher.group(2));
                            BigDecimal sum = new BigDecimal(0);
                            this.registerRange(cellRef, averageMatcher, true);
                            if (averageMatcher.group(3) == null || averageMatcher.group(6) == null) {
                                return errorText;
                            }
                            int[] start = this.parseCellAddress(averageMatcher.group(4), averageMatcher.group(3));
                            int[] end = this.parseCellAddress(averageMatcher.group(7), averageMatcher.group(6));
                            ArrayList<Cell> cells = this.sheet.getCellsInRange(start[0], start[1], end[0], end[1]);
                            int count = 0;
                            for (Cell cell : cells) {
                                String value = this.resolveValue(cell.getText(), cellRef);
                                if (value.isEmpty()) {
                                    value = "0";
                                }
                                AppLog.addLogMessage("Got value for " + cell.getText() + " - " + value);
                                if (AppUtils.isNumeric(value)) {
                                    count++;
                                    sum = sum.add(new BigDecimal(value));
                                }
                            }
                            BigDecimal divisor = new BigDecimal(count);
                            RoundingMode mode = RoundingMode.HALF_DOWN;
                            // Two places, HALF_DOWN, then trailing zeros stripped: 10 / 4 gives
                            // 2.50, which becomes 2.5.
                            BigDecimal average = sum.divide(divisor, 2, mode).setScale(2, mode)
                                    .stripTrailingZeros();
                            formula = averageMatcher.group(1) + average.toPlainString() + averageMatcher.group(9);
                            AppLog.addLogMessage("Re-evaluated string - " + formula);
                        }

                        Matcher maxMatcher = Pattern.compile(
                                "(?i)^(.*)(MAX\\(\\s*([a-zA-z])?(\\d+(\\s)?)\\s*:\\s*([a-zA-z])?(\\d+(\\s)?)\\s*\\))\\s*(.*)")
                                .matcher(formula);
                        // Because empty cells read as 0, a range holding -3 and an empty cell
                        // gives 0. A range with no numeric value at all also gives 0.
                        if (maxMatcher.find()) {
                            AppLog.addLogMessage("Found MAX_PATTERN " + maxMatcher.group(2));
                            // Empty cells count as 0. The first numeric value seeds the maximum.
                            BigDecimal max = new BigDecimal(0);
                            boolean first = true;
                            this.registerRange(cellRef, maxMatcher, true);
                            if (maxMatcher.group(3) == null || maxMatcher.group(6) == null) {
                                return errorText;
                            }
                            int[] start = this.parseCellAddress(maxMatcher.group(4), maxMatcher.group(3));
                            int[] end = this.parseCellAddress(maxMatcher.group(7), maxMatcher.group(6));
                            ArrayList<Cell> cells = this.sheet.getCellsInRange(start[0], start[1], end[0], end[1]);
                            for (Cell cell : cells) {
                                String value = this.resolveValue(cell.getText(), cellRef);
                                if (value.isEmpty()) {
                                    value = "0";
                                }
                                AppLog.addLogMessage("Got value for " + cell.getText() + " - " + value);
                                // compareTo returns -1 exactly when max is smaller, so after the
                                // first value only a strictly larger value replaces it.
                                if (AppUtils.isNumeric(value) && (first || max.compareTo(new BigDecimal(value)) == -1)) {
                                    first = false;
                                    max = new BigDecimal(value);
                                }
                            }
                            formula = maxMatcher.group(1) + max.toPlainString() + maxMatcher.group(9);
                            AppLog.addLogMessage("Re-evaluated string - " + formula);
                        }

                        Matcher minMatcher = Pattern.compile(
                                "(?i)^(.*)(MIN\\(\\s*([a-zA-z])?(\\d+(\\s)?)\\s*:\\s*([a-zA-z])?(\\d+(\\s)?)\\s*\\))\\s*(.*)")
                                .matcher(formula);
                        if (minMatcher.find()) {
                            AppLog.addLogMessage("Found MIN_PATTERN " + minMatcher.group(2));
                            BigDecimal min = new BigDecimal(0);
                            this.registerRange(cellRef, minMatcher, true);
                            if (minMatcher.group(3) == null || minMatcher.group(6) == null) {
                                return errorText;
                            }
                            int[] start = this.parseCellAddress(minMatcher.group(4), minMatcher.group(3));
                            int[] end = this.parseCellAddress(minMatcher.group(7), minMatcher.group(6));
                            ArrayList<Cell> cells = this.sheet.getCellsInRange(start[0], start[1], end[0], end[1]);
                            // Unlike MAX, empty cells are skipped. The first numeric value
                            // seeds the minimum. If no numeric value is found the result stays 0.
                            boolean first = true;
                            for (Cell cell : cells) {
                                String value = this.resolveValue(cell.getText(), cellRef);
                                if (value.isEmpty()) {
                                    continue;
                                }
                                AppLog.addLogMessage("Got value for " + cell.getText() + " - " + value);
                                if (AppUtils.isNumeric(value)) {
                                    if (first) {
                                        min = new BigDecimal(value);
                                        first = false;
                                        continue;
                                    }
                                    // compareTo returns 1 only when the current minimum is larger,
                                    // so an equal value does not replace it. Example: empty, 7, 3
                                    // gives 3.
                                    if (min.compareTo(new BigDecimal(value)) == 1) {
                                        min = new BigDecimal(value);
                                    }
                                }
                            }
                            formula = minMatcher.group(1) + min.toPlainString() + minMatcher.group(9);
                            AppLog.addLogMessage("Re-evaluated string - " + formula);
                        }

                        // Groups: 3 and 4 are the start cell, 6 and 7 the end cell, 9 is the
                        // whole-number total and 10 is the text after. The result is sum * 100 /
                        // (count * total), which is the mean of the numeric values as a percent of
                        // the total. Example: 40 and 60 with total 100 give 10000 / 200 = 50.
                        // Empty cells read as 0 and are counted.
                        Matcher percentMatcher = Pattern.compile(
                                "(?i)^(.*)(PERCENTAGE\\(\\s*([a-zA-z])?(\\d+(\\s)?)\\s*:\\s*([a-zA-z])?(\\d+(\\s)?)\\s*,\\s*(\\d+)\\s*\\))\\s*(.*)")
                                .matcher(formula);
                        if (percentMatcher.find()) {
                            AppLog.addLogMessage("Found PERCENT_PATTERN " + percentMatcher.group(2));
                            BigDecimal sum = new BigDecimal(0);
                            this.registerRange(cellRef, percentMatcher, true);
                            if (percentMatcher.group(3) != null && percentMatcher.group(6) != null) {
                                int[] start = this.parseCellAddress(percentMatcher.group(4), percentMatcher.group(3));
                                int[] end = this.parseCellAddress(percentMatcher.group(7), percentMatcher.group(6));
                                ArrayList<Cell> cells = this.sheet.getCellsInRange(start[0], start[1], end[0], end[1]);
                                int count = 0;
                                for (Cell cell : cells) {
                                    String value = this.resolveValue(cell.getText(), cellRef);
                                    if (value.isEmpty()) {
                                        value = "0";
                                    }
                                    AppLog.addLogMessage("Got value for " + cell.getText() + " - " + value);
                                    if (AppUtils.isNumeric(value)) {
                                        count++;
                                        sum = sum.add(new BigDecimal(value));
                                    }
                                }
                                int total = Integer.parseInt(percentMatcher.group(9));
                                BigDecimal scaledSum = sum.multiply(new BigDecimal(100));
                                // A count or a total of 0 makes the divisor zero. The division
                                // then throws, and the result is errorText.
                                BigDecimal divisor = new BigDecimal(count * total);
                                RoundingMode mode = RoundingMode.HALF_DOWN;
                                BigDecimal percentage = scaledSum.divide(divisor, 2, mode).setScale(2, mode)
                                        .stripTrailingZeros();
                                formula = percentMatcher.group(1) + percentage.toPlainString() + percentMatcher.group(10);
                                AppLog.addLogMessage("Re-evaluated string - " + formula);
                                // This starts the next pass. PERCENTAGE is the last function
                                // tried, so skipping the rest of the body changes nothing else.
                                continue;
                            }
                            // Reached when either range end is a bare number rather than a cell.
                            return errorText;
                        }
                    } catch (FormulaException e) {
                        // FormulaException comes only from linking a self-read or a loop; its
                        // message is infiniteErrorText.
                        AppLog.addException(e);
                        return e.errorMessage();
                    } catch (Exception e) {
                        // Covers bad number text, a zero divisor, an empty cell list from the
                        // adapter, and any other runtime failure while computing.
                        AppLog.addException(e);
                        return errorText;
                    }
                }
                String result;
                try {
                    // After all rewrites, the text must be a single number. Anything else fails
                    // here, for example "SUM(1,2)+3", which becomes "3+3". Rounding is HALF_DOWN
                    // to two places, then trailing zeros are stripped: 1.005 gives "1", 7.50 gives
                    // "7.5", and 10.00 becomes 1E+1, which toPlainString prints as "10".
                    result = new BigDecimal(formula).setScale(2, RoundingMode.HALF_DOWN).stripTrailingZeros().toPlainString();
                } catch (Exception e) {
                    AppLog.addException(e);
                    result = errorText;
                }
                return result;
            }
            // Text without a leading "=" is returned as given.
            return text;
        }
        // Null or empty text yields an empty result.
        return "";
    }

    /**
     * Records that cellRef reads the given cell or cells. A negative row or column marks an absent
     * address, and with both absent nothing is recorded. The calls in this class pass -1, -1 for
     * the end, so exactly one cell is linked. Links are checked for a self-read and then added to
     * both maps, and the whole graph is searched for loops.
     */
    private void addRelation(CellRef cellRef, int row, int col, int endRow, int endCol, boolean isRange) throws FormulaException {
        boolean hasFirst = row >= 0 && col >= 0;
        boolean hasSecond = endRow >= 0 && endCol >= 0;

        ArrayList<CellRef> refs = new ArrayList<>();
        if (!hasFirst && !hasSecond) {
            return;
        }
        if (isRange && hasFirst && hasSecond) {
            refs = this.getCellRefsInRange(row, col, endRow, endCol);
        } else {
            if (hasFirst) {
                refs = this.getCellRefsInRange(row, col, row, col);
            }
            if (hasSecond) {
                refs = this.getCellRefsInRange(endRow, endCol, endRow, endCol);
            }
        }

        // The == test works because every ref comes from the cellRefs table. A formula naming its
        // own cell throws here, before either map is touched.
        for (CellRef ref : refs) {
            if (ref == cellRef) {
                throw new FormulaException(infiniteErrorText);
            }
        }

        if (!this.precedents.containsKey(cellRef)) {
            this.precedents.put(cellRef, new ArrayList<CellRef>());
        }

        int size = refs.size();
        for (int index = 0; index < size; index++) {
            CellRef ref = refs.get(index);
            AppLog.addLogMessage("Added to cellRels2 for " + cellRef.row + "," + cellRef.col + " - " + ref.row + "," + ref.col);
            // Precedents may list the same cell more than once, for example SUM(1,2,A1,A1), where
            // each extra A1 is linked by its own call. unlinkRefs removes one occurrence per entry
            // to match.
            this.precedents.get(cellRef).add(ref);
        }

        int dependentCount = refs.size();
        for (int index = 0; index < dependentCount; index++) {
            CellRef ref = refs.get(index);
            if (this.dependents.containsKey(ref)) {
                // Dependents list each reader once, so removeCellRefs and unlinkRefs can clear a
                // link with a single removal.
                if (!this.dependents.get(ref).contains(cellRef)) {
                    this.dependents.get(ref).add(cellRef);
                }
            } else {
                ArrayList<CellRef> refDependents = new ArrayList<>();
                refDependents.add(cellRef);
                this.dependents.put(ref, refDependents);
            }
            AppLog.addLogMessage("Added to cellRels1 for " + ref.row + "," + ref.col + " - " + cellRef.row + "," + cellRef.col);
        }

        // The whole precedents graph is checked after each addition, so a link that closes a loop
        // throws FormulaException, and the links just added are taken back.
        try {
            this.checkForCycles(this.precedents);
        } catch (FormulaException e) {
            this.unlinkRefs(cellRef, refs);
            throw e;
        }
    }

    /**
     * Links the first and second arguments of a call matched by one of the function patterns. The
     * matcher must already have found a match, or group() throws IllegalStateException. An
     * argument without a letter is a literal and is not linked. Example: SUM(A1,3) links only A1,
     * and AVERAGE(A1:B2) links A1, B1, A2 and B2.
     */
    private void registerRange(CellRef cellRef, Matcher matcher, boolean isRange) throws FormulaException {
        boolean hasFirst;
        int firstRow;
        int firstCol;
        if (matcher.group(3) != null) {
            int[] address = this.parseCellAddress(matcher.group(4), matcher.group(3));
            firstRow = address[0];
            firstCol = address[1];
            hasFirst = true;
        } else {
            firstCol = 0;
            firstRow = 0;
            hasFirst = false;
        }

        boolean hasSecond;
        int secondRow;
        int secondCol;
        if (matcher.group(6) != null) {
            int[] address = this.parseCellAddress(matcher.group(7), matcher.group(6));
            secondRow = address[0];
            secondCol = address[1];
            hasSecond = true;
        } else {
            secondCol = 0;
            secondRow = 0;
            hasSecond = false;
        }

        ArrayList<CellRef> refs = new ArrayList<>();
        // Calls with only literal arguments, such as SUM(1,2), leave the maps unchanged.
        if (!hasFirst && !hasSecond) {
            return;
        }
        if (isRange && hasFirst && hasSecond) {
            refs = this.getCellRefsInRange(firstRow, firstCol, secondRow, secondCol);
        } else {
            if (hasFirst) {
                // Single cells are copied into a fresh list, so refs does not share storage with
                // anything else in this branch.
                for (CellRef ref : this.getCellRefsInRange(firstRow, firstCol, firstRow, firstCol)) {
                    refs.add(ref);
                }
            }
            if (hasSecond) {
                for (CellRef ref : this.getCellRefsInRange(secondRow, secondCol, secondRow, secondCol)) {
                    refs.add(ref);
                }
            }
        }

        for (CellRef ref : refs) {
            if (ref == cellRef) {
                throw new FormulaException(infiniteErrorText);
            }
        }

        // An existing list is extended, so SUM(A1,A1) appends A1 twice.
        if (this.precedents.containsKey(cellRef)) {
            for (CellRef ref : refs) {
                AppLog.addLogMessage("Added to cellRels2 for " + AppUtils.cellName(cellRef.row, cellRef.col) + " - " + AppUtils.cellName(ref.row, ref.col));
                this.precedents.get(cellRef).add(ref);
            }
        } else {
            // The refs list itself becomes the stored entry, so later additions to this entry also
            // change refs; unlinkRefs copies it before removing anything for that reason.
            this.precedents.put(cellRef, refs);
            for (CellRef ref : refs) {
                AppLog.addLogMessage("Added to cellRels2 for " + AppUtils.cellName(cellRef.row, cellRef.col) + " - " + AppUtils.cellName(ref.row, ref.col));
            }
        }

        for (CellRef ref : refs) {
            if (this.dependents.containsKey(ref)) {
                if (!this.dependents.get(ref).contains(cellRef)) {
                    this.dependents.get(ref).add(cellRef);
                }
            } else {
                ArrayList<CellRef> refDependents = new ArrayList<>();
                refDependents.add(cellRef);
                this.dependents.put(ref, refDependents);
            }

            AppLog.addLogMessage("Added to cellRels1 for " + AppUtils.cellName(ref.row, ref.col) + " - " + AppUtils.cellName(cellRef.row, cellRef.col));
        }

        // A loop found after adding takes back just these links before rethrowing, so the maps
        // stay as they were before this call.
        try {
            this.checkForCycles(this.precedents);
        } catch (FormulaException e) {
            this.unlinkRefs(cellRef, refs);
            throw e;
        }
    }

    // Takes back the links just added for cellRef, one occurrence per entry of refs.
    private void unlinkRefs(CellRef cellRef, ArrayList<CellRef> refs) {
        // refs can be the very list stored in precedents (see registerRange). Iterating it while
        // removing from stored would throw ConcurrentModificationException, hence the copy.
        ArrayList<CellRef> added = new ArrayList<>(refs);
        ArrayList<CellRef> stored = this.precedents.get(cellRef);
        if (stored == null) {
            return;
        }
        for (CellRef ref : added) {
            // Removing one occurrence per entry keeps links to the same cell that earlier calls
            // added for this formula.
            stored.remove(ref);
        }
        for (CellRef ref : added) {
            // A ref still present in stored was linked earlier for the same formula, so cellRef
            // stays in its dependents.
            if (!stored.contains(ref) && this.dependents.containsKey(ref)) {
                ArrayList<CellRef> refDependents = this.dependents.get(ref);
                refDependents.remove(cellRef);
                if (refDependents.isEmpty()) {
                    this.dependents.remove(ref);
                }
            }
        }
        // Empty entries are deleted, so a precedents key always has at least one link.
        if (stored.isEmpty()) {
            this.precedents.remove(cellRef);
        }
    }

    /**
     * Reverses parseCellAddress for rows above 0, passing the one-based column to
     * AppUtils.columnLetter. Example: {2,1} gives columnLetter(2) followed by "3".
     */
    private String toCellName(int row, int col) {
        return AppUtils.columnLetter(col + 1) + (row + 1);
    }

    /**
     * Shifts references when a column is inserted at zero-based index column: references at or to
     * the right of it move one column right, and those to the left stay. Example with column 1: a
     * reference in column 2 moves to column 3, and one in column 0 keeps its place. The cell is
     * changed in place and returned; text that is not a function formula is left as it was.
     */
    public Cell insertColumnRef(Cell cell, int column) {
        String text = cell.getText();
        if (text.startsWith("=")) {
            // The stripped text is also what gets stored, so saving a shifted formula removes its
            // spaces.
            text = text.replaceAll("\\s", "");
            if (text.matches(this.containsFormulaPattern)) {
                // Finds one letter followed by digits. Function names are followed by "(" and bare
                // numbers have no letter, so neither produces a match.
                Matcher matcher = Pattern.compile("(?i)([a-zA-z])(\\d+)").matcher(text);
                HashMap<String, String> replacements = new HashMap<>();

                while (matcher.find()) {
                    String reference = matcher.group(0);
                    // A reference that appears twice, such as A1 in SUM(A1:A1), is mapped once,
                    // and its mapping is reused for both occurrences.
                    if (replacements.containsKey(reference)) {
                        continue;
                    }
                    int[] address = this.parseCellAddress(matcher.group(2), matcher.group(1));
                    // Uses <=, so a reference to the column where the new one goes is pushed right
                    // along with everything after it.
                    if (column <= address[1]) {
                        address[1] += 1;
                    }

                    // Unshifted references are rebuilt through toCellName too, so their text
                    // follows the parsed address rather than the original spelling.
                    replacements.put(reference, this.toCellName(address[0], address[1]));
                }

                // All references are replaced in one scan over the original text. A name produced
                // by the shift is never shifted a second time.
                text = replaceReferences(matcher, replacements);

                cell.setText(text);
            }
        }

        return cell;
    }

    // Replaces every reference in one pass, so a shifted name is not shifted again.
    private static String replaceReferences(Matcher matcher, HashMap<String, String> replacements) {
        // The matcher was run to the end while the map was filled, so it must restart from the
        // beginning. Every match then has a map entry, because the same pattern filled the map.
        matcher.reset();
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(buffer, replacements.get(matcher.group(0)));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * Shifts references when the column at zero-based index column is removed. References to the
     * right move one column left. References to the removed column itself keep their column.
     * Example with column 1: column 2 becomes column 1, and column 1 stays.
     */
    public Cell removeColumnRef(Cell cell, int column) {
        String text = cell.getText();
        if (text.startsWith("=")) {
            text = text.replaceAll("\\s", "");
            if (text.matches(this.containsFormulaPattern)) {
                Matcher matcher = Pattern.compile("(?i)([a-zA-z])(\\d+)").matcher(text);
                HashMap<String, String> replacements = new HashMap<>();

                while (matcher.find()) {
                    String reference = matcher.group(0);
                    if (replacements.containsKey(reference)) {
                        continue;
                    }
                    int[] address = this.parseCellAddress(matcher.group(2), matcher.group(1));
                    // Uses a strict <, so only references past the removed column move.
                    if (column < address[1]) {
                        address[1] -= 1;
                    }

                    replacements.put(reference, this.toCellName(address[0], address[1]));
                }

                text = replaceReferences(matcher, replacements);

                cell.setText(text);
            }
        }

        return cell;
    }

    /**
     * Shifts references when a row is inserted at zero-based index row. References at or below it
     * move down one. Example with row 2: a reference with row text 3 (index 2) becomes row text 4,
     * and row text 2 stays.
     */
    public Cell insertRowRef(Cell cell, int row) {
        String text = cell.getText();
        if (text.startsWith("=")) {
            text = text.replaceAll("\\s", "");
            if (text.matches(this.containsFormulaPattern)) {
                Matcher matcher = Pattern.compile("(?i)([a-zA-z])(\\d+)").matcher(text);
                HashMap<String, String> replacements = new HashMap<>();

                while (matcher.find()) {
                    String reference = matcher.group(0);
                    if (replacements.containsKey(reference)) {
                        continue;
                    }
                    int[] address = this.parseCellAddress(matcher.group(2), matcher.group(1));
                    if (row <= address[0]) {
                        address[0] += 1;
                    }

                    replacements.put(reference, this.toCellName(address[0], address[1]));
                }

                text = replaceReferences(matcher, replacements);

                cell.setText(text);
            }
        }

        return cell;
    }

    /**
     * Shifts references when the row at zero-based index row is removed. References below it move
     * up one, and references to the removed row itself keep their row text.
     */
    public Cell removeRowRef(Cell cell, int row) {
        String text = cell.getText();
        if (text.startsWith("=")) {
            text = text.replaceAll("\\s", "");
            if (text.matches(this.containsFormulaPattern)) {
                Matcher matcher = Pattern.compile("(?i)([a-zA-z])(\\d+)").matcher(text);
                HashMap<String, String> replacements = new HashMap<>();

                while (matcher.find()) {
                    String reference = matcher.group(0);
                    if (replacements.containsKey(reference)) {
                        continue;
                    }
                    int[] address = this.parseCellAddress(matcher.group(2), matcher.group(1));
                    if (row < address[0]) {
                        address[0] -= 1;
                    }

                    replacements.put(reference, this.toCellName(address[0], address[1]));
                }

                text = replaceReferences(matcher, replacements);

                cell.setText(text);
            }
        }

        return cell;
    }

    /**
     * Gives every cell whose formula reads cellRef directly or through other formulas, or null
     * when no cell reads it. A cell can appear more than once, as described for collectDependents.
     * A fresh visited list is made for each call.
     */
    public ArrayList<CellRef> getDependents(CellRef cellRef) {
        return this.collectDependents(cellRef, new ArrayList<>());
    }

    /**
     * Codes 0 to 9 follow the order of functionNames. first and second are inserted as given, and
     * extra is used only by code 9 as the PERCENTAGE total. Other codes give "". Example: (9,
     * "A1", "A5", "200") gives "=PERCENTAGE(A1:A5,200)".
     */
    public String buildFunctionFormula(byte function, String first, String second, String extra) {
        switch (function) {
            case 0:
                return "=SUM(" + first + ":" + second + ")";
            case 1:
                return "=SUM(" + first + "," + second + ")";
            case 2:
                return "=MINUS(" + first + "," + second + ")";
            case 3:
                return "=MULTIPLY(" + first + "," + second + ")";
            case 4:
                return "=DIVIDE(" + first + "," + second + ")";
            case 5:
                return "=COUNT(" + first + ":" + second + ")";
            case 6:
                return "=AVERAGE(" + first + ":" + second + ")";
            case 7:
                return "=MAX(" + first + ":" + second + ")";
            case 8:
                return "=MIN(" + first + ":" + second + ")";
            case 9:
                return "=PERCENTAGE(" + first + ":" + second + "," + extra + ")";
            default:
                return "";
        }
    }

    /**
     * Swaps corners given in either order and lists refs row by row, creating any that are
     * missing. Example: (1,1) to (0,0) gives (0,0), (0,1), (1,0), (1,1). The list holds (rows
     * spanned) * (columns spanned) entries.
     */
    public ArrayList<CellRef> getCellRefsInRange(int startRow, int startCol, int endRow, int endCol) {
        ArrayList<CellRef> refs = new ArrayList<>();
        if (startRow > endRow) {
            int swap = endRow;
            endRow = startRow;
            startRow = swap;
        }
        if (startCol > endCol) {
            int swap = endCol;
            endCol = startCol;
            startCol = swap;
        }

        for (int row = startRow; row <= endRow; row++) {
            for (int col = startCol; col <= endCol; col++) {
                // Creating a ref once and reusing it is what lets the == checks and map lookups
                // find the same object later.
                if (this.cellRefs.get(row, col) == null) {
                    AppLog.addLogMessage("Adding to cellref for selected " + row + ", " + col);
                    this.cellRefs.put(row, col, new CellRef(row, col));
                }

                refs.add(this.cellRefs.get(row, col));
            }
        }

        return refs;
    }

    /**
     * Entry point for an edit. Old outgoing links are dropped first, so a changed formula no
     * longer depends on the cells it used to read, while cells that read this one keep their
     * links. Null or "" gives "" with no links. Plain text comes back trimmed. A formula comes
     * back as a number with at most two decimals, errorText or infiniteErrorText. Neither the text
     * nor the result is stored here.
     */
    public String setCellValue(String text, int row, int col) {
        if (this.cellRefs.get(row, col) != null) {
            this.removeCellRefs(this.cellRefs.get(row, col));
        }

        if (text != null && !text.equals("")) {
            String trimmed = text.trim();
            // The cell's own ref must exist before evaluation, because linking uses it as the map
            // key and as the target of the self-read check.
            if (this.cellRefs.get(row, col) == null) {
                this.cellRefs.put(row, col, new CellRef(row, col));
            }

            CellRef cellRef = this.cellRefs.get(row, col);
            if (!trimmed.startsWith("=")) {
                return trimmed;
            }
            // "= SUM ( A1 , 2 )" becomes "=SUM(A1,2)". Text read from other cells during
            // evaluation is not stripped here.
            String formula = trimmed.replaceAll("\\s", "");
            recursionDepth = 0;
            return this.resolveValue(formula, cellRef);
        }
        return "";
    }
}
