/*
 * Receiving side of the native ad mapper binder interface: handleTransaction turns most codes from
 * 2 to 25 into a call on the subclass's UnifiedNativeAdMapper methods and writes the result into
 * the reply. Getter cases call the method first, then write writeNoException followed by the
 * value, so the caller reads the status header before the payload. Cases 20 to 22 instead decode
 * wrapped views from the request, check for leftover data and call the tracking methods, replying
 * with the header only. Code 1 and anything outside 2 to 25 return false.
 */
package ads.internal;

import android.os.Bundle;
import android.os.Parcel;

import java.util.List;

import ads.client.VideoController;

import wrapper.IObjectWrapper;

public abstract class UnifiedNativeAdMapperStub extends StubBase implements UnifiedNativeAdMapper {

    public UnifiedNativeAdMapperStub() {
        super("com.google.android.gms.ads.internal.mediation.client.IUnifiedNativeAdMapper");
    }

    @Override
    protected final boolean handleTransaction(int code, Parcel in, Parcel out, int flags) {
        switch (code) {
            // The getter runs before writeNoException, so an exception thrown by it escapes before
            // anything is written to the reply.
            case 2:
                String headline = getHeadline();
                out.writeNoException();
                out.writeString(headline);
                return true;
            case 3:
                List images = getImages();
                out.writeNoException();
                out.writeList(images);
                return true;
            case 4:
                String body = getBody();
                out.writeNoException();
                out.writeString(body);
                return true;
            case 5:
                NativeAdImage icon = getIcon();
                out.writeNoException();
                // Objects such as the icon, video controller and wrapped views go through
                // ParcelHelper.writeObject, while strings, lists and numbers use the Parcel
                // writers directly.
                ParcelHelper.writeObject(out, icon);
                return true;
            case 6:
                String callToAction = getCallToAction();
                out.writeNoException();
                out.writeString(callToAction);
                return true;
            case 7:
                String advertiser = getAdvertiser();
                out.writeNoException();
                out.writeString(advertiser);
                return true;
            case 8:
                double starRating = getStarRating();
                out.writeNoException();
                out.writeDouble(starRating);
                return true;
            case 9:
                String store = getStore();
                out.writeNoException();
                out.writeString(store);
                return true;
            case 10:
                String price = getPrice();
                out.writeNoException();
                out.writeString(price);
                return true;
            case 11:
                VideoController videoController = getVideoController();
                out.writeNoException();
                ParcelHelper.writeObject(out, videoController);
                return true;
            case 12:
                out.writeNoException();
                // Code 12 calls no getter and always answers with a null object after the header.
                ParcelHelper.writeObject(out, null);
                return true;
            case 13:
                IObjectWrapper mediaView = getMediaView();
                out.writeNoException();
                ParcelHelper.writeObject(out, mediaView);
                return true;
            case 14:
                IObjectWrapper adChoicesContent = getAdChoicesContent();
                out.writeNoException();
                ParcelHelper.writeObject(out, adChoicesContent);
                return true;
            case 15:
                IObjectWrapper mediaViewContainer = getMediaViewContainer();
                out.writeNoException();
                ParcelHelper.writeObject(out, mediaViewContainer);
                return true;
            case 16:
                Bundle extras = getExtras();
                out.writeNoException();
                // The extras bundle has its own helper, writeBundle, rather than the object
                // writer.
                ParcelHelper.writeBundle(out, extras);
                return true;
            case 17:
                boolean hasVideoContent = hasVideoContent();
                out.writeNoException();
                // Booleans travel as ints: true is written as 1 and false as 0, so a reader
                // compares the int with 0 to recover them.
                out.writeInt(hasVideoContent ? 1 : 0);
                return true;
            case 18:
                boolean overrideClickHandling = getOverrideClickHandling();
                out.writeNoException();
                out.writeInt(overrideClickHandling ? 1 : 0);
                return true;
            case 19:
                recordImpression();
                out.writeNoException();
                return true;
            case 20:
                // The view arrives as a strong binder turned into an IObjectWrapper before the
                // leftover-data check and the tracking call.
                IObjectWrapper view = IObjectWrapper.Stub.asInterface(in.readStrongBinder());
                ParcelHelper.enforceNoDataAvail(in);
                trackView(view);
                out.writeNoException();
                return true;
            case 21:
                IObjectWrapper containerView = IObjectWrapper.Stub.asInterface(in.readStrongBinder());
                // The three binders are read in the order container, clickable assets,
                // non-clickable assets, and passed to trackViews in that order.
                IObjectWrapper clickableAssetViews = IObjectWrapper.Stub.asInterface(in.readStrongBinder());
                IObjectWrapper nonClickableAssetViews = IObjectWrapper.Stub.asInterface(in.readStrongBinder());
                ParcelHelper.enforceNoDataAvail(in);
                trackViews(containerView, clickableAssetViews, nonClickableAssetViews);
                out.writeNoException();
                return true;
            case 22:
                IObjectWrapper untrackedView = IObjectWrapper.Stub.asInterface(in.readStrongBinder());
                ParcelHelper.enforceNoDataAvail(in);
                untrackView(untrackedView);
                out.writeNoException();
                return true;
            case 23:
                float duration = getDuration();
                out.writeNoException();
                // Duration, current time and aspect ratio are sent as 32-bit floats, while the
                // star rating in case 8 is a 64-bit double.
                out.writeFloat(duration);
                return true;
            case 24:
                float currentTime = getCurrentTime();
                out.writeNoException();
                out.writeFloat(currentTime);
                return true;
            case 25:
                float videoAspectRatio = getVideoAspectRatio();
                out.writeNoException();
                out.writeFloat(videoAspectRatio);
                return true;
            default:
                // Returning false reports the code as unhandled with the reply left empty.
                return false;
        }
    }
}
