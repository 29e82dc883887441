/*
 * Server side of the image interface: subclasses implement the getters, and this stub maps each
 * transaction code to one of them and writes its result into the reply. Codes 1 to 5 select
 * drawable, URI, scale, width and height. None of them reads arguments from data.
 */
package ads.internal;

import android.net.Uri;
import android.os.Parcel;
import android.os.RemoteException;
import wrapper.WrappedObject;

public abstract class NativeAdImageStub extends StubBase implements NativeAdImage {

    public NativeAdImageStub() {
        super("com.google.android.gms.ads.internal.formats.client.INativeAdImage");
    }

    @Override
    protected final boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1:
                WrappedObject drawable = getDrawable();
                // writeNoException is written before the payload so the caller's readException
                // finds the success marker first. The value after it must have the type the caller
                // reads.
                reply.writeNoException();
                ParcelHelper.writeObjectWrapper(reply, drawable);
                return true;
            case 2:
                Uri uri = getUri();
                reply.writeNoException();
                ParcelHelper.writeUri(reply, uri);
                return true;
            case 3:
                double scale = getScale();
                reply.writeNoException();
                reply.writeDouble(scale);
                return true;
            case 4:
                int width = getWidth();
                reply.writeNoException();
                reply.writeInt(width);
                return true;
            case 5:
                int height = getHeight();
                reply.writeNoException();
                reply.writeInt(height);
                return true;
        }
        // Any code other than 1 to 5 returns false, which tells the binder layer the transaction
        // was not handled.
        return false;
    }
}
