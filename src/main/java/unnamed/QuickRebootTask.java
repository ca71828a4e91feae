/*
 * Runs the quick reboot off the UI thread behind a modal progress dialog, then reports any failure
 * in an alert. onPreExecute shows the dialog. The background step stores success and message in
 * fields and returns null. onPostExecute dismisses the dialog and, on failure, shows the message
 * with an OK button.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.view.WindowManager;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.R;

class QuickRebootTask extends AsyncTask
{

	final RebootDialog dialog;
	private boolean success;
	private String message = "";
	private ProgressDialog progressDialog;

	QuickRebootTask(final RebootDialog dialog)
	{

		super();

		this.dialog = dialog;
	}

	@Override
	protected Object doInBackground(final Object[] params)
	{

		// execute must be given a Context array, as RebootDialog does; any other array type fails
		// this cast.
		return this.rebootInBackground((Context[]) params);
	}

	@Override
	public void onPostExecute(final Object result)
	{

		this.showResult((String) result);
	}

	@Override
	public void onPreExecute()
	{

		// The dialog is indeterminate and not cancelable, so the user can't dismiss it while the
		// reboot runs.
		this.progressDialog = ProgressDialog.show(this.dialog.context, this.dialog.context.getResources().getString(R.string.miaposi_quick_reboot), this.dialog.context.getResources().getString(R.string.miaposi_rebooting), true,
				false);
		this.progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		super.onPreExecute();
	}

	protected String rebootInBackground(final Context... params)
	{

		try
		{

			// runOnFirstMatch returns null on success, but also when no process matched or it
			// threw, so those cases count as success too.
			this.message = ProcessLookup.runOnFirstMatch(RebootDialog.emptyText);

			if (this.message != null)
			{

				// Error text that carries the marker is replaced with the root_alert string
				// resource.
				if (CommonHelper.hasMarker(this.message))
				{

					this.message = this.dialog.context.getResources().getString(R.string.miaposi_root_alert);
				}

				this.success = false;

			}
			else
			{

				this.success = true;
			}

		}
		catch (final Exception ex)
		{

			this.success = false;
			this.message = ex.getMessage() == null ? "" + ex : ex.getMessage().replace(Link2SD.stripText, "");
		}

		return null;
	}

	public void showResult(final String result)
	{

		super.onPostExecute(result);

		if (this.progressDialog.isShowing())
		{

			try
			{

				this.progressDialog.dismiss();

			}
			catch (final Exception ex)
			{

				// nothing
			}
		}

		if (!this.success)
		{

			new AlertDialog.Builder(this.dialog.context).setTitle(R.string.miaposi_failure).setMessage(Html.fromHtml(this.message.replace(RebootDialog.emptyText, RebootDialog.emptyText)))
					.setPositiveButton(R.string.miaposi_ok, new QuickRebootErrorListener(this)).show();
		}
	}
}
