/*
 * Receives package statistics after a data clear and copies the reported data size into the
 * PackageEntry. It then sends message 3 to Link2SD.uiHandler and to App.handler, skipping either
 * one that is null.
 */
package unnamed;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;

import com.norsavo.Link2SD.App;
import com.norsavo.Link2SD.Link2SD;

@SuppressWarnings("FieldCanBeLocal")
class DataStatsObserver extends IPackageStatsObserver.Stub {
	
	final AppDataClearTask task;
	final PackageEntry entry;
	
	DataStatsObserver(AppDataClearTask task,
							 PackageEntry entry)
	{
		this.task = task;
		this.entry = entry;
	}

	public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
		entry.dataSize = pStats.dataSize;
		if (Link2SD.uiHandler != null) {
			Link2SD.uiHandler.sendEmptyMessage(3);
		}
		if (App.handler != null) {
			App.handler.sendEmptyMessage(3);
		}
	}

}
