/*
 * Checks the licence gate at start and the licence response broadcast. The first test seeds an
 * automatic cache clear interval and a scheduled alarm, launches, and checks the unlicensed
 * result: the plus badge shows, the title stays plain, the interval is reset to "0" and the alarm
 * is gone. The second test confirms that LicenseResponseReceiver is registered for the response
 * action. It then checks that a response sent after launch reaches the main screen as a warning
 * dialog.
 */
package com.norsavo.Link2SD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.ClearCacheScheduler;
import unnamed.LicenseHelper;

/** The licence ("Plus") gate at start: no key app, so the app runs unlicensed. */
public class MenuLicenceTest extends AppTestBase {

    /**
     * Action of the licence response broadcast; the second test checks that
     * LicenseResponseReceiver is registered for it.
     */
    private static final String RESPONSE = "com.example.intent.action.LICENSE_RESPONSE";

    @Test
    public void noKeyAppShowsPlusBadgeAndResetsAutoInterval() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Left over from an earlier run: a scheduled cache clear every 12 hours.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("clear_cache_auto_interval", "12").commit();
        // Scheduling first leaves one alarm, so the empty alarm list after launch shows that the
        // launch removed it.
        ClearCacheScheduler.scheduleClearCache(app, 12);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        Link2SD main = launch();

        // With no key app installed, no licence request was made.
        assertFalse(LicenseHelper.getRequested());
        assertEquals(View.VISIBLE, Link2SD.getPlusAnimLayout(main).getVisibility());
        assertEquals("App Linker", Link2SD.getCustomTitle(main).getText().toString());
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app).getString("clear_cache_auto_interval", null));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void licenceResponseReachesTheMainHandler() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // get(0) throws when nothing is registered for the action, which fails the test.
        ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(new Intent(RESPONSE), 0).get(0);
        assertEquals(LicenseResponseReceiver.class.getName(), receiver.activityInfo.name);
        Link2SD main = launch();

        // 23: the key app is there but must be reinstalled; the gate stays and a warning shows.
        app.sendBroadcast(new Intent(RESPONSE).putExtra("response", "23"));
        // Idling delivers the broadcast and runs whatever the receiver posts to the main handler.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reinstall the Plus version to activate it.", shadowOf(warning).getMessage().toString());
        // Response 23 still leaves no licence request and keeps the plus badge visible.
        assertFalse(LicenseHelper.getRequested());
        assertEquals(View.VISIBLE, Link2SD.getPlusAnimLayout(main).getVisibility());
    }
}
