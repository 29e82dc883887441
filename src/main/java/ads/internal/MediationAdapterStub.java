/*
 * Receives Binder transactions for IMediationAdapterService and routes each code to one abstract
 * method that a subclass implements. Each argument-taking case reads its fields from data in a
 * fixed order and calls ParcelHelper.finish once all are read. It then runs the method and writes
 * the no-exception header followed by any result into reply. Listener binders are converted to
 * in-process objects or proxies before the call. Codes 15, 16 and 22 answer with fixed replies
 * without calling any method. Code 29 and unknown codes return false.
 */
package ads.internal;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import ads.client.AdRequest;
import ads.client.AdSize;
import ads.client.VideoController;
import wrapper.ObjectWrapper;

import java.util.ArrayList;

/**
 * Subclasses implement every IMediationAdapterService method, and this class only decodes requests
 * and encodes replies. Changing an argument order here needs the same change on the sending side.
 */
public abstract class MediationAdapterStub extends StubBase implements IMediationAdapterService {
    public MediationAdapterStub() {
        super("com.google.android.gms.ads.internal.mediation.client.IMediationAdapter");
    }

    /**
     * Arguments must be read in exactly the order the calling proxy wrote them. Reading a string
     * where a binder was written would misread every later field. Every branch returns, so nothing
     * follows the switch, and a code that writes no result still replies with the header.
     */
    @Override
    protected final boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 1: {
                // ObjectWrapper.Stub.asInterface converts the raw binder into the ObjectWrapper
                // type the method takes.
                ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(data.readStrongBinder());
                // Parcelables are rebuilt through their CREATOR by ParcelHelper. In this layout
                // AdSize is read before AdRequest.
                AdSize adSize = (AdSize) ParcelHelper.readParcelable(data, AdSize.CREATOR);
                AdRequest adRequest = (AdRequest) ParcelHelper.readParcelable(data, AdRequest.CREATOR);
                String value = data.readString();
                // The listener arrives as a raw binder and is converted inline below rather than
                // through a stub helper.
                IBinder listenerBinder = data.readStrongBinder();
                MediationAdapterListener listener;
                // A missing listener binder passes null to the method instead of failing.
                if (listenerBinder == null) {
                    listener = null;
                } else {
                    // A listener registered in this process is returned by queryLocalInterface and
                    // called directly. Any other binder gets a MediationAdapterListenerProxy, so
                    // the method sees the same type either way.
                    IInterface localInterface = listenerBinder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                    if (localInterface instanceof MediationAdapterListener) {
                        listener = (MediationAdapterListener) localInterface;
                    } else {
                        listener = new MediationAdapterListenerProxy(listenerBinder);
                    }
                }
                // finish runs after the last read and before the method, so all arguments are
                // taken from data first.
                ParcelHelper.finish(data);
                loadInterstitialAd(wrapper, adSize, adRequest, value, listener);
                // The header is written only after the method returns normally. It comes before
                // any result because the caller reads it first.
                reply.writeNoException();
                return true;
            }
            case 2: {
                // This code takes no arguments, so no finish call precedes it.
                ObjectWrapper wrappedView = getWrappedView();
                reply.writeNoException();
                // The wrapped view follows the header through writeParcelable; how a null is
                // encoded is left to ParcelHelper.
                ParcelHelper.writeParcelable(reply, wrappedView);
                return true;
            }
            case 3: {
                // Same layout as code 1 without the AdSize: wrapper, AdRequest, string, then
                // listener binder.
                ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(data.readStrongBinder());
                AdRequest adRequest = (AdRequest) ParcelHelper.readParcelable(data, AdRequest.CREATOR);
                String value = data.readString();
                IBinder listenerBinder = data.readStrongBinder();
                // Listener conversion is the same as in code 1.
                MediationAdapterListener listener;
                if (listenerBinder == null) {
                    listener = null;
                } else {
                    IInterface localInterface = listenerBinder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                    if (localInterface instanceof MediationAdapterListener) {
                        listener = (MediationAdapterListener) localInterface;
                    } else {
                        listener = new MediationAdapterListenerProxy(listenerBinder);
                    }
                }
                ParcelHelper.finish(data);
                loadRewardedInterstitial(wrapper, adRequest, value, listener);
                reply.writeNoException();
                return true;
            }
            case 4:
                // Argument-free calls like this one write only the header.
                onActivityStarted();
                reply.writeNoException();
                return true;
            case 5:
                // release, like destroy in code 9, takes nothing and returns nothing, so its reply
                // is just the header.
                release();
                reply.writeNoException();
                return true;
            case 6: {
                // Like code 1, but a second string is read after the first and before the listener
                // binder.
                ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(data.readStrongBinder());
                AdSize adSize = (AdSize) ParcelHelper.readParcelable(data, AdSize.CREATOR);
                AdRequest adRequest = (AdRequest) ParcelHelper.readParcelable(data, AdRequest.CREATOR);
                String value = data.readString();
                String secondValue = data.readString();
                IBinder listenerBinder = data.readStrongBinder();
                MediationAdapterListener listener;
                if (listenerBinder == null) {
                    listener = null;
                } else {
                    IInterface localInterface = listenerBinder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                    if (localInterface instanceof MediationAdapterListener) {
                        listener = (MediationAdapterListener) localInterface;
                    } else {
                        listener = new MediationAdapterListenerProxy(listenerBinder);
                    }
                }
                ParcelHelper.finish(data);
                loadBannerAd(wrapper, adSize, adRequest, value, secondValue, listener);
                reply.writeNoException();
                return true;
            }
            case 7: {
                // Code 6's layout without AdSize.
                ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(data.readStrongBinder());
                AdRequest adRequest = (AdRequest) ParcelHelper.readParcelable(data, AdRequest.CREATOR);
                String value = data.readString();
                String secondValue = data.readString();
                IBinder listenerBinder = data.readStrongBinder();
                MediationAdapterListener listener;
                if (listenerBinder == null) {
                    listener = null;
                } else {
                    IInterface localInterface = listenerBinder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                    if (localInterface instanceof MediationAdapterListener) {
                        listener = (MediationAdapterListener) localInterface;
                    } else {
                        listener = new MediationAdapterListenerProxy(listenerBinder);
                    }
                }
                ParcelHelper.finish(data);
                loadAdWithSignals(wrapper, adRequest, value, secondValue, listener);
                reply.writeNoException();
                return true;
            }
            case 8:
                showAd();
                reply.writeNoException();
                return true;
            case 9:
                destroy();
                reply.writeNoException();
                return true;
            case 10: {
                // Here the listener is a NetworkListener and it sits between the two strings, so
                // secondValue is the last field read.
                ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(data.readStrongBinder());
                AdRequest adRequest = (AdRequest) ParcelHelper.readParcelable(data, AdRequest.CREATOR);
                String value = data.readString();
                // NetworkListenerStub.asInterface does the null, local and proxy conversion that
                // other codes write out by hand for MediationAdapterListener.
                NetworkListener networkListener = NetworkListenerStub.asInterface(data.readStrongBinder());
                String secondValue = data.readString();
                ParcelHelper.finish(data);
                loadRewardedAd(wrapper, adRequest, value, networkListener, secondValue);
                reply.writeNoException();
                return true;
            }
            case 11: {
                // Only an AdRequest and one string are read; no binder is read.
                AdRequest adRequest = (AdRequest) ParcelHelper.readParcelable(data, AdRequest.CREATOR);
                String value = data.readString();
                ParcelHelper.finish(data);
                initialize(adRequest, value);
                reply.writeNoException();
                return true;
            }
            case 12:
                // resume, like codes 4, 5, 8 and 9, neither reads data nor writes a result.
                resume();
                reply.writeNoException();
                return true;
            case 13: {
                // true goes out as int 1 and false as 0.
                int initialized = isInitialized() ? 1 : 0;
                reply.writeNoException();
                reply.writeInt(initialized);
                return true;
            }
            case 14: {
                // This is the longest layout: code 7's fields, then an AdConfig parcelable and a
                // string list read after the listener binder. Those two must stay last on the
                // sending side as well.
                ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(data.readStrongBinder());
                AdRequest adRequest = (AdRequest) ParcelHelper.readParcelable(data, AdRequest.CREATOR);
                String value = data.readString();
                String secondValue = data.readString();
                IBinder listenerBinder = data.readStrongBinder();
                MediationAdapterListener listener;
                if (listenerBinder == null) {
                    listener = null;
                } else {
                    IInterface localInterface = listenerBinder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                    if (localInterface instanceof MediationAdapterListener) {
                        listener = (MediationAdapterListener) localInterface;
                    } else {
                        listener = new MediationAdapterListenerProxy(listenerBinder);
                    }
                }
                AdConfig adConfig = (AdConfig) ParcelHelper.readParcelable(data, AdConfig.CREATOR);
                // createStringArrayList returns null when a null list was written, so the method
                // may receive null here.
                ArrayList<String> stringList = data.createStringArrayList();
                ParcelHelper.finish(data);
                loadAdWithConfig(wrapper, adRequest, value, secondValue, listener, adConfig, stringList);
                reply.writeNoException();
                return true;
            }
            case 15:
                // Codes 15 and 16 call no method and always reply with a null parcelable after the
                // header.
                reply.writeNoException();
                ParcelHelper.writeParcelable(reply, null);
                return true;
            case 16:
                reply.writeNoException();
                ParcelHelper.writeParcelable(reply, null);
                return true;
            case 17: {
                // Bundle results use writeParcelableValue rather than writeParcelable, so the
                // reading side must decode them with the matching helper.
                Bundle adapterInfo = getAdapterInfo();
                reply.writeNoException();
                ParcelHelper.writeParcelableValue(reply, adapterInfo);
                return true;
            }
            case 18: {
                Bundle adapterConfig = getAdapterConfig();
                reply.writeNoException();
                ParcelHelper.writeParcelableValue(reply, adapterConfig);
                return true;
            }
            case 19: {
                Bundle extras = getExtras();
                reply.writeNoException();
                ParcelHelper.writeParcelableValue(reply, extras);
                return true;
            }
            case 20: {
                // An AdRequest then two strings, with no binder.
                AdRequest adRequest = (AdRequest) ParcelHelper.readParcelable(data, AdRequest.CREATOR);
                String value = data.readString();
                String secondValue = data.readString();
                ParcelHelper.finish(data);
                setDebugMode(adRequest, value, secondValue);
                reply.writeNoException();
                return true;
            }
            case 21: {
                // A lone wrapper binder; codes 30, 37 and 39 use the same one-field layout.
                ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(data.readStrongBinder());
                ParcelHelper.finish(data);
                stopAd(wrapper);
                reply.writeNoException();
                return true;
            }
            case 22:
                // Calls no method and always answers int 0, which under code 13's 1/0 encoding
                // would mean false.
                reply.writeNoException();
                reply.writeInt(0);
                return true;
            case 23: {
                // Wrapper, NetworkListener, then a string list, in that order.
                ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(data.readStrongBinder());
                NetworkListener networkListener = NetworkListenerStub.asInterface(data.readStrongBinder());
                ArrayList<String> stringList = data.createStringArrayList();
                ParcelHelper.finish(data);
                initializeWithNetworks(wrapper, networkListener, stringList);
                reply.writeNoException();
                return true;
            }
            case 24: {
                NativeCustomTemplateAd customTemplate = getCustomTemplate();
                reply.writeNoException();
                ParcelHelper.writeParcelable(reply, customTemplate);
                return true;
            }
            case 25: {
                // A single boolean is read with ParcelHelper.readBoolean, then finish, then the
                // call.
                boolean enabled = ParcelHelper.readBoolean(data);
                ParcelHelper.finish(data);
                setImmersiveMode(enabled);
                reply.writeNoException();
                return true;
            }
            case 26: {
                // The returned VideoController is written with writeParcelable after the header.
                VideoController videoController = getVideoController();
                reply.writeNoException();
                ParcelHelper.writeParcelable(reply, videoController);
                return true;
            }
            case 27: {
                // Codes 24, 26, 27 and 36 share this shape: no arguments, and one result object
                // written with writeParcelable.
                SdkVersion sdkVersion = getSdkVersion();
                reply.writeNoException();
                ParcelHelper.writeParcelable(reply, sdkVersion);
                return true;
            }
            case 28: {
                // Same layout as code 3, and also as codes 32 and 38; only the target method
                // differs.
                ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(data.readStrongBinder());
                AdRequest adRequest = (AdRequest) ParcelHelper.readParcelable(data, AdRequest.CREATOR);
                String value = data.readString();
                IBinder listenerBinder = data.readStrongBinder();
                MediationAdapterListener listener;
                if (listenerBinder == null) {
                    listener = null;
                } else {
                    IInterface localInterface = listenerBinder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                    if (localInterface instanceof MediationAdapterListener) {
                        listener = (MediationAdapterListener) localInterface;
                    } else {
                        listener = new MediationAdapterListenerProxy(listenerBinder);
                    }
                }
                ParcelHelper.finish(data);
                loadAdWithListener(wrapper, adRequest, value, listener);
                reply.writeNoException();
                return true;
            }
            // Code 29 shares the default branch, so it is reported as unhandled like any unknown
            // code. Because every case returns, placing default mid-switch lets no case fall
            // through into another.
            case 29:
            default:
                return false;
            case 30: {
                // Code 30 reads only the wrapper before pausing.
                ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(data.readStrongBinder());
                ParcelHelper.finish(data);
                pause(wrapper);
                reply.writeNoException();
                return true;
            }
            case 31: {
                ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(data.readStrongBinder());
                // The second binder becomes AdTypes through AdTypesStub. The list is rebuilt
                // element by element with NamedBundle.CREATOR into a raw ArrayList.
                AdTypes adTypes = AdTypesStub.asInterface(data.readStrongBinder());
                ArrayList bundles = data.createTypedArrayList(NamedBundle.CREATOR);
                ParcelHelper.finish(data);
                setAdTypes(wrapper, adTypes, bundles);
                reply.writeNoException();
                return true;
            }
            case 32: {
                ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(data.readStrongBinder());
                AdRequest adRequest = (AdRequest) ParcelHelper.readParcelable(data, AdRequest.CREATOR);
                String value = data.readString();
                IBinder listenerBinder = data.readStrongBinder();
                MediationAdapterListener listener;
                if (listenerBinder == null) {
                    listener = null;
                } else {
                    IInterface localInterface = listenerBinder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                    if (localInterface instanceof MediationAdapterListener) {
                        listener = (MediationAdapterListener) localInterface;
                    } else {
                        listener = new MediationAdapterListenerProxy(listenerBinder);
                    }
                }
                ParcelHelper.finish(data);
                loadAppOpenAd(wrapper, adRequest, value, listener);
                reply.writeNoException();
                return true;
            }
            case 33: {
                // Settings results, like the Bundles of codes 17 to 19, go out through
                // writeParcelableValue.
                Settings settings = getSettings();
                reply.writeNoException();
                ParcelHelper.writeParcelableValue(reply, settings);
                return true;
            }
            case 34: {
                // Same encoding as code 33.
                Settings videoSettings = getVideoSettings();
                reply.writeNoException();
                ParcelHelper.writeParcelableValue(reply, videoSettings);
                return true;
            }
            case 35: {
                ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(data.readStrongBinder());
                // Field order is identical to code 6, but the call goes to showRewardedAd.
                AdSize adSize = (AdSize) ParcelHelper.readParcelable(data, AdSize.CREATOR);
                AdRequest adRequest = (AdRequest) ParcelHelper.readParcelable(data, AdRequest.CREATOR);
                String value = data.readString();
                String secondValue = data.readString();
                IBinder listenerBinder = data.readStrongBinder();
                MediationAdapterListener listener;
                if (listenerBinder == null) {
                    listener = null;
                } else {
                    IInterface localInterface = listenerBinder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                    if (localInterface instanceof MediationAdapterListener) {
                        listener = (MediationAdapterListener) localInterface;
                    } else {
                        listener = new MediationAdapterListenerProxy(listenerBinder);
                    }
                }
                ParcelHelper.finish(data);
                showRewardedAd(wrapper, adSize, adRequest, value, secondValue, listener);
                reply.writeNoException();
                return true;
            }
            case 36: {
                LegacyMarker legacyMarker = getLegacyAdapter();
                reply.writeNoException();
                ParcelHelper.writeParcelable(reply, legacyMarker);
                return true;
            }
            case 37: {
                ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(data.readStrongBinder());
                ParcelHelper.finish(data);
                onActivityPaused(wrapper);
                reply.writeNoException();
                return true;
            }
            case 38: {
                ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(data.readStrongBinder());
                AdRequest adRequest = (AdRequest) ParcelHelper.readParcelable(data, AdRequest.CREATOR);
                String value = data.readString();
                IBinder listenerBinder = data.readStrongBinder();
                MediationAdapterListener listener;
                if (listenerBinder == null) {
                    listener = null;
                } else {
                    IInterface localInterface = listenerBinder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
                    if (localInterface instanceof MediationAdapterListener) {
                        listener = (MediationAdapterListener) localInterface;
                    } else {
                        listener = new MediationAdapterListenerProxy(listenerBinder);
                    }
                }
                ParcelHelper.finish(data);
                loadRewardedInterstitialAd(wrapper, adRequest, value, listener);
                reply.writeNoException();
                return true;
            }
            case 39: {
                ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(data.readStrongBinder());
                ParcelHelper.finish(data);
                onActivityCreated(wrapper);
                reply.writeNoException();
                return true;
            }
        }
    }
}
