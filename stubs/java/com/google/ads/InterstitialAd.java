// Stand-in for the Google AdMob SDK's com.google.ads API: an interstitial that loads at once,
// without network, tells its listener on the main thread, and shows nothing.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private AdListener listener;

    /**
     * Both arguments are ignored.
     */
    public InterstitialAd(Activity activity, String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The request is ignored and loading never fails here, unlike the SDK, which can tell its
     * listener that a load failed.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onReceiveAd(InterstitialAd.this);
                }
            }
        });
    }

    public void show() {
    }
}
