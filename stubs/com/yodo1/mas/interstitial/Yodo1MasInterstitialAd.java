package com.yodo1.mas.interstitial;

import android.app.Activity;
import android.util.Log;

import com.yodo1.mas.Yodo1Mas;

/**
 * Stand-in for the Yodo1 MAS ad SDK's interstitial: logs each load and show; a load reports
 * loaded, and a show reports opened, then closed, to the listener that is set. No ad is shown.
 */
public class Yodo1MasInterstitialAd {
    private static final Yodo1MasInterstitialAd instance = new Yodo1MasInterstitialAd();
    private Yodo1MasInterstitialAdListener listener;

    public static Yodo1MasInterstitialAd getInstance() {
        return instance;
    }

    public void setAdListener(Yodo1MasInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(Activity activity) {
        Log.i(Yodo1Mas.TAG, "interstitial load");
        if (listener != null) {
            listener.onInterstitialAdLoaded(this);
        }
    }

    public void showAd(Activity activity) {
        Log.i(Yodo1Mas.TAG, "interstitial show");
        if (listener != null) {
            listener.onInterstitialAdOpened(this);
            listener.onInterstitialAdClosed(this);
        }
    }
}
