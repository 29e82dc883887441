/*
 * Callback set for mediation ad events: load success and failures, open, close, click, visibility,
 * destruction, app events, metadata, rewards, native mappings and video playback.
 * MediationAdapterListenerStub maps incoming transaction codes onto these methods, and
 * MediationAdapterListenerProxy sends them.
 */
package ads.internal;

import android.os.IInterface;

import ads.client.ResultWrapper;

public interface MediationAdapterListener extends IInterface {
    void onAdClicked();
    void onAdClosed();
    void onAdMetadataChanged(AdMetadataParcel metadata);
    void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad, String name);
    void onAdError(String error);
    void onAdFailedCode(int errorCode);
    void onAdFailedToLoad(int errorCode);
    void onAdDestroyed();
    void onAdLoaded();
    void onAdOpened();
    void onRewardFailed(int errorCode, String message);
    void onVideoPause();
    void onVideoEnded();
    void onRewarded(ResultWrapper result);
    void onNativeAdMapped(NativeAdMapper mapper);
    void onAdVisible();
    void onVideoStarted();
    void onAdRequested();
    void onRewardedAd(ResultWrapper result);
    void onVideoResume();
    void onVideoComplete();
    void onAppEvent(String name, String data);
}
