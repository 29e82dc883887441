/*
 * Holds integer resource identifiers for a primary and an accent color.
 */
package app.res;

public final class ColorIds {
   public static final int primaryColor = 0x7f06031b;
   public static final int accentColor = 0x7f060341;
}
