/*
 * Calling side of the settings interface: each method fills a parcel from obtainParcel with its
 * arguments, sends it under a fixed transaction code, and getters read one value from the reply
 * before recycling it. Codes and argument order must match MobileAdsSettingManagerStub exactly,
 * since the stub dispatches by code and reads fields in sequence; setAppIdListener, for example,
 * writes the string before the binder while showAdInspector writes the binder first. Void calls go
 * through transactVoid and read no reply here.
 */
package ads.client;

import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import ads.internal.AdapterCreator;
import ads.internal.EntryParcel;
import ads.internal.InitializationListener;
import ads.internal.ParcelHelper;
import ads.internal.ProxyBase;
import dynamic.WrappedObject;

public final class MobileAdsSettingManagerProxy extends ProxyBase implements MobileAdsSettingManager {

    MobileAdsSettingManagerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.client.IMobileAdsSettingManager");
    }

    @Override
    public final void setAppSettings(AdapterCreator adapterCreator) {
        Parcel parcel = obtainParcel();
        ParcelHelper.writeStrongInterface(parcel, adapterCreator);
        // Code 11 is turned back into setAppSettings on the stub side through
        // AdapterCreatorStub.asInterface.
        transactVoid(11, parcel);
    }

    @Override
    public final void setAdDimensions(DimensionsParcel dimensionsParcel) {
        Parcel parcel = obtainParcel();
        // Written with ParcelHelper.writeParcelable so the stub can read it back with
        // DimensionsParcel.CREATOR under code 14.
        ParcelHelper.writeParcelable(parcel, dimensionsParcel);
        transactVoid(14, parcel);
    }

    @Override
    public final void setAppIdListener(String str, WrappedObject objectWrapper) {
        Parcel parcel = obtainParcel();
        // String first, binder second; the stub's code 6 reads them in this order, the reverse of
        // code 5.
        parcel.writeString(str);
        ParcelHelper.writeStrongInterface(parcel, objectWrapper);
        transactVoid(6, parcel);
    }

    @Override
    public final void setAppIdentifier(String appIdentifier) {
        Parcel parcel = obtainParcel();
        parcel.writeString(appIdentifier);
        transactVoid(18, parcel);
    }

    @Override
    public final List getEntries() {
        Parcel reply = transactForReply(13, obtainParcel());
        // The reply is a typed list rebuilt with EntryParcel.CREATOR, matching the stub's
        // writeTypedList under code 13.
        ArrayList entries = reply.createTypedArrayList(EntryParcel.CREATOR);
        reply.recycle();
        return entries;
    }

    @Override
    public final void initialize() {
        // Sends a request with no arguments of its own under code 1.
        transactVoid(1, obtainParcel());
    }

    @Override
    public final void setInitializationListener(InitializationListener initializationListener) {
        Parcel parcel = obtainParcel();
        ParcelHelper.writeStrongInterface(parcel, initializationListener);
        transactVoid(12, parcel);
    }

    @Override
    public final void setAppVolume(float volume) {
        Parcel parcel = obtainParcel();
        // The stub reads one float under code 2 and then calls checkNoDataLeft, so adding more
        // data here needs a matching change in the stub.
        parcel.writeFloat(volume);
        transactVoid(2, parcel);
    }

    @Override
    public final void setAppVersion(String appVersion) {
        Parcel parcel = obtainParcel();
        parcel.writeString(appVersion);
        transactVoid(3, parcel);
    }

    @Override
    public final void setAppMuted(boolean muted) {
        Parcel parcel = obtainParcel();
        // Booleans go on the wire as an int: 1 for true, 0 for false.
        parcel.writeInt(muted ? 1 : 0);
        transactVoid(4, parcel);
    }

    @Override
    public final void showAdInspector(WrappedObject wrapper, String string) {
        Parcel parcel = obtainParcel();
        // Stub case 5 reads the binder first and then the string.
        ParcelHelper.writeStrongInterface(parcel, wrapper);
        parcel.writeString(string);
        transactVoid(5, parcel);
    }

    @Override
    public final float getAppVolume() {
        Parcel reply = transactForReply(7, obtainParcel());
        // Reads the single float that the stub writes for code 7.
        float volume = reply.readFloat();
        reply.recycle();
        return volume;
    }

    @Override
    public final boolean isMuted() {
        Parcel reply = transactForReply(8, obtainParcel());
        // Any non-zero int counts as muted, matching the stub's 1 for true and 0 for false.
        boolean muted = reply.readInt() != 0;
        reply.recycle();
        return muted;
    }

    @Override
    public final String getVersionString() {
        Parcel reply = transactForReply(9, obtainParcel());
        // Can be null when the remote side wrote a null string.
        String versionString = reply.readString();
        reply.recycle();
        return versionString;
    }

    @Override
    public final void setPackageName(String packageName) {
        Parcel parcel = obtainParcel();
        parcel.writeString(packageName);
        transactVoid(10, parcel);
    }

    @Override
    public final void resetState() {
        // Code 15 carries no arguments.
        transactVoid(15, obtainParcel());
    }

    @Override
    public final void setAdInspectorClosedListener(AdInspectorClosedListener adInspectorClosedListener) {
        Parcel parcel = obtainParcel();
        ParcelHelper.writeStrongInterface(parcel, adInspectorClosedListener);
        transactVoid(16, parcel);
    }

    @Override
    public final void setAdsMuted(boolean muted) {
        Parcel parcel = obtainParcel();
        // Same int encoding as setAppMuted but a separate code, 17, so the two mute settings stay
        // distinct on the receiving side.
        parcel.writeInt(muted ? 1 : 0);
        transactVoid(17, parcel);
    }
}
