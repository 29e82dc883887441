/*
 * Empty final class with no members, used here only as a ResultCallback constructor parameter
 * type.
 */
package ads.client;

public final class ConstantsHolder
{
}
