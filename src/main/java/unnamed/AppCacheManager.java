/*
 * Drives cache, app-data, dalvik-cache and sd-ext cleanup for the entries in Link2SD.appEntries.
 * Dialogs built here get listener objects that call back into this class, and the slower shell
 * work runs in AsyncTasks. Hidden PackageManager methods are invoked by reflection, either to free
 * storage or to request sizes. Sizes come back through CacheStatsObserver into each PackageEntry.
 * The output field holds shell commands that the cleanup tasks run as a script, and the
 * constructor installs the native binary before any later shell call.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

public class AppCacheManager {

	/**
	 * Built from char 10, the line feed, and used to end each line of the generated scripts.
	 */
	static final String newline = new String(new char[]{10});
	
	final Context context;
	PackageManager packageManager;
	/**
	 * Shared script body: DalvikCleanupTask and SdExtCleanupTask prepend a shebang line to it,
	 * write it to a file and run it.
	 */
	String output = "";

	public AppCacheManager(Context context) {
		this.context = context;
		packageManager = context.getPackageManager();
		CommonHelper.installNativeBinary(this.context);
	}

	/**
	 * Sorts the given list in place, largest combined cache first, so the caller's list is
	 * reordered. Each entry is rendered as a bullet line with its internal plus external cache
	 * size. The close button reopens the confirmation through RetryClearListener with the same
	 * cacheSize.
	 */
	final void showDetails(ArrayList entries, long cacheSize) {
		RelativeLayout dialogBody = (RelativeLayout) View.inflate(context, R.layout.miaposi_about, null);
		TextView appList = (TextView) dialogBody.findViewById(R.id.miaposi_about);
		appList.setTextSize(14);
		appList.setAutoLinkMask(0);
		Collections.sort(entries, new SizeComparator(this));
		String appsText = "";
		// "&#8226;" is the HTML bullet entity, turned into the bullet character by Html.fromHtml
		// below.
		for (PackageEntry pe : (ArrayList<PackageEntry>) entries)
			appsText += "&#8226;" + pe.displayName + " " + CommonHelper.
					formatSize(pe.cacheSize + pe.externalCacheSize) + "";
		appList.setText(Html.fromHtml(appsText));
		new AlertDialog.Builder(context).setTitle(R.string.miaposi_details)
			.setView(dialogBody).setPositiveButton(R.string.miaposi_close,
					new RetryClearListener(this, cacheSize)).show();
	}
	
	/**
	 * Scans the app entries for one whose dex path contains the given name as a substring and
	 * stops at the first match. On KitKat or newer, entries with a linked apk get a second
	 * comparison. With no entries it returns false.
	 */
	boolean isListed(String cacheFileName) {
		for (PackageEntry entry : (ArrayList<PackageEntry>) Link2SD.appEntries) {
			if (entry.dexPath.indexOf(cacheFileName) > -1) {
				return true;
			} else if (CommonHelper.isKitKatOrNewer() && entry.apkLinked) {
				if (entry.dexPath.indexOf(cacheFileName.replace("", "")) > -1)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Each invoke only starts an asynchronous stats request; CacheStatsObserver fills in the entry
	 * later. Any throwable stops the loop, so the remaining entries are not requested.
	 */
	void fetchSizes(ArrayList entries) {
		try {
			for (PackageEntry entry : (ArrayList<PackageEntry>) entries) {
				PackageEntry.packageSizeInfoMethod.invoke(context.getPackageManager(),
						entry.packageInfo.applicationInfo.packageName, new CacheStatsObserver(this, entry));
			}
		} catch (Throwable t) {}
	}
	
	/**
	 * Returns the apkLinked flag of the first entry whose sourceDir or publicSourceDir contains
	 * apkPath. Later matches are never consulted, and the result is false if none match.
	 */
	boolean isApkLinked(String apkPath) {
		for (PackageEntry pe : (ArrayList<PackageEntry>) Link2SD.appEntries) {
			if (pe.packageInfo.applicationInfo.sourceDir.indexOf(apkPath) > -1 ||
					pe.packageInfo.applicationInfo.publicSourceDir.indexOf(apkPath) > -1)
				return pe.apkLinked;
		}
		return false;
	}
	
	/**
	 * Returns dexLinked of the first entry whose dex path contains dexName as a substring, or
	 * false when none does.
	 */
	boolean isDexLinked(String dexName) {
		for (PackageEntry pe : (ArrayList<PackageEntry>) Link2SD.appEntries) {
			if (pe.dexPath.indexOf(dexName) > -1)
				return pe.dexLinked;
		}
		return false;
	}
	
	public void cleanDalvikCache() {
		new DalvikScanTask(this).execute(new Context[]{context});
	}
	
	/**
	 * Collects the entries with a nonzero internal plus external cache and sums them. A total
	 * above cacheSize opens the OK/Details/Cancel dialog, and OK runs FileDeleteTask. Otherwise a
	 * notice appears only when cacheSize is 0. For example, total 0 with cacheSize 0 shows the
	 * notice, while total 500 with cacheSize 500 shows nothing.
	 */
	public void confirmClearCache(long cacheSize) {
		ArrayList entries = new ArrayList();
		long totalSize = 0;
		for (PackageEntry entry : (ArrayList<PackageEntry>) Link2SD.appEntries) {
			if (entry.cacheSize + entry.externalCacheSize > 0) {
				entries.add(entry);
				totalSize += entry.cacheSize + entry.externalCacheSize;
			}
		}
		if (totalSize > cacheSize) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.miaposi_clear_app_cache);
			String message = context.getResources().getString(R.string.miaposi_clear_app_cache_confirm);
			message = String.format(message, CommonHelper.formatSize(totalSize));
			builder.setPositiveButton(R.string.miaposi_ok, new ClearCacheConfirmListener(this, entries));
			builder.setNeutralButton(context.getResources().getString(R.string.miaposi_details) + "...",
					new ShowDetailsListener(this, entries, cacheSize));
			builder.setNegativeButton(R.string.miaposi_cancel, new CancelListener(this));
			// The resource writes tags with square brackets, so "[b]" becomes "<b>" before
			// Html.fromHtml parses it.
			builder.setMessage(Html.fromHtml(message.replace("[", "<").replace("]", ">")));
			builder.show();
		} else if (cacheSize == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.miaposi_clear_app_cache)
				.setMessage(R.string.miaposi_clear_app_cache_nosize)
				.setPositiveButton(R.string.miaposi_ok, new NoSizeOkListener(this))
				.show();
		}
	}
	
	/**
	 * Without a root shell it opens the system settings page for the app. Otherwise it asks for
	 * confirmation, and ClearDataListener then calls clearDataOf.
	 */
	public void clearAppData(PackageEntry entry) {
		if (!CommonHelper.shell.isAvailable()) {
			CommonHelper.openAppSettings(context, entry);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.miaposi_clear_data)
			.setMessage(R.string.miaposi_clear_data_dlg_text)
			.setIcon(CommonHelper.scaleDrawable(context, entry.icon))
			.setPositiveButton(R.string.miaposi_ok, new ClearDataListener(this, entry))
			.setNegativeButton(R.string.miaposi_cancel, null)
			.show();
	}
	
	/**
	 * Calls PackageManager.freeStorageAndNotify by reflection and asks for the data partition size
	 * minus one byte, so the system frees as much cache as it can. CacheRemovedObserver then runs
	 * the shell cleanup and refreshes sizes. All exceptions are swallowed.
	 */
	public void freeStorage(ArrayList entries) {
		try {
			// Defaults to true when the preference has never been set.
			boolean clearExternal = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("clear_cache_external", true);
			Method freeStorage = PackageManager.class.
					getMethod("freeStorageAndNotify", new Class[] {long.class,
							IPackageDataObserver.class});
			// getMethod throws NoSuchMethodException rather than returning null, so an absent
			// method ends in the catch block.
			if (freeStorage != null) {
				freeStorage.invoke(packageManager, new Object[] {CommonHelper.
						getDataPartitionSize()-1, new CacheRemovedObserver(this, clearExternal, entries)});
			}
		} catch (Exception e) {}
	}
	
	public void cleanSdExt() {
		new SdExtScanTask(this).execute(new Context[]{context});
	}
	
	public void clearDataOf(PackageEntry entry) {
		new AppDataClearTask(this).execute(new PackageEntry[]{entry});
	}
	
	/**
	 * Like clearAppData, it falls back to the app's settings page when no root shell is available;
	 * otherwise the clear runs in AppCacheClearTask.
	 */
	public void clearAppCache(PackageEntry entry) {
		if (!CommonHelper.shell.isAvailable()) {
			CommonHelper.openAppSettings(context, entry);
			return;
		}
		new AppCacheClearTask(this).execute(new PackageEntry[]{entry});
	}
	
}
