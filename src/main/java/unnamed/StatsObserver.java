package unnamed;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.os.Environment;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;

/**
 * Receives package stats for one entry and copies them into it.
 */
class StatsObserver extends IPackageStatsObserver.Stub
{
	final PackageEntry owner;
	final boolean sendUpdate;

	StatsObserver(PackageEntry packageEntry, boolean b)
	{
		this.owner = packageEntry;
		this.sendUpdate = b;
	}

	@Override
	public void onGetStatsCompleted(PackageStats packagestats, boolean flag)
	{
		this.owner.codeSize = packagestats.codeSize;
		this.owner.dataSize = packagestats.dataSize;
		this.owner.cacheSize = packagestats.cacheSize;
		// External fields are copied only where the platform provides them; otherwise they keep
		// their earlier values.
		if (CommonHelper.isIceCreamSandwichOrNewer()) {
			this.owner.externalCodeSize = packagestats.externalCodeSize;
		}
		if (CommonHelper.isHoneycombOrNewer()) {
			this.owner.externalDataSize = packagestats.externalDataSize;
			this.owner.externalCacheSize = packagestats.externalCacheSize;
			this.owner.externalMediaSize = packagestats.externalMediaSize;
			this.owner.externalObbSize = packagestats.externalObbSize;
			if (CommonHelper.usesEmulatedStorage()) {
				this.owner.obbPath = "/data/media/obb/";
				this.owner.externalDataPath = "/mnt/shell/emulated/Android/data/";
			} else {
				this.owner.obbPath = (Environment.getExternalStorageDirectory().toString() + "/Android/obb/");
				this.owner.externalDataPath = (Environment.getExternalStorageDirectory().toString() + "/Android/data/");
			}
			// The package name is appended to whichever base path was chosen above.
			this.owner.obbPath = (this.owner.obbPath + this.owner.packageInfo.applicationInfo.packageName);
			this.owner.externalDataPath = (this.owner.externalDataPath + this.owner.packageInfo.applicationInfo.packageName);
		}
		// Encrypted apps take apkSize from the stats rather than from file lengths. With codeSize
		// 5000000 and dexSize 1200000, apkSize becomes 3800000.
		if (this.owner.isEncrypted) {
			this.owner.apkSize = (this.owner.codeSize - this.owner.dexSize);
		}
		// The UI is told to redraw (message 9) only when the caller asked for an update.
		if ((this.sendUpdate) && (Link2SD.uiHandler != null)) {
			Link2SD.uiHandler.sendEmptyMessage(9);
		}
	}
}
