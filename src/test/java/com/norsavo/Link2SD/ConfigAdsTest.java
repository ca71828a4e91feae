/*
 * Tests of the remote config, the "more apps" popup, Back handling and the ads, run against the
 * config body served by AppTestBase. Each test sets that body before start(), which launches the
 * activity and waits for the serial config task and its progress dialog to finish. The results are
 * read from AppConfig's static fields, from the shown dialogs, from started intents and from
 * counters on the ad classes. Those fields are static, so restoreDefaults resets them after every
 * test.
 */
package com.norsavo.Link2SD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AdManager;

/** The remote config, the "more apps" popup, Back, and the ads, from the launcher. */
public class ConfigAdsTest extends AppTestBase {
    /**
     * The body is a loose JSON object with single-quoted values, and each switch is the string
     * '1'.
     */
    private static final String ADS_ON = "{more_app:'1',more_title:'More apps',more_text:'Try ours',"
            + "more_url:'market://details?id=org.example.more',show_ads_start:'1',show_ads_back:'1',"
            + "start_de:'dev7',start_ap:'app9',start_show_on_exit:'1',start_show_on_welcome:'1'}";
    /**
     * Turns every switch to '0' and keeps the titles, URL and ids unchanged.
     */
    private static final String ADS_OFF = ADS_ON.replace("'1'", "'0'");

    /** AppConfig's fields are static: give the next test the defaults back. */
    @After
    public void restoreDefaults() {
        // Resets the switches to "0" and the texts to empty, so that no config value carries over
        // into the next test.
        AppConfig.show_ads_start = AppConfig.show_ads_back = AppConfig.more_app = "0";
        AppConfig.start_show_on_exit = AppConfig.start_show_on_welcome = "0";
        AppConfig.more_title = AppConfig.more_text = AppConfig.more_url = AppConfig.start_de = AppConfig.start_ap = "";
    }

    /** Launches, waits until the config task has run (tasks run in order), then runs what it posted. */
    private static MainActivity start() throws Exception {
        MainActivity activity = (MainActivity) launch();
        CountDownLatch loaded = new CountDownLatch(1);
        // The serial executor runs one task at a time in order, so this countdown runs only after
        // the config task queued earlier has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        assertTrue(loaded.await(20, TimeUnit.SECONDS));
        // The config task's dialog is closed when its result has been applied.
        assertTrue(settle(() -> !AppConfig.dialog.isShowing()));
        return activity;
    }

    /** The "more apps" popups shown so far (the app shows other dialogs too, such as "What's new"). */
    private static List<AlertDialog> popups() {
        List<AlertDialog> popups = new ArrayList<>();
        // Shown dialogs accumulate across starts within a test, so each count includes earlier
        // popups.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && "More apps".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                popups.add((AlertDialog) dialog);
            }
        }
        return popups;
    }

    private static int interstitialsShown(MainActivity activity) throws Exception {
        // The ad object is private, so reflection reads its show counter.
        Field field = MainActivity.class.getDeclaredField("startAppAd");
        field.setAccessible(true);
        return ((StartAppAd) field.get(activity)).showCount;
    }

    @Test
    public void startLoadsConfigAndShowsMoreAppsPopupAndSplash() throws Exception {
        config = ADS_ON;
        int splashes = StartAppAd.splashCount;

        // The popup, the splash and the SDK id all come from the served config.
        start();

        System.out.println("Served ads-on config; popups: " + popups().size() + ", text: " + shadowOf(popups().get(0)).getMessage()
                + ", splashes: " + (StartAppAd.splashCount - splashes) + ", StartApp id: " + StartAppSDK.appId);
        // The SDK id is the start_ap value.
        assertEquals("app9", StartAppSDK.appId);
        assertEquals(1, popups().size());
        assertTrue(popups().get(0).isShowing());
        assertEquals("Try ours", shadowOf(popups().get(0)).getMessage().toString());
        // Exactly one splash more than before this test.
        assertEquals(splashes + 1, StartAppAd.splashCount);
    }

    @Test
    public void popupDownloadOpensMoreUrl() throws Exception {
        config = ADS_ON;
        MainActivity activity = start();

        AlertDialog popup = popups().get(0);
        // The positive button opens more_url and closes the popup.
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> !popup.isShowing());

        Intent view = shadowOf(activity).getNextStartedActivity();
        System.out.println("Download -> " + view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=org.example.more", view.getDataString());
        assertFalse(popup.isShowing());
    }

    @Test
    public void firstBackShowsAdsLaterBackFinishes() throws Exception {
        config = ADS_ON;
        MainActivity activity = start();

        // With show_ads_back on, the first Back shows a second popup and one interstitial, and the
        // activity stays open.
        activity.onBackPressed();
        assertEquals(2, popups().size());
        assertEquals(1, interstitialsShown(activity));
        assertFalse(activity.isFinishing());
        AlertDialog backPopup = popups().get(1);
        // Dismissing with the negative button starts nothing.
        backPopup.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(() -> !backPopup.isShowing());
        assertFalse(backPopup.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A second Back finishes the activity and shows no further interstitial.
        activity.onBackPressed();
        System.out.println("Back, Back: popups " + popups().size() + ", interstitials " + interstitialsShown(activity)
                + ", finishing " + activity.isFinishing());
        assertTrue(activity.isFinishing());
        assertEquals(1, interstitialsShown(activity));
    }

    @Test
    public void adsOffOrBrokenConfigShowsNoAds() throws Exception {
        // serve the config at its exact path only, as the bucket does
        server.removeContext("/sample-bucket/config.txt");
        server.createContext("/sample-bucket/config.txt", exchange -> {
            byte[] body = config.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/sample-bucket/config.txt") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        config = ADS_OFF;
        int splashes = StartAppAd.splashCount;
        MainActivity activity = start();
        // With the switches off the config still loads, so the SDK id is still set.
        assertEquals("app9", StartAppSDK.appId);
        // Without the back-ads switch the first Back shows nothing and does not finish, and the
        // second Back finishes.
        activity.onBackPressed();
        assertTrue(popups().isEmpty());
        assertEquals(0, interstitialsShown(activity));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Called here so that the broken body is not mixed with the values just loaded.
        restoreDefaults();
        config = "<html>not json</html>";
        start();
        // A body that does not parse leaves the id empty, keeps the defaults and shows no popup or
        // splash.
        assertEquals("", StartAppSDK.appId);
        assertEquals("0", AppConfig.show_ads_start);
        assertTrue(popups().isEmpty());
        assertEquals(splashes, StartAppAd.splashCount);

        // a later start in the same process fetches the config again
        config = ADS_ON;
        // Serving ADS_ON again shows that each start fetches the config anew instead of reusing
        // the failed result.
        start();
        assertEquals(1, popups().size());
    }

    @Test
    public void unlicensedStartShowsInterstitialWhenDue() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The first start only records its start time and shows no interstitial.
        start();
        String firstStart = prefs.getString("", null);
        assertNotNull(firstStart);
        assertFalse(AdManager.adShown);

        // Replacing the recorded time with an old timestamp makes the next start due.
        prefs.edit().putString("", "2000-01-01 00-00-00").commit();
        start();
        System.out.println("Interstitial: first start recorded " + firstStart + "; due start shown " + AdManager.adShown
                + ", recorded " + prefs.getString("", null));
        assertTrue(AdManager.adShown);
        // A shown interstitial also stores a new time.
        assertNotEquals("2000-01-01 00-00-00", prefs.getString("", null));
    }
}
