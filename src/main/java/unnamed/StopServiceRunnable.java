/*
 * Refreshes the service's widgets and then stops the cache-clearing service, the same finish as
 * the last CacheSizeObserver callback.
 */
package unnamed;

import com.norsavo.Link2SD.clearcache.ClearCacheService;

public class StopServiceRunnable implements Runnable
{

	final ClearCacheService service;

	public StopServiceRunnable(final ClearCacheService service)
	{

		this.service = service;
	}

	@Override
	public void run()
	{

		ClearCacheService.refreshWidgets(this.service, false);
		this.service.stopSelf();
	}

}
