/*
 * Removes SD links for one selected app or a batch of selected apps on a worker thread, driving
 * the LinkConfirm screen's progress and result views. Which APK, dex and lib links are removed
 * depends on the screen's three checkboxes. Background work records success and leaves failure
 * text in the link manager's lastMessage, and showResult turns that into the message view's HTML.
 * onPreExecute switches the screen to progress mode, and onProgressUpdate forwards per-app text.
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

public class RemoveLinkTask extends AsyncTask {
    final LinkConfirm linkConfirm;
    /**
     * Written on the worker thread and read by showResult. In batch mode it holds the last app's
     * result until endBatch replaces it.
     */
    private boolean success;

    RemoveLinkTask(LinkConfirm linkConfirm) {
        super();
        this.linkConfirm = linkConfirm;
    }

    protected Void removeLinks(Handler... handlers)
    {
        try {
            // Action 1 means a single app, and any other action takes the batch path.
            if (LinkConfirm.getAction(linkConfirm) == 1) {
                // Each link kind is removed only when its checkbox is both enabled and checked.
                success = LinkConfirm.getLinkManager(linkConfirm).unlinkAppFromSd(
                        LinkConfirm.getSelectedApp().packageInfo,
                        LinkConfirm.getApkCheckBox(linkConfirm).isEnabled() && LinkConfirm.getApkCheckBox(linkConfirm).isChecked(),
                        LinkConfirm.getDexCheckBox(linkConfirm).isEnabled() && LinkConfirm.getDexCheckBox(linkConfirm).isChecked(),
                        LinkConfirm.getLibCheckBox(linkConfirm).isEnabled() && LinkConfirm.getLibCheckBox(linkConfirm).isChecked()
                );
                if (success) {
                    // Reloads the entry from its package info after the links were removed.
                    LinkConfirm.getSelectedApp().refresh(LinkConfirm.getSelectedApp().packageInfo);
                }
            } else {
                Iterator iterator = LinkConfirm.getSelectedApps().iterator();
                int index = 0;
                String failure = null;
                while (iterator.hasNext()) {
                    PackageEntry app = (PackageEntry) iterator.next();
                    index++;
                    // Uses integer division: for the 2nd of 3 apps, 2 * 100 / 3 gives 66, so the
                    // text reads "66% 2/3 " followed by the name.
                    publishProgress(new String[] {
                            index * 100 / LinkConfirm.getSelectedApps().size() + "% " + index + "/" + LinkConfirm.getSelectedApps().size() + " " + app.displayName
                    });
                    // The first failing app's message is kept, and the batch fails with it.
                    success = LinkConfirm.getLinkManager(linkConfirm).unlinkAppFromSd(
                            app.packageInfo,
                            LinkConfirm.getApkCheckBox(linkConfirm).isEnabled() && LinkConfirm.getApkCheckBox(linkConfirm).isChecked(),
                            LinkConfirm.getDexCheckBox(linkConfirm).isEnabled() && LinkConfirm.getDexCheckBox(linkConfirm).isChecked(),
                            LinkConfirm.getLibCheckBox(linkConfirm).isEnabled() && LinkConfirm.getLibCheckBox(linkConfirm).isChecked()
                    );

                    if (success) {
                        app.refresh(app.packageInfo);
                    } else if (failure == null) failure = LinkConfirm.getLinkManager(linkConfirm).lastMessage;
                    // Pauses 200 ms after each app before the next one.
                    CommonHelper.sleepQuietly(200L);
                }
                // endBatch receives the first failure message and the last app's result. With no
                // selected apps the loop never runs, and success is still false going in.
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
            msg = "<img src=ok> " + linkConfirm.getResources().getString(R.string.miaposi_remove_link_success_text);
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
        return removeLinks((Handler[])params);
    }

    @Override
    public void onPostExecute(Object result) {
        showResult((Void)result);
    }

    @Override
    public void onPreExecute() {
        LinkConfirm.setBackEnabled(linkConfirm, true);
        LinkConfirm.getProgressText(linkConfirm).setText(R.string.miaposi_remove_link_progress);
        // Action 11 relabels the app name view with the remove link text.
        if (LinkConfirm.getAction(linkConfirm) == 11)
            LinkConfirm.getAppNameView(linkConfirm).setText(R.string.miaposi_remove_link);
        LinkConfirm.showProgress(linkConfirm);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((String[])values);
    }
}
