/*
 * Binder proxy that passes the remote IBinder and its interface descriptor to ProxyBase.
 */
package ads.internal;

import android.os.IBinder;

public final class ContentAdLoadedListenerProxy extends ProxyBase implements IAdMarker {

    ContentAdLoadedListenerProxy(IBinder remote) {
        super(remote, "com.google.android.gms.ads.internal.formats.client.IOnContentAdLoadedListener");
    }
}
