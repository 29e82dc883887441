/*
 * Binder interface with one call that passes an ObjectWrapper and a MeasurementService.
 */
package ads.internal;

import android.os.IInterface;

import wrapper.ObjectWrapper;

public interface MeasurementEventListener extends IInterface {
    void setEventListener(ObjectWrapper p0, MeasurementService p1);
}
