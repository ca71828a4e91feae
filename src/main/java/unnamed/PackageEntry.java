/*
 * Holds one installed package's state for the list: link flags, paths and byte sizes for its apk,
 * dex, odex and native libraries, plus data, cache and external sizes. refreshSizes resets the
 * flags, recomputes file-based values and, when the platform method exists, requests storage stats
 * through a StatsObserver that fills the remaining sizes later. The summaries, isMovable, isLinked
 * and toString read these fields, so they are current only after a refresh and, for data and
 * cache, after the observer has run.
 */
package unnamed;

import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class PackageEntry
{
	private static final String INSTALL_LOCATION_FIELD = new String(new char[]{'i', 'n', 's', 't', 'a', 'l', 'l', 'L', 'o', 'c', 'a', 't', 'i', 'o', 'n'});
	public PackageInfo packageInfo;
	public String displayName;
	public boolean isSelected;
	public boolean iconLoaded;
	public Drawable icon;
	public boolean isSystemApp;
	public boolean isEncrypted;
	public boolean isUpdated;
	public boolean isEnabled;
	public boolean isOnSdCard;
	public boolean apkLinked;
	public boolean dexLinked;
	public boolean libLinked;
	public long lastModified;
	public long apkSize;
	public long dexSize;
	public long libSize;
	public long odexSize;
	public long codeSize;
	public long cacheSize;
	public long dataSize;
	public long externalCodeSize;
	public long externalDataSize;
	public long externalCacheSize;
	public long externalMediaSize;
	public long externalObbSize;
	public String packageName;
	public String dexPath;
	public String odexPath;
	public String obbPath;
	public String externalDataPath;
	public String[] libPaths;
	public int installLocation;
	private final Context context;
	/**
	 * Resolved once in the static block; it stays null where the lookup fails, and size stats are
	 * then never requested.
	 */
	public static Method packageSizeInfoMethod = null;

	public PackageEntry(Context parent, PackageInfo pi, Drawable d)
	{
		this.iconLoaded = false;
		// -1 marks the location as unknown, which isMovable treats as not movable.
		this.installLocation = -1;
		this.context = parent;
		this.packageInfo = pi;
		this.icon = d;
		this.displayName = pi.packageName;
		this.packageName = pi.packageName;
	}

	private int readInstallLocation()
	{
		int result = -1;
		try {
			result = ((Integer) PackageInfo.class.getField(INSTALL_LOCATION_FIELD).get(this.packageInfo)).intValue();
		} catch (Exception e) {
		}
		return result;
	}

	public long getTotalSize()
	{
		// codeSize and externalCodeSize are left out; the apk, dex, odex and lib sizes stand for
		// the code.
		return this.apkSize + this.dexSize + this.odexSize + this.libSize + this.dataSize + this.externalDataSize + this.cacheSize + this.externalCacheSize + this.externalObbSize + this.externalMediaSize;
	}

	public void refresh(PackageInfo pi)
	{
		refreshSizes(pi, false);
	}

	public void refreshSizes(PackageInfo pi, boolean updateui)
	{
		PackageManager pm = this.context.getPackageManager();
		this.packageInfo = pi;
		this.isOnSdCard = false;
		this.isEncrypted = false;
		this.apkLinked = false;
		this.dexLinked = false;
		this.dexPath = "";
		this.odexPath = "";
		this.odexSize = 0L;
		this.libLinked = false;
		this.libSize = 0L;
		this.isSystemApp = false;
		this.isUpdated = false;
		this.isEnabled = true;
		this.installLocation = -1;
		File tempFile = new File(this.packageInfo.applicationInfo.sourceDir);
		this.apkSize = tempFile.length();
		this.lastModified = tempFile.lastModified();
		// A publicSourceDir ending in /res.zip marks the package encrypted and adds that file's
		// length to apkSize.
		if (this.packageInfo.applicationInfo.publicSourceDir.endsWith("/res.zip")) {
			this.isEncrypted = true;
			this.apkSize += new File(this.packageInfo.applicationInfo.publicSourceDir).length();
		}
		// A /pkg.apk source path counts as on SD only for unencrypted packages; otherwise the apk
		// is checked for an SD link.
		if ((this.packageInfo.applicationInfo.sourceDir.endsWith("/pkg.apk")) && (!this.isEncrypted)) {
			this.isOnSdCard = true;
		} else {
			this.apkLinked = CommonHelper.isLinkedToSd(this.packageInfo.applicationInfo.sourceDir);
		}
		String filename = this.packageInfo.applicationInfo.sourceDir.replace("/", "@").substring(1) + Link2SD.dexFileSuffix;
		this.dexPath = (Environment.getDataDirectory() + "/" + Link2SD.dalvikCacheDirName + "/" + filename);
		tempFile = new File(this.dexPath);
		// Tries the data-directory cache, then /cache, and clears path, size and link if neither
		// exists.
		if (tempFile.exists()) {
			this.dexSize = tempFile.length();
			this.dexLinked = CommonHelper.isLinkedToSd(this.dexPath);
		} else {
			this.dexPath = ("/cache/" + Link2SD.dalvikCacheDirName + "/" + filename);
			tempFile = new File(this.dexPath);
			if (tempFile.exists()) {
				this.dexSize = tempFile.length();
				this.dexLinked = CommonHelper.isLinkedToSd(this.dexPath);
			} else {
				this.dexPath = "";
				this.dexSize = 0L;
				this.dexLinked = false;
			}
		}
		File libFilePath = new File(this.packageInfo.applicationInfo.dataDir + "/" + Link2SD.libDirName);
		String[] libFileList = libFilePath.list();
		this.libPaths = null;
		// Each library file adds its length to libSize; libLinked is true if any one is linked.
		if ((libFileList != null) && (libFileList.length > 0)) {
			this.libPaths = new String[libFileList.length];
			int i = 0;
			for (String libFileName : libFileList) {
				try {
					tempFile = new File(libFilePath.getCanonicalPath() + "/" + libFileName);
					this.libPaths[(i++)] = tempFile.toString();
					this.libSize += tempFile.length();
					this.libLinked |= CommonHelper.isLinkedToSd(tempFile.toString());
				} catch (IOException e) {
				}
			}
		}
		// The trailing slash stops a sibling path that merely shares the prefix from counting as
		// system.
		if (this.packageInfo.applicationInfo.sourceDir.startsWith(Environment.getRootDirectory().toString() + "/")) {
			this.isSystemApp = true;
		}
		this.isUpdated = ((this.packageInfo.applicationInfo.flags & 0x80) != 0);
		if (!this.isOnSdCard) {
			// Swaps the last four characters for .odex, e.g. /system/app/Foo.apk becomes
			// /system/app/Foo.odex; skipped for on-SD packages.
			tempFile = new File(this.packageInfo.applicationInfo.sourceDir.substring(0, this.packageInfo.applicationInfo.sourceDir.length() - 4) + ".odex");
			if (tempFile.exists()) {
				this.odexPath = tempFile.toString();
				this.odexSize = tempFile.length();
			}
		}
		try {
			if (packageSizeInfoMethod != null) {
				// Asynchronous: the observer writes data, cache and external sizes after this
				// returns, and posts a UI update only when updateui is set.
				packageSizeInfoMethod.invoke(pm, this.packageInfo.applicationInfo.packageName, new StatsObserver(this, updateui));
			}
			// Enabled requires the application flag and an enabled setting of 0 or 1; if anything
			// here throws, isEnabled stays true from the reset.
			this.isEnabled = ((this.packageInfo.applicationInfo.enabled) && ((pm.getApplicationEnabledSetting(this.packageInfo.applicationInfo.packageName) == 0) || (pm.getApplicationEnabledSetting(this.packageInfo.applicationInfo.packageName) == 1)));
		} catch (Throwable e) {
		}
		// System apps and pre-Froyo devices keep -1, so they are never movable.
		if ((!this.isSystemApp) && (CommonHelper.isFroyoOrNewer())) {
			this.installLocation = readInstallLocation();
		}
	}

	public String getSizeSummary()
	{
		// "->" after a part name marks it linked, as in Apk->:; the Odex part appears only when
		// odexSize is above 0.
		return "Apk" + (this.apkLinked ? "->:" : ":") + CommonHelper.formatSize(this.apkSize) + "  Dex" + (this.dexLinked ? "->:" : ":") + CommonHelper.formatSize(this.dexSize) + (this.odexSize > 0L ? " Odex:" + CommonHelper.formatSize(this.odexSize) : "") + "  Lib" + (this.libLinked ? "->:" : ":") + CommonHelper.formatSize(this.libSize);
	}

	public String getStorageSummary()
	{
		// Data and cache each combine internal and external sizes; Obb is shown only when above 0.
		String mtext = this.context.getResources().getString(R.string.miaposi_data) + ":" + CommonHelper.formatSize(this.dataSize + this.externalDataSize) + "  ";

		if (this.externalObbSize > 0L) {
			mtext = mtext + "Obb:" + CommonHelper.formatSize(this.externalObbSize) + "  ";
		}
		return mtext + this.context.getResources().getString(R.string.miaposi_cache) + ":" + CommonHelper.formatSize(this.cacheSize + this.externalCacheSize) + "  " + this.context.getResources().getString(R.string.miaposi_total) + ":" + CommonHelper.formatSize(getTotalSize());
	}

	public boolean isMovable()
	{
		return (this.installLocation == 0) || (this.installLocation == 2);
	}

	public boolean isLinked()
	{
		return (this.apkLinked) || (this.dexLinked) || (this.libLinked);
	}

	@Override
	public String toString()
	{
		// State code used by prefix filtering: "as" for system apps, "aul" when any part is
		// linked, else "aud" when on SD and "aui" otherwise.
		return this.isSystemApp ? "as" : (!this.apkLinked) && (!this.dexLinked) && (!this.libLinked) ? (this.isOnSdCard) ? "aud" : (!this.apkLinked) && (!this.dexLinked) && (!this.libLinked) && (!this.isOnSdCard) ? "aui" : "au" : "aul";
	}

	static {
		try {
			packageSizeInfoMethod = PackageManager.class.getMethod("getPackageSizeInfo", new Class[]{String.class, IPackageStatsObserver.class});
		} catch (Exception e) {
		}
	}
}
