/*
 * Holds one shared integer constant whose value is zero.
 */
package ads.internal;

public class Constants {

    public static final int DEFAULT_VALUE = 0;
}
