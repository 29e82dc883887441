/*
 * Client side of the overlay binder interface: every method packs its arguments into a parcel from
 * obtainParcel, in a fixed order, and sends it under a numeric transaction code through the
 * ProxyBase helpers. Calls with no result go through transactVoid, while onBackPressed and
 * onSaveInstanceState use transactForReply, read the reply and recycle it themselves. The remote
 * side must read fields in the same order and map the same codes, so reordering writes or changing
 * a code breaks the call.
 */
package ads.internal;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import wrapper.IObjectWrapper;

public final class AdOverlayProxy extends ProxyBase implements AdOverlay {
    AdOverlayProxy(IBinder binder) {
        // Same descriptor that AdOverlayStub.asInterface queries when looking for a same-process
        // object.
        super(binder, "com.google.android.gms.ads.internal.overlay.client.IAdOverlay");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Parcel parcel = obtainParcel();
        parcel.writeInt(requestCode);
        parcel.writeInt(resultCode);
        ParcelHelper.writeTypedObject(parcel, data);
        transactVoid(12, parcel);
    }

    @Override
    public final boolean onBackPressed() {
        Parcel reply = transactForReply(11, obtainParcel());
        // The reply is read before recycle is called, because a recycled parcel must not be read
        // again.
        boolean bool = ParcelHelper.readBoolean(reply);
        reply.recycle();
        return bool;
    }

    @Override
    public final void onCreate() {
        transactVoid(2, obtainParcel());
    }

    @Override
    public final void onCreateWithExtras(Bundle bundle) {
        Parcel parcel = obtainParcel();
        ParcelHelper.writeTypedObject(parcel, bundle);
        transactVoid(1, parcel);
    }

    @Override
    public final void onDestroy() {
        transactVoid(9, obtainParcel());
    }

    @Override
    public final void onFinish() {
        transactVoid(7, obtainParcel());
    }

    @Override
    public final void onPause() {
        transactVoid(10, obtainParcel());
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Parcel parcel = obtainParcel();
        parcel.writeInt(requestCode);
        parcel.writeStringArray(permissions);
        parcel.writeIntArray(grantResults);
        transactVoid(15, parcel);
    }

    @Override
    public final void onRestart() {
        transactVoid(14, obtainParcel());
    }

    @Override
    public final void onResume() {
        transactVoid(5, obtainParcel());
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        Parcel parcel = obtainParcel();
        ParcelHelper.writeTypedObject(parcel, bundle);
        Parcel reply = transactForReply(6, parcel);
        // A non-zero leading int means the remote side sent a bundle back, and its contents are
        // read into the caller's bundle in place, so the result comes back through the argument,
        // not a return value; with zero the bundle is left as it was.
        if (reply.readInt() != 0) {
            bundle.readFromParcel(reply);
        }
        reply.recycle();
    }

    @Override
    public final void onStart() {
        transactVoid(3, obtainParcel());
    }

    @Override
    public final void onStop() {
        transactVoid(4, obtainParcel());
    }

    @Override
    public final void onUserLeaveHint() {
        transactVoid(8, obtainParcel());
    }

    @Override
    public final void onWindowFocus(IObjectWrapper objectWrapper) {
        Parcel parcel = obtainParcel();
        ParcelHelper.writeObject(parcel, objectWrapper);
        transactVoid(13, parcel);
    }
}
