/*
 * Calling-side MuteThisAdReason that fetches the reason through transaction 1 and reads one string
 * from the reply.
 */
package ads.client;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import ads.internal.ProxyBase;

public final class MuteThisAdReasonProxy extends ProxyBase implements MuteThisAdReason {

    MuteThisAdReasonProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.client.IMuteThisAdReason");
    }

    @Override
    public final String getReason() throws RemoteException {
        // The request carries no arguments, and the reply parcel is recycled after its one string
        // is read.
        Parcel reply = transactForReply(1, obtainParcel());
        String reason = reply.readString();
        reply.recycle();
        return reason;
    }
}
