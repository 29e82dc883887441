// Stand-in for Google Mobile Ads' AdListener (never called: no ad loads).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
