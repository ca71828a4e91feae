/*
 * Runs owner.output as a root shell script off the UI thread, with a progress dialog before and a
 * result dialog after. The background step prepends a shebang, writes the script to private
 * storage, gives it mode 770 and runs it in the shell session. The outcome is recorded in the
 * success and message fields. Those fields carry the result to onPostExecute, since the background
 * step always returns null.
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

class DalvikCleanupTask extends AsyncTask {
	
	final AppCacheManager owner;
	ProgressDialog progressDialog;
	boolean success;
	String message;
	
	DalvikCleanupTask(AppCacheManager owner) {
		this.owner = owner;
	}
	
	protected String doCleanup(Context... args) {
		String fileName = new String(new char[]{});
		try {
			// The shebang is stored back into owner.output, so afterwards the shared field holds
			// the full script.
			owner.output = "#!" + ShellSession.shellPath + AppCacheManager.newline + owner.output;
			FileOutputStream fos = owner.context.openFileOutput(fileName, 0);
			fos.write(owner.output.getBytes());
			fos.close();
			CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 770 " +
					owner.context.getFilesDir() + "/" + fileName);
			CommandResult cr = CommonHelper.shell.runInSession(owner.context.
					getFilesDir() + "/" + fileName);
			// The message is the shell's error text with the script path and Link2SD.stripText
			// removed. When there is no error text, the generic failure string is used instead.
			if (!cr.isSuccess()) {
				message = cr.error == null ? owner.context.getResources().
						getString(R.string.miaposi_failure) : cr.error.replace(owner.context.getFilesDir() +
								"/" + fileName, "").replace(Link2SD.stripText, "");
			}
			success = cr.isSuccess();
		} catch (Exception e) {
			// Falls back to the exception's toString when getMessage is null.
			message = "" + e;
			if (e.getMessage() != null) {
				message = e.getMessage().replace(owner.context.getFilesDir() +
						"/" + fileName, "").replace(Link2SD.stripText, "");
			}
			success = false;
		} finally {
			// The script file is removed whether or not it ran.
			owner.context.deleteFile(fileName);
		}
		return null;
	}
	
	/**
	 * Dismiss errors are ignored, so the result dialog still appears. The failure branch shows
	 * message as HTML.
	 */
	public void showResult(String result) {
		super.onPostExecute(result);
		if (progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {}
		}
		if (success) {
			new AlertDialog.Builder(owner.context).setTitle(R.string.miaposi_cleanup_dalvik)
				.setMessage(R.string.miaposi_completed).setPositiveButton(R.string.miaposi_ok,
						new DalvikSuccessListener(this)).show();
		} else {
			new AlertDialog.Builder(owner.context).setTitle(R.string.miaposi_failure)
				.setMessage(Html.fromHtml(message.replace("", "")))
				.setPositiveButton(R.string.miaposi_ok, new DalvikFailureListener(this))
				.show();
		}
	}
	
	@Override
	protected Object doInBackground(Object[] args) {
		return doCleanup((Context[]) args);
	}

	@Override
	public void onPostExecute(Object result) {
		showResult((String) result);
	}

	@Override
	public void onPreExecute() {
		// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses it.
		progressDialog = ProgressDialog.show(owner.context, "",
				owner.context.getResources().getString(R.string.miaposi_wait), true, false);
		super.onPreExecute();
	}
	
}
