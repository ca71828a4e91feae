/*
 * Arms or clears a repeating wake-up alarm that broadcasts the scheduled clear-cache intent. Both
 * paths build the same action and request code, so the PendingIntent matches any earlier one and
 * cancel can remove it.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class ClearCacheScheduler
{

	private static int requestCode = 234567891;

	private static void cancelSchedule(final Context context)
	{

		final Intent intent = new Intent("com.norsavo.Link2SD.clearcache.CLEAR_FROM_SCHEDULER_INTENT");
		final PendingIntent broadcast = PendingIntent.getBroadcast(context, ClearCacheScheduler.requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		final AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mgr.cancel(broadcast);
	}

	public static void scheduleClearCache(final Context context, final int hours)
	{

		if (hours == 0)
		{

			// Clear the scheduler
			ClearCacheScheduler.cancelSchedule(context);

		}
		else
		{

			final Intent intent = new Intent("com.norsavo.Link2SD.clearcache.CLEAR_FROM_SCHEDULER_INTENT");
			final PendingIntent broadcast = PendingIntent.getBroadcast(context, ClearCacheScheduler.requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			final AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			// Remove any previously scheduled alarm
			mgr.cancel(broadcast);

			// Converts hours to milliseconds, so 6 gives 21,600,000. The product is computed in
			// int before it widens to long, so it holds for hours up to 596.
			final long interval = 3600000 * hours;
			// The first fire comes one interval from now, not at once. Inexact repeating lets the
			// system batch the alarm, and RTC_WAKEUP wakes the device.
			mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, broadcast);
		}
	}
}
