/*
 * Ad listener bound to the activity the interstitial belongs to.
 */
package unnamed;

import android.app.Activity;

import com.google.ads.AdListener;
import com.google.ads.InterstitialAd;

/**
 * Listener of the interstitial that AdManager loads. Once it has loaded it is shown, and the time
 * is recorded so the next one waits its turn.
 */
class InterstitialEventListener implements AdListener {
    final Activity activity;

    InterstitialEventListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveAd(InterstitialAd ad) {
        AdManager.recordAndShowAd(activity);
        // adShown is set only after recordAndShowAd returns, so an exception thrown there leaves
        // the flag unchanged.
        AdManager.adShown = true;
    }
}
