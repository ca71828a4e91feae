/*
 * Creates SD-card links on a background thread. Action 0 links only the single selected app; any
 * other action, such as 10 from ActionClickListener, links every selected app. The apk, dex and
 * lib parts are each linked only when their checkbox is both enabled and checked. Apps flagged as
 * on the SD card are first moved with installPackageFrom(optionF), and their PackageInfo is
 * reloaded before linking. The success field and the link manager's lastMessage pass the outcome
 * to showResult, which on success also saves the three checkbox states.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.LinkConfirm;
import com.norsavo.Link2SD.R;

// Handle the creation of application links.
public class CreateLinkTask extends AsyncTask {
    /**
     * Written on the background thread and read in showResult only after the background work has
     * finished.
     */
    private boolean success;
    
    final LinkConfirm confirm;
    
    CreateLinkTask(LinkConfirm confirm) {
        this.confirm = confirm;
    }
    
     protected Void createLinks(Handler... params) {
        try {
            // Action 0 handles LinkConfirm.getSelectedApp; the else branch walks
            // LinkConfirm.getSelectedApps.
            if (LinkConfirm.getAction(confirm) == 0) {
                // An app on the SD card or encrypted is first moved with optionF; its
                // PackageInfo is then re-read so the link uses the new paths.
                if (LinkConfirm.getSelectedApp().isOnSdCard || LinkConfirm.getSelectedApp().isEncrypted) {
                    if (LinkConfirm.getLinkManager(confirm).installPackageFrom(LinkConfirm.getSelectedApp(), CommonHelper.optionF)) {
                        // The flags also return uninstalled packages, disabled components and
                        // signatures. A package that cannot be found throws NameNotFoundException,
                        // which the catch below turns into a failure.
                        PackageInfo pi = confirm.getPackageManager().getPackageInfo(LinkConfirm.getSelectedApp().packageInfo.packageName, PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_SIGNATURES);
                        LinkConfirm.getSelectedApp().refresh(pi);
                    } else {
                        success = false;
                        // The move failed, so no link is tried; lastMessage is left as
                        // installPackageFrom left it.
                        return null;
                    }
                }
                // create the link
                success = LinkConfirm.getLinkManager(confirm).linkAppToSd(LinkConfirm.getSelectedApp().packageInfo, LinkConfirm.getApkCheckBox(confirm).isEnabled() && LinkConfirm.getApkCheckBox(confirm).isChecked(),
                                              LinkConfirm.getDexCheckBox(confirm).isEnabled() && LinkConfirm.getDexCheckBox(confirm).isChecked(),
                                              LinkConfirm.getLibCheckBox(confirm).isEnabled() && LinkConfirm.getLibCheckBox(confirm).isChecked());
                if (success) {
                    // The same PackageInfo is passed back so that the entry re-reads its state
                    // after linking.
                    LinkConfirm.getSelectedApp().refresh(LinkConfirm.getSelectedApp().packageInfo);
                }

            } else {
                int current = 0;
                String failure = null;
                for (Object item : LinkConfirm.getSelectedApps()) {
                    PackageEntry pe = (PackageEntry) item;
                    current++;
                    // Same percent line as the batch freeze task: the 1st of 4 apps shows "25% 1/4
                    // name".
                    publishProgress(new String[] {(current * 100) / LinkConfirm.getSelectedApps().size() + "% " + current + "/" + LinkConfirm.getSelectedApps().size() + " " +  pe.displayName});
                    // In batch mode an SD-card app is moved only when CommonHelper.isAdbEnabled
                    // returns true. An app still flagged as on the SD card after this step fails
                    // the test below and is skipped without counting as a failure.
                    if (pe.isOnSdCard && CommonHelper.isAdbEnabled(confirm)) {
                        if (LinkConfirm.getLinkManager(confirm).installPackageFrom(pe, CommonHelper.optionF)) {
                            PackageInfo pi = confirm.getPackageManager().getPackageInfo(pe.packageInfo.packageName, PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_SIGNATURES);
                            pe.refresh(pi);
                        } else {
                            // An app whose move failed is skipped, and the batch fails.
                            if (failure == null) failure = LinkConfirm.getLinkManager(confirm).lastMessage;
                            // Skips linking for this app, and the loop goes on with the next one.
                            continue;
                        }
                    }
                    // The first failing app's message is kept, and the batch fails with it.
                    if (!pe.isOnSdCard) {
                        // create the link
                        success = LinkConfirm.getLinkManager(confirm).linkAppToSd(pe.packageInfo, LinkConfirm.getApkCheckBox(confirm).isEnabled() && LinkConfirm.getApkCheckBox(confirm).isChecked(),
                                LinkConfirm.getDexCheckBox(confirm).isEnabled() && LinkConfirm.getDexCheckBox(confirm).isChecked(),
                                LinkConfirm.getLibCheckBox(confirm).isEnabled() && LinkConfirm.getLibCheckBox(confirm).isChecked());
                        if (success) {
                            pe.refresh(pe.packageInfo);
                        } else if (failure == null) failure = LinkConfirm.getLinkManager(confirm).lastMessage;
                        // Each link attempt is followed by a 200 ms pause before the next app.
                        CommonHelper.sleepQuietly(200L);
                    }
                }
                // The success passed here is the last linked app's result; it stays false if no
                // app was linked.
                success = LinkConfirm.endBatch(confirm, failure, success);
            }
        } catch (Exception e) {
            success = false;
            // When the exception has no message, its toString is used, so the error text is never
            // null.
            LinkConfirm.getLinkManager(confirm).lastMessage = e.getMessage() == null ? "" + e : e.getMessage();
        }
        return null;
    }
    
    public void showResult(Void results) {
        LinkConfirm.setBackEnabled(this.confirm, false);
        String text;
        if (!success) {
            text =  LinkConfirm.getErrorMessage(this.confirm, LinkConfirm.getLinkManager(confirm).lastMessage);            
        } else {
            Link2SD.finishDetails = true;
            if (Link2SD.uiHandler != null) Link2SD.uiHandler.sendEmptyMessage(2);
            text = "<img src=ok> " + confirm.getResources().getString(R.string.miaposi_create_link_success_text);
            // These three states are saved only on success, under apkcb, dexcb and libcb, each
            // with its own commit. The checked state is stored even when a box was disabled.
            confirm.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("apkcb", LinkConfirm.getApkCheckBox(this.confirm).isChecked()).commit();
            confirm.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("dexcb", LinkConfirm.getDexCheckBox(this.confirm).isChecked()).commit();
            confirm.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("libcb", LinkConfirm.getLibCheckBox(this.confirm).isChecked()).commit();
        }
        LinkConfirm.getMessageView(this.confirm).setText(Html.fromHtml(text, LinkConfirm.getImageGetter(this.confirm), null));
        LinkConfirm.showResult(this.confirm);
    }
    
    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((String[]) values);
    }
    
    protected void updateProgress(String... values) {
        super.onProgressUpdate(values);
        LinkConfirm.getProgressText(confirm).setText(values[0]);
    }

    // Runs on background thread
    @Override
    protected Object doInBackground(Object[] params) {
        return createLinks((Handler[]) params);
    }

    // Runs on UI thread
    @Override
    public void onPostExecute(Object result) {
        showResult((Void) result);
    }

    // Runs on UI thread
    @Override
    public void onPreExecute() {
        LinkConfirm.setBackEnabled(this.confirm, true);
        LinkConfirm.getProgressText(this.confirm).setText(R.string.miaposi_create_link_progress);
        // In batch mode (10) the name view shows the generic create-link title, since no single
        // app is named.
        if (LinkConfirm.getAction(this.confirm) == 10) {
            LinkConfirm.getAppNameView(this.confirm).setText(R.string.miaposi_create_link);
        }
        LinkConfirm.showProgress(this.confirm);
    }
}
