/*
 * Client-side proxy for AttributionInfo that sends each call over the binder given to its
 * constructor, tagged with the attribution interface descriptor.
 */
package ads.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public final class AttributionInfoProxy extends ProxyBase implements AttributionInfo {
    AttributionInfoProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.formats.client.IAttributionInfo");
    }

    @Override // ads.internal.AttributionInfo
    public final String getAttributionText() throws RemoteException {
        // Code 2 fetches the text; the reply is recycled right after the read, so it must not be
        // touched afterwards.
        Parcel reply = transactForReply(2, obtainParcel());
        String text = reply.readString();
        reply.recycle();
        return text;
    }

    @Override // ads.internal.AttributionInfo
    public final List getAttributionList() throws RemoteException {
        Parcel reply = transactForReply(3, obtainParcel());
        // Reading with this class's loader returns raw entries, binders among them, which
        // NativeAdBuilder later filters.
        ArrayList list = reply.readArrayList(getClass().getClassLoader());
        reply.recycle();
        return list;
    }
}
