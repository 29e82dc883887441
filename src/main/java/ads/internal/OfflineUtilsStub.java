/*
 * Turns an IBinder into OfflineUtils: null stays null, and an in-process object found by
 * queryLocalInterface is returned as is. Otherwise OfflineUtilsProxy wraps the binder. It adds no
 * transaction handling of its own.
 */
package ads.internal;

import android.os.IBinder;
import android.os.IInterface;

public abstract class OfflineUtilsStub extends StubBase implements OfflineUtils {
    public static OfflineUtils asInterface(IBinder binder) {
        IInterface result;
        if (binder == null) {
            return null;
        }
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.offline.IOfflineUtils");
        if (localInterface instanceof OfflineUtils) {
            result = localInterface;
        } else {
            result = new OfflineUtilsProxy(binder);
        }
        return (OfflineUtils) result;
    }

    protected OfflineUtilsStub() {
        super(null);
    }
}
