/*
 * Handles package events sent as intents with an "action" extra ("relink", "add" or "remove") and
 * a "pkg" extra, one intent at a time on the IntentService worker thread. onHandleIntent stores
 * the package name, and for "relink" and "add" the PackageInfo, in fields that handleNewPackage,
 * linkApk, checkAndRelink and removeLinks read, so those fields must be set before any helper
 * runs. New installs are recorded in AppDatabase and are linked to sdext or announced, depending
 * on preferences. Relinks link whichever apk, dex or lib pieces already sit on sdext. Removals
 * clear the database row and the links once the data directory is gone.
 */
package com.norsavo.Link2SD;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

import unnamed.AppDatabase;
import unnamed.AppLinkManager;
import unnamed.NotificationHelper;

public class AppEventsService extends IntentService
{
	/**
	 * Assigned only for "relink" and "add" and kept between intents; the helpers dereference it
	 * without null checks.
	 */
	private PackageInfo packageInfo = null;
	private String packageName = null;

	public AppEventsService()
	{
		super("AppRelink");
	}

	private void handleNewPackage(String packageName)
	{
		CommonHelper.sendPackageMessage(packageName, 4);
		CommonHelper.sendPackageMessage(packageName, 5);

		// The row is written before the system-path and preference checks, so every new package
		// gets a database entry even when nothing is linked.
		AppDatabase appDb = new AppDatabase(this);
		appDb.open();
		String applicationName = (String)packageInfo.applicationInfo.loadLabel(getPackageManager());
		appDb.insertApp(packageName, applicationName);
		appDb.close();

		// Apps installed under the system directory are left alone
		if(packageInfo.applicationInfo.sourceDir.startsWith(Environment.getRootDirectory().toString() + "/"))
		{
			return;
		}

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// Autolink defaults to off; when it is on, the apk, dex and lib toggles each default to
		// true, so all three are linked unless the user turned one off.
		if(prefs.getBoolean("autolinkon", false))
		{
			if(packageInfo.applicationInfo.sourceDir.endsWith("/pkg.apk"))
			{
				return;
			}

			linkApk(prefs.getBoolean("autolinkapk", true), prefs.getBoolean("autolinkdex", true), prefs.getBoolean("autolinklib", true));
			CommonHelper.updateAppEntry(packageInfo);
		}
		else if(prefs.getBoolean("notifyapp2sd", false) && !packageInfo.applicationInfo.sourceDir.endsWith("/pkg.apk") && CommonHelper.isApp2SdSupported())
		{
			NotificationHelper notifyHelper = new NotificationHelper(this);
			notifyHelper.showNotification(1, R.drawable.miaposi_link2sd, getResources().getString(R.string.miaposi_notify_app2sd_msg));
		}
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
	 * it literally, e.g. a'b becomes 'a'\''b'; String.valueOf turns null into the text null.
	 */
	private static String shellQuote(String value)
	{
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	private void removeLinks(boolean removeDataToo)
	{
		AppLinkManager appLinkMgr = new AppLinkManager(this);
		appLinkMgr.removeAppLinks(packageName, removeDataToo);
	}

	/**
	 * Returns the result of linkAppToSd. Every notification uses id 1, so each one replaces the
	 * last. The label is loaded only when notifications are on.
	 */
	private boolean linkApk(boolean apk, boolean dex, boolean lib)
	{
		NotificationHelper notifyHelper = new NotificationHelper(this);
		String applicationName = "";
		final boolean sendNotification = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("autolinknotifyon", true);

		if(sendNotification)
		{
			applicationName = (String)packageInfo.applicationInfo.loadLabel(getPackageManager());
			notifyHelper.showNotification(1, R.drawable.miaposi_link2sd, String.format(getResources().getString(R.string.miaposi_apk_linking), applicationName));
		}

		AppLinkManager appLinkMgr = new AppLinkManager(this);

		boolean result = appLinkMgr.linkAppToSd(packageInfo, apk, dex, lib);

		if(sendNotification)
		{
			if(result)
			{
				notifyHelper.showNotification(1, R.drawable.miaposi_link2sd, applicationName + " " + getResources().getString(R.string.miaposi_create_link_success));
			}
			else
			{
				String message = getResources().getString(R.string.miaposi_failure) + ". ";
				// A null lastMessage leaves just the failure text; otherwise the files-dir prefix
				// and Link2SD.stripText are removed from it.
				notifyHelper.showNotification(1, R.drawable.miaposi_link2sd, message + (appLinkMgr.lastMessage == null ? "" : appLinkMgr.lastMessage.replace(getFilesDir() + "/", "").replace(Link2SD.stripText, "")));
			}
		}

		return result;
	}

	/**
	 * On Froyo or newer, apk=false means both pieces are probed through the shell and apk=true
	 * means plain file checks. Either way the apk flag is overwritten with what is actually found.
	 */
	private void checkAndRelink(boolean apk)
	{
		try
		{
			boolean dex = false;
			boolean lib = false;
			final String linkPath = Link2SD.sdExtPath + "/" + Link2SD.dalvikCacheDirName + "/" + packageInfo.applicationInfo.sourceDir.replace("/", "@").substring(1) + Link2SD.dexFileSuffix;

			if(CommonHelper.isFroyoOrNewer())
			{
				if(!apk)
				{
					// ls succeeds only if a match exists; LS_COLORS=none keeps colour codes out of
					// the output. The apk probe matches any packageName-*.apk on sdext.
					dex = CommonHelper.shell.runInSession("export LS_COLORS=none\n ls " + CommonHelper.maskFileName(linkPath)).isSuccess();
					apk = CommonHelper.shell.runInSession("export LS_COLORS=none\n ls " + Link2SD.sdExtPath + "/" + packageName + "-*.apk").isSuccess();
				}
				else
				{
					File apkFullPath = new File(packageInfo.applicationInfo.sourceDir);
					File apkPath = new File(Link2SD.sdExtPath + "/" + apkFullPath.getName());
					apk = apkPath.exists();
					dex = new File(linkPath).exists();
				}
			}
			else
			{
				File apkPath = new File(Link2SD.sdExtPath + "/" + packageName + ".apk");
				apk = apkPath.exists();
				dex = new File(linkPath).exists();
			}

			String[] files = new File(Link2SD.sdExtPath + "/" + Link2SD.dataDirName + "/" + packageName + "/" + Link2SD.libDirName).list();
			// Lib is relinked only when the package's lib directory on sdext holds files and the
			// app's data directory is not already linked to sdext.
			if(files != null && files.length > 0 && !CommonHelper.isLinkedToSd(packageInfo.applicationInfo.dataDir))
			{
				lib = true;
			}

			// When none of the three pieces is found, nothing is linked and no app entry is
			// updated.
			if(apk || dex || lib)
			{
				linkApk(apk, dex, lib);
				CommonHelper.updateAppEntry(packageInfo);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Locale is applied before any intent is handled, so notification strings use the app's
		// chosen language.
		CommonHelper.applyLocale(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A missing action makes action.equals throw a NullPointerException, which the catch below
		// prints.
		String action = intent.getStringExtra("action");
		packageName = intent.getStringExtra("pkg");

		try
		{
			if(action.equals("relink"))
			{
				packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_SIGNATURES);

				// Sources under the system directory, or ending in /pkg.apk, get all their links
				// removed, data links included; only other sources are checked for relinking.
				if(packageInfo.applicationInfo.sourceDir.startsWith(Environment.getRootDirectory().toString() + "/"))
				{
					removeLinks(true);
				}
				else if(packageInfo.applicationInfo.sourceDir.endsWith("/pkg.apk"))
				{
					removeLinks(true);
				}
				else
				{
					checkAndRelink(false);
				}

				// Runs after whichever of the three branches was taken.
				CommonHelper.updateAppEntry(packageInfo);
			}
			else if(action.equals("remove"))
			{
				// Cleanup runs only when ls fails, meaning the package's directory under the data
				// directory is gone; if it still exists, nothing is done.
				if(!CommonHelper.shell.runInSession("ls " + shellQuote(Environment.getDataDirectory() + new String(new char[] { '/', 'd', 'a', 't', 'a', '/' }) + packageName)).isSuccess())
				{
					CommonHelper.sendPackageMessage(packageName, 4);

					if(CommonHelper.isKitKatOrNewer())
					{
						// On KitKat or newer, utilActionCommand -f is applied to dalvik-cache
						// files named data@sdext2@ plus the quoted package name plus a wildcard
						// and .dex.
						CommonHelper.shell.runInSession(CommonHelper.utilActionCommand + " -f /data/dalvik-cache/data@sdext2@" + shellQuote(packageName) + "*.dex");
					}

					AppDatabase appDb = new AppDatabase(this);
					appDb.open();
					appDb.deleteApp(packageName);
					appDb.close();
					
					removeLinks(true);

				}
			}
			else if(action.equals("add"))
			{
				packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_SIGNATURES);

				AppDatabase appDb = new AppDatabase(this);
				appDb.open();
				// A positive value means a link was marked as in progress. The mark is cleared and
				// only the lib directory is relinked, if sdext has files for it. Otherwise the
				// package is handled as a new install.
				int inProgress = appDb.getLinkInProgress(packageName);
				appDb.close();

				if(inProgress > 0)
				{
					// The same AppDatabase object is reopened after the earlier close.
					appDb.open();
					appDb.setLinkInProgress(packageName, 0);
					appDb.close();

					String[] files = new File(Link2SD.sdExtPath + "/" + Link2SD.dataDirName + "/" + packageName + "/" + Link2SD.libDirName).list();
					boolean lib = (files != null && files.length > 0);

					if(lib)
					{
						AppLinkManager appLinkMgr = new AppLinkManager(this);
						if(appLinkMgr.linkAppToSd(packageInfo, false, false, lib))
						{
							CommonHelper.updateAppEntry(packageInfo);
						}
					}
				}
				else
				{
					handleNewPackage(packageName);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
