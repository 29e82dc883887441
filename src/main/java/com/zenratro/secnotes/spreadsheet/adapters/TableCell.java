package com.zenratro.secnotes.spreadsheet.adapters;

/**
 * Flags keep style in the low bits (bold 1, italic 2, strike 4) and alignment in the high bits,
 * three horizontal and three vertical.
 */
public class TableCell {
	final public static short hleftalignedFlag = 0x100;
	final public static short hcenteralignedFlag = 0x200;
	final public static short hrightalignedFlag = 0x400;
	final public static short vtopalignedFlag = 0x800;
	final public static short vcenteralignedFlag = 0x1000;
	final public static short vbottomalignedFlag = 0x2000;
	final public static short boldFlag = 1;
	final public static short italicFlag = 2;
	final public static short strikeFlag = 4;
	/**
	 * Left plus bottom: 0x100 | 0x2000 = 0x2100.
	 */
	final public static short defaultFlag = hleftalignedFlag | vbottomalignedFlag;// 0x2100
	final public static byte defaultTextSize = 14;
	final public static byte defaultBgColor = 63;
	final public static byte defaultTextColor = 0;
	/**
	 * Column is stored in a byte, so columns above 127 wrap negative; the row is a short.
	 */
	private byte cellTextColor, cellBgColor, cellTextSize, cellCol ;
	private short cellFlags=defaultFlag, cellRow;
	private String cellText;
	
	public TableCell(int row, int col) {
		this("",row, col);
	}

	public TableCell(String text, int row, int col) {
		super();
		this.cellText = text;
		cellBgColor = defaultBgColor;
		cellTextColor = defaultTextColor;
		cellTextSize = defaultTextSize;
		cellRow = (short) row;
		// Narrowing cast: col 130 becomes -126.
		cellCol = (byte)col;
	}
	
	/**
	 * Text color is not compared, so a cell differing only in text color still counts as default.
	 */
	public boolean isAtDefaults() {
		return cellText.equals("") && cellFlags == defaultFlag
				&& cellBgColor == defaultBgColor
				&& cellTextSize == defaultTextSize;
	}

	public void setFullFlag(short flag) {
		this.cellFlags = flag;
	}

	/**
	 * Clear flag
	 * @param flag text flag to be unset
	 */
	public void unSetFlag(Short flag) {
		// Unboxes flag, so a null argument throws NullPointerException.
		cellFlags &= ~flag;
	}

	public short getFullFlag() {
		return this.cellFlags;
	}

	public boolean isSet(short flag) {
		// True only when every bit of flag is set, so a combined mask needs all of its bits.
		return (cellFlags & flag) == flag;
	}

	public void applyFlag(short flag) {
		if (isTogglingFlag(flag)) {
			// XOR turns bold, italic or strike on when off and off when on.
			cellFlags ^= flag;
		} else { // alignment flags replace the others of their group
			setFlag(flag);
		}
	}

	/**
	 * Set text flag. Clears previous values for occupying the same group.
	 * @param flag Text flag for the cell 
	 */
	public void setFlag(short flag) {
		// Clearing the group first keeps at most one alignment per axis; flags outside both groups
		// are simply ORed in.
		if (flag == hleftalignedFlag || flag == hcenteralignedFlag
				|| flag == hrightalignedFlag) {
			unSetFlag(hleftalignedFlag);
			unSetFlag(hcenteralignedFlag);
			unSetFlag(hrightalignedFlag);
		} else if (flag == vtopalignedFlag || flag == vcenteralignedFlag
				|| flag == vbottomalignedFlag) {
			unSetFlag(vtopalignedFlag);
			unSetFlag(vcenteralignedFlag);
			unSetFlag(vbottomalignedFlag);
		}
		cellFlags |= flag;
	}
	
	public void setText(String text) {
		this.cellText = text;
	}
	
	public String getText() {
		return this.cellText;
	}

	/**
	 * @param color color indices in colors.xml
	 */
	public void setBgColor(byte color) {
		this.cellBgColor = color;
	}
	
	/**
	 * @return color indices in colors.xml
	 */
	public byte getBgColor() {
		return this.cellBgColor;
	}
	
	/**
	 * @param color color indices in colors.xml
	 */
	public void setTextColor(byte color) {
		this.cellTextColor = color;
	}
	
	/**
	 * @return color indices in colors.xml
	 */
	public byte getTextColor() {
		return this.cellTextColor;
	}
	
	public void setTextSize(byte size) {
		this.cellTextSize = size;
	}
	
	public byte getTextSize() {
		return this.cellTextSize;
	}

	public int getRow() {
		return this.cellRow;
	}
	
	public int getCol() {
		return this.cellCol;
	}
	
	public void setRowCol(int row, int col) {
		this.cellRow = (short)row;
		this.cellCol = (byte)col;
	}
	
	public static boolean isTogglingFlag(short flag) {
		return flag == boldFlag || flag == italicFlag || flag == strikeFlag;
	}	
}
