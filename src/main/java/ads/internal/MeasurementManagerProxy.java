/*
 * Client-side proxy for MeasurementEventListener that marshals setEventListener into a binder
 * transaction tagged with the measurement manager descriptor.
 */
package ads.internal;

import android.os.IBinder;
import android.os.Parcel;

import wrapper.ObjectWrapper;

public final class MeasurementManagerProxy extends BinderProxy implements MeasurementEventListener {
    MeasurementManagerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.measurement.IMeasurementManager");
    }

    @Override // ads.internal.MeasurementEventListener
    public final void setEventListener(ObjectWrapper wrapper, MeasurementService measurementService) {
        Parcel data = obtainData();
        ParcelHelper.writeInterface(data, wrapper);
        ParcelHelper.writeInterface(data, measurementService);
        // The wrapper must be written before the service, because the receiving side reads both
        // interfaces in that order under code 2.
        transactAndCheck(2, data);
    }
}
