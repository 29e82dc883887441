/*
 * Declares the full set of commands for one ad. These cover lifecycle (pause, resume, destroy),
 * loading (loadAd, loadAdWithCallback), showing and impression recording, configuration getters
 * and setters for unit id, size, user id, video options and ad options, and registration of many
 * listener and callback types. It extends IInterface, so every implementation must supply
 * asBinder() and can be carried across a binder. The interface itself fixes no call order between
 * these methods; any sequencing is left to implementations.
 */
package ads.client;

import android.os.Bundle;
import android.os.IInterface;

import ads.internal.AdClickListener;
import ads.internal.AdRequestMetadata;
import ads.internal.AppOpenAdLoadCallback;
import ads.internal.InterstitialListener;
import ads.internal.PaidEventListener;
import wrapper.WrappedObject;

public abstract interface AdManager extends IInterface
{

    public abstract void destroy();

    public abstract void setManualPlayback(boolean manualPlayback);

    public abstract void setImmersive(boolean immersive);

    public abstract void pause();

    public abstract void setVideoOptions(VideoOptionsParcel videoOptions);

    public abstract void setAdListener(AdEventListener listener);

    public abstract boolean isLoading();

    public abstract void setAdUnitId(String adUnitId);

    public abstract boolean isReady();

    public abstract void setOnPaidEventListener(PaidEventListener listener);

    public abstract boolean isPaused();

    /**
     * Two load entry points share AdLoadRequest: this one returns a boolean directly, while
     * loadAdWithCallback returns nothing and takes a LoadAdCallback instead.
     */
    public abstract boolean loadAd(AdLoadRequest request);

    public abstract AdEventListener getAdListener();

    public abstract void setInAppListener(InAppListener listener);

    public abstract AdSize getAdSize();

    public abstract void setInterstitialListener(InterstitialListener listener);

    public abstract Bundle getAdMetadata();

    public abstract void setAdSize(AdSize adSize);

    public abstract VideoControllerHandle getVideoController();

    public abstract void setUserId(String userId);

    public abstract void loadAdWithCallback(AdLoadRequest request, LoadAdCallback callback);

    public abstract AppEventListener getAppEventListener();

    public abstract void setRewardedListener(RewardedListener listener);

    public abstract WrappedObject getWrappedAd();

    public abstract AdOptions getAdOptions();

    public abstract void setDownloadListener(AdDownloadListener listener);

    public abstract void setAdLoaderCallback(AppOpenAdLoadCallback callback);

    public abstract void setCustomListener(CustomListener listener);

    public abstract void setPlacementListener(FullScreenContentCallback callback);

    public abstract void setFullScreenListener(Logger logger);

    public abstract String getMediationAdapterClassName();

    public abstract void setMetadataListener(AdMetadataListener adMetadataListener);

    public abstract void setAppEventListener(AppEventListener listener);

    public abstract void resume();

    /**
     * WrappedObject is the same wrapper type that AdManagerCreatorProxy.createAdManager writes
     * with writeStrongInterface, and getWrappedAd returns one as well.
     */
    public abstract void attachView(WrappedObject wrapped);

    public abstract String getAdUnitId();

    public abstract void setAdRequestMetadata(AdRequestMetadata metadata, String s);

    public abstract String getMediationAdapterVersion();

    public abstract void setOnAdClickListener(AdClickListener listener);

    public abstract void showAd();

    public abstract void recordImpression();
}
