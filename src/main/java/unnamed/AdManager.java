/*
 * Limits how often an interstitial ad is loaded by keeping a formatted timestamp in the default
 * shared preferences. loadAdIfDue stores the current time on the first run. On later runs it
 * builds and loads an ad only when at least 3000 seconds have passed since the stored time.
 * recordAndShowAd refreshes the stored time and shows the ad, so it needs loadAdIfDue to have
 * assigned interstitialAd first. Both methods must use the same date pattern, because the stored
 * string is parsed back with it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AdManager {

    /**
     * Assigned only by loadAdIfDue, and only once the interval has elapsed.
     */
    public static InterstitialAd interstitialAd;
    /**
     * Reset to false at the start of every loadAdIfDue call.
     */
    public static Boolean adShown = false;

    public static void recordAndShowAd(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        Date now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH-mm-ss");
        String dateStr = formatter.format(now);
        // commit writes synchronously, so the new time is stored before the ad is shown.
        preferences.edit().putString("", dateStr).commit();
        interstitialAd.show();
    }

    public static void loadAdIfDue(final Context context, final Activity activity) {
        try {
            adShown = false;
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            Date current = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy-MM-dd HH-mm-ss");
            String now = formatter.format(new Date());
            String last = preferences.getString("", "None");
            // "None" is the default given to getString, so it means no time was ever stored; that
            // first call only records the time and loads no ad.
            if (last.equals("None")) {
                preferences.edit().putString("", now).commit();
            } else {
                Date lastShown = formatter.parse(last);
                // The pattern has no milliseconds, so the stored time is truncated to the second.
                // For example, a stored 10-00-00 and a current 10-50-00 give 3000 seconds, which
                // just meets the threshold.
                long diffSeconds = (current.getTime() - lastShown.getTime()) / 1000;
                if (diffSeconds >= 3000) {
                    interstitialAd = new InterstitialAd(activity, "");
                    AdRequest request = new AdRequest();
                    interstitialAd.loadAd(request);
                    interstitialAd.setAdListener(new InterstitialEventListener(activity));
                }
            }
        } catch (NoClassDefFoundError | NoSuchMethodError ignored) {
            // Ads library not available
        } catch (Exception e) {
            // A stored string that no longer matches the pattern makes parse throw and lands here;
            // the trace is printed and no ad is loaded.
            e.printStackTrace();
        }
    }
}
