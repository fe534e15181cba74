/*
 * Starts one QueryInfo generation for each interstitial and each rewarded ad unit id. Each request
 * calls batch.a(), creates a b_2 for the id, stores it in signalStore through c and runs
 * QueryInfo.generate with an a_2 callback. batch.c gets a Runnable that builds a map from each
 * stored result's b() to its d(). It then reports that map as JSON, an empty string when the map
 * is empty and no error was seen, or else the last error. Both fields are static, so every
 * instance shares them and the latest constructor call decides the store.
 */
package com.unity3d.scar.adapter.v2000.c;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class c_2 implements d.e.a.a.a.n.b_2 {

    /**
     * Rebuilt from scratch each time the collection Runnable runs.
     */
    private static Map<String, String> signals;
    private static d_2 signalStore;

    public c_2(d_2 signalStore) {
        // This assigns a static field, so constructing another instance replaces the store used by
        // all instances.
        c_2.signalStore = signalStore;
    }

    private void generateSignal(Context context, String adUnitId, AdFormat format, d.e.a.a.a.a_2 batch) {
        AdRequest adRequest = new AdRequest.Builder().build();
        b_2 signalResult = new b_2(adUnitId);
        // Fully qualified because the nested a_2 below shadows the package's a_2 inside this
        // class.
        com.unity3d.scar.adapter.v2000.c.a_2 queryInfoGenerationCallback = new com.unity3d.scar.adapter.v2000.c.a_2(signalResult, batch);
        signalStore.c(adUnitId, signalResult);
        QueryInfo.generate(context, format, adRequest, queryInfoGenerationCallback);
    }

    @Override
    public void a(final Context context, final String[] interstitialAdUnitIds, final String[] rewardedAdUnitIds, final d.e.a.a.a.n.a_2 listener) {
        final d.e.a.a.a.a_2 batch = new d.e.a.a.a.a_2();
        for (String interstitialAdUnitIdString : interstitialAdUnitIds) {
            // batch.a() is called once per id before its generation starts; the callback later
            // calls batch.b().
            batch.a();
            generateSignal(context, interstitialAdUnitIdString, AdFormat.INTERSTITIAL, batch);
        }
        for (String rewardedAdUnitIdString : rewardedAdUnitIds) {
            batch.a();
            generateSignal(context, rewardedAdUnitIdString, AdFormat.REWARDED, batch);
        }
        // The nested Runnable receives the listener that gets the final outcome.
        batch.c(new a_2(listener));
    }

    private class a_2 implements Runnable {

        private d.e.a.a.a.n.a_2 listener;

        public a_2(d.e.a.a.a.n.a_2 listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            c_2.signals = new HashMap<String, String>();
            String error = null;
            for (Map.Entry<String, b_2> entry : c_2.signalStore.a().entrySet()) {
                b_2 result = entry.getValue();
                // Results whose b() values are equal collapse into one entry, and the later one in
                // iteration order wins.
                c_2.signals.put(result.b(), result.d());
                if (result.a() != null) {
                    // Only the last non-null a() in iteration order is kept as the error.
                    error = result.a();
                }
            }
            // Any collected entry means success, even if some results carried an error.
            if (c_2.signals.size() > 0) {
                JSONObject jsonObject = new JSONObject(c_2.signals);
                listener.onSignalsCollected(jsonObject.toString());
            } else if (error == null) {
                listener.onSignalsCollected("");
            } else {
                listener.onSignalsCollectionFailed(error);
            }
        }
    }
}
