/*
 * Search variant of the load tasks with no AdapterCreator involved: the remote path calls
 * createSearchAdManager, the local path asks for kind 3, and the OverlayListenerImpl fallback is
 * logged under "search".
 */
package ads.client;

import android.content.Context;

import dynamic.ObjectWrappers;

final class SearchLoadTask extends LoadTask {
    final Context context;
    final AdSizeParcel adSize;
    final String adUnitId;
    final AdLoaderBuilder builder;

    SearchLoadTask(AdLoaderBuilder builder, Context context, AdSizeParcel adSize, String adUnitId) {
        this.context = context;
        this.adSize = adSize;
        this.adUnitId = adUnitId;
        this.builder = builder;
    }

    @Override
    public final Object getFallback() {
        AdLoaderBuilder.logFallback(this.context, "search");
        return new OverlayListenerImpl();
    }

    @Override
    public final Object loadRemote(ClientApiCreator creator) {
        return creator.createSearchAdManager(ObjectWrappers.wrap(this.context), this.adSize, this.adUnitId, 250505300);
    }

    @Override
    public final Object loadLocal() {
        // Null takes the place of the adapter creator that the banner and interstitial tasks pass.
        return AdLoaderBuilder.getCreator(this.builder).createLocalManager(this.context, this.adSize, this.adUnitId, null, 3);
    }
}
