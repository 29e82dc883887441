/*
 * Builds a client-side view of a native ad's attribution from an AttributionInfo. The constructor
 * pulls the text, then turns each binder in the attribution list into a NativeAdImage wrapped in a
 * NativeImageHolder. Each remote call is guarded separately, so a failure in one still lets the
 * other complete.
 */
package ads.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import app.ads2.AdLog;
import formats.AttributionBase;

import java.util.ArrayList;
import java.util.List;

public final class NativeAdBuilder extends AttributionBase {
    /**
     * Gets one holder for each binder entry in the attribution list, in list order.
     */
    private final List nativeImages = new ArrayList();
    private final AttributionInfo delegate;
    private String attributionText;

    public NativeAdBuilder(AttributionInfo delegate) {
        this.delegate = delegate;
        try {
            // If the remote call fails, attributionText falls back to an empty string, so it is
            // never null after a failure.
            attributionText = delegate.getAttributionText();
        } catch (RemoteException e) {
            AdLog.errorThrowable("", e);
            attributionText = "";
        }
        try {
            // A RemoteException here or inside the loop jumps to the catch below, keeping any
            // images already added.
            for (Object obj : delegate.getAttributionList()) {
                NativeAdImage image = null;
                // Entries that are not binders are skipped without any error.
                if (obj instanceof IBinder) {
                    IBinder iBinder = (IBinder) obj;
                    if (iBinder != null) {
                        // A same-process binder yields its local NativeAdImage directly; any other
                        // binder is wrapped in a proxy.
                        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.INativeAdImage");
                        if (localInterface instanceof NativeAdImage) {
                            image = (NativeAdImage) localInterface;
                        } else {
                            image = new NativeAdImageProxy(iBinder);
                        }
                    }
                }
                if (image != null) {
                    nativeImages.add(new NativeImageHolder(image));
                }
            }
        } catch (RemoteException e2) {
            // A failure is logged, and the constructor still returns with whatever images were
            // collected.
            AdLog.errorThrowable("", e2);
        }
    }
}
