/*
 * Receives Binder calls for AdapterCreator and turns raw binders back into AdapterCreator objects.
 * asInterface returns a same-process implementation directly and wraps a remote binder in
 * AdapterCreatorProxy. handleTransaction reads one class-name string per call, runs the matching
 * lookup, then writes the no-exception header followed by the result.
 */
package ads.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class AdapterCreatorStub extends StubBase implements AdapterCreator {
    public AdapterCreatorStub() {
        super("com.google.android.gms.ads.internal.mediation.client.IAdapterCreator");
    }

    /**
     * Returns null for a null binder. queryLocalInterface finds an object only when the
     * implementation lives in this process, so local calls skip marshalling.
     */
    public static AdapterCreator asInterface(IBinder binder) {
        IInterface result;
        if (binder == null) {
            return null;
        }
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IAdapterCreator");
        if (localInterface instanceof AdapterCreator) {
            result = localInterface;
        } else {
            result = new AdapterCreatorProxy(binder);
        }
        return (AdapterCreator) result;
    }

    /**
     * Codes 1 to 4 map to getAdapter, isSupportedClass, getAdapterInfo and hasAdapterClass. Any
     * other code returns false, which marks it as unhandled.
     */
    @Override
    protected final boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 1: {
                String className = data.readString();
                ParcelHelper.finish(data);
                IMediationAdapterService adapter = getAdapter(className);
                // The header must come before the result because the reading side consumes it
                // first.
                reply.writeNoException();
                ParcelHelper.writeParcelable(reply, adapter);
                break;
            }
            case 2: {
                String className = data.readString();
                ParcelHelper.finish(data);
                // Booleans go out as int 1 or 0. For example, a supported class writes 1.
                int supported = isSupportedClass(className) ? 1 : 0;
                reply.writeNoException();
                reply.writeInt(supported);
                break;
            }
            case 3: {
                String className = data.readString();
                ParcelHelper.finish(data);
                AdRequestService adapterInfo = getAdapterInfo(className);
                reply.writeNoException();
                ParcelHelper.writeParcelable(reply, adapterInfo);
                break;
            }
            case 4: {
                String className = data.readString();
                ParcelHelper.finish(data);
                int hasClass = hasAdapterClass(className) ? 1 : 0;
                reply.writeNoException();
                reply.writeInt(hasClass);
                break;
            }
            default:
                return false;
        }
        return true;
    }
}
