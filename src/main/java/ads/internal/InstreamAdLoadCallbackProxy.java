/*
 * Binder proxy for the instream load callback interface. ProxyBase keeps the remote binder and the
 * descriptor written into each request.
 */
package ads.internal;

import android.os.IBinder;

public final class InstreamAdLoadCallbackProxy extends ProxyBase implements InstreamAdLoadCallback {

    InstreamAdLoadCallbackProxy(IBinder remote) {
        super(remote, "com.google.android.gms.ads.internal.instream.client.IInstreamAdLoadCallback");
    }
}
