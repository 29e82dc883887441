/*
 * Binder proxy for the app-open load callback interface. ProxyBase holds the remote binder and the
 * descriptor.
 */
package ads.internal;

import android.os.IBinder;

public final class AppOpenAdLoadCallbackProxy extends ProxyBase implements AppOpenAdLoadCallback {

    AppOpenAdLoadCallbackProxy(IBinder remote) {
        super(remote, "com.google.android.gms.ads.internal.appopen.client.IAppOpenAdLoadCallback");
    }
}
