/*
 * Wraps a map as an InitStatus, storing the given reference without copying it.
 */
package ads.internal;

import java.util.Map;

import status.InitStatus;

public final class MapHolder implements InitStatus {
    private final Map values;

    public MapHolder(Map map) {
        this.values = map;
    }
}
