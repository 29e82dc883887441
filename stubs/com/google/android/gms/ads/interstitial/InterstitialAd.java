// Stand-in for Google Mobile Ads' InterstitialAd: loading always fails, so nothing is shown.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
        // This fails before load returns; the real one answers later.
        loadCallback.onAdFailedToLoad(new LoadAdError());
    }

    public abstract void show(Activity activity);
}
