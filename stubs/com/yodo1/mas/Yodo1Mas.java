package com.yodo1.mas;

import android.app.Activity;
import android.util.Log;

import com.yodo1.mas.error.Yodo1MasError;

/**
 * Stand-in for the Yodo1 MAS ad SDK (an ad service, not rebuilt here): it logs the privacy flags
 * and the app key it is given, and reports a successful init.
 */
public class Yodo1Mas {
    public interface InitListener {
        void onMasInitSuccessful();

        void onMasInitFailed(Yodo1MasError error);
    }

    public static final String TAG = "Yodo1Mas";
    private static final Yodo1Mas instance = new Yodo1Mas();

    public static Yodo1Mas getInstance() {
        return instance;
    }

    public void setCOPPA(boolean coppa) {
        Log.i(TAG, "COPPA=" + coppa);
    }

    public void setGDPR(boolean gdpr) {
        Log.i(TAG, "GDPR=" + gdpr);
    }

    public void setCCPA(boolean ccpa) {
        Log.i(TAG, "CCPA=" + ccpa);
    }

    public void init(Activity activity, String appKey, InitListener listener) {
        Log.i(TAG, "init key=" + appKey);
        listener.onMasInitSuccessful();
    }
}
