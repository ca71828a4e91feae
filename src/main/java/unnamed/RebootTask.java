/*
 * Sends reboot to the shared shell session in the background while a modal progress dialog shows,
 * then reports any failure in an alert. Results travel through the success and message fields; the
 * background step always returns null.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.view.WindowManager;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.R;

class RebootTask extends AsyncTask
{

	final RebootDialog dialog;
	private boolean success;
	private String message = "";
	private ProgressDialog progressDialog;

	RebootTask(final RebootDialog dialog)
	{

		super();

		this.dialog = dialog;
	}

	@Override
	protected Object doInBackground(final Object[] params)
	{

		// Needs the Context array that execute receives, as RebootDialog.rebootNow passes it.
		return this.executeReboot((Context[]) params);
	}

	@Override
	public void onPostExecute(final Object result)
	{

		this.showResult((String) result);
	}

	@Override
	public void onPreExecute()
	{

		this.progressDialog = ProgressDialog.show(this.dialog.context, this.dialog.context.getResources().getString(R.string.miaposi_reboot), this.dialog.context.getResources().getString(R.string.miaposi_rebooting), true,
				false);
		this.progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		super.onPreExecute();
	}

	protected String executeReboot(final Context... params)
	{

		final CommandResult result = CommonHelper.shell.runInSession("reboot");
		// success is true only for a non-null exit code of 0. A failed session start, a marker
		// line or an exception leaves it false, with the error text as the message.
		this.success = result.isSuccess();
		this.message = result.error;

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

		// On success nothing is shown after the progress dialog closes.
		if (!this.success)
		{

			new AlertDialog.Builder(this.dialog.context).setTitle(R.string.miaposi_failure).setMessage(Html.fromHtml(this.message.replace(RebootDialog.emptyText, RebootDialog.emptyText)))
					.setPositiveButton(R.string.miaposi_ok, new RebootErrorListener(this)).show();
		}
	}
}
