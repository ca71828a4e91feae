/*
 * Wraps the system notification manager to post and remove notifications by id. showNotification
 * builds an auto-cancelling notification, and tapping it opens the activity class given to its
 * intent. Any exception while building or posting is swallowed, so a failure just shows nothing.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.R;

public class NotificationHelper
{

	private static final CharSequence appName = "Link2SD";
	private final Context context;
	private final NotificationManager notificationManager;

	public NotificationHelper(final Context context)
	{

		this.context = context;
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void cancelNotification(final int notificationId)
	{

		this.notificationManager.cancel(notificationId);
	}

	public void showNotification(final int notificationId, final int iconId, final String message)
	{

		try
		{

			final Intent intent = new Intent(this.context, Link2SD.class);
			// Uses request code 0 and no flags, so every notification from this helper shares one
			// PendingIntent for that activity.
			final PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, intent, 0);
			final Notification notification = new NotificationCompat.Builder(this.context).setContentTitle(appName).setContentText(message).setTicker(message)
					.setSmallIcon(R.drawable.miaposi_link2sd).setAutoCancel(true).setContentIntent(contentIntent).build();

			this.notificationManager.notify(notificationId, notification);

		}
		catch (final Exception ex)
		{

			// nothing
		}
	}

}
