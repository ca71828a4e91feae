/*
 * The raw AsyncTask hooks forward to typed methods. onPreExecute sets up the progress view,
 * doInBackground runs linkApps, onProgressUpdate passes strings to updateProgress, and
 * onPostExecute calls showResult. The success field carries the outcome from the background step
 * to showResult, and the failure text travels through the link manager's lastMessage. All screen
 * state is reached through LinkConfirm's static accessors, called with the linkConfirm instance.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;

import com.norsavo.Link2SD.App;
import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.LinkConfirm;
import com.norsavo.Link2SD.R;

import java.util.Iterator;

/**
 * Reinstalls one selected app, or each of the selected apps, with the given install option (to SD,
 * to phone or in place), off the UI thread. It publishes progress for a batch and shows the outcome
 * in the confirm screen.
 */
public class ReinstallAppTask extends AsyncTask {
    final LinkConfirm linkConfirm;
    /**
     * mode is passed to installPackageFrom unchanged. In a batch it is also compared with
     * CommonHelper.optionF and optionS to decide which apps to skip.
     */
    private final String mode;
    /**
     * Written by the background step and read by showResult on the UI thread.
     */
    private boolean success;

    public ReinstallAppTask(LinkConfirm linkConfirm, String mode)
    {
        super();
        this.linkConfirm = linkConfirm;
        this.mode = mode;
    }

    /**
     * Actions below 10 handle only the single selected app; any other action walks the selected
     * list. An exception ends the work as a failure with its text as the task's lastMessage.
     */
    protected Void linkApps(Handler... handlers)
    {
        try {
            if (LinkConfirm.getAction(linkConfirm) < 10) {
                // The single app comes from LinkConfirm.getSelectedApp(), and the same entry is
                // refreshed below.
                success = LinkConfirm.getLinkManager(linkConfirm).installPackageFrom(LinkConfirm.getSelectedApp(), mode);
                if (success) {
                    // The entry is refreshed from the package manager only after a successful
                    // install, so the list reflects the new location.
                    PackageInfo packageinfo = linkConfirm.getPackageManager().getPackageInfo(LinkConfirm.getSelectedApp().packageInfo.packageName, PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_SIGNATURES);
                    LinkConfirm.getSelectedApp().refresh(packageinfo);
                }
            } else {
                // In a batch, the first failing app's message is kept, and the batch fails with it.
                Iterator iterator = LinkConfirm.getSelectedApps().iterator();
                // The index is counted from 1 before publishing, so the first app shows as 1/n and
                // the last as 100%.
                int index = 0;
                // failure stays null while every app succeeds, which is how endBatch can tell a
                // clean batch from one that failed.
                String failure = null;
                while (iterator.hasNext()) {
                    PackageEntry app = (PackageEntry) iterator.next();
                    index++;
                    // Integer division rounds down: app 2 of 3 gives 2*100/3 = 66, shown as "66%
                    // 2/3 Name".
                    publishProgress(new String[] {
                            index * 100 / LinkConfirm.getSelectedApps().size() + "% " + index + "/" +
                                    LinkConfirm.getSelectedApps().size() + " " + app.displayName
                    });
                    // apps already at the requested location count as done
                    if (mode == CommonHelper.optionF && !app.isOnSdCard) {
                        // A skipped app sets success to true, so a batch whose last app is skipped
                        // ends with success true.
                        success = true;
                        continue;
                    }
                    if (mode == CommonHelper.optionS && app.isOnSdCard) {
                        success = true;
                        continue;
                    }
                    // success is overwritten by each app, so the value handed to endBatch is the
                    // last app's outcome, passed alongside the first failure text.
                    success = LinkConfirm.getLinkManager(linkConfirm).installPackageFrom(app, mode);
                    if (success) {
                        app.refresh(linkConfirm.getPackageManager().getPackageInfo(app.packageInfo.packageName, PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_SIGNATURES));
                    } else if (failure == null) failure = LinkConfirm.getLinkManager(linkConfirm).lastMessage;
                }
                // Whatever endBatch returns becomes the task's final outcome, which showResult
                // reads.
                success = LinkConfirm.endBatch(linkConfirm, failure, success);
            }
        } catch (Exception e) {
            success = false;
            // An exception with no message falls back to its string form, so a bare
            // NullPointerException still shows its class name.
            LinkConfirm.getLinkManager(linkConfirm).lastMessage = e.getMessage() == null ? "" + e : e.getMessage();
        }
        return null;
    }

    /**
     * Runs on the UI thread after the background step and resets the back flag set in
     * onPreExecute. On failure the text comes from the task's lastMessage.
     */
    public void showResult(Void v)
    {
        // Undoes the true set in onPreExecute once the work has finished, whether it succeeded or
        // not.
        LinkConfirm.setBackEnabled(linkConfirm, false);
        String msg = "";
        if (!success) {
            msg = LinkConfirm.getErrorMessage(linkConfirm, LinkConfirm.getLinkManager(linkConfirm).lastMessage);
        } else {
            // finishDetails and both handler messages are set only on success, and each handler is
            // skipped when null.
            Link2SD.finishDetails = true;
            // The <img src=ok> tag is resolved by LinkConfirm's image getter when the text is
            // rendered below.
            msg = "<img src=ok> " + linkConfirm.getResources().getString(R.string.miaposi_completed);
            if (Link2SD.uiHandler != null)
                Link2SD.uiHandler.sendEmptyMessage(2);
            // Both handlers receive a message only after a success, and each one only when it
            // exists.
            if (App.handler != null)
                App.handler.sendEmptyMessage(3);
        }
        LinkConfirm.getMessageView(linkConfirm).setText(Html.fromHtml(msg, LinkConfirm.getImageGetter(linkConfirm), null));
        // The message view is filled first, so the result screen appears with its text already in
        // place.
        LinkConfirm.showResult(linkConfirm);
    }

    protected void updateProgress(String... s)
    {
        super.onProgressUpdate(s);
        // Every publishProgress call sends a single string, so only s[0] is shown.
        LinkConfirm.getProgressText(linkConfirm).setText(s[0]);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return linkApps((Handler[])params);
    }

    @Override
    public void onPostExecute(Object result) {
        // linkApps always returns null, so the cast to Void is only a formality.
        showResult((Void)result);
    }

    @Override
    public void onPreExecute() {
        // Actions 3 and 4 get fixed progress texts. Other actions reuse the app name with every
        // "?" removed and also write that cleaned name back to the name view.
        LinkConfirm.setBackEnabled(linkConfirm, true);
        if (LinkConfirm.getAction(linkConfirm) == 3)
            LinkConfirm.getProgressText(linkConfirm).setText(R.string.miaposi_move2SD_progress);
        else if (LinkConfirm.getAction(linkConfirm) == 4)
            LinkConfirm.getProgressText(linkConfirm).setText(R.string.miaposi_move2phone_progress);
        else {
            // A name shown as "Maps?" becomes "Maps", so the progress line reads "Maps..." and the
            // name view shows "Maps".
            String s = LinkConfirm.getAppNameView(linkConfirm).getText().toString().replace("?", "");
            LinkConfirm.getProgressText(linkConfirm).setText(s + "...");
            LinkConfirm.getAppNameView(linkConfirm).setText(s);
        }
        // The progress view is shown after its text has been set, so it never appears with stale
        // text.
        LinkConfirm.showProgress(linkConfirm);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((String[])values);
    }
}
