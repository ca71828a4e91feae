/*
 * Clears one package's cache directories by writing a shell script into this app's private files,
 * setting its permission and running it through the shared shell session. onPreExecute shows a
 * non-cancelable progress dialog. doInBackground hands the entries to processPackages, and
 * onPostExecute dismisses the dialog and shows either a toast or an error dialog. The success and
 * errorMessage fields carry the outcome from the background thread to the UI thread.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.Toast;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.R;

import java.io.FileOutputStream;

class AppCacheClearTask extends AsyncTask {
	
	/**
	 * Supplies the Context used for the dialogs, preferences and script file.
	 */
	final AppCacheManager controller;
    private ProgressDialog progressDialog;
	private boolean success;
	/**
	 * Filled in by whichever step fails, then shown in the error dialog.
	 */
	private String errorMessage = "";
	
	AppCacheClearTask(AppCacheManager controller)
	{
		this.controller = controller;
	}
	
	/**
	 * Only the first entry is processed; an empty array throws inside the try and is reported as a
	 * failure. Always returns null.
	 */
	protected String processPackages(PackageEntry... params) {
		try {
			success = clearAppCache(params[0]);
		} catch (Exception e) {
			success = false;
			// Falls back to the exception's string form when it has no message, so the dialog
			// never gets null text.
			errorMessage = e.getMessage() == null ? "" + e : e.getMessage();
		}
		return null;
	}

	public void showResult(String s) {
		super.onPostExecute(s);
		// progressDialog was assigned in onPreExecute, which runs before this on the UI thread.
		if (progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				// Do nothing
			}
		}
		if (success) {
			Toast.makeText(controller.context, R.string.miaposi_completed,
					Toast.LENGTH_SHORT).show();
		} else {
			new AlertDialog.Builder(controller.context)
					.setTitle(R.string.miaposi_failure)
					.setMessage(
							Html.fromHtml(errorMessage.replace("", "")))
					.setPositiveButton(R.string.miaposi_ok,
							new AppCacheErrorListener(this)).show();
		}
	}

	public boolean clearAppCache(PackageEntry pkg) {
		boolean result = true;
		// The script file takes the package's name, so each package gets its own file in the files
		// directory.
		String fileName = new String(new char[] {}) + pkg.packageInfo.packageName;
		// When both sizes are zero, no script runs and result stays true, so the task reports
		// success.
		if (pkg.cacheSize + pkg.externalCacheSize != 0) {
			try {
				// External cache is included by default unless the "clear_cache_external"
				// preference is false.
				boolean clearExternal = PreferenceManager
						.getDefaultSharedPreferences(controller.context).getBoolean(
								"clear_cache_external", true);
				String cacheDir = Environment.getDataDirectory() + "/"
						+ Link2SD.dataDirName + "/" + pkg.packageInfo.packageName
						+ "/cache";
				// The first line names the interpreter; every command line ends with
				// AppCacheManager.newline.
				String script = "#!" + ShellSession.shellPath
						+ AppCacheManager.newline;
				if (pkg.cacheSize > 0) {
					script = script + CommonHelper.utilActionCommand + " " + cacheDir
							+ AppCacheManager.newline;
				}
				if (pkg.externalCacheSize > 0 && clearExternal) {
					String externalCacheDir = CommonHelper.getExternalStoragePath()
							+ "/Android/data/"
							+ pkg.packageInfo.applicationInfo.packageName
							+ "/cache";
					script = script + CommonHelper.utilActionCommand
							+ " " + externalCacheDir
							+ AppCacheManager.newline;
				}
				// Write the commands to the script file
				FileOutputStream cacheCommands = controller.context.openFileOutput(
						fileName, Context.MODE_PRIVATE);
				cacheCommands.write(script.getBytes());
				cacheCommands.close();
				// Set correct permission before trying to run
				CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption
						+ " 770 " + controller.context.getFilesDir() + "/" + fileName);

				// The script is run by its path, which relies on the permission set by the
				// previous call; that call's result is not checked, so any failure there shows up
				// here.
				CommandResult run = CommonHelper.shell
						.runInSession(controller.context.getFilesDir() + "/"
								+ fileName);
				// On success, package sizes are requested again through the reflected method, with
				// a CacheClearStatsObserver; any Throwable is ignored and result stays true.
				if (run.isSuccess()) {
					try {
						if (PackageEntry.packageSizeInfoMethod != null) {
							PackageEntry.packageSizeInfoMethod.invoke(controller.context
									.getPackageManager(),
									pkg.packageInfo.applicationInfo.packageName,
									new CacheClearStatsObserver(this, pkg));
						}
					} catch (Throwable e) {
                        // Do nothing
					}
				} else if (run.error != null && CommonHelper.hasMarker(run.error)) {
					// Error output recognized by CommonHelper.hasMarker is replaced by the root
					// alert text.
					errorMessage = controller.context
							.getResources().getString(
									R.string.miaposi_root_alert);
					result = false;
				} else {
					// Otherwise the raw error output is shown, or the generic failure text when
					// there is none.
					errorMessage = run.error == null ? controller.context
							.getResources().getString(R.string.miaposi_failure)
							: run.error;
					result = false;
				}
			} catch (Exception e) {
				errorMessage = e.getMessage() == null ? "" + e : e.getMessage();
				result = false;
			} finally {
				// Runs whether the script succeeded, failed or threw, so the script file is always
				// removed.
				controller.context.deleteFile(fileName);
			}
		}
		return result;
	}

	// Do in background
	@Override
	protected Object doInBackground(Object[] packages) {
		// The cast works only when execute was given a PackageEntry array.
		return processPackages((PackageEntry[]) packages);
	}

	@Override
	public void onPostExecute(Object result) {
		showResult((String) result);
	}

	@Override
	public void onPreExecute() {
		// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses it.
		progressDialog = ProgressDialog.show(controller.context, "",
                controller.context.getResources().getString(
                        R.string.miaposi_wait), true, false);
		super.onPreExecute();
	}
}
