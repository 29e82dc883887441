/*
 * Empty interface used as the type of the markers that MarkerHolder publishes.
 */
package ads.internal;

public interface Marker {
}
