/*
 * LoadTask that builds the offline utilities object, either through a remote ClientApiCreator or
 * by loading a creator class dynamically in loadLocal. There is no fallback: getFallback returns
 * null, and the local path also returns null when loading or the creator call fails.
 */
package ads.client;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import ads.internal.AdapterCreator;
import ads.internal.IOfflineUtilsCreator;
import ads.internal.OfflineUtilsCreatorStub;
import dynamic.ObjectWrappers;
import dynamic.WrappedObject;
import app.ads2.DynamiteLoader;
import app.ads2.LoaderException;

final class OfflineUtilsLoader extends LoadTask {
    /**
     * Only the context and the adapter creator are kept, and both load paths read them.
     */
    final Context context;
    final AdapterCreator adapterCreator;

    OfflineUtilsLoader(AdLoaderBuilder builder, Context context, AdapterCreator adapterCreator) {
        this.context = context;
        this.adapterCreator = adapterCreator;
    }

    @Override
    protected final Object getFallback() {
        return null;
    }

    @Override
    public final Object loadRemote(ClientApiCreator creator) {
        return creator.createOfflineUtils(ObjectWrappers.wrap(this.context), this.adapterCreator, 250505300);
    }

    @Override
    public final Object loadLocal() {
        WrappedObject objectWrapper = ObjectWrappers.wrap(this.context);
        try {
            if (false) {
                throw (RemoteException) null;
            }
            // Loads the named creator class, maps its binder to IOfflineUtilsCreator with
            // OfflineUtilsCreatorStub.asInterface, then asks it for the offline utilities with the
            // wrapped context and the same trailing constant as the remote path.
            return ((IOfflineUtilsCreator) DynamiteLoader.loadAndApply(this.context, "com.google.android.gms.ads.DynamiteOfflineUtilsCreatorImpl",
                    binder -> OfflineUtilsCreatorStub.asInterface((IBinder) binder))).createOfflineUtils(objectWrapper, this.adapterCreator, 250505300);
        } catch (LoaderException | RemoteException | NullPointerException unused) {
            return null;
        }
    }
}
