/*
 * Declares an empty final class with no members or behaviour.
 */
package app.notes.list;

public final class Placeholder {
}
