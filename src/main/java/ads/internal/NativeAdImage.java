/*
 * Binder interface for a remote ad image. It exposes the image's URI, scale, width, height and
 * wrapped drawable, and any of these reads may throw RemoteException.
 */
package ads.internal;

import android.net.Uri;
import android.os.IInterface;
import android.os.RemoteException;
import wrapper.WrappedObject;

public interface NativeAdImage extends IInterface {

    Uri getUri() throws RemoteException;

    double getScale() throws RemoteException;

    int getWidth() throws RemoteException;

    int getHeight() throws RemoteException;

    WrappedObject getDrawable() throws RemoteException;
}
