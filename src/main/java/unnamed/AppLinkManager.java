/*
 * Moves an app's APK, dex file and library files between the device's data area and the directory
 * in Link2SD.sdExtPath, and also installs, uninstalls, enables or disables packages, all through
 * root shell commands sent via CommonHelper.shell. Most operations build a shell script as a
 * string, prepend a shebang line taken from ShellSession.shellPath, and write it to a private app
 * file named from the package. They then apply CommonHelper.utilCommandWithAltOption with 770 to
 * it, run it through the shell session, and delete it in a finally block. Results come back as a
 * boolean or an error string, and the script's error text or an exception message is left in
 * lastMessage. The restore methods add entries to summary, and relink work is handed to task
 * classes that receive this manager.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.norsavo.Link2SD.App;
import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Instances keep no per-operation state apart from lastMessage and summary. Callers should read
 * lastMessage right after the call they care about. removeAppLinks and cleanupDexLinks never set
 * it, and restoreDataLinks sets it only when an exception is caught.
 */
public class AppLinkManager {

	/**
	 * A single '\n'. It ends every generated script line and is also used to split shell output
	 * into lines.
	 */
	private static final String NEWLINE = new String(new char[] { '\n' });
	/**
	 * Overwritten by most operations with the shell result's error text, or with the exception
	 * message, or with the exception's toString when the message is null.
	 */
	public String lastMessage = "";
	/**
	 * Each restore method appends "&#8226;" plus a file name here for every entry it relinks.
	 * Nothing in this class resets it, so entries from successive restores accumulate.
	 */
	String summary;
	final Context context;

	/**
	 * The native binary install and the stale-link cleanup run on every construction, before any
	 * operation can be called on the new instance.
	 */
	public AppLinkManager(Context context) {

		this.context = context;
		CommonHelper.installNativeBinary(this.context);
		CommonHelper.unmountStaleLinks();

	}

	/**
	 * Reads packages.xml through the shell, trying /data/system first and /dbdata/system if that
	 * read fails. It returns the codePath attribute of the first <updated-package line that
	 * contains the quoted package name. For example, a line <updated-package name="com.x"
	 * codePath="/system/app/X.apk"> gives "/system/app/X.apk". It returns null when neither file
	 * can be read, when no line matches, or when any exception occurs.
	 */
	private String findCodePath(String packageName) {
		String updatedCodePath = null;
		String packagesXML = "/data/system/packages.xml";
		try {
			CommandResult shellResult = CommonHelper.shell.runInSession("cat " + packagesXML);
			if (!shellResult.isSuccess()) {
				packagesXML = "/dbdata/system/packages.xml";
				shellResult = CommonHelper.shell.runInSession("cat " + packagesXML);
				if (!shellResult.isSuccess()) {
					return null;
				}
			}

			// Each line is trimmed before the prefix test, so the indentation in the XML does not
			// matter.
			String s[] = shellResult.output.split(NEWLINE);
			String codePath;
			for (String element : s) {
				codePath = element.trim();

				if (codePath.startsWith("<updated-package name")) {
					// Matches the quoted name anywhere on the line, not only in the name
					// attribute. The quotes keep "com.x" from matching "com.xy".
					if (!codePath.contains("\"" + packageName + "\"")) continue;
					int i = codePath.indexOf("codePath=\"");
					if (i > -1) {
						// j points just past the opening quote of the attribute value, and k is
						// the next quote. If no closing quote exists, k is -1, substring throws,
						// and the catch returns null.
						int j = i + "codePath=\"".length();
						int k = codePath.indexOf("\"", j);
						updatedCodePath = codePath.substring(j, k);
						// Stops at the first matching line that has a codePath attribute. A
						// matching line without the attribute is passed over and scanning
						// continues.
						break;
					}
				}
			}
		} catch (final Exception e) {
			return null;
		}
		return updatedCodePath;
	}

	/**
	 * Runs up to four separate shell commands on path right away, without using a script, and
	 * ignores their results. The chcon step is issued only when selabel is non-null and the API
	 * level is 17 or higher.
	 */
	private void applyPermissions(String path, String user_grp, int mode,
			String selabel) {
		CommonHelper.shell.runInSession(new String(new char[] {})
				+ path);
		// mode is concatenated as a decimal int, so 771 becomes the text "771".
		CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " " + mode
				+ " " + path);
		CommonHelper.shell.runInSession(CommonHelper.utilCommandWithOption + " " + user_grp
				+ " " + path);

		if (selabel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			CommonHelper.shell.runInSession("chcon u:object_r:" + selabel + "" + path);
	}

	/**
	 * Wraps s in single quotes and turns each embedded quote into '\'' (close, escaped quote,
	 * reopen). For example, it's becomes 'it'\''s', so the shell sees it as one literal word.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * Hands the work to DexLinkTask, passing this manager and the stored context as the task's
	 * only parameter.
	 */
	public void startDexLink() {
		new DexLinkTask(this).execute(new Context[]{context});
	}

	/**
	 * Checks free space before confirming. location 1 selects the root (system) directory and any
	 * other value selects the data directory. For example, with location 1, 5 MB free and an
	 * apkSize of 8 MB, a failure dialog naming the system path is shown. Otherwise the confirm
	 * dialog's OK button runs OperationClickListener with the same entry and location. Nothing is
	 * checked while ADB is disabled.
	 */
	public void showConvertDialog(final PackageEntry packageEntry, final int location) {
		if (!CommonHelper.isAdbEnabled(context)) {
			CommonHelper.showAdbWarning(context);
		} else {
			String locationDir = (location == 1) ? Environment.getRootDirectory().toString() : Environment
				.getDataDirectory().toString();
			long locationAvailableBytes = CommonHelper.getAvailableBytes(locationDir);

			if (locationAvailableBytes < packageEntry.apkSize) {
				new AlertDialog.Builder(context)
					.setTitle(R.string.miaposi_failure)
					.setMessage(
						locationDir + " : "
						+ context.getResources().getString(R.string.miaposi_insufficient_storage))
					.setCancelable(false)
					.setPositiveButton(R.string.miaposi_ok, null)
					.show();
			} else {
				new AlertDialog.Builder(context)
					.setTitle(R.string.miaposi_app_convert_dlg_title)
					.setMessage(R.string.miaposi_app_convert_dlg_text)
					.setIcon(CommonHelper.scaleDrawable(context, packageEntry.icon))
					.setNegativeButton(R.string.miaposi_cancel, null)
					.setPositiveButton(
						R.string.miaposi_ok,
						new OperationClickListener(this, packageEntry, location))
					.show();
			}
		}
	}

