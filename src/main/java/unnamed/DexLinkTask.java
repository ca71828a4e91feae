/*
 * Links the dex file of each app whose APK is already on SD but whose dex is not, on a worker
 * thread, then reports how many were linked and their total size. Background code writes only the
 * success, count, size and error fields and returns null. showResult reads those fields on the UI
 * thread after the progress dialog closes. An unmounted SD ends the run as a failure with the
 * mount text.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.format.Formatter;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.R;

import java.io.File;
import java.util.ArrayList;

class DexLinkTask extends AsyncTask {
    final AppLinkManager owner;
    private ProgressDialog progressDialog;
    /**
     * Set by runInBackground and read by showResult to pick the summary or the failure dialog.
     */
    private boolean success;
    /**
     * Sum in bytes of the linked dex files. It starts at zero because an AsyncTask instance can
     * run only once.
     */
    private long totalSize;
    /**
     * Number of apps whose dex was linked in this run.
     */
    private long linkedCount;
    /**
     * Failure text for the dialog. It stays null unless a failure path sets it.
     */
    private String errorMessage;

    DexLinkTask(AppLinkManager owner)
    {
        super();
        this.owner = owner;
    }

    /**
     * Skips apps whose dex is already flagged linked or already on SD. Any exception ends the loop
     * and returns false with its text in errorMessage, keeping the counts reached so far.
     */
    private boolean linkDexFiles() {
        boolean flag;
        try {
            // The shared list is cast to entries. A wrong element type throws here and lands in
            // the catch.
            for (PackageEntry app : (ArrayList<PackageEntry>) Link2SD.appEntries) {
                // Requires the APK to be linked already. Because of the && order, linkAppToSd is
                // called only for apps that pass every earlier check.
                if (app.apkLinked && !app.dexLinked && !CommonHelper.isLinkedToSd(app.dexPath)
                        && owner.linkAppToSd(app.packageInfo, false, true, false)) {
                    File file = new File(app.dexPath);
                    // The size is read after linking, from the path stored on the entry. For two
                    // dex files of 1000 and 500 bytes, totalSize ends at 1500 and linkedCount at
                    // 2.
                    totalSize+= file.length();
                    linkedCount++;
                    // Refreshes the shared entry after its dex was linked.
                    CommonHelper.updateAppEntry(app.packageInfo);
                }
            }
            flag = true;
        } catch (Exception e) {
            flag = false;
            errorMessage = e.getMessage() == null ? e + "" : e.getMessage();
        }
        return flag;
    }

    protected String runInBackground(Context... contexts) {
        try {
            if (!Link2SD.sdExtMounted) {
                success = false;
                errorMessage = owner.context.getResources().getString(R.string.miaposi_mount_fail);
            } else {
                // A loop failure leaves success false, with errorMessage already set inside
                // linkDexFiles.
                success = linkDexFiles();
            }
        } catch (Exception ex) {
            success = false;
            errorMessage = ex.getMessage() == null ? ex + "" : ex.getMessage();
        }
        return null;
    }

    public void showResult(String s) {
        String msg = "";
        super.onPostExecute(s);
        if (progressDialog.isShowing())
            try {
                progressDialog.dismiss();
            }
            catch (Exception exception) { }
        if (success) {
            // With linkedCount 2 and totalSize 1500, the format string receives 2 and the size as
            // Formatter renders it for the device. Zero links shows the no-app text instead.
            if (linkedCount > 0L)
                msg = String.format(owner.context.getResources().getString(R.string.miaposi_link_dex_files_message),
                        linkedCount, Formatter.formatFileSize(owner.context, totalSize));
            else
                msg = owner.context.getResources().getString(R.string.miaposi_link_dex_files_no_app);
            new AlertDialog.Builder(owner.context).setTitle(R.string.miaposi_link_dex_files)
                    .setMessage(Html.fromHtml(msg))
                    .setCancelable(false)
                    .setPositiveButton(R.string.miaposi_ok, new DexLinkOkListener(this))
                    .show();
        } else {
            // A null errorMessage renders as empty text instead of reaching replace.
            new AlertDialog.Builder(owner.context).setTitle(R.string.miaposi_failure)
                    .setMessage(Html.fromHtml(errorMessage == null ? "" : errorMessage.replace("[br]", "<br>")))
                    .setPositiveButton(R.string.miaposi_ok, new DexLinkErrorListener(this))
                    .show();
        }
    }

    protected Object doInBackground(Object[] params)
    {
        // The array handed to execute must be a Context[] or this cast throws.
        return runInBackground((Context[])params);
    }

    public void onPostExecute(Object obj)
    {
        showResult((String)obj);
    }

    public void onPreExecute()
    {
        progressDialog = ProgressDialog.show(owner.context, "", owner.context.getResources().getString(R.string.miaposi_wait), true, false);
        super.onPreExecute();
    }
}
