/*
 * Client-side binder proxy that asks a remote creator for an ad manager. createAdManager marshals
 * its arguments into a parcel from ProxyBase, sends it with code 2 and returns the IBinder read
 * from the reply.
 */
package ads.client;

import ads.internal.AdapterCreator;
import ads.internal.ParcelHelper;
import ads.internal.ProxyBase;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import wrapper.WrappedObject;

public final class AdManagerCreatorProxy extends ProxyBase
    implements IInterface
{

    AdManagerCreatorProxy(IBinder ibinder)
    {
        super(ibinder, "com.google.android.gms.ads.internal.client.IAdManagerCreator");
    }

    public final IBinder createAdManager(WrappedObject wrapped, AdSize adSize, String s, AdapterCreator adapterCreator, int version, int j)
        
    {
        // Values are written in a fixed order (wrapper, size, string, adapter creator, two ints)
        // that the receiving side reads positionally, so reordering these writes breaks the call.
        Parcel parcel = obtainParcel();
        ParcelHelper.writeStrongInterface(parcel, wrapped);
        ParcelHelper.writeTypedObject(parcel, adSize);
        parcel.writeString(s);
        ParcelHelper.writeStrongInterface(parcel, adapterCreator);
        parcel.writeInt(250505300);
        parcel.writeInt(j);
        Parcel reply = transactForReply(2, parcel);
        IBinder binder = reply.readStrongBinder();
        reply.recycle();
        return binder;
    }
}
