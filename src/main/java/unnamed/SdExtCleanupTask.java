/*
 * Runs the sd-ext cleanup script off the UI thread, with the same write, mode 770 and run steps as
 * the dalvik task. Stale links are unmounted before the script is written. The owner is reached
 * through the SdExtScanTask that started this task, so owner.output must already hold the
 * commands. The result goes through the success and message fields to a completion or failure
 * dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.R;

import java.io.FileOutputStream;

class SdExtCleanupTask extends AsyncTask {
	final SdExtScanTask scanTask;

	ProgressDialog progressDialog;
	boolean success;
	String message;

	SdExtCleanupTask(SdExtScanTask scanTask) {
		this.scanTask = scanTask;
	}

	// Run script
	protected String runScript(Context... context) {
		String outputScriptFile = new String(new char[] {});
		try {
			// Unmount stale links
			CommonHelper.unmountStaleLinks();

			// Add shell path to first line of script
			scanTask.owner.output = "#!" + ShellSession.shellPath
					+ AppCacheManager.newline + scanTask.owner.output;

			// Write commands to script file
			FileOutputStream script = scanTask.owner.context
					.openFileOutput(outputScriptFile, Context.MODE_PRIVATE);
			script.write(scanTask.owner.output.getBytes());
			script.close();

			// Set correct permissions for script shell
			CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption
					+ " 770 " + scanTask.owner.context.getFilesDir() + "/"
					+ outputScriptFile);

			// Run file
			CommandResult result = CommonHelper.shell
					.runInSession(scanTask.owner.context.getFilesDir() + "/"
							+ outputScriptFile);
			// The message is the error text with the script path and Link2SD.stripText removed, or
			// the generic failure string when the error is null.
			if (!result.isSuccess()) {
				message = result.error == null ? scanTask.owner.context
						.getResources().getString(R.string.miaposi_failure)
						: result.error.replace(scanTask.owner.context
								.getFilesDir() + "/" + outputScriptFile, "")
								.replace(Link2SD.stripText, "");
			}
			success = result.isSuccess();
		} catch (Exception e) {
			// The exception's toString is kept when getMessage is null.
			message = "" + e;
			if (e.getMessage() != null) {
				message = e.getMessage()
						.replace(scanTask.owner.context.getFilesDir() + "/"
								+ outputScriptFile, "")
						.replace(Link2SD.stripText, "");
			}
			success = false;
		} finally {
			// The script is deleted even when unmounting, writing or running throws.
			scanTask.owner.context.deleteFile(outputScriptFile);
		}
		// The result travels through the fields, not this return value.
		return null;
	}

	// Show result
	public void showResult(String s) {
		// Dismiss errors are swallowed so that one of the two result dialogs is still shown.
		super.onPostExecute(s);
		if (progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				// Do nothing
			}
		}
		if (success) {
			new AlertDialog.Builder(scanTask.owner.context)
					.setTitle(R.string.miaposi_cleanup_sdext2)
					.setMessage(R.string.miaposi_completed)
					.setPositiveButton(R.string.miaposi_ok,
							new SdExtSuccessListener(this)).show();
		} else {
			new AlertDialog.Builder(scanTask.owner.context)
					.setTitle(R.string.miaposi_failure)
					.setMessage(Html.fromHtml(message.replace("", "")))
					.setPositiveButton(R.string.miaposi_ok,
							new SdExtFailureListener(this)).show();
		}
	}

	// Background thread
	@Override
	protected Object doInBackground(Object[] params) {
		return runScript((Context[]) params);
	}

	// After script is finished
	@Override
	public void onPostExecute(Object result) {
		showResult((String) result);
	}

	// Before script starts executing
	@Override
	public void onPreExecute() {
		// Indeterminate and not cancelable; it stays up until showResult dismisses it.
		progressDialog = ProgressDialog.show(scanTask.owner.context, "",
				scanTask.owner.context.getResources().getString(
						R.string.miaposi_wait), true, false);
		super.onPreExecute();
	}
}
