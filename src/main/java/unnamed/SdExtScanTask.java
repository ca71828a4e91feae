/*
 * Scans the sd-ext partition for leftover files in the background and asks the user on the UI
 * thread whether to remove them. Before the scan, onPreExecute shows a blocking progress dialog.
 * doInBackground goes through runScan to scanSdExt, which lists the partition root and its
 * dalvik-cache folder through the shared shell session. Each regular file that the owner reports
 * as unlinked adds to cacheCount and totalSize, appends a quoted command line to owner.output and
 * adds an HTML line to details. onPostExecute then closes the progress dialog and shows the
 * confirmation, a no-app notice or the error, and the confirmation's buttons lead to the listener
 * classes that call back into this task.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.R;

import java.io.File;

class SdExtScanTask extends AsyncTask {
	
	/**
	 * Supplies the context and the link checks, and receives the generated command text in its
	 * output field.
	 */
	final AppCacheManager owner;
	/**
	 * Set in onPreExecute and dismissed in showResult, so the task must be started through
	 * execute.
	 */
	ProgressDialog progressDialog;
	/**
	 * HTML list of the found files, built by scanSdExt and rendered by showDetails.
	 */
	String details;
	/**
	 * Written on the background thread and read in showResult; it stays false if runScan throws
	 * before assigning it.
	 */
	boolean success;
	long cacheCount = 0;
	long totalSize = 0;
	/**
	 * Starts empty so that showResult always has a string to render, even when an exception
	 * carried no message.
	 */
	private String errorMessage = "";
	
	SdExtScanTask(AppCacheManager owner) {
		this.owner = owner;
	}
	
	/**
	 * Wraps the value in single quotes and turns each inner quote into '\'' so the shell reads it
	 * literally; for example ab'c becomes 'ab'\''c'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Builds the cleanup question from the current cacheCount and the formatted totalSize; the
	 * neutral button opens the details, and closing those calls this method again.
	 */
	void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(owner.context);
		builder.setTitle(R.string.miaposi_cleanup_sdext2);
		String message = String.format(owner.context.getResources().
				getString(R.string.miaposi_cleanup_message), cacheCount, CommonHelper.formatSize(totalSize));
		builder.setPositiveButton(R.string.miaposi_ok, new SdExtConfirmListener(this));
		builder.setNeutralButton(owner.context.getResources().getString(R.string.miaposi_details) + "...",
				new SdExtDetailsListener(this));
		builder.setNegativeButton(R.string.miaposi_cancel, new SdExtCancelListener(this));
		// The formatted resource text may hold HTML markup, so it is parsed rather than set as
		// plain text.
		builder.setMessage(Html.fromHtml(message));
		builder.show();
	}
	
	final void showDetails() {
		// Reuses the about layout as a scrollable text body; the auto-link mask is cleared so that
		// file names are not turned into links.
		RelativeLayout dialogBody = (RelativeLayout) View.inflate(owner.context, R.layout.miaposi_about, null);
		TextView appList = (TextView) dialogBody.findViewById(R.id.miaposi_about);
		appList.setTextSize(14);
		appList.setAutoLinkMask(0);
		appList.setText(Html.fromHtml(details));
		new AlertDialog.Builder(owner.context).setTitle(R.string.miaposi_details)
			.setView(dialogBody).setPositiveButton(R.string.miaposi_close,
					new SdExtDetailsCloseListener(this)).show();
	}
	
	// collects files on sd-ext and in its cache folder that no linked app claims
	private boolean scanSdExt() {
		try {
			// Runs a shell command built from the sd-ext path in the shared session; the output is
			// read as one file name per line.
			CommandResult cr = CommonHelper.shell.runInSession(new String(new char[]{}) + Link2SD.sdExtPath);
			if (!cr.isSuccess()) {
				// A marker in the error text leads to the root-access message; any other error
				// text is shown with Link2SD.stripText removed, and a null error falls back to the
				// generic failure string.
				if (CommonHelper.hasMarker(cr.error)) {
					errorMessage = owner.context.getResources().getString(R.string.miaposi_root_alert);
				} else {
					errorMessage = cr.error == null ? owner.context.getResources().
							getString(R.string.miaposi_failure) : cr.error.replace(Link2SD.stripText, "");
				}
				return false;
			}
			// Clears the script, the detail list and the count before a new scan adds to them.
			owner.output = "";
			details = "";
			cacheCount = 0;
			if (cr.output != null) {
				String[] apkFiles = cr.output.split(AppCacheManager.newline);
				for (String apkFile : apkFiles) {
					File originalFile = new File(Link2SD.sdExtPath + "/" + apkFile);
					// Directories are skipped, and a file counts only when no installed app claims
					// it as its apk.
					if (originalFile.isFile() && !owner.isApkLinked(apkFile)) {
						totalSize += originalFile.length();
						cacheCount++;
						// Each path is followed by a one-second sleep line, so the generated
						// script pauses between entries.
						owner.output += new String(new char[]{}) + shellQuote(originalFile.getPath()) +
								AppCacheManager.newline + "sleep 1" + AppCacheManager.newline;
						details += "&#8226;" + apkFile + "";
					}
				}
			}
			// Second pass over the dalvik-cache subfolder; a failure here is not an error, it only
			// adds no entries.
			cr = CommonHelper.shell.runInSession(new String(new char[]{}) + Link2SD.sdExtPath + "/" + Link2SD.dalvikCacheDirName);
			if (cr.isSuccess() && cr.output != null) {
				String[] dexFiles = cr.output.split(AppCacheManager.newline);
				for (String dexFile : dexFiles) {
					File originalFile = new File(Link2SD.sdExtPath + "/" + Link2SD.dalvikCacheDirName + "/" + dexFile);
					// The dex check takes the bare file name, while the detail line prefixes it
					// with the folder name.
					if (originalFile.isFile() && !owner.isDexLinked(dexFile)) {
						totalSize += originalFile.length();
						cacheCount++;
						owner.output += new String(new char[]{}) + shellQuote(originalFile.getPath()) +
								AppCacheManager.newline + "sleep 1" + AppCacheManager.newline;
						details += "&#8226;" + Link2SD.dalvikCacheDirName + "/" + dexFile + "";
					}
				}
			}
		} catch (Exception e) {
			// The exception message, when present, replaces the error text with Link2SD.stripText
			// removed; without one, errorMessage keeps its last value.
			if (e.getMessage() != null) {
				errorMessage = e.getMessage().replace(Link2SD.stripText, "");
			}
			return false;
		}
		return true;
	}
	
	protected String runScan(Context... args) {
		try {
			// An unmounted partition fails at once with the mount message, and no shell call is
			// made.
			if (!Link2SD.sdExtMounted) {
				success = false;
				errorMessage = owner.context.getResources().getString(R.string.miaposi_mount_fail);
			} else {
				success = scanSdExt();
			}
		} catch (Exception e) {}
		// The result is always null; the outcome travels in success, errorMessage and the
		// counters.
		return null;
	}
	
	public void showResult(String result) {
		super.onPostExecute(result);
		// Dismissal errors are ignored so that the result dialog is still shown.
		if (progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {}
		}
		if (success) {
			// A successful scan that found nothing shows a plain notice instead of the cleanup
			// question.
			if (cacheCount > 0) {
				showConfirmDialog();
			} else {
				new AlertDialog.Builder(owner.context).setTitle(R.string.miaposi_cleanup_sdext2)
					.setMessage(R.string.miaposi_cleanup_no_app)
					.setPositiveButton(R.string.miaposi_ok, new NoAppListener(this)).show();
			}
		} else {
			new AlertDialog.Builder(owner.context).setTitle(R.string.miaposi_failure)
				.setMessage(Html.fromHtml(errorMessage.replace("", "")))
				.setPositiveButton(R.string.miaposi_ok, new FailureListener(this)).show();
		}
	}
	
	@Override
	protected Object doInBackground(Object[] args) {
		// Forwards the AsyncTask's Object array to the typed scan method.
		return runScan((Context[]) args);
	}

	@Override
	public void onPostExecute(Object result) {
		showResult((String) result);
	}

	@Override
	public void onPreExecute() {
		// Indeterminate and not cancelable, so the user waits until onPostExecute closes it.
		progressDialog = ProgressDialog.show(owner.context, "",
				owner.context.getResources().getString(R.string.miaposi_wait), true, false);
		super.onPreExecute();
	}
	
}
