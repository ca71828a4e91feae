/*
 * Clears one package's data directories by writing a shell script into this app's private files,
 * setting its permission and running it through the shared shell session. It uses the same dialog,
 * toast and field hand-off as the cache task. The external path comes from this app's own external
 * files directory, and no preference governs it. After a successful run, sizes are refreshed
 * through a DataStatsObserver.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Html;
import android.widget.Toast;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.R;

import java.io.FileOutputStream;

class AppDataClearTask extends AsyncTask {
	
	final AppCacheManager controller;
    private ProgressDialog progressDialog;
	private boolean success;
	private String errorMessage = "";
	
	AppDataClearTask(AppCacheManager controller)
	{
		this.controller = controller;
	}
	
	private boolean clearAppData(PackageEntry pkg) {
		boolean result = true;
		String fileName = new String(new char[] {}) + pkg.packageInfo.packageName;
		// When both data sizes are zero, nothing runs and the method returns true.
		if (pkg.dataSize + pkg.externalDataSize != 0) {
			try {
				String script = "#!" + ShellSession.shellPath
						+ AppCacheManager.newline;
				if (pkg.dataSize > 0) {
					script = script
							+ CommonHelper.utilActionCommand
							+ ""
							+ Environment.getDataDirectory() + "/"
							+ Link2SD.dataDirName + "/"
						+ pkg.packageInfo.packageName + AppCacheManager.newline;
				}
				// External data is included whenever its size is positive.
				if (pkg.externalDataSize > 0) {
					// Every occurrence of this app's package name in its own external files path
					// is swapped for the target's; for example, /x/Android/data/a.b/files becomes
					// /x/Android/data/c.d/files.
					script = script
							+ CommonHelper.utilActionCommand
							+ " "
							+ controller.context.getExternalFilesDir(null)
							.toString().replace(
									controller.context.getPackageName(),
									pkg.packageInfo.applicationInfo.packageName)
							+ AppCacheManager.newline;
				}
				// Write the commands to the script file
				FileOutputStream dataCommands = controller.context.openFileOutput(
						fileName, Context.MODE_PRIVATE);
				dataCommands.write(script.getBytes());
				dataCommands.close();
				// Set correct permission before trying to run
				CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption
						+ " 770 " + controller.context.getFilesDir() + "/" + fileName);

				CommandResult run = CommonHelper.shell
						.runInSession(controller.context.getFilesDir() + "/"
								+ fileName);
				if (run.isSuccess()) {
					try {
						if (PackageEntry.packageSizeInfoMethod != null) {
							// The observer later writes the refreshed data size into the entry;
							// any Throwable from the reflective call is ignored.
							PackageEntry.packageSizeInfoMethod.invoke(controller.packageManager,
									pkg.packageInfo.applicationInfo.packageName,
									new DataStatsObserver(this, pkg));
						}
					} catch (Throwable e) {
						// Do nothing.
					}
				} else {
					if (run.error != null && CommonHelper.hasMarker(run.error)) {
						errorMessage = controller.context
								.getResources().getString(
										R.string.miaposi_root_alert);
					} else {
						errorMessage = run.error == null ? controller.context
								.getResources().getString(R.string.miaposi_failure)
								: run.error;
					}
					// Returning from inside the try still runs finally, so the script file is
					// deleted on this path too.
					return false;
				}
			} catch (Exception e) {
				errorMessage = e.getMessage() == null ? "" + e : e
						.getMessage();
				result = false;
			} finally {
				// Deletes the script whether the run succeeded, failed or threw.
				controller.context.deleteFile(fileName);
			}
		}
		return result;
	}

	/**
	 * Only the first entry is used; an empty array is caught and reported as a failure.
	 */
	protected String processPackages(PackageEntry... param) {
		try {
			success = clearAppData(param[0]);
		} catch (Exception e) {
			success = false;
			errorMessage = e.getMessage() == null ? "" + e : e.getMessage();
		}
		return null;
	}

	public void showResult(String s) {
		super.onPostExecute(s);
		// progressDialog was set in onPreExecute before the background work started.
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
							new AppDataErrorListener(this)).show();
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// The cast requires execute to have received a PackageEntry array.
		return processPackages((PackageEntry[]) params);
	}

	@Override
	public void onPostExecute(Object result) {
		showResult((String) result);
		
	}

	@Override
	public void onPreExecute() {
		// Not cancelable, so the dialog stays until showResult dismisses it.
		progressDialog = ProgressDialog.show(controller.context, "",
                controller.context.getResources().getString(
                        R.string.miaposi_wait), true, false);
		super.onPreExecute();
	}

}
