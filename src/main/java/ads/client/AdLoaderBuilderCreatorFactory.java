/*
 * Maps a raw IBinder to an AdLoaderBuilderProxy-compatible object for the Mapper contract,
 * returning null for a null binder.
 */
package ads.client;

import android.os.IBinder;
import android.os.IInterface;

import app.ads2.Mapper;

public final class AdLoaderBuilderCreatorFactory implements Mapper {
    @Override
    public final Object apply(Object obj) {
        IBinder iBinder = (IBinder) obj;
        if (iBinder == null) {
            return null;
        }
        // An in-process object that is already an AdLoaderBuilderProxy is reused as is; any other
        // binder is wrapped in a new proxy that forwards calls across it.
        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.client.IAdLoaderBuilderCreator");
        if (localInterface instanceof AdLoaderBuilderProxy) {
            return localInterface;
        }
        return new AdLoaderBuilderProxy(iBinder);
    }
}
