/*
 * Receiving side of the custom-click callback: asInterface turns a binder into a listener, and
 * handleTransaction decodes incoming calls and forwards them to onCustomClick, which a subclass
 * supplies.
 */
package ads.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class CustomClickListenerStub extends StubBase implements CustomClickListener {

    public CustomClickListenerStub() {
        super("com.google.android.gms.ads.internal.formats.client.IOnCustomClickListener");
    }

    public static CustomClickListener asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.IOnCustomClickListener");
        if (local instanceof CustomClickListener) {
            return (CustomClickListener) local;
        }
        return new CustomClickListenerProxy(binder);
    }

    @Override
    protected final boolean handleTransaction(int code, Parcel in, Parcel out, int flags) {
        // Only code 1 is handled; any other code returns false with nothing written to the reply.
        if (code != 1) {
            return false;
        }
        IBinder strongBinder = in.readStrongBinder();
        NativeCustomTemplateAd ad;
        // A null binder yields a null ad; a same-process object is used as is, otherwise the
        // binder is wrapped in NativeCustomTemplateAdProxy.
        if (strongBinder == null) {
            ad = null;
        } else {
            IInterface local = strongBinder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.INativeCustomTemplateAd");
            ad = local instanceof NativeCustomTemplateAd ? (NativeCustomTemplateAd) local : new NativeCustomTemplateAdProxy(strongBinder);
        }
        String name = in.readString();
        // Runs after both the binder and the name are read and before the callback is invoked.
        ParcelHelper.enforceNoDataAvail(in);
        onCustomClick(ad, name);
        out.writeNoException();
        return true;
    }
}
