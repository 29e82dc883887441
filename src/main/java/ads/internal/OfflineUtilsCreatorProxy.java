/*
 * Client side of the offline-utils creator. createOfflineUtils marshals the wrapper, the adapter
 * creator and a fixed int, then sends transaction 1. It turns the returned binder into
 * OfflineUtils.
 */
package ads.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import wrapper.ObjectWrapper;

public final class OfflineUtilsCreatorProxy extends ProxyBase implements IOfflineUtilsCreator {
    OfflineUtilsCreatorProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.offline.IOfflineUtilsCreator");
    }

    @Override // ads.internal.IOfflineUtilsCreator
    public final OfflineUtils createOfflineUtils(ObjectWrapper wrapper, AdapterCreator adapterCreator, int version) {
        IInterface result;
        Parcel data = obtainParcel();
        // Write order must match the order in which the receiving side reads.
        ParcelHelper.writeParcelable(data, wrapper);
        ParcelHelper.writeParcelable(data, adapterCreator);
        // A fixed value is sent; the int argument is not used
        data.writeInt(250505300);
        Parcel reply = transactForReply(1, data);
        IBinder binder = reply.readStrongBinder();
        // A null binder yields null. An in-process object is used directly, and anything else gets
        // OfflineUtilsProxy.
        if (binder == null) {
            result = null;
        } else {
            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.offline.IOfflineUtils");
            if (localInterface instanceof OfflineUtils) {
                result = localInterface;
            } else {
                result = new OfflineUtilsProxy(binder);
            }
        }
        OfflineUtils offlineUtils = (OfflineUtils) result;
        // reply is recycled only after the binder has been read out of it.
        reply.recycle();
        return offlineUtils;
    }
}
