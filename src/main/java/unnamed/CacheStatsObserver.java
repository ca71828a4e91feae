/*
 * Receives package stats for one entry, copies its cache sizes into it and sends message 3 to the
 * UI handler. The succeeded flag is not checked.
 */
package unnamed;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;

class CacheStatsObserver extends IPackageStatsObserver.Stub {
	
	final AppCacheManager owner;
	final PackageEntry entry;
	
	CacheStatsObserver(AppCacheManager owner, PackageEntry entry) {
		this.owner = owner;
		this.entry = entry;
	}
	
	@Override
	public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
		entry.cacheSize = pStats.cacheSize;
		// The external cache field exists only from Honeycomb on; on older systems the entry keeps
		// its previous value.
		if (CommonHelper.isHoneycombOrNewer()) {
			entry.externalCacheSize = pStats.externalCacheSize;
		}
		if (Link2SD.uiHandler != null) {
			Link2SD.uiHandler.sendEmptyMessage(3);
		}
	}
	
}
