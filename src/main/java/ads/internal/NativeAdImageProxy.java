/*
 * Client-side proxy for NativeAdImage. Each getter sends a transaction with its own code, reads
 * one value from the reply and recycles the reply: 1 for the drawable, 2 for the URI, 3 for the
 * scale, 4 for the width and 5 for the height.
 */
package ads.internal;

import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;

import wrapper.WrappedObject;

public final class NativeAdImageProxy extends BinderProxy implements NativeAdImage {
    NativeAdImageProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.formats.client.INativeAdImage");
    }

    @Override // ads.internal.NativeAdImage
    public final Uri getUri() {
        // The URI is read as a typed object using Uri.CREATOR, so a null marker in the reply gives
        // a null result.
        Parcel reply = transactAndRead(2, obtainData());
        Uri uri = (Uri) ParcelHelper.readTypedObject(reply, Uri.CREATOR);
        reply.recycle();
        return uri;
    }

    @Override // ads.internal.NativeAdImage
    public final double getScale() {
        Parcel reply = transactAndRead(3, obtainData());
        // The value is read before recycle, because a recycled parcel's contents must not be read.
        double scale = reply.readDouble();
        reply.recycle();
        return scale;
    }

    @Override // ads.internal.NativeAdImage
    public final WrappedObject getDrawable() {
        // Code 1 returns a strong binder, which is then wrapped as a WrappedObject.
        Parcel reply = transactAndRead(1, obtainData());
        WrappedObject wrapper = WrappedObject.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return wrapper;
    }

    @Override // ads.internal.NativeAdImage
    public final int getWidth() {
        // Width and height come from separate transactions, so each call is its own round trip.
        Parcel reply = transactAndRead(4, obtainData());
        int width = reply.readInt();
        reply.recycle();
        return width;
    }

    @Override // ads.internal.NativeAdImage
    public final int getHeight() {
        Parcel reply = transactAndRead(5, obtainData());
        int height = reply.readInt();
        reply.recycle();
        return height;
    }
}
