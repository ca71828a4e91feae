/*
 * Each package in a batch gets its own observer, but every observer shares the ClearCacheService's
 * completed count and the same packages list. Each callback writes its package's cache sizes into
 * its own entry and increments the shared count. The callback that reaches the list size then
 * frees storage for the whole list through AppCacheManager and asks the service to measure sizes
 * again. notifyOnComplete is only passed on to that measurement.
 */
package unnamed;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.clearcache.ClearCacheService;

import java.util.ArrayList;

/**
 * Callback for one package of a batch. Once every package in packages has reported, the
 * batch's caches are freed and the sizes measured again.
 */
public class BatchCacheStatsObserver extends IPackageStatsObserver.Stub{
	
	final ClearCacheService service;
	final PackageEntry entry;
	final ArrayList packages;
	final boolean notifyOnComplete;
	
	public BatchCacheStatsObserver(ClearCacheService service, PackageEntry entry, ArrayList packages, boolean notifyOnComplete){
		this.service = service;
		this.entry = entry;
		this.packages = packages;
		this.notifyOnComplete = notifyOnComplete;
	}
	
	@Override
	public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
		entry.cacheSize = pStats.cacheSize;
		// PackageStats.externalCacheSize exists only from Honeycomb on, so older systems update
		// only the internal cache size.
		if (CommonHelper.isHoneycombOrNewer()) entry.externalCacheSize = pStats.externalCacheSize;
		ClearCacheService.incrementCompletedCount(service);
		// The completed count is shared by the whole batch, so only the callback that brings it up
		// to the list size or past it starts the free and re-measure.
		if (ClearCacheService.getCompletedCount(service) >= packages.size()) {
			AppCacheManager acm = new AppCacheManager(service);
			// Freeing runs once the whole batch has reported, so all entries hold their sizes from
			// before clearing.
			acm.freeStorage(packages);
			
			// The sizes are measured again after the free, so entries show the space left after
			// clearing.
			ClearCacheService.measurePackageSizes(service, notifyOnComplete);
		}
	}

}
