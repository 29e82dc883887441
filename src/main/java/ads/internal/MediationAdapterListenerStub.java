/*
 * Receiving side of the listener binder interface: asInterface resolves a binder to a same-process
 * listener or a MediationAdapterListenerProxy, and handleTransaction decodes each incoming call by
 * code. Most cases with arguments read them in the proxy's write order, run
 * ParcelHelper.enforceNoDataAvail, then call the matching abstract method that a subclass
 * implements. Every handled code ends with writeNoException on the reply and returns true; an
 * unknown code returns false with nothing written.
 */
package ads.internal;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import ads.client.ResultWrapper;

public abstract class MediationAdapterListenerStub extends StubBase implements MediationAdapterListener {

    public MediationAdapterListenerStub() {
        super("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
    }

    public static MediationAdapterListener asInterface(IBinder binder) {
        // A null binder maps to a null listener rather than to a proxy around nothing.
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
        if (local instanceof MediationAdapterListener) {
            return (MediationAdapterListener) local;
        }
        return new MediationAdapterListenerProxy(binder);
    }

    @Override
    protected final boolean handleTransaction(int code, Parcel in, Parcel out, int flags) {
        // Codes 1, 2, 4, 5, 6, 8, 11, 13, 15, 18, 20 and 25 carry no arguments and go straight to
        // their callback without the leftover-data check.
        switch (code) {
            case 1:
                onAdLoaded();
                break;
            case 2:
                onAdOpened();
                break;
            case 3: {
                int errorCode = in.readInt();
                ParcelHelper.enforceNoDataAvail(in);
                onAdFailedToLoad(errorCode);
                break;
            }
            case 4:
                onAdClicked();
                break;
            case 5:
                onAdClosed();
                break;
            case 6:
                onAdVisible();
                break;
            case 7: {
                // The response metadata binder is read and looked up but not delivered.
                IBinder strongBinder = in.readStrongBinder();
                if (strongBinder != null) {
                    strongBinder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationResponseMetadata");
                }
                ParcelHelper.enforceNoDataAvail(in);
                break;
            }
            case 8:
                onAdDestroyed();
                break;
            case 9: {
                String name = in.readString();
                String data = in.readString();
                ParcelHelper.enforceNoDataAvail(in);
                onAppEvent(name, data);
                break;
            }
            case 10: {
                // The ad binder is resolved through NativeCustomTemplateAdStub.asInterface before
                // the name string is read, matching the proxy, which writes the ad first.
                NativeCustomTemplateAd ad = NativeCustomTemplateAdStub.asInterface(in.readStrongBinder());
                String name = in.readString();
                ParcelHelper.enforceNoDataAvail(in);
                onCustomTemplateAdLoaded(ad, name);
                break;
            }
            case 11:
                onVideoStarted();
                break;
            case 12: {
                in.readString();
                ParcelHelper.enforceNoDataAvail(in);
                break;
            }
            case 13:
                onVideoResume();
                break;
            case 14: {
                // Metadata is rebuilt with the AdMetadataParcel CREATOR handed to the typed-object
                // reader.
                AdMetadataParcel metadataParcel = (AdMetadataParcel) ParcelHelper.readTypedObject(in, AdMetadataParcel.CREATOR);
                ParcelHelper.enforceNoDataAvail(in);
                onAdMetadataChanged(metadataParcel);
                break;
            }
            case 15:
                onVideoPause();
                break;
            case 16: {
                // The mapper arrives as a binder and is resolved by
                // NativeAdMapperStub.asInterface.
                NativeAdMapper mapper = NativeAdMapperStub.asInterface(in.readStrongBinder());
                ParcelHelper.enforceNoDataAvail(in);
                onNativeAdMapped(mapper);
                break;
            }
            case 17: {
                // Same payload shape as case 3, a single int, but dispatched to onAdFailedCode
                // instead of onAdFailedToLoad.
                int errorCode = in.readInt();
                ParcelHelper.enforceNoDataAvail(in);
                onAdFailedCode(errorCode);
                break;
            }
            case 18:
                onVideoComplete();
                break;
            case 19: {
                Bundle bundle = (Bundle) ParcelHelper.readTypedObject(in, Bundle.CREATOR);
                ParcelHelper.enforceNoDataAvail(in);
                break;
            }
            case 20:
                onAdRequested();
                break;
            case 21: {
                String error = in.readString();
                ParcelHelper.enforceNoDataAvail(in);
                onAdError(error);
                break;
            }
            case 22: {
                // Read order is int then string; swapping it would misread the parcel.
                int errorCode = in.readInt();
                String message = in.readString();
                ParcelHelper.enforceNoDataAvail(in);
                onRewardFailed(errorCode, message);
                break;
            }
            case 23: {
                ResultWrapper result = (ResultWrapper) ParcelHelper.readTypedObject(in, ResultWrapper.CREATOR);
                ParcelHelper.enforceNoDataAvail(in);
                onRewarded(result);
                break;
            }
            case 24: {
                // Decodes the same ResultWrapper payload as case 23 but calls onRewardedAd, not
                // onRewarded.
                ResultWrapper result = (ResultWrapper) ParcelHelper.readTypedObject(in, ResultWrapper.CREATOR);
                ParcelHelper.enforceNoDataAvail(in);
                onRewardedAd(result);
                break;
            }
            case 25:
                onVideoEnded();
                break;
            default:
                // Returning false here skips writeNoException, so an unknown code leaves the reply
                // untouched.
                return false;
        }
        out.writeNoException();
        return true;
    }
}
