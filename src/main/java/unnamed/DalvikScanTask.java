/*
 * Scans the Dalvik cache directory under the data directory through CommonHelper.shell in the
 * background, then reports through dialogs. onPreExecute shows a wait dialog that cannot be
 * cancelled, and doInBackground goes through runScan to scanDalvikCache. onPostExecute then
 * dismisses the wait dialog and shows a confirm, a nothing-found or a failure dialog. The scan's
 * results are kept in fields and in controller.output, and the dialogs and their listeners read
 * them once the scan has finished.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.R;

import java.io.File;

class DalvikScanTask extends AsyncTask {
	
	final AppCacheManager controller;

    private ProgressDialog progressDialog;
	private boolean success;
	private String errorMessage = "";
	private long cacheCount;
	private long totalSize;
	private String details;
	/**
	 * The message is formatted with the file count and the total size as made readable by
	 * CommonHelper.formatSize, and rendered as HTML. The OK, details and cancel buttons each get a
	 * listener that holds this task.
	 */
	void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				controller.context);
		builder.setTitle(R.string.miaposi_cleanup_dalvik);
		String msg = String.format(controller.context.getResources().getString(
				R.string.miaposi_cleanup_message), cacheCount,
				CommonHelper.formatSize(totalSize));
		builder.setPositiveButton(R.string.miaposi_ok,
				new DalvikConfirmListener(this));
		builder.setNeutralButton(controller.context.getResources().getString(
				R.string.miaposi_details)
				+ "...", new DalvikDetailsListener(this));
		builder.setNegativeButton(R.string.miaposi_cancel,
				new DalvikCancelListener(this));
		builder.setMessage(Html.fromHtml(msg));
		builder.show();
	}

	// Show detailed list of caches
	final void showDetails() {
		RelativeLayout layout = (RelativeLayout) View
				.inflate(controller.context, R.layout.miaposi_about, null);
		// The about layout's text view is reused to hold the list. setAutoLinkMask(0) stops names
		// that look like links from being turned into links.
		TextView tv = (TextView) layout.findViewById(R.id.miaposi_about);
		tv.setTextSize(14);
		tv.setAutoLinkMask(0);
		tv.setText(Html.fromHtml(details));

		new AlertDialog.Builder(controller.context)
				.setTitle(R.string.miaposi_details)
				.setView(layout)
				.setPositiveButton(R.string.miaposi_close,
						new DalvikDetailsCloseListener(this)).show();
	}

	// Find dalvik cache files that belong to no listed app
	private boolean scanDalvikCache() {
		boolean result = false;
		try {
			// The shell lists the cache directory. If the run fails, errorMessage is set and
			// result stays false.
			CommandResult listResult = CommonHelper.shell
					.runInSession(new String(new char[] {})
							+ Environment.getDataDirectory() + "/"
							+ Link2SD.dalvikCacheDirName);
			if (!listResult.isSuccess()) {
				// If CommonHelper.hasMarker finds its marker in the error, the root alert text is
				// shown. Otherwise the raw error is shown with Link2SD.stripText removed, or the
				// generic failure text when there is no error at all.
				if (CommonHelper.hasMarker(listResult.error)) {
					errorMessage = controller.context.getResources()
							.getString(R.string.miaposi_root_alert);
				} else {
					errorMessage = listResult.error == null ? controller.context
							.getResources().getString(R.string.miaposi_failure)
							: listResult.error.replace(Link2SD.stripText, "");
				}
			} else {
				// Output, details and count are reset before the walk, so a second scan on the
				// same controller does not add to the first one's lists.
				controller.output = "";
				details = "";
				cacheCount = 0;
				if (listResult.output != null) {
					// Each line of the listing, split on AppCacheManager.newline, is treated as
					// one file name in the directory.
					String cacheInfo[] = listResult.output
							.split(AppCacheManager.newline);
					for (String cache : cacheInfo) {
						if (!cache.equals("clear-done-ics")
								&& !cache.startsWith("")
								&& !controller.isListed(cache)) {
							File dalvikCache = new File(
									Environment.getDataDirectory() + "/"
											+ Link2SD.dalvikCacheDirName + "/" + cache);
							// File.length returns 0 for a file that does not exist or cannot be
							// read, so such files add nothing to the total.
							totalSize = totalSize + dalvikCache.length();
							
							// Add file to cache list
							cacheCount++;
							// controller.output collects full paths, one per line, while details
							// collects the bare names as HTML for showDetails.
							controller.output += (new String(new char[] {})
									+ dalvikCache + AppCacheManager.newline);
							details = details + "&#8226;" + cache + "";
						}
					}
				}
				// True means the listing ran, even if no file qualified; showResult then picks the
				// dialog from cacheCount.
				result = true;
			}
		} catch (Exception e) {
			// An exception with no message leaves errorMessage as it was.
			if (e.getMessage() != null) {
				errorMessage = e.getMessage().replace(Link2SD.stripText, "");
			}
		}
		return result;
	}

	// Scan cache directory
	protected String runScan(Context... context) {
		try {
			// An exception that escapes the scan leaves success false, so showResult shows the
			// failure dialog.
			success = scanDalvikCache();
		} catch (Exception e) {
            // Do nothing
		}
		return null;
	}

	// Show result
	public void showResult(String s) {
		super.onPostExecute(s);
		// The wait dialog is dismissed only while it is still showing, and a failed dismiss is
		// ignored so the result dialog still appears.
		if (progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				// Do nothing
			}
		}
		if (success) {
			// A count above 0 leads to the confirm dialog; 0 leads to the nothing-found notice.
			if (cacheCount > 0) {
				showConfirmDialog();
			} else {
				new AlertDialog.Builder(controller.context)
						.setTitle(R.string.miaposi_cleanup_dalvik)
						.setMessage(R.string.miaposi_cleanup_no_app)
						.setPositiveButton(R.string.miaposi_ok,
								new DalvikNoAppListener(this)).show();
			}
		} else {
			new AlertDialog.Builder(controller.context)
					.setTitle(R.string.miaposi_failure)
					.setMessage(
							Html.fromHtml(errorMessage.replace("", "")))
					.setPositiveButton(R.string.miaposi_ok,
							new DalvikScanFailureListener(this)).show();
		}
	}

	// After thread finishes
	@Override
	public void onPostExecute(Object result) {
		showResult((String) result);
	}

	// Before thread starts
	@Override
	public void onPreExecute() {
		// The wait dialog is indeterminate and cannot be cancelled, so it stays up until
		// showResult dismisses it.
		progressDialog = ProgressDialog.show(controller.context, "",
                controller.context.getResources().getString(
						R.string.miaposi_wait), true, false);
		super.onPreExecute();
	}

	// Run in background
	@Override
	protected Object doInBackground(Object[] params) {
		return runScan((Context[]) params);
	}
	
	/**
	 * controller supplies the context for every dialog, the isListed check and the output buffer.
	 */
	DalvikScanTask(AppCacheManager controller)
	{
		this.controller = controller;
	}
}
