/*
 * Receives one package-stats callback per queried package and folds each result into the
 * cache-clearing service that owns it. Each callback adds the package's cache size to the
 * service's running total, adds the external cache size too on Honeycomb or newer, and raises the
 * service's completed count. The callback that brings that count up to the size of the package
 * list ends the run: it refreshes widgets, may post a done notification, and stops the service.
 */
package unnamed;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.preference.PreferenceManager;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.R;
import com.norsavo.Link2SD.clearcache.ClearCacheService;

import java.util.List;

public class CacheSizeObserver extends IPackageStatsObserver.Stub
{

	final ClearCacheService service;
	final List packages;
	final boolean showNotification;

	public CacheSizeObserver(final ClearCacheService service, final List packages, final boolean showNotification)
	{

		super();

		this.service = service;
		this.packages = packages;
		this.showNotification = showNotification;
	}

	@Override
	public void onGetStatsCompleted(final PackageStats pStats, final boolean succeeded)
	{

		ClearCacheService.addCacheSize(this.service, pStats.cacheSize);

		if (CommonHelper.isHoneycombOrNewer())
		{

			ClearCacheService.addCacheSize(this.service, pStats.externalCacheSize);
		}

		ClearCacheService.incrementCompletedCount(this.service);

		// With a three-entry package list, only the callback that raises the count to three takes
		// this branch.
		if (ClearCacheService.getCompletedCount(this.service) >= this.packages.size())
		{

			ClearCacheService.refreshWidgets(this.service, false);

			// The preference defaults to true, so the notification shows unless the user has
			// turned it off.
			if (this.showNotification && PreferenceManager.getDefaultSharedPreferences(this.service).getBoolean("clear_cache_auto_notify", true))
			{

				final NotificationHelper notificationHelper = new NotificationHelper(this.service);
				final String text = this.service.getResources().getString(R.string.miaposi_setup_clear_cache_done);

				notificationHelper.cancelNotification(3);
				notificationHelper.showNotification(3, R.drawable.miaposi_link2sd, text);
			}

			this.service.stopSelf();
		}
	}

}
