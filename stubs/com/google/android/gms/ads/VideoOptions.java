// Stand-in for Google Mobile Ads' VideoOptions (named by the ad-SDK copy nativead/NativeAdOptions).
package com.google.android.gms.ads;

public final class VideoOptions {
}
