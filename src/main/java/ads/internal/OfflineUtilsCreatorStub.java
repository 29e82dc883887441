/*
 * Turns a binder into an IOfflineUtilsCreator: null gives null, a same-process implementation is
 * returned as is, and anything else is wrapped in OfflineUtilsCreatorProxy. Subclasses supply
 * createOfflineUtils.
 */
package ads.internal;

import android.os.IBinder;
import android.os.IInterface;

public abstract class OfflineUtilsCreatorStub extends StubBase implements IOfflineUtilsCreator {

    public static IOfflineUtilsCreator asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.gms.ads.internal.offline.IOfflineUtilsCreator");
        if (local instanceof IOfflineUtilsCreator) {
            return (IOfflineUtilsCreator) local;
        }
        return new OfflineUtilsCreatorProxy(binder);
    }

    protected OfflineUtilsCreatorStub() {
        super(null);
    }
}
