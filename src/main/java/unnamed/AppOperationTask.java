/*
 * Runs one install or system-partition move for a package on a worker thread, then shows a short
 * completed toast or a failure alert. runOperation's string travels through doInBackground and
 * onPostExecute into showResult, where null means success. Before display, failure text is reduced
 * either to the root alert or to the part after "Error: ".
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.Toast;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.R;

class AppOperationTask extends AsyncTask {
    final AppLinkManager owner;
    private final PackageEntry app;
    /**
     * 0 selects installApk, and any other value selects moveToSystemPartition.
     */
    private final int operation;
    private ProgressDialog progressDialog;

    public AppOperationTask(AppLinkManager owner, PackageEntry app, int operation)
    {
        super();
        this.owner = owner;
        this.app = app;
        this.operation = operation;
    }

    protected String runOperation(Context... contexts)
    {
        // The manager's returned string becomes the task result unchanged, and showResult treats
        // null as success.
        return operation == 0 ? owner.installApk(app) : owner.moveToSystemPartition(app);
    }

    public void showResult(String result)
    {
        super.onPostExecute(result);
        // Dismiss errors are ignored so the toast or alert still follows.
        if (progressDialog.isShowing())
            try {
                progressDialog.dismiss();
            }
            catch (Exception exception) { }
        if (result == null)  {
            Toast.makeText(owner.context, R.string.miaposi_completed, Toast.LENGTH_SHORT).show();
        } else {
            // A marked result becomes the root alert. Otherwise the text between "Error: " and the
            // next newline or the end is kept, so "a\nError: busy\n" shows "busy".
            if (result != null && CommonHelper.hasMarker(result))
                result = owner.context.getResources().getString(R.string.miaposi_root_alert);
            else if (result != null && !result.equals("") && result.indexOf("Error: ") > -1) {
                int posError = result.indexOf("Error: ");
                int posEnd = result.indexOf('\n', posError);
                if (posEnd < 0) posEnd = result.length();
                result = result.substring(posError + "Error: ".length(), posEnd);
            }
            // Literal [br] tokens become HTML line breaks before rendering.
            new AlertDialog.Builder(owner.context).setTitle(R.string.miaposi_failure)
                    .setMessage(Html.fromHtml(result.replace("[br]", "<br>")))
                    .setPositiveButton(R.string.miaposi_ok, new AppOperationErrorListener(this))
                    .show();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // This cast matches OperationClickListener, which passes a Context[] holding the manager's
        // context.
        return runOperation((Context[])params);
    }

    @Override
    public void onPostExecute(Object result) {
        showResult((String)result);
    }

    @Override
    public void onPreExecute() {
        // Shown before the worker starts. It is not cancelable, so it stays until showResult
        // dismisses it.
        progressDialog = ProgressDialog.show(
                owner.context, "", owner.context.getResources().getString(R.string.miaposi_wait), true, false);
        super.onPreExecute();
    }
}
