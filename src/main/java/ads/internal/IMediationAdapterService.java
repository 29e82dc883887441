/*
 * Binder interface to a mediation adapter: calls that load banner, interstitial, rewarded,
 * rewarded interstitial, app-open and native ads, plus show, pause, resume, destroy and release
 * calls and getters for settings, extras, video controller and wrapped view. Contexts and views
 * cross as IObjectWrapper, requests as AdRequestParcel, and most load calls also take an ad unit
 * id and a MediationAdapterListener whose callbacks cover load, open, close, click, reward and
 * video events.
 */
package ads.internal;

import android.os.Bundle;
import android.os.IInterface;

import ads.client.AdRequestParcel;
import ads.client.AdSize;
import ads.client.VideoController;

import java.util.List;

import wrapper.IObjectWrapper;

public interface IMediationAdapterService extends IInterface {

    Bundle getAdapterConfig();
    Bundle getAdapterInfo();
    AdSettings getSettings();
    AdSettings getVideoSettings();
    /**
     * showRewardedAd has the same argument list as loadBannerAd, including an AdSize and a
     * publisher id.
     */
    void showRewardedAd(IObjectWrapper ctx, AdSize adSize, AdRequestParcel req, String adUnitId, String pubId, MediationAdapterListener listener);
    UnifiedNativeAdMapper getSdkVersion();
    NativeCustomTemplateAd getCustomTemplate();
    void loadNativeAdsWithSignals(IObjectWrapper ctx, NativeAdSignalRequest adReq, List options);
    void loadNativeAdMapper(IObjectWrapper ctx, AdRequestParcel req, String adUnitId, String adMarkup, MediationAdapterListener listener, NativeAdMapperOptions mapperOptions, List options);
    void loadNativeAds(IObjectWrapper ctx, NativeAdOptions adOptions, List options);
    void loadRewardedInterstitialAd(IObjectWrapper ctx, AdRequestParcel req, String adUnitId, MediationAdapterListener listener);
    /**
     * loadRewardedAd takes no listener; its fourth argument is a NativeAdOptions named extras,
     * followed by a publisher id.
     */
    void loadRewardedAd(IObjectWrapper ctx, AdRequestParcel req, String adUnitId, NativeAdOptions extras, String pubId);
    void loadAppOpenAd(IObjectWrapper ctx, AdRequestParcel req, String adUnitId, MediationAdapterListener listener);
    void loadRewardedInterstitial(IObjectWrapper ctx, AdRequestParcel req, String adUnitId, MediationAdapterListener listener);
    VideoController getVideoController();
    LegacyMarker getLegacyAdapter();
    void loadInterstitialAd(IObjectWrapper ctx, AdSize adSize, AdRequestParcel req, String adUnitId, MediationAdapterListener listener);
    void loadAdWithSignals(IObjectWrapper ctx, AdRequestParcel req, String adUnitId, String pubId, MediationAdapterListener listener);
    void loadBannerAd(IObjectWrapper ctx, AdSize adSize, AdRequestParcel req, String adUnitId, String pubId, MediationAdapterListener listener);
    boolean isInitialized();
    void loadAdWithListener(IObjectWrapper ctx, AdRequestParcel req, String adUnitId, MediationAdapterListener listener);
    void stopAd(IObjectWrapper ctx);
    void resume();
    void showAd();
    void pause(IObjectWrapper ctx);
    void release();
    void destroy();
    void onActivityPaused(IObjectWrapper emptyWrapper);
    void onActivityStarted();
    void onActivityCreated(IObjectWrapper ctx);
    Bundle getExtras();
    void setImmersiveMode(boolean immersive);
    IObjectWrapper getWrappedView();
    void initialize(AdRequestParcel req, String adUnitId);
    void setDebugMode(AdRequestParcel req, String adUnitId, String pubId);
}
