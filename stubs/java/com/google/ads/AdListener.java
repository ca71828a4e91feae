// Stand-in for the Google AdMob SDK's com.google.ads API: told when an interstitial has loaded.
package com.google.ads;

public interface AdListener {

    /**
     * Only the load callback exists here; the SDK's listener also has failure, present, dismiss
     * and leave callbacks.
     */
    void onReceiveAd(InterstitialAd ad);
}
