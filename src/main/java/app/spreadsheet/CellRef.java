/*
 * Pairs a row and column index into one mutable cell position.
 */
package app.spreadsheet;

public class CellRef {
	/**
	 * Public and unvalidated, so callers may change either after construction.
	 */
	public int row, col;
	public CellRef(int row, int col) {
		super();
		this.row = row;
		this.col = col;
	}
}
