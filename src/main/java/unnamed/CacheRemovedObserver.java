/*
 * Runs after the system's freeStorageAndNotify call completes and follows up with shell scripts
 * over per-app cache directories. When clearExternal is set, it first builds a script over the
 * external cache directories of the entries that report external cache and runs it with runOnce.
 * If a root session is available, it then builds a second script over the internal cache
 * directories under the data directory and runs it in that session. Each script is written to
 * private storage, given mode 770, run and deleted in finally. Sizes for all entries are then
 * re-requested.
 */
package unnamed;

import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.os.Environment;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;

import java.io.FileOutputStream;
import java.util.ArrayList;

class CacheRemovedObserver extends IPackageDataObserver.Stub {
	
	final AppCacheManager owner;
	final boolean clearExternal;
	final ArrayList entries;
	
	CacheRemovedObserver(AppCacheManager owner, boolean clearExternal, ArrayList entries) {
		this.owner = owner;
		this.clearExternal = clearExternal;
		this.entries = entries;
	}
	
	@Override
	public void onRemoveCompleted(String packageName, boolean succeeded) {
		
		// Each script starts with a shebang naming the shell binary.
		String output = "#!" + ShellSession.shellPath + AppCacheManager.newline;
		String sdCardRoot = CommonHelper.getExternalStoragePath();
		String fileName = new String(new char[]{});
		
		// writes a script over the external cache directories, then runs it
		try {
			if (clearExternal) {
				for (PackageEntry entry : (ArrayList<PackageEntry>) entries) {
					if (entry.externalCacheSize > 0) {
						String cacheDir = sdCardRoot + "/Android/data/" + entry.packageInfo.applicationInfo.packageName + "/cache";
						output += CommonHelper.utilActionCommand + "" + cacheDir + AppCacheManager.newline;
					}
				}
				output += "exit 0" + AppCacheManager.newline;
				FileOutputStream fos = owner.context.openFileOutput(fileName, Context.MODE_PRIVATE);
				fos.write(output.getBytes());
				fos.close();
				// The external script runs with runOnce, while the internal one below goes through
				// runInSession.
				CommonHelper.shell.runOnce(CommonHelper.utilCommandWithAltOption + " 770 " + owner.context.getFilesDir() + "/" + fileName);
				CommonHelper.shell.runOnce(owner.context.getFilesDir() + "/" + fileName);
			}
		} catch (Exception e) {
		} finally {
			// The script is deleted whether writing or running failed; errors are ignored.
			owner.context.deleteFile(fileName);
		}
		
		// same for the internal cache directories, through the root session
		if (CommonHelper.shell.isAvailable()) {
			try {
				// Resetting output keeps the internal script from repeating the external commands.
				output = "#!" + ShellSession.shellPath + AppCacheManager.newline;
				for (PackageEntry entry : (ArrayList<PackageEntry>) entries) {
					// These four packages are skipped, so their internal caches are left as the
					// system call left them.
					if (!(entry.packageInfo.packageName.equals("com.android.vending")
							|| entry.packageInfo.packageName.equals("com.google.android.gsf.login")
							|| entry.packageInfo.packageName.equals("com.google.android.gsf")
							|| entry.packageInfo.packageName.equals("com.google.android.gms"))) {
						if (entry.cacheSize > 0) {
							String cacheDir = Environment.getDataDirectory() + "/" + Link2SD.dataDirName +
									"/" + entry.packageInfo.packageName + "/cache";
							output += CommonHelper.utilActionCommand + "" + cacheDir + AppCacheManager.newline;
						}
					}
				}
				output += "exit 0" + AppCacheManager.newline;
				FileOutputStream fos = owner.context.openFileOutput(fileName, Context.MODE_PRIVATE);
				fos.write(output.getBytes());
				fos.close();
				CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 770 " + owner.context.getFilesDir() + "/" + fileName);
				CommonHelper.shell.runInSession(owner.context.getFilesDir() + "/" + fileName);
			} catch (Exception e) {
			} finally {
				owner.context.deleteFile(fileName);
			}
		}
		
		// Runs whatever the succeeded flag or the script results were; the new sizes arrive
		// through CacheStatsObserver.
		owner.fetchSizes(entries);
		
	}

}
