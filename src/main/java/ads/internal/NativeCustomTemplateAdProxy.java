/*
 * Client-side proxy that turns three NativeCustomTemplateAd calls into binder transactions. Code 4
 * returns the template id, code 9 the media view, and code 10 performs a click on a wrapped asset
 * and returns a boolean. Each call builds a token-prefixed request with obtainParcel and lets
 * transactForReply send and recycle it. It then reads the reply and recycles it.
 */
package ads.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import wrapper.WrappedObject;

public final class NativeCustomTemplateAdProxy extends ProxyBase implements NativeCustomTemplateAd {

    NativeCustomTemplateAdProxy(IBinder remote) {
        super(remote, "com.google.android.gms.ads.internal.formats.client.INativeCustomTemplateAd");
    }

    @Override
    public final WrappedObject getMediaView() throws RemoteException {
        // The result is read out before recycle, since a recycled parcel's contents must not be
        // used again.
        Parcel reply = transactForReply(9, obtainParcel());
        WrappedObject result = WrappedObject.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final String getTemplateId() throws RemoteException {
        Parcel reply = transactForReply(4, obtainParcel());
        String result = reply.readString();
        reply.recycle();
        return result;
    }

    @Override
    public final boolean performClick(WrappedObject clickableAsset) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelHelper.writeObjectWrapper(data, clickableAsset);
        Parcel reply = transactForReply(10, data);
        boolean result = ParcelHelper.readBoolean(reply);
        reply.recycle();
        return result;
    }
}
