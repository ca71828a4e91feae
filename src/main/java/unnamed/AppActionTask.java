/*
 * Applies an option string to one package's enabled state on a worker thread, then signals the app
 * screens on success or shows a failure alert. The background step stores its boolean in result
 * and returns null, so showResult reads that field rather than its argument. Failure text comes
 * from the manager's lastMessage, which onPreExecute clears first.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;

import com.norsavo.Link2SD.App;
import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.R;

class AppActionTask extends AsyncTask {
    final AppLinkManager owner;
    private final PackageEntry app;
    private boolean result;
    private String option;
    private ProgressDialog progressDialog;

    public AppActionTask(AppLinkManager owner, PackageEntry app, String option)
    {
        super();
        this.owner = owner;
        this.app = app;
        this.option = option;
    }
    protected String doAction(Context... contexts)
    {
        // Runs on the worker thread. The outcome is kept in a field because the returned value
        // carries nothing.
        result = owner.setPackageEnabled(app, option);
        return null;
    }

    public void showResult(String s)
    {
        super.onPostExecute(s);
        if (progressDialog.isShowing())
            try {
                progressDialog.dismiss();
            }
            catch (Exception exception) { }
        // Message code 3 goes to each handler that exists, so either screen can react to the
        // change.
        if (result) {
            if (Link2SD.uiHandler != null)
                Link2SD.uiHandler.sendEmptyMessage(3);
            if (App.handler != null)
                App.handler.sendEmptyMessage(3);
        } else {
            // A marked message becomes the root alert. Otherwise the text between "Error: " and
            // the next newline or the end is kept, so "x\nError: denied\n" shows "denied".
            String msg = owner.lastMessage;
            if (owner.lastMessage != null && CommonHelper.hasMarker(owner.lastMessage))
                msg = owner.context.getResources().getString(R.string.miaposi_root_alert);
            else if (owner.lastMessage != null && owner.lastMessage != "" && owner.lastMessage.indexOf("Error: ") > -1) {
                int posError = owner.lastMessage.indexOf("Error: ");
                int posEnd = owner.lastMessage.indexOf('\n', posError);
                if (posEnd < 0) posEnd = owner.lastMessage.length();
                msg = owner.lastMessage.substring(posError + "Error: ".length(), posEnd);
            }
            // Literal [br] tokens become HTML line breaks before Html.fromHtml renders the text.
            new AlertDialog.Builder(owner.context).setTitle(R.string.miaposi_failure)
                    .setMessage(Html.fromHtml(msg.replace("[br]", "<br>")))
                    .setPositiveButton(R.string.miaposi_ok, new AppActionErrorListener(this))
                    .show();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The array handed to execute must be a Context[] or this cast throws.
        return doAction((Context[])params);
    }

    @Override
    public void onPostExecute(Object result) {
        showResult((String)result);
    }

    @Override
    public void onPreExecute() {
        // Clearing lastMessage first keeps text from an earlier call out of this run's failure
        // dialog.
        owner.lastMessage = "";
        // Indeterminate and not cancelable, so it stays until showResult dismisses it.
        progressDialog = ProgressDialog.show(
                owner.context, "", owner.context.getResources().getString(R.string.miaposi_wait), true, false);
        super.onPreExecute();
    }
}
