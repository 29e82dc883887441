/*
 * Base for MuteThisAdReason implementations; asInterface turns a binder into a usable instance of
 * the interface.
 */
package ads.client;

import android.os.IBinder;
import android.os.IInterface;

import ads.internal.StubBase;

public abstract class MuteThisAdReasonStub extends StubBase implements MuteThisAdReason {
    public static MuteThisAdReason asInterface(IBinder iBinder) {
        // Returns null for a null binder, the local object when it already implements the
        // interface in this process, and otherwise a MuteThisAdReasonProxy that forwards over the
        // binder.
        if (iBinder == null) {
            return null;
        }
        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.client.IMuteThisAdReason");
        if (localInterface instanceof MuteThisAdReason) {
            return (MuteThisAdReason) localInterface;
        }
        return new MuteThisAdReasonProxy(iBinder);
    }

    protected MuteThisAdReasonStub() {
        super(null);
    }
}
