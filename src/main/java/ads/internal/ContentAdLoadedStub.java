/*
 * Turns an IBinder into an IAdMarker and adds no transaction handling of its own. Null stays null,
 * and an in-process object from queryLocalInterface is returned as is. Any other binder is wrapped
 * in ContentAdLoadedListenerProxy.
 */
package ads.internal;

import android.os.IBinder;
import android.os.IInterface;

public abstract class ContentAdLoadedStub extends StubBase implements IAdMarker {
    public static IAdMarker asInterface(IBinder binder) {
        IInterface result;
        if (binder == null) {
            return null;
        }
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.IOnContentAdLoadedListener");
        if (localInterface instanceof IAdMarker) {
            result = localInterface;
        } else {
            result = new ContentAdLoadedListenerProxy(binder);
        }
        return (IAdMarker) result;
    }

    protected ContentAdLoadedStub() {
        super(null);
    }
}
