/*
 * Server-side base for the instream load callback. It adds a static converter from a raw IBinder
 * to the interface type.
 */
package ads.internal;

import android.os.IBinder;
import android.os.IInterface;

public abstract class InstreamAdLoadCallbackStub extends StubBase implements InstreamAdLoadCallback {

    protected InstreamAdLoadCallbackStub() {
        super(null);
    }

    public static InstreamAdLoadCallback asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // A binder in this process returns its own local object, so calls skip marshalling. Any
        // other binder is wrapped in a new proxy, and null gives null.
        IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.instream.client.IInstreamAdLoadCallback");
        if (iInterface instanceof InstreamAdLoadCallback) {
            return (InstreamAdLoadCallback) iInterface;
        } else {
            return new InstreamAdLoadCallbackProxy(iBinder);
        }
    }
}
