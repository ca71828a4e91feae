/*
 * Runs once per start on a worker thread, normally launched by BootReceiver. It only proceeds when
 * the mounts file can be read. It restores SELinux contexts and the clear-cache schedule. When
 * sdext is mounted, it restores data and dex links by preference. When it is not mounted on Froyo
 * or newer and the saved script exists, it builds a boot script from that file, runs it, deletes
 * it and re-reads the mounts. If the mount then appears, it sets the mountNotify preference and
 * shows a warning notification.
 */
package com.norsavo.Link2SD;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import unnamed.AppLinkManager;
import unnamed.ClearCacheScheduler;
import unnamed.NotificationHelper;
import unnamed.ShellSession;

public class BootReceiverService extends IntentService
{
	private static final String newline = new String(new char[] { '\n' });

	public BootReceiverService()
	{
		super("Link2SDBootService");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		CommonHelper.applyLocale(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// A null result, from an unreadable mounts file, skips all boot work.
		String mounts = CommonHelper.readFileText(CommonHelper.mountsFilePath);

		if(mounts != null)
		{
			if(CommonHelper.isKitKatOrNewer())
			{
				CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 771 /data/dalvik-cache");
			}

			CommonHelper.setSelinuxContexts();
			
			// The interval is stored as a string, default "0", meaning no schedule; a non-numeric
			// value makes parseInt throw, and that is not caught here.
			int autoClearCacheInterval = Integer.parseInt(prefs.getString(
					"clear_cache_auto_interval", "0"));

			if (autoClearCacheInterval > 0) {

				ClearCacheScheduler.scheduleClearCache(this, autoClearCacheInterval);
			}

			// Если существует точка маунта
			if(mounts.indexOf(" " + Link2SD.sdExtPath + " ") >= 0)
			{
				if(prefs.getBoolean("autorelinklibfiles", true))
				{
					AppLinkManager appLinkMgr = new AppLinkManager(this);
					appLinkMgr.restoreDataLinks();
				}

				if(prefs.getBoolean("autorelinkdexfiles", true))
				{
					AppLinkManager appLinkMgr = new AppLinkManager(this);
					appLinkMgr.restoreDexLinks();
				}

				if(CommonHelper.isKitKatOrNewer())
				{
					AppLinkManager appLinkMgr = new AppLinkManager(this);
					appLinkMgr.cleanupDexLinks();
				}
			}
			// Если точка маунта не существует, создадим
			else if(CommonHelper.isFroyoOrNewer() && (new File(getFilesDir() + "/" + Link2SD.scriptFileName)).exists())
			{
				String bootScriptName = new String(new char[] { 'b', 'r', '_', 'm', 'o', 'u', 'n', 't', '_', 'e', 'x', 't', '2', '.', 's', 'h' });

				try
				{
					CommonHelper.installNativeBinary(this);

					FileInputStream fis = openFileInput(Link2SD.scriptFileName);
					// The buffer is sized to the whole file, but only the byte count read is used
					// below.
					byte[] buffer = new byte[(int) fis.getChannel().size()];
					int fileLength = fis.read(buffer);
					fis.close();

					// A shebang for ShellSession.shellPath and a LOG variable are put ahead of the
					// saved script's text.
					String scriptContents = "#!" + ShellSession.shellPath + newline;
					scriptContents += "LOG=\"/" + Link2SD.dataDirName + "/link2sd-boot-receiver.log\" " + newline;
					scriptContents += new String(buffer, 0, fileLength);

					FileOutputStream fos = openFileOutput(bootScriptName, MODE_PRIVATE);
					fos.write(scriptContents.getBytes());
					fos.close();

					// utilCommandWithAltOption is applied with 770 to the written script before it
					// is executed.
					CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 770 " + getFilesDir() + "/" + bootScriptName);
					CommonHelper.shell.runInSession(getFilesDir() + "/" + bootScriptName);
				}
				catch(Exception ex) {}
				finally
				{
					// The script is deleted whether writing or running it failed; such errors are
					// silently ignored.
					deleteFile(bootScriptName);
				}

				// The mounts are re-read to see whether the script created the sdext mount point.
				mounts = CommonHelper.readFileText(CommonHelper.mountsFilePath);

				// Если уже создана точка маунта
				if(mounts != null && mounts.indexOf(" " + Link2SD.sdExtPath + " ") >= 0)
				{
					PreferenceManager.getDefaultSharedPreferences(this)
							.edit().putBoolean("mountNotify", true).commit();

					NotificationHelper notifyHelper = new NotificationHelper(this);
					notifyHelper.showNotification(2, R.drawable.miaposi_link2sd_nomount, getResources().getString(R.string.miaposi_mount_boot_warning));
				}
			}
		}
	}
}
