/*
 * Throws a message-less IllegalStateException when the checked condition is false.
 */
package ads.internal;

public final class Preconditions {
    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
