/*
 * Calls setPackageEnabled with one mode string for each app in LinkConfirm.getSelectedApps, on a
 * background thread. For each app it publishes a "percent current/total name" line to the progress
 * text. onPreExecute strips "?" from the app-name view and shows the progress screen.
 * onPostExecute shows an HTML result with an ok or error image. The success field and the link
 * manager's lastMessage carry the outcome from the background thread to showResult.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;

import com.norsavo.Link2SD.App;
import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.LinkConfirm;
import com.norsavo.Link2SD.R;

// Runs an action on each selected application.
public class BatchActionTask extends AsyncTask {
    private boolean success;
    private final String action;
    
    final LinkConfirm confirm;
    
    /**
     * action is passed unchanged to setPackageEnabled for every selected app.
     */
    public BatchActionTask(LinkConfirm confirm, String action) {
        this.confirm = confirm;
        this.action = action;
    }
    
    /**
     * Runs on the background thread. The first failing app's message is kept, and the batch fails
     * with it.
     */
    protected Void runBatch(Handler... params) {
        try {
            int current = 0;
            String failure = null;
            for (Object item : LinkConfirm.getSelectedApps()) {
                PackageEntry pe = (PackageEntry) item;
                current++;
                // Integer percent: for the 2nd of 3 apps, 2*100/3 = 66, which gives "66% 2/3
                // name". The list size is read again for every item.
                publishProgress(new String[] {(current * 100) / LinkConfirm.getSelectedApps().size() + "% " + current + "/" + LinkConfirm.getSelectedApps().size() + " " + pe.displayName});
                // success is overwritten on every pass, so after the loop it holds only the last
                // app's result.
                success = LinkConfirm.getLinkManager(confirm).setPackageEnabled(pe, this.action);
                // lastMessage is read right after the failing call, before the next app's call can
                // replace it.
                if (!success && failure == null) failure = LinkConfirm.getLinkManager(confirm).lastMessage;
            }
            // endBatch gets the first failure message (null when none failed) and the last app's
            // result; what it returns becomes the overall success.
            success = LinkConfirm.endBatch(confirm, failure, success);
        } catch (Exception e) {
            success = false;
            // When the exception has no message, its toString is used, so the error text shown
            // later is never null.
            LinkConfirm.getLinkManager(confirm).lastMessage = e.getMessage() == null ? "" + e : e.getMessage();
        }
        return null;
    }
    
    public void showResult(Void results) {
        // Reverses the setBackEnabled(true) made in onPreExecute once the work has ended.
        LinkConfirm.setBackEnabled(this.confirm, false);
        String text;
        if (!success) {
            text =  LinkConfirm.getErrorMessage(this.confirm, LinkConfirm.getLinkManager(confirm).lastMessage);            
        } else {
            Link2SD.finishDetails = true;
            // The ok image tag is turned into an icon by the image getter passed to Html.fromHtml
            // below.
            text = "<img src=ok> " + this.confirm.getResources().getString(R.string.miaposi_completed);
            // Each handler gets its message only when it exists: 2 goes to uiHandler and 3 goes to
            // App.handler.
            if (Link2SD.uiHandler != null) Link2SD.uiHandler.sendEmptyMessage(2);
            if (App.handler != null) App.handler.sendEmptyMessage(3);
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
        // Only the first string is shown; every publishProgress call in this task passes exactly
        // one.
        LinkConfirm.getProgressText(confirm).setText(values[0]);
    }

    // Runs on background thread
    @Override
    protected Object doInBackground(Object[] params) {
        return runBatch((Handler[]) params);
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
        // A title such as "X?" becomes "X" in the name view and "X..." in the progress text.
        String text = LinkConfirm.getAppNameView(this.confirm).getText().toString().replace("?", "");
        LinkConfirm.getProgressText(this.confirm).setText(text + "...");
        LinkConfirm.getAppNameView(this.confirm).setText(text);
        LinkConfirm.showProgress(this.confirm);        
    }
}
