/*
 * Turns an IBinder into an AppInstallAdLoadedListener and adds no transaction handling of its own.
 * A null binder gives null. An object found in this process by queryLocalInterface is returned as
 * is, and any other binder is wrapped in AppInstallAdLoadedListenerProxy.
 */
package ads.internal;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AppInstallAdLoadedStub extends StubBase implements AppInstallAdLoadedListener {
    public static AppInstallAdLoadedListener asInterface(IBinder binder) {
        IInterface result;
        if (binder == null) {
            return null;
        }
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.IOnAppInstallAdLoadedListener");
        if (localInterface instanceof AppInstallAdLoadedListener) {
            result = localInterface;
        } else {
            result = new AppInstallAdLoadedListenerProxy(binder);
        }
        return (AppInstallAdLoadedListener) result;
    }

    protected AppInstallAdLoadedStub() {
        super(null);
    }
}
