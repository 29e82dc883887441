/*
 * Works like the banner task with the same inputs, but the remote path calls
 * createInterstitialAdManager, the local path asks for kind 2, and the OverlayListenerImpl
 * fallback is logged under "interstitial".
 */
package ads.client;

import android.content.Context;

import ads.internal.AdapterCreator;
import dynamic.ObjectWrappers;

/**
 * Load task for creating an ad manager that manages interstitial ads.
 */
final class InterstitialLoadTask extends LoadTask {
    /**
     * Captured at construction and read each time a load path runs; the builder is used only to
     * reach its local creator.
     */
    final Context context;
    final AdSizeParcel adSize;
    final String adUnitId;
    final AdapterCreator adapterCreator;
    final AdLoaderBuilder builder;

    InterstitialLoadTask(AdLoaderBuilder builder, Context context, AdSizeParcel adSize, String adUnitId, AdapterCreator adapterCreator) {
        this.context = context;
        this.adSize = adSize;
        this.adUnitId = adUnitId;
        this.adapterCreator = adapterCreator;
        this.builder = builder;
    }

    @Override
    public final Object getFallback() {
        AdLoaderBuilder.logFallback(this.context, "interstitial");
        return new OverlayListenerImpl();
    }

    @Override
    public final Object loadRemote(ClientApiCreator creator) {
        return creator.createInterstitialAdManager(ObjectWrappers.wrap(this.context), this.adSize, this.adUnitId, this.adapterCreator, 250505300);
    }

    @Override
    public final Object loadLocal() {
        // Kind 2 sets interstitial apart from banner (1) and search (3) in the shared local
        // creator.
        return AdLoaderBuilder.getCreator(this.builder).createLocalManager(this.context, this.adSize, this.adUnitId, this.adapterCreator, 2);
    }
}
