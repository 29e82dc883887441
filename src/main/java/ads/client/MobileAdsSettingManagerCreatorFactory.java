/*
 * Mapper that turns an IBinder into a MobileAdsSettingManagerCreatorProxy, or returns null for a
 * null binder.
 */
package ads.client;

import android.os.IBinder;
import android.os.IInterface;

import app.ads2.Mapper;

public final class MobileAdsSettingManagerCreatorFactory implements Mapper {
    @Override
    public final Object apply(Object obj) {
        IBinder iBinder = (IBinder) obj;
        if (iBinder == null) {
            return null;
        }
        // An in-process object that is already a proxy is returned directly; any other binder,
        // including one whose local interface has another type, is wrapped in a new proxy.
        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.client.IMobileAdsSettingManagerCreator");
        if (localInterface instanceof MobileAdsSettingManagerCreatorProxy) {
            return localInterface;
        }
        return new MobileAdsSettingManagerCreatorProxy(iBinder);
    }
}
