/*
 * Exercises the app's background jobs the way the system triggers them: boot and package
 * broadcasts, the cache widget and the clear-cache alarm. Each path runs from a broadcast or alarm
 * to a receiver to a started service intent, which the test reads with getNextStartedService and
 * runs itself through a Robolectric controller. It then checks alarms, notifications, widget
 * views, the main list or the app database. The helpers idle the main looper after sending, since
 * receivers and posted work run only then. Shared state is the application's preferences, package
 * manager, alarm and notification shadows, and ClearCacheService's static size method, which one
 * test swaps out and restores.
 */
package com.norsavo.Link2SD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.norsavo.Link2SD.clearcache.ClearCacheService;
import com.norsavo.Link2SD.clearcache.ClearCacheWidgetProvider;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

import unnamed.AppDatabase;
import unnamed.ClearCacheScheduler;

public class SystemJobsTest extends AppTestBase {

    /**
     * JUnit builds a new instance for each test, so these fields always belong to that test's
     * application and its shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /** Sends the broadcast as the system does; returns the service intent its receiver started. */
    private Intent broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService takes the oldest service start not yet read, or null when nothing
        // was started.
        return shadowOf(app).getNextStartedService();
    }

    /** Fires the alarm as AlarmManager does; returns the service intent its broadcast started. */
    private Intent fire(ScheduledAlarm alarm) {
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Hands the intent to the receiver the manifest resolves for it, data included (Robolectric's own
     * registration of manifest receivers keeps only the actions, so no package: intent would match).
     */
    private Intent deliver(Intent intent) throws Exception {
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one manifest receiver must match, so a changed intent filter fails here instead
        // of quietly reaching nothing.
        assertEquals(1, found.size());
        ((BroadcastReceiver) Class.forName(found.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
        return shadowOf(app).getNextStartedService();
    }

    private ServiceController<ClearCacheService> runClearCache(Intent started) {
        assertEquals(ClearCacheService.class.getName(), started.getComponent().getClassName());
        // Start id 1 is the first command; a later command on the same controller uses 2, as the
        // timeout test does.
        return Robolectric.buildService(ClearCacheService.class, started).create().startCommand(0, 1);
    }

    /** Gives every installed package the cache sizes its size observer will report. */
    private void giveCaches(long cache, long externalCache) throws Exception {
        PackageManager pm = app.getPackageManager();
        // Each package is re-added together with its stats, so the shadow package manager reports
        // these sizes to size observers.
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            PackageStats stats = new PackageStats(info.packageName);
            stats.cacheSize = cache;
            stats.externalCacheSize = externalCache;
            shadowOf(pm).addPackage(pm.getPackageInfo(info.packageName, 0), stats);
        }
    }

    private String text(int id) {
        // Reads the body text of the notification posted under this id; String.valueOf turns a
        // missing text into "null".
        return String.valueOf(shadowOf(notes).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private String label(String pkg) {
        // A new database connection per call reads what the service wrote, then is closed again.
        AppDatabase db = new AppDatabase(app).open();
        String label = db.getLabel(pkg);
        db.close();
        return label;
    }

    @Test
    public void bootCompletedRunsBootServiceWhichFindsNoMountsFile() {
        // A non-zero interval is stored so the boot job would have something to reschedule; the
        // checks below show that it does nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("clear_cache_auto_interval", "6").commit();

        Intent started = broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(BootReceiverService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(BootReceiverService.class, started).create().handleIntent();

        // The mounts file's path is hidden (""), so nothing is read: no schedule, no relink, no notice.
        System.out.println("Boot: alarms " + shadowOf(alarms).getScheduledAlarms() + ", notices " + shadowOf(notes).getAllNotifications());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(notes).getAllNotifications().isEmpty());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("mountNotify"));
    }

    @Test
    public void packageAddedAndRemovedReachMainListDatabaseAndNotification() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifyapp2sd", true).commit();
        // Launching before the install makes the list start with one entry, the app itself, and
        // grow to two when the event arrives.
        Link2SD activity = launch();
        install("org.example.gamma", "Gamma", 500, 1200000000000L, 100);
        Uri gamma = Uri.parse("package:org.example.gamma");

        // The package receiver turns ADDED into an AppEventsService start with action "add"; a
        // removal gives "remove".
        Intent started = deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, gamma));
        assertEquals("add", started.getStringExtra("action"));
        Robolectric.buildIntentService(AppEventsService.class, started).create().handleIntent();
        // The main list reloads asynchronously, so the test waits for its count before reading the
        // title.
        settle(() -> Link2SD.getAppAdapter(activity).getCount() == 2);
        System.out.println("Added: " + Link2SD.getFilterTitle(activity).getText() + ", db " + label("org.example.gamma") + ", notice " + text(1));
        assertEquals("All apps (2)", Link2SD.getFilterTitle(activity).getText().toString());
        assertEquals("Gamma", label("org.example.gamma"));
        // With notifyapp2sd on, the add event posts notification 1 with the app-to-SD message.
        assertEquals(app.getString(R.string.miaposi_notify_app2sd_msg), text(1));

        // The package is removed before the event, as the system does, so the service finds it
        // gone and its database label then reads empty.
        shadowOf(app.getPackageManager()).removePackage("org.example.gamma");
        started = deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, gamma));
        assertEquals("remove", started.getStringExtra("action"));
        Robolectric.buildIntentService(AppEventsService.class, started).create().handleIntent();
        settle(() -> Link2SD.getAppAdapter(activity).getCount() == 1);
        System.out.println("Removed: " + Link2SD.getFilterTitle(activity).getText() + ", db '" + label("org.example.gamma") + "'");
        assertEquals("All apps (1)", Link2SD.getFilterTitle(activity).getText().toString());
        assertEquals("", label("org.example.gamma"));
    }

    @Test
    public void replacingEventsRelinkAndAutoLinkStopsAtItsLinkingNotice() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autolinkon", true).putBoolean("notifyapp2sd", true).commit();
        install("org.example.gamma", "Gamma", 500, 1200000000000L, 100);
        Uri gamma = Uri.parse("package:org.example.gamma");

        // ADDED and REMOVED with EXTRA_REPLACING start no service; only the REPLACED broadcast
        // that follows them triggers a relink.
        assertNull(deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, gamma).putExtra(Intent.EXTRA_REPLACING, true)));
        assertNull(deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, gamma).putExtra(Intent.EXTRA_REPLACING, true)));
        assertEquals("relink", deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, gamma)).getStringExtra("action"));

        // A plain ADDED with autolinkon set takes the auto-link path, which first posts
        // notification 1 with the linking text.
        Robolectric.buildIntentService(AppEventsService.class, deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, gamma))).create().handleIntent();
        // AppLinkManager's constructor reads the hidden mounts path and throws: the result notice never follows.
        System.out.println("Auto-link: notice " + text(1));
        assertEquals("Linking Gamma...", text(1));
    }

    @Test
    public void widgetShowsCacheTotalAndItsTapClearsThroughTheService() throws Exception {
        install("org.example.alpha", "Alpha", 100, 1000000000000L, 0);
        giveCaches(40 * 1024, 20 * 1024);

        // Enabling the widget schedules a repeating RTC refresh every half hour; RTC alarms do not
        // wake the device.
        new ClearCacheWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        ScheduledAlarm refresh = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, refresh.getType());
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, refresh.getIntervalMs());
        // Firing the alarm sends the REFRESH broadcast, whose receiver starts the service with
        // that action.
        assertEquals("com.norsavo.Link2SD.clearcache.REFRESH", fire(refresh).getAction());

        // Creating a widget runs its update, which starts the clear-cache service; the next line
        // reads that start.
        int id = widgets.createWidget(ClearCacheWidgetProvider.class, R.layout.miaposi_widget_cache_cleaner);
        ServiceController<ClearCacheService> service = runClearCache(shadowOf(app).getNextStartedService());
        TextView total = widgets.getViewFor(id).findViewById(R.id.miaposi_widget_text_cachesize);
        // Two packages, 40 + 20 KB each; the unit texts are hidden, so the widget shows the bare number.
        System.out.println("Widget after update: '" + total.getText() + "'");
        // Alpha and the app itself each report 40 + 20 KB, so the total is 2 × 60 = 120.
        assertEquals("120", total.getText().toString());
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.miaposi_widget_progress).getVisibility());
        // Once all sizes are in, the service hides the progress view and stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Tapping the cache layout fires the widget's pending intent, a CLEAR start of the
        // service.
        widgets.getViewFor(id).findViewById(R.id.miaposi_widget_cache_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent tap = shadowOf(app).getNextStartedService();
        assertEquals("com.norsavo.Link2SD.clearcache.CLEAR", tap.getAction());
        service = runClearCache(tap);
        // Robolectric's freeStorageAndNotify frees nothing, so the re-measured total is unchanged.
        total = widgets.getViewFor(id).findViewById(R.id.miaposi_widget_text_cachesize);
        System.out.println("Widget after tap: '" + total.getText() + "'");
        assertEquals("120", total.getText().toString());
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.miaposi_widget_cache_anim_layout).getVisibility());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        new ClearCacheWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void withoutTheSizeMethodTheTimeoutShowsTheWidgetAndStops() throws Exception {
        // The size method is static, so it is saved here and restored in finally; otherwise every
        // later test would run without one.
        Method sizeMethod = ClearCacheService.packageSizeInfoMethod;
        ClearCacheService.packageSizeInfoMethod = null;
        try {
            int id = widgets.createWidget(ClearCacheWidgetProvider.class, R.layout.miaposi_widget_cache_cleaner);
            ServiceController<ClearCacheService> service = runClearCache(shadowOf(app).getNextStartedService());
            // With no size method no sizes arrive, so the service keeps running after its first
            // command.
            assertFalse(shadowOf(service.get()).isStoppedBySelf());
            // A tap during the run is ignored: no scanning animation.
            service.withIntent(new Intent("com.norsavo.Link2SD.clearcache.CLEAR")).startCommand(0, 2);
            assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.miaposi_widget_cache_anim_layout).getVisibility());
            // Advancing the looper clock by 25 seconds passes the service's timeout, which hides
            // the progress view and stops the service.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.miaposi_widget_progress).getVisibility());

            // A tap on an idle widget shows the animation until the timeout.
            service = runClearCache(new Intent(app, ClearCacheService.class).setAction("com.norsavo.Link2SD.clearcache.CLEAR"));
            assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.miaposi_widget_cache_anim_layout).getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
            assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.miaposi_widget_cache_anim_layout).getVisibility());
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        } finally {
            ClearCacheService.packageSizeInfoMethod = sizeMethod;
        }
    }

    @Test
    public void scheduledAlarmClearsCachesAndNotifiesUntilIntervalZeroCancelsIt() throws Exception {
        giveCaches(1000, 0);
        // Interval 6 gives a wake-up alarm that repeats every 6 hours.
        ClearCacheScheduler.scheduleClearCache(app, 6);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(6 * AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());

        // Firing the alarm starts the service, which clears caches and, with notices on when
        // nothing is stored, posts notification 3.
        ServiceController<ClearCacheService> service = runClearCache(fire(alarm));
        System.out.println("Scheduled clear: notice " + text(3));
        assertEquals(app.getString(R.string.miaposi_setup_clear_cache_done), text(3));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Clearing the notices and turning clear_cache_auto_notify off makes the next firing clear
        // caches silently.
        notes.cancelAll();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("clear_cache_auto_notify", false).commit();
        runClearCache(fire(shadowOf(alarms).peekNextScheduledAlarm()));
        assertTrue(shadowOf(notes).getAllNotifications().isEmpty());

        // Interval 0 cancels the alarm rather than scheduling one.
        ClearCacheScheduler.scheduleClearCache(app, 0);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
