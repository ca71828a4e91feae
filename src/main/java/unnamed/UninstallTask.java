/*
 * Uninstalls one selected package or a batch of selected packages on a worker thread, driving
 * LinkConfirm's progress and result views. Each successful uninstall sends message code 4 with the
 * package name through CommonHelper. Failure text lives in the link manager's lastMessage, which
 * showResult passes through getErrorMessage. Success shows a completed line with the ok image.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.LinkConfirm;
import com.norsavo.Link2SD.R;

import java.util.Iterator;

public class UninstallTask extends AsyncTask {
    final LinkConfirm linkConfirm;
    /**
     * Worker result read by showResult. In batch mode it holds the last package's result until
     * endBatch replaces it.
     */
    private boolean success;

    UninstallTask(LinkConfirm linkConfirm) {
        super();
        this.linkConfirm = linkConfirm;
    }

    protected Void uninstallApps(Handler... handlers)
    {
        try {
            PackageEntry app;
            // Action 2 means a single package, and any other action takes the batch path.
            if (LinkConfirm.getAction(linkConfirm) == 2) {
                success = LinkConfirm.getLinkManager(linkConfirm).uninstallPackage(LinkConfirm.getSelectedApp());
                if (success) {
                    CommonHelper.sendPackageMessage(LinkConfirm.getSelectedApp().packageInfo.packageName, 4);
                }
            } else {
                Iterator iterator = LinkConfirm.getSelectedApps().iterator();
                int index = 0;
                String failure = null;
                while (iterator.hasNext()) {
                    app = (PackageEntry) iterator.next();
                    index++;
                    // Uses integer division: for the 1st of 4 packages, 1 * 100 / 4 gives 25, so
                    // the text reads "25% 1/4 " followed by the name.
                    publishProgress(new String[] {index * 100 / LinkConfirm.getSelectedApps().size() + "% " + index + "/" + LinkConfirm.getSelectedApps().size() + " " + app.displayName});
                    // The first failing script's message is kept, and the batch fails with it.
                    success = LinkConfirm.getLinkManager(linkConfirm).uninstallPackage(app);
                    if (success) {
                        CommonHelper.sendPackageMessage(app.packageInfo.packageName, 4);
                    } else if (failure == null) failure = LinkConfirm.getLinkManager(linkConfirm).lastMessage;
                }
                // endBatch gets the first failure text and the last result. An empty selection
                // leaves success false going in.
                success = LinkConfirm.endBatch(linkConfirm, failure, success);
            }
        } catch (Exception e) {
            success = false;
            // Exceptions without a message fall back to toString so showResult has text to show.
            LinkConfirm.getLinkManager(linkConfirm).lastMessage = e.getMessage() == null ? "" + e : e.getMessage();
        }
        return null;
    }

    public void showResult(Void v)
    {
        // Reverses the true set in onPreExecute once the work ends.
        LinkConfirm.setBackEnabled(linkConfirm, false);
        String msg = "";
        if (!success) {
            msg = LinkConfirm.getErrorMessage(linkConfirm, LinkConfirm.getLinkManager(linkConfirm).lastMessage);
        } else {
            // On success, sets finishDetails and sends message code 2 when the main handler
            // exists.
            Link2SD.finishDetails = true;
            if (Link2SD.uiHandler != null)
                Link2SD.uiHandler.sendEmptyMessage(2);
            // The ok image tag is resolved by the screen's image getter when the HTML is rendered.
            msg = "<img src=ok> " + linkConfirm.getResources().getString(R.string.miaposi_completed);
        }
        LinkConfirm.getMessageView(linkConfirm).setText(Html.fromHtml(msg, LinkConfirm.getImageGetter(linkConfirm), null));
        LinkConfirm.showResult(linkConfirm);
    }

    protected void updateProgress(String... s)
    {
        super.onProgressUpdate(s);
        // Each publish sends one string, so only s[0] is used.
        LinkConfirm.getProgressText(linkConfirm).setText(s[0]);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return uninstallApps((Handler[])params);
    }

    @Override
    public void onPostExecute(Object result) {
        showResult((Void)result);
    }

    @Override
    public void onPreExecute() {
        LinkConfirm.setBackEnabled(linkConfirm, true);
        LinkConfirm.getProgressText(linkConfirm).setText(linkConfirm.getResources().getString(R.string.miaposi_uninstall) + "...");
        // Action 12 relabels the app name view with the uninstall text.
        if (LinkConfirm.getAction(linkConfirm) == 12)
            LinkConfirm.getAppNameView(linkConfirm).setText(R.string.miaposi_uninstall);
        LinkConfirm.showProgress(linkConfirm);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((String[])values);
    }
}
