/*
 * Declares the binder interface for an ad service: initialize it, set an app id, load each ad
 * format, then ask whether an ad is loaded and show it. Every load method takes two strings, an
 * AdRequestParcel, an ObjectWrapper, a listener for its format and a shared AdListener. Banner and
 * inline banner loads also take an AdSizeParcel, and native loads take a NativeAdConfig.
 */
package ads.internal;

import android.os.Bundle;
import android.os.IInterface;

import ads.client.AdRequestParcel;
import ads.client.AdSizeParcel;
import ads.client.SdkVersionInfo;
import wrapper.ObjectWrapper;

public interface AdRequestService extends IInterface {
    boolean isInitialized(ObjectWrapper p0);

    void loadBannerAd(String p0, String p1, AdRequestParcel p2, ObjectWrapper p3, BannerListener p4, AdListener p5, AdSizeParcel p6);

    /**
     * initialize returns nothing; its only typed callback is the SignalsCallback argument.
     */
    void initialize(ObjectWrapper p0, String p1, Bundle p2, Bundle p3, AdSizeParcel p4, SignalsCallback p5);

    SdkVersionInfo getSdkInfo();

    void loadInterstitialAd(String p0, String p1, AdRequestParcel p2, ObjectWrapper p3, InterstitialListener p4, AdListener p5);

    /**
     * Two separate getters return VideoController objects, so a caller must pick the primary or
     * the secondary one.
     */
    VideoController getVideoController();

    VideoController getSecondaryVideoController();

    void setAppId(String p0);

    void loadNativeAd(String p0, String p1, AdRequestParcel p2, ObjectWrapper p3, NativeListener p4, AdListener p5, NativeAdConfig p6);

    /**
     * Takes the same arguments as loadNativeAd except the trailing NativeAdConfig.
     */
    void loadNativeAdNoCallback(String p0, String p1, AdRequestParcel p2, ObjectWrapper p3, NativeListener p4, AdListener p5);

    void loadRewardedAd(String p0, String p1, AdRequestParcel p2, ObjectWrapper p3, RewardedListener p4, AdListener p5);

    boolean isLoaded(ObjectWrapper p0);

    /**
     * isInitialized, isLoaded and showAd all take an ObjectWrapper and report success as a
     * boolean.
     */
    boolean showAd(ObjectWrapper p0);

    void loadInlineBannerAd(String p0, String p1, AdRequestParcel p2, ObjectWrapper p3, BannerListener p4, AdListener p5, AdSizeParcel p6);

    void loadRewardedInterstitialAd(String p0, String p1, AdRequestParcel p2, ObjectWrapper p3, RewardedListener p4, AdListener p5);

    void loadAppOpenAd(String p0, String p1, AdRequestParcel p2, ObjectWrapper p3, AppOpenListener p4, AdListener p5);

}
