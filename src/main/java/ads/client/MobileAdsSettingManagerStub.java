/*
 * Receiving side of the settings interface: handleTransaction maps each code from 1 to 18 to one
 * abstract method, reading arguments in the order the proxy writes them. Cases that take arguments
 * read them, call ParcelHelper.checkNoDataLeft, run the method and then write the no-exception
 * header. Getter cases run the method first and write its value after that header, so a method
 * that throws never writes a partial value. Codes outside 1 to 18 return false to mark the
 * transaction as not handled.
 */
package ads.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import java.util.List;

import ads.internal.AdapterCreator;
import ads.internal.AdapterCreatorStub;
import ads.internal.InitializationListener;
import ads.internal.InitializationListenerStub;
import ads.internal.ParcelHelper;
import ads.internal.StubBase;
import dynamic.WrappedObject;

public abstract class MobileAdsSettingManagerStub extends StubBase implements MobileAdsSettingManager {

    public MobileAdsSettingManagerStub() {
        // The descriptor is the same string the proxy passes to ProxyBase, so interface checks on
        // both sides agree.
        super("com.google.android.gms.ads.internal.client.IMobileAdsSettingManager");
    }

    @Override
    protected final boolean handleTransaction(int code, Parcel parcel, Parcel reply, int flags) {
        // Declared outside the switch so that code 16 can leave it null when the incoming binder
        // is null.
        AdInspectorClosedListener adInspectorClosedListener = null;
        switch (code) {
            case 1:
                // Codes 1 and 15 carry no arguments, so they skip the trailing-data check.
                initialize();
                reply.writeNoException();
                return true;
            case 2: {
                float volume = parcel.readFloat();
                ParcelHelper.checkNoDataLeft(parcel);
                setAppVolume(volume);
                reply.writeNoException();
                return true;
            }
            case 3: {
                String appVersion = parcel.readString();
                ParcelHelper.checkNoDataLeft(parcel);
                setAppVersion(appVersion);
                reply.writeNoException();
                return true;
            }
            case 4: {
                // ParcelHelper.readBoolean pairs with the proxy writing 1 or 0 as an int.
                boolean muted = ParcelHelper.readBoolean(parcel);
                ParcelHelper.checkNoDataLeft(parcel);
                setAppMuted(muted);
                reply.writeNoException();
                return true;
            }
            case 5: {
                // Code 5 reads the binder before the string, and code 6 reads the string before
                // the binder; swapping either order would misread both fields.
                WrappedObject wrapper = WrappedObject.Stub.asInterface(parcel.readStrongBinder());
                String string = parcel.readString();
                ParcelHelper.checkNoDataLeft(parcel);
                showAdInspector(wrapper, string);
                reply.writeNoException();
                return true;
            }
            case 6: {
                String string = parcel.readString();
                WrappedObject wrapper = WrappedObject.Stub.asInterface(parcel.readStrongBinder());
                ParcelHelper.checkNoDataLeft(parcel);
                setAppIdListener(string, wrapper);
                reply.writeNoException();
                return true;
            }
            case 7:
                float appVolume = getAppVolume();
                reply.writeNoException();
                // The value follows the no-exception header, which is written only after
                // getAppVolume returns normally.
                reply.writeFloat(appVolume);
                return true;
            case 8: {
                // Encodes the boolean as 1 or 0; the proxy treats any non-zero value as true.
                int muted = isMuted() ? 1 : 0;
                reply.writeNoException();
                reply.writeInt(muted);
                return true;
            }
            case 9:
                String versionString = getVersionString();
                reply.writeNoException();
                reply.writeString(versionString);
                return true;
            case 10: {
                String packageName = parcel.readString();
                ParcelHelper.checkNoDataLeft(parcel);
                setPackageName(packageName);
                reply.writeNoException();
                return true;
            }
            case 11: {
                // Turns the binder into an AdapterCreator through AdapterCreatorStub.asInterface
                // before the setter sees it.
                AdapterCreator adapterCreator = AdapterCreatorStub.asInterface(parcel.readStrongBinder());
                ParcelHelper.checkNoDataLeft(parcel);
                setAppSettings(adapterCreator);
                reply.writeNoException();
                return true;
            }
            case 12: {
                InitializationListener initializationListener = InitializationListenerStub.asInterface(parcel.readStrongBinder());
                ParcelHelper.checkNoDataLeft(parcel);
                setInitializationListener(initializationListener);
                reply.writeNoException();
                return true;
            }
            case 13:
                List entries = getEntries();
                reply.writeNoException();
                // Written with writeTypedList so the proxy can rebuild it with
                // createTypedArrayList and EntryParcel.CREATOR.
                reply.writeTypedList(entries);
                return true;
            case 14: {
                // Read with DimensionsParcel.CREATOR to match the proxy's writeParcelable; the
                // cast depends on that creator returning a DimensionsParcel.
                DimensionsParcel dimensionsParcel = (DimensionsParcel) ParcelHelper.readParcelable(parcel, DimensionsParcel.CREATOR);
                ParcelHelper.checkNoDataLeft(parcel);
                setAdDimensions(dimensionsParcel);
                reply.writeNoException();
                return true;
            }
            case 15:
                resetState();
                reply.writeNoException();
                return true;
            case 16:
                // Unlike the other listener cases, the binder is resolved inline: a null binder
                // passes null to the setter, an in-process listener is used directly, and anything
                // else is wrapped in AdInspectorClosedListenerProxy.
                IBinder binder = parcel.readStrongBinder();
                if (binder != null) {
                    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.client.IOnAdInspectorClosedListener");
                    if (localInterface instanceof AdInspectorClosedListener) {
                        adInspectorClosedListener = (AdInspectorClosedListener) localInterface;
                    } else {
                        adInspectorClosedListener = new AdInspectorClosedListenerProxy(binder);
                    }
                }
                ParcelHelper.checkNoDataLeft(parcel);
                setAdInspectorClosedListener(adInspectorClosedListener);
                reply.writeNoException();
                return true;
            case 17: {
                boolean muted = ParcelHelper.readBoolean(parcel);
                ParcelHelper.checkNoDataLeft(parcel);
                setAdsMuted(muted);
                reply.writeNoException();
                return true;
            }
            case 18: {
                String appIdentifier = parcel.readString();
                ParcelHelper.checkNoDataLeft(parcel);
                setAppIdentifier(appIdentifier);
                reply.writeNoException();
                return true;
            }
            default:
                // Unknown codes are reported as not handled rather than throwing.
                return false;
        }
    }
}
