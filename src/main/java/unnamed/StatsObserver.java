/*
 * Receives the storage stats requested in PackageEntry.refreshSizes and writes them into that
 * entry, then, when sendUpdate is set and a handler exists, posts message 9 to Link2SD.uiHandler.
 */
package unnamed;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.os.Environment;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;

class StatsObserver extends IPackageStatsObserver.Stub
{
	final PackageEntry entry;
	final boolean sendUpdate;

	StatsObserver(PackageEntry entry, boolean sendUpdate)
	{
		this.entry = entry;
		this.sendUpdate = sendUpdate;
	}

	@Override
	public void onGetStatsCompleted(PackageStats stats, boolean succeeded)
	{
		this.entry.codeSize = stats.codeSize;
		this.entry.dataSize = stats.dataSize;
		this.entry.cacheSize = stats.cacheSize;
		// Fields beyond code, data and cache are read only on platform levels that report them;
		// older devices keep their earlier values.
		if (CommonHelper.isIceCreamSandwichOrNewer()) {
			this.entry.externalCodeSize = stats.externalCodeSize;
		}
		if (CommonHelper.isHoneycombOrNewer()) {
			this.entry.externalDataSize = stats.externalDataSize;
			this.entry.externalCacheSize = stats.externalCacheSize;
			this.entry.externalMediaSize = stats.externalMediaSize;
			this.entry.externalObbSize = stats.externalObbSize;
			if (CommonHelper.usesEmulatedStorage()) {
				this.entry.obbPath = "/data/media/obb/";
				this.entry.externalDataPath = "/mnt/shell/emulated/Android/data/";
			} else {
				this.entry.obbPath = (Environment.getExternalStorageDirectory().toString() + "/Android/obb/");
				this.entry.externalDataPath = (Environment.getExternalStorageDirectory().toString() + "/Android/data/");
			}
			// Both paths get the package name appended after the storage-specific base.
			this.entry.obbPath = (this.entry.obbPath + this.entry.packageInfo.applicationInfo.packageName);
			this.entry.externalDataPath = (this.entry.externalDataPath + this.entry.packageInfo.applicationInfo.packageName);
		}
		if (this.entry.isEncrypted) {
			// Encrypted packages take apkSize from the reported code size minus dex, e.g.
			// 5,000,000 - 1,200,000 = 3,800,000, replacing the file length.
			this.entry.apkSize = (this.entry.codeSize - this.entry.dexSize);
		}
		if ((this.sendUpdate) && (Link2SD.uiHandler != null)) {
			Link2SD.uiHandler.sendEmptyMessage(9);
		}
	}
}
