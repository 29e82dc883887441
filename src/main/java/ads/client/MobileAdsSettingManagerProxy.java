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

/**
 * Client side of the settings binder. Each code passed to transactVoid or transactForReply must
 * equal the matching case in MobileAdsSettingManagerStub, or the call reaches a different method.
 */
public final class MobileAdsSettingManagerProxy extends ProxyBase implements MobileAdsSettingManager {

    MobileAdsSettingManagerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.client.IMobileAdsSettingManager");
    }

    @Override
    public final void setAppSettings(AdapterCreator adapterCreator) {
        Parcel parcel = obtainParcel();
        ParcelHelper.writeStrongInterface(parcel, adapterCreator);
        transactVoid(11, parcel);
    }

    @Override
    public final void setAdDimensions(DimensionsParcel dimensionsParcel) {
        Parcel parcel = obtainParcel();
        ParcelHelper.writeParcelable(parcel, dimensionsParcel);
        transactVoid(14, parcel);
    }

    @Override
    public final void setAppIdListener(String str, WrappedObject objectWrapper) {
        Parcel parcel = obtainParcel();
        // Stub case 6 reads a string first and then the binder, so this write order must stay.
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
        // Elements are rebuilt with EntryParcel.CREATOR, so the stub side must write EntryParcel
        // items. The reply is recycled only after reading.
        ArrayList entries = reply.createTypedArrayList(EntryParcel.CREATOR);
        reply.recycle();
        return entries;
    }

    @Override
    public final void initialize() {
        transactVoid(1, obtainParcel());
    }

    @Override
    public final void setInitializationListener(InitializationListener initializationListener) {
        Parcel parcel = obtainParcel();
        ParcelHelper.writeStrongInterface(parcel, initializationListener);
        transactVoid(12, parcel);
    }
}
