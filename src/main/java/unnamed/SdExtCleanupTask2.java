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

class SdExtCleanupTask2 extends AsyncTask {
	final SdExtCleanupTask controller;

	ProgressDialog progressDialog;
	boolean success;
	String message;

	SdExtCleanupTask2(SdExtCleanupTask controller) {
		this.controller = controller;
	}

	// Run script
	protected String runScript(Context... context) {
		String outputScriptFile = new String(new char[] {});
		try {
			// Unmount stale links
			CommonHelper.unmountStaleLinks();

			// Add shell path to first line of script
			controller.owner.output = "#!" + ShellSession.shellPath
					+ AppCacheManager.newline + controller.owner.output;

			// Write commands to script file
			FileOutputStream script = controller.owner.context
					.openFileOutput(outputScriptFile, Context.MODE_PRIVATE);
			script.write(controller.owner.output.getBytes());
			script.close();

			// Set correct permissions for script shell
			CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption
					+ " 770 " + controller.owner.context.getFilesDir() + "/"
					+ outputScriptFile);

			// Run file
			CommandResult result = CommonHelper.shell
					.runInSession(controller.owner.context.getFilesDir() + "/"
							+ outputScriptFile);
			if (!result.isSuccess()) {
				message = result.error == null ? controller.owner.context
						.getResources().getString(R.string.miaposi_failure)
						: result.error.replace(controller.owner.context
								.getFilesDir() + "/" + outputScriptFile, "")
								.replace(Link2SD.stripText, "");
			}
			success = result.isSuccess();
		} catch (Exception e) {
			message = "" + e;
			if (e.getMessage() != null) {
				message = e.getMessage()
						.replace(controller.owner.context.getFilesDir() + "/"
								+ outputScriptFile, "")
						.replace(Link2SD.stripText, "");
			}
			success = false;
		} finally {
			controller.owner.context.deleteFile(outputScriptFile);
		}
		return null;
	}

	// Show result
	public void showResult(String s) {
		super.onPostExecute(s);
		if (progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				// Do nothing
			}
		}
		if (success) {
			new AlertDialog.Builder(controller.owner.context)
					.setTitle(R.string.miaposi_cleanup_sdext2)
					.setMessage(R.string.miaposi_completed)
					.setPositiveButton(R.string.miaposi_ok,
							new SdExtSuccessListener(this)).show();
		} else {
			new AlertDialog.Builder(controller.owner.context)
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
		progressDialog = ProgressDialog.show(controller.owner.context, "",
				controller.owner.context.getResources().getString(
						R.string.miaposi_wait), true, false);
		super.onPreExecute();
	}
}
