/*
 * Keeps a repeating REFRESH broadcast alarm while the widget is enabled, and starts the cache
 * service on each widget update.
 */
package com.norsavo.Link2SD.clearcache;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class ClearCacheWidgetProvider extends AppWidgetProvider {

    @Override
    public void onDisabled(Context context) {
        // For cancel to find the alarm, this pending intent must match the one in onEnabled in
        // request code and action.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 234567890, new Intent("com.norsavo.Link2SD.clearcache.REFRESH"), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public void onEnabled(Context context) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 234567890, new Intent("com.norsavo.Link2SD.clearcache.REFRESH"), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first avoids stacking a second alarm; RTC fires the first one now and then
        // about every half hour, without waking the device.
        alarmManager.cancel(pendingIntent);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(),  AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Started without an action, so the service takes its plain measuring path.
        context.startService(new Intent(context, ClearCacheService.class));
    }

}
