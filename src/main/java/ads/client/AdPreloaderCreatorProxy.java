/*
 * Binder proxy that only wraps an IBinder with its interface descriptor through ProxyBase and
 * declares no transactions of its own.
 */
package ads.client;

import ads.internal.ProxyBase;
import android.os.IBinder;
import android.os.IInterface;

public final class AdPreloaderCreatorProxy extends ProxyBase
    implements IInterface
{

    AdPreloaderCreatorProxy(IBinder ibinder)
    {
        super(ibinder, "com.google.android.gms.ads.internal.client.IAdPreloaderCreator");
    }
}
