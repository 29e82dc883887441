/*
 * Holds integer resource identifiers for the New, Delete, Share and Settings menu strings.
 */
package app.res;

public final class StringIds {
    public static final int menuNew      = 0x7f12012d;
    public static final int menuDelete   = 0x7f12012e;
    public static final int menuShare    = 0x7f12012f;
    public static final int menuSettings = 0x7f120130;
}
