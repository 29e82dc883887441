/*
 * Resolves a binder to an AdOverlay: null stays null, an object living in the same process is
 * returned directly, and any other binder is wrapped in an AdOverlayProxy.
 */
package ads.internal;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AdOverlayStub extends StubBase implements AdOverlay {

    public static AdOverlay asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.gms.ads.internal.overlay.client.IAdOverlay");
        if (local instanceof AdOverlay) {
            return (AdOverlay) local;
        }
        return new AdOverlayProxy(binder);
    }

    protected AdOverlayStub() {
        super(null);
    }
}
