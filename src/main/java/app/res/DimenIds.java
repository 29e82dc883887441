/*
 * Holds integer resource identifiers for small, medium and large icon dimensions.
 */
package app.res;

public final class DimenIds {
   public static final int iconSmall = 0x7f070329;
   public static final int iconMedium = 0x7f07032a;
   public static final int iconLarge = 0x7f07032b;
}
