/*
 * Restores APK, dex and data links on a worker thread while a blocking wait dialog shows, then
 * reports the outcome in an alert. onPreExecute clears the manager's summary and opens the
 * progress dialog. doInBackground runs relinkFiles, and onPostExecute passes its string to
 * showResult. A null string means success, and any other string is the failure text.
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

class ApkRelinkTask extends AsyncTask {
    final AppLinkManager owner;
    private ProgressDialog progressDialog;

    ApkRelinkTask(AppLinkManager owner)
    {
        super();
        this.owner = owner;
    }

    /**
     * Stops at the first check that fails: the SD mount, then the APK, dex and data restores in
     * that order, so a later restore runs only after the earlier ones succeed. Returns null when
     * all succeed, otherwise the mount text or the manager's lastMessage.
     */
    protected String relinkFiles(Context... contexts)
    {
        String msg = null;
        try {
            if (!Link2SD.sdExtMounted)
                msg = owner.context.getResources().getString(R.string.miaposi_mount_fail);
            else if (!owner.restoreApkLinks())
                msg = owner.lastMessage;
            else if (!owner.restoreDexLinks())
                msg = owner.lastMessage;
            else if (!owner.restoreDataLinks())
                msg = owner.lastMessage;
        } catch (Exception ex) {
            // Falls back to the exception's toString when it has no message, so the failure dialog
            // always gets text.
            msg = ex.getMessage() == null ? ex + "" : ex.getMessage();
        }
        return msg;
    }

    public void showResult(String s)
    {
        String msg = "";
        super.onPostExecute(s);
        // Dismiss errors are swallowed so the result dialog still appears.
        if (progressDialog.isShowing())
            try {
                progressDialog.dismiss();
            }
            catch (Exception exception) { }
        if (s == null) {
            // onPreExecute resets summary to the empty literal, so the no-app text is chosen while
            // summary still holds that value. The dialog is not cancelable, so it closes only
            // through its button.
            new AlertDialog.Builder(owner.context)
                    .setTitle(R.string.miaposi_relink_apk_files)
                    .setMessage(owner.summary == "" ? R.string.miaposi_link_dex_files_no_app : R.string.miaposi_files_linked_dlg_text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.miaposi_ok, new ApkRelinkOkListener(this))
                    .show();
        } else {
            msg = s;
            // A marked message is replaced by the generic root alert text.
            if (s != null && CommonHelper.hasMarker(s))
                msg = owner.context.getResources().getString(R.string.miaposi_root_alert);
            // Literal [br] tokens become HTML line breaks before Html.fromHtml renders the text.
            new AlertDialog.Builder(owner.context)
                    .setTitle(R.string.miaposi_failure)
                    .setMessage(Html.fromHtml(msg.replace("[br]", "<br>")))
                    .setPositiveButton(R.string.miaposi_ok, new ApkRelinkErrorListener(this))
                    .show();
        }
    }

    protected Object doInBackground(Object[] params)
    {
        // The array handed to execute must be a Context[] or this cast throws.
        return relinkFiles((Context[])params);
    }

    public void onPostExecute(Object obj)
    {
        showResult((String)obj);
    }

    public void onPreExecute()
    {
        owner.summary = "";
        // Indeterminate and not cancelable, so the user waits until showResult dismisses it.
        progressDialog = ProgressDialog.show(owner.context, "", owner.context.getResources().getString(R.string.miaposi_wait), true, false);
        super.onPreExecute();
    }
}
