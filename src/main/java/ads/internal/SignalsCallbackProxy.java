/*
 * Client-side proxy for SignalsCallback that adds no methods, only binding the binder to its
 * descriptor.
 */
package ads.internal;

import android.os.IBinder;

public final class SignalsCallbackProxy extends ProxyBase implements SignalsCallback {
    SignalsCallbackProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.mediation.client.rtb.ISignalsCallback");
    }
}
