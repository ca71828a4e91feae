// Stand-in for the StartApp ad SDK's com.startapp.android.publish API: shows nothing and only
// counts what it was asked to show.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class StartAppAd {

    /**
     * These counters have no SDK counterpart; splashCount is static, so it keeps counting across
     * activities and tests until it is reset.
     */
    public static int splashCount;

    public int showCount;

    public StartAppAd(Context context) {
    }

    public static void showSplash(Activity activity, Bundle savedInstanceState) {
        splashCount++;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void showAd() {
        showCount++;
    }

    public void loadAd() {
    }
}
