/*
 * Sends listener events to a remote MediationAdapterListener: the forwarding methods write their
 * arguments into a parcel and call transactVoid with the code that MediationAdapterListenerStub's
 * switch maps to the same method, so codes and write order here must stay in step with the reads
 * there. Events without arguments send the parcel from obtainParcel with nothing added.
 */
package ads.internal;

import android.os.IBinder;
import android.os.Parcel;

import ads.client.ResultWrapper;

public final class MediationAdapterListenerProxy extends ProxyBase implements MediationAdapterListener {

    MediationAdapterListenerProxy(IBinder iBinder) {
        // Same descriptor that MediationAdapterListenerStub registers and its asInterface queries.
        super(iBinder, "com.google.android.gms.ads.internal.mediation.client.IMediationAdapterListener");
    }

    @Override
    public void onAdFailedCode(int errorCode) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public final void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad, String name) {
        Parcel parcel = obtainParcel();
        // Ad first, name second, matching stub case 10, which reads a strong binder and then a
        // string.
        ParcelHelper.writeObject(parcel, ad);
        parcel.writeString(name);
        transactVoid(10, parcel);
    }

    @Override
    public final void onAppEvent(String name, String data) {
        Parcel parcel = obtainParcel();
        parcel.writeString(name);
        parcel.writeString(data);
        transactVoid(9, parcel);
    }

    @Override
    public final void onAdFailedToLoad(int errorCode) {
        Parcel parcel = obtainParcel();
        // Code 3 reaches onAdFailedToLoad on the stub side; code 17 also carries one int but
        // reaches onAdFailedCode, so the two codes are not interchangeable.
        parcel.writeInt(errorCode);
        transactVoid(3, parcel);
    }

    @Override
    public final void onRewarded(ResultWrapper result) {
        Parcel parcel = obtainParcel();
        // Written with the typed-object helper because stub case 23 reads it back with
        // readTypedObject and ResultWrapper.CREATOR.
        ParcelHelper.writeTypedObject(parcel, result);
        transactVoid(23, parcel);
    }

    @Override
    public final void onAdLoaded() {
        transactVoid(1, obtainParcel());
    }

    @Override
    public void onVideoPause() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public final void onAdOpened() {
        transactVoid(2, obtainParcel());
    }

    @Override
    public void onVideoStarted() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public final void onAdVisible() {
        transactVoid(6, obtainParcel());
    }

    @Override
    public final void onAdClosed() {
        transactVoid(5, obtainParcel());
    }

    @Override
    public void onVideoComplete() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void onVideoResume() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void onVideoEnded() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public final void onRewardFailed(int errorCode, String message) {
        Parcel parcel = obtainParcel();
        // Int before string, the order stub case 22 reads them.
        parcel.writeInt(errorCode);
        parcel.writeString(message);
        transactVoid(22, parcel);
    }

    @Override
    public void onRewardedAd(ResultWrapper result) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void onAdRequested() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void onAdClicked() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public final void onAdDestroyed() {
        transactVoid(8, obtainParcel());
    }

    @Override
    public void onAdMetadataChanged(AdMetadataParcel metadata) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void onNativeAdMapped(NativeAdMapper mapper) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void onAdError(String error) {
        throw new RuntimeException("Stub!");
    }
}