	/**
	 * Builds a script from the package name and runs it without set -e, so every line runs even
	 * after an earlier one fails. On Froyo or newer it uses shell wildcards and fixed dalvik-cache
	 * names. Older versions add only files that File.exists() finds. Every exception is swallowed,
	 * and the caller gets no result.
	 */
	public void removeAppLinks(String packageName, boolean removeDataToo) {

		FileOutputStream fout;
		// Every per-package operation names its script file from the package name. Two operations
		// running on the same package at once would therefore write the same file.
		String scriptName = new String(new char[] {}) + packageName;
		String scriptContent = "";
		try {
			if (CommonHelper.isFroyoOrNewer()) {
				// The -* wildcard lets the shell match any suffix, so com.x-1.apk and com.x-2.apk
				// are both covered by one line.
				scriptContent += CommonHelper.utilActionCommand + "" + Link2SD.sdExtPath
					+ "/" + packageName + "-*.apk" + NEWLINE;
				scriptContent += CommonHelper.utilActionCommand + "" + Link2SD.sdExtPath
					+ "/" + packageName + "-*.zip" + NEWLINE;

				scriptContent += CommonHelper.utilActionCommand + "" + Link2SD.sdExtPath
					+ "/" + Link2SD.dalvikCacheDirName + "/"
					+ Link2SD.dataDirName + "@app@" + packageName
					+ "" + NEWLINE;
				scriptContent += CommonHelper.utilActionCommand + "" + Link2SD.sdExtPath
					+ "/" + Link2SD.dalvikCacheDirName + "/"
					+ Link2SD.dataDirName + "@sdext2@" + packageName
					+ "" + NEWLINE;
				scriptContent += CommonHelper.utilActionCommand + "" + Link2SD.sdExtPath
					+ "/" + Link2SD.dalvikCacheDirName + "/"
					+ Link2SD.dataDirName
					+ "@app-private@" + packageName
					+ "" + NEWLINE;
				scriptContent += CommonHelper.utilActionCommand + "" + Environment.getDataDirectory()
					+ "/" + Link2SD.dalvikCacheDirName + "/"
					+ Link2SD.dataDirName + "@sdext2@" + packageName
					+ "" + NEWLINE;
			} else {
				File f = new File(Link2SD.sdExtPath + "/" + packageName + ".apk");
				if (f.exists()) {
					scriptContent += new String(new char[] {}) + f + NEWLINE;
				}
				f = new File(Link2SD.sdExtPath + "/" + Link2SD.dalvikCacheDirName
					+ "/" + Link2SD.dataDirName + "@app@"
					+ packageName + "");
				if (f.exists()) {
					scriptContent += new String(new char[] {})
						+ f + NEWLINE;
				}
			}

			if (removeDataToo) {
				String dirName = Link2SD.sdExtPath + "/"
					+ Link2SD.dataDirName + "/" + packageName + "/"
					+ Link2SD.libDirName;
				// list() returns null for a missing or unreadable directory. Both null and an
				// empty list skip all data lines, including the two directory lines.
				String fileList [] = new File(dirName).list ();
				if (fileList != null && fileList.length > 0) {
					for (String fn : fileList) {
						scriptContent += new String(new char[] {})
							+ dirName + "/" + fn + NEWLINE;
					}

					scriptContent += new String(new char[] {})
						+ dirName + NEWLINE;

					scriptContent += new String(new char[] {})
						+ Link2SD.sdExtPath + "/" + Link2SD.dataDirName + "/"
						+ packageName + NEWLINE;
				}
			}
			// With nothing collected, the method returns before any file is written. The finally
			// block still calls deleteFile, which has nothing to remove.
			if (scriptContent.length() == 0) return;

			// The shebang is added after the emptiness test, so a script holding only the header
			// is never run.
			scriptContent = "#!" + ShellSession.shellPath + NEWLINE
				+ scriptContent;

			// The file goes into the app's private files directory. The path built from
			// getFilesDir() plus scriptName, used in the next two commands, points at this same
			// file.
			fout = context.openFileOutput(scriptName, Context.MODE_PRIVATE);
			fout.write(scriptContent.getBytes());
			fout.close();

			CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 770 "
				+ context.getFilesDir() + "/" + scriptName);
			CommandResult shellResult = CommonHelper.shell.runInSession(
				context.getFilesDir() + "/" + scriptName);

			// Display 'apk removed' notification:
			if (removeDataToo && shellResult.isSuccess()) {
				NotificationHelper notificationHelper = new NotificationHelper(
					context);
				notificationHelper.cancelNotification(1);

				notificationHelper.showNotification(
					1,
					R.drawable.miaposi_link2sd,
					packageName + " "
					+ context.getResources().getString(R.string.miaposi_apk_removed));
			}

		} catch (Exception e) {
		} finally {
			// Runs on every exit path, including the early return and swallowed exceptions, so the
			// script file never outlives the call.
			context.deleteFile(scriptName);
		}
	}

	/**
	 * Builds one script with sections in the fixed order data, dex, apk, each gated by its flag.
	 * Directory adjustments made through applyPermissions run at once and stay in place even if
	 * the script later fails. The script uses set -e, so the first failing line stops it. The
	 * method returns true when there is nothing to link.
	 */
	public boolean linkAppToSd(PackageInfo packageInfo,
							   boolean linkApkFlag, boolean linkDexFlag,
							   boolean linkDataFlag)
	{
		String scriptName = new String(new char[] {})
			+ packageInfo.packageName;
		try {
			String packageName = packageInfo.packageName;
			String apkPath = packageInfo.applicationInfo.sourceDir;
			String dexRelPath = Link2SD.dalvikCacheDirName + "/" + apkPath.replace("/", "@").substring(1)
				+ Link2SD.dexFileSuffix;
			String dexAbsPath =  Environment.getDataDirectory() + "/" + dexRelPath;
			// The library directory on the sd side: sdExtPath/dataDirName/<package>/libDirName.
			String linkDataRoot = Link2SD.sdExtPath + "/"
				+ Link2SD.dataDirName + "/" + packageName + "/"
				+ Link2SD.libDirName;

			String scriptContent = "";

			if (linkDataFlag) {
				File f;
				String linkedLibRoot = packageInfo.applicationInfo.dataDir + "/"
					+ Link2SD.libDirName;
				// The app's own library directory. A null or empty listing skips the whole data
				// section, including the permission steps.
				String filesList[] = new File(linkedLibRoot).list ();
				if (filesList != null && filesList.length > 0) {

					// Parent directories are adjusted before their children. The package directory
					// is given owner text built as uid.uid, so uid 10057 yields "10057.10057".
					applyPermissions(Link2SD.sdExtPath + "/"
							+ Link2SD.dataDirName, "",
						771,
						"apk_data_file");

					applyPermissions(Link2SD.sdExtPath + "/"
							+ Link2SD.dataDirName
							+ "/" + packageName,
						packageInfo.applicationInfo.uid + "."
							+ packageInfo.applicationInfo.uid,
						751,
						"app_data_file");

					applyPermissions(linkDataRoot, "",
						755,
						"app_library_file");

					// LS_COLORS=none keeps colour escape codes out of the listing, so each line is
					// a bare file name.
					String lnArray[] = CommonHelper.shell
						.runInSession("export LS_COLORS=none \nls "
							+ linkDataRoot).output.trim().split(
							NEWLINE);
					// For each name on the sd side with no file of that name in the app's library
					// directory, CommonHelper.utilActionCommand runs on the sd-side copy right
					// away rather than through the script.
					for (String ln : lnArray) {
						f = new File(linkedLibRoot + "/" + ln);
						if (!f.exists()) {
							CommonHelper.shell.runInSession(CommonHelper.utilActionCommand + ""
								+ linkDataRoot + "/" + ln);
						}
					}
					// Files already linked according to CommonHelper.isLinkedToSd are skipped, so
					// a repeated call adds nothing for them. Each remaining file gets the same
					// five-line pattern used for the dex and the APK below.
					for (String fn : filesList) {
						if (CommonHelper.isLinkedToSd(linkedLibRoot
								+ "/" + fn)) {
							continue;
						}
						scriptContent += new String(new char[] {}) + linkedLibRoot + "/" + fn + ">"
							+ linkDataRoot + "/" + fn + NEWLINE;
						scriptContent += new String(new char[] {}) + linkedLibRoot + "/" + fn
							+ NEWLINE;
						scriptContent += new String(new char[] {}) + linkDataRoot + "/" + fn
							+ " " + linkedLibRoot + "/" + fn + NEWLINE;

						scriptContent += CommonHelper.utilCommandWithAltOption + " 755 " + linkedLibRoot + "/" + fn
							+ NEWLINE;
						scriptContent += CommonHelper.utilCommandWithOption + ""
							+ linkedLibRoot + "/" + fn + NEWLINE;
					}
				}
			}

			if (linkDexFlag) {
				applyPermissions(Link2SD.sdExtPath + "/"
						+ Link2SD.dalvikCacheDirName, "",
					771,
					"dalvikcache_data_file");

				File f = new File(dexAbsPath);
				// Lines are added only when the local dex exists and is not already linked.
				if (f.exists() && !CommonHelper.isLinkedToSd(dexAbsPath)) {
					if (CommonHelper.isFroyoOrNewer()) {
						// On Froyo or newer, a line applying utilActionCommand to the masked
						// sd-side name comes before the five main lines.
						scriptContent += CommonHelper.utilActionCommand + "" + Link2SD.sdExtPath
							+ "/" + CommonHelper.maskFileName (dexRelPath) + NEWLINE;
					}
					scriptContent += new String(new char[] {}) + dexAbsPath
						+ ">" + Link2SD.sdExtPath + "/" + dexRelPath + NEWLINE;
					scriptContent += new String(new char[] {}) + dexAbsPath + NEWLINE;

					scriptContent += new String(new char[] {}) + Link2SD.sdExtPath
						+ "/" + dexRelPath + " " + dexAbsPath + NEWLINE;

					scriptContent += CommonHelper.utilCommandWithAltOption + " 664 " + Link2SD.sdExtPath
						+ "/" + dexRelPath + NEWLINE;

					// The owner text is 1000 plus the app uid, so uid 10057 yields "1000.10057".
					scriptContent += CommonHelper.utilCommandWithOption + " 1000."
						+ packageInfo.applicationInfo.uid + " " + Link2SD.sdExtPath
						+ "/" + dexRelPath + NEWLINE;
				}
			}

			// The sd-side copy keeps the APK's file name, so /data/app/com.x-1.apk maps to
			// sdExtPath/com.x-1.apk.
			File f = new File(apkPath);

			if (linkApkFlag) {
				applyPermissions(Link2SD.sdExtPath, "",
					771,
					"apk_data_file");

				// On KitKat or newer, /data/dalvik-cache is given 771 immediately, before the
				// script exists.
				if (CommonHelper.isKitKatOrNewer()) {
					// Fix /data/dalvik-cache permissions
					CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 771"
						+ " /data/dalvik-cache");
				}
				if (!CommonHelper.isLinkedToSd(apkPath)) {
					// The wildcard line for other APK names of this package comes before the lines
					// for the current APK.
					if (CommonHelper.isFroyoOrNewer()) {
						scriptContent += CommonHelper.utilActionCommand + "" + Link2SD.sdExtPath
							+ "/" + packageName + "-*.apk" + NEWLINE;
					}

					scriptContent += new String(new char[] {}) + apkPath + ">"
						+ Link2SD.sdExtPath + "/" + f.getName() + NEWLINE;
					scriptContent += new String(new char[] {}) + apkPath
						+ NEWLINE;
					scriptContent += new String(new char[] {}) + Link2SD.sdExtPath
						+ "/" + f.getName() + " " + apkPath + NEWLINE;

					scriptContent += CommonHelper.utilCommandWithAltOption + " 644 " + Link2SD.sdExtPath + "/"
						+ f.getName() + NEWLINE;
					scriptContent += CommonHelper.utilCommandWithOption + "" + Link2SD.sdExtPath + "/"
						+ f.getName() + NEWLINE;

					{
						// The in-progress flag is written to AppDatabase while the script is still
						// being built. This method never clears it, whatever the script's outcome.
						AppDatabase appDb = new AppDatabase(this.context);
						appDb.open();
						appDb.setLinkInProgress(packageInfo.packageName, 1);
						appDb.close();
					}

					scriptContent += CommonHelper.getExternalDirPath() + " " + apkPath + " " + apkPath
						+ new String(new char[] {}) + NEWLINE;
					scriptContent += CommonHelper.getExternalDirPath() + " " + apkPath
						+ new String(new char[] {}) + " " + apkPath + NEWLINE;
				}
				// When publicSourceDir differs from sourceDir and is not a res.zip file, it goes
				// through the same five-line pattern and database flag as the main APK.
				if (!apkPath.equals(
					packageInfo.applicationInfo.publicSourceDir)) {

					if (!packageInfo.applicationInfo.publicSourceDir
						.endsWith("/res.zip")) {

						f = new File(
							packageInfo.applicationInfo.publicSourceDir);

						if (!CommonHelper.isLinkedToSd(
							packageInfo.applicationInfo.publicSourceDir)) {

							scriptContent += new String(new char[] {})
								+ packageInfo.applicationInfo.publicSourceDir + ">"
								+ Link2SD.sdExtPath + "/" + f.getName() + NEWLINE;

							scriptContent += new String(new char[] {})
								+ packageInfo.applicationInfo.publicSourceDir
								+ NEWLINE;

							scriptContent += new String(new char[] {})
								+ Link2SD.sdExtPath + "/"
								+ f.getName() + " "
								+ packageInfo.applicationInfo.publicSourceDir
								+ NEWLINE;

							scriptContent += CommonHelper.utilCommandWithAltOption + " 644 " + Link2SD.sdExtPath + "/"
								+ f.getName() + NEWLINE;
							scriptContent += CommonHelper.utilCommandWithOption + "" + Link2SD.sdExtPath + "/"
								+ f.getName() + NEWLINE;

							{
								AppDatabase appDb = new AppDatabase(this.context);
								appDb.open();
								appDb.setLinkInProgress(packageInfo.packageName, 1);
								appDb.close();
							}

							scriptContent += CommonHelper.getExternalDirPath() + " "
								+ packageInfo.applicationInfo.publicSourceDir + " "
								+ packageInfo.applicationInfo.publicSourceDir
								+ new String(new char[] {}) + NEWLINE;
							scriptContent += CommonHelper.getExternalDirPath() + " "
								+ packageInfo.applicationInfo.publicSourceDir
								+ new String(new char[] {}) + " "
								+ packageInfo.applicationInfo.publicSourceDir + NEWLINE;
						}
					}
				}

				if (CommonHelper.isKitKatOrNewer()) {
					String sdext2DexPath = dexAbsPath.replace ("@app@", "@sdext2@");

					scriptContent += CommonHelper.utilActionCommand + " -f /data/dalvik-cache/data@sdext2@"
						+ packageName + "*.dex" + NEWLINE;

					scriptContent += "" + dexAbsPath + " " + sdext2DexPath + NEWLINE;
				}
			}

			// An empty script means nothing needed linking, which counts as success. No process
			// lookup, file write or database change happens beyond what already ran.
			if (scriptContent.length() == 0) return true;

			// With set -e the shell stops at the first failing line, and its non-zero exit makes
			// isSuccess() false.
			scriptContent = "#!" + ShellSession.shellPath + NEWLINE + "set -e" + NEWLINE
				+ scriptContent;

			ProcessLookup.runOnFirstMatch(packageName);

			FileOutputStream fout = context.openFileOutput(scriptName,
				Context.MODE_PRIVATE);
			fout.write(scriptContent.getBytes());
			fout.close();

			CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 770 "
				+ context.getFilesDir() + "/" + scriptName);

			CommandResult shellResult = CommonHelper.shell.runInSession(
				context.getFilesDir() + "/" + scriptName);

			// The error text is stored even when the script succeeds, so it may hold warnings.
			lastMessage = shellResult.error;
			return shellResult.isSuccess();
		} catch (Exception e) {
			lastMessage = e.getMessage() == null ? ("" + e) : e.getMessage();
		} finally {
			context.deleteFile(scriptName);
		}

		// Reached only after an exception was caught above.
		return false;
	}

	/**
	 * System apps get a script built from the mount-point line, a one-second sleep, the APK path,
	 * the odex path when odexSize is positive, and the dex path when that file exists. Other apps
	 * get a single packageManagerCommand line. No set -e is used here.
	 */
	public boolean uninstallPackage(PackageEntry packageEntry) {
		String scriptName = new String(new char[] {})
			+ packageEntry.packageInfo.packageName;

		String scriptContent = "#!" + ShellSession.shellPath + NEWLINE;

		FileOutputStream fout;

		String apkPath = packageEntry.packageInfo.applicationInfo.sourceDir;

		try {
			if (packageEntry.isSystemApp) {
				scriptContent += new String(new char[] {})
					+ Link2SD.systemMountPoint
					+ NEWLINE;
				scriptContent += "sleep 1" + NEWLINE;
				scriptContent += new String(new char[] {}) + apkPath + NEWLINE;
				if (packageEntry.odexSize > 0) {
					scriptContent += new String(new char[] {})
						+ packageEntry.odexPath + NEWLINE;
				}

				File dexFile = new File(packageEntry.dexPath);
				if (dexFile.exists()) {
					scriptContent += new String(new char[] {}) + dexFile + NEWLINE;
				}
			} else {

				scriptContent += CommonHelper.packageManagerCommand
					+ new String(new char[] {}) + packageEntry.packageInfo.packageName
					+ NEWLINE;
			}

			fout = context.openFileOutput(scriptName, Context.MODE_PRIVATE);
			fout.write(scriptContent.getBytes());
			fout.close();

			CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 770 "
				+ context.getFilesDir() + "/" + scriptName);

			CommandResult shellResult = CommonHelper.shell.runInSession(
				context.getFilesDir() + "/" + scriptName);

			lastMessage = shellResult.error;
			// For system apps a read-only remount of systemMountPoint always follows, whether or
			// not the script succeeded, and the script's status becomes the result.
			if (packageEntry.isSystemApp) {
				CommonHelper.shell.runInSession("mount -o remount,ro "
					+ Link2SD.systemMountPoint);
				return shellResult.isSuccess();
			} else {
				// For normal apps, success requires both a zero exit status and "Success" in the
				// standard output.
				if (shellResult.isSuccess() && shellResult.output.contains("Success"))
					return true;
				else
					return false;
			}
		} catch (Exception e) {
			lastMessage = e.getMessage() == null ? ("" + e) : e.getMessage();
		} finally {
			context.deleteFile(scriptName);
		}
		return false;
	}

	/**
	 * Runs packageManagerCommand with packagePath and the target APK path. For an encrypted entry
	 * the APK is first copied to /data/local/tmp/<package>.apk. If that copy fails, the original
	 * sourceDir is used instead. Success requires a zero exit status, non-null output and
	 * "Success" in it.
	 */
	public boolean installPackageFrom(PackageEntry packageEntry,
									  String packagePath)
	{
		boolean success;

		final String scriptName = new String(new char[] {})
			+ packageEntry.packageInfo.packageName;

		String scriptContent = "#!" + ShellSession.shellPath + NEWLINE;

		FileOutputStream fout;

		String realTargetPath = "";
		String targetPath = packageEntry.packageInfo.applicationInfo.sourceDir;

		try {
			ProcessLookup.runOnFirstMatch(packageEntry.packageInfo.packageName);

			// realTargetPath is set whenever this branch runs, even if the copy then fails, so the
			// cleanup in finally also runs in that case.
			if (packageEntry.isEncrypted) {
				realTargetPath = "/data/local/tmp/"
					+ packageEntry.packageInfo.packageName + ".apk";

				String extractApkCommand = "" + targetPath + " > "
					+ realTargetPath;

				CommandResult res = CommonHelper.shell.runInSession(extractApkCommand);
				if (res.isSuccess()) {
					CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 644 " + realTargetPath);
					targetPath = realTargetPath;
				}
			}
			scriptContent += CommonHelper.packageManagerCommand
				+ new String(new char[] {}) + packagePath + " "
				+ targetPath + NEWLINE;

			fout = context.openFileOutput(scriptName, Context.MODE_PRIVATE);
			fout.write(scriptContent.getBytes());
			fout.close();

			CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 770 "
				+ context.getFilesDir() + "/" + scriptName);

			CommandResult shellResult = CommonHelper.shell.runInSession(
				context.getFilesDir() + "/" + scriptName);

			success = shellResult.isSuccess()
				&& shellResult.output != null
				&& shellResult.output.contains("Success");

			lastMessage = shellResult.error.trim();

			// On API 12 or newer with emulated external storage, an insufficient-storage failure
			// is reported with a resource message instead of the raw error.
			if (!success && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB
				&& Environment.isExternalStorageEmulated()
				&& lastMessage.contains("INSTALL_FAILED_INSUFFICIENT_STORAGE"))

			{
				// Square brackets in the resource text become angle brackets, so "[b]" turns into
				// "<b>" for markup.
				lastMessage = context.getResources().getString(
					R.string.miaposi_app2sd_not_supported).replace("[", "<")
					.replace("]", ">");
			}
			return success;

		} catch (Exception e) {
			e.printStackTrace();
			lastMessage = e.getMessage() == null ? ("" + e) : e.getMessage();
		} finally {
			context.deleteFile(scriptName);

			// realTargetPath keeps its initial value unless the encrypted branch ran, so the extra
			// cleanup command runs only for encrypted entries.
			if (!"".equals(realTargetPath)) CommonHelper.shell
				.runInSession("" + realTargetPath);
		}

		return false;
	}

	public String installApk(PackageEntry packageEntry) {

		File apkFile = new File(packageEntry.packageInfo.applicationInfo.sourceDir);

		String targetPath = "/data/local/tmp/" + apkFile.getName();

		try {
			ProcessLookup.runOnFirstMatch(packageEntry.packageInfo.packageName);

			CommandResult res = CommonHelper.shell.runInSession("" + apkFile + " > "
				+ targetPath);
			if (!res.isSuccess())
				return res.error.trim();

			CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 644 " + targetPath);

			res = CommonHelper.shell.runInSession(new String(new char[] {})
				+ Link2SD.systemMountPoint);
			if (!res.isSuccess())
				return res.error.trim();

			res = CommonHelper.shell.runInSession("" + apkFile);
			if (!res.isSuccess())
				return res.error.trim();

			if (!"".equals(packageEntry.dexPath)) CommonHelper.shell.runInSession(""
				+ packageEntry.dexPath);

			// Scans the temporary copy, not the original, because the original may already have
			// been acted on by the preceding commands.
			ZipFile zip = new ZipFile(targetPath);
			Enumeration < ? extends ZipEntry > entries = zip.entries ();

			while ( entries.hasMoreElements ()) {
				ZipEntry z = entries.nextElement ();
				String n = z.getName();
				// The part after the last '/' becomes a name under /system/lib. For example,
				// lib/armeabi/libfoo.so gives the quoted path '/system/lib/libfoo.so'.
				if (n.contains ("/armeabi/")) {
					if (!n.endsWith (""))
						continue;
					n = n.substring (n.lastIndexOf ("/") + 1);
					Log.d ("Link2SD", "Zipfile entry lib:" + n);
					CommandResult cr = CommonHelper.shell.runInSession ("ls -l " + shellQuote ("/system/lib/" + n));
					if (cr.output.startsWith (""))
						CommonHelper.shell.runInSession ("rm " + shellQuote ("/system/lib/" + n));
				}
			}
			zip.close ();

			CommonHelper.shell.runInSession(new String(new char[] {})
				+ Link2SD.systemMountPoint);

			String installArgs = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? "" : "";

			res = CommonHelper.shell
				.runInSession(CommonHelper.packageManagerCommand
					+ " install -r " + installArgs + targetPath);

			// Install failure is a non-zero status, null output, or output without "Success".
			if (!res.isSuccess() || res.output == null
				|| !res.output.contains("Success")) {
				// Any occurrence of the app's files directory path is removed from the error
				// before it is returned.
				String error = res.error.trim ().replace (context.getFilesDir().toString(), "");

				CommonHelper.shell.runInSession(new String(new char[] {})
					+ Link2SD.systemMountPoint);

				// The temporary copy is written back over the original APK path, and 644 is
				// applied only when that write succeeded.
				if (CommonHelper.shell.runInSession("" + targetPath + " > "
						+ apkFile).isSuccess()) {
					CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 644 " + apkFile);
				}

				CommonHelper.shell.runInSession(new String(new char[] {})
					+ Link2SD.systemMountPoint);
				return error;
			} else {
				try {
					// Re-reads the package with flags that include uninstalled and disabled
					// entries, so the lookup works whatever state the install left the package in.
					PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
							packageEntry.packageInfo.packageName,
							PackageManager.GET_UNINSTALLED_PACKAGES
							| PackageManager.GET_DISABLED_COMPONENTS
							| PackageManager.GET_SIGNATURES);

					packageEntry.refresh(packageInfo);
					if (!packageEntry.packageInfo.applicationInfo.sourceDir.equals(targetPath)) CommonHelper.shell
						.runInSession("" + targetPath);
					CommonHelper.updateAppEntry(packageInfo);

					// Message 3 goes to each handler that is present. A failed lookup sends
					// package message 4 instead.
					if (Link2SD.uiHandler != null) Link2SD.uiHandler
						.sendEmptyMessage(3);
					if (App.handler != null) App.handler
						.sendEmptyMessage(3);
				} catch (Exception e1) {
					CommonHelper.sendPackageMessage(packageEntry.packageInfo.packageName,
						4);
				}

			}
		} catch (Exception e) {
			return e.getMessage() == null ? ("" + e) : e.getMessage();
		} finally {
			CommonHelper.shell.runInSession("" + targetPath);
		}
		return null;
	}

	/**
	 * The app's own package is refused with a toast. compareTo returns 0 only for equal names.
	 * Otherwise the work is passed to AppActionTask along with intendedMode.
	 */
	public void freezePackage(PackageEntry packageEntry, String intendedMode) {
		if (!CommonHelper.isAdbEnabled(context)) {
			CommonHelper.showAdbWarning(context);
		} else if (packageEntry.packageInfo.packageName
			.compareTo(Link2SD.ownPackageInfo.packageName) == 0) {
			Toast.makeText(context, R.string.miaposi_link2sd_should_not_be_frozen,
				Toast.LENGTH_SHORT).show();
		} else {
			new AppActionTask(this, packageEntry, intendedMode).execute(new Context[]{context});
		}

	}

	/**
	 * Relinks APKs found on the sd side that have lost their link in /data/app. A failing listing,
	 * meaning no matches or an unreadable directory, counts as nothing to do and returns true. The
	 * script file name here does not depend on any package.
	 */
	public boolean restoreApkLinks() {
		String scriptName = new String(new char[] {});
		String scriptContent = "";
		try {
			CommandResult shellResult = CommonHelper.shell
				.runInSession("export LS_COLORS=none\nls " + Link2SD.sdExtPath + "/*.apk");
			if (!shellResult.isSuccess())
				return true;

			// ls on a glob prints full paths, so each element can be used directly as a File path.
			String s[] = shellResult.output.trim().split(NEWLINE);
			File sdFile;
			File appFile;

			for (String element : s) {

				sdFile = new File(element);
				if (!sdFile.isFile())
					continue;

				appFile = new File(Environment.getDataDirectory()
					+ "/app/" + sdFile.getName());

				// Names that are still linked are skipped. For the rest, an existing local entry
				// gets its own line before the line pairing the sd file with the local path.
				if (CommonHelper.isLinkedToSd(appFile.getPath()))
					continue;

				if (appFile.exists()) scriptContent += new String(new char[] {})
					+ appFile + NEWLINE;
				scriptContent += new String(new char[] {})
					+ sdFile + " " + appFile + NEWLINE;

				// Adds an HTML bullet entity and the file name, for example "&#8226;com.x-1.apk".
				summary = summary + "&#8226;" + sdFile.getName() + "";
			}

			if (scriptContent.length() == 0) return true;

			scriptContent = "#!" + ShellSession.shellPath + NEWLINE + "set -e"
				+ NEWLINE + scriptContent;

			FileOutputStream fout = context.openFileOutput(scriptName,
				Context.MODE_PRIVATE);
			fout.write(scriptContent.getBytes());
			fout.close();

			CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 770 "
				+ context.getFilesDir() + "/" + scriptName);

			shellResult = CommonHelper.shell.runInSession(context.getFilesDir()
				+ "/" + scriptName);

			lastMessage = shellResult.error;
			return shellResult.isSuccess();
		} catch (Exception e) {
			lastMessage = e.getMessage() == null ? ("" + e) : e.getMessage();
		} finally {
			context.deleteFile(scriptName);
		}
		return false;
	}

	/**
	 * Reverses linkAppToSd with the same flag meanings. It works from what exists on the sd side,
	 * so a flag with no sd copy adds no lines, except the KitKat dex removal line. The script uses
	 * set -e, and an empty script returns true.
	 */
	public boolean unlinkAppFromSd(PackageInfo packageInfo,
								   boolean unlinkApkFlag, boolean unlinkDexFlag, boolean unlinkDataFlag)
	{
		File file;
		String scriptName = new String(new char[] {})
			+ packageInfo.packageName;

		String apkPath = packageInfo.applicationInfo.sourceDir;

		try {
			String scriptContent = "";
			// Uses the same derivation as linkAppToSd, so both methods agree on the dex file name.
			String dexRelPath = Link2SD.dalvikCacheDirName + "/" + apkPath.replace("/", "@").substring(1)
				+ Link2SD.dexFileSuffix;

			if (unlinkDataFlag) {
				String linkedLibRoot = packageInfo.applicationInfo.dataDir + "/"
					+ Link2SD.libDirName;
				String linkDataRoot = Link2SD.sdExtPath + "/"
					+ Link2SD.dataDirName + "/" + packageInfo.packageName
					+ "/" + Link2SD.libDirName;

				// Lists the sd side here, whereas linkAppToSd lists the app's own library
				// directory. Each file gets five lines, followed by two lines for the sd library
				// directory and the package directory.
				String filesList[] = new File(linkDataRoot).list ();
				if (filesList != null && filesList.length > 0) {
					for (String fn : filesList) {
						scriptContent += new String(new char[] {})
							+ linkedLibRoot + "/" + fn + NEWLINE;

						scriptContent += new String(new char[] {})
							+ linkDataRoot + "/" + fn + ">"
							+ linkedLibRoot + "/" + fn + NEWLINE;

						scriptContent += new String(new char[] {})
							+ linkDataRoot + "/" + fn + NEWLINE;
						scriptContent += CommonHelper.utilCommandWithAltOption + " 755 "
							+ linkedLibRoot + "/" + fn + NEWLINE;
						scriptContent += CommonHelper.utilCommandWithOption + ""
							+ linkedLibRoot + "/" + fn + NEWLINE;
					}
					scriptContent += new String(new char[] {})
						+ linkDataRoot + NEWLINE;

					scriptContent += new String(new char[] {})
						+ Link2SD.sdExtPath + "/"
						+ Link2SD.dataDirName + "/" + packageInfo.packageName
						+ NEWLINE;
				}

			}

			if (unlinkDexFlag) {
				// Dex lines are added only when the sd copy exists. A local dex entry gets its own
				// line first only when it exists.
				file = new File(Link2SD.sdExtPath + "/" + dexRelPath);
				if (file.exists()) {
					File to = new File(Environment.getDataDirectory() + "/" + dexRelPath);
					if (to.exists()) scriptContent += new String(new char[] {})
						+ to + NEWLINE;

					scriptContent += new String(new char[] {})
						+ file + ">" + to + NEWLINE;

					scriptContent += new String(new char[] {})
						+ file + NEWLINE;

					scriptContent += CommonHelper.utilCommandWithAltOption + " 644 " + to + NEWLINE;

					scriptContent += CommonHelper.utilCommandWithOption + " 1000."
						+ packageInfo.applicationInfo.uid + " " + to + NEWLINE;
				}
			}
			if (unlinkApkFlag) {
				File apkFile = new File (apkPath);

				file = new File(Link2SD.sdExtPath + "/" + apkFile.getName());
				if (file.exists()) {
					{
						AppDatabase appDb = new AppDatabase(this.context);
						appDb.open();
						// A false result from setLinkInProgress leads to inserting an app row with
						// the loaded label and setting the flag again.
						if (!appDb.setLinkInProgress(packageInfo.packageName, 1)) {
							appDb.insertApp(packageInfo.packageName,
								(String) packageInfo.applicationInfo.loadLabel(context.getPackageManager()));
							appDb.setLinkInProgress(packageInfo.packageName, 1);
						}
						appDb.close();
					}

					scriptContent += new String(new char[] {})
						+ apkPath + NEWLINE;

					scriptContent += new String(new char[] {})
						+ file + ">" + apkPath + NEWLINE;
					scriptContent += new String(new char[] {})
						+ file + NEWLINE;
					scriptContent += CommonHelper.utilCommandWithAltOption + " 644 " + apkPath + NEWLINE;
					scriptContent += CommonHelper.utilCommandWithOption + ""
						+ apkPath + NEWLINE;

					if (!apkPath.equals(
						packageInfo.applicationInfo.publicSourceDir)) {

						apkFile = new File(
							packageInfo.applicationInfo.publicSourceDir);

						file = new File(Link2SD.sdExtPath + "/" + apkFile.getName());
						if (file.exists()) {

							scriptContent += new String(new char[] {})
								+ packageInfo.applicationInfo.publicSourceDir
								+ NEWLINE;

							scriptContent += new String(new char[] {})
								+ file + ">" + packageInfo.applicationInfo.publicSourceDir
								+ NEWLINE;
							scriptContent += new String(new char[] {})
								+ file + NEWLINE;

							scriptContent += CommonHelper.utilCommandWithAltOption + " 644 "
								+ packageInfo.applicationInfo.publicSourceDir + NEWLINE;
							scriptContent += CommonHelper.utilCommandWithOption + ""
								+ packageInfo.applicationInfo.publicSourceDir + NEWLINE;
						}
					}
				}

				// Added whenever APK unlinking is requested on KitKat or newer, even when no sd
				// copy of the APK was found.
				if (CommonHelper.isKitKatOrNewer()) {
					scriptContent += CommonHelper.utilActionCommand + " -f /data/dalvik-cache/data@sdext2@"
						+ packageInfo.packageName + "*.dex" + NEWLINE;
				}
			}

			if (scriptContent.length() == 0) return true;

			scriptContent = "#!" + ShellSession.shellPath + NEWLINE + "set -e"
				+ NEWLINE + scriptContent;

			// Called only when a script will actually run, just before it is written.
			ProcessLookup.runOnFirstMatch(packageInfo.packageName);

			FileOutputStream fout = context.openFileOutput(scriptName,
				Context.MODE_PRIVATE);
			fout.write(scriptContent.getBytes());
			fout.close();

			CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 770 "
				+ context.getFilesDir() + "/" + scriptName);

			CommandResult shellResult = CommonHelper.shell.runInSession(
				context.getFilesDir() + "/" + scriptName);

			lastMessage = shellResult.error;
			return shellResult.isSuccess();
		} catch (Exception e) {
			lastMessage = e.getMessage() == null ? ("" + e) : e.getMessage();
		} finally {
			context.deleteFile(scriptName);
		}

		return false;
	}

	/**
	 * Returns null on success, or otherwise the error text of the first failing step. The target
	 * is /system/priv-app/<package>.apk on KitKat or newer and /system/app/<package>.apk before
	 * that. apkPathRW is built from apkPath and rebuilt whenever apkPath changes, and the finally
	 * block runs a command on it after every exit path.
	 */
	public String moveToSystemPartition(PackageEntry packageEntry) {
		String apkPath;
		String odexPath = null;
		if (CommonHelper.isKitKatOrNewer()) apkPath = "/system/priv-app/";
		else apkPath = "/system/app/";
		apkPath += packageEntry.packageInfo.packageName + ".apk";
		String apkPathRW = apkPath + "";

		try {
			ProcessLookup.runOnFirstMatch(packageEntry.packageInfo.packageName);

			if (packageEntry.isUpdated
				|| packageEntry.apkLinked
				|| packageEntry.libLinked)
			{
				// Undoes every kind of sd link before copying. The boolean result is not checked.
				unlinkAppFromSd(packageEntry.packageInfo,
					true, true, true);
			}

			// Taken from the entry's existing PackageInfo, which is the path as it was before the
			// unlink above.
			File apkFile = new File(packageEntry.packageInfo.applicationInfo.sourceDir);

			if (packageEntry.dexLinked) {
				// When a code path from packages.xml is found, it replaces the default target.
				String updatedCodePath = findCodePath(
					packageEntry.packageInfo.packageName);
				if (updatedCodePath != null)
					apkPath = updatedCodePath;

				apkPathRW = apkPath + "";

				// Drops the last four characters, which assumes a ".apk" ending. For example,
				// /system/app/Foo.apk gives /system/app/Foo.odex.
				odexPath = apkPath.substring(0, apkPath.length() - 4) + ".odex";
			}

			CommandResult cr = CommonHelper.shell.runInSession(new String(new char[] {})
				+ Link2SD.systemMountPoint);
			if (!cr.isSuccess())
				return cr.error.trim();

			cr = CommonHelper.shell.runInSession("" + apkFile + " > " + apkPathRW);
			if (!cr.isSuccess())
				return cr.error.trim();

			cr = CommonHelper.shell.runInSession("" + apkFile);
			if (!cr.isSuccess())
				return cr.error.trim();

			if (odexPath != null && new File(odexPath).exists())
				CommonHelper.shell.runInSession("" + odexPath);

			CommonHelper.shell.runInSession(""
				+ packageEntry.dexPath);

			boolean libShouldBeChmod;

			if (packageEntry.libPaths != null)
				for(String libPath : packageEntry.libPaths) {
					File library = new File(libPath);
					String libName = library.getName ();

					// Check for existing library in the system tree
					libShouldBeChmod = !new File("/system/lib/" + libName).exists();

					// The source library is removed only after the copy succeeds, so a failed copy
					// leaves it where it was.
					if (CommonHelper.shell.runInSession(CommonHelper.copyCmd + " " + library + " /system/lib/").isSuccess()) {
						// delete lib on source
						CommonHelper.shell.runInSession(CommonHelper.utilActionCommand + " " + library);
					}
					// The choice was made before the copy, so a library new to /system/lib gets
					// 664 and one that replaced an existing file gets 644.
					if (libShouldBeChmod) {
						CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 664 /system/lib/" + libName);
					} else {
						CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 644 /system/lib/" + libName);
					}
				}

			cr = CommonHelper.shell.runInSession(CommonHelper.getExternalDirPath()
				+ " " + apkPathRW + " " + apkPath);

			// The last checked step. Later commands ignore their results.
			if (!cr.isSuccess()) return cr.error.trim();

			CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 644 " + apkPath);

			CommonHelper.shell.runInSession(new String(new char[] {})
				+ Link2SD.systemMountPoint);

			// Errors while refreshing are swallowed, so the move still reports success with null.
			try {
				// Wait for update in PackageManager
				Thread.sleep(1000);
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
						packageEntry.packageInfo.packageName,
						PackageManager.GET_UNINSTALLED_PACKAGES
						| PackageManager.GET_DISABLED_COMPONENTS
						| PackageManager.GET_SIGNATURES);

				packageEntry.refresh(packageInfo);
				CommonHelper.updateAppEntry(packageInfo);

				if (Link2SD.uiHandler != null) Link2SD.uiHandler.sendEmptyMessage(3);
				if (App.handler != null) App.handler.sendEmptyMessage(3);
			} catch (Exception e1) { }

		} catch (Exception e) {
			return e.getMessage() == null ? ("" + e) : e.getMessage();
		} finally {
			CommonHelper.shell.runInSession("" + apkPathRW);
		}
		return null;
	}

	public void startApkRelink() {
		new ApkRelinkTask(this).execute(new Context[]{context});
	}

	/**
	 * On ICS or newer, CommonHelper.freezeMode is replaced by freezeModeIcs before the command is
	 * built, and any other mode is passed through as is. The script has no trailing newline. The
	 * entry is refreshed only on success.
	 */
	public boolean setPackageEnabled(PackageEntry packageEntry, String intendedMode) {
		boolean success = true;
		String scriptName = new String(new char[] {})
			+ packageEntry.packageInfo.packageName;

		FileOutputStream fout;
		try {
			ProcessLookup.runOnFirstMatch(packageEntry.packageInfo.packageName);

			String state = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && intendedMode.equals(CommonHelper.freezeMode)) ? CommonHelper.freezeModeIcs
				: intendedMode;
			String scriptContent = "#!"
				+ ShellSession.shellPath + NEWLINE + CommonHelper.packageManagerCommand + " "
				+ state + " " + packageEntry.packageInfo.packageName;

			fout = context.openFileOutput(scriptName, Context.MODE_PRIVATE);
			fout.write(scriptContent.getBytes());
			fout.close();

			CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 770 "
				+ context.getFilesDir() + "/" + scriptName);

			CommandResult shellResult = CommonHelper.shell.runInSession(
				context.getFilesDir() + "/" + scriptName);

			lastMessage = shellResult.error.trim();
			// The marker "new state:" is looked for in the error stream, not in the standard
			// output. A zero exit without it counts as failure.
			success = shellResult.isSuccess()
				&& shellResult.error.contains("new state:");

			if (success)
				packageEntry.refresh(context.getPackageManager().getPackageInfo(
					packageEntry.packageInfo.packageName,
					PackageManager.GET_DISABLED_COMPONENTS
					| PackageManager.GET_SIGNATURES));
		} catch (Exception e) {
			lastMessage = e.getMessage() == null ? ("" + e) : e.getMessage();
			success = false;
		} finally {
			context.deleteFile(scriptName);
		}

		return success;
	}

	/**
	 * Relinks dex files on the sd side whose local copy is missing or unlinked. A local copy that
	 * is not older than the sd file, or that has the same digest, is also relinked. For example,
	 * local mtime 1000 against sd mtime 900 relinks at once, while local 800 against sd 900
	 * triggers a digest comparison. A failing listing returns true.
	 */
	public boolean restoreDexLinks() {
		String scriptName = new String(new char[] {});
		String scriptContent = "";
		try {
			String cmdline = "export LS_COLORS=none\nls " + Link2SD.sdExtPath + "/"
				+ Link2SD.dalvikCacheDirName + "/*.dex";

			CommandResult shellResult = CommonHelper.shell.runInSession(cmdline);
			if (!shellResult.isSuccess())
				return true;

			boolean isDalvikFilesBroken;

			String s[] = shellResult.output.trim().split(NEWLINE);
			File sdFile;
			File dataFile;

			for (String element : s) {

				sdFile = new File(element);
				if (!sdFile.isFile())
					continue;

				dataFile = new File(Environment.getDataDirectory() + "/"
					+ Link2SD.dalvikCacheDirName + "/" + sdFile.getName());

				isDalvikFilesBroken = false;
				if (dataFile.exists()) {
					if (CommonHelper.isLinkedToSd(dataFile.getPath()))
						continue;
					// relink when the data file is not older than the sd file,
					// or when both have the same digest
					if (dataFile.lastModified() >= sdFile.lastModified()) {
						isDalvikFilesBroken = true;
					} else {
						// Digests are computed only when the local file is older, so both files
						// are read only in that case.
						String digestSrc = CommonHelper.computeDigest(dataFile
							.toString());
						String digestDest = CommonHelper.computeDigest(sdFile
							.toString());

						if (digestSrc.equals(digestDest)) {
							isDalvikFilesBroken = true;
						}
					}
				} else
					isDalvikFilesBroken = true;

				if (isDalvikFilesBroken) {

					scriptContent += new String(new char[] {})
						+ dataFile + NEWLINE;

					scriptContent += new String(new char[] {})
						+ sdFile + " " + dataFile + NEWLINE;

					summary = summary + "&#8226;" + sdFile.getName() + "";
				}
			}

			if (scriptContent.length() == 0) return true;

			scriptContent = "#!" + ShellSession.shellPath + NEWLINE + "set -e"
				+ NEWLINE + scriptContent;

			FileOutputStream fout = context.openFileOutput(scriptName,
				Context.MODE_PRIVATE);
			fout.write(scriptContent.getBytes());
			fout.close();

			CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 770 "
				+ context.getFilesDir() + "/" + scriptName);

			shellResult = CommonHelper.shell.runInSession(context.getFilesDir()
				+ "/" + scriptName);

			lastMessage = shellResult.error;
			return shellResult.isSuccess();
		} catch (Exception e) {
			lastMessage = e.getMessage() == null ? ("" + e) : e.getMessage();
		} finally {
			context.deleteFile(scriptName);
		}
		return false;
	}

	/**
	 * Treats each entry in sdExtPath/dataDirName as a package name and relinks its library files
	 * using the same rules as restoreDexLinks. Entries without an sd library directory, or without
	 * a matching local library directory, are skipped. lastMessage changes only on an exception.
	 */
	public boolean restoreDataLinks() {
		String scriptName = new String(new char[] {});
		try {
			String dataRoot = Link2SD.sdExtPath + "/"
				+ Link2SD.dataDirName;

			boolean isDataFilesBroken;

			String cmdline = "export LS_COLORS=none\nls " + dataRoot;

			CommandResult shellResult = CommonHelper.shell.runInSession(cmdline);
			if (!shellResult.isSuccess())
				return true;

			String s[] = shellResult.output.split(NEWLINE);
			if (s == null || s.length == 0)
				return true;

			File sdFile, dataFile;
			String scriptContent = "";

			for (String element : s) {
				sdFile = new File(dataRoot + "/" + element + "/"
					+ Link2SD.libDirName);
				if (!sdFile.isDirectory())
					continue;

				String filesList[] = sdFile.list();
				if (filesList != null) {
					// For example, an element com.x resolves to /data/data/com.x/libDirName on a
					// standard layout.
					dataFile = new File(Environment.getDataDirectory()
						+ "/data/" + element + "/" + Link2SD.libDirName);

					if (!dataFile.exists()
						|| !dataFile.isDirectory())
						continue;

					for (String fn : filesList) {
						File dfile = new File(dataFile + "/" + fn);
						File sfile = new File(sdFile + "/" + fn);

						// Files already linked are left alone. Missing local files are always
						// relinked.
						if (!CommonHelper.isLinkedToSd(dfile.toString())) {
							isDataFilesBroken = false;
							if (dfile.exists()) {
								// relink when the data file is not older than the sd file,
								// or when both have the same digest
								if (dfile.lastModified() >= sfile.lastModified()) {
									isDataFilesBroken = true;
								} else {
									String digestSrc = CommonHelper.computeDigest(dfile.toString());
									String digestDest = CommonHelper.computeDigest(sfile.toString());

									if (digestSrc.equals(digestDest))
										isDataFilesBroken = true;
								}
							} else {
								isDataFilesBroken = true;
							}

							if (isDataFilesBroken) {
								scriptContent += new String(
									new char[] {}) + dfile + NEWLINE;

								scriptContent += new String(
									new char[] {}) + sfile + " " + dfile
									+ NEWLINE;

								summary = summary + "&#8226;" + sfile.getName() + "";
							}
						}
					}
				}
			}

			if (scriptContent.length() == 0) return true;

			scriptContent = "#!" + ShellSession.shellPath + NEWLINE + "set -e"
				+ NEWLINE + scriptContent;

			FileOutputStream fout = context.openFileOutput(scriptName,
				Context.MODE_PRIVATE);
			fout.write(scriptContent.getBytes());
			fout.close();

			CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 770 "
				+ context.getFilesDir() + "/" + scriptName);

			shellResult = CommonHelper.shell.runInSession(context.getFilesDir()
				+ "/" + scriptName);

			// The status is returned without copying the error text into lastMessage.
			return shellResult.isSuccess();
		} catch (Exception e) {
			lastMessage = e.getMessage() == null ? ("" + e) : e.getMessage();
		} finally {
			context.deleteFile(scriptName);
		}
		return false;
	}

	/**
	 * Hands the work to LibRelinkTask, passing this manager and the stored context.
	 */
	public void startLibRelink() {
	  new LibRelinkTask(this).execute(new Context[]{context});
	}

	/**
	 * Scans a long listing of /data/app for symlinks pointing into /data/sdext2/. It adds script
	 * lines for each name whose dalvik-cache file exists and is not linked according to
	 * CommonHelper.isLinkedToSd. The script has no set -e, and exceptions are swallowed without a
	 * result.
	 */
	public void cleanupDexLinks() {
		String scriptName = new String(new char[] {});
		String scriptContent = "";
		try {
			// list all files which belong to @sdext2:
			CommandResult shellResult = CommonHelper.shell
				.runInSession("export LS_COLORS=none\nls -l /data/app");
			if (!shellResult.isSuccess())
				return;

			String s[] = shellResult.output.trim().split(NEWLINE);
			File sdcardFile;
			File dataFile;

			for (String element : s) {
				if (!element.contains(" -> /data/sdext2/"))
					continue;

				// Drops the leading file-type character, cuts before the arrow, and takes the last
				// space-separated token. For example, "lrwxrwxrwx system system ... com.x-1.apk ->
				// /data/sdext2/com.x-1.apk" yields "com.x-1.apk".
				String sdcardPath = element.substring(1);
				sdcardPath = sdcardPath.substring(0, sdcardPath
					.indexOf(" -> /data/sdext2/"));

				int i;
				i = sdcardPath.lastIndexOf(" ");

				String packageName = sdcardPath.substring(i + 1);
				sdcardFile = new File(Environment.getDataDirectory() + "/"
					+ Link2SD.dalvikCacheDirName + "" + packageName + "@classes.dex");
				dataFile = new File(Environment.getDataDirectory() + "/"
					+ Link2SD.dalvikCacheDirName + "" + packageName + "@classes.dex");

				if ((!sdcardFile.exists() || !CommonHelper
						.isLinkedToSd(sdcardFile.toString()))
					&& dataFile.exists()) {

					scriptContent += CommonHelper.utilActionCommand + ""
						+ sdcardFile + NEWLINE;

					scriptContent += ""
						+ dataFile + " " + sdcardFile + NEWLINE;
				}
			}
			// Returns without writing a file when no symlinked names qualified.
			if (scriptContent.length() == 0) return;

			scriptContent = "#!" + ShellSession.shellPath + NEWLINE + scriptContent;

			FileOutputStream fout = context.openFileOutput(scriptName,
				Context.MODE_PRIVATE);
			fout.write(scriptContent.getBytes());
			fout.close();

			CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 770 "
				+ context.getFilesDir() + "/" + scriptName);

			shellResult = CommonHelper.shell.runInSession(context.getFilesDir()
				+ "/" + scriptName);
		} catch (Exception e) {} finally {
			context.deleteFile(scriptName);
		}
	}
}
