/*
 * Writes the mount script on a background thread behind a blocking progress dialog, then reports
 * the outcome on the UI thread. onPreExecute shows the dialog, and doInBackground stores the
 * result in the activity's shared mounted flag. onPostExecute dismisses the dialog and picks a
 * message from shared static flags: script created, no root access, or mount failure. The
 * script-created dialog offers reboot or OK through listeners that hold this task.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;

import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.R;

/** Task that mounts in the background and shows the result afterwards */
public class MountTask extends AsyncTask<Context, Void, String> {
    /** The enclosing activity */
    final Link2SD activity;

    /** The progress dialog */
    private ProgressDialog progressDialog;

    /** Constructor. Passes the main activity object for later use */
    MountTask(Link2SD act) {
        activity = act;
    }

    @Override
    protected String doInBackground(Context... ctxs) {
        // The result goes into the static flag rather than the task's return value, which is
        // always null. onPostExecute reads the flag after the background work ends.
        Link2SD.sdExtMounted = Link2SD.writeMountScript(activity, false);
        return null;
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);

        // progressDialog is set in onPreExecute, which AsyncTask runs before this method.
        // Dismissing can fail if the activity's window is gone, and that failure is swallowed.
        if (progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        // The branches are checked in order, so a created script takes priority over missing root.
        // A mount failure is reported only when root access is present. When no script was
        // created, root is present and the partition is mounted, nothing is shown.
        if (Link2SD.mountScriptsCreated) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.miaposi_mount_script_created);
            builder.setMessage(Html.fromHtml(activity.getResources()
                    .getString(R.string.miaposi_mount_script_created_text).replace("", "")));
            builder.setPositiveButton(R.string.miaposi_reboot, new RebootClickListener(this));
            builder.setNegativeButton(R.string.miaposi_ok, new OkClickListener(this));

            AlertDialog alert = builder.create();
            // The show listener resizes the buttons, which exist only once the dialog is showing.
            alert.setOnShowListener(new DialogShowListener(this));
            alert.show();

        } else if (!Link2SD.rootAccess) {
            Link2SD.showAlertResource(activity, R.string.miaposi_root_access, R.string.miaposi_root_alert);

        } else if (!Link2SD.sdExtMounted) {
            String message = activity.getResources().getString(R.string.miaposi_mount_alert);
            if (!"".equals(Link2SD.getLastError())) {
                message += "" + Link2SD.getLastError();
            }
            if (Link2SD.getLastError().startsWith(new String(new char[] {})) && Link2SD.getSdExtFileSystem().startsWith(new String(new char[] {}))) {
                message += "" + String.format(activity.getResources().getString(R.string.miaposi_ext_advice), Link2SD.getSdExtFileSystem());
            }
            Link2SD.showAlert(activity, R.string.miaposi_mount_alert_title, message);
        }
    }

    @Override
    public void onPreExecute() {
        // The dialog is indeterminate and not cancelable, so the user waits until onPostExecute
        // dismisses it.
        progressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.miaposi_wait),
                true, false);
        super.onPreExecute();
    }

}
