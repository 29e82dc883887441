/*
 * Publishes the current Marker through a volatile field that starts as an empty implementation.
 */
package ads.internal;

public final class MarkerHolder {

    private static final Marker noOpMarker = new EmptyMarkerImpl();
    private static volatile Marker current = noOpMarker;

    public static Marker getCurrent() {
        return current;
    }
}
