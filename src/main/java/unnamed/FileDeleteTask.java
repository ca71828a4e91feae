/*
 * Runs controller.freeStorage on a list in the background, between a non-cancelable progress
 * dialog and a completion toast. doInBackground casts its parameters to an ArrayList array, and
 * deleteFiles passes only the first list on.
 */
package unnamed;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.norsavo.Link2SD.R;

import java.util.ArrayList;

class FileDeleteTask extends AsyncTask {
	
	final AppCacheManager controller;
    private ProgressDialog progressDialog;
	
	FileDeleteTask(AppCacheManager controller)
	{
		this.controller = controller;
	}

	protected String deleteFiles(ArrayList... cacheList) {
		try {
			// Exceptions are swallowed, so the completion toast appears even when freeStorage
			// fails.
			controller.freeStorage(cacheList[0]);
		} catch (Exception e) {
            // Do nothing
		}
		return null;
	}

	public void showResult(String s) {
		super.onPostExecute(s);
		if (progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
                // Do nothing
			}
		}
		Toast.makeText(controller.context, R.string.miaposi_completed,
				Toast.LENGTH_SHORT).show();
	}

	// After thread finishes
	@Override
	public void onPostExecute(Object result) {
		showResult((String) result);
	}

	// Before thread starts
	@Override
	public void onPreExecute() {
		// Assigned before the background work starts; showResult relies on it being non-null.
		progressDialog = ProgressDialog.show(controller.context, "",
                controller.context.getResources().getString(
                        R.string.miaposi_wait), true, false);
		super.onPreExecute();
	}

	// In background
	@Override
	protected Object doInBackground(Object[] params) {
		return deleteFiles((ArrayList[]) params);
	}
}
