/*
 * Abstract stub for the measurement manager interface; its static asInterface turns a raw binder
 * into a usable MeasurementEventListener.
 */
package ads.internal;

import android.os.IBinder;
import android.os.IInterface;

public abstract class MeasurementManagerStub extends BinderStub implements MeasurementEventListener {
    public static MeasurementEventListener asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.measurement.IMeasurementManager");
        // A same-process binder yields its local object directly; any other binder is wrapped in a
        // MeasurementManagerProxy, and a null binder returns null.
        return localInterface instanceof MeasurementEventListener ? (MeasurementEventListener) localInterface : new MeasurementManagerProxy(iBinder);
    }

    protected MeasurementManagerStub() {
        super(null);
    }
}
