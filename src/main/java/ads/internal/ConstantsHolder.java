/*
 * Empty final class that holds no state and offers no behavior.
 */
package ads.internal;

public final class ConstantsHolder {}
