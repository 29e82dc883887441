/*
 * Server-side base for the custom template ad interface. It adds a static converter from a raw
 * IBinder to the interface type.
 */
package ads.internal;

import android.os.IBinder;
import android.os.IInterface;

public abstract class NativeCustomTemplateAdStub extends StubBase implements NativeCustomTemplateAd {

    protected NativeCustomTemplateAdStub() {
        super(null);
    }

    public static NativeCustomTemplateAd asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // A binder in this process returns its local object directly. Any other binder is wrapped
        // in a NativeCustomTemplateAdProxy, and a null binder gives null.
        IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.INativeCustomTemplateAd");
        if (iInterface instanceof NativeCustomTemplateAd) {
            return (NativeCustomTemplateAd) iInterface;
        } else {
            return new NativeCustomTemplateAdProxy(iBinder);
        }
    }

}
