/*
 * Deprecated marker interface that extends IInterface and declares no methods.
 */
package ads.internal;

import android.os.IInterface;

@Deprecated
public interface LegacyMarker extends IInterface {
}
