package unnamed;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.clearcache.ClearCacheService;

import java.util.ArrayList;

/**
 * Callback for one package of a batch. Once every package in packageNames has reported, the
 * batch's caches are freed and the sizes measured again.
 */
public class CacheStatsObserver3 extends IPackageStatsObserver.Stub{
	
	final ClearCacheService service;
	final PackageEntry entry;
	final ArrayList packageNames;
	final boolean notifyOnComplete;
	
	public CacheStatsObserver3(ClearCacheService svc, PackageEntry pe, ArrayList pm, boolean pb){
		service = svc;
		entry = pe;
		packageNames = pm;
		notifyOnComplete = pb;
	}
	
	@Override
	public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
		entry.cacheSize = pStats.cacheSize;
		if (CommonHelper.isHoneycombOrNewer()) entry.externalCacheSize = pStats.externalCacheSize;
		ClearCacheService.incrementCompletedCount(service);
		// The completed count is shared by the whole batch, so only the callback that brings it up
		// to the list size or past it starts the free and re-measure.
		if (ClearCacheService.getCompletedCount(service) >= packageNames.size()) {
			AppCacheManager acm = new AppCacheManager(service);
			acm.freeStorage(packageNames);
			
			ClearCacheService.measurePackageSizes(service, notifyOnComplete);
		}
	}

}
