package d.e.a.a.a.n;

import android.content.Context;

/**
 * Collects the signals of the given interstitial and rewarded ad units for the listener.
 */
public interface b_2 {

    void a(Context context, String[] interstitialAdUnitIds, String[] rewardedAdUnitIds, a_2 listener);
}
