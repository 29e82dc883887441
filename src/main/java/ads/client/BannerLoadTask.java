/*
 * LoadTask variant that produces a banner ad manager, either through a remote ClientApiCreator or
 * through the builder's local creator. Its fallback result is an OverlayListenerImpl, logged under
 * the "banner" tag.
 */
package ads.client;

import android.content.Context;

import ads.internal.AdapterCreator;
import dynamic.ObjectWrappers;

final class BannerLoadTask extends LoadTask {
    final Context context;
    final AdSizeParcel adSize;
    final String adUnitId;
    final AdapterCreator adapterCreator;
    final AdLoaderBuilder builder;

    BannerLoadTask(AdLoaderBuilder builder, Context context, AdSizeParcel adSize, String adUnitId, AdapterCreator adapterCreator) {
        this.context = context;
        this.adSize = adSize;
        this.adUnitId = adUnitId;
        this.adapterCreator = adapterCreator;
        this.builder = builder;
    }

    @Override
    public final Object getFallback() {
        AdLoaderBuilder.logFallback(this.context, "banner");
        return new OverlayListenerImpl();
    }

    @Override
    public final Object loadRemote(ClientApiCreator creator) {
        // The context crosses the binder as a wrapped object, and the trailing constant is the
        // same one used in every remote creator call in this package.
        return creator.createAdManagerWithRequest(ObjectWrappers.wrap(this.context), this.adSize, this.adUnitId, this.adapterCreator, 250505300);
    }

    @Override
    public final Object loadLocal() {
        // The final argument 1 sets banner apart in the shared local creator; the interstitial
        // task passes 2 and the search task passes 3.
        return AdLoaderBuilder.getCreator(this.builder).createLocalManager(this.context, this.adSize, this.adUnitId, this.adapterCreator, 1);
    }
}
