/*
 * Calling-side proxy that asks the remote creator for a settings manager binder through
 * transaction 1.
 */
package ads.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import ads.internal.ParcelHelper;
import ads.internal.ProxyBase;
import dynamic.WrappedObject;

public final class MobileAdsSettingManagerCreatorProxy extends ProxyBase implements IInterface {
    MobileAdsSettingManagerCreatorProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.client.IMobileAdsSettingManagerCreator");
    }

    public final IBinder createMobileAdsSettingManager(WrappedObject objectWrapper, int version) {
        Parcel parcel = obtainParcel();
        // Arguments are written in the order the remote side reads them: first the wrapped object,
        // then the fixed integer constant.
        ParcelHelper.writeStrongInterface(parcel, objectWrapper);
        parcel.writeInt(250505300);
        Parcel reply = transactForReply(1, parcel);
        // The result is a raw binder, not yet a manager interface, and the reply parcel is
        // recycled once the binder has been read.
        IBinder binder = reply.readStrongBinder();
        reply.recycle();
        return binder;
    }
}
