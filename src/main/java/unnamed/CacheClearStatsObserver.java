/*
 * Stats callback for one package after its cache has been cleared. It writes the new internal
 * cache size, and the external one where the system has it, into the entry. It then sends message
 * 3 to whichever of the two UI handlers exists.
 */
package unnamed;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;

import com.norsavo.Link2SD.App;
import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;

@SuppressWarnings("FieldCanBeLocal")
class CacheClearStatsObserver extends IPackageStatsObserver.Stub {
	
	final AppCacheClearTask task;
	final PackageEntry entry;
	
	CacheClearStatsObserver(AppCacheClearTask task,
							   PackageEntry entry)
	{
		this.task = task;
		this.entry = entry;
	}
	
	public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
		entry.cacheSize = pStats.cacheSize;

		if (CommonHelper.isHoneycombOrNewer()) {
            //noinspection deprecation
            entry.externalCacheSize = pStats.externalCacheSize;
		}
		// Each handler is static and may be null when its screen is not active, so each is checked
		// before the send.
		if (Link2SD.uiHandler != null) {
			Link2SD.uiHandler.sendEmptyMessage(3);
		}
		if (App.handler != null) {
			App.handler.sendEmptyMessage(3);
		}
	}
}
