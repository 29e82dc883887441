/*
 * Empty class marked deprecated, with no fields or methods to call.
 */
package ads.internal;

@Deprecated
public final class LegacyPlaceholder {}
