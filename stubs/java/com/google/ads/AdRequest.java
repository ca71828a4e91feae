// Stand-in for the Google AdMob SDK's com.google.ads API: an ad request with no options.
package com.google.ads;

/**
 * Holds nothing; the SDK's request carries keywords, test devices and targeting.
 */
public class AdRequest {

    public AdRequest() {
    }
}
