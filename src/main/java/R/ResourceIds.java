/*
 * Holds integer resource identifiers for a title and a subtitle.
 */
package R;

public final class ResourceIds {
   public static final int titleId = 0x7f0a0192;
   public static final int subtitleId = 0x7f0a0231;
}
