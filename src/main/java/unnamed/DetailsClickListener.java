package unnamed;

import android.app.AlertDialog;
import android.text.Html;
import android.view.View;

import com.norsavo.Link2SD.LinkConfirm;
import com.norsavo.Link2SD.R;

/**
 * Action listener that shows the list of applications for which the action/operation
 * will be applied on.
 */
public class DetailsClickListener implements View.OnClickListener {
    
    final LinkConfirm confirm;
    
    /**
     * Lists the names of the selected apps in a dialog.
     */
    public DetailsClickListener(LinkConfirm confirm) {
        this.confirm = confirm;
    }

    @Override
    public void onClick(View v) {
        // With no selection, the click does nothing.
        if (LinkConfirm.getSelectedApps().size() > 0) {
            // The leading <br> and the &#8226; bullets are rendered by Html.fromHtml, one app per
            // line.
            String msg = "<br>";
            for (Object pe: LinkConfirm.getSelectedApps()) {
                msg = msg + "&#8226;" + ((PackageEntry) pe).displayName + "<br>";
            }
            
            new AlertDialog.Builder(confirm)
                .setTitle(R.string.miaposi_details)
                .setMessage(Html.fromHtml(msg))
                .setPositiveButton(R.string.miaposi_close, new CloseDialogClickListener(this))
                .show();
        }
    }
}
