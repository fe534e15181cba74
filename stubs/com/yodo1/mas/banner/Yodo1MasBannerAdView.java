package com.yodo1.mas.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.yodo1.mas.Yodo1Mas;

/**
 * Stand-in for the Yodo1 MAS ad SDK's banner view: an empty view that logs each load and reports
 * it loaded to the listener that is set.
 */
public class Yodo1MasBannerAdView extends View {
    private Yodo1MasBannerAdListener listener;

    public Yodo1MasBannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(Yodo1MasBannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        Log.i(Yodo1Mas.TAG, "banner load");
        if (listener != null) {
            listener.onBannerAdLoaded(this);
        }
    }
}
