/*
 * Holds one spreadsheet cell's text, position and style: colours as "#rrggbb" text, a font size,
 * and a short bit field of style flags. The low bits are bold, italic and strike, which toggle
 * independently of each other. Bits 0x100 to 0x2000 hold horizontal and vertical alignment, and
 * setStyle keeps a single flag on each axis. New cells start left- and bottom-aligned, with dark
 * text on white at size 14.
 */
package app.spreadsheet;

public class Cell {
	final public static short hleftalignedFlag = 0x100;
	final public static short hcenteralignedFlag = 0x200;
	final public static short hrightalignedFlag = 0x400;
	final public static short vtopalignedFlag = 0x800;
	final public static short vcenteralignedFlag = 0x1000;
	final public static short vbottomalignedFlag = 0x2000;
	final public static short boldFlag = 1;
	final public static short italicFlag = 2;
	final public static short strikeFlag = 4;
	final public static short defaultFlag = hleftalignedFlag | vbottomalignedFlag;// 0x2100
	final public static byte defaultTextSize = 14;
	final public static String defaultBgColor = "#ffffff";
	final public static String defaultTextColor = "#222222";
	private String cellTextColor, cellBgColor;
	/**
	 * The column is narrowed to a byte, so only columns 0 to 127 keep their value (200 becomes
	 * -56). The row, narrowed to a short, keeps 0 to 32767.
	 */
	private byte cellTextSize, cellCol ;
	private short cellFlags=defaultFlag, cellRow;
	private String cellText;
	
	public Cell(int row, int col) {
		this("",row, col);
	}

	public Cell(String text, int row, int col) {
		super();
		this.cellText = text;
		cellBgColor = defaultBgColor;
		cellTextColor = defaultTextColor;
		cellTextSize = defaultTextSize;
		cellRow = (short) row;
		cellCol = (byte)col;
	}
	
	/**
	 * The text is not compared: only flags, colours and size.
	 */
	public boolean hasDefaultStyle() {
		return cellFlags == defaultFlag
				&& cellTextColor.equals(defaultTextColor)
				&& cellBgColor.equals(defaultBgColor)
				&& cellTextSize == defaultTextSize;
	}

	public void setStyleFlags(short flag) {
		this.cellFlags = flag;
	}

	/**
	 * Clear flag
	 * @param flag text flag to be unset
	 */
	public void unSetFlag(Short flag) {
		// The Short is unboxed and its bit is cleared, so clearing 0x100 turns 0x2100 into 0x2000.
		cellFlags &= ~flag;
	}

	public short getStyleFlags() {
		return this.cellFlags;
	}

	public boolean hasStyle(short flag) {
		// True only when every bit of flag is set, so a combined mask checks all of its bits.
		return (cellFlags & flag) == flag;
	}

	public void toggleStyle(short flag) {
		if (isToggleStyle(flag)) {
			// XOR flips the bit: bold on 0x2100 gives 0x2101, and toggling bold again gives
			// 0x2100.
			cellFlags ^= flag;
		} else { // alignment flags replace the others of their group
			// An alignment flag is set rather than flipped, so pressing it twice leaves it on.
			setStyle(flag);
		}
	}

	/**
	 * Set text flag. Clears previous values for occupying the same group.
	 * @param flag Text flag for the cell 
	 */
	public void setStyle(short flag) {
		// Setting hcenter on 0x2100 clears 0x100 and gives 0x2200, and the vertical bits stay as
		// they were.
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
		// A flag outside both alignment groups, such as bold, is simply ORed in.
		cellFlags |= flag;
	}
	
	public void setText(String text) {
		this.cellText = text;
	}
	
	public String getText() {
		return this.cellText;
	}

	/**
	 * @param color "#rrggbb"
	 */
	public void setBackgroundColor(String color) {
		this.cellBgColor = color;
	}
	
	/**
	 * @return "#rrggbb"
	 */
	public String getBackgroundColor() {
		return this.cellBgColor;
	}
	
	/**
	 * @param color "#rrggbb"
	 */
	public void setTextColor(String color) {
		this.cellTextColor = color;
	}
	
	/**
	 * @return "#rrggbb"
	 */
	public String getTextColor() {
		return this.cellTextColor;
	}
	
	public void setFontSize(byte size) {
		this.cellTextSize = size;
	}
	
	public byte getFontSize() {
		return this.cellTextSize;
	}

	public int getRow() {
		return this.cellRow;
	}
	
	public int getCol() {
		return this.cellCol;
	}
	
	public void setPosition(int row, int col) {
		// Uses the same narrowing casts as the constructor, with the same limits.
		this.cellRow = (short)row;
		this.cellCol = (byte)col;
	}
	
	public static boolean isToggleStyle(short flag) {
		return flag == boldFlag || flag == italicFlag || flag == strikeFlag;
	}	
}
