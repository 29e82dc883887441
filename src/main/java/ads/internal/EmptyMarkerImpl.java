/*
 * Marker implementation with no members. MarkerHolder uses it as its default marker.
 */
package ads.internal;

final class EmptyMarkerImpl implements Marker {

    EmptyMarkerImpl() {
    }
}
