/*
 * Restores data links on a worker thread behind a wait dialog, then shows a completed or failure
 * alert. relinkLibs returns null unless the SD mount check fails or an exception is thrown, and
 * that string reaches showResult through onPostExecute.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;

import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.R;

class LibRelinkTask extends AsyncTask {
    final AppLinkManager owner;
    ProgressDialog progressDialog;

    LibRelinkTask(AppLinkManager owner)
    {
        super();
        this.owner = owner;
    }

    /**
     * msg stays null whenever restoreDataLinks returns, whatever it returns. Only the mount check
     * and exceptions set failure text.
     */
    protected String relinkLibs(Context... contexts)
    {
        String msg = null;
        try {
            if (!Link2SD.sdExtMounted)
                msg = owner.context.getResources().getString(R.string.miaposi_mount_fail);
            else
                owner.restoreDataLinks();
        } catch (Exception ex) {
            // Exceptions without a message fall back to their toString.
            msg = ex.getMessage() == null ? ex + "" : ex.getMessage();
        }
        return msg;
    }

    public void showResult(String s)
    {
        super.onPostExecute(s);
        if (progressDialog.isShowing())
            try {
                progressDialog.dismiss();
            }
            catch (Exception exception) { }
        // The success dialog is not cancelable, so it closes only through its button.
        if (s == null) {
            new AlertDialog.Builder(owner.context)
                    .setTitle(R.string.miaposi_relink_lib_files)
                    .setMessage(R.string.miaposi_completed)
                    .setCancelable(false)
                    .setPositiveButton(R.string.miaposi_ok, new LibRelinkOkListener(this))
                    .show();
        } else {
            // Literal [br] tokens in the failure text become HTML line breaks.
            new AlertDialog.Builder(owner.context)
                    .setTitle(R.string.miaposi_failure)
                    .setMessage(Html.fromHtml(s.replace("[br]", "<br>")))
                    .setPositiveButton(R.string.miaposi_ok, new LibRelinkErrorListener(this))
                    .show();
        }
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        return relinkLibs((Context[])params);
    }

    public void onPostExecute(Object obj)
    {
        showResult((String)obj);
    }

    public void onPreExecute()
    {
        // Clears the manager's shared summary before the work starts.
        owner.summary = "";
        // Not cancelable, so it stays until showResult dismisses it.
        progressDialog = ProgressDialog.show(
                owner.context, "", owner.context.getResources().getString(R.string.miaposi_wait), true, false);
        super.onPreExecute();
    }
}
