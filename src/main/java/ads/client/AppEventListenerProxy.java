/*
 * Binder proxy for AppEventListener that just hands its binder and descriptor string to ProxyBase.
 */
package ads.client;

import ads.internal.ProxyBase;
import android.os.IBinder;

public final class AppEventListenerProxy extends ProxyBase
    implements AppEventListener
{

    AppEventListenerProxy(IBinder ibinder)
    {
        super(ibinder, "com.google.android.gms.ads.internal.client.IAppEventListener");
    }
}
