/*
 * Forwards ad lifecycle callbacks received through AdListenerBase to an optional AdEventListener
 * given at construction. Each forwarding method reads the listener field once and does nothing
 * when it is null, so a null listener turns the adapter into a silent sink. Result callbacks pass
 * on only the payload of the parcel, not the parcel itself.
 */
package ads.client;

import sdk.AdEventListener;

public final class AdListenerAdapter extends AdListenerBase {
    /**
     * May be null; each method that uses it checks for null first.
     */
    private final AdEventListener listener;

    public AdListenerAdapter(AdEventListener adListener) {
        this.listener = adListener;
    }

    @Override
    public final void onAdFailedToLoad(int errorCode) {
    }

    @Override
    public final void onAdClicked() {
        AdEventListener adListener = this.listener;
        if (adListener != null) {
            adListener.onAdClicked();
        }
    }

    @Override
    public final void onAdOpened() {
        AdEventListener adListener = this.listener;
        if (adListener != null) {
            adListener.onAdOpened();
        }
    }

    @Override
    public final void onAdClosed() {
        AdEventListener adListener = this.listener;
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }

    @Override
    public final void onAdLoaded() {
        AdEventListener adListener = this.listener;
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    @Override
    public final void onAdImpression() {
        AdEventListener adListener = this.listener;
        if (adListener != null) {
            adListener.onAdImpression();
        }
    }

    @Override
    public final void onAdCompleted() {
        AdEventListener adListener = this.listener;
        if (adListener != null) {
            adListener.onAdCompleted();
        }
    }

    @Override
    public final void onResultReceived(AdRequestParcel adRequestParcel) {
        AdEventListener adListener = this.listener;
        if (adListener != null) {
            // The parcel is used only after the listener check, so a null adRequestParcel would
            // throw here and only when a listener is set.
            adListener.onResultReceived(adRequestParcel.getPayload());
        }
    }
}
