package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' ad formats (an ad service, not rebuilt here). */
public enum AdFormat {
    INTERSTITIAL,
    REWARDED
}
