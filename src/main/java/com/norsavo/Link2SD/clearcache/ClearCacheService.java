/*
 * Measures the cache size of every installed package through a package manager method looked up by
 * reflection, and shows the running total in home-screen widgets. onStart picks one of three
 * measuring paths from the start intent's action. Each path issues one size request per package,
 * with an observer that holds this service, and the static accessors give those classes reach into
 * the private counters and methods. The running flag admits one scan at a time until onDestroy
 * clears it, and a delayed task posted at start is removed on destroy.
 */
package com.norsavo.Link2SD.clearcache;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import unnamed.CacheSizeObserver;
import unnamed.BatchCacheStatsObserver;
import unnamed.PackageEntry;
import unnamed.StopServiceRunnable;

public class ClearCacheService extends Service {
    private boolean running = false;
    private PackageManager packageManager;
    private Handler handler;
    private int completedCount;
    private long totalCacheSize;
    /**
     * Posted 25 seconds after each accepted start; the same instance must be passed to
     * removeCallbacks in onDestroy.
     */
    private Runnable timeoutTask = new StopServiceRunnable(ClearCacheService.this);

    public static Method packageSizeInfoMethod = null;

    static {
        try {
            // Resolved once per class load; if the lookup throws, the field stays null and both
            // measuring methods return at once, so a start only schedules the timeout task.
            packageSizeInfoMethod = PackageManager.class.getMethod("getPackageSizeInfo", new Class[]{String.class, IPackageStatsObserver.class});
        } catch (Exception e) {
            /* ignore */
        }
    }

    public ClearCacheService() {
    }

    /**
     * Returns the count before incrementing: with the count at 3 the call returns 3 and leaves 4.
     */
    public static int incrementCompletedCount(ClearCacheService service) {
        return service.completedCount++;
    }

    /**
     * Returns the new total: adding 1000 to a total of 500 returns 1500.
     */
    public static long addCacheSize(ClearCacheService service, long size) {
        return service.totalCacheSize += size;
    }

    public static void refreshWidgets(ClearCacheService service, boolean scanning) {
        service.refreshWidgets(scanning);
    }

    public static int getCompletedCount(ClearCacheService service) {
        return service.completedCount;
    }

    public static void measurePackageSizes(ClearCacheService service, boolean notify) {
        service.measurePackageSizes(notify);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        packageManager = getPackageManager();
        // Created here so the delayed task runs on the thread that created the service.
        handler = new Handler();
        CommonHelper.applyLocale(this);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(timeoutTask);
        running = false;
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // A start arriving while a scan is in progress is dropped entirely, including its action.
        if (running) {
            return;
        }
        handler.postDelayed(timeoutTask, 25000);

        running = true;
        // Both counters are zeroed here because the icon path resets only the completed count.
        totalCacheSize = 0;
        completedCount = 0;
        // CLEAR shows the scanning state first, the scheduler action skips the widget update, and
        // any other or missing intent, such as a start from a widget update, measures without
        // building package entries and without notification.
        if (intent != null && "com.norsavo.Link2SD.clearcache.CLEAR".equals(intent.getAction())) {
            refreshWidgets(true);
            measurePackageSizesWithIcons(false);
        } else if (intent != null && "com.norsavo.Link2SD.clearcache.CLEAR_FROM_SCHEDULER_INTENT".equals(intent.getAction())) {
            measurePackageSizesWithIcons(true);
        } else {
            measurePackageSizes(false);
        }
    }

    private void measurePackageSizes(final boolean notify) {
        if (packageSizeInfoMethod == null) {
            return;
        }
        try {
            // Includes packages uninstalled with their data kept and packages with disabled
            // components.
            List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);
            completedCount = 0;
            totalCacheSize = 0;

            // One request per package; a throw from any call stops the loop and leaves the
            // remaining packages unmeasured.
            for (PackageInfo packageInfo : packages) {
                packageSizeInfoMethod.invoke(packageManager, packageInfo.packageName, new CacheSizeObserver(this, packages, notify));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void measurePackageSizesWithIcons(final boolean notify) {
        if (packageSizeInfoMethod == null) {
            return;
        }
        try {
            final ArrayList<PackageEntry> packages = new ArrayList<PackageEntry>();
            final Drawable defaultAppIcon = packageManager.getDefaultActivityIcon();

            // All entries are built before any request is issued, so every observer is handed the
            // full list.
            for (PackageInfo packageInfo : packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS)) {
                packages.add(new PackageEntry(this, packageInfo, defaultAppIcon));
            }

            completedCount = 0;

            for (final PackageEntry entry : packages) {
                packageSizeInfoMethod.invoke(packageManager, entry.packageInfo.packageName, new BatchCacheStatsObserver(this, entry, packages, notify));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void refreshWidgets(boolean scanning) {

        AppWidgetManager man = AppWidgetManager.getInstance(this);
        int[] ids = man.getAppWidgetIds(new ComponentName(this, ClearCacheWidgetProvider.class));

        // Each widget instance gets its own RemoteViews; with no widgets placed the loop does
        // nothing.
        for (int id : ids) {
            RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.miaposi_widget_cache_cleaner);
            if (scanning) {
                remoteViews.setViewVisibility(R.id.miaposi_widget_cache_anim_layout, View.VISIBLE);
            } else {
                final String cacheSize = CommonHelper.formatSize(totalCacheSize, true);
                // Request code 99 with FLAG_UPDATE_CURRENT reuses one pending intent for the CLEAR
                // broadcast across updates.
                PendingIntent clearCachePendingIntent = PendingIntent.getBroadcast(this, 99, new Intent("com.norsavo.Link2SD.clearcache.CLEAR"), PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.miaposi_widget_cache_layout, clearCachePendingIntent);
                remoteViews.setViewVisibility(R.id.miaposi_widget_progress, View.GONE);
                remoteViews.setTextViewText(R.id.miaposi_widget_text_cachesize, cacheSize);
                remoteViews.setViewVisibility(R.id.miaposi_widget_cache_anim_layout, View.GONE);
            }
            man.updateAppWidget(id, remoteViews);
        }
    }

}
