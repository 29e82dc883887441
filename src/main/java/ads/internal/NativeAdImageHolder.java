/*
 * Snapshots a remote NativeAdImage into final fields so the getters never make binder calls. The
 * constructor reads drawable, URI, scale, width and height in that order, each in its own try
 * block. A failed remote call therefore leaves only that field at its fallback, the remaining
 * reads still run, and each failure is logged through AdLog.
 */
package ads.internal;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.RemoteException;
import images.NativeAdImageBase;
import wrapper.WrappedObject;
import wrapper.ObjectUnwrapper;
import app.ads2.AdLog;

public final class NativeAdImageHolder extends NativeAdImageBase {

    private final NativeAdImage image;
    private final Drawable drawable;
    private final double scale;
    private final int width;
    private final int height;
    private final Uri uri;

    public NativeAdImageHolder(NativeAdImage image) {
        Drawable drawable = null;
        Uri uri = null;
        this.image = image;

        try {
            // The drawable arrives as a WrappedObject. A null wrapper leaves drawable null;
            // otherwise the unwrapped object is cast to Drawable, which throws ClassCastException
            // if it is some other type.
            WrappedObject wrapper = this.image.getDrawable();
            if (wrapper != null) {
                drawable = (Drawable) ObjectUnwrapper.unwrap(wrapper);
            }
        } catch (RemoteException remote_exception) {
            AdLog.errorThrowable("", remote_exception);
        }
        this.drawable = drawable;

        try {
            uri = this.image.getUri();
        } catch (RemoteException remote_exception) {
            AdLog.errorThrowable("", remote_exception);
            uri = null;
        }
        this.uri = uri;

        // Fallbacks are 1.0 for scale, -1 for width and height, and null for the URI and drawable.
        // A remote value replaces its fallback only on success. A size of -1 therefore means the
        // read failed or the remote itself reported -1.
        double scale = 1.0;
        try {
            scale = this.image.getScale();
        } catch (RemoteException remote_exception) {
            AdLog.errorThrowable("", remote_exception);
        }
        this.scale = scale;

        int width = -1;
        try {
            width = this.image.getWidth();
        } catch (RemoteException remote_exception) {
            AdLog.errorThrowable("", remote_exception);
        }
        this.width = width;

        int height = -1;
        try {
            height = this.image.getHeight();
        } catch (RemoteException remote_exception) {
            AdLog.errorThrowable("", remote_exception);
        }
        this.height = height;
    }

    @Override // images.NativeAdImageBase
    public final Drawable getDrawable() {
        return this.drawable;
    }

    @Override // images.NativeAdImageBase
    public final double getScale() {
        return scale;
    }

    @Override // images.NativeAdImageBase
    public final Uri getUri() {
        return this.uri;
    }

    @Override // images.NativeAdImageBase
    public final int getHeight() {
        return height;
    }

    @Override // images.NativeAdImageBase
    public final int getWidth() {
        return width;
    }
}
